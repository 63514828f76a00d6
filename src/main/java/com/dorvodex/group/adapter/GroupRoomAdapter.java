/*
 * Adapts a list of GroupRoom entries for a RecyclerView, where each entry's type doubles as its
 * row layout id and picks one of two holders. Room rows show a circular icon loaded with Glide and
 * a name. Other rows are full-width blocks whose look area toggles the visibility of the rule
 * text. Both holders keep the position set in bindHolder so their click handlers can index rooms,
 * and clicks on a bottom row outside the look area go to the OnRoomClickListener.
 */
package com.dorvodex.group.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvodex.R;
import com.dorvodex.group.model.CircleTransform;
import com.dorvodex.group.model.GroupRoom;
import com.dorvodex.util.AppUtils;

import java.util.List;

public class GroupRoomAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<GroupRoom> rooms;
    private boolean showFooter;
    private OnRoomClickListener listener;

    public GroupRoomAdapter(Context context, List<GroupRoom> rooms) {
        this.context = context;
        this.rooms = rooms;
    }

    @Override
    public int getItemCount() {
        // One extra slot is counted when showFooter is set.
        return rooms.size() + (showFooter ? 1 : 0);
    }

    // View types are the layout ids of the rows
    public GroupViewHolder createHolder(ViewGroup parent, int viewType) {
        // Any id other than item_group_room gets a BottomHolder.
        if (viewType == R.layout.item_group_room)
            return new RoomHolder(LayoutInflater.from(context).inflate(R.layout.item_group_room, parent, false));
        else
            return new BottomHolder(LayoutInflater.from(context).inflate(R.layout.item_group_room_bottom, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((GroupViewHolder) holder, position);
    }

    public void bindHolder(GroupViewHolder holder, int position) {
        // Stored on the holder so onClick can later look up or report the bound row.
        holder.position = position;
        holder.bind(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Each GroupRoom's getType therefore acts as a layout id: R.layout.item_group_room gives a
        // room row, and any other value gives a bottom row.
        return  rooms.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    class RoomHolder extends GroupViewHolder {

        GroupRoom item;
        ImageView iconView = (ImageView) findView(R.id.icon_iv);
        TextView nameView = (TextView) findView(R.id.name_tv);

        public RoomHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void bind(int position) {
            item = rooms.get(position);
            // The user_icon drawable shows while the image loads, and dontAnimate skips the fade
            // so the transformed image appears directly.
            Glide.with(context).load(item.getIconUrl()).placeholder(R.drawable.user_icon).dontAnimate()
                    .transform(new CircleTransform(context)).into(iconView);
            nameView.setText(item.getName());
        }

        @Override
        public void onClick(View v) {
        }
    }

    class BottomHolder extends GroupViewHolder {

        GroupRoom item;
        TextView roomText = (TextView) findView(R.id.room_tv);
        LinearLayout lookLayout = (LinearLayout) findView(R.id.look_lin);
        TextView ruleText = (TextView) findView(R.id.rule_tv);

        public BottomHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void bind(int position) {
            item = rooms.get(position);
            roomText.setText(item.getText());
            lookLayout.setOnClickListener(this);
            // The selected state lives on the look view itself, so the rule text follows it each
            // time the row is bound again.
            ruleText.setVisibility(lookLayout.isSelected() ? View.VISIBLE : View.GONE);
            // Full span stretches the row across every column of a StaggeredGridLayoutManager,
            // with a 10dp gap above it.
            StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setFullSpan(true);
            params.topMargin = AppUtils.dp2px(context, 10.0F);
            itemView.setLayoutParams(params);
        }

        @Override
        public void onClick(View v) {
            // Ignores clicks whose stored position is past the end of the room list.
            if (position >= rooms.size()) return;
            if (v.getId() == R.id.look_lin) {
                lookLayout.setSelected(!lookLayout.isSelected());
                // Rebinding every row is what makes bind show or hide the rule text for the new
                // state.
                notifyDataSetChanged();
            } else {
                if (listener != null) listener.onRoomClick(position);
            }
        }
    }

    public interface OnRoomClickListener {
        void onRoomClick(int position);
    }
}
