/*
 * Draws the ring after the children so that it lies on top of the buttons. On each draw it finds
 * the selected button through the base class's id map.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A MenuSelectBase that rings the selected button with a circle.
 */
public class MenuSelectWithCircleIndicator extends MenuSelectBase {
    protected float mDensity;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MenuSelectWithCircleIndicator(Context context) {
        super(context);
        init(context);
    }

    public MenuSelectWithCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        // The stroke width and the inset both scale with density, and the stroke is 2 dp wide.
        mPaint.setStrokeWidth(2 * mDensity);
        mPaint.setColor(Color.rgb(0x33, 0x99, 0xFF));
        setWillNotDraw(false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int id = getButtonId(mSelected);
        View button = id != 0 ? findViewById(id) : null;
        // No ring is drawn when the selection has no button or its button is not visible.
        if (button == null || button.getVisibility() != VISIBLE) return;
        float cx = (button.getLeft() + button.getRight()) / 2f;
        float cy = (button.getTop() + button.getBottom()) / 2f;
        // Example: a 48 x 40 px button at density 2 gets radius 20 - 2 = 18 px, so the 4 px stroke
        // stays inside the button.
        float r = Math.min(button.getWidth(), button.getHeight()) / 2f - mDensity;
        canvas.drawCircle(cx, cy, r, mPaint);
    }
}
