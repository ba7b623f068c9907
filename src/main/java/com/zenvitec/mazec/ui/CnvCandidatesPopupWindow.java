/*
 * Fills a popup with every candidate of a conversion result in rows of four and shows it exactly
 * over a parent view. A tap stores its word in mSelected and dismisses the popup, so an owner
 * reads getSelectedWord after the dismissal. setCurrentCandidateIndex highlights an item by its
 * position among all the items added.
 */
package com.zenvitec.mazec.ui;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;

import java.util.ArrayList;
import java.util.List;

/**
 * All conversion candidates over the input view. A tap on one chooses it and closes the popup;
 * the word chosen is then read with getSelectedWord.
 */
public class CnvCandidatesPopupWindow extends PopupWindow {
    private static final int WORDS_IN_ROW = 4;

    private final MazecIms mIms;
    private final LinearLayout mRows;
    private final List<TextView> mItems = new ArrayList<TextView>();
    private MmjiWord mSelected;

    public CnvCandidatesPopupWindow(MazecIms ims) {
        super(ims);
        mIms = ims;
        View content = ims.getLayoutInflater().inflate(RHelper.getResource("layout.cnv_candidates_popup"), null);
        mRows = (LinearLayout) content.findViewById(RHelper.getResource("id.cnv_popup_rows"));
        setContentView(content);
        // Colour 0 is fully transparent, so only the inflated layout is visible.
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
    }

    public void popup(View parent, ConvertResult result, int[] types) {
        List<MmjiWord> words = result != null ? result.getCandidates(types) : new ArrayList<MmjiWord>();
        LinearLayout row = null;
        for (final MmjiWord word : words) {
            // mItems counts every item added so far, and a new row starts whenever that count is a
            // multiple of four: six words on a first popup give rows of four and two.
            if (mItems.size() % WORDS_IN_ROW == 0) {
                row = new LinearLayout(mIms);
                mRows.addView(row);
            }
            TextView item = (TextView) mIms.getLayoutInflater().inflate(RHelper.getResource("layout.cnv_candidate"), row, false);
            item.setText(word.getCandidate());
            // Zero width with weight 1 shares a row's width equally among the items in that row.
            item.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mSelected stays null until the first tap.
                    mSelected = word;
                    dismiss();
                }
            });
            row.addView(item);
            mItems.add(item);
        }
        int[] location = new int[2];
        parent.getLocationInWindow(location);
        // The popup takes the parent's size and window position, so it covers the parent exactly.
        setWidth(parent.getWidth());
        setHeight(parent.getHeight());
        showAtLocation(parent, Gravity.NO_GRAVITY, location[0], location[1]);
    }

    public MmjiWord getSelectedWord() {
        return mSelected;
    }

    public void setCurrentCandidateIndex(int index) {
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).setSelected(i == index);
        }
    }
}
