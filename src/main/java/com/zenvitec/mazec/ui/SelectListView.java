package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A choice on the tablet's menu bar: shows the selected item, and all items while its list is
 * open. A tap on the selected item opens or closes the list; a tap on another item selects it.
 */
abstract class SelectListView extends LinearLayout {

    interface Listener {
        void onSelect(int value);

        void onDispChange(boolean disp);
    }

    private Listener mListener;
    private int mSelected;
    private boolean mListShown;

    SelectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    abstract int[] values();

    abstract String label(int value);

    void setListener(Listener listener) {
        mListener = listener;
    }

    public void initView(int selected, boolean listShown) {
        mSelected = selected;
        mListShown = listShown;
        removeAllViews();
        for (final int value : values()) {
            TextView item = new TextView(getContext());
            item.setText(label(value));
            item.setPadding(8, 0, 8, 0);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (value == mSelected) {
                        mListShown = !mListShown;
                        if (mListener != null) mListener.onDispChange(mListShown);
                    } else {
                        mSelected = value;
                        if (mListener != null) mListener.onSelect(value);
                    }
                    update();
                }
            });
            item.setTag(value);
            addView(item);
        }
        update();
    }

    /**
     * Closes the list, leaving the selected item.
     */
    public void setDispSelected() {
        mListShown = false;
        update();
    }

    void setSelectedValue(int value) {
        mSelected = value;
        update();
    }

    private void update() {
        for (int i = 0; i < getChildCount(); i++) {
            View item = getChildAt(i);
            boolean selected = item.getTag().equals(mSelected);
            item.setSelected(selected);
            item.setVisibility(selected || mListShown ? VISIBLE : GONE);
        }
    }
}
