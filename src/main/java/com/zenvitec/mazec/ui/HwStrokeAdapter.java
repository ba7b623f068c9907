package com.zenvitec.mazec.ui;

import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

import java.util.List;

/**
 * Listener of an HwStrokesModel, with empty bodies; subclasses override what they need.
 */
public class HwStrokeAdapter {

    /**
     * Strokes were added to or removed from the model; either list may be empty.
     */
    public void notifyStrokeUpdated(List<HwStroke> added, List<HwStroke> removed) {
    }

    /**
     * The strokes right of strokesXBoundary were moved horizontally by offsetX.
     */
    public void notifyStrokeShifted(float strokesXBoundary, float offsetX, HwStrokes shifted) {
    }

    public void notifyGuidelineUpdated() {
    }
}
