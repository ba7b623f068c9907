package com.zenvitec.mazec.recognizer;

import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

/**
 * The ranked candidates of one block of a recognition result, with the stroke orders of its
 * strokes and their first and last index in the recognized input. The most probable candidate
 * need not be the first.
 */
public class HwCandidates implements Cloneable {
    private final HwCandidate[] mCandidates;
    private final int mMostProbable;
    private final long[] mStrokeOrders;
    private final int mFirstStrokeIndex;
    private final int mLastStrokeIndex;

    public HwCandidates(String[] texts, int mostProbable, long[] strokeOrders, int firstStrokeIndex, int lastStrokeIndex) {
        mCandidates = new HwCandidate[texts.length];
        for (int i = 0; i < texts.length; i++) mCandidates[i] = new HwCandidate(texts[i]);
        mMostProbable = mostProbable;
        mStrokeOrders = strokeOrders.clone();
        mFirstStrokeIndex = firstStrokeIndex;
        mLastStrokeIndex = lastStrokeIndex;
    }

    public int getCount() {
        return mCandidates.length;
    }

    public HwCandidate getCandidateAt(int index) {
        return mCandidates[index];
    }

    public HwCandidate getMostProbableCandidate() {
        return mCandidates[mMostProbable];
    }

    public long[] getStrokeOrders() {
        return mStrokeOrders;
    }

    public int firstStrokeIndex() {
        return mFirstStrokeIndex;
    }

    public int lastStrokeIndex() {
        return mLastStrokeIndex;
    }

    /**
     * The strokes of this block found in strokes, with their guide lines; null when none is there.
     */
    public HwStrokes getTargetStrokes(HwStrokes strokes) {
        HwStrokes target = new HwStrokes();
        target.setGuidelinesWithTop(strokes.topLine(), strokes.baseLine());
        for (long order : mStrokeOrders) {
            HwStroke s = strokes.getStrokeByStrokeOrder(order);
            if (s != null) target.addStroke(s);
        }
        return target.strokeCount() > 0 ? target : null;
    }

    @Override
    public HwCandidates clone() {
        String[] texts = new String[mCandidates.length];
        for (int i = 0; i < texts.length; i++) texts[i] = mCandidates[i].text;
        return new HwCandidates(texts, mMostProbable, mStrokeOrders, mFirstStrokeIndex, mLastStrokeIndex);
    }
}
