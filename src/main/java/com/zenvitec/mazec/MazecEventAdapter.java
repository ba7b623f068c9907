/*
 * Each of the ten listener methods returns at once without reading its arguments or keeping state,
 * so a subclass that overrides none of them ignores every event MazecIms sends.
 */
package com.zenvitec.mazec;

import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.stroke.HwStroke;

import java.util.List;

/**
 * A MazecEventListener with empty bodies; subclasses override what they need.
 */
public class MazecEventAdapter implements MazecEventListener {
    @Override
    public void onLanguageChanged(MazecIms ims, String lang, boolean isLatinLang) {
    }

    @Override
    public void onBackgroundColorChanged(MazecIms ims, int color) {
    }

    @Override
    public void onInputLineColorChanged(MazecIms ims, int color) {
    }

    @Override
    public void onInputLineWidthTypeChanged(MazecIms ims, int widthType) {
    }

    @Override
    public void onFilterChanged(MazecIms ims, int filter) {
    }

    @Override
    public void onConvertResultUpdated(MazecIms ims, ConvertResult result) {
    }

    @Override
    public void onContentsCleared(MazecIms ims) {
    }

    @Override
    public void onRecognitionResultUpdated(MazecIms ims, HwRecognitionResult result) {
    }

    @Override
    public void onStrokeUpdated(MazecIms ims, List<HwStroke> added, List<HwStroke> removed) {
    }

    /**
     * Events without a typed callback arrive here; since param is declared only as Object, an
     * override has to check the event number before casting it.
     */
    @Override
    public void onEvent(int event, Object param) {
    }
}
