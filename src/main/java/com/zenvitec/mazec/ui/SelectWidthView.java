package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The line width type on the tablet's menu bar: thin, medium or thick.
 */
public class SelectWidthView extends SelectListView {

    public interface OnSelectWidthListener extends Listener {
    }

    public SelectWidthView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSelectWidthListener(OnSelectWidthListener listener) {
        setListener(listener);
    }

    @Override
    int[] values() {
        return new int[] {0, 1, 2};
    }

    @Override
    String label(int value) {
        return value == 0 ? "Thin" : value == 1 ? "Medium" : "Thick";
    }
}
