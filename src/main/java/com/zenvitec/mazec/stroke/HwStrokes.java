package com.zenvitec.mazec.stroke;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of strokes in writing order, with the guide lines they were written on.
 */
public class HwStrokes implements Cloneable {
    private ArrayList<HwStroke> mStrokes = new ArrayList<HwStroke>();
    private float mTopLine;
    private float mBaseLine;

    public HwStrokes() {
    }

    /**
     * A deep copy: the strokes are copied with their stroke orders.
     */
    @Override
    public HwStrokes clone() {
        HwStrokes c = new HwStrokes();
        c.setGuidelinesWithTop(mTopLine, mBaseLine);
        for (HwStroke s : mStrokes) c.mStrokes.add(s.copy());
        return c;
    }

    public float topLine() {
        return mTopLine;
    }

    public float baseLine() {
        return mBaseLine;
    }

    public void setGuidelinesWithTop(float topLine, float baseLine) {
        mTopLine = topLine;
        mBaseLine = baseLine;
    }

    public List<HwStroke> getStrokes() {
        return mStrokes;
    }

    public int strokeCount() {
        return mStrokes.size();
    }

    public HwStroke getStroke(int index) {
        return mStrokes.get(index);
    }

    public void addStroke(HwStroke stroke) {
        mStrokes.add(stroke);
    }

    /**
     * @return the stroke with this stroke order, or null
     */
    public HwStroke getStrokeByStrokeOrder(long strokeOrder) {
        for (HwStroke s : mStrokes) {
            if (s.strokeOrder() == strokeOrder) return s;
        }
        return null;
    }

    public void removeAllStrokes() {
        mStrokes.clear();
    }

    /**
     * Adds copies of the strokes of every group. A negative spacing keeps their positions; with a
     * spacing of 0 or more each group is moved so that it starts that far right of the one before.
     * The guide lines are taken from the first group when this group has no strokes.
     */
    public void mergeStrokesArray(List<HwStrokes> strokesArray, float spacing) {
        if (mStrokes.isEmpty() && !strokesArray.isEmpty()) {
            setGuidelinesWithTop(strokesArray.get(0).topLine(), strokesArray.get(0).baseLine());
        }
        for (HwStrokes strokes : strokesArray) {
            float dx = 0;
            if (spacing >= 0 && !mStrokes.isEmpty() && strokes.strokeCount() > 0) {
                dx = innerBounds().right + spacing - strokes.innerBounds().left;
            }
            for (HwStroke s : strokes.mStrokes) {
                HwStroke c = s.copy();
                for (PointF p : c.points()) p.offset(dx, 0);
                mStrokes.add(c);
            }
        }
    }

    /**
     * The bounds of all points, without the line width; empty when there are no points.
     */
    public RectF innerBounds() {
        RectF r = null;
        for (HwStroke s : mStrokes) {
            if (s.countOfPoints() == 0) continue;
            RectF b = s.bounds();
            if (r == null) {
                r = b;
            } else {
                // Joined as two corners: union(RectF) passes over an empty (level, upright or
                // one-point) rectangle.
                r.union(b.left, b.top);
                r.union(b.right, b.bottom);
            }
        }
        return r != null ? r : new RectF();
    }
}
