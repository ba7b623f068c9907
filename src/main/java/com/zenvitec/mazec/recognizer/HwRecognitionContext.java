/*
 * Wraps one native recognition-context handle and forwards each call to the native library through
 * JNI, passing that handle first. The main path is recognize(): a RecognitionParam is flattened
 * into parallel coordinate and count arrays and handed to native code, and a non-zero result
 * handle is wrapped in an HwRecognitionResult. The selection methods store the stroke orders of
 * chosen candidates in the same native context. The handle is fixed at construction and is not
 * released here; HwRecognizer.createContext and destroyContext create it and free it.
 */
package com.zenvitec.mazec.recognizer;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.RACExecContext;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

import java.util.ArrayList;
import java.util.List;

/**
 * 手書き文字認識コンテキストクラス。
 * 実際の認識はこのクラスで行う。
 */
public class HwRecognitionContext
{
    /**
     * Native context handle passed to every native call; HwRecognizer.createContext only builds
     * this object for a non-zero handle.
     */
    private long hContext;
    
    public HwRecognitionContext(long hContext)
    {
        this.hContext = hContext;
    }
    
    @Override
    protected void finalize()
    {
    }

    /**
     * ガイドラインを指定する。
     * @param topLine [in] トップ
     * @param bottomLine [in] ベースライン
     * @param writingBaseLine [in] 筆記ベースライン
     * @param charWidth [in] 文字幅
     */
    public void setGuidelines(float topLine, float bottomLine, float writingBaseLine, float charWidth)
    {
        MazecRACLibJNI.setGuidelines(hContext, topLine, bottomLine, writingBaseLine, charWidth);
    }
    
    /**
     * フィルタを設定する。
     */
    public void setFilter(int filter)
    {
        MazecRACLibJNI.setFilter(hContext, filter);
    }
    
    /**
     * 認識を行う。
     * @param param [in] 認識パラメータ。ストローク情報やコントロールパラメータが含まれている。
     * @return 認識結果。失敗した場合はnull。
     */
    public HwRecognitionResult recognize(RecognitionParam param)
    {
        // First pass records each stroke's point count and stroke order and sums the counts, so
        // the flat coordinate arrays can be sized exactly; strokes of 3 and 5 points give nPointss
        // {3, 5} and totalPoints 8.
        List<HwStroke> strokes = param.mStrokes.getStrokes();
        final int nStrokes = strokes.size();
        int[] nPointss = new int[nStrokes];
        long[] strokeOrders = new long[nStrokes];
        
        int totalPoints = 0;
        for (int i = 0; i < nStrokes; ++i)
        {
            HwStroke stroke = strokes.get(i);
            nPointss[i] = stroke.points().size();
            strokeOrders[i] = stroke.strokeOrder();
            totalPoints += nPointss[i];
        }
        
        // Second pass writes every point, stroke after stroke, into xs and ys. index is not reset
        // per stroke, so with counts {3, 5} the second stroke fills indices 3 to 7, and nPointss
        // is what lets native code find the stroke boundaries again.
        float[] xs = new float[totalPoints];
        float[] ys = new float[totalPoints];
        int index = 0;
        for (int i = 0; i < nStrokes; ++i)
        {
            HwStroke stroke = strokes.get(i);
            List<PointF> points = stroke.points();
            int np= points.size();
            for (int j = 0; j < np; ++j)
            {
                PointF point = points.get(j);
                xs[index] = point.x;
                ys[index] = point.y;
                index++;
            }
        }
        
        
        // An absent or empty list is passed as null rather than as a zero-length array; join
        // positions below follow the same rule.
        float[] spoint = null;
        if (param.mSplitPositions != null && param.mSplitPositions.size() > 0) {
            int i = 0;
            spoint = new float[param.mSplitPositions.size()];
            for (Float pos : param.mSplitPositions) {
                spoint[i++] = pos;
            }
        }
        
        float[] jpoint = null;
        if (param.mJoinPositions != null && param.mJoinPositions.size() > 0) {
            int i = 0;
            jpoint = new float[param.mJoinPositions.size()];
            for (Float pos : param.mJoinPositions) {
                jpoint[i++] = pos;
            }
        }
        
        // mGuidelines needs at least four entries or this throws ArrayIndexOutOfBoundsException,
        // and the exec context must be non-null because its handle is read here.
        long hResult = MazecRACLibJNI.recognize(hContext, xs, ys, nPointss, strokeOrders, null, nStrokes,
                    param.mGuidelines[0], param.mGuidelines[1], param.mGuidelines[2], param.mGuidelines[3], param.mWordspacingCoef, param.mFilter, spoint, jpoint, param.mRACExecContext.getHandle());
        // A zero handle means recognition failed and becomes null, so callers must check before
        // using the result.
        return hResult != 0 ? new HwRecognitionResult(hResult) : null;
    }
    
    /**
     * コンテキストに保持している筆跡を消去する。
     */
    public void clearStrokes()
    {
        MazecRACLibJNI.clearStrokes(hContext);
    }
    
    /**
     * 文字間隔の係数を指定する。
     * 
     * @param wordspacingCoef 文字間隔の係数
     */
    public void setWordspacingCoef(float wordspacingCoef)
    {
        MazecRACLibJNI.setWordspacingCoef(hContext, wordspacingCoef);
    }
    
    /**
     * 認識コンテキストに選択された候補の情報を保存する。
     */
    public void setHwCandidateSelection(HwCandidates candidates, String text)
    {
        // The stroke orders identify which input strokes the chosen candidate covers; their count
        // is passed explicitly alongside the array.
        long[] strokeOrders = candidates.getStrokeOrders();
        MazecRACLibJNI.setHwCandidateSelection(
                hContext,
                strokeOrders,
                strokeOrders.length,
                text,
                -1);
    }
    
    /**
     * 選択された候補ブロックの情報をコンテキストに保存する。
     */
    public void setHwBlockSelection(List<HwCandidates> candidatesList)
    {
        // Same flattening as recognize(): lengths[i] holds how many stroke orders belong to the
        // i-th block and strokeOrders concatenates them in list order. For blocks with 2 and 3
        // orders this gives lengths {2, 3} and five orders, where the second block starts at index
        // 2.
        int count = candidatesList.size();
        int[] lengths = new int[count];
        int totalLength = 0;
        int i = 0;
        for (HwCandidates candidates : candidatesList)
        {
            int len = candidates.getStrokeOrders().length;
            lengths[i] = len;
            totalLength += len;
            ++i;
        }
        long[] strokeOrders = new long[totalLength];
        
        int index = 0;
        for (HwCandidates candidates : candidatesList)
        {
            long[] orders = candidates.getStrokeOrders();
            int len = orders.length;
            System.arraycopy(orders, 0, strokeOrders, index, len);
            index += len;
        }
            
        MazecRACLibJNI.setHwBlockSelection(hContext, strokeOrders, lengths, count);
    }
    
    /**
     * 活性状態を全て解除する。
     */
    public void clearHwSelection()
    {
        MazecRACLibJNI.clearHwSelection(hContext);
    }
    
    /**
     * エンジンのバージョン情報を取得する。
     */
    public String getVersion()
    {
        return MazecRACLibJNI.getVersion(hContext);
    }
    
    /**
     * ネイティブの認識コンテキストのハンドラを返す。
     */
    public long getNativeContext()
    {
        // Exposed so HwRecognizer can pass this context's handle to its native destroy and
        // learning calls.
        return hContext;
    }
    
    /**
     * 認識パラメータ。
     */    
    public static class RecognitionParam
    {
        private HwStrokes mStrokes;
        private int mFilter;
        private float[] mGuidelines;
        private float mWordspacingCoef;
        private RACExecContext mRACExecContext;
        private List<Float> mSplitPositions;
        private List<Float> mJoinPositions;
        public RecognitionParam(HwStrokes strokes, int filter, float[] guidlines, float wordspacingCoef,
                List<Float> splitPositions,
                List<Float> joinPoints, RACExecContext convertSetting)
        {
            // The guideline array and both position lists are copied, and the strokes go through
            // clone(), so later changes to the caller's array or lists do not reach this
            // parameter. The exec context is kept by reference. strokes and guidlines must be
            // non-null, while either list may be null.
            mStrokes = strokes.clone();
            mFilter = filter;
            mGuidelines = guidlines.clone();
            mWordspacingCoef = wordspacingCoef;
            mRACExecContext = convertSetting;
            mSplitPositions = splitPositions != null ? new ArrayList<Float>(splitPositions) : null;
            mJoinPositions = joinPoints != null ? new ArrayList<Float>(joinPoints) : null;
        }
        
        public RACExecContext execContext()
        {
            return mRACExecContext;
        }
        
        @Override
        public String toString()
        {
            // Debug text: one line per stroke with its index and point count. Non-empty strokes
            // also get start and end points and bounds as left, top, width and height, with two
            // decimals. Then the filter, guidelines and any split or join positions follow.
            StringBuilder s = new StringBuilder();
            
            s.append("Strokes:count:").append(mStrokes.strokeCount()).append("\n");
            int ns = mStrokes.strokeCount();
            for (int i = 0; i < ns; ++i) {
                HwStroke stroke = mStrokes.getStroke(i);
                s.append(i).append("-pc:").append(stroke.countOfPoints());
                int numPoints = stroke.countOfPoints();
                if (numPoints > 0)
                {
                    List<PointF> points = stroke.points();
                    PointF sp = points.get(0);
                    PointF ep = points.get(numPoints - 1);
                    s.append(String.format(" sp:[%.02f, %.02f] ep:[%.02f, %.02f]", sp.x, sp.y, ep.x, ep.y));
                    RectF r = stroke.bounds();
                    s.append(" bounds:").append(String.format("[%.02f, %.02f, %.02f, %.02f]", r.left, r.top, r.width(), r.height()));
                }
                s.append("\n");
            }
            s.append("filter:").append(mFilter).append("\n");
            if (mGuidelines != null)
            {
                s.append("guidelines:");
                for (float g: mGuidelines)
                {
                    s.append(g).append(" ");
                }
                s.append("\n");
            }
            if (mSplitPositions != null)
            {
                s.append("splitpos:");
                for (float p: mSplitPositions)
                {
                    s.append(p).append(" ");
                }
                s.append("\n");
            }
            if (mJoinPositions != null)
            {
                s.append("joinpos:");
                for (float p: mJoinPositions)
                {
                    s.append(p).append(" ");
                }
                s.append("\n");
            }
            return s.toString();
        }
    }
}
