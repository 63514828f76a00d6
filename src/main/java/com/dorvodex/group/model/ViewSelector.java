/*
 * Makes a group of views behave as a single choice. addView registers this object as each view's
 * click listener. A click marks the clicked view selected, clears the other visible views and
 * reports the index to the listener. selectFirstVisible applies the same logic to the first
 * visible view to set an initial choice.
 */
package com.dorvodex.group.model;

import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewSelector implements View.OnClickListener {
    /**
     * Stays -1 until the first selection.
     */
    private int selectedIndex = -1;
    private List<View> views = new ArrayList<View>();
    private OnSelectListener listener;

    private void selectView(View v) {
        // Views are matched by id. index defaults to 0, so a clicked view whose id matches no
        // visible view reports index 0. Hidden views keep their selected state. If two visible
        // views share an id, both are selected and the later index wins.
        int id = v.getId(), index = 0;
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view.getVisibility() == View.VISIBLE) {
                if (id == view.getId()) {
                    if (!view.isSelected()) {
                        view.setSelected(true);
                    }
                    index = i;
                } else {
                    if (view.isSelected()) {
                        view.setSelected(false);
                    }
                }
            }
        }
        if (listener != null) {
            listener.onSelect(v, index);
        }
        selectedIndex = index;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public View getView(int index) {
        return views.get(index);
    }

    public void addViewFromDialog(Dialog dialog, int id) {
        addView(dialog.findViewById(id));
    }

    public void addView(View view) {
        view.setOnClickListener(this);
        views.add(view);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void selectFirstVisible() {
        for (View view : views) {
            if (view.getVisibility() == View.VISIBLE) {
                selectView(view);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        selectView(v);
    }

    public interface OnSelectListener {
        void onSelect(View v, int index);
    }
}
