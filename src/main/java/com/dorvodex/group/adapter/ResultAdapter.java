package com.dorvodex.group.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvodex.R;
import com.dorvodex.group.model.CircleTransform;
import com.dorvodex.group.model.RobItem;

import java.util.List;

public class ResultAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<RobItem> results;

    public ResultAdapter(Context context, List<RobItem> results) {
        this.context = context;
        this.results = results;
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public GroupViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ResultHolder(LayoutInflater.from(context).inflate(R.layout.item_group_result, parent, false));
    }

    public void bindHolder(GroupViewHolder holder, int position) {
        holder.position = position;
        holder.bind(position);
    }

    class ResultHolder extends GroupViewHolder {
        RobItem item;
        ImageView iconView;
        TextView nameView;
        TextView timeView;
        TextView moneyView;
        TextView bestView;

        public ResultHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) findView(R.id.icon_iv);
            nameView = (TextView) findView(R.id.name_tv);
            timeView = (TextView) findView(R.id.time_tv);
            moneyView = (TextView) findView(R.id.money_tv);
            bestView = (TextView) findView(R.id.best_tv);
        }

        @Override
        public void onClick(View view) {

        }

        @Override
        protected void bind(int position) {
            item = results.get(position);
            Glide.with(context)
                    .load(item.getIcon())
                    .placeholder(R.drawable.user_icon)
                    .dontAnimate()
                    .transform(new CircleTransform(context))
                    .into(iconView);
            nameView.setText(item.getName());
            timeView.setText(item.getDate());
            moneyView.setText("+" + item.getMoney() + "元");
            bestView.setVisibility(item.isBest() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((GroupViewHolder) holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
