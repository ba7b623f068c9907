/*
 * Shows the candidates of the current conversion result as a row of tappable text views and tracks
 * which one is current. A result arrives from MazecIms through onStarting, or through the
 * onConvertResultUpdated event once registerAsLister has been called. Each arrival rebuilds the
 * row, resets the current index to 0 and tells the Listener, if one is set. init must run first,
 * because every rebuild uses the row view and the MazecIms it stores. Taps and
 * commitCurrentCandidate both report the chosen word through Listener.onSelect.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.mazec.MazecEventAdapter;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;

import java.util.ArrayList;
import java.util.List;

/**
 * The row of conversion candidates of the current ConvertResult, with a button that opens all of
 * them. A tap on a candidate chooses it; the current candidate is the one the enter-convert key
 * commits.
 */
public class CnvCandidatesBar extends LinearLayout {

    /**
     * Callbacks to the owner; each call site first checks that a listener is set, so the bar works
     * without one.
     */
    public interface Listener {
        void onConvertResultUpdate(ConvertResult result);

        void onSelect(MmjiWord word);

        void onCurrentCandidateChanged(int index);

        boolean onRequestCandidatesViewOpen();

        boolean onRequestCandidatesViewClose();
    }

    private MazecIms mIms;
    private Listener mListener;
    private List<MmjiWord> mWords = new ArrayList<MmjiWord>();
    /**
     * Index into mWords; every new result and resetCurrentCandidate set it to 0, so with an empty
     * list it is out of range and hasCurrentCandidate is false.
     */
    private int mCurrent = 0;
    private LinearLayout mRow;

    private final MazecEventAdapter mEventListener = new MazecEventAdapter() {
        @Override
        public void onConvertResultUpdated(MazecIms ims, ConvertResult result) {
            setResult(result);
        }
    };

    public CnvCandidatesBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(MazecIms ims) {
        mIms = ims;
        mRow = (LinearLayout) findViewById(RHelper.getResource("id.cnv_candidates"));
        findViewById(RHelper.getResource("id.cnv_expand")).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the listener does not accept the open request, that is when it returns
                // false, the close request is sent instead.
                if (mListener != null && !mListener.onRequestCandidatesViewOpen()) {
                    mListener.onRequestCandidatesViewClose();
                }
            }
        });
    }

    public void registerAsLister(MazecIms ims) {
        ims.addMazecEventListener(mEventListener);
    }

    public void unregisterFromLister(MazecIms ims) {
        ims.removeMazecEventListener(mEventListener);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public int getPreferableHeight() {
        return getResources().getDimensionPixelSize(RHelper.getResource("dimen.cnv_candidates_bar_height"));
    }

    public void onStarting() {
        setResult(mIms.getCnvResult());
    }

    public boolean hasCandidates() {
        return !mWords.isEmpty();
    }

    public boolean hasCurrentCandidate() {
        return mCurrent < mWords.size();
    }

    public void commitCurrentCandidate() {
        if (hasCurrentCandidate() && mListener != null) {
            mListener.onSelect(mWords.get(mCurrent));
        }
    }

    public void resetCurrentCandidate() {
        mCurrent = 0;
        updateCurrent();
        if (mListener != null) mListener.onCurrentCandidateChanged(mCurrent);
    }

    private void setResult(ConvertResult result) {
        // The candidate types depend on whether MazecIms is re-editing. A null result gives an
        // empty list, yet the listener below still receives null.
        mWords = result != null ? result.getCandidates(MazecView.getCandidateTypes(mIms.isInReedit())) : new ArrayList<MmjiWord>();
        mCurrent = 0;
        // The old item views go before the new ones are inflated, so the row's children match
        // mWords one to one by index, which updateCurrent relies on.
        mRow.removeAllViews();
        for (final MmjiWord word : mWords) {
            TextView item = (TextView) mIms.getLayoutInflater().inflate(RHelper.getResource("layout.cnv_candidate"), mRow, false);
            item.setText(word.getCandidate());
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) mListener.onSelect(word);
                }
            });
            mRow.addView(item);
        }
        updateCurrent();
        if (mListener != null) mListener.onConvertResultUpdate(result);
    }

    private void updateCurrent() {
        for (int i = 0; i < mRow.getChildCount(); i++) {
            mRow.getChildAt(i).setSelected(i == mCurrent);
        }
    }
}
