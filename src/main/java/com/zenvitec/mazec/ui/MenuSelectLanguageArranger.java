/*
 * LinearLayout that arranges the language selector together with two copies of the "buy language"
 * button: one inline on the selector's row and one on a row of its own. initView sizes the
 * selector to one or two rows of menu_select_height and starts with the inline button shown. The
 * first onMeasure with an exact width then decides whether the inline button leaves enough room,
 * and if it does not, it switches to the alone-row copy. mArrangementFixed makes that decision
 * once, and every public method guards or depends on mMenuSelectLanguage being present.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

import java.util.List;

class MenuSelectLanguageArranger extends LinearLayout {

    /**
     * The selector view. Methods below check it for null before use, except getSelectedLanguage.
     */
    private MenuSelectLanguage mMenuSelectLanguage;
    /**
     * Buy button on the selector's row. It and the alone-row button below get the same listener,
     * and at most one of them is made VISIBLE.
     */
    private View mBuyLanguageButtonOnMenuSelect;
    private View mBuyLanguageButtonOnAloneRow;

    private List<String> mLanguages;

    /**
     * Set once onMeasure has chosen where the buy button goes. initView does not reset it, so the
     * choice holds for this view's lifetime.
     */
    private boolean mArrangementFixed = false;

    /*****************************************************************
     * constructor
    ****************************************************************/
    public MenuSelectLanguageArranger(Context context) {
        super(context);
    }

    public MenuSelectLanguageArranger(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /*****************************************************************
     * public
    ****************************************************************/
    void initView(List<String> languages) {
        // References are cleared first, so the block below runs only if mMenuSelectLanguage has
        // been assigned again in between.
        mMenuSelectLanguage = null;
        mBuyLanguageButtonOnMenuSelect = null;
        mBuyLanguageButtonOnAloneRow = null;

        mLanguages = languages;
        MazecIms ime = MazecIms.getInstance();

        if (mMenuSelectLanguage != null) {
            Resources res = ime.getResources();
            int countOfPurchased = mLanguages.size();
            int menu_select_height = res.getDimensionPixelSize( RHelper.getResource("dimen.menu_select_height") );
            if (isLanguageMenuVisible()) {
                mMenuSelectLanguage.setVisibility(View.VISIBLE);
                mMenuSelectLanguage.initView(mLanguages, ime.getLanguage());
                mMenuSelectLanguage.setCountOfItemSpace(mMenuSelectLanguage.getCountOfLangButton());
                ViewGroup.LayoutParams layoutParams = mMenuSelectLanguage.getLayoutParams();
                // The selector gets two rows when there are more languages than fit in one. For
                // example, 5 languages with 4 buttons per row give a height of 2 ×
                // menu_select_height.
                if (countOfPurchased > mMenuSelectLanguage.getCountOfLangButtonInRow()) {
                    layoutParams.height = 2 * menu_select_height;
                } else {
                    layoutParams.height = menu_select_height;
                }
                mMenuSelectLanguage.setLayoutParams(layoutParams);
            } else {
                mMenuSelectLanguage.setVisibility(View.GONE);
            }
            // The inline buy button starts visible and the alone-row copy starts GONE. onMeasure
            // may swap them later.
            if (isBuyButtonVisible()) {
                ViewGroup.LayoutParams layoutParams = mBuyLanguageButtonOnMenuSelect.getLayoutParams();
                layoutParams.height = menu_select_height;
                mBuyLanguageButtonOnMenuSelect.setLayoutParams(layoutParams);
                mBuyLanguageButtonOnMenuSelect.setVisibility(View.VISIBLE);

                layoutParams = mBuyLanguageButtonOnAloneRow.getLayoutParams();
                layoutParams.height = menu_select_height;
                mBuyLanguageButtonOnAloneRow.setLayoutParams(layoutParams);
                mBuyLanguageButtonOnAloneRow.setVisibility(View.GONE);
            } else {
                mBuyLanguageButtonOnMenuSelect.setVisibility(View.GONE);
                mBuyLanguageButtonOnAloneRow.setVisibility(View.GONE);
            }
        }
    }

    void setLanguageSelectedListener(MenuSelectBase.OnSelectListener onSelectListener) {
        if (mMenuSelectLanguage != null) {
            mMenuSelectLanguage.setOnSelectListener(onSelectListener);
        }
    }

    void setBuyLanguageButtonListener(View.OnClickListener listener) {
        if (mBuyLanguageButtonOnMenuSelect != null)
            mBuyLanguageButtonOnMenuSelect.setOnClickListener(listener);
        if (mBuyLanguageButtonOnAloneRow != null)
            mBuyLanguageButtonOnAloneRow.setOnClickListener(listener);
    }

    @Override
    protected void onLayout (  boolean changed,
                               int l,
                               int t,
                               int r,
                               int b
                               )
    {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int linearLayout_width = getMeasuredWidth();
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);

        // The width ratio below needs a definite width, so arrangement waits for an EXACTLY width
        // spec and is skipped on other passes.
        if (!mArrangementFixed && modeWidth == MeasureSpec.EXACTLY) {
            if (isBuyButtonVisible() && isLanguageMenuVisible()) {
                Resources res = MazecIms.getInstance().getResources();
                int menu_select_height = res.getDimensionPixelSize( RHelper.getResource("dimen.menu_select_height") );
                int sizeOfLanguages = mLanguages.size();
                int sizeOfItemsInRow = mMenuSelectLanguage.getCountOfLangButtonInRow();

                // An UNSPECIFIED width with the row's height forced gives the buy button's natural
                // width at the menu row height.
                mBuyLanguageButtonOnMenuSelect.measure( MeasureSpec.makeMeasureSpec(linearLayout_width, MeasureSpec.UNSPECIFIED),
                                                        MeasureSpec.makeMeasureSpec(menu_select_height, MeasureSpec.EXACTLY) );
                float buyLangBtnRelativeWidth = (float)mBuyLanguageButtonOnMenuSelect.getMeasuredWidth() / (float)linearLayout_width;
                // This counts the language slots left beside the buy button on a row. For example,
                // a 270 px button in a 1080 px layout is 0.25 of the width, so with 4 per row,
                // floor(4 × 0.75) = 3 slots remain.
                int availableItemsInRow = (int)Math.floor( sizeOfItemsInRow * (1.0f - buyLangBtnRelativeWidth) );
                // The buy button moves to its own row when the languages don't fit beside it and
                // either they fill a single row or they overflow a second row's remaining slots.
                // With 4 per row and 3 slots: 3 languages stay inline, 4 move, 5–7 stay inline
                // with room on the second row, and 8 move.
                if (sizeOfLanguages > availableItemsInRow && (sizeOfLanguages <= sizeOfItemsInRow
                        || sizeOfLanguages > sizeOfItemsInRow + availableItemsInRow)) {
                    mBuyLanguageButtonOnAloneRow.setVisibility(View.VISIBLE);
                    mBuyLanguageButtonOnMenuSelect.setVisibility(View.GONE);
                    // Visibility changed during measure, so another layout pass is requested to
                    // apply it.
                    requestLayout();
                }
                mArrangementFixed = true;
            }
        }
    }
    /*****************************************************************
     * public
    ****************************************************************/
    /**
     * @return String
     */
    String getSelectedLanguage() {
        // There is no null check here, so callers need the selector to exist.
        return mMenuSelectLanguage.getSelectedLanguage();
    }

    boolean isLanguageMenuVisible() {
        if (mMenuSelectLanguage == null) {
            return false;
        }

        // mLanguages must have been set by initView before this is reached with a selector
        // present.
        boolean hasLanguages = (mLanguages.size() > 0);

        return hasLanguages;
    }

    void setCountOfItemSpace( int countOfItemSpace) {
        if ( mMenuSelectLanguage == null) {
            return;
        }

        int countOfLanguages = mLanguages.size();
        // The space count is passed on only when every language fits in it. A smaller request
        // leaves the selector's current setting unchanged.
        if (countOfLanguages <= countOfItemSpace) {
            mMenuSelectLanguage.setCountOfItemSpace(countOfItemSpace);
        }
    }

    boolean isBuyButtonVisible( ) {

        // Always true, so visibility of the buy buttons depends only on the checks in initView and
        // onMeasure.
        return true;
    }

}
