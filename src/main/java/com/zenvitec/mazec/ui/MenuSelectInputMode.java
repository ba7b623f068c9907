/*
 * Three-button selector for the recognition mode: stroke, text and keyboard. initView binds each
 * button to its MazecIms mode constant together with a condition computed from IMS state. It then
 * gives every button either its selected (_s) or normal (_n) bitmap, depending on whether that
 * button's mode equals mSelected. Selections go through the base class to the listener set by
 * MenuPopupWindow.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

public class MenuSelectInputMode extends MenuSelectBase {

    public MenuSelectInputMode(Context context) {
        super(context);
    }

    public MenuSelectInputMode(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initView(int selectedIndex) {
        // The base setup runs before the buttons are bound and before mSelected is compared below.
        super.initView(selectedIndex);

        int stroke_id = RHelper.getResource("id.input_mode_stroke");
        int text_id = RHelper.getResource("id.input_mode_text");
        int keyboard_id = RHelper.getResource("id.input_mode_keyboard");
        MazecIms ims = MazecIms.getInstance();

        // The third argument is computed from current IMS state: stroke needs canInputStroke, text
        // needs a non-null language, and keyboard is excluded while re-editing.
        setOnClickListener(stroke_id, MazecIms.INPUT_MODE_STROKE, ims.canInputStroke());
        setOnClickListener(text_id, MazecIms.INPUT_MODE_TEXT, (ims.getLanguage() != null));
        setOnClickListener(keyboard_id, MazecIms.INPUT_MODE_KEYBOARD, !ims.isInReedit());

        Resources res = MazecIms.getInstance().getResources();
        // stroke
        if (mSelected == MazecIms.INPUT_MODE_STROKE) {
            Bitmap stroke_s = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_stroke_s"));
            ImageView stroke = (ImageView) findViewById(stroke_id);
            stroke.setImageBitmap(stroke_s);
        } else {
            Bitmap stroke_n = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_stroke_n"));
            ImageView stroke = (ImageView) findViewById(stroke_id);
            stroke.setImageBitmap(stroke_n);
        }
        // text
        if (mSelected == MazecIms.INPUT_MODE_TEXT) {
            Bitmap text_s = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_text_s"));
            ImageView text = (ImageView) findViewById(text_id);
            text.setImageBitmap(text_s);
        } else {
            Bitmap text_n = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_text_n"));
            ImageView text = (ImageView) findViewById(text_id);
            text.setImageBitmap(text_n);
        }
        // keyboard
        if (mSelected == MazecIms.INPUT_MODE_KEYBOARD) {
            Bitmap keyboard_s = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_keyboard_s"));
            ImageView keyboard = (ImageView) findViewById(keyboard_id);
            keyboard.setImageBitmap(keyboard_s);
        } else {
            Bitmap keyboard_n = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.im_keyboard_n"));
            ImageView keyboard = (ImageView) findViewById(keyboard_id);
            keyboard.setImageBitmap(keyboard_n);
        }
    }

    /**
     * Only delegates to the base selection handling.
     */
    @Override
    protected void onSelect(int index) {
        super.onSelect(index);
    }

}
