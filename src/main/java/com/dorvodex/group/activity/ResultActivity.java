/*
 * Shows the outcome of one hb: the sender's avatar and name from the intent extras "icon" and
 * "name", and the list of rob records from "robItems". Before handing the list to ResultAdapter,
 * it marks the record with the largest amount as best.
 */
package com.dorvodex.group.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.adapter.ResultAdapter;
import com.dorvodex.group.model.CircleTransform;
import com.dorvodex.group.model.RobItem;

import java.util.List;

public class ResultActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_result);
        findViewById(R.id.close_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        Glide.with(this).load(intent.getStringExtra("icon")).placeholder(R.drawable.user_icon).dontAnimate().transform(new CircleTransform(this)).into((ImageView) findViewById(R.id.icon_iv));
        ((TextView) findViewById(R.id.name_tv)).setText(intent.getStringExtra("name"));

        // Expects the "robItems" extra to be present and to hold at least one record, because the
        // record at maxIndex is read below.
        List<RobItem> items = intent.getParcelableArrayListExtra("robItems");
        int maxIndex = 0;
        float maxMoney = 0;
        for (int i = 0; i < items.size(); i++) {
            RobItem item = items.get(i);
            // Strictly greater, so ties keep the earliest; amounts 1.2, 3.5, 3.5 mark index 1, and
            // all-zero amounts mark index 0.
            if (item.getMoney() > maxMoney) {
                maxMoney = item.getMoney();
                maxIndex = i;
            }
        }
        items.get(maxIndex).setBest(true);
        ResultAdapter adapter = new ResultAdapter(this, items);
        RecyclerView resultRv = (RecyclerView) findViewById(R.id.result_rv);
        resultRv.setAdapter(adapter);
        resultRv.setLayoutManager(new LinearLayoutManager(this));
    }
}
