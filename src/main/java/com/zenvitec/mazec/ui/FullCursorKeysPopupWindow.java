package com.zenvitec.mazec.ui;

import com.zenvitec.mazec.MazecIms;

/**
 * The tablet's cursor keys in a cross around the button: up fast (0) and up (1) above, left fast
 * (2) and left (3), right (4) and right fast (5), down (6) and down fast (7) below.
 */
public class FullCursorKeysPopupWindow extends CursorKeysPopuper {

    public FullCursorKeysPopupWindow(MazecIms ims) {
        super(ims, "layout.full_cursor_keys_popup", 5, 5);
    }

    @Override
    int keyType(int column, int row) {
        int dx = column - 2, dy = row - 2;
        if (dx == 0 && dy == 0) return -1;
        if (Math.abs(dx) >= Math.abs(dy)) return new int[] {2, 3, -1, 4, 5}[column];
        return new int[] {0, 1, -1, 6, 7}[row];
    }
}
