/*
 * Turns touches into strokes and keeps the drawing in step with MazecIms. A down event starts an
 * HwStroke in the style currentStyle picks, and move events append points. The up event hands the
 * stroke to the shared HwStrokesModel, notifies MazecIms and schedules auto commit and auto scroll
 * on MazecIms's handler. The adapter registered in initView redraws on stroke, background and
 * other events, and layoutSelectors rebuilds the candidate selectors after each recognition
 * result, size change and mode change. initView must run first, because mIms and mModel are used
 * by most other methods; disposeView unregisters, cancels pending actions and closes the popup.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zenvitec.mazec.MazecEventAdapter;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.nt.share.NtPenPreview;
import com.zenvitec.nt.share.NtPenStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * The writing surface: touches become strokes of the current pen in MazecIms's HwStrokesModel,
 * drawn with the ink engine on the guide lines. In text mode the candidates of each recognized
 * block are laid out over its strokes (HwrCandidateSelector); a block's button opens all its
 * candidates and alternative blocks (HwrCandidatesView), with deleting and registering the block.
 * After its delay with no new stroke the strokes or the current candidate are committed, and
 * writing near the right edge scrolls the strokes left.
 */
public class HandWritingView extends View implements HwrCandidateSelector.OnClickListener {
    /** widths of the line width types thin, medium and thick, in dp */
    private static final float[] LINE_WIDTHS = {2.5f, 4f, 7f};

    private MazecIms mIms;
    private HwStrokesModel mModel;
    private NtPenStyle mPenStyle;
    /**
     * Strokes drawn in light gray behind the user's strokes; they are set on each start and by
     * events with code 24.
     */
    private HwStrokes mRefStrokes;
    private boolean mTextMode;
    private final List<HwrCandidateSelector> mSelectors = new ArrayList<HwrCandidateSelector>();
    /**
     * Index into mSelectors of the selector that a touch began on, or -1 when there is none; that
     * selector is clicked on the up event.
     */
    private int mTouchedSelector = -1;
    /**
     * The stroke being written; it is null between touches and during a touch that began on a
     * selector.
     */
    private HwStroke mStroke;
    private ArrayList<PointF> mPoints;
    private boolean mAutoCommitEnabled;
    private int mAutoCommitDelay;
    private PopupWindow mCandidatesPopup;

    private final float mDensity;
    private final Paint mGuidePaint = new Paint();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final MazecEventAdapter mEvents = new MazecEventAdapter() {
        @Override
        public void onRecognitionResultUpdated(MazecIms ims, HwRecognitionResult result) {
            layoutSelectors();
        }

        @Override
        public void onContentsCleared(MazecIms ims) {
            mSelectors.clear();
            dismissCandidates();
            invalidate();
        }

        @Override
        public void onStrokeUpdated(MazecIms ims, List<HwStroke> added, List<HwStroke> removed) {
            invalidate();
        }

        @Override
        public void onBackgroundColorChanged(MazecIms ims, int color) {
            invalidate();
        }

        @Override
        public void onEvent(int event, Object param) {
            // Only an event with code 24 replaces the reference strokes, taking its param as
            // HwStrokes; every event triggers a redraw.
            if (event == 24) mRefStrokes = (HwStrokes) param;
            invalidate();
        }
    };

    private final Runnable mAutoCommitter = new Runnable() {
        @Override
        public void run() {
            // Nothing is committed when the model holds no strokes. Stroke mode commits the
            // strokes, text mode commits the first candidate of the current conversion result, and
            // any other mode does nothing.
            if (!mModel.hasStrokes()) return;
            if (mIms.getInputMode() == MazecIms.INPUT_MODE_STROKE) {
                mIms.commitStrokes();
            } else if (mIms.getInputMode() == MazecIms.INPUT_MODE_TEXT) {
                ConvertResult result = mIms.getCnvResult();
                List<MmjiWord> words = result != null ? result.getCandidates(MazecView.getCandidateTypes(mIms.isInReedit())) : null;
                if (words != null && !words.isEmpty()) mIms.commitConvertCandidate(words.get(0));
            }
        }
    };

    private final Runnable mAutoScroller = new Runnable() {
        @Override
        public void run() {
            RectF bounds = mModel.getHwStrokes().innerBounds();
            float[] g = mModel.getGuidelines();
            // area is that percentage of the view width: a width of 1000 with a setting of 20
            // gives 200. With guide lines at 30 and 140, the minimum is 110 * 1.5 + 1 = 166, so
            // offset is 200.
            float area = getWidth() * mIms.getPrefs().getAutoScrollAreaWidth() / 100f;
            // At least one and a half line heights, so that no segmentation mark is made.
            float offset = Math.max(area, (g[1] - g[0]) * 1.5f + 1);
            // shiftStrokes gets the left edge of the strokes' bounds and the negative offset. The
            // selectors are laid out again from the shifted strokes.
            mModel.shiftStrokes(bounds.left, -offset);
            layoutSelectors();
        }
    };

    public HandWritingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density turns dp into pixels: the guide lines are one dp wide and the outlined text
        // paint is two dp wide.
        mDensity = context.getResources().getDisplayMetrics().density;
        mGuidePaint.setColor(Color.rgb(0xBB, 0xCC, 0xEE));
        mGuidePaint.setStrokeWidth(mDensity);
        mTextPaint2.setStyle(Paint.Style.STROKE);
        mTextPaint2.setStrokeWidth(2 * mDensity);
    }

    void initView(MazecIms ims) {
        mIms = ims;
        mModel = ims.getHwStrokesModel();
        ims.addMazecEventListener(mEvents);
    }

    void disposeView(MazecIms ims) {
        ims.removeMazecEventListener(mEvents);
        cancelAutoActions();
        dismissCandidates();
    }

    void onStarting(MazecIms ims) {
        MazecPreferences prefs = ims.getPrefs();
        mPenStyle = ims.getCurrentPenStyle();
        mRefStrokes = ims.getRefStrokes();
        // The auto commit setting is read before laying out, and the pen style and reference
        // strokes are refreshed from MazecIms on each start.
        onUpdateAutoCommitSetting(prefs.isAutoCommitEnabled(), prefs.getAutoCommitDelay());
        HwrCandidateSelector.init();
        layoutSelectors();
    }

    void onUIModeChanged(int inputMode) {
        mTextMode = inputMode == MazecIms.INPUT_MODE_TEXT;
        layoutSelectors();
    }

    public void setPenStyle(NtPenStyle penStyle) {
        mPenStyle = penStyle;
    }

    public void onUpdateAutoCommitSetting(boolean enable, int timeoutMsec) {
        mAutoCommitEnabled = enable;
        mAutoCommitDelay = timeoutMsec;
        // Disabling drops a pending commit; enabling schedules nothing until the next stroke ends.
        if (!enable) mIms.getHandler().removeCallbacks(mAutoCommitter);
    }

    public void cancelAutoActions() {
        mIms.getHandler().removeCallbacks(mAutoCommitter);
        mIms.getHandler().removeCallbacks(mAutoScroller);
    }

    void dismissCandidates() {
        if (mCandidatesPopup != null) {
            mCandidatesPopup.dismiss();
            mCandidatesPopup = null;
        }
    }

    /**
     * The guide lines: the top line at 15% of the height and the base line at 70%, leaving the
     * bottom for the candidate buttons.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For h = 200 this gives top 30 and base 140, stored as {30, 140, 140, 110}; onDraw draws
        // only the first two.
        float top = h * 0.15f, base = h * 0.7f;
        mModel.setGuidelines(new float[] {top, base, base, base - top});
        layoutSelectors();
    }

    private StrokeStyle currentStyle() {
        // NoteAnytime clients use the chosen pen, copied so that scaling its width by density
        // leaves mPenStyle in dp. Other clients, or a NoteAnytime client with no pen set yet, fall
        // back to the line pen.
        if (mIms.getClientType() == MazecIms.CLIENT_TYPE_NOTEANYTIME && mPenStyle != null) {
            NtPenStyle pen = new NtPenStyle(mPenStyle);
            pen.setLineWidth(pen.getLineWidth() * mDensity);
            return new StrokeStyle(pen);
        }
        MazecPreferences prefs = mIms.getPrefs();
        // lineWidthType is clamped to 0..2: type 1 at density 2 gives 4 * 2 = 8 px, and type 5 is
        // drawn as thick.
        float width = LINE_WIDTHS[Math.max(0, Math.min(2, prefs.lineWidthType))] * mDensity;
        return new StrokeStyle(StrokeStyle.PEN_TYPE_LINE, StrokeStyle.standartStyle(prefs.lineColor, width, null).getPenStyle());
    }

    //----------------------------------------------------------------------------------------------
    // Touches

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A new touch cancels pending auto actions, so they fire only after the delay that
            // follows the latest stroke. It also closes any open candidate popup.
            mIms.notifyInputViewTouched();
            cancelAutoActions();
            dismissCandidates();
            // In text mode a touch on a selector is taken by that selector and draws no stroke;
            // the first selector in the list that contains the point wins.
            if (mTextMode) {
                for (int i = 0; i < mSelectors.size(); i++) {
                    if (mSelectors.get(i).contains(x, y) != HwrCandidateSelector.CONTAINS_NONE) {
                        mTouchedSelector = i;
                        invalidate();
                        return true;
                    }
                }
            }
            mStroke = new HwStroke(currentStyle());
            mPoints = new ArrayList<PointF>();
            mPoints.add(new PointF(x, y));
            mStroke.setPoints(mPoints);
            mIms.notifyHandwritingStart();
            break;
        case MotionEvent.ACTION_MOVE:
            if (mStroke != null) {
                // Points batched in the event's history are added before the current one, so they
                // keep the order in which they were sampled.
                for (int h = 0; h < event.getHistorySize(); h++) mPoints.add(new PointF(event.getHistoricalX(h), event.getHistoricalY(h)));
                mPoints.add(new PointF(x, y));
            }
            break;
        case MotionEvent.ACTION_UP:
            if (mTouchedSelector >= 0) {
                HwrCandidateSelector selector = mSelectors.get(mTouchedSelector);
                mTouchedSelector = -1;
                // The selector gets the position where the finger was lifted, not where it went
                // down.
                selector.click(x, y);
            } else if (mStroke != null) {
                mPoints.add(new PointF(x, y));
                // mStroke is cleared before the model gets the stroke, so onDraw stops drawing it
                // as the stroke in progress.
                HwStroke stroke = mStroke;
                mStroke = null;
                mModel.addStroke(stroke);
                mIms.notifyHandwritingEnd();
                scheduleAutoActions(stroke);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled touch drops the stroke in progress without adding it to the model.
            mStroke = null;
            mTouchedSelector = -1;
            break;
        }
        invalidate();
        return true;
    }

    private void scheduleAutoActions(HwStroke stroke) {
        if (mAutoCommitEnabled) mIms.getHandler().postDelayed(mAutoCommitter, mAutoCommitDelay);
        MazecPreferences prefs = mIms.getPrefs();
        // Scrolling is scheduled only when the stroke's right edge enters the right-hand area: a
        // width of 1000 with a setting of 20 needs right > 800.
        if (prefs.isAutoScrollEnabled() && stroke.bounds().right > getWidth() * (1 - prefs.getAutoScrollAreaWidth() / 100f)) {
            mIms.getHandler().postDelayed(mAutoScroller, prefs.getAutoScrollDelay());
        }
    }

    //----------------------------------------------------------------------------------------------
    // Candidates

    private void layoutSelectors() {
        mSelectors.clear();
        HwRecognitionResult result = mIms.getHwrResult();
        // Selectors exist only in text mode, with a recognition result, and once the view has a
        // width; otherwise the list stays empty.
        if (mTextMode && result != null && getWidth() > 0) {
            mTextPaint.setTextSize(getResources().getDimension(RHelper.getResource("dimen.hwr_list_text_size")));
            HwrCandidateSelector.calcSelectorPositions(result.getCandidatesList(), 0, mModel.getHwStrokes(), getHeight(), this,
                    mSelectors, 0, getWidth(), mTextPaint);
        }
        invalidate();
    }

    @Override
    public void onClick(final int candIndex, String text, boolean isClearButton) {
        // Non-null text is a candidate tapped directly. Null opens the full candidate list for
        // that block.
        if (text != null) {
            mIms.onEvent(MazecIms.MAZEC_CMD_SELECT_HWR_CANDIDATE, candIndex, text);
            return;
        }
        HwRecognitionResult result = mIms.getHwrResult();
        if (result == null) return;
        View content = mIms.getLayoutInflater().inflate(RHelper.getResource("layout.hwr_candidates_popup"), null);
        HwrCandidatesView candidates = (HwrCandidatesView) content.findViewById(RHelper.getResource("id.hwr_candidates_view"));
        candidates.initView(result, candIndex, 0, getWidth(), mIms.getLanguage());
        candidates.setOnClickListener(new HwrCandidatesView.OnClickListener() {
            @Override
            public void onClick(HwrCandidatesView v) {
                dismissCandidates();
                // A chosen string is selected for the block; otherwise any chosen alternative
                // candidates go to selectAltHwrCandidate.
                if (v.getSelectedString() != null) {
                    mIms.onEvent(MazecIms.MAZEC_CMD_SELECT_HWR_CANDIDATE, candIndex, v.getSelectedString());
                } else if (v.getAltCandidates() != null) {
                    mIms.selectAltHwrCandidate(v.getAltCandidates());
                }
            }
        });
        content.findViewById(RHelper.getResource("id.hwr_delete_block")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCandidates();
                mIms.onEvent(MazecIms.MAZEC_CMD_DELETE_HWR_CANDIDATES, candIndex, null);
            }
        });
        View register = content.findViewById(RHelper.getResource("id.hwr_register_char"));
        // Registering a character is offered only when MazecIms allows it.
        register.setVisibility(mIms.isUserCharFormRegisterEnabled() ? VISIBLE : GONE);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCandidates();
                mIms.onEvent(MazecIms.MAZEC_CMD_REGISTER_HWR_CHAR, candIndex, null);
            }
        });
        // The popup wraps its content and opens at this view's top-left corner in the window. The
        // next down event on this view closes it through dismissCandidates.
        mCandidatesPopup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mCandidatesPopup.setOutsideTouchable(true);
        int[] location = new int[2];
        getLocationInWindow(location);
        mCandidatesPopup.showAtLocation(this, Gravity.NO_GRAVITY, location[0], location[1]);
    }

    //----------------------------------------------------------------------------------------------
    // Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        // The drawing order sets the stacking: background, guide lines, gray reference strokes,
        // model strokes, the stroke in progress, then the selectors on top.
        canvas.drawColor(mIms.getBackgroundColor());
        float[] g = mModel.getGuidelines();
        canvas.drawLine(0, g[0], getWidth(), g[0], mGuidePaint);
        canvas.drawLine(0, g[1], getWidth(), g[1], mGuidePaint);
        if (mRefStrokes != null) {
            for (HwStroke s : mRefStrokes.getStrokes()) drawStroke(canvas, s, Color.LTGRAY);
        }
        for (HwStroke s : mModel.getHwStrokes().getStrokes()) drawStroke(canvas, s, 0);
        if (mStroke != null) drawStroke(canvas, mStroke, 0);
        if (mTextMode) HwrCandidateSelector.draw(canvas, mTextPaint, mTextPaint2, mSelectors, mTouchedSelector);
    }

    /**
     * Draws the stroke in its pen style, or in the given colour when that is not 0.
     */
    private void drawStroke(Canvas canvas, HwStroke stroke, int color) {
        NtPenStyle pen = stroke.getStrokeStyle().getPenStyle();
        // A colour of 0 keeps the pen's own colour. The pen is a copy, so recolouring it leaves
        // the stroke's style unchanged.
        if (color != 0) pen.setLineColor(color);
        List<PointF> points = new ArrayList<PointF>(stroke.points());
        // A single-point stroke gets a second point half a pixel to the right, so the ink engine
        // gets a segment to draw.
        if (points.size() == 1) points.add(new PointF(points.get(0).x + 0.5f, points.get(0).y));
        NtPenPreview.getInstance(false).drawPenPreviewStrokeImage(canvas, pen, points, null, canvas.getWidth(), canvas.getHeight(),
                pen.getLineWidth());
    }
}
