/*
 * Wraps a native configuration object held as a long handle. The constructor creates it through
 * JNI, each setter passes the handle and its argument to a matching native method, and dispose
 * releases it. The recognition-mode and school-year constants use the same numbers as those in
 * MazecPreferences.
 */
package com.zenvitec.mazec;

public class RACConfig {
    /** 漢字認識範囲指定共通 */
    public static int KANJI_RECOGNITION_MODE_DEFAULT = 0;
    public static int KANJI_RECOGNITION_MODE_ONLY_LEARNED = 1;
    public static int KANJI_RECOGNITION_MODE_LEARNED_PRECED = 2;

    /** 学校学年 */
    public static int SCHOOL_YEAR_UNSPECIFIED = 0;
    public static int SCHOOL_YEAR_SHOGAKU1 = 1;
    public static int SCHOOL_YEAR_SHOGAKU2 = 2;
    public static int SCHOOL_YEAR_SHOGAKU3 = 3;
    public static int SCHOOL_YEAR_SHOGAKU4 = 4;
    public static int SCHOOL_YEAR_SHOGAKU5 = 5;
    public static int SCHOOL_YEAR_SHOGAKU6 = 6;
    public static int SCHOOL_YEAR_CHUGAKU = 7;

    /**
     * Zero means no native object. dispose resets it, so a second dispose or the later finalize
     * does not destroy the object again.
     */
    private long mHandle = 0;

    public RACConfig() {
        mHandle = createJNI();
    }

    /**
     * Releases the native object during garbage collection if dispose was not called first.
     */
    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    public void dispose() {
        if (mHandle != 0) {
            destroyJNI(mHandle);
            mHandle = 0;
        }
    }

    /**
     * Exposes the raw handle so other code can pass it to native calls; it becomes 0 after
     * dispose.
     */
    public long getHandle() {
        return mHandle;
    }


    public String getLanguage() {
        return getLanguageJNi(mHandle);
    }

    public void setLanguage(String lang) {
        setLanguageJNI(mHandle, lang);
    }


    public void setFilter(int filter) {
        setFilterJNI(mHandle, filter);
    }

    public void setConversionEnabled(boolean enabled) {
        setConversionEnabledJNI(mHandle, enabled);
    }

    public void setConversionLearningEnabled(boolean enabled) {
        setConversionLearningEnabledJNI(mHandle, enabled);
    }


    /**
     * Set Recognition Mode and School year
     * @param recongitionMode One of follows:<br>
     *                        KANJI_RECOGNITION_MODE_DEFAULT<br>
     *                        KANJI_RECOGNITION_MODE_ONLY_LEARNED<br>
     *                        KANJI_RECOGNITION_MODE_LEARNED_PRECED
     * @param schoolYear One of follows:<br>
     *                        SCHOOL_YEAR_UNSPECIFIED<br>
     *                        SCHOOL_YEAR_SHOGAKU1<br>
     *                        SCHOOL_YEAR_SHOGAKU2<br>
     *                        SCHOOL_YEAR_SHOGAKU3<br>
     *                        SCHOOL_YEAR_SHOGAKU4<br>
     *                        SCHOOL_YEAR_SHOGAKU5<br>
     *                        SCHOOL_YEAR_SHOGAKU6<br>
     *                        SCHOOL_YEAR_CHUGAKU
     */
    public void setRecognitionConfig(int recongitionMode, int schoolYear) {
        // Both values go to native code in one call. The constants named in the comment above are
        // the accepted inputs.
        setRecognitionConfigJNI(mHandle, recongitionMode, schoolYear);
    }


    public static native long createJNI();
    protected static native void destroyJNI(long handle);

    protected static native void setLanguageJNI(long handle, String lang);
    protected static native String getLanguageJNi(long handle);

    protected static native void setFilterJNI(long handle, int filter);

    protected static native void setConversionEnabledJNI(long handle, boolean enabled);
    protected static native void setConversionLearningEnabledJNI(long handle, boolean isEnabled);

    protected static native void setRecognitionConfigJNI(long handle, int recongitionMode, int schoolYear);
}
