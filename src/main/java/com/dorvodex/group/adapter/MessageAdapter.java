package com.dorvodex.group.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvodex.R;
import com.dorvodex.group.model.CircleTransform;
import com.dorvodex.group.model.MsgItem;
import com.dorvodex.util.AppUtils;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<MsgItem> items;
    private OnMessageClickListener listener;

    public MessageAdapter(Context context, List<MsgItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public GroupViewHolder createHolder(ViewGroup parent, int viewType) {
        if (viewType == R.layout.item_msg_hint) {
            return new HintMessageHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        } else if (viewType == R.layout.item_msg_hb) {
            return new HbMessageHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        } else if (viewType == R.layout.item_msg_rob) {
            return new RobMessageHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        } else if (viewType == R.layout.item_msg_next) {
            return new MessageHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        }
        return null;
    }

    public void bindHolder(GroupViewHolder holder, int position) {
        holder.position = position;
        holder.bind(position);
    }

    public void setListener(OnMessageClickListener listener) {
        this.listener = listener;
    }

    class MessageHolder extends GroupViewHolder {
        MsgItem message;
        ImageView iconView;
        TextView nameView;

        public MessageHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) findView(R.id.icon_iv);
            nameView = (TextView) findView(R.id.name_tv);
        }

        @Override
        public void onClick(View view) {

        }

        @Override
        protected void bind(int position) {
            message = items.get(position);
            Glide.with(context)
                    .load(message.getIcon())
                    .placeholder(R.drawable.user_icon)
                    .dontAnimate()
                    .transform(new CircleTransform(context))
                    .into(iconView);
            nameView.setText(message.getName());
        }
    }

    class HintMessageHolder extends MessageHolder {
        TextView contentView;

        public HintMessageHolder(View itemView) {
            super(itemView);
            contentView = (TextView) findView(R.id.cont_tv);
        }

        @Override
        protected void bind(int position) {
            super.bind(position);
            Glide.with(context)
                    .load(R.drawable.hint_icon)
                    .dontAnimate()
                    .transform(new CircleTransform(context))
                    .into(iconView);
            contentView.setText(message.getContent());
            if (message.getName().equals("温馨提示")) {
                itemView.setPadding(0, AppUtils.dp2px(context, 15), 0, 0);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                layoutParams.width = AppUtils.dp2px(context, 230);
                layoutParams.height = AppUtils.dp2px(context, 55);
                layoutParams.leftMargin = AppUtils.dp2px(context, 5);
            } else {
                itemView.setPadding(0, 0, 0, 0);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                layoutParams.width = AppUtils.dp2px(context, 70);
                layoutParams.height = AppUtils.dp2px(context, 35);
                layoutParams.leftMargin = AppUtils.dp2px(context, 9);
            }
        }
    }

    class HbMessageHolder extends MessageHolder {

        ImageView hbIconView;

        public HbMessageHolder(View itemView) {
            super(itemView);
            hbIconView = (ImageView) findView(R.id.hb_iv);
        }

        @Override
        protected void bind(int position) {
            super.bind(position);

            Glide.with(context)
                    .load(R.drawable.hb_bg)
                    .dontAnimate()
                    .into(hbIconView);

            hbIconView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(position);
            }
        }
    }

    class RobMessageHolder extends MessageHolder {
        TextView fromNameView;

        public RobMessageHolder(View itemView) {
            super(itemView);
            fromNameView = (TextView) findView(R.id.from_name_tv);
        }

        @Override
        protected void bind(int position) {
            super.bind(position);

            fromNameView.setText(message.getFromName());
        }
    }


    public interface OnMessageClickListener {
        void onItemClick(int position);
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
        return items.get(position).getItemType();
    }
}
