package com.dorvodex.dialog;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.config.AppConfig;
import com.dorvodex.config.PayItem;
import com.dorvodex.util.AppUtils;
import com.analytics.sdk.Analytics;

public class VipItemHolder implements View.OnClickListener {
    private Activity activity;
    private View itemView;
    private PayItem item;
    private Spinner spinner;
    public boolean hasAmount;
    private TextView nameView;

    public VipItemHolder(Activity activity, PayItem item) {
        this.activity = activity;
        this.item = item;

        initView();
    }

    private void initView() {
        itemView = LayoutInflater.from(activity).inflate(R.layout.item_vip, null);

        if (item.getKey().equals("ad")) {
            itemView.setVisibility(View.GONE);
            return;
        }
        // 如果不提供扫雷、尾号、牛牛专区，则屏蔽这些功能
        if (!AppConfig.getInstance(activity).isGameZoneEnabled()) {
            switch (item.getKey()) {
                case "tail":
                case "cow":
                case "thunder":
                    itemView.setVisibility(View.GONE);
                    break;
            }
        }
        int padding = AppUtils.dp2px(activity, 10);
        itemView.setPadding(padding, padding, padding, padding);

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        itemParams.topMargin = AppUtils.dp2px(activity, 1);
        itemView.setLayoutParams(itemParams);

        nameView = (TextView) itemView.findViewById(R.id.name_tv);
        nameView.setText(item.getName());
        itemView.setSelected(item.isSelected());
        itemView.setOnClickListener(this);
        hasAmount = item.getPrice() > 0;
        if (item.getKey().equals("thunder")) {
            spinner = (Spinner) itemView.findViewById(R.id.select_thunder_sp);
            spinner.setSelection(AppConfig.getInstance(activity).getSelectedThunder());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (view == null) {
                        return;
                    }
                    AppConfig.getInstance(activity).setSelectedThunder(position);
                    TextView textView = (TextView) view;
                    textView.setTextColor(0xffACACAC);
                    textView.setTextSize(13);
                    textView.setGravity(Gravity.RIGHT);
                    textView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spinner.setVisibility(View.VISIBLE);
        } else if (item.getKey().equals("tail")) {
            spinner = (Spinner) itemView.findViewById(R.id.select_num_sp);
            spinner.setSelection(AppConfig.getInstance(activity).getSelectedTail());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (view == null) {
                        return;
                    }
                    AppConfig.getInstance(activity).setSelectedTail(position);
                    TextView textView = (TextView) view;
                    textView.setTextColor(0xffACACAC);
                    textView.setTextSize(13);
                    textView.setGravity(Gravity.RIGHT);
                    textView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spinner.setVisibility(View.VISIBLE);
        } else if (item.getKey().equals("cow")) {
            spinner = (Spinner) itemView.findViewById(R.id.select_cow_sp);
            spinner.setSelection(AppConfig.getInstance(activity).getSelectedCow());
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (view == null) {
                        return;
                    }
                    AppConfig.getInstance(activity).setSelectedCow(position);
                    TextView textView = (TextView) view;
                    textView.setTextColor(0xffACACAC);
                    textView.setTextSize(13);
                    textView.setGravity(Gravity.RIGHT);
                    textView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spinner.setVisibility(View.VISIBLE);
        }
        if (item.getKey().equals("svip")) {
            nameView.setTextColor(0xff34843A);
            nameView.setTextSize(16);
            nameView.setTypeface(Typeface.DEFAULT_BOLD);
            if (item.isPurchased() || AppUtils.isEmpty(AppConfig.getInstance(activity).getNoticeText())) {
                return;
            }
            TextView hintView = (TextView) itemView.findViewById(R.id.hint_tv);
            hintView.setText("(赠送50元话费)");
            hintView.setVisibility(View.VISIBLE);
        } else if (item.getKey().equals("mystery")) {
            nameView.setTextColor(0xff34843A);
            nameView.setTextSize(16);
            nameView.setTypeface(Typeface.DEFAULT_BOLD);
            if (item.isPurchased() || AppUtils.isEmpty(AppConfig.getInstance(activity).getNoticeText())) {
                return;
            }
            TextView hintView = (TextView) itemView.findViewById(R.id.hint_tv);
            hintView.setText("(赠送150元话费)");
            hintView.setVisibility(View.VISIBLE);
        }
    }

    public View getView() {
        return itemView;
    }

    public void refresh() {
        switch (item.getKey()) {
            case "mystery":
                if (item.isPurchased()) {
                    nameView.setText(item.getName());
                }
                break;
            case "year":
                if (AppConfig.getInstance(activity).hasSvip()) {
                    itemView.setVisibility(View.GONE);
                }
                break;
            case "half":
                if (AppConfig.getInstance(activity).hasSvip() || AppConfig.getInstance(activity).hasYearVip()) {
                    itemView.setVisibility(View.GONE);
                }
                break;
        }
        itemView.setSelected(item.isSelected());
    }

    @Override
    public void onClick(View view) {
        switch (item.getKey()) {
            case "mystery":
            case "svip":
            case "year":
            case "half":
                if (!item.isPurchased()) {
                    if (item.getKey().equals("svip")) {
                        Analytics.onEvent("点击", "设置-SVIP");
                    } else if (item.getKey().equals("mystery")) {
                        Analytics.onEvent("点击", "设置-神秘功能");
                    }
                    new PayDialog2(activity, item).show();
                } else {
                    Toast.makeText(activity, "您已经开通了此项VIP功能！", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                if (AppConfig.getInstance(activity).hasAnyVip() || item.isPurchased()) {
                    itemView.setSelected(!itemView.isSelected());
                    AppConfig.getInstance(activity).setFunctionOpen(item, itemView.isSelected());
                } else {
                    switch (item.getKey()) {
                        case "big":
                            Analytics.onEvent("点击", "设置-抢大包");
                            break;
                        case "best":
                            Analytics.onEvent("点击", "设置-手气最佳");
                            break;
                        case "min":
                            Analytics.onEvent("点击", "设置-躲避小包");
                            break;
                        case "speedup":
                            Analytics.onEvent("点击", "设置-加速抢");
                            break;
                        case "disturb":
                            Analytics.onEvent("点击", "设置-智能干扰");
                            break;
                        case "unlock":
                            Analytics.onEvent("点击", "设置-熄屏抢");
                            break;
                        case "ad":
                            Analytics.onEvent("点击", "设置-关闭广告");
                            break;
                        case "thank":
                            Analytics.onEvent(1040);
                            Analytics.onEvent("点击", "设置-自动答谢");
                            break;
                    }
                    new PayDialog2(activity, item).show();
                }
        }
    }
}
