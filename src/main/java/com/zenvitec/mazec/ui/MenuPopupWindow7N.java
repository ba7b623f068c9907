package com.zenvitec.mazec.ui;

import android.view.View;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

/**
 * The menu window for every client but NoteAnytime: the base's items and the line colour.
 */
public class MenuPopupWindow7N extends MenuPopupWindow {

    public MenuPopupWindow7N(MazecIms ims, String curText) {
        super(ims, curText);
    }

    @Override
    protected View loadView(final MazecIms ims) {
        View v = ims.getLayoutInflater().inflate(RHelper.getResource("layout.menu_popup_7n"), null);
        final MenuSelectLineColor colors = (MenuSelectLineColor) v.findViewById(RHelper.getResource("id.menu_select_line_color"));
        colors.initView(ims.getPrefs().lineColor);
        colors.setOnSelectListener(new MenuSelectBase.OnSelectListener() {
            @Override
            public void onSelect(int index) {
                ims.setLineColor(colors.getSelectedLineColor());
                delayedDismiss();
            }
        });
        return v;
    }

    /**
     * The colour is for ink, so it is left out in keyboard mode.
     */
    @Override
    protected void arrange() {
        getContentView().findViewById(RHelper.getResource("id.menu_select_line_color"))
                .setVisibility(MazecIms.getInstance().getInputMode() == MazecIms.INPUT_MODE_KEYBOARD ? View.GONE : View.VISIBLE);
    }
}
