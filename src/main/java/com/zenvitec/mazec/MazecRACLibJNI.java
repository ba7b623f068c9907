package com.zenvitec.mazec;

import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.stroke.StrokeBlock;

/**
 * The native recognition-and-conversion library: recognizers, recognition contexts and results,
 * recognition learning and character categories. Loading this class loads the library, which also
 * holds the natives of RACConfig, RACExecContext, MmjiWord and ConvertEngine. Handles are longs;
 * 0 means none.
 */
public class MazecRACLibJNI {
    static {
        System.loadLibrary("mazecrac");
    }

    /** Where the installed language resources are, one folder a language. */
    public static native void setIMResourceDirectory(String dir);

    /**
     * The categories the text may belong to (1 hiragana, 2 katakana, 4 alphabet, 8 digit,
     * 16 symbol, 32 kanji or hanzi, 64 kanji-like, 128 hiragana-like, 256 hangul); several when
     * ambiguous, {0} when unknown.
     */
    public static native int[] categoryForText(String text, String localeStr, int langId);
    public static native String getFilterCharactersJNI(String lang, long hConfig, int filter);

    // Recognizer
    public static native long createRecognizer(int hwrEngine, String lang);
    public static native void destroyRecognizer(long hRecognizer);
    public static native void setRecognitionLearningLimit(String lang, int learningType, int limit);
    public static native void recognizer_setLearningDictinaryPath(long hRecognizer, int learningType, String path);
    public static native long createContextWithConfig(long hRecognizer, long hConfig);
    public static native void destroyContext(long hRecognizer, long hContext);
    public static native HwRecognitionLearningInfo recognizer_learnCharacter(long hRecognizer, String character, float[] xs, float[] ys,
            int[] pointsPerStroke, float topLine, float baseLine, String deviceTag, int learningType);
    public static native void recognizer_learnSelectedRecogCand(long hRecognizer, long hContext, String deviceTag);
    public static native int recognizer_deleteLearnedEntry(long hRecognizer, HwRecognitionLearningInfo entry);
    public static native int recognizer_resetLearning(long hRecognizer, int learningType);
    public static native int recognizer_getLearingCount(long hRecognizer, int learningType);
    public static native HwRecognitionLearningInfo recognizer_getLearnedEntry(long hRecognizer, int learningType, int index);
    public static native void destroyRecognitionLearningInfo(long hEntry);

    // Recognition context
    public static native void setGuidelines(long hContext, float topLine, float bottomLine, float writingBaseLine, float charWidth);
    public static native void setFilter(long hContext, int filter);
    /**
     * @return a result handle
     */
    public static native long recognize(long hContext, float[] xs, float[] ys, int[] nPoints, long[] strokeOrders, Object reserved,
            int nStrokes, float topLine, float bottomLine, float writingBaseLine, float charWidth, float wordspacingCoef, int filter,
            float[] splitXs, float[] joinXs, long hExecContext);
    public static native void clearStrokes(long hContext);
    public static native void setWordspacingCoef(long hContext, float wordspacingCoef);
    public static native void setHwCandidateSelection(long hContext, long[] strokeOrders, int length, String text, int reserved);
    public static native void setHwBlockSelection(long hContext, long[] strokeOrders, int[] lengths, int count);
    public static native void clearHwSelection(long hContext);
    public static native String getVersion(long hContext);

    // Recognition result
    public static native void HwRecognitionResult_destroy(long hResult);
    public static native int HwRecognitionResult_getCandidatesCount(long hResult);
    public static native HwCandidates HwRecognitionResult_getCandidatesAt(long hResult, int index);
    public static native StrokeBlock[] HwRecognitionResult_getStrokeBlocks(long hResult);
    public static native String HwRecognitionResult_getTopCandidateString(long hResult, String separator);
    public static native boolean HwRecognitionResult_setActive(long hResult, long[] strokeOrders, int[] lengths, int count);
    public static native boolean HwRecognitionResult_selectCandidate(long hResult, int index, String text, int reserved);
    /**
     * Counts the alternative blocks of the block over these input strokes; getAltBlocks then reads
     * them.
     */
    public static native int HwRecognitionResult_getAltBlocksCount(long hResult, int firstStrokeIndex, int lastStrokeIndex);
    public static native HwCandidates[] HwRecognitionResult_getAltBlocks(long hResult, int index);
}
