package com.zenvitec.mazec.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

/**
 * A grid of cursor keys that pops up centred on the cursor button, one button-sized cell a key;
 * the finger, still down, moves over the keys.
 */
public abstract class CursorKeysPopuper extends PopupWindow {
    /** touch(): nothing changed */
    public static final int LEVEL_NONE = 0;
    /** touch(): a key was entered, send it now */
    public static final int LEVEL_KEY = 2;
    /** touch(): no key is under the finger any more */
    public static final int LEVEL_STOP = 3;

    private final int mColumns;
    private final int mRows;
    private int mLeft;
    private int mTop;
    private int mCellW;
    private int mCellH;
    private int mKeyType = -1;

    CursorKeysPopuper(MazecIms ims, String layoutRes, int columns, int rows) {
        super(ims);
        mColumns = columns;
        mRows = rows;
        setContentView(ims.getLayoutInflater().inflate(RHelper.getResource(layoutRes), null));
        setBackgroundDrawable(null);
        setClippingEnabled(false);
        setTouchable(false);
    }

    /**
     * The key type of a cell, -1 for none.
     */
    abstract int keyType(int column, int row);

    /**
     * @param screenX the button's position on the screen; visLeft and visTop in its window
     */
    public void popup(View parent, int screenX, int screenY, int visLeft, int visTop, int width, int height) {
        mCellW = width;
        mCellH = height;
        int dx = mColumns / 2 * width, dy = mRows / 2 * height;
        mLeft = screenX - dx;
        mTop = screenY - dy;
        setWidth(mColumns * width);
        setHeight(mRows * height);
        showAtLocation(parent, Gravity.NO_GRAVITY, visLeft - dx, visTop - dy);
    }

    public int touch(int rawX, int rawY) {
        int col = Math.max(0, Math.min(mColumns - 1, Math.floorDiv(rawX - mLeft, mCellW)));
        int row = Math.max(0, Math.min(mRows - 1, Math.floorDiv(rawY - mTop, mCellH)));
        int type = keyType(col, row);
        if (type == mKeyType) return LEVEL_NONE;
        mKeyType = type;
        return type < 0 ? LEVEL_STOP : LEVEL_KEY;
    }

    public int getKeyType() {
        return mKeyType;
    }
}
