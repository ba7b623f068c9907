package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of menu buttons of which one is selected. Each button stands for an index (a mode, a
 * filter, a colour, a pen); a click selects it and tells the listener.
 */
public class MenuSelectBase extends LinearLayout {

    public interface OnSelectListener {
        void onSelect(int index);
    }

    protected int mSelected;
    private OnSelectListener mListener;
    /** index by button view id */
    private final SparseIntArray mIndexes = new SparseIntArray();

    public MenuSelectBase(Context context) {
        super(context);
    }

    public MenuSelectBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView(int selectedIndex) {
        mSelected = selectedIndex;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }

    protected void setOnClickListener(int viewId, int index) {
        setOnClickListener(viewId, index, true);
    }

    /**
     * Makes the button select the index; a disabled button can't be clicked.
     */
    protected void setOnClickListener(int viewId, final int index, boolean enabled) {
        View view = findViewById(viewId);
        if (view == null) return;
        mIndexes.put(viewId, index);
        view.setEnabled(enabled);
        view.setSelected(index == mSelected);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelect(index);
            }
        });
    }

    protected void onSelect(int index) {
        mSelected = index;
        for (int i = 0; i < mIndexes.size(); i++) {
            View view = findViewById(mIndexes.keyAt(i));
            if (view != null) view.setSelected(mIndexes.valueAt(i) == index);
        }
        invalidate();
        if (mListener != null) mListener.onSelect(index);
    }

    /**
     * The button view id of an index; 0 when none is known.
     */
    protected int getButtonId(int index) {
        int i = mIndexes.indexOfValue(index);
        return i >= 0 ? mIndexes.keyAt(i) : 0;
    }

    /**
     * Gives the buttons the widths of this many items, shown or not.
     */
    protected void setCountOfItemSpace(int countOfItemSpace) {
        setWeightSum(countOfItemSpace);
    }
}
