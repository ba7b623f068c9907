package com.zenvitec.mazec;

import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.stroke.HwStroke;

import java.util.List;

/**
 * What MazecIms tells its views while the input view is available.
 */
public interface MazecEventListener {
    void onLanguageChanged(MazecIms ims, String lang, boolean isLatinLang);

    void onBackgroundColorChanged(MazecIms ims, int color);

    void onInputLineColorChanged(MazecIms ims, int color);

    void onInputLineWidthTypeChanged(MazecIms ims, int widthType);

    void onFilterChanged(MazecIms ims, int filter);

    void onConvertResultUpdated(MazecIms ims, ConvertResult result);

    void onContentsCleared(MazecIms ims);

    void onRecognitionResultUpdated(MazecIms ims, HwRecognitionResult result);

    void onStrokeUpdated(MazecIms ims, List<HwStroke> added, List<HwStroke> removed);

    /**
     * Other events: 24 the reference strokes (HwStrokes or null), 26 the guide lines (float[]).
     */
    void onEvent(int event, Object param);
}
