package com.zenvitec.mazec.ui;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;

import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The strokes being written, with the guide lines of the writing area. Every change of the
 * strokes stamps the time of the last stroke action, which requests carry to tell stale replies,
 * and is told to the listeners.
 */
public class HwStrokesModel {
    private final HwStrokes mStrokes = new HwStrokes();
    /** top line, base line, writing base line, character width */
    private float[] mGuidelines = new float[4];
    private long mLastStrokeRelatedActionTime = 0;
    private final ArrayList<HwStrokeAdapter> mListeners = new ArrayList<HwStrokeAdapter>();

    public HwStrokesModel() {
    }

    public void addListener(HwStrokeAdapter listener) {
        mListeners.add(listener);
    }

    public void clearListeners() {
        mListeners.clear();
    }

    /**
     * @return the new time, always later than the one before
     */
    public long updateLastStrokeRelatedActionTime() {
        mLastStrokeRelatedActionTime = Math.max(SystemClock.uptimeMillis(), mLastStrokeRelatedActionTime + 1);
        return mLastStrokeRelatedActionTime;
    }

    public long getLastStrokeRelatedActionTime() {
        return mLastStrokeRelatedActionTime;
    }

    public HwStrokes getHwStrokes() {
        return mStrokes;
    }

    public boolean hasStrokes() {
        return mStrokes.strokeCount() > 0;
    }

    /**
     * @return top line, base line, writing base line and character width
     */
    public float[] getGuidelines() {
        return mGuidelines;
    }

    public void setGuidelines(float[] guidelines) {
        mGuidelines = guidelines.clone();
        mStrokes.setGuidelinesWithTop(mGuidelines[0], mGuidelines[1]);
        for (HwStrokeAdapter l : new ArrayList<HwStrokeAdapter>(mListeners)) l.notifyGuidelineUpdated();
    }

    public void addStroke(HwStroke stroke) {
        mStrokes.addStroke(stroke);
        changed(Collections.singletonList(stroke), new ArrayList<HwStroke>());
    }

    /**
     * Replaces the strokes with those of the groups; null clears them.
     * @return the number of strokes taken
     */
    public int setStrokes(List<HwStrokes> strokesList) {
        List<HwStroke> removed = new ArrayList<HwStroke>(mStrokes.getStrokes());
        mStrokes.removeAllStrokes();
        if (strokesList != null) {
            for (HwStrokes strokes : strokesList) {
                for (HwStroke s : strokes.getStrokes()) mStrokes.addStroke(s);
            }
        }
        changed(new ArrayList<HwStroke>(mStrokes.getStrokes()), removed);
        return mStrokes.strokeCount();
    }

    /**
     * Removes every stroke. The listeners are told even when there was none.
     */
    public void clear() {
        setStrokes(null);
    }

    /**
     * Removes the stroke written last. Neither flag changes which stroke that is.
     */
    public void deleteLastStroke(boolean isLatin, boolean unused) {
        if (!hasStrokes()) return;
        remove(Collections.singletonList(mStrokes.getStroke(mStrokes.strokeCount() - 1)));
    }

    /**
     * Removes the strokes of the last block of the list.
     */
    public void deleteLastStrokeBlock(List<StrokeBlock> strokeBlocks, boolean unused) {
        if (strokeBlocks.isEmpty()) return;
        HwStrokes strokes = strokesOfBlock(mStrokes, strokeBlocks.get(strokeBlocks.size() - 1));
        remove(strokes.getStrokes());
    }

    /**
     * Removes these strokes (matched by stroke order); null removes nothing.
     */
    public void deleteStrokes(HwStrokes strokes, boolean unused) {
        if (strokes == null) return;
        remove(strokes.getStrokes());
    }

    /**
     * Moves the strokes that start right of strokesXBoundary horizontally by offsetX.
     */
    public void shiftStrokes(float strokesXBoundary, float offsetX) {
        HwStrokes shifted = new HwStrokes();
        shifted.setGuidelinesWithTop(mStrokes.topLine(), mStrokes.baseLine());
        for (HwStroke s : mStrokes.getStrokes()) {
            if (s.bounds().left < strokesXBoundary) continue;
            for (PointF p : s.points()) p.offset(offsetX, 0);
            shifted.addStroke(s);
        }
        for (HwStrokeAdapter l : new ArrayList<HwStrokeAdapter>(mListeners)) {
            l.notifyStrokeShifted(strokesXBoundary, offsetX, shifted);
        }
    }

    /**
     * Splits the strokes into blocks, left to right, where the horizontal gap between them is
     * wider than wordSpacingCoef times the line height (any gap for a coefficient of 0).
     */
    public List<StrokeBlock> getStrokeBlocks(float wordSpacingCoef) {
        List<HwStroke> strokes = new ArrayList<HwStroke>(mStrokes.getStrokes());
        final List<RectF> bounds = new ArrayList<RectF>();
        for (HwStroke s : strokes) bounds.add(s.bounds());
        Integer[] byLeft = new Integer[strokes.size()];
        for (int i = 0; i < byLeft.length; i++) byLeft[i] = i;
        Arrays.sort(byLeft, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Float.compare(bounds.get(a).left, bounds.get(b).left);
            }
        });

        float lineHeight = mGuidelines[1] - mGuidelines[0];
        if (lineHeight <= 0) lineHeight = mStrokes.innerBounds().height();
        float maxGap = wordSpacingCoef * lineHeight;

        List<StrokeBlock> blocks = new ArrayList<StrokeBlock>();
        List<Integer> block = new ArrayList<Integer>();
        float right = 0;
        for (int i : byLeft) {
            if (!block.isEmpty() && bounds.get(i).left - right > maxGap) {
                blocks.add(toBlock(strokes, block));
                block.clear();
            }
            right = block.isEmpty() ? bounds.get(i).right : Math.max(right, bounds.get(i).right);
            block.add(i);
        }
        if (!block.isEmpty()) blocks.add(toBlock(strokes, block));
        return blocks;
    }

    private static StrokeBlock toBlock(List<HwStroke> strokes, List<Integer> indexes) {
        Collections.sort(indexes);
        long[] orders = new long[indexes.size()];
        for (int i = 0; i < orders.length; i++) orders[i] = strokes.get(indexes.get(i)).strokeOrder();
        return new StrokeBlock(orders);
    }

    public List<HwStrokes> diviededStrokesListByStrokeBlocks(List<StrokeBlock> strokeBlocks) {
        return diviededStrokesListByStrokeBlocks(mStrokes, strokeBlocks);
    }

    /**
     * One group a block, each with the strokes of that block found in strokes and their guide
     * lines.
     */
    public List<HwStrokes> diviededStrokesListByStrokeBlocks(HwStrokes strokes, List<StrokeBlock> strokeBlocks) {
        List<HwStrokes> list = new ArrayList<HwStrokes>(strokeBlocks.size());
        for (StrokeBlock block : strokeBlocks) {
            list.add(strokesOfBlock(strokes, block));
        }
        return list;
    }

    /**
     * The strokes split into blocks at word gaps (see getStrokeBlocks).
     */
    public List<HwStrokes> diviedeStrokesListForKakinagashi(float wordSpacingCoef) {
        return diviededStrokesListByStrokeBlocks(getStrokeBlocks(wordSpacingCoef));
    }

    private static HwStrokes strokesOfBlock(HwStrokes strokes, StrokeBlock block) {
        HwStrokes group = new HwStrokes();
        group.setGuidelinesWithTop(strokes.topLine(), strokes.baseLine());
        for (long order : block.strokeOrders) {
            HwStroke s = strokes.getStrokeByStrokeOrder(order);
            if (s != null) group.addStroke(s);
        }
        return group;
    }

    private void remove(List<HwStroke> strokes) {
        List<HwStroke> removed = new ArrayList<HwStroke>(strokes);
        mStrokes.getStrokes().removeAll(removed);
        changed(new ArrayList<HwStroke>(), removed);
    }

    private void changed(List<HwStroke> added, List<HwStroke> removed) {
        updateLastStrokeRelatedActionTime();
        for (HwStrokeAdapter l : new ArrayList<HwStrokeAdapter>(mListeners)) {
            l.notifyStrokeUpdated(added, removed);
        }
    }
}
