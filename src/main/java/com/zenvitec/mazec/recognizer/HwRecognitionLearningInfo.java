/*
 * Holds one learned-character entry returned by the native learning calls: the character, its ink
 * as flat coordinates with per-stroke point counts, the top and base lines, a registration date
 * string, a learning type, an index and an error code. getStrokes() rebuilds strokes from the flat
 * data, and toString() walks the same layout for logging. An optional native handle set through
 * setNativeHandle is released in finalize() at most once.
 */
package com.zenvitec.mazec.recognizer;

import android.graphics.Color;
import android.graphics.PointF;

import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeStyle;

import java.util.ArrayList;
import java.util.List;

public class HwRecognitionLearningInfo
{
    private String mCharacter;
    /**
     * Interleaved x, y pairs for all strokes in order; getStrokes reads 2 × (sum of mPointsCounts)
     * values, so the array must be at least that long.
     */
    private float[] mPoints;
    /**
     * One point count per stroke; when it is null or empty, getStrokes returns null and toString
     * reports the data as invalid.
     */
    private int[] mPointsCounts;
    private float mTopLine;
    private float mBaseLine;
    private String mRegistedDate;
    private int mLearningType;
    private int mIndex;
    private int mError;
    private long mNativeHandle;
    
    public HwRecognitionLearningInfo(final String character, final float[] points, final int[] pointsCounts, final float topLine, final float baseLine, final String registedDate, final int learningType, final int index, final int error)
    {
        mCharacter = character;
        mPoints = points;
        mPointsCounts = pointsCounts;
        mTopLine = topLine;
        mBaseLine = baseLine;
        mRegistedDate = registedDate;
        mLearningType = learningType;
        mIndex = index;
        mError = error;
        mNativeHandle = 0;
    }
    
    /**
     * Error-only entry: every other field keeps its Java default (null or 0), including
     * mNativeHandle, so finalize frees nothing for it.
     */
    public HwRecognitionLearningInfo(final int error)
    {
        mError = error;
    }
    
    public String getCharacter()
    {
        return mCharacter;
    }
    
    public HwStrokes getStrokes()
    {
        HwStrokes resStrokes = null;
        if(mPointsCounts != null && mPointsCounts.length != 0)
        {
            // A single style object is shared by every rebuilt stroke, and the guidelines come
            // from the stored top and base lines.
            StrokeStyle tmpStyle = StrokeStyle.standartStyle(Color.BLACK, (float) 0.4, null);
            resStrokes = new HwStrokes();
            resStrokes.setGuidelinesWithTop(mTopLine, mBaseLine);
            HwStroke newStroke = null;
            // pointIdx runs across strokes and is never reset, so with counts {2, 3} stroke 0
            // reads mPoints[0..3] and stroke 1 reads mPoints[4..9].
            int pointIdx = 0;
            int numOfPoints = 0;
            ArrayList<PointF> pointsTmp = null;
            for(int strokeIdx = 0, arrayCountSize = this.mPointsCounts.length; strokeIdx < arrayCountSize; ++strokeIdx)
            {
                numOfPoints = this.mPointsCounts[strokeIdx];
                newStroke = new HwStroke(tmpStyle);
                pointsTmp = new ArrayList<PointF>();
                // mPoints は x, y の組が交互に並んでいる
                for(int viewPointIdx = 0; viewPointIdx < numOfPoints; ++viewPointIdx)
                {
                    pointsTmp.add(new PointF(this.mPoints[2 * pointIdx], this.mPoints[2 * pointIdx + 1]));
                    ++pointIdx;
                }
                newStroke.setPoints(pointsTmp);
                resStrokes.addStroke(newStroke);
            }
        }
        return resStrokes;
    }
    
    public float getTopLine()
    {
        return mTopLine;
    }
    
    public float getBaseLine()
    {
        return mBaseLine;
    }
    
    public String getRegistedDate()
    {
        return mRegistedDate;
    }
    
    public int getLearningType()
    {
        return mLearningType;
    }
    
    public int getIndex()
    {
        return mIndex;
    }
    
    public void setError(int error)
    {
        mError = error;
    }
    
    public int getError()
    {
        return mError;
    }
    
    public void setNativeHandle(long nativeHandle)
    {
        mNativeHandle = nativeHandle;
    }
    
    public long getNativeHandle()
    {
        return mNativeHandle;
    }
    
    @Override
    protected void finalize()
    {
        // Resetting the handle to 0 after the native destroy keeps a repeated finalize call from
        // freeing it twice.
        if(mNativeHandle != 0)
        {
            MazecRACLibJNI.destroyRecognitionLearningInfo(mNativeHandle);
            mNativeHandle = 0;
        }
    }
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Characer:").append(mCharacter).append("\n");
        // Null points or missing counts are written as text instead of throwing; otherwise each
        // stroke's points are listed one per line.
        if(mPoints == null)
            builder.append("Poinsts:null");
        else
        {
            builder.append(String.format("Points(%d):", mPoints.length));
            if(mPointsCounts != null && mPointsCounts.length != 0)
            {
                int pointIdx = 0;
                int numOfPoints = 0;
                for(int strokeIdx = 0, arrayCountSize = mPointsCounts.length; strokeIdx < arrayCountSize; ++strokeIdx)
                {
                    numOfPoints = mPointsCounts[strokeIdx];
                    builder.append(String.format("Stroke(%d) number of points:%d", strokeIdx, numOfPoints)).append("\n");
                    for(int viewPointIdx = 0; viewPointIdx < numOfPoints; ++viewPointIdx)
                    {
                        if(viewPointIdx > 0)
                            builder.append("\n");
                        builder.append("[").append(mPoints[2 * pointIdx]).append(",").append(mPoints[2 * pointIdx + 1]).append("]");
                        ++pointIdx;
                    }
                    builder.append("\n");
                }
            }
            else
                builder.append("Invalid data mPointsCounts must have value.");
        }
        builder.append("\nbaseLine:").append(mBaseLine).
            append("\ntopLine:").append(mTopLine).
                append("\nregistedDate:").append(mRegistedDate).
                    append("\nlearningType:").append(mLearningType).
                        append("\nindex:").append(mIndex).
                            append("\nerror:").append(mError);
        return builder.toString();
    }
}
