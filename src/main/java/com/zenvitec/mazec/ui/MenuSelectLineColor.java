/*
 * Stroke color palette whose eight buttons are keyed by color value rather than position. initView
 * looks up each color's button through getButtonId and binds it to that color constant. A
 * selection therefore stores the color itself in mSelected, which getSelectedLineColor returns
 * unchanged. Both constructors preset mSelected to the default stroke color so a value exists
 * before any selection.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.stroke.StrokeConstants;

public class MenuSelectLineColor extends MenuSelectWithCircleIndicator {

    public MenuSelectLineColor(Context context) {
        super(context);
        // The preset gives getSelectedLineColor a default color before initView or any tap.
        mSelected = StrokeConstants.DEFAULT_STROKE_COLOR;
    }

    public MenuSelectLineColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelected = StrokeConstants.DEFAULT_STROKE_COLOR;
    }

    @Override
    public void initView(int selectedIndex) {
        super.initView(selectedIndex);
        int[] colorPalle = {
                StrokeConstants.LINECOLOR_BLACK,
                StrokeConstants.LINECOLOR_GRAY,
                StrokeConstants.LINECOLOR_RED,
                StrokeConstants.LINECOLOR_BLUE,
                StrokeConstants.LINECOLOR_GREEN,
                StrokeConstants.LINECOLOR_YELLOW,
                StrokeConstants.LINECOLOR_WHITE,
                StrokeConstants.LINECOLOR_PINK
        };
        // Each color constant serves both as the key into getButtonId and as the value reported on
        // selection.
        for (int color : colorPalle) {
            int id = getButtonId(color);
            setOnClickListener(id, color);
        }
        // Space is reserved for all eight palette entries.
        setCountOfItemSpace(colorPalle.length);
    }


    /*****************************************************************
     * public
    ****************************************************************/
    /**
     * @return LineColor ie Color
     */
    public int getSelectedLineColor() {
        return mSelected;
    }

    /*****************************************************************
     * protected @Override
    ****************************************************************/
    /**
     * @param index line color
     * @return id
     */
    @Override
    protected int getButtonId(int index) {
        // This maps each color constant to its palette button's view id resource. The color value
        // takes the place of a positional index here.
        if (index == StrokeConstants.LINECOLOR_BLACK) {
            return RHelper.getResource("id.color_palette_black");
        } else if (index == StrokeConstants.LINECOLOR_GRAY) {
            return RHelper.getResource("id.color_palette_gray");
        } else if (index == StrokeConstants.LINECOLOR_RED) {
            return RHelper.getResource("id.color_palette_red");
        } else if (index == StrokeConstants.LINECOLOR_BLUE) {
            return RHelper.getResource("id.color_palette_blue");
        } else if (index == StrokeConstants.LINECOLOR_GREEN) {
            return RHelper.getResource("id.color_palette_green");
        } else if (index == StrokeConstants.LINECOLOR_YELLOW) {
            return RHelper.getResource("id.color_palette_yellow");
        } else if (index == StrokeConstants.LINECOLOR_WHITE) {
            return RHelper.getResource("id.color_palette_white");
        } else if (index == StrokeConstants.LINECOLOR_PINK) {
            return RHelper.getResource("id.color_palette_pink");
        }
        return StrokeConstants.DEFAULT_STROKE_COLOR;
    }
}
