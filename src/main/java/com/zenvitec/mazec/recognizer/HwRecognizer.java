/*
 * Shares native recognizer engines per engine key through a static map with a reference count.
 * createRecognizer either returns the cached instance or creates a native recognizer, sets up its
 * implicit and explicit learning dictionaries from configuration, and registers it. Each
 * successful create increments the count; each destroy() decrements it and, at zero, frees the
 * native recognizer and drops the map entry. Contexts are created and destroyed through this
 * recognizer's handle, and the learning methods flatten strokes or forward dictionary queries to
 * native code.
 */
package com.zenvitec.mazec.recognizer;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.MazecRACLibJNI;
import com.zenvitec.mazec.RACConfig;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

import java.util.HashMap;
import java.util.List;

/**
 * 認識エンジンクラス。
 * これを使って{@link HwRecognitionContext}を作成する。
 * 使用後は destroy を呼ぶこと。
 */
public class HwRecognizer
{
    private long hRecognizer;
    /**
     * Number of holders of this instance; it is changed only inside blocks synchronized on
     * mRecognizerMap.
     */
    private int mRefCount;
    private String mEngineId;

    
    public HwRecognizer(String engineId, long hRecognizer)
    {
        this.hRecognizer = hRecognizer;
        mRefCount = 0;
        mEngineId = engineId;
    }
    
    /**
     * 認識エンジンインスタンスを作成する。
     * 同じ認識方式と言語のインスタンスは共有され、参照カウントで管理される。
     */
    public static HwRecognizer createRecognizer(Context context, int hwrEngine, String engine)
    {
        // Locking the shared map makes lookup, creation and the count increment one step across
        // threads, and destroy takes the same lock.
        synchronized(mRecognizerMap)
        {
            // The key joins the engine number and name with no separator, for example 1 and "ja"
            // give "1ja".
            String engineId = Integer.toString(hwrEngine) + engine;
            HwRecognizer recognizer = null;
            if (mRecognizerMap.containsKey(engineId))
            {
                recognizer = mRecognizerMap.get(engineId);
            }
            else
            {
                long hRecognizer = MazecRACLibJNI.createRecognizer(hwrEngine, engine);
                // A zero handle means creation failed: nothing is cached, no count changes and
                // null is returned.
                if (hRecognizer != 0)
                {
                    recognizer = new HwRecognizer(engineId, hRecognizer);
                    // 学習機能の設定
                    if (MazecConfig.isRecognitionLearningAvailable(engine)) {
                        // The learning limit is set per engine name and the dictionary path per
                        // native handle, with type 1 here and type 2 for the explicit case below.
                        if (MazecConfig.isRecognitionImplicitLearningEnabled(engine)) {
                            // 自動学習の設定
                            MazecRACLibJNI.setRecognitionLearningLimit(engine, 1, MazecConfig.getRecognitionImplicitLearningLimit(engine));
                            MazecRACLibJNI.recognizer_setLearningDictinaryPath(hRecognizer, 1, MazecConfig.getRecognitionImplicitLearningDictionary(context, engine).getAbsolutePath());
                        }
                        if (MazecConfig.isRecognitionExplicitLearningEnabled(engine)) {
                            // 明示学習の設定
                            MazecRACLibJNI.setRecognitionLearningLimit(engine, 2, MazecConfig.getRecognitionExplicitLearningLimit(engine));
                            MazecRACLibJNI.recognizer_setLearningDictinaryPath(hRecognizer, 2, MazecConfig.getRecognitionExplicitLearningDictionary(context, engine).getAbsolutePath());
                        }
                    }

                    mRecognizerMap.put(engineId, recognizer);
                }
            }
            // A new recognizer goes from 0 to 1 here, and a cached one gains one more holder.
            if (recognizer != null) recognizer.mRefCount++;
            return recognizer;
        }
    }
    
    /**
     * 認識エンジンインスタンスのオブジェクトを破棄する。
     */
    public void destroy()
    {
        synchronized(mRecognizerMap)
        {
            // After two creates for one key, the first destroy leaves the count at 1 and keeps the
            // engine, and the second frees it. Zeroing hRecognizer keeps an extra destroy call
            // from freeing the native recognizer twice.
            if (--mRefCount <= 0)
            {
                if (hRecognizer != 0)
                {
                    MazecRACLibJNI.destroyRecognizer(hRecognizer);
                    hRecognizer = 0;
                }
                
                mRecognizerMap.remove(mEngineId);
            }
        }
    }
    
    /**
     * 認識コンテキストインスタンスを作成する。
     */
    public HwRecognitionContext createContext(RACConfig recogConfig)
    {
        // recogConfig must be non-null; a zero context handle yields null.
        long hContext = MazecRACLibJNI.createContextWithConfig(hRecognizer, recogConfig.getHandle());
        return hContext != 0 ? new HwRecognitionContext(hContext) : null;
    }
    
    /**
     * 認識コンテキストインスタンスのオブジェクトを破棄する。
     */
    public void destroyContext(HwRecognitionContext context)
    {
        // The context object keeps its handle after this call; only the native side is released.
        MazecRACLibJNI.destroyContext(hRecognizer, context.getNativeContext());
    }
    
    /**
     * 1文字を学習する。
     * 
     * @param learnCharacterParam 1文字の学習情報
     * @return 学習結果
     */
    public HwRecognitionLearningInfo learnCharacter(final LearnCharacterParam learnCharacterParam) {
        // Same two-pass flattening as HwRecognitionContext.recognize, without stroke orders; point
        // counts go into pointNumber and the coordinates go into x and y in stroke order.
        HwStrokes inputStrokes = learnCharacterParam.getStrokes();
        final int strokeNumber = inputStrokes.strokeCount();
        final int[] pointNumber = new int[strokeNumber];
        int totalPointsNumber = 0;
        for (int strokeIndex = 0; strokeIndex < strokeNumber; strokeIndex++) {
            HwStroke stroke = inputStrokes.getStroke(strokeIndex);
            pointNumber[strokeIndex] = stroke.points().size();
            totalPointsNumber += pointNumber[strokeIndex];
        }
        final float[] x = new float[totalPointsNumber];
        final float[] y = new float[totalPointsNumber];
        int pointIdx = 0;
        for (int strokeIndex = 0; strokeIndex < strokeNumber; strokeIndex++) {
            HwStroke s = inputStrokes.getStroke(strokeIndex);
            List<PointF> points = s.points();
            for (int i = 0, pnum = points.size(); i < pnum; i++) {
                PointF p = points.get(i);
                x[pointIdx] = p.x;
                y[pointIdx] = p.y;
                pointIdx++;
            }
        }
        
        // Top and base lines come from the strokes object, and the learning type and device tag
        // come from the parameter.
        HwRecognitionLearningInfo learningInfo = MazecRACLibJNI.recognizer_learnCharacter(hRecognizer, learnCharacterParam.getCharacter(), x, y, pointNumber, inputStrokes.topLine(), inputStrokes.baseLine(), learnCharacterParam.getDeviceTag(), learnCharacterParam.getLearningType());
        // A null result or a non-zero error code is only logged; the value, possibly null, is
        // returned unchanged, so callers must check both.
        if (learningInfo != null && learningInfo.getError() == 0) {
            // do nothing
        } else {
            Log.e("Mazec", String.format("Failed to learn character %s", learnCharacterParam.toString()));
        }
        return learningInfo;
    }
    
    /**
     * 認識コンテキストで選択された候補文字列を学習する。
     */
    public void learnSelectedRecogCand(HwRecognitionContext context, String deviceTag) {
        MazecRACLibJNI.recognizer_learnSelectedRecogCand(hRecognizer, context.getNativeContext(), deviceTag);
    }
    
    /**
     * 要素を一つ削除する。
     * 
     * @param learningInfo 学習済み辞書内の要素。
     * @return 0is success other error.
     */
    public int deleteLearnedEntry(final HwRecognitionLearningInfo learningInfo) {
        return MazecRACLibJNI.recognizer_deleteLearnedEntry(hRecognizer, learningInfo);
    }
    
    /**
     * 学習済み辞書のデータをすべて削除する。
     * 
     * @param learningType 学習タイプ。
     * @return 0is success other error.
     */
    public int resetLearning(int learningType) {
        return MazecRACLibJNI.recognizer_resetLearning(hRecognizer, learningType);
    }
    
    /**
     * 学習済み辞書の要素数を取得する。
     * 
     * @param learningType 学習タイプ。
     * @return 要素数。
     */
    public int getLearingCount(int learningType) {
        return MazecRACLibJNI.recognizer_getLearingCount(hRecognizer, learningType);
    }
    
    /**
     * 要素を一つ取得する。
     * 
     * @param learningType 学習タイプ。
     * @param index 学習済み辞書内のインデックス。
     * @return  学習済み辞書内の要素。
     */
    public HwRecognitionLearningInfo getLearnedEntry(int learningType, int index) {
        return MazecRACLibJNI.recognizer_getLearnedEntry(hRecognizer, learningType, index);
    }
    
    /**
     * エンジンIDごとの認識エンジンインスタンス。
     */
    private static HashMap<String, HwRecognizer> mRecognizerMap = new HashMap<String, HwRecognizer>();
    
    /**
     * 学習パラメータ。
     */
    public static class LearnCharacterParam {
        private String mCharacter;
        private HwStrokes mStrokes;
        private int mLearningType;
        private String mDeviceTag;
        
        /**
         * The strokes are stored by reference, unlike RecognitionParam, which copies its inputs.
         */
        public LearnCharacterParam(final String character, HwStrokes strokes, int learningType, String deviceTag) {
            mCharacter = character;
            mStrokes = strokes;
            mLearningType = learningType;
            mDeviceTag = deviceTag;
        }

        public String getCharacter() {
            return mCharacter;
        }

        public HwStrokes getStrokes() {
            return mStrokes;
        }

        /**
         * 学習のタイプを返す。
         */
        public int getLearningType() {
            return mLearningType;
        }

        public String getDeviceTag() {
            return mDeviceTag;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            // Null fields print as "null", and the labelled parts are joined with no separators
            // between them.
            s.append("character:").append(mCharacter == null ? "null" : mCharacter);
            s.append("strokes:").append(mStrokes == null ? "null" : mStrokes.toString());
            s.append("learningType:").append(mLearningType);
            s.append("deviceTag:").append(mDeviceTag == null ? "null" : mDeviceTag);
            return s.toString();
        }
    }
}
