/*
 * Shows one transaction record passed in the daybookItem extra, picks a heading from the record's
 * title or type, and reveals the withdrawal rows only for type tx.
 */
package com.dorvodex.group.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.model.DaybookItem;

public class DaybookDetailsActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daybook_details);

        findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The key must match the extra that DaybookActivity.onItemClick puts in the intent.
        DaybookItem item = (DaybookItem) getIntent().getParcelableExtra("daybookItem");
        TextView titleTV = (TextView) findViewById(R.id.title_tv);
        // Checks run in order and the first match wins; type tx selects the first heading even
        // without a matching title, and a record that matches none keeps the layout's default
        // heading.
        if (item.getTitle().contains("\u63d0\u73b0") || item.getType().equals("tx")) {
            titleTV.setText("\u63d0\u73b0\u8bb0\u5f55");
        } else if (item.getTitle().contains("\u5145\u503c")) {
            titleTV.setText("\u5145\u503c\u8bb0\u5f55");
        } else if (item.getTitle().contains("\u65b0\u7528\u6237\u767b\u5f55\u5956\u52b1")) {
            titleTV.setText("\u5956\u52b1\u8bb0\u5f55");
        }
        ((TextView) findViewById(R.id.money_tv)).setText(item.getAmount() + "\u5143");
        // For tx records, an account value of alipay picks one label and any other value picks the
        // second; a status of success picks one state text, and anything else picks the other.
        if (item.getType().equals("tx")) {
            ((TextView) findViewById(R.id.withdraw_tv)).setText(item.getAccount().equals("alipay") ? "支付宝账号" : "微信收款码");
            findViewById(R.id.withdraw_lin).setVisibility(View.VISIBLE);
            findViewById(R.id.fee_lin).setVisibility(View.VISIBLE);
            findViewById(R.id.state_lin).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.state_tv)).setText(item.getStatus().equals("success") ? "提现成功" : "等待审核");
        }
        ((TextView) findViewById(R.id.time_tv)).setText(item.getTime());
        ((TextView) findViewById(R.id.order_tv)).setText(item.getOrderId());
    }
}
