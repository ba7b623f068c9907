/*
 * Holds the input method's user settings in memory and persists them to the default
 * SharedPreferences of the Context given at construction. Each tracked setter ignores unchanged or
 * out-of-range values, sets one dirty bit in flags_, and calls save() unless a transaction is
 * open. save writes only the keys whose bits are set, plus the public view fields, then clears the
 * bits. load() reads everything back and clears the bits, and doTransaction batches several setter
 * calls into a single commit at the end. Per-language filters are packed into one comma-separated
 * string key.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zenvitec.mazec.stroke.StrokeConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MazecPreferences
{
    /**
     * One bit per persisted setting; the gaps between groups are unused bits. save() tests each
     * bit to decide which key to write.
     */
    private static final long FLAG_DIRTY_INPUT_MODE         = 1L;
    private static final long FLAG_DIRTY_INPUT_LANG         = 1L << 1;
    private static final long FLAG_DIRTY_FILTER             = 1L << 2;
    private static final long FLAG_DIRTY_WORD_SPACING       = 1L << 3;
    private static final long FLAG_DIRTY_AUTO_COMMIT        = 1L << 4;
    private static final long FLAG_DIRTY_AUTO_COMMIT_DELAY  = 1L << 5;

    private static final long FLAG_DIRTY_AUTO_SCROLL        = 1L << 8;
    private static final long FLAG_DIRTY_AUTO_SCROLL_DELAY  = 1L << 9;
    private static final long FLAG_DIRTY_AUTO_SCROLL_AREA   = 1L << 10;

    private static final long FLAG_DIRTY_JP_SPACE           = 1L << 12;
    private static final long FLAG_DIRTY_HEIGHT_RANK        = 1L << 13;

    private static final long FLAG_DIRTY_LEARNING_CONVERSION = 1L << 16;
    private static final long FLAG_DIRTY_LEARNING_RECOGNITION = 1L << 17;

    private static final long FLAG_DIRTY_CONVERSION_MODE            = 1L << 20;
    private static final long FLAG_DIRTY_KANJI_RECOGNITION_MODE     = 1L << 21;

    private static final long FLAG_DIRTY_SCHOOL_YEAR        = 1L << 22;

    /**
     * Covers bits 0 to 27 (seven hex f digits), so every dirty bit above falls inside it while
     * FLAG_IN_TRANSACTION at bit 28 lies just outside. Clearing with ~FLAG_DIRTY_ALL therefore
     * never drops the transaction bit.
     */
    private static final long FLAG_DIRTY_ALL                = 0xfffffffL;

    /**
     * Set only by the outermost doTransaction. While it is set, setters record dirty bits without
     * writing, and save(pref) returns at once.
     */
    private static final long FLAG_IN_TRANSACTION           = 1L << 28;


    private Context mCtx = null;

    /**
     * Holds both the dirty bits and the transaction bit. Every tracked setter, save, load,
     * importFrom and doTransaction read or change it.
     */
    private long flags_ = 0;

    private int     inputMode_ = MazecIms.INPUT_MODE_TEXT;
    /**
     * Kept only in memory: its setter sets no dirty bit, and neither load nor save touches it.
     */
    private int     inputModeInReedit_ = MazecIms.INPUT_MODE_TEXT;
    private String  inputLang_ = MazecConfig.DEFAULT_LANG;

    /**
     * Maps a language string to its filter value. A language absent from the map reads as 0
     * through getFilter.
     */
    private Map<String, Integer>    filters_ = new HashMap<String, Integer>();

    private float   wordSpacingCoef_ = 0.4F;

    private boolean autoCommitEnabled_ = false;
    private int     autoCommitDelay_ = 1000;

    private boolean autoScrollEnabled_ = true;
    private int     autoScrollDelay_ = 600;
    private int     autoScrollAreaWidth_ = 26;

    private int         jpDefaultSpace_ = MazecIms.DEFAULT_MAZEC_JP_SPACE;

    private int         mazecHeightRank_ = MazecIms.DEFAULT_MAZEC_HEIGHT_RANK;

    private boolean     learnConversionEnabled_ = true;
    private boolean     learnRecognitionEnabled_ = true;

    /* 漢字かなまじり変換 */
    public static final int CONVERSION_MODE_DEFAULT = 0;
    public static final int CONVERSION_MODE_ONLY_RECOGNIZED = 1;
    private int conversionMode_ = CONVERSION_MODE_DEFAULT;

    /* 漢字認識モード */
    public static final int KANJI_RECOGNITION_MODE_DEFAULT = 0;
    public static final int KANJI_RECOGNITION_MODE_ONLY_LEARNED = 1;
    public static final int KANJI_RECOGNITION_MODE_LEARNED_PRECEDE = 2;
    private int kanjiRecognitionMode_ = KANJI_RECOGNITION_MODE_DEFAULT;

    /* 学校学年 */
    public static final int SCHOOL_YEAR_UNSCPECIFIED = 0;
    public static final int SCHOOL_YEAR_ELEMENTARY1 = 1; // 小学校1年生
    public static final int SCHOOL_YEAR_ELEMENTARY2 = 2; // 小学校2年生
    public static final int SCHOOL_YEAR_ELEMENTARY3 = 3; // 小学校3年生
    public static final int SCHOOL_YEAR_ELEMENTARY4 = 4; // 小学校4年生
    public static final int SCHOOL_YEAR_ELEMENTARY5 = 5; // 小学校5年生
    public static final int SCHOOL_YEAR_ELEMENTARY6 = 6; // 小学校6年生
    public static final int SCHOOL_YEAR_JUNIOR_HIGH = 7; // 中学生
    private int schoolYear_ = SCHOOL_YEAR_UNSCPECIFIED;

    /**
     * Without a Context, load() and save() do nothing, so values live only in memory. importFrom
     * can still read from another Context but writes nowhere.
     */
    public MazecPreferences()
    {
        super();
    }

    public MazecPreferences(Context ctx)
    {
        super();

        mCtx = ctx;
    }

    public int getInputMode()
    {
        return inputMode_;
    }

    public void setInputMode(int inputMode)
    {
        setInputMode(inputMode, true);
    }

    /**
     * With save false, the field changes but no dirty bit is set. The new value then reaches
     * storage only if a later call marks the same bit or importFrom marks all bits. Returning
     * early on an equal value avoids a redundant commit.
     */
    public void setInputMode(int inputMode, boolean save)
    {
        if (inputMode_ == inputMode) {
            return;
        }
        inputMode_ = inputMode;

        if (save == false) {
            return;
        }

        flags_ |= FLAG_DIRTY_INPUT_MODE;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    public int getInputModeInReedit()
    {
        return inputModeInReedit_;
    }

    public void setInputModeInReedit(int inputModeInReedit) {
        inputModeInReedit_ = inputModeInReedit;
    }

    public String getInputLanguage()
    {
        return inputLang_;
    }

    /**
     * The reference check covers two nulls and the same instance. equals is reached only when both
     * are non-null, so switching between null and a string counts as a change. load replaces a
     * null read back with MazecConfig.DEFAULT_LANG.
     */
    public void setInputLanguage(String lang)
    {
        if (inputLang_ == lang) {
            return;
        }
        if ((inputLang_ != null) && (lang != null)) {
            if (inputLang_.equals(lang)) {
                return;
            }
        }
        inputLang_ = lang;

        flags_ |= FLAG_DIRTY_INPUT_LANG;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    /**
     * Returns a read-only view of the current map, not a copy. Later setFilter calls show through
     * it, but setFilters swaps in a new map, so views taken before that keep the old contents.
     */
    public Map<String, Integer> getFilters()
    {
        return Collections.unmodifiableMap(filters_);
    }

    /**
     * Copies the argument so the caller's later edits do not reach this object; a null map makes
     * the HashMap constructor throw. There is no equality check, so every call marks the filters
     * dirty.
     */
    public void setFilters(Map<String, Integer> filters)
    {
        filters_ = new HashMap<String, Integer>(filters);

        flags_ |= FLAG_DIRTY_FILTER;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    public int getFilter(String lang)
    {
        if (filters_.containsKey(lang)) {
            return filters_.get(lang);
        }
        return 0;
    }

    public void setFilter(String lang, int filter)
    {
        setFilter(lang, filter, true);
    }

    public void setFilter(String lang, int filter, boolean save)
    {
        // A missing key reads as 0, so setting 0 for a language not in the map counts as no change
        // and adds no entry.
        if (getFilter(lang) == filter) {
            return;
        }
        filters_.put(lang, filter);

        if (save == false) {
            return;
        }

        flags_ |= FLAG_DIRTY_FILTER;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    public float getWordSpacingCoefficient()
    {
        return wordSpacingCoef_;
    }

    /**
     * Floats are compared with ==, and NaN never equals itself. Setting NaN therefore always marks
     * the field dirty and saves.
     */
    public void setWordSpacingCoefficient(float wordSpacingCoef)
    {
        if (wordSpacingCoef_ == wordSpacingCoef) {
            return;
        }
        wordSpacingCoef_ = wordSpacingCoef;

        flags_ |= FLAG_DIRTY_WORD_SPACING;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    public boolean isAutoCommitEnabled()
    {
        return autoCommitEnabled_;
    }

    public void setAutoCommitEnabled(boolean isEnabled)
    {
        setAutoCommitEnabled(isEnabled, true);
    }

    public void setAutoCommitEnabled(boolean isEnabled, boolean save)
    {
        if (autoCommitEnabled_ == isEnabled) {
            return;
        }
        autoCommitEnabled_ = isEnabled;

        if (save == false) {
            return;
        }

        flags_ |= FLAG_DIRTY_AUTO_COMMIT;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    public int getAutoCommitDelay()
    {
        return autoCommitDelay_;
    }

    public void setAutoCommitDelay(int delay)
    {
        setAutoCommitDelay(delay, true);
    }

    public void setAutoCommitDelay(int delay, boolean save)
    {
        if (autoCommitDelay_ == delay) {
            return;
        }
        autoCommitDelay_ = delay;

        if (save == false) {
            return;
        }

        flags_ |= FLAG_DIRTY_AUTO_COMMIT_DELAY;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    public boolean isAutoScrollEnabled() {
        return autoScrollEnabled_;
    }

    public void setAutoScrollEnabled(boolean enable) {
        if (autoScrollEnabled_ == enable) {
            return;
        }
        autoScrollEnabled_ = enable;

        flags_ |= FLAG_DIRTY_AUTO_SCROLL;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    public int getAutoScrollDelay() {
        return autoScrollDelay_;
    }

    public void setAutoScrollDelay(int delay) {
        if (autoScrollDelay_ == delay) {
            return;
        }
        autoScrollDelay_ = delay;

        flags_ |= FLAG_DIRTY_AUTO_SCROLL_DELAY;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    public int getAutoScrollAreaWidth() {
        return autoScrollAreaWidth_;
    }

    /**
     * This number is stored as a string under auto_scroll_area_width rather than as an int, and
     * load parses it back with Integer.parseInt.
     */
    public void setAutoScrollAreaWidth(int length) {
        if (autoScrollAreaWidth_ == length) {
            return;
        }
        autoScrollAreaWidth_ = length;

        flags_ |= FLAG_DIRTY_AUTO_SCROLL_AREA;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }



    public int getJpDefaultSpace() {
        return jpDefaultSpace_;
    }

    /**
     * The equality test runs before the range check. Only 0 or 1 can be stored; any other value
     * leaves the field and the dirty bits unchanged.
     */
    public void setJpDefaultSpace(int jpDefaultSpace)
    {
        if (jpDefaultSpace_ == jpDefaultSpace) {
            return;
        }
        if (jpDefaultSpace != 0 && jpDefaultSpace != 1) {
            return;
        }
        jpDefaultSpace_ = jpDefaultSpace;

        flags_ |= FLAG_DIRTY_JP_SPACE;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    public int getMazecHeightRank() {
        return mazecHeightRank_;
    }

    public void setMazecHeightRank(int mazecHeightRank)
    {
        if (mazecHeightRank_ == mazecHeightRank) {
            return;
        }
        // Only the three MazecIms height constants pass; any other value is dropped without
        // marking dirty.
        if (mazecHeightRank != MazecIms.MAZEC_HEIGHT_LOW && mazecHeightRank != MazecIms.MAZEC_HEIGHT_MIDDLE && mazecHeightRank != MazecIms.MAZEC_HEIGHT_HIGH) {
            return;
        }
        mazecHeightRank_ = mazecHeightRank;

        flags_ |= FLAG_DIRTY_HEIGHT_RANK;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    public boolean isLearnConversionEnabled()
    {
        return learnConversionEnabled_;
    }

    public void setLearnConversionEnabled(boolean isEnabled)
    {
        if (learnConversionEnabled_ == isEnabled) {
            return;
        }
        learnConversionEnabled_ = isEnabled;

        flags_ |= FLAG_DIRTY_LEARNING_CONVERSION;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    public boolean isLearnRecognitionEnabled()
    {
        return learnRecognitionEnabled_;
    }

    public void setLearnRecognitionEnabled(boolean isEnabled)
    {
        if (learnRecognitionEnabled_ == isEnabled) {
            return;
        }
        learnRecognitionEnabled_ = isEnabled;

        flags_ |= FLAG_DIRTY_LEARNING_RECOGNITION;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    /** 漢字かなまじり変換モードを取得する */
    public int getConversionMode()
    {
        return conversionMode_;
    }

    /** 漢字かなまじり変換モードを設定する */
    public void setConversionMode(int conversionMode)
    {
        if (conversionMode_ == conversionMode) {
            return;
        }
        // Only the two CONVERSION_MODE_ constants pass. save writes the value as a decimal string.
        if ((conversionMode != CONVERSION_MODE_DEFAULT) && (conversionMode != CONVERSION_MODE_ONLY_RECOGNIZED)) {
            return;
        }
        conversionMode_ = conversionMode;

        flags_ |= FLAG_DIRTY_CONVERSION_MODE;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    /** 漢字認識モードを取得する */
    public int getKanjiRecognitionMode() {
        return kanjiRecognitionMode_;
    }

    /** 漢字認識モードを設定する */
    public void setKanjiRecognitionMode(int kanjiRecognitionMode) {
        if (kanjiRecognitionMode_ == kanjiRecognitionMode) {
            return;
        }
        // Accepts only the three KANJI_RECOGNITION_MODE_ constants (0, 1 or 2); anything else
        // leaves the stored mode unchanged.
        if (kanjiRecognitionMode != KANJI_RECOGNITION_MODE_DEFAULT &&
                kanjiRecognitionMode != KANJI_RECOGNITION_MODE_ONLY_LEARNED &&
                kanjiRecognitionMode != KANJI_RECOGNITION_MODE_LEARNED_PRECEDE)
        {
            return;
        }
        kanjiRecognitionMode_ = kanjiRecognitionMode;

        flags_ |= FLAG_DIRTY_KANJI_RECOGNITION_MODE;
        if ( (flags_ & FLAG_IN_TRANSACTION) != 0 ) {
            return;
        }
        save();
    }

    /** 学校学年を取得する */
    public int getSchoolYear() {
        return schoolYear_;
    }

    /** 学校学年を設定する */
    public void setSchoolYear(int schoolYear) {
        if (schoolYear_ == schoolYear) {
            return;
        }
        // Accepts only 0 through 7, from SCHOOL_YEAR_UNSCPECIFIED to SCHOOL_YEAR_JUNIOR_HIGH. The
        // default branch drops any other number without marking dirty.
        switch (schoolYear) {
        case SCHOOL_YEAR_UNSCPECIFIED:
        case SCHOOL_YEAR_ELEMENTARY1:
        case SCHOOL_YEAR_ELEMENTARY2:
        case SCHOOL_YEAR_ELEMENTARY3:
        case SCHOOL_YEAR_ELEMENTARY4:
        case SCHOOL_YEAR_ELEMENTARY5:
        case SCHOOL_YEAR_ELEMENTARY6:
        case SCHOOL_YEAR_JUNIOR_HIGH:
            schoolYear_ = schoolYear;

            flags_ |= FLAG_DIRTY_SCHOOL_YEAR;
            if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
                return;
            }
            save();

            break;
        default:
            break;
        }
    }


    /**
     * These public fields have no dirty bit, so assigning them never triggers a save. save(pref)
     * writes them whenever any tracked setting is dirty, so changes to them are stored with the
     * next tracked change or importFrom.
     */
    public int lineWidthType = 0;
    public int lineColor = StrokeConstants.DEFAULT_STROKE_COLOR;
    public boolean fullscreenEnabled = false;
    public int useButtonType = 1;
    public boolean dispFilterList = false;
    public boolean dispColorList = false;
    public boolean dispWidthList = false;
    /**
     * Starts true only on SAMSUNG vendor builds. On tablets, load may override it from
     * is_higher_hw_panel.
     */
    public boolean isHigherHwPanel = (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG)? true: false;
    public boolean isBaselineUp = false;




    // 変換候補を表示するかどうかのシステム設定
    public boolean showCnvCandidates = (BuildOption.DeviceType.TABLET == BuildOption.DEVICE_TYPE);

    public boolean showAdvertisement = true;        // 広告表示をするかどうか

    public String mazecSettingPassword = "";

    public boolean isAutoLearningEnabled = true;
    public boolean isPrevNextKeysEnabled = false;           // 次/前ボタンを表示するかどうか




    /**
     * Reads from the Context given at construction and does nothing when that is null.
     */
    public void load()
    {
        load(mCtx);
    }

    /**
     * Each getter uses the current field as its fallback, so keys never written keep the in-memory
     * defaults. jp_default_space and mazec_height_rank instead fall back to the MazecIms defaults.
     * Values read here bypass the setters' range checks.
     */
    protected void load(Context ctx)
    {
        if (ctx == null) {
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

        inputMode_  = pref.getInt("input_mode", inputMode_);
        inputLang_  = pref.getString("input_language" , inputLang_);

        if (inputLang_ == null) {
            inputLang_  = MazecConfig.DEFAULT_LANG;
        }

        filters_ = loadFilters(pref);

        wordSpacingCoef_ = pref.getFloat("wordspacing_coef" , wordSpacingCoef_);

        autoCommitEnabled_  = pref.getBoolean("auto_commit_enabled" , autoCommitEnabled_);
        autoCommitDelay_    = pref.getInt("auto_commit_delay" , autoCommitDelay_);

        autoScrollEnabled_  = pref.getBoolean("auto_scroll_enabled" , autoScrollEnabled_);
        autoScrollDelay_    = pref.getInt("auto_scroll_delay" , autoScrollDelay_);

        // String-stored numbers go through Integer.parseInt. A stored value that is not a decimal
        // integer throws NumberFormatException out of load, and the fields after it stay unread.
        autoScrollAreaWidth_ = Integer.parseInt(pref.getString("auto_scroll_area_width" ,
                                                              Integer.toString(autoScrollAreaWidth_)));

        jpDefaultSpace_ = Integer.parseInt(pref.getString("jp_default_space" ,Integer.toString(MazecIms.DEFAULT_MAZEC_JP_SPACE)));
        mazecHeightRank_ = Integer.parseInt(pref.getString("mazec_height_rank" ,Integer.toString(MazecIms.DEFAULT_MAZEC_HEIGHT_RANK)));

        learnConversionEnabled_ = pref.getBoolean("learn_conversion_enabled", learnConversionEnabled_);
        learnRecognitionEnabled_ = pref.getBoolean("learn_recognition_enabled", learnRecognitionEnabled_);
        conversionMode_ = Integer.parseInt(pref.getString("conversion_mode", Integer.toString(conversionMode_)));
        kanjiRecognitionMode_ = Integer.parseInt(pref.getString("kanji_recognition_mode", Integer.toString(kanjiRecognitionMode_)));
        schoolYear_ = Integer.parseInt(pref.getString("school_year", Integer.toString(schoolYear_)));

        lineWidthType = pref.getInt("selected_lwt", lineWidthType);
        lineColor = pref.getInt("selected_color", lineColor);
        fullscreenEnabled = pref.getBoolean("fullscreen_enabled", fullscreenEnabled);
        // Forced to 1 on every load; this field is never read from storage.
        useButtonType = 1;

        showCnvCandidates = pref.getBoolean("show_cnv_candidates", showCnvCandidates);

        // Like save, this reads the panel-layout flags only on tablet builds; other builds keep
        // their current values.
        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            dispFilterList = pref.getBoolean("is_disp_filter_list", dispFilterList);
            dispColorList = pref.getBoolean("is_disp_color_list", dispColorList);
            dispWidthList = pref.getBoolean("is_disp_width_list", dispWidthList);
            isHigherHwPanel = pref.getBoolean("is_higher_hw_panel", isHigherHwPanel);
            isBaselineUp    = pref.getBoolean("is_baseline_up", isBaselineUp);
        }

        // Advertisement visibility is persisted only on SAMSUNG vendor builds; other builds keep
        // the field's current value.
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            showAdvertisement = pref.getBoolean("is_show_advertisement", showAdvertisement);
        }

        // The fields now match storage, so pending dirty bits are dropped. The transaction bit at
        // bit 28 survives.
        flags_ &= ( ~(FLAG_DIRTY_ALL) );
    }

    /**
     * Does nothing without a Context.
     */
    public void save()
    {
        if (mCtx != null) {
            save(PreferenceManager.getDefaultSharedPreferences(mCtx));
        }
    }

    /**
     * Inside a transaction it returns and leaves the write to doTransaction's finally block.
     * Example: if only FLAG_DIRTY_INPUT_MODE and FLAG_DIRTY_FILTER are set, the commit holds
     * input_mode, selected_filters and the always-written view fields.
     */
    public void save(SharedPreferences pref)
    {
        if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
            return;
        }
        if ((flags_ & FLAG_DIRTY_ALL) == 0) {
            return;
        }

        SharedPreferences.Editor    editor = pref.edit();

        if ((flags_ & FLAG_DIRTY_INPUT_MODE) != 0) {
            editor.putInt("input_mode", inputMode_);
        }
        if ((flags_ & FLAG_DIRTY_FILTER) != 0) {
            saveFilters(filters_, editor);
        }
        if ((flags_ & FLAG_DIRTY_INPUT_LANG) != 0) {
            editor.putString("input_language" , inputLang_);
        }
        if ((flags_ & FLAG_DIRTY_WORD_SPACING) != 0) {
            editor.putFloat("wordspacing_coef" , wordSpacingCoef_);
        }
        if ((flags_ & FLAG_DIRTY_AUTO_COMMIT) != 0) {
            editor.putBoolean("auto_commit_enabled", autoCommitEnabled_);
        }
        if ((flags_ & FLAG_DIRTY_AUTO_COMMIT_DELAY) != 0) {
            editor.putInt("auto_commit_delay", autoCommitDelay_);
        }
        if ((flags_ & FLAG_DIRTY_AUTO_SCROLL) != 0) {
            editor.putBoolean("auto_scroll_enabled", autoScrollEnabled_);
        }
        if ((flags_ & FLAG_DIRTY_AUTO_SCROLL_DELAY) != 0) {
            editor.putInt("auto_scroll_delay", autoScrollDelay_);
        }
        if ((flags_ & FLAG_DIRTY_AUTO_SCROLL_AREA) != 0) {
            editor.putString("auto_scroll_area_width", Integer.toString(autoScrollAreaWidth_));
        }
        if ((flags_ & FLAG_DIRTY_JP_SPACE) != 0) {
            editor.putString("jp_default_space", Integer.toString(jpDefaultSpace_));
        }
        if ((flags_ & FLAG_DIRTY_HEIGHT_RANK) != 0) {
            editor.putString("mazec_height_rank", Integer.toString(mazecHeightRank_));
        }
        if ((flags_ & FLAG_DIRTY_LEARNING_CONVERSION) != 0) {
            editor.putBoolean("learn_conversion_enabled", learnConversionEnabled_);
        }
        if ((flags_ & FLAG_DIRTY_LEARNING_RECOGNITION) != 0) {
            editor.putBoolean("learn_recognition_enabled", learnRecognitionEnabled_);
        }
        if ((flags_ & FLAG_DIRTY_CONVERSION_MODE) != 0) {
            editor.putString("conversion_mode", Integer.toString(conversionMode_));
        }
        if ((flags_ & FLAG_DIRTY_KANJI_RECOGNITION_MODE) != 0) {
            editor.putString("kanji_recognition_mode", Integer.toString(kanjiRecognitionMode_));
        }
        if ((flags_ & FLAG_DIRTY_SCHOOL_YEAR) != 0) {
            editor.putString("school_year", Integer.toString(schoolYear_));
        }
        editor.putInt("selected_lwt", lineWidthType);
        editor.putInt("selected_color", lineColor);
        editor.putBoolean("fullscreen_enabled",fullscreenEnabled);
        editor.putBoolean("show_cnv_candidates", showCnvCandidates);

        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            editor.putBoolean("is_disp_filter_list", dispFilterList);
            editor.putBoolean("is_disp_color_list", dispColorList);
            editor.putBoolean("is_disp_width_list", dispWidthList);
            editor.putBoolean("is_higher_hw_panel", isHigherHwPanel);
            editor.putBoolean("is_baseline_up", isBaselineUp);
        }

        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            editor.putBoolean("is_show_advertisement", showAdvertisement);
        }

        // commit() writes synchronously before the dirty bits are cleared.
        editor.commit();
        flags_ &= ( ~(FLAG_DIRTY_ALL) );
    }

    /**
     * Parses the format built by saveFilters: pairs separated by commas, each split into lang and
     * value by a colon. Example: "ja:3,en:1" gives {ja=3, en=1}. A missing key yields an empty
     * map. Pieces that do not split into exactly two parts are skipped, and a non-numeric value is
     * logged and skipped while the rest still load.
     */
    protected static Map<String, Integer> loadFilters(SharedPreferences pref)
    {
        Map<String, Integer>    ret = new HashMap<String, Integer>();

        String filtersStr = pref.getString("selected_filters", null);
        if (filtersStr == null) {
            return ret;
        }

        String[] filterPairs = filtersStr.split(",");
        for (int i = 0; i < filterPairs.length; ++i) {
            String[]    pair = filterPairs[i].split(":");
            if (pair.length == 2) {
                try {
                    ret.put(pair[0], Integer.valueOf(pair[1]));
                }
                catch (NumberFormatException e) {
                    Log.e("Mazec", String.format("Failed to parse filter preference %s %s", filtersStr, e.getMessage()));
                }
            }
        }

        return ret;
    }

    /**
     * Builds that format in HashMap iteration order, so pair order may differ between saves. An
     * empty map removes the key rather than storing an empty string, and loadFilters then returns
     * an empty map.
     */
    protected static void saveFilters(Map<String, Integer> filters, SharedPreferences.Editor editor)
    {
        StringBuilder   sb = new StringBuilder();

        Iterator<Map.Entry<String, Integer>> iter = filters.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Integer> ent = iter.next();
            String  lang = ent.getKey();
            int     filter = ent.getValue().intValue();

            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(lang).append(":").append(String.valueOf(filter));
        }

        if (sb.length() > 0) {
            editor.putString("selected_filters", sb.toString());
        }
        else {
            editor.remove("selected_filters");
        }
    }

    /**
     * Copies settings from another Context into this one. load overwrites the fields and clears
     * the bits, then all bits are set so save writes every tracked key to this object's own
     * Context. With a null ctx, the current values are written unchanged.
     */
    public void importFrom(Context ctx)
    {
        load(ctx);
        flags_ |= FLAG_DIRTY_ALL;
        save();
    }

    // Saving is deferred until the outermost transaction finishes.
    public void doTransaction(Transactional transactional)
    {
        // A nested call runs the callback directly and leaves the flag for the outer call to
        // clear, so only the outermost call saves.
        if ((flags_ & FLAG_IN_TRANSACTION) != 0) {
            transactional.doInTransaction(this);
            return;
        }

        flags_ |= FLAG_IN_TRANSACTION;
        try {
            transactional.doInTransaction(this);
        }
        finally {
            // This runs even when the callback throws, so the transaction bit is always cleared
            // and changes made before the exception are still saved. The bit must be cleared
            // before save(), which returns early while it is set.
            flags_ &= (~FLAG_IN_TRANSACTION);
            if ((flags_ & FLAG_DIRTY_ALL) != 0) {
                save();
            }
        }
    }

    /**
     * Callback for doTransaction. It receives this same instance, and setters called on it during
     * the callback only mark dirty bits.
     */
    public interface Transactional
    {
        void doInTransaction(MazecPreferences pref);
    }
}
