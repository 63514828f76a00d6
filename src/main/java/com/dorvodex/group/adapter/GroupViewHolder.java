/*
 * Base holder for group list rows: subclasses fill the row in bind and must supply onClick, since
 * the interface is declared but not implemented here; position is a plain public field with no
 * logic around it.
 */
package com.dorvodex.group.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 红包群列表的 ViewHolder：记下所在位置，bind 时填数据，点击由子类处理
 */
public abstract class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public int position;

    public GroupViewHolder(View itemView) {
        super(itemView);
    }

    public View findView(int id) {
        return itemView.findViewById(id);
    }

    protected abstract void bind(int position);
}
