/*
 * Offers the recognition filter values in the menu bar's list, in the order values() returns them,
 * and labels each with a single character or "All". setSelectedFilter moves the shown selection
 * without calling the listener; a tap calls it.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The recognition filter on the tablet's menu bar.
 */
public class SelectFilterView extends SelectListView {

    public interface OnSelectFilterListener extends Listener {
    }

    public SelectFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSelectFilterListener(OnSelectFilterListener listener) {
        setListener(listener);
    }

    /**
     * Shows the filter without telling the listener.
     */
    public void setSelectedFilter(int filter) {
        setSelectedValue(filter);
    }

    @Override
    int[] values() {
        // Sets the display order: 0 first, then 8 ahead of 1. A new array is built on each call.
        return new int[] {0, 8, 1, 2, 3, 4, 7};
    }

    @Override
    String label(int value) {
        switch (value) {
        case 8: return "漢";
        case 1: return "あ";
        case 2: return "ア";
        case 3: return "A";
        case 4: return "1";
        case 7: return "@";
        // Any value not listed, 0 included, is labelled "All".
        default: return "All";
        }
    }
}
