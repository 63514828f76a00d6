package com.dorvodex.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvodex.AppResources;
import com.dorvodex.adapter.RecordAdapter;
import com.dorvodex.config.AdManager;
import com.dorvodex.config.AppConfig;
import com.dorvodex.util.AppUtils;

public class RecordActivity extends BaseActivity {
    private AdManager.BannerHolder banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_record);

        banner = new AdManager.BannerHolder((ViewGroup) findViewById(AppResources.Id.banner_lin));

        findViewById(AppResources.Id.back_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv = (TextView) findViewById(AppResources.Id.name_tv);
        tv.setText("红包记录");
        RecyclerView recyclerView = (RecyclerView) findViewById(AppResources.Id.record_rv);
        final RecordAdapter adapter = new RecordAdapter(this,
                AppConfig.getInstance(this).getHbRecords());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(AppResources.Id
                .record_srl);
        refreshLayout.setDistanceToTriggerSync(AppUtils.dpToPx(this, 100));
        refreshLayout.setColorSchemeResources(AppResources.Color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.refresh();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        banner.show(!AppConfig.getInstance(this).isAlwaysUnlocked());
    }
}
