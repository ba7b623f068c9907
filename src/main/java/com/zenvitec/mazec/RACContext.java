package com.zenvitec.mazec;

import android.content.Context;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.recognizer.HwRecognizer;

/**
 * Recognition and conversion for one language: the configuration, the recognizer with its
 * recognition context, and the converter. Built on the main thread; activated, changed and deleted
 * on the background handler's thread.
 */
public class RACContext {
    private static final int HWR_ENGINE = 1;

    private final Context mCtx;
    private RACConfig mConfig;
    private HwRecognizer mRecognizer;
    private HwRecognitionContext mHwrContext;
    private ConvertEngine mConverter;
    private String mLang;
    private volatile boolean mActive = false;

    public RACContext(Context ctx) {
        mCtx = ctx;
    }

    public boolean isActive() {
        return mActive;
    }

    /**
     * Takes the configuration, which already names the language, and builds the language's
     * recognizer and converter.
     */
    public void activate(RACConfig config) {
        mConfig = config;
        mActive = true;
        setLang(config.getLanguage());
    }

    /**
     * Builds the recognizer and converter for the language again, even the same one; null only
     * releases them, as while the language's files are replaced.
     */
    public void setLang(String lang) {
        release();
        mLang = lang;
        if (lang == null) return;
        mConfig.setLanguage(lang);
        mRecognizer = HwRecognizer.createRecognizer(mCtx, HWR_ENGINE, lang);
        if (mRecognizer != null) {
            mHwrContext = mRecognizer.createContext(mConfig);
        }
        mConverter = ConvertEngine.createConverter(mCtx, lang);
    }

    public void changeFilter(Integer filter) {
        if (filter == null || mConfig == null) return;
        mConfig.setFilter(filter);
        if (mHwrContext != null) mHwrContext.setFilter(filter);
    }

    public void delete() {
        release();
        if (mConfig != null) {
            mConfig.dispose();
            mConfig = null;
        }
        mLang = null;
        mActive = false;
    }

    private void release() {
        if (mRecognizer != null) {
            if (mHwrContext != null) mRecognizer.destroyContext(mHwrContext);
            mRecognizer.destroy();
        }
        mHwrContext = null;
        mRecognizer = null;
        if (mConverter != null) {
            mConverter.destroy();
            mConverter = null;
        }
    }

    public HwRecognitionContext getHwrContext() {
        return mHwrContext;
    }

    public HwRecognizer getRecognizer() {
        return mRecognizer;
    }

    public ConvertEngine getConverter() {
        return mConverter;
    }

    public RACConfig getConfig() {
        return mConfig;
    }

    public String getLang() {
        return mLang;
    }
}
