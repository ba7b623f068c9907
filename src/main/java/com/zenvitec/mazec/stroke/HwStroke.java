package com.zenvitec.mazec.stroke;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * One stroke: its points in writing order and its style. The stroke order is a stable id, unique
 * in the process and rising with each new stroke; copies keep it, and strokes are equal when
 * their stroke orders are.
 */
public class HwStroke {
    private static long sLastStrokeOrder = 0;

    private final long mStrokeOrder;
    private final StrokeStyle mStyle;
    private ArrayList<PointF> mPoints = new ArrayList<PointF>();

    public HwStroke(StrokeStyle style) {
        synchronized (HwStroke.class) {
            mStrokeOrder = ++sLastStrokeOrder;
        }
        mStyle = style;
    }

    private HwStroke(HwStroke src) {
        mStrokeOrder = src.mStrokeOrder;
        mStyle = src.mStyle;
        for (PointF p : src.mPoints) mPoints.add(new PointF(p.x, p.y));
    }

    /**
     * A copy with the same stroke order and its own points.
     */
    public HwStroke copy() {
        return new HwStroke(this);
    }

    public long strokeOrder() {
        return mStrokeOrder;
    }

    public StrokeStyle getStrokeStyle() {
        return mStyle;
    }

    public List<PointF> points() {
        return mPoints;
    }

    public int countOfPoints() {
        return mPoints.size();
    }

    public void setPoints(ArrayList<PointF> points) {
        mPoints = points;
    }

    /**
     * The bounds of the points; empty at (0, 0) for a stroke without points.
     */
    public RectF bounds() {
        if (mPoints.isEmpty()) return new RectF();
        PointF p0 = mPoints.get(0);
        RectF r = new RectF(p0.x, p0.y, p0.x, p0.y);
        for (PointF p : mPoints) r.union(p.x, p.y);
        return r;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HwStroke && ((HwStroke) o).mStrokeOrder == mStrokeOrder;
    }

    @Override
    public int hashCode() {
        return (int) (mStrokeOrder ^ (mStrokeOrder >>> 32));
    }
}
