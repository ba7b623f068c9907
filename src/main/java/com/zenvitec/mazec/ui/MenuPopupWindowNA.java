package com.zenvitec.mazec.ui;

import android.view.View;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

/**
 * The menu window for NoteAnytime: the base's items and the client's pens.
 */
public class MenuPopupWindowNA extends MenuPopupWindow {

    public MenuPopupWindowNA(MazecIms ims, String curText) {
        super(ims, curText);
    }

    @Override
    protected View loadView(final MazecIms ims) {
        View v = ims.getLayoutInflater().inflate(RHelper.getResource("layout.menu_popup_na"), null);
        MenuSelectPen pens = (MenuSelectPen) v.findViewById(RHelper.getResource("id.menu_select_pen"));
        pens.initView(ims.getPenStyles(), ims.getCurrentPenIndex());
        pens.setOnSelectListener(new MenuSelectBase.OnSelectListener() {
            @Override
            public void onSelect(int index) {
                ims.setCurrentPenIndex(index);
                delayedDismiss();
            }
        });
        return v;
    }

    /**
     * The pens are for ink, so they are left out in keyboard mode.
     */
    @Override
    protected void arrange() {
        getContentView().findViewById(RHelper.getResource("id.menu_select_pen"))
                .setVisibility(MazecIms.getInstance().getInputMode() == MazecIms.INPUT_MODE_KEYBOARD ? View.GONE : View.VISIBLE);
    }
}
