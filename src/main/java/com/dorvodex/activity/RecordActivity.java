/*
 * Lists the records from AppConfig.getHbRecords in a RecyclerView beneath a banner.
 * Pull-to-refresh asks the adapter to reload, and the back row closes the screen.
 */
package com.dorvodex.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.adapter.RecordAdapter;
import com.dorvodex.config.AdManager;
import com.dorvodex.config.AppConfig;
import com.dorvodex.util.AppUtils;

public class RecordActivity extends BaseActivity {
    private AdManager.BannerHolder banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        // Kept in a field so onResume can show or hide the banner each time the screen comes back.
        banner = new AdManager.BannerHolder((ViewGroup) findViewById(R.id.banner_lin));

        findViewById(R.id.back_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv = (TextView) findViewById(R.id.name_tv);
        tv.setText("红包记录");
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.record_rv);
        final RecordAdapter adapter = new RecordAdapter(this,
                AppConfig.getInstance(this).getHbRecords());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id
                .record_srl);
        // A pull distance of 100 dp, converted to pixels for this screen's density.
        refreshLayout.setDistanceToTriggerSync(AppUtils.dp2px(this, 100));
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned off as soon as adapter.refresh returns, not on any later
                // callback.
                adapter.refresh();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so removing ads elsewhere hides the banner when the user comes
        // back here.
        banner.setVisible(!AppConfig.getInstance(this).isAdRemoved());
    }
}
