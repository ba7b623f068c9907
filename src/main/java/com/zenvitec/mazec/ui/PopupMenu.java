package com.zenvitec.mazec.ui;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

/**
 * An image of choices (levels) that pops up over a button; the finger, still down, picks one. The
 * choices lie in a grid of up to `columns` columns whose bottom left cell, the first level, covers
 * the button, so a tap picks the first level. Off the image the non-select level is picked.
 */
public class PopupMenu extends PopupWindow {
    private final int[] mLevels;
    private final int mCount;
    private final int mNonSelectLevel;
    private final int mColumns;
    private final int mRows;
    private final int mOffsetX;
    private final int mOffsetY;
    private final View mHighlight;
    private int mSelectedLevel;
    private int mLeft;
    private int mTop;

    /**
     * @param layoutRes   the layout of the popup, "layout.name"; its image view popup_image shows
     *                    imageRes when that is not null
     * @param columns     the most levels in a row
     * @param count       how many of the levels are offered
     */
    public PopupMenu(MazecIms ims, String layoutRes, String imageRes, int imgW, int imgH, int offX, int offY,
            int columns, int[] levels, int count, int nonSelectLevel) {
        super(ims);
        mLevels = levels;
        mCount = count;
        mNonSelectLevel = nonSelectLevel;
        mSelectedLevel = nonSelectLevel;
        mColumns = Math.min(columns, count);
        mRows = (count + mColumns - 1) / mColumns;
        mOffsetX = offX;
        mOffsetY = offY;

        FrameLayout content = new FrameLayout(ims);
        View image = ims.getLayoutInflater().inflate(RHelper.getResource(layoutRes), content, false);
        if (imageRes != null) {
            ((ImageView) image.findViewById(RHelper.getResource("id.popup_image"))).setImageResource(RHelper.getResource(imageRes));
        }
        content.addView(image, new FrameLayout.LayoutParams(imgW, imgH));
        mHighlight = new View(ims);
        mHighlight.setBackgroundColor(Color.argb(0x66, 0x33, 0x99, 0xFF));
        mHighlight.setVisibility(View.INVISIBLE);
        content.addView(mHighlight, new FrameLayout.LayoutParams(imgW / mColumns, imgH / mRows));

        setContentView(content);
        setWidth(imgW);
        setHeight(imgH);
        setBackgroundDrawable(null);
        setClippingEnabled(false);
        setTouchable(false);
    }

    public PopupMenu(MazecIms ims, String layoutRes, int imgW, int imgH, int offX, int offY,
            int columns, int[] levels, int nonSelectLevel) {
        this(ims, layoutRes, null, imgW, imgH, offX, offY, columns, levels, levels.length, nonSelectLevel);
    }

    /**
     * Shows the popup with its first cell over the anchor, moved by the offsets.
     */
    public void popup(View parent, View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        mLeft = location[0] + mOffsetX;
        mTop = location[1] + anchor.getHeight() - getHeight() + mOffsetY;
        showAtLocation(parent, Gravity.NO_GRAVITY, mLeft, mTop);
    }

    /**
     * Picks the level under the finger, in screen coordinates.
     */
    public void onTouch(int rawX, int rawY) {
        int x = rawX - mLeft;
        int y = rawY - mTop;
        int cellW = getWidth() / mColumns;
        int cellH = getHeight() / mRows;
        mSelectedLevel = mNonSelectLevel;
        if (x >= 0 && x < getWidth() && y >= 0 && y < getHeight()) {
            int col = Math.min(x / cellW, mColumns - 1);
            int row = Math.min((getHeight() - 1 - y) / cellH, mRows - 1);
            int i = row * mColumns + col;
            if (i < mCount) {
                mSelectedLevel = mLevels[i];
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mHighlight.getLayoutParams();
                lp.leftMargin = col * cellW;
                lp.topMargin = getHeight() - (row + 1) * cellH;
                mHighlight.setLayoutParams(lp);
            }
        }
        mHighlight.setVisibility(mSelectedLevel != mNonSelectLevel ? View.VISIBLE : View.INVISIBLE);
    }

    public int getSelectedLevel() {
        return mSelectedLevel;
    }

    public int getNonSelectLevel() {
        return mNonSelectLevel;
    }
}
