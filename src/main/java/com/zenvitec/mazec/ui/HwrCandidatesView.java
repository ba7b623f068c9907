package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.recognizer.HwCandidate;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwCharacterCategorizer;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.util.LocaleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The view displays Hand-writing recognition candidates.
 */
public class HwrCandidatesView extends View {

	private static boolean initColors = false;
    /**
     * color value for Hiragana
     */
    public static int colorHiragana;
    /**
     * color value for Kanji
     */
    public static int colorKanji;
    /**
     * color value for Katakana
     */
    public static int colorKatakana;
    /**
     * color value for Japanese alphabet
     */
    public static int colorAlphabetJa;
	/**
	 * color value for English alphabet
	 */
    public static int colorAlphabetEn;
    /**
     * color value for Japanese number
     */
    public static int colorNumber;
    /**
     * color value for Japanese symbol
     */
    public static int colorSymbol;
    /**
     * color value for Undefined
     */
    public static int colorUndefined;
    /**
     * color value for selected candidate
     */
    public static int colorSelectedCandidate;
    /**
     * color value for un-selected candidate
     */
    public static int colorUnselectedCandidate;
    /**
     * color value for Chinese Kanji(hanzi)
     */
    public static int colorKanjiChinese;
    /**
     * color value for Hangle for Korean
     */
    public static int colorHangul;
	/**
	 * color value for unlearned kanji
	 */
    public static int colorUnlearned;
	/**
	 * color value for border of unlearned kanji
	 */
    public static int borderColorUnlearned;

    private static int mShadowColor = Color.rgb(0x88, 0x88, 0x88);

    /**
     * Colors are read once per process from the first context passed in, and later contexts reuse
     * the cached statics. Until this runs, every color field is 0.
     */
    private static void initColors(Context context) {
    	if(!initColors) {
    		Resources res = context.getResources();
	        colorKanji = res.getColor(RHelper.getResource("color.bkcolor_kanji"));
	        colorHiragana = res.getColor(RHelper.getResource("color.bkcolor_hiragana"));
	        colorKatakana = res.getColor(RHelper.getResource("color.bkcolor_katakana"));
	        colorAlphabetJa = res.getColor(RHelper.getResource("color.bkcolor_alphabet_ja"));
	        colorAlphabetEn = res.getColor(RHelper.getResource("color.bkcolor_alphabet_en"));
	        colorNumber = res.getColor(RHelper.getResource("color.bkcolor_number"));
	        colorSymbol = res.getColor(RHelper.getResource("color.bkcolor_symbol"));
	        colorUndefined = res.getColor(RHelper.getResource("color.bkcolor_undefined"));
	        colorSelectedCandidate = res.getColor(RHelper.getResource("color.txtcolor_selected_hw_candidate"));
	        colorUnselectedCandidate = res.getColor(RHelper.getResource("color.txtcolor_unselected_hw_candidate"));
	        colorKanjiChinese = res.getColor(RHelper.getResource("color.bkcolor_kanji_chinese"));
	        colorHangul = res.getColor(RHelper.getResource("color.bkcolor_hangul"));
	        colorUnlearned = res.getColor(RHelper.getResource("color.bkcolor_unlearned"));
	        borderColorUnlearned = res.getColor(RHelper.getResource("color.bordercolor_unlearned"));
	        
    		initColors = true;
    	}
    }
    
    /**
     * The class that stores information for candidate cell.
     *
     */
    private static class CandidateCell {
        String       text;          /// text to be displayed in the cell
        int          bkColor;       /// back ground color
        int          borderColor;   /// border color
        int          txtColor;
        int          left;          /// left position of the cell
        int          top;           /// top position of the cell
        int          right;         /// right position of the cell
        int          bottom;        /// bottom position of the cell
    }
    
    /**
     * The inteface definition for callback when a hand-writing recognition candidate is clicked.
     *
     */
    public interface OnClickListener {
        /**
         * Called when a candidate is clicked.
         * @param v The clicked view, in this case, it is a HwrCandidatesView.
         */
        void onClick(HwrCandidatesView v);
    }
    

    private OnClickListener mOnClickListener = null;

    /**
     *	contains all candidates array for alternative cells
     *
     */
    private HashMap<CandidateCell,List<HwCandidates>> mAltCandidatessMap = null;

    private ArrayList<CandidateCell> mCells = new ArrayList<CandidateCell>();                // all candidate cells
    private int                      mWidth = 0;                                             // the width in pixels of this view
    private int                      mHeight = 0;                                            // the height in pixels of this view
    private int                      mTouchedCellIndex;                                      // index to the mCells for the cell being touched
    private String                   mSelectedStr = null;                                    // selected string for the clicked candidate
    private List<HwCandidates>       mAltCandidates = null;                                  // all candidates if more than one candidate is associated with selected cell.
    private int                      mColCnt;                                                // maximum number of columns to be displayed.
    private int                      mRowCnt;                                                // maximum number of rows to be displayed.
    private int                      mRectSize;                                              // the height in pixels of a candidate cell
    private int                      mRectPadding;                                           // the  padding in between cells
    private float                    mTextSize;                                              // text size in pixels for candidate text
    private Paint                    mPaint;                                                 // For paint of text
    private Paint                    mBorderPaint;                                           // for paint of cell border
    private float                    mFontDeltaY;                                            // adjustment value for candidate text position
    
    /**
     * The constructor for this class.
     * @param context - context of application
     */
    public HwrCandidatesView(Context context) {
        super(context);
        init(context);
    }
    
    /**
     * The constructor for this class.
     * @param context - context of application
     * @param attrs   - XML attribute set
     */
    public HwrCandidatesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    /**
     * initializing routine
     * @param context - context of application
     */
    private void init( Context context )
    {
        Resources  resources = context.getResources();
        mColCnt     = resources.getInteger(RHelper.getResource("integer.hwr_candidates_popup_col_count"));
        mRowCnt     = resources.getInteger(RHelper.getResource("integer.hwr_candidates_popup_row_count"));
        mTextSize   = resources.getDimension(RHelper.getResource("dimen.hwr_candidates_popup_text_size"));
        mRectSize   = resources.getDimensionPixelSize(RHelper.getResource("dimen.hwr_candidates_popup_rect_size"));
        mRectPadding = resources.getDimensionPixelSize(RHelper.getResource("dimen.hwr_candidates_popup_rect_padding"));
        
        Paint       p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(mTextSize);
        p.setTextAlign(Paint.Align.CENTER);
        mPaint = p;
        
        p = new Paint();
        p.setAntiAlias(true);
        p.setDither(true);
        p.setStrokeWidth(5);
        p.setStyle(Paint.Style.STROKE);
        mBorderPaint = p;
        
        //compute font ascent/descent, and determines the adjustment value
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        /**
         * The text drawn with Canvas#drawText is so aligned that 
         * the y position specified in it is the basis line of the text. We need to adjust the basis line
         * in a way the text appears at the center of cell both vertically and horizontally.
         */
        mFontDeltaY = mRectSize/2.0f  - (fm.ascent+fm.descent)/2;
    }

    /**
     * This method must be called before this view is show.
     * @param hwResult            The result of HW recognition
     * @param idxToRecogResult    The index for the handwriting object to be displayed in candidates
     * @param category            The category flag
     * @param dispW               The width this view should have 
     * @param locale              The country for which this view to be inflated 
     */
    public void initView(HwRecognitionResult hwResult, int idxToRecogResult, int category, int dispW, String locale ) {
        // Latin locales get variable-width cells that must fit within dispW. Other locales use a
        // fixed grid of mColCnt columns and ignore dispW. Either way cells are appended to mCells,
        // which nothing here clears, so a second call adds to the cells of the first.
        if (LocaleUtil.isLatinLanguage(locale)) {
        	initViewForLatin(hwResult, idxToRecogResult, category, dispW, locale);
        } else {
        	initViewForJAJP(hwResult, idxToRecogResult, category, locale);
        }
    }

    /**
     * This method must be called before this view is show.
     * For languages that handle with alphabet
     * @param hwResult            The result of HW recognition
     * @param idxToRecogResult    The index for the handwriting object to be displayed in candidates
     * @param category            The category flag
     * @param dispW               The width this view should have 
     * @param locale              The country for which this view to be inflated 
     */
	private void initViewForLatin(HwRecognitionResult hwResult, int idxToRecogResult, int category, int dispW, String locale ) {
        MazecIms ims = MazecIms.getInstance();
        List<HwCandidates> allcandidatess = hwResult.getCandidatesList();
        HwCandidates candidates = allcandidatess.get(idxToRecogResult);        
        String selectedStr = candidates.getMostProbableCandidate().text;

        /**
         * category of the previous recognition result, used to choose the cell colors.
         */
        int lastCategory = -1;

        // Colors prefer the category of the preceding recognition result. The first result has no
        // predecessor, so it passes -1.
        if ( (idxToRecogResult - 1) >= 0 ) {
            lastCategory = getCategory(allcandidatess, idxToRecogResult - 1, category, locale);
        }
        
        int left = mRectPadding;
        int top = mRectPadding;

        int cellW = mRectSize;
        int maxRowRight = 0;
        int colCnt = candidates.getCount();
        int candidateIdx = 0;

        // Rows are filled greedily from left to right. candidateIdx carries the next unplaced
        // candidate into the following row. Candidates left after mRowCnt rows get no cell.
        for ( int j = 0; j < mRowCnt; j++  ) {
	        left = mRectPadding;
	        for ( int i = candidateIdx; i < colCnt ; i++ ) {
	            String text = candidates.getCandidateAt(i).text;
	            // Cell width is the measured text rounded up plus 10 px, and at least one square
	            // cell. Example: text 41.3 px wide gives 42 + 10 = 52, which is raised to 60 if
	            // mRectSize is 60.
	            int width = (int)Math.ceil(mPaint.measureText(text, 0, text.length())) + 10;
	            if ( width < mRectSize ) width = mRectSize;
	            // A cell is placed only if it and the trailing padding stay within dispW.
	            if ( left+width+mRectPadding <= dispW ) {
	                CandidateCell cell = new CandidateCell();
	                cell.text  = text;
	                // getBkColor loads the static colors on first use. It must run before
	                // colorSelectedCandidate and colorUnselectedCandidate are read below.
	                cell.bkColor = getBkColor(ims, text, category, lastCategory, locale);	                
	                cell.borderColor = getBorderColor(ims, text, category, lastCategory, locale);
	                // Only text equal to the most probable candidate gets the selected color.
	                // Repeated copies of that text would all be highlighted.
	                cell.txtColor = (selectedStr.equals(text))? colorSelectedCandidate : colorUnselectedCandidate;
	                cell.left   = left;
	                cell.top    = top;
	                cell.right  = left + width;
	                cell.bottom = top  + cellW;
	                mCells.add(cell);
	                left += width + mRectPadding;
	            }  else if ( left == mRectPadding ) {
	                // the candidate is too wide even for an empty row; it takes the whole row
	                CandidateCell cell = new CandidateCell();
	                cell.text  = text;
	                cell.bkColor = getBkColor(ims, text, category, lastCategory, locale);	                
	                cell.borderColor = getBorderColor(ims, text, category, lastCategory, locale);
	                cell.txtColor = (selectedStr.equals(text))? colorSelectedCandidate : colorUnselectedCandidate;
	                cell.left   = left;
	                cell.top    = top;
	                cell.right  = left + width;
	                cell.bottom = top + cellW;
	                mCells.add(cell);
	                // left is set to dispW so that this row counts as full, and maxRowRight
	                // reaches at least dispW.
	                left = dispW;
	                candidateIdx = i+1;
	                break;
	            } else {
	                // The candidate that did not fit is not consumed, so it starts the next row.
	                candidateIdx = i;
	                break;
	            }
	            // This advances only after a cell was placed, so the next row resumes after it.
	            candidateIdx = i + 1;
	
	        }
	
	        top += cellW + mRectPadding;
	        if ( maxRowRight < left ) {
	            maxRowRight = left;
	        }
        }
        
        // The view is at least 80% of dispW plus 2 px. Example: dispW 1000 gives 802, and a widest
        // row ending at 850 gives 852.
        if ( maxRowRight > (int)(0.8*dispW))  mWidth = maxRowRight + 2;
        else                                  mWidth = (int)(0.8*dispW) + 2;

        // Height always covers mRowCnt rows, even if fewer were filled.
        mHeight = mRectPadding + (cellW + mRectPadding)*mRowCnt;
    }
    
    /**
     * This method must be called before this view is show.
     * For languages that handle with CJK characters
     * @param hwResult            The result of HW recognition
     * @param idxToRecogResult    The index for the handwriting object to be displayed in candidates
     * @param category            The category flag
     * @param locale              The country for which this view to be inflated 
     */
    private void initViewForJAJP(HwRecognitionResult hwResult, int idxToRecogResult, int category, String locale ) {
        MazecIms ims = MazecIms.getInstance();
    	List<HwCandidates> allcandidatess = hwResult.getCandidatesList();
        HwCandidates candidates = allcandidatess.get(idxToRecogResult);
        String selectedStr = candidates.getMostProbableCandidate().text;
        int startIdx = candidates.firstStrokeIndex();
        int lastIdx = candidates.lastStrokeIndex();
    	List<List<HwCandidates>> alternativeCandidatess = hwResult.getAltCandidates(startIdx, lastIdx);
    	
    	int nAlternatives = alternativeCandidatess.size();
    	boolean existAlternatives = (nAlternatives > 0);
    	if (existAlternatives) {
    		mAltCandidatessMap = new HashMap<CandidateCell,List<HwCandidates>>();
    	}
        
        /**
         * category of the previous recognition result, used to choose the cell colors.
         */
        int lastCategory = -1;

        if ( (idxToRecogResult - 1) >= 0 ) {
            lastCategory = getCategory(allcandidatess, idxToRecogResult - 1, category, locale);
        }
        int cellW = mRectSize;
        int cellH = mRectSize;
        int nextX = mRectPadding;
        int nextY = mRectPadding;
        int colSpacing = cellW + mRectPadding;
        int rowSpacing = cellH + mRectPadding;
        int colCnt = candidates.getCount();
        int rowCnt = mRowCnt;
        int i;
        boolean rowFull = false;
        // When alternatives exist, one row is kept back for them. At most (mRowCnt - 1) * mColCnt
        // candidates are then shown, and any further candidates get no cell.
        int nRowForCandidates = (existAlternatives)? rowCnt - 1:rowCnt;
        
        List<HwCandidates> tempCandidatess = null;
        int j;
        
        int idxToCandidates = 0;
    	for ( j = 0; j < nRowForCandidates && !rowFull; j++ ) {
            for ( i = 0, nextX = mRectPadding; i < mColCnt ; i++ ) {
            	
            	// When candidates run out, the outer loop must stop. If this row got no cell, j is
            	// stepped back so that the loop's own j++ leaves it pointing at this empty row,
            	// and alternatives start there instead of leaving a blank row.
            	if (!(idxToCandidates < colCnt)) {
	            	//Already reached the end
					if (i == 0) {
						//no candidate cell is arranged in this row
						j -= 1;
					}
	                rowFull = true; //to break out from outer loop
	                break;
	            }
				
                HwCandidate candidate = candidates.getCandidateAt(idxToCandidates);
                CandidateCell cell = new CandidateCell();
                
                cell.text  = candidate.text;
                cell.bkColor = getBkColor(ims, candidate.text, category, lastCategory, locale);
                cell.borderColor = getBorderColor(ims, candidate.text, category, lastCategory, locale);
                cell.txtColor = (selectedStr.equals(candidate.text))? colorSelectedCandidate : colorUnselectedCandidate;
                cell.left   = nextX;
                cell.top    = nextY;
                cell.right  = nextX + cellW;
                cell.bottom = nextY + cellH;
                mCells.add(cell);
                
                nextX += colSpacing;
                idxToCandidates ++;
            }
            
            nextY += rowSpacing;
        }

        //calculate the cell width for alternatives,
        //which are placed in the rows below the candidates and must fit in the view width
        int candidateLen = 0;
        // The right limit for alternative cells is the span of mColCnt regular columns. Example:
        // rectSize 60, padding 6 and 5 columns give 66*5 = 330.
        int maxRightForAlternives = colSpacing * mColCnt; 
        StringBuilder candidateTexts = new StringBuilder();
        
        int idxToAltCandidates = 0;
        // nextY is recomputed from j rather than carried over, because the candidate loop advanced
        // it even for a row left empty. Example: rectSize 60, padding 6 and j 2 give 66*2 + 6 =
        // 138.
        nextY = rowSpacing * j + mRectPadding;
        for ( ; j < rowCnt; j++ ) {
            nextX = mRectPadding;
            for ( i = 0; i < mColCnt; i++ ) {
            	if (!(idxToAltCandidates < nAlternatives)) break;
            	
                tempCandidatess = alternativeCandidatess.get(idxToAltCandidates);
                candidateTexts.setLength(0);
                for (HwCandidates candidate : tempCandidatess) {
                	candidateTexts.append(candidate.getMostProbableCandidate().text);
                }
                String candidateText = candidateTexts.toString();
                // A single character gets one square cell without being measured.
                if (candidateText.length() == 1) {
                	candidateLen = cellW;
                } else {
                	// Multi-character alternatives are sized to the measured text rounded up plus
                	// 10 px, and are never narrower than a square cell.
                	candidateLen = (int)Math.ceil(mPaint.measureText(candidateText, 0, candidateText.length())) + 10;
                }
                if ( candidateLen < cellW ) candidateLen = cellW;
                // One wider than a whole row gets a whole row, so that it and the later ones show.
                if ( nextX == mRectPadding && nextX + candidateLen > maxRightForAlternives ) candidateLen = maxRightForAlternives - nextX;
                // An alternative that does not fit is not consumed. idxToAltCandidates stays put,
                // so the same entry is tried again at the start of the next row. Alternatives left
                // over after the last row get no cell.
                if (nextX + candidateLen <= maxRightForAlternives) {
                	//Enough to fit the candidate cell in
                	CandidateCell cell = new CandidateCell();
                    cell.text  = candidateText;
                    cell.borderColor = getBorderColor(ims, candidateText, category, lastCategory, locale);
                    // getBorderColor as shown always returns 0, so alternative cells are painted
                    // white rather than by category.
                    if (cell.borderColor != 0) {
                        cell.bkColor = getBkColor(ims, candidateText, category, lastCategory, locale);
                    } else {
                    	cell.bkColor = Color.WHITE;
                    }

                    cell.txtColor = colorUnselectedCandidate;
                    cell.left   = nextX;
                    cell.top    = nextY;
                    cell.right  = nextX + candidateLen;
                    cell.bottom = nextY + cellH;
                    mCells.add(cell);
                    nextX = cell.right + mRectPadding;
                    //associate the cell with all candidates
                    mAltCandidatessMap.put(cell, tempCandidatess);
                    idxToAltCandidates ++;
                }
            }
            nextY += rowSpacing;
        }
        
        // rowSpacing equals colSpacing here because cells are square. Example: 66*5 + 6 + 2 = 338.
        mWidth = rowSpacing*mColCnt + mRectPadding + 2;
        // Height covers every configured row, whether or not it got cells.
        mHeight = mRectPadding + rowSpacing*mRowCnt;
    }

    /**
     * measurement of the width and the height of this view
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size comes from initView and ignores the parent's constraints. Before initView, both
        // values are 0.
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * get the width of this view
     * @return the width of the view.
     */
    public int getDispWidth()
    {
        return mWidth;
    }
    /**
     * get the height of this view
     * @return the height of the view.
     */
    public int getDispHeight()
    {
        return mHeight;
    }

    /**
     * Handles the touch event of this view
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	//Cancel auto pause if InputView of MazecIms is touched
    	MazecIms.getInstance().notifyInputViewTouched();
    	
        switch ( event.getAction() ) {
        case MotionEvent.ACTION_DOWN: onTouchStart(event); break;
        case MotionEvent.ACTION_UP:   onTouchEnd(event);   break;
        default:                                           break;
        }
        
        // Returning true for every event keeps the gesture, which is needed for ACTION_UP to reach
        // this view after ACTION_DOWN.
        return true;
    }

    /**
     * Handles when down event of touch
     * @param event the event of touch
     */
    private void onTouchStart(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // -1 means the press started outside every cell, and the release is then ignored.
        mTouchedCellIndex = -1;
        ArrayList<CandidateCell> cells = mCells;
        int cellCnt = cells.size();
        for ( int i = 0; i < cellCnt; i++ ) {
            CandidateCell c = cells.get(i);
            // Bounds are half-open, so a point on a shared edge hits only one cell, and the first
            // match in mCells wins.
            if ( c.left <= x && x < c.right && c.top <= y && y < c.bottom ) {
                mTouchedCellIndex = i;
                break;
            }
        }
    }

    /**
     * Handles when up event of touch
     * @param event the event of touch
     */
    private void onTouchEnd(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        if ( mTouchedCellIndex >= 0 ) {
            CandidateCell c = mCells.get(mTouchedCellIndex);
            // A click needs the release inside the same cell that was pressed; sliding to another
            // cell cancels it.
            if ( c.left <= x && x < c.right && c.top <= y && y < c.bottom ) {
            	// Alternative cells report a list with a null string, while regular cells report
            	// the string with a null list. Callers check which one is set.
            	if (mAltCandidatessMap != null && mAltCandidatessMap.containsKey(c)) {
            		mSelectedStr = null;
            		mAltCandidates = mAltCandidatessMap.get(c);
            	} else {
	                mSelectedStr = c.text;
	                mAltCandidates = null;
            	}
                // The selection is stored even without a listener, but the click sound plays only
                // when a listener is registered.
                if (mOnClickListener != null) {
                    playSoundEffect(SoundEffectConstants.CLICK);
                    mOnClickListener.onClick(this);
                }
            }
        }
    }

    /**
     * For Latin language, a helper method to determine the category for a text
     * @param hwResult  The result of HW recognition
     * @param locale    The country name for which the category is determined.
     * @return          The category value
     */
    public static int []  getCategory (List<HwCandidates> hwResult, int idxOfRecogResult, String locale) {
    	int candidateCnt = hwResult.size();
    	int [] categories = new int[candidateCnt];
    	/**
    	 * Check the category of a HW object is the same with the previous one. 
    	 * If the category is the same with the previous one, same category will be assigned to all previous objects 
    	 * those which have not been yet assigned.
    	 */
    	if (candidateCnt > 0) {
    		// Entries are categorized from the last one backwards, so recursion depth equals the
    		// list size. An empty list returns an empty array.
    		getCategory(categories, hwResult, candidateCnt - 1, idxOfRecogResult, locale);
    	}
        return categories;
    }
    
    /**
     * For Latin language, a helper method to determine the category of a text.
     * @param categories        An array of categories assigned to previous texts
     * @param hwResult          The result of HW recognition
     * @param scanIdx           The index of the recognition result to be categorized
     * @param idxOfRecogResult  The value passed to the categorizer along with the text
     * @param locale            The country name for which the category is determined.
     * @return                  The category of the text
     */
    private static int getCategory (int [] categories, List<HwCandidates> hwResult, int scanIdx, int idxOfRecogResult, String locale) {

        HwCandidates candidates = hwResult.get(scanIdx);
        String text = candidates.getMostProbableCandidate().text;
        int[] cFlag = HwCharacterCategorizer.categoryForText(text, locale, idxOfRecogResult);
        
        int resultCategory;
        // An entry with one category, or the first entry, takes its first category outright, and
        // earlier entries are still filled in afterwards. This relies on the categorizer returning
        // at least one flag.
        if (cFlag.length == 1 || scanIdx == 0) {
	        categories[scanIdx] = resultCategory = cFlag[0];
	        if (scanIdx > 0) {
	        	getCategory(categories, hwResult, scanIdx - 1, idxOfRecogResult, locale);
	        }
        } else { //candidate has more than one Category
        	// With several possible categories, the earlier entry is resolved first. Its category
        	// is kept if this entry allows it; otherwise this entry takes its own first category.
        	// Example: flags {4} then {8, 4} give 4 for both, while {16} then {8, 4} give 8 for
        	// the second.
        	int fromBehind = getCategory(categories, hwResult, scanIdx - 1, idxOfRecogResult, locale);
        	boolean contained = false;
        	for(int i=0; i < cFlag.length; i++) {
        		if (cFlag[i] == fromBehind) {
        			contained = true;
        			break;
        		}
        	}
        	categories[scanIdx] = resultCategory = contained? fromBehind:cFlag[0]; 
        }
        return resultCategory;
    }
    
    /**
     * For Japanese language, a helper method to determine the category of a text
     * @param hwResult          The result of HW recognition
     * @param idxToRecogResult  The index of the recognition result to be categorized
     * @param idxOfHwStroke     The value passed to the categorizer along with the text
     * @param locale            The country name for which the category is determined.
     * @return                  The category value
     */
    public static int getCategory (List<HwCandidates> hwResult, int idxToRecogResult, int idxOfHwStroke, String locale) {
        // A negative index means there is no previous result, so -1 is returned.
        if ( idxToRecogResult < 0 ) return -1;

        HwCandidates candidates = hwResult.get(idxToRecogResult);
        String text = candidates.getMostProbableCandidate().text;
        int[] cFlag = HwCharacterCategorizer.categoryForText(text, locale, idxOfHwStroke);

        int category;
        
        // Recursion back through earlier results stops at the first single-category result or at
        // index 0. Depth is therefore at most idxToRecogResult + 1.
        if ( cFlag.length == 1 || idxToRecogResult == 0)  {    	//only one category is possible
            category = cFlag[0];
        } else {
            // The same preference applies: keep the previous result's category when this text
            // allows it, otherwise take this text's first category.
            int pcategory = getCategory(hwResult, idxToRecogResult - 1, idxOfHwStroke, locale);
            category = cFlag[0];
            for(int i = 0; i < cFlag.length; i++) {
                if (cFlag[i] == pcategory) {
                    category = pcategory;
                    break;
                }
            }
        }
        
        return category;
    }
    
    /**
     * Gets the background color of a text
     * @param context        application context
     * @param text           the text of which the color to be determined.
     * @param idxOfHwStroke  the value passed to the categorizer along with the text
     * @param pcategory      the category of the previous text
     * @param locale         the country for which the color is determined.
     * @return the color value
     */
    public static int getBkColor(Context context, String text, int idxOfHwStroke, int pcategory, String locale ) {
        int cFlag = getCategory(text, idxOfHwStroke, pcategory, locale);
        return getBkColor(context, text, cFlag, locale);
    }
    
    /**
     * Gets the background color of a text
     * @param text    the text of which the color to be determined.
     * @param cFlag   the category the text belongs to.
     * @param locale  the country for which the color is determined.
     * @return        the color value
     */
    protected static int getBkColor(Context context, String text, int cFlag, String locale ) {
    	// Loads the colors lazily before the lookup.
    	initColors(context);
    	return category2bkcolor(context, cFlag, locale);
    }
    
    /**
     * Gets the border color of a text
     * @param context        application context
     * @param text           the text of which the color to be determined.
     * @param idxOfHwStroke  the value passed to the categorizer along with the text
     * @param pcategory      the category of the previous text
     * @param locale         the country for which the color is determined.
     * @return the color value
     */
    protected static int getBorderColor(Context context, String text, int idxOfHwStroke, int pcategory, String locale) {
        int cFlag = getCategory(text, idxOfHwStroke, pcategory, locale);
        return getBorderColor(context, text, cFlag, locale);
     }

    /**
     * Check if the text contains unlearned Kanji
     * @param text       the text to be checked for unlearned Kanji characters
     * @param idxOfHwStroke the value passed to the categorizer along with each character
     * @param locale     the country for which the color is determined.
     * @return           True if text contains at least one unlearned Kanji character
     */
    private static boolean hasUnlearnedKanji(String text, int idxOfHwStroke, String locale) {
    	if (text == null || text.length() == 0) return false;
    	
    	MazecIms ims = MazecIms.getInstance();
    	final String learnedKanji = ims.getClassroomLearnedKanjiCharactersIfLearnedPreced();
    	if (null == learnedKanji) return false;
    	
    	
    	for (int i = 0; i < text.length(); i++) {
    		String ch = text.substring(i, i + 1);
    		// 32: Kanji category
    		if (getCategory(ch, idxOfHwStroke, 0, locale) == 32 &&
    			learnedKanji.indexOf(ch) < 0) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Gets the border color of a text
     * @param context    application context
     * @param text       the text of which the color to be determined.
     * @param cFlag      the category the text belongs to.
     * @param locale     the country for which the color is determined.
     * @return           the color value
     */
    protected static int getBorderColor(Context context, String text, int cFlag, String locale ) {
    	//Currently the border color is not supported.
		return 0;
    }
    
    /**
     * Gets the category of a text
     * @param text           the text to be categorized
     * @param idxOfHwStroke  the value passed to the categorizer along with the text
     * @param pcategory      the category of the previous text, preferred when possible
     * @param locale         the country for which the category is determined.
     * @return the category code
     */
    protected static int getCategory (String text, int idxOfHwStroke, int pcategory, String locale) {
        int[] cFlags = HwCharacterCategorizer.categoryForText(text, locale, idxOfHwStroke);
        
        int cLen = cFlags.length;
        // A lone category is returned even if it differs from pcategory. With several categories,
        // pcategory wins when it is listed, otherwise the first one is used.
        if (cLen == 1) return cFlags[0];
        
        for (int i = 0; i < cLen; i++) {
        	if (cFlags[i] == pcategory) return pcategory;
        }
        
        return cFlags[0]; //no category matches the previous one
    }
    
    /**
     * Get the background color of a text character (or set of characters per one recognition candidate)
     * @param flag      the category flag
     * @param locale    the country for which the color is determined.
     * @return          the color value
     */
    private static int category2bkcolor(Context context, int flag, String locale) {
        // Each case is a single flag value, and a combined or unknown flag gets colorUndefined.
        // Category 32 uses the Japanese kanji color only for exactly "ja_JP", and the Chinese one
        // otherwise.
        switch (flag) {
        case 32:
            if (locale.equals("ja_JP")) {
            	return colorKanji;
            } else {
            	return colorKanjiChinese;
            }

        case 64:   return colorKanji;
        case 16:   return colorSymbol;
        case 8:    return colorNumber;
        case 2:    return colorKatakana;
        case 1:    return colorHiragana;
        case 128:  return colorHiragana;
        case 4:       
        	// Latin locales are checked before CJK ones.
        	if (LocaleUtil.isLatinLanguage(locale)) {
        		return colorAlphabetEn;
        	} else if (LocaleUtil.isCJKLanguage(locale)) {
        		return colorAlphabetJa;
        	} else {
        		return colorUndefined;
        	}
        case 256:  return colorHangul;
        default:   return colorUndefined;
        }
    }

    /**
     * Paints the view GUI
     */
    @Override
    public void onDraw(Canvas canvas) {
        ArrayList<CandidateCell> c = mCells;
        Paint p = mPaint;
        Paint bp= mBorderPaint;
        int cnt = c.size();
        for ( int i = 0; i < cnt; i++ ) {
            CandidateCell cell = c.get(i);
            p.setColor(cell.bkColor);
            // The shadow is set for the background rectangle only and is cleared before the text,
            // since the same paint draws both.
            p.setShadowLayer(2.0f, 2.0f, 2.0f, mShadowColor);
            canvas.drawRect(cell.left, cell.top, cell.right, cell.bottom, p);
            // 0 means no border, so a fully transparent black border cannot be drawn.
            if (cell.borderColor != 0) {
            	bp.setColor(cell.borderColor);
            	bp.setStrokeWidth(5);
            	canvas.drawRect(cell.left, cell.top, cell.right, cell.bottom, bp);
            }
            p.clearShadowLayer();
            
            p.setColor(cell.txtColor);
            // Align.CENTER centers the text on the cell's middle, and the baseline sits
            // mFontDeltaY below the top. Example: rectSize 60, ascent -28 and descent 8 give 30 +
            // 10 = 40 px down.
            canvas.drawText(cell.text, 0, cell.text.length(), (cell.left + cell.right) / 2.f, mFontDeltaY + cell.top, p);
        }
    }

    /**
     * Get the selected text string
     * @return the string of text if a Hw candidate is selected, or null if a altenative candidate is selected.
     */
    public  String  getSelectedString()
    {
        return  mSelectedStr;
    }
    
    /**
     * Get all the alternative candidates if a alternative candidate cell is selected.
     * @return all associated alternative Hw candidates or null if a normal candidate is selected.
     */
    public List<HwCandidates> getAltCandidates() {
    	return mAltCandidates;
    }
    
    /**
     * register a callback when this view is clicked.
     * @param l The code to be executed
     */
    public void setOnClickListener(OnClickListener l) {
        mOnClickListener = l;
    }
}
