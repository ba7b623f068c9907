/*
 * Lists the eight stroke colours offered in the menu bar's colour choice and gives each one its
 * name. SelectListView builds one item per value from values() and takes each item's text from
 * label(). COLORS and NAMES are paired by index.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvitec.mazec.stroke.StrokeConstants;

/**
 * The line colour on the tablet's menu bar.
 */
public class SelectColorView extends SelectListView {

    public interface OnSelectColorListener extends Listener {
    }

    /**
     * The order here is the order in which the list shows the colours. NAMES must stay
     * index-aligned with this array, because label() maps a colour to a name by its position.
     */
    private static final int[] COLORS = {StrokeConstants.LINECOLOR_BLACK, StrokeConstants.LINECOLOR_GRAY, StrokeConstants.LINECOLOR_RED,
            StrokeConstants.LINECOLOR_BLUE, StrokeConstants.LINECOLOR_GREEN, StrokeConstants.LINECOLOR_YELLOW,
            StrokeConstants.LINECOLOR_WHITE, StrokeConstants.LINECOLOR_PINK};
    private static final String[] NAMES = {"Black", "Gray", "Red", "Blue", "Green", "Yellow", "White", "Pink"};

    public SelectColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSelectColorListener(OnSelectColorListener listener) {
        setListener(listener);
    }

    @Override
    int[] values() {
        return COLORS;
    }

    @Override
    String label(int value) {
        for (int i = 0; i < COLORS.length; i++) {
            // Linear search that returns the name at the first index holding this colour, so if
            // two constants shared a value, the earlier name would win.
            if (COLORS[i] == value) return NAMES[i];
        }
        // A colour that is not in COLORS gets an empty label.
        return "";
    }
}
