/*
 * Pen style selector with up to eight buttons named pen_palette_N. initView stores the style list,
 * binds button N to style index N, and shows, hides or collapses buttons through
 * setCountOfItemSpace. The icons are drawn once, in the first onLayout, because their size comes
 * from each ImageView's current drawable bounds. Each icon is the style's preview drawn over a
 * frame bitmap.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.util.PenPreviewUtil;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.List;
import java.util.Locale;

public class MenuSelectPen extends MenuSelectWithCircleIndicator {
    /**
     * Caps both the bound and the drawn buttons, even when more styles are supplied.
     */
    private static final int MAX_PEN_COUNT = 8;

    private List<NtPenStyle> mPenStyles = null;
    /**
     * Guards icon drawing so it happens on the first layout only. initView does not clear it.
     */
    boolean mIsImageLoaded = false;

    public MenuSelectPen(Context context) {
        super(context);
    }

    public MenuSelectPen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView(List<NtPenStyle> penStyleList, int selected) {
        super.initView(selected);
        mPenStyles = penStyleList;
        // initView has to run before layout and before setCountOfItemSpace, because both read
        // mPenStyles. An empty list binds no buttons.
        int size = mPenStyles.size();
        for (int count = 0; count < size && count < MAX_PEN_COUNT; count++) {
            int id = getButtonId(count);
            setOnClickListener(id, count);
        }
        // This calls the override below, which depends on mPenStyles having just been assigned.
        setCountOfItemSpace(mPenStyles.size());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if( !mIsImageLoaded ) {
            int size = mPenStyles.size();
            for (int i = 0; i < size && i < MAX_PEN_COUNT; i++) {
                int id = getButtonId(i);
                // Indices whose id lookup yields 0 are skipped.
                if (id != 0) {
                    setPenButtonImage(id, mPenStyles.get(i));
                }
            }
            mIsImageLoaded = true;
        }
    }

    /*****************************************************************
     * private
    ****************************************************************/
    /**
     * ボタンにペンのアイコンを設定します
     * @param button
     * @param penStyle
     */
    private void setPenButtonImage(int button, NtPenStyle penStyle ) {
        // ペンのアイコン
        ImageView imageView = (ImageView) findViewById(button);
        Bitmap penButtonImage = createPenButton(imageView, penStyle );
        if (penButtonImage != null) {
            imageView.setImageBitmap(penButtonImage);
        }
    }

    /**
     * @param penStyle                NtPenStyle
     * @return Bitmap
     */
    private Bitmap createPenButton(ImageView imageView, NtPenStyle penStyle ) {
        Rect r = imageView.getDrawable().getBounds();
        // The square icon's side is the width of the current drawable's bounds. Zero bounds return
        // null, and setPenButtonImage then keeps the existing image.
        int size = r.right - r.left;
        if (size == 0) {
            return null;
        }

        Bitmap buttonImage = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(buttonImage);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Resources res = MazecIms.getInstance().getResources();

        // 枠を付ける
        Bitmap frame;
        // A line color whose low 24 bits are all set (white, alpha ignored) gets the gray frame.
        // For example, 0xFFFFFFFF uses the gray frame and 0xFF000000 the normal one.
        if ((penStyle.getLineColor() & 0x00ffffff) == 0x00ffffff) {
            frame = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.pen_preview_frame_gray"));
        } else {
            frame = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.pen_preview_frame"));
        }
        Rect srcR = new Rect(0, 0, frame.getWidth(), frame.getHeight());
        Rect dstR = new Rect(0, 0, size, size);
        // The frame is scaled to fill the whole size × size icon.
        canvas.drawBitmap(frame, srcR, dstR, paint);

        // 線種からBitmap作成
        Bitmap background = PenPreviewUtil.createPenPreview(
                                penStyle,
                                PenPreviewUtil.getPenPreviewWeight(penStyle),
                                (float)size / 2.0f,
                                mDensity * 2.0f,
                                false);
        if (background == null) {
            return null;
        }

        // 背景の線種を反映
        srcR = new Rect(0, 0, background.getWidth(), background.getHeight());
        // The preview is drawn unscaled at the top-left, on top of the frame.
        dstR = new Rect(0, 0, background.getWidth(), background.getHeight());
        canvas.drawBitmap(background, srcR, dstR, paint);

        return buttonImage;
    }

    /**
     * @param index
     * @return id
     */
    @Override
    protected int getButtonId( int index ) {
        String buttonName = String.format(Locale.ENGLISH, "id.pen_palette_%d", index );
        int id = RHelper.getResource(buttonName);
        return id;
    }

    @Override
    protected void setCountOfItemSpace(int countOfItemSpace) {
        super.setCountOfItemSpace(countOfItemSpace);

        // For each existing button: an index below the style count is VISIBLE, one below
        // countOfItemSpace is INVISIBLE (keeping its slot), and the rest are GONE. For example,
        // with 3 styles, a space of 5 and 8 buttons, buttons 0–2 are visible, 3–4 are invisible
        // and 5–7 are gone.
        int size = mPenStyles.size();
        int buttonCount = getCountOfPenButton();
        for (int count = 0; count < buttonCount; count++) {
            int id = getButtonId(count);
            ImageView imageView = (ImageView) findViewById(id);
            if (imageView == null) {
                continue;
            }
            if (count < size) {
                imageView.setVisibility(View.VISIBLE);
            } else if (count < countOfItemSpace) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Probes pen_palette_0 upward and returns the index of the first button whose view is not
     * found, which counts the consecutive buttons from 0.
     */
    private int getCountOfPenButton( ){

            int size = 20;
            for ( int count = 0; count < size ; count++ ) {
                int id = getButtonId(count);
                ImageView imageView = (ImageView)findViewById(id);
                if ( imageView == null ) {

                    return count;
                }
            }
            return 0;
    }

}
