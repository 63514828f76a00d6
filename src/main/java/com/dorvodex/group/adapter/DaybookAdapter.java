package com.dorvodex.group.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.group.model.DaybookItem;

import java.util.List;

public class DaybookAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<DaybookItem> items;
    private boolean hasMore;
    private boolean loadingMore;
    private OnDaybookActionListener listener;

    public DaybookAdapter(Context context, List<DaybookItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasMore ? 1 : 0);
    }

    public GroupViewHolder createHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new MoreHolder(LayoutInflater.from(context).inflate(R.layout.item_more, parent, false));
        } else {
            return new DaybookHolder(LayoutInflater.from(context).inflate(R.layout.item_group_daybook, parent, false));
        }
    }

    public void bindHolder(GroupViewHolder holder, int position) {
        holder.position = position;
        holder.bind(position);
    }

    public void setListener(OnDaybookActionListener listener) {
        this.listener = listener;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    class DaybookHolder extends GroupViewHolder {
        DaybookItem item;
        ImageView dotView;
        TextView nameView;
        TextView timeView;
        LinearLayout moneyLayout;
        TextView moneyView;
        TextView stateView;

        public DaybookHolder(View itemView) {
            super(itemView);
            dotView = (ImageView) findView(R.id.dot_iv);
            nameView = (TextView) findView(R.id.name_tv);
            timeView = (TextView) findView(R.id.time_tv);
            moneyLayout = (LinearLayout) findView(R.id.money_lin);
            moneyView = (TextView) findView(R.id.money_tv);
            stateView = (TextView) findView(R.id.state_tv);
        }

        @Override
        public void onClick(View view) {
            if (position >= items.size()) {
                return;
            }
            if (listener != null) {
                listener.onItemClick(position);
            }
        }

        @Override
        protected void bind(int position) {
            item = items.get(position);
            itemView.setOnClickListener(this);
            dotView.setImageResource(position == 0 ? R.drawable.pay_cir_btn_bg : R.drawable.dot_cir);
            timeView.setText(item.getTime());
            if (item.getType().equals("tx")) {
                nameView.setText("提现");
                if (!item.getStatus().equals("success")) {
                    stateView.setVisibility(View.VISIBLE);
                    moneyLayout.setVisibility(View.GONE);
                    return;
                } else {
                    stateView.setVisibility(View.GONE);
                    moneyLayout.setVisibility(View.VISIBLE);
                    moneyView.setText("-" + item.getAmount());
                }
            } else {
                nameView.setText(item.getTitle());
                stateView.setVisibility(View.GONE);
                moneyLayout.setVisibility(View.VISIBLE);
                moneyView.setText("+" + item.getAmount());
            }
        }
    }

    class MoreHolder extends GroupViewHolder {
        LinearLayout moreLayout;

        public MoreHolder(View itemView) {
            super(itemView);
            moreLayout = (LinearLayout) itemView.findViewById(R.id.more_lin);
        }

        @Override
        protected void bind(int position) {
            if (position == items.size() && hasMore && !loadingMore) {
                loadingMore = true;
                if (listener != null) {
                    listener.onLoadMore();
                }
            }
        }

        @Override
        public void onClick(View v) {

        }
    }

    public interface OnDaybookActionListener {
        void onItemClick(int position);

        void onLoadMore();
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
        if (position >= items.size()) {
            return 0;
        }
        return 1;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }
}
