/*
 * Shows red-packet records as rows of source, amount and time. The adapter shares the list passed
 * to its constructor; refresh empties that list, refills it from AppConfig.getHbRecords, which is
 * already sorted newest first, and redraws every row.
 */
package com.dorvodex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.config.AppConfig;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 红包记录列表，最新的在前。
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordHolder> {

    private Context context;
    private List<JSONObject> records;
    /**
     * One formatter per adapter, used only while binding rows.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public RecordAdapter(Context context, List<JSONObject> records) {
        this.context = context;
        this.records = records;
    }

    /** 重新读取记录 */
    public void refresh() {
        // The list is changed in place, so the caller's own reference to it sees the new contents
        // too.
        records.clear();
        records.addAll(AppConfig.getInstance(context).getHbRecords());
        notifyDataSetChanged();
    }

    @Override
    public RecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordHolder(LayoutInflater.from(context).inflate(R.layout.item_record, parent, false));
    }

    @Override
    public void onBindViewHolder(RecordHolder holder, int position) {
        JSONObject record = records.get(position);
        holder.nameView.setText(record.optString("name"));
        // Money is stored in fen; dividing by 100f gives yuan, e.g. 1234 becomes "12.34元", and a
        // missing field reads 0 and shows "0.0元".
        holder.moneyView.setText(record.optInt("money") / 100f + "元");
        // A record without "time" reads 0 and is shown as the start of the epoch in the local time
        // zone.
        holder.timeView.setText(format.format(new Date(record.optLong("time"))));
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    static class RecordHolder extends RecyclerView.ViewHolder {
        TextView nameView, moneyView, timeView;

        RecordHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name_tv);
            moneyView = (TextView) itemView.findViewById(R.id.money_tv);
            timeView = (TextView) itemView.findViewById(R.id.time_tv);
        }
    }
}
