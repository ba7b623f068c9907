package com.zenvitec.mazec.ui;

import com.zenvitec.mazec.MazecIms;

/**
 * The phone's cursor keys in a row: fast left (1), left (2), the button, right (3), fast right (4).
 */
public class CursorKeysPopupWindow extends CursorKeysPopuper {

    public CursorKeysPopupWindow(MazecIms ims) {
        super(ims, "layout.cursor_keys_popup", 5, 1);
    }

    @Override
    int keyType(int column, int row) {
        return new int[] {1, 2, -1, 3, 4}[column];
    }
}
