/*
 * Lays out, draws and hit-tests the candidate selectors shown for handwriting recognition results.
 * Each selector belongs to one HwCandidates group, which is one block of strokes, and has an
 * optional upper row of candidate cells plus a lower button. Static init() loads the shared
 * bitmaps and dimensions into static fields, so it must run before calcSelectorPositions, draw,
 * contains or invalidate, which all read them. calcSelectorPositions rebuilds the selector list
 * from the candidate groups: it places each upper row over its stroke bounds, then moves
 * overlapping rows between two vertical rows. The instance draw paints each selector, and click
 * maps a touch to the listener.
 */
package com.zenvitec.mazec.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.util.LocaleUtil;

import java.util.List;

public class HwrCandidateSelector {
	/**
	 * Horizontal extent of the stroke block, kept by initLowerPart and read only when drawing the
	 * underline in the clear-button layout.
	 */
	private float mBlockLeft, mBlockRight;
	private HwCandidates mHwCandidates;
	/**
	 * Position of this group in the list given to calcSelectorPositions; it is passed back as
	 * candIndex in every onClick.
	 */
	private int mCandIndex;
	public interface OnClickListener {
		/**
		 * text is the tapped cell's string for the upper row, or null when the index falls past
		 * the array. It is null for the lower button, where is_clear_button carries
		 * mEnableClearButton.
		 */
		public void onClick(int candIndex, String text, boolean is_clear_button);
	}
	private OnClickListener mOnClickListener = null;
	
	/**
	 * Bounds of the upper cell row in view coordinates; the hit tests treat right and bottom as
	 * exclusive.
	 */
	private float mLeft, mRight;
	private float mTop, mBottom;
	private float mButtonLeft, mButtonRight;
	private float mButtonTop, mButtonBottom;
	/**
	 * These arrays only grow, so they can be longer than mCount; only the first mCount entries are
	 * valid.
	 */
	private String[] mTexts = null;
	private int[] mCategories = null;
	private int mCount = 0;
	/**
	 * Width of one cell without padding; draw advances by mUnitSize + mRectPadding per cell.
	 */
	private int mUnitSize = 0;
	
	private static String mLang = MazecConfig.DEFAULT_LANG;
	public  static final int CONTAINS_NONE = 0;
	public  static final int CONTAINS_UPPER = 1;
	public  static final int CONTAINS_LOWER = 2;
	/**
	 * Read from the preferences in init; when false, no selector gets an upper row and only lower
	 * buttons are laid out.
	 */
	private static boolean mEnableUpperPart;
	private static int mColorTouched;
	private static boolean mEnableClearButton = false; // TODO: enable for NO upper part
	
	
	
	private static Bitmap mImgRestHwrCandidates = null;
	private static Bitmap mImgAllHwrCandidatesButton = null;
	private static NinePatchDrawable mImgAllHwrCandidatesSymbol = null;
	private static NinePatchDrawable mImgAllHwrCandidatesNumber = null;
	private static NinePatchDrawable mImgAllHwrCandidatesAlphabet = null;
	private static NinePatchDrawable mImgAllHwrCandidatesAlphabetJa = null;
	private static NinePatchDrawable mImgAllHwrCandidatesKatakana = null;
	private static NinePatchDrawable mImgAllHwrCandidatesHiragana = null;
	private static NinePatchDrawable mImgAllHwrCandidatesKanji = null;
	private static NinePatchDrawable mImgAllHwrCandidatesUnlearned = null;
	private static NinePatchDrawable mImgAllHwrCandidates = null;
	private static Drawable mImgCandidatesArrow = null;
	private Paint mPaintForTextMeasure = null;
	private static Bitmap mImgClearStrokesButton = null;
	
	private static int mColorBlockUnderline;
	private static float mBlockUnderlineHeight;

	private static int mShadowColor = Color.rgb(0x88, 0x88, 0x88); // TODO: to R
	
	private static int mAllImgWidth = 0;
	private static int mAllImgHeight  = 0;
	
	private static float mTextSize;
	private static int mRectSize;
	private static int mRectPadding;
	private static int mRestImgWidth;
	private static int mRestImgHeight;
	
	/**
	 * Margin added around the hit areas so that touches just outside still count.
	 */
	private static float mClickSensitivity;
	private static float mClearStrokesButtonWidth;
	private static float mClearStrokesButtonHeight;
	
	/**
	 * Shared by every selector. It reloads the preference and all images, so calling it again
	 * picks up changed resources or preferences for later layouts.
	 */
	static void init() {
		final MazecIms ims = MazecIms.getInstance();
		mEnableUpperPart = ims.getPrefs().showCnvCandidates;
		BitmapFactory.Options options = null;
		// On this vendor build, decoding skips density scaling so bitmaps keep their pixel size.
		if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
			options = new BitmapFactory.Options();
			options.inScaled = false;
		}
		final Resources res = ims.getResources();
		
		// On non-smartphone or named-device builds, the image sizes come from the decoded bitmaps;
		// otherwise they come from dimension resources, and the rest-candidates bitmap is scaled
		// to match.
		if (BuildOption.DEVICE_TYPE != BuildOption.DeviceType.SMARTPHONE || 
		    (BuildConfig.DEVICE_NAME != BuildOption.DeviceName.NONE && BuildConfig.DEVICE_NAME != BuildOption.DeviceName.KINDLEFIRE)) {
			mImgRestHwrCandidates = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.next_candidates_n"));
			mRestImgWidth = mImgRestHwrCandidates.getWidth();
			mRestImgHeight = mImgRestHwrCandidates.getHeight();
			mImgAllHwrCandidatesButton = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.show_all_hwr_candidates"), options);
			mAllImgWidth = mImgAllHwrCandidatesButton.getWidth();
			mAllImgHeight = mImgAllHwrCandidatesButton.getHeight();
		
		} else {
			mRestImgWidth = res.getDimensionPixelSize(RHelper.getResource("dimen.img_w_next_hwr_candidates"));
			mRestImgHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.img_h_next_hwr_candidates"));
			mImgRestHwrCandidates = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.next_candidates_n"));
			// TODO: call createScaledBitmap() even for tablet.
			mImgRestHwrCandidates = Bitmap.createScaledBitmap(mImgRestHwrCandidates, mRestImgWidth, mRestImgHeight, true);
			
			mAllImgWidth = res.getDimensionPixelSize(RHelper.getResource("dimen.img_w_hwr_candidates"));
			mAllImgHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.img_h_hwr_candidates"));
		}
		
		// Scalable nine-patch images for the lower button
		mImgAllHwrCandidatesSymbol       = (NinePatchDrawable) res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_symbol"));
		mImgAllHwrCandidatesNumber       = (NinePatchDrawable) res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_number"));
		mImgAllHwrCandidatesAlphabet     = (NinePatchDrawable) res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_alphabet"));
		mImgAllHwrCandidatesAlphabetJa   = (NinePatchDrawable) res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_alphabet_ja"));
		mImgAllHwrCandidatesKatakana     = (NinePatchDrawable) res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_katakana"));
		mImgAllHwrCandidatesHiragana     = (NinePatchDrawable) res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_hiragana"));
		mImgAllHwrCandidatesKanji        = (NinePatchDrawable) res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_kanji"));
		mImgAllHwrCandidatesUnlearned    = (NinePatchDrawable) res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_unlearned"));
		mImgAllHwrCandidates             = (NinePatchDrawable) res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_other"));
		mImgCandidatesArrow = res.getDrawable(RHelper.getResource("drawable.show_all_hwr_candidates_arrow"));
		
		mColorTouched = Color.argb(0x80, 0x80, 0x80, 0x80);
		mTextSize = res.getDimension(RHelper.getResource("dimen.hwr_list_text_size"));
		mRectSize = res.getDimensionPixelSize(RHelper.getResource("dimen.hwr_list_rect_size"));
		mRectPadding = res.getDimensionPixelSize(RHelper.getResource("dimen.hwr_list_rect_padding"));
			
		// A third of the all-candidates image width; for example, a 90 px image gives a 30 px
		// touch margin.
		mClickSensitivity = ((float) mAllImgWidth/3.0f);
		
		// for Lower part's under line.
		mColorBlockUnderline = res.getColor(RHelper.getResource("color.bkcolor_block_underline"));
		mBlockUnderlineHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.hwr_block_underline_height"));
				
		// Clear strokes
		mImgAllHwrCandidatesButton = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.show_all_hwr_candidates"), options);
		mImgClearStrokesButton = BitmapFactory.decodeResource(res, RHelper.getResource("drawable.clear_strokes"), options);
		mClearStrokesButtonWidth  = mImgClearStrokesButton.getWidth();
		mClearStrokesButtonHeight = mImgClearStrokesButton.getHeight();
	}
	
	public static void setLang(final String new_lang) {
		mLang = new_lang;
	}
	
	public static boolean enableUpperPart() {
		return mEnableUpperPart;
	}
		
	public HwrCandidateSelector(final HwCandidates hwcands, final int cand_index) {
		mHwCandidates = hwcands;
		mCandIndex = cand_index;
	}

	/**
	 * The upper row is tested first, so a point in both areas counts as UPPER. The upper area is
	 * widened only vertically, while the lower button is widened on all four sides by the
	 * sensitivity.
	 */
	public int contains(float x, float y) {
		final float sensitivity = mClickSensitivity;
		if (mEnableUpperPart && mLeft <= x && (mTop - sensitivity) <= y && x < mRight && y < (mBottom + sensitivity)) {
			return CONTAINS_UPPER;
		}
		if ((mButtonLeft - sensitivity) <= x && (mButtonTop - sensitivity) <= y && x < (mButtonRight + sensitivity) && y < (mButtonBottom + sensitivity)) {
			return CONTAINS_LOWER;
		}
		return CONTAINS_NONE;
	}
	
	public int getCandidatesIndex() {
		return mCandIndex;
	}
		
	
	/**
	 * count must not exceed hwcands.getCount(), because the loop reads candidates 0 to count-1.
	 */
	public void initUpperPart(final int count, final int unit_size, final float left, final float top, final float right, final float bottom, final int prev_category, final int lang_mode) {
		if (mCount != count) {
			if (mCount < count) {
				mTexts = new String[count];
				mCategories = new int[count];
			}
			mCount = count;
		}
		mUnitSize = unit_size;
		mLeft = left;
		mTop  = top;
		mRight = right;
		mBottom = bottom;
		
		// The most probable candidate is compared by text and need not be candidate 0.
		final String text = mHwCandidates.getMostProbableCandidate().text;
		boolean is_auto_selected_text_included = false;
		for (int i = 0; i < mCount; i++) {
			mTexts[i] = mHwCandidates.getCandidateAt(i).text;
			if (text.equals(mTexts[i])) {
				is_auto_selected_text_included = true;
			}
		}
		// the auto-selected text always gets a slot
		if (!is_auto_selected_text_included && mCount > 0) {
			mTexts[mCount - 1] = text;
		}

		// Run after the texts are final, so a replaced last slot gets its own category.
		updateCandCategories(prev_category, lang_mode);
	}
	
	/**
	 * Computes the lower button bounds from the block's left/right and the view's top; up and down
	 * are not read. For the CJK centered case, left 100, right 300 and image width 60 give a
	 * button left of (200-60)/2+100 = 170.
	 */
	public void initLowerPart(final float top, final float hwr_list_left, final float hwr_list_right, final float left, final float up, final float right, final float down) {
		mBlockLeft = left;
		mBlockRight = right;
		if (LocaleUtil.isCJKLanguage(mLang)) {
			if (mEnableClearButton) {
				// FUTURE: C.J.K with Clear Button layout
				mButtonLeft = (right - mClearStrokesButtonWidth);
				mButtonRight = right;
				mButtonTop = top - (mClearStrokesButtonHeight * 7.0f/6.0f);
				mButtonBottom = mButtonTop + mClearStrokesButtonHeight;
			} else {
				// C.J.K(with upper part/without upper part) larger candidates button layout
				mButtonLeft = (right - left - mAllImgWidth)/2 + left;
				if (mEnableUpperPart) {
					// This is integer arithmetic: an image height of 48 puts the top 48*7/6 = 56
					// px above top, or 60 px with the 5/4 factor below.
					mButtonTop = top - mAllImgHeight*7/6;
				} else {
					mButtonTop = top - mAllImgHeight*5/4;
				}
				mButtonRight = mButtonLeft + mAllImgWidth;
				mButtonBottom = mButtonTop + mAllImgHeight;
			}
		} else if (LocaleUtil.isLatinLanguage(mLang)) {
			if (mEnableUpperPart) {
				if (mEnableClearButton) {
					// for Latin Button with Upper part and Clear Button layout
					mButtonLeft = left;
					mButtonTop = top - (mClearStrokesButtonHeight * 7.0f/6.0f);
					// In the Latin layouts the button starts at the block's left and is at least
					// one image wide.
					mButtonRight = (right > (left + mClearStrokesButtonWidth)) ? right : (left + mClearStrokesButtonWidth);
					mButtonBottom = mButtonTop + mClearStrokesButtonHeight;
				} else {
					// for Latin Button with Upper part layout.
					mButtonLeft = left;
					mButtonTop = top - mAllImgHeight*7/6;
					mButtonRight = (right > (left + mAllImgWidth)) ? right : (left + mAllImgWidth);
					mButtonBottom = mButtonTop + mAllImgHeight;
				}
			} else {
				// no Upper part and no Clear Button layout.
				float text_width = right - left;
				// On the lower-only path, initLowerPartLowerOnly fills mTexts[0] before calling
				// here.
				if (mTexts != null && mTexts.length > 0) {
					final String text = mTexts[0];
					Paint paint = mPaintForTextMeasure;
					if (paint == null) {
						paint = new Paint();
						paint.setAntiAlias(true);
						paint.setDither(true);
						paint.setTextSize(mTextSize);
						mPaintForTextMeasure = paint;
					}
					text_width = paint.measureText(text);
					if (text.length() > 1) {
						text_width += mTextSize * 2.0f;
					}
				}
				if (text_width < mAllImgWidth) {
					text_width = mAllImgWidth;
				}
				mButtonLeft = ((left + right) - text_width)/2;
				mButtonTop = top - mAllImgHeight*5/4;
				mButtonRight = mButtonLeft + text_width;
				mButtonBottom = mButtonTop + mAllImgHeight;

			}
		} else { // UNKNOWN FUTURE::
			// For other languages the button fields keep their earlier values (zero for a fresh
			// selector), and the clamping below is skipped.
			return;
		}
		
		// Pulls a button that starts left of the list display back inside while keeping its width.
		// For example, list left 0, block right 300, button left -20 and width 80 give
		// (0+300-80)/2 = 110, with the int cast truncating.
		if (mButtonLeft < hwr_list_left) {
			final float w = mButtonRight - mButtonLeft;
			if (hwr_list_left + w < right) {
				mButtonLeft = (int)((hwr_list_left + right - w) / 2);	// center(HwList centered)
			} else {
				mButtonLeft = right - w;
			}
			mButtonRight = mButtonLeft + w;
		} else if (mButtonRight > hwr_list_right) {
			final float w = mButtonRight - mButtonLeft;
			if (hwr_list_right - w > left) {
				mButtonLeft = (int)((left + hwr_list_right - w) / 2);	// center
			} else if (right < hwr_list_right) {
				mButtonLeft = hwr_list_right - w;
			} else {
				mButtonLeft = left;
			}
			mButtonRight = mButtonLeft + w;
		}
	}
	
	// for no upper handwriting HwrCandidate View
	private void initLowerPartLowerOnly(final float top, final float hwr_list_left, final float hwr_list_right, final float left, final float up, final float right, final float down,
			final int prev_category, final int lang_mode) {
		// Forces a single slot holding the most probable text. It must run before initLowerPart so
		// the Latin width measurement sees this text.
		if (mCount != 1) {
			if (mCount < 1) {
				mTexts = new String[1];
				mCategories = new int[1];
			}
			mCount = 1;
		}
		
		final String text = mHwCandidates.getMostProbableCandidate().text;
		mTexts[0] = text;

		updateCandCategories(prev_category, lang_mode);
		initLowerPart(top, hwr_list_left, hwr_list_right, left, up, right, down);
	}

	private void updateCandCategories(final int prev_category, final int lang_mode) {
		// prev_category is the previous group's category, or -1 for the first group; getCategory
		// receives it for each text.
		for (int i = 0, count = this.mCount; i < count; i++) {
			final String text = mTexts[i];
			mCategories[i] = HwrCandidatesView.getCategory(text, lang_mode, prev_category, mLang);
		}
	}
	
	/**
	 * Parts outside the canvas clip are skipped. The +1 on right and bottom covers the fraction
	 * lost when the float bounds are truncated to int.
	 */
	public void draw(final Canvas canvas, final Paint local_paint, final Paint local_paint2, final boolean is_touch_down) {
		if (mHwCandidates == null) {
			return;
		}
		final Rect clip_rect = canvas.getClipBounds();
		final Paint.FontMetrics fm = local_paint.getFontMetrics();
	
		if (mEnableUpperPart && clip_rect.intersects((int) mLeft, (int) mTop, (int) mRight + 1, (int) mBottom + 1)) {
			final MazecIms ims = MazecIms.getInstance();
			final int count = mCount;
			final int rect_size = mRectSize;
			final int unit_size = mUnitSize;
			final int rect_padding = mRectPadding;
			final String text = mHwCandidates.getMostProbableCandidate().text;
			float x = mLeft;
			// Centers the baseline vertically in a rect_size-high cell. For example, rect_size 40,
			// ascent -30 and descent 8 give top + 20 + 11 = top + 31.
			float y = mTop + (rect_size/2.0f - (fm.ascent + fm.descent)/2);
			for (int i = 0; i < count; i++) {
				// drawing candidates panel on canvas
				local_paint.setColor(HwrCandidatesView.getBkColor(ims, mTexts[i], mCategories[i], mLang));
				// The shadow applies only to the cell background and is cleared before the text is
				// drawn.
				local_paint.setShadowLayer(2.0f, 2.0f, 2.0f, mShadowColor);
				canvas.drawRect(x, mTop, x + unit_size, mTop + rect_size, local_paint);
				final int border_color = HwrCandidatesView.getBorderColor(ims, mTexts[i], mCategories[i], mLang);
				// A border colour of 0 means no border is drawn.
				if (border_color != 0) {
					local_paint2.setColor(border_color);
					canvas.drawRect(x, mTop, x + unit_size, mTop + rect_size, local_paint2);
				}
				
				local_paint.clearShadowLayer();
	
				// drawing text on candidates panel
				final String candidate = mTexts[i];
				// The cell whose text equals the most probable candidate is drawn in the selected
				// colour.
				local_paint.setColor(text.equals(candidate) ? HwrCandidatesView.colorSelectedCandidate : HwrCandidatesView.colorUnselectedCandidate);
				canvas.drawText(candidate, 0, candidate.length(), x + unit_size/2.0f, y, local_paint);
				// After the loop, x is the left edge where the rest-candidates image goes.
				x += (unit_size + rect_padding);
			}
	
			// adding rest candidates button
			if (mCount < mHwCandidates.getCount()) {
				canvas.drawBitmap(mImgRestHwrCandidates, (int) x, (int) mTop + rect_size - mRestImgHeight, null);
			}
		}
	
		if (clip_rect.intersects((int) mButtonLeft, (int) mButtonTop, (int) mButtonRight + 1, (int) mButtonBottom + 1)) {

			if (mEnableUpperPart) {
				// adding more candidates button
				if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
					Matrix matrix = new Matrix();
					// A matrix translate keeps the float position, where the other branch
					// truncates it to int.
					matrix.setTranslate(mButtonLeft, mButtonTop);
					canvas.drawBitmap(mImgAllHwrCandidatesButton, matrix, null);
				} else if (mEnableClearButton) {
					// clear strokes button with the block's under line
					local_paint.setColor(mColorBlockUnderline);
					// The underline spans the whole stroke block and is centered on the button's
					// vertical middle.
					float y_underline = (mButtonTop + mButtonBottom) / 2.0f;
					canvas.drawRect(mBlockLeft, y_underline - mBlockUnderlineHeight / 2.0f,
							        mBlockRight, y_underline + mBlockUnderlineHeight / 2.0f, local_paint);
					Matrix matrix = new Matrix();
					matrix.setTranslate(mButtonLeft, mButtonTop);
					canvas.drawBitmap(mImgClearStrokesButton, matrix, null);
					
				} else {
					canvas.drawBitmap(mImgAllHwrCandidatesButton, (int) mButtonLeft, (int) mButtonTop, null);
				}
			}
			else {
				// pick the nine-patch background by the category of the only candidate
				NinePatchDrawable img_button_hwr = null;
				// Picks the nine-patch background from the category value of the single text;
				// values not listed fall back to the generic image.
				if (mCategories[0] == 16) {
					img_button_hwr = mImgAllHwrCandidatesSymbol;
				} else if (mCategories[0] == 8) {
					img_button_hwr = mImgAllHwrCandidatesNumber;
				} else if (mCategories[0] == 4) {
					if (LocaleUtil.isLatinLanguage(mLang)) {
						img_button_hwr = mImgAllHwrCandidatesAlphabet;
					} else { // FUTURE: support for  more language?
						img_button_hwr = mImgAllHwrCandidatesAlphabetJa;
					}
				} else if (mCategories[0] == 32) {
					// For ja_JP, the unlearned image is used when a learned-character string is
					// returned and does not contain the text; otherwise the kanji image is used.
					if (mLang.equals("ja_JP")) {
						final String classroom_chars = MazecIms.getInstance().getClassroomLearnedKanjiCharactersIfLearnedPreced();
						if (classroom_chars != null && mTexts.length > 0 && classroom_chars.indexOf(mTexts[0]) < 0) {
							img_button_hwr = mImgAllHwrCandidatesUnlearned; 
						}
						if (img_button_hwr == null) {
							img_button_hwr = mImgAllHwrCandidatesKanji;
						}
					} else {
						img_button_hwr = mImgAllHwrCandidatesHiragana;
					}
				} else if (mCategories[0] == 1) {
						img_button_hwr = mImgAllHwrCandidatesHiragana;
				} else if (mCategories[0] == 2) {
						img_button_hwr = mImgAllHwrCandidatesKatakana;
				} else if (mCategories[0] == 256) {
						img_button_hwr = mImgAllHwrCandidatesHiragana;
				} else {
					img_button_hwr = mImgAllHwrCandidates;
				}
				img_button_hwr.setBounds((int) mButtonLeft, (int) mButtonTop, (int) mButtonRight, (int) mButtonBottom);
				img_button_hwr.draw(canvas);
				
				// selected: semitransparent "Touch"
				if (is_touch_down == true) {
					RectF rect_touched = new RectF(mButtonLeft, mButtonTop, mButtonRight, mButtonBottom);
					local_paint.setColor(mColorTouched);
					canvas.drawRoundRect(rect_touched, 3, 3, local_paint);
				}
				// The arrow is mAllImgHeight wide, horizontally centered and stretched over the
				// full button height. The text baseline sits three fifths down, corrected by half
				// the font's ascent plus descent.
				mImgCandidatesArrow.setBounds((int)((mButtonLeft + mButtonRight)/2.0 - mAllImgHeight/2.0), (int)mButtonTop, (int)((mButtonLeft + mButtonRight)/2.0 + mAllImgHeight/2.0), (int)mButtonBottom);
				mImgCandidatesArrow.draw(canvas);
				local_paint.setColor(Color.BLACK);
				float fTextY = (mButtonBottom-mButtonTop)*3.0f/5.0f+mButtonTop-((fm.ascent + fm.descent)/2);
				canvas.drawText(mTexts[0], (mButtonLeft+mButtonRight)/2, fTextY, local_paint);

			}
		}
	}
	
	public void setOnClickListener(final OnClickListener listener) {
		mOnClickListener = listener;
	}
	
	/**
	 * Repeats the contains tests to tell which area was hit.
	 */
	public void click(final float x, final float y) {
		if (contains(x, y) == CONTAINS_NONE) {
			return;
		}
	
		if (mEnableUpperPart && mLeft <= x && (mTop - mClickSensitivity) <= y && x < mRight && y < (mBottom + mClickSensitivity)) {
			if (mOnClickListener != null) {
				// Cell index from the tap offset. For example, mLeft 100, unit 40, padding 4 and x
				// 190 give 90/44 = 2, the third cell; an index past the array sends null text.
				final int index = (int)((x - mLeft) / (mUnitSize + mRectPadding));
				final String text = (index < mTexts.length) ? mTexts[index] : null;
				mOnClickListener.onClick(mCandIndex, text, false);
			}
			return;
		}
		if ((mButtonLeft - mClickSensitivity) <= x && (mButtonTop - mClickSensitivity) <= y && x < (mButtonRight + mClickSensitivity) && y < (mButtonBottom + mClickSensitivity)) {
			if (mOnClickListener != null) {
				mOnClickListener.onClick(mCandIndex, null, mEnableClearButton);
			}
		}
	}
	
	/**
	 * Clears list_selector and refills it, one selector per group, stopping at the first group
	 * without strokes.
	 */
	public static void calcSelectorPositions(final List<HwCandidates> list_hwcands, final int lang_mode, final HwStrokes drawn_strokes, final float top,
			                                 final OnClickListener listener, final List<HwrCandidateSelector> list_selector,
			                                 final float hwr_list_hwr_display_left, final float hwr_list_hwr_display_right, final Paint paint) {
		// without the upper part only the lower buttons are laid out
		if (!mEnableUpperPart) {
			 calcSelectorPositionsLowerOnly(list_hwcands, lang_mode, drawn_strokes, top, hwr_list_hwr_display_left, hwr_list_hwr_display_right, listener, list_selector);
			 return;
		}
		
		list_selector.clear();
		final int rect_size = mRectSize;
		final int rect_padding = mRectPadding;
		float top_list_right = 0;
		float bottom_list_right = 0;

		// Two rows are available: the top row starts at y 0, and the second row starts at
		// rect_size+2. For example, rect_size 30 gives a default offset of 10, a top row of 0 to
		// 30 and a second row of 32 to 62.
		final float up_offset_top_base = 0.0f;
		final float offset_top = (float) rect_size/3;
		final float top_offset_top = up_offset_top_base + rect_size + 2;
		final float top_offset_bottom = top_offset_top + rect_size;
		final float bottom_offset_bottom = (float) rect_size * 1;
		
		final int[] categories = HwrCandidatesView.getCategory(list_hwcands, lang_mode, mLang);
		final int count = list_hwcands.size();
		for (int i = 0; i < count; i++) {
			final HwCandidates hwcands = list_hwcands.get(i);
			final int cnt = hwcands.getCount();
			// A cell is at least rect_size wide, and a multi-character candidate widens it to its
			// measured width plus two paddings. For example, 55.3 measured with padding 4 gives
			// 64, so unit_size is 68.
			int max_len = rect_size;
			for (int j = 0; j < cnt; j++) {
				final String str = hwcands.getCandidateAt(j).text;
				final int len = str.length();
				if (len > 1) {
					final int w = (int)Math.ceil(paint.measureText(str, 0, len)) + rect_padding * 2;
					if (w > max_len) {
						max_len = w;
					}
				}
			}
			final int unit_size = max_len + rect_padding;
			
			final HwStrokes strokes_of_this_cand = hwcands.getTargetStrokes(drawn_strokes);
			// As in the lower-only layout, a candidate without strokes ends the list.
			if (strokes_of_this_cand == null) {
				// Later groups get no selector, so list_selector can be shorter than list_hwcands;
				// mCandIndex still holds the original index.
				break;
			}
			final RectF rect_of_this_cand = strokes_of_this_cand.innerBounds();
			final HwStrokes strokes_of_next_cand = (i < count - 1) ? list_hwcands.get(i+1).getTargetStrokes(drawn_strokes) : null;
			final RectF rect_of_next_cand = (strokes_of_next_cand != null) ? strokes_of_next_cand.innerBounds() : null;
			
			// The usable width runs from this block's left to its own right or the next block's
			// left, whichever is smaller.
			float max_right = rect_of_this_cand.right;
			if (rect_of_next_cand != null) { // not last one
					max_right = Math.min(max_right, rect_of_next_cand.left);
			}
			
			// At most 8 cells. If not all fit, room for the rest image is reserved. For example,
			// 300 px, unit 68, cnt 10 and a 20 px rest image give (300-20-4)/68 = 4.
			int visible = Math.min((int)(max_right - rect_of_this_cand.left) / unit_size, 8);
			if (visible < cnt) {
				visible = Math.min((int)(max_right - rect_of_this_cand.left - mRestImgWidth - rect_padding) / unit_size, 8);
			} else {
				visible = cnt;
			}
				

			// too narrow: retry with the width of this stroke block
			if (visible < 2 && visible < cnt) {
				float width = rect_of_this_cand.width();

				int visible2 = Math.min((int)(width) / unit_size, 8);
				if (visible2 < cnt) {
					width = width - mRestImgWidth - rect_padding;
					visible2 = Math.min((int)(width) / unit_size, 8);
				}
				if (visible2 < 2) {
					visible = 2;
					if (i != (count - 1) && (int)(max_right - rect_of_this_cand.left - mRestImgWidth - rect_padding) / unit_size < 2) {
						visible = 1;
					}
				} else {
					visible = visible2;
				}
				if (cnt < visible) {
					visible = cnt;
				}
			}
			
			float w = visible * unit_size;
			if (visible < cnt)
				w += mRestImgWidth + rect_padding;
			final HwrCandidateSelector selector = new HwrCandidateSelector(hwcands, i);
			final float left_offset = rect_of_this_cand.left;
			final float top_offset = rect_of_this_cand.top;
			final float right_offset = rect_of_this_cand.right;
			final float bottom_offset = rect_of_this_cand.bottom;
			// unit_size minus padding is passed as the cell width, because draw adds the padding
			// back when advancing.
			selector.initUpperPart(visible, unit_size - rect_padding, left_offset, offset_top, left_offset + w, offset_top + rect_size, (i == 0) ? -1 : categories[i-1], lang_mode);
			selector.initLowerPart(top, hwr_list_hwr_display_left, hwr_list_hwr_display_right, left_offset, top_offset, right_offset, bottom_offset);
			
			// center the upper part over the stroke block
			float new_sel_w = selector.mRight - selector.mLeft;
			float bar_so_d_w = rect_of_this_cand.width();
			// When the row is narrower than the stroke block, half the slack is added so the row
			// sits centered over the block.
			if (new_sel_w < bar_so_d_w) {
				float diff_w = bar_so_d_w - new_sel_w;
				selector.mLeft += diff_w / 2;
				selector.mRight += diff_w / 2;
			}
			
			selector.setOnClickListener(listener);
			list_selector.add(selector);
		}
		
		// Position adjustment Upper Selectors.
		for (int i = 0; i < list_selector.size(); i++) {
			final HwrCandidateSelector selector = list_selector.get(i);
			// on overlap, move the selector to the upper or the lower row
			if ((top_list_right <= selector.mLeft) && (bottom_list_right <= selector.mLeft)) {
				if (i < list_selector.size() - 1) {
					final HwrCandidateSelector next_selector = list_selector.get(i + 1);
					if (selector.mRight <= next_selector.mLeft) {
						if (top_list_right < selector.mRight) {
							top_list_right = selector.mRight;
						}
						if (bottom_list_right < selector.mRight) {
							bottom_list_right = selector.mRight;
						}
					} else {
						selector.mTop = up_offset_top_base;
						selector.mBottom = up_offset_top_base + bottom_offset_bottom;
						if (top_list_right < selector.mRight) {
							top_list_right = selector.mRight;
						}
					}
				}
			} else if (top_list_right < bottom_list_right) {
				selector.mTop = up_offset_top_base;
				selector.mBottom = up_offset_top_base + bottom_offset_bottom;
				if (selector.mLeft < top_list_right) {
					selector.mRight += top_list_right - selector.mLeft;
					selector.mLeft = top_list_right;
				}
				if (top_list_right < selector.mRight) {
					top_list_right = selector.mRight;
				}
			} else {
				selector.mTop = top_offset_top;
				selector.mBottom = top_offset_bottom;
				if (selector.mLeft < bottom_list_right) {
					selector.mRight += bottom_list_right - selector.mLeft;
					selector.mLeft = bottom_list_right;
				}
				if (bottom_list_right < selector.mRight) {
					bottom_list_right = selector.mRight;
				}
			}
		}
	}
	
	private static void calcSelectorPositionsLowerOnly(final List<HwCandidates> list_hwcands, final int lang_mode, final HwStrokes drawn_strokes, final float top,
	                                                   final float hwr_list_hwr_display_left, final float hwr_list_hwr_display_right, final OnClickListener listener,
	                                                   final List<HwrCandidateSelector> list_selector) {
		list_selector.clear();
		final int[] categories = HwrCandidatesView.getCategory(list_hwcands, lang_mode, mLang);
		final int count = list_hwcands.size();
		for (int i = 0; i < count; i++) {
			final HwCandidates hwcands = list_hwcands.get(i);
			final HwStrokes target_strokes = hwcands.getTargetStrokes(drawn_strokes);
			if (target_strokes == null) {
				break;
			}
			final RectF bound = target_strokes.innerBounds();
			final HwrCandidateSelector selector = new HwrCandidateSelector(hwcands, i);
			selector.initLowerPartLowerOnly(top, hwr_list_hwr_display_left, hwr_list_hwr_display_right, bound.left, bound.top, bound.right, bound.bottom, (i == 0) ? -1 : categories[i-1], lang_mode);
			
			selector.setOnClickListener(listener);
			list_selector.add(selector);
		}
	}
	
	/**
	 * Sets centered alignment and the shared text size once, then draws each selector;
	 * touch_down_index is the list position to draw as touched.
	 */
	public static void draw(final Canvas canvas, final Paint local_paint, final Paint local_paint2, final List<HwrCandidateSelector> list_selector, final int touch_down_index) {
		local_paint.setTextAlign(Paint.Align.CENTER);
		local_paint.setTextSize(mTextSize);
		for (int i = 0, count = list_selector.size(); i < count; i++) {
			final HwrCandidateSelector selector = list_selector.get(i);
			selector.draw(canvas, local_paint, local_paint2, i == touch_down_index);
		}
	}
	
	/**
	 * The upper band covers both rows, from 0 to rect_size+2+rect_size. The lower band reaches 1.5
	 * image heights above bottom, for example 72 px for a 48 px image.
	 */
	public static void invalidate(final View view, final int left, final int right, final float bottom) {
		if (mEnableUpperPart) {
			view.invalidate(left, 0, right, mRectSize + 2 + mRectSize);
		}
		view.invalidate(left, (int)(bottom - mAllImgHeight * 1.5), right, (int)bottom);
	}
	
	/**
	 * Redraws only the lower button, with its bounds truncated to int.
	 */
	public void invalidateLowerButton(final View view) {
		view.invalidate((int)mButtonLeft, (int)mButtonTop, (int)mButtonRight, (int)mButtonBottom);
	}
}
