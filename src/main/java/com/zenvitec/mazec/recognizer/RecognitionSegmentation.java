package com.zenvitec.mazec.recognizer;

import android.graphics.RectF;

import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks set by the user between written characters: a split position forces a boundary between
 * blocks there, a join position joins the blocks on either side. Each mark belongs to the strokes
 * that were moved to make it and goes when they are deleted.
 */
public class RecognitionSegmentation {

    private static class Marker {
        float x;
        final boolean split;
        final List<Long> strokeOrders = new ArrayList<Long>();

        Marker(float x, boolean split, HwStrokes strokes) {
            this.x = x;
            this.split = split;
            if (strokes != null) {
                for (HwStroke s : strokes.getStrokes()) strokeOrders.add(s.strokeOrder());
            }
        }
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    /** The x ranges of the blocks of the last recognition result. */
    private final List<RectF> mBlockBounds = new ArrayList<RectF>();

    public RecognitionSegmentation() {
    }

    public List<Float> getSplitPosition() {
        return positions(true);
    }

    public List<Float> getJoinPosition() {
        return positions(false);
    }

    private List<Float> positions(boolean split) {
        List<Float> list = new ArrayList<Float>();
        for (Marker m : mMarkers) {
            if (m.split == split) list.add(m.x);
        }
        return list;
    }

    public void addSplitPosition(float x, HwStrokes strokes) {
        mMarkers.add(new Marker(x, true, strokes));
    }

    public void addJoinPosition(float x, HwStrokes strokes) {
        mMarkers.add(new Marker(x, false, strokes));
    }

    /**
     * Takes the blocks of a new recognition result, one group of strokes a block.
     */
    public void setRecogResult(HwRecognitionResult result, List<HwStrokes> strokesOfBlocks) {
        mBlockBounds.clear();
        for (HwStrokes strokes : strokesOfBlocks) {
            if (strokes.strokeCount() > 0) mBlockBounds.add(strokes.innerBounds());
        }
    }

    /**
     * Whether x already lies at a mark or in the space between two blocks of the last result.
     */
    public boolean isPositionContainedInSpace(float x) {
        for (Marker m : mMarkers) {
            if (Math.abs(m.x - x) < 1) return true;
        }
        for (int i = 0; i + 1 < mBlockBounds.size(); i++) {
            if (mBlockBounds.get(i).right <= x && x <= mBlockBounds.get(i + 1).left) return true;
        }
        return false;
    }

    /**
     * Moves the marks right of boundaryX by offsetX, except those just inserted.
     */
    public void shift(float offsetX, float boundaryX, List<Float> inserted) {
        for (Marker m : mMarkers) {
            if (m.x >= boundaryX && !inserted.contains(m.x)) m.x += offsetX;
        }
    }

    /**
     * Drops the marks of these (removed) strokes.
     */
    public void ClearWithStrokes(HwStrokes removed) {
        for (HwStroke s : removed.getStrokes()) {
            for (int i = mMarkers.size() - 1; i >= 0; i--) {
                if (mMarkers.get(i).strokeOrders.contains(s.strokeOrder())) mMarkers.remove(i);
            }
        }
    }

    public void Clear() {
        mMarkers.clear();
        mBlockBounds.clear();
    }
}
