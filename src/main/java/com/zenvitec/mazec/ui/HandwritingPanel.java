/*
 * Holds the handwriting view inside the input view, passes the input method's start, mode change,
 * replace, close and dispose calls on to it, and sizes itself from the preferences. initView must
 * run first, because it stores the input method and finds the child view that every other method
 * uses.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.RHelper;

/**
 * The writing panel of the input view: holds the HandWritingView and sets its height from the
 * height rank preference (2, 4 or 6 units, one more when the panel is made higher).
 */
public class HandwritingPanel extends FrameLayout {
    private HandWritingView mHwView;
    private MazecIms mIms;

    public HandwritingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initView(MazecIms ims) {
        mIms = ims;
        mHwView = (HandWritingView) findViewById(RHelper.getResource("id.hw_view"));
        mHwView.initView(ims);
    }

    public void disposeView(MazecIms ims) {
        mHwView.disposeView(ims);
    }

    public HandWritingView getHwView() {
        return mHwView;
    }

    /**
     * Reads the higher-panel flag from the stored preferences, while changePanelHeight takes the
     * flag from its caller.
     */
    public int getPanelHeight() {
        return panelHeight(mIms.getPrefs().isHigherHwPanel);
    }

    private int panelHeight(boolean higher) {
        MazecPreferences prefs = mIms.getPrefs();
        int unit = getResources().getDimensionPixelSize(RHelper.getResource("dimen.hw_panel_height_unit"));
        // Example: a 40 px unit with rank 4 and higher set gives 40 * (4 + 1) = 200 px.
        return unit * (prefs.getMazecHeightRank() + (higher ? 1 : 0));
    }

    public void changePanelHeight(boolean higher) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Reuses the panel's current layout params, so the panel must already have them from its
        // parent.
        lp.height = panelHeight(higher);
        setLayoutParams(lp);
    }

    public void onUIModeChanged(MazecIms ims) {
        mHwView.onUIModeChanged(ims.getInputMode());
    }

    public void onStarting(MazecIms ims) {
        mHwView.onStarting(ims);
    }

    public void onReplacing() {
        mHwView.cancelAutoActions();
    }

    /**
     * Replacing only stops pending automatic actions, while closing also takes down the
     * candidates.
     */
    public void onClosing() {
        mHwView.cancelAutoActions();
        mHwView.dismissCandidates();
    }
}
