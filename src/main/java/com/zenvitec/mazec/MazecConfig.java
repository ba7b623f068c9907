/*
 * Holds app-wide constants and static lookups for a handwriting input method: package identifiers,
 * update-check timing, shared-preference key strings, per-language file names for conversion user
 * dictionaries and recognition learning dictionaries, and adjustable static limits for recognition
 * learning. Language checks go through two tables: CONVERSION_USER_DICS decides user-word and
 * conversion-learning availability, and RECOG_LEARN_ENABLE_LOCALES decides recognition-learning
 * availability. File getters look up a name for the language and resolve it to a path in the app's
 * private storage, returning null when the language has no entry. The debug flag and both learning
 * limits live only in static fields, so they return to their defaults whenever the process
 * restarts.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MazecConfig {
    /**
     * Because these are compile-time constants, code guarded by them can be dropped by the
     * compiler when they are false.
     */
    public static final boolean DEBUG = false;
    public static final boolean INFO = false;
    public static final boolean STROKE_DEBUG = false;
    //////////////////////////////////////////////////////

    public static final String PACKAGE_NAME = "com.zenvitec.mazec";
    public static final String TRIAL_APP_PACKAGE_NAME = "com.zenvitec.mazectrial";
    public static final String BETA_APP_PACKAGE_NAME  = "com.zenvitec.mazecbeta";
    public static final String SEVENNOTES_APP_PACKAGE_NAME  = "com.sevenknowledge.sevennotesproduct";
    /**
     * This equals the trial identifier, not PACKAGE_NAME.
     */
    public static final String APP_PACKAGE_NAME = TRIAL_APP_PACKAGE_NAME;

    // アドオンストアは無効
    public static final String ADDON_STORE_ACTIVITY_CLASS_NAME = null;
    // アドオンストア無効時の product の Google Play での URI
    public static final String URI_PRODUCT_ON_GOOGLE_PLAY = "market://details?id=" + PACKAGE_NAME;

    /**
     * The trailing Z stores the zone offset with each timestamp, so stored values stay unambiguous
     * across time-zone changes.
     */
    public static final String UPDATE_CHECKED_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss Z";
    public static final String UPDATE_CHECKED_DATE = "UpdateCheckedDate";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in int before it is widened
     * to long.
     */
    public static final long UPDATE_CHECK_INTERVAL_IN_MSEC = 24 * 60 * 60 * 1000;

    public static final String UPDATE_QUERY_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss Z";
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, six hours.
     */
    public static final long UPDATE_QUERY_INTERVAL_IN_MSEC = 6 * 60 * 60 * 1000;

    /**
     * Maps a language tag to the file name of its writable conversion dictionary. The map is
     * wrapped as unmodifiable in the static block, so only ja_JP and en_US ever have entries, and
     * every other tag gets null or false from the lookups below.
     */
    static final Map<String,String> CONVERSION_USER_DICS;
    static {
        Map<String, String> dics = new HashMap<String, String>();
        dics.put("ja_JP", "writableJAJP.dic");
        dics.put("en_US", "writableEN.dic");
        CONVERSION_USER_DICS = Collections.unmodifiableMap(dics);
    }

    public static final String DEFAULT_LANG = "ja_JP";
    public static final String PREF_KEY_INPUT_MODE = "input_mode";
    public static final String PREF_KEY_CONVERSION_MODE = "conversion_mode";
    public static final String PREF_KEY_LEARN_CONVERSION_ENABLED = "learn_conversion_enabled";
    public static final String PREF_KEY_AUTO_COMMIT_STROKE_ENABLED = "auto_commit_enabled";
    public static final String PREF_KEY_AUTO_COMMIT_STROKE_DELAY = "auto_commit_delay";
    public static final String PREF_KEY_AUTO_SCROLL_ENABLED = "auto_scroll_enabled";
    public static final String PREF_KEY_AUTO_SCROLL_DELAY = "auto_scroll_delay";
    public static final String PREF_KEY_AUTO_SCROLL_AREA_WIDTH = "auto_scroll_area_width";
    public static final String  PREF_KEY_INPUT_LANGUAGE = "input_language";
    public static final String PREF_KEY_USE_BUTTON_TYPE = "use_button_type";
    public static final String PREF_KEY_SHOW_CNV_CANDIDATES ="show_cnv_candidates";
    
    //////////////////////////////
    // for Recognition (JFE)
    public static final String PREF_KEY_SCHOOL_YEAR = "school_year";
    public static final String PREF_KEY_MAZEC_ENABLE_PREV_NEXT_KEYS = "is_prev_next_keys_enabled";               // 「＜」、「＞」キー有効.
    public static final String PREF_KEY_MAZEC_ENABLE_LEARNING = "is_auto_learning_enabled";                         // 文字認識学習.
    public static final String PREF_KEY_WORDSPACING_COEF = "wordspacing_coef";
    public static final String PREF_KEY_JP_DEFAULT_SPACE = "jp_default_space";

    public static final String PREF_KEY_KANJI_RECOGNITION_MODE = "kanji_recognition_mode";
    public static final String PREF_KEY_FULLSCREEN_ENABLED = "fullscreen_enabled";

    public static final String PREF_KEY_MAZEC_HEIGHT_RANK = "mazec_height_rank";                               // 縦幅のランク.

    //////////////////////////////
    // 通知のチェック用
    public static final String PREF_KEY_LAST_NOTIFICATION_CHECK_ID = "last_notified_msg_id";
    public static final String PREF_KEY_LAST_NOTIFICATION_CHECK_TIME = "last_notifed_datetime";

    public static final String PREF_KEY_SELECTED_LWT = "selected_lwt";                                           // 選択中の LWT.
    public static final String PREF_KEY_IS_BASELINE_UP = "is_baseline_up";                                       // ベースラインを上にする.
    public static final String PREF_KEY_IS_HIGHER_HW_PANEL = "is_higher_hw_panel";                               // 手書き入力パネルの上端を高くする.

    public static final String PREF_KEY_IS_SHOW_ADVERTISEMENT = "is_show_advertisement";                        // 広告表示.
    public static final String PREF_KEY_IS_DISP_COLOR_LIST = "is_disp_color_list";                               // カラーリスト表示有無.
    public static final String PREF_KEY_IS_DISP_WIDTH_LIST = "is_disp_width_list";                               // 線幅リスト表示有無.
    public static final String PREF_KEY_IS_DISP_FILTER_LIST = "is_disp_filter_list";                             // フィルタ表示有無.
    public static final String PREF_KEY_SELECTED_COLOR = "selected_color";                                       // カラー.
    public static final String PREF_KEY_SELECTED_FILTERS = "selected_filters";                                   // フィルタ.
    //////////////////////////////

    public static final String PREF_KEY_UPDATE_QUERY_VERSION_CODE = "last_update_query_version_code";            // アップデートチェック時のバージョンコード
    public static final String PREF_KEY_UPDATE_QUERY_DATE = "last_update_query_date";                            // アップデートチェック日時
    
    public static final String PREF_KEY_LEARN_RECOGNITION_ENABLED = "learn_recognition_enabled";
    public static final String PREF_KEY_MAZEC_SETTING_PASSWORD = "mazec_setting_password";
    
    /**
     * Resolves INSTALL_FILE_NAME inside the app's private files directory; the constant is
     * declared further down but is a compile-time constant, so its position doesn't matter.
     */
    public static File getInstallFile(Context context) {
        return context.getFileStreamPath(INSTALL_FILE_NAME);
    }
    
    public static File getLanguageBaseDirectory(Context context) {
        // getDir creates the private "lang" directory if it does not exist yet, so callers always
        // receive an existing directory.
        return context.getDir("lang", Context.MODE_PRIVATE);
    }
    
    /**
     * Returns a read-only key-set view, currently ja_JP and en_US, in HashMap iteration order,
     * which is not specified.
     */
    public static Collection<String> getConversionUserDictionaryAvailableLanguages() {
        return CONVERSION_USER_DICS.keySet();
    }

    /**
     * The result depends only on lang. An unknown or null tag yields null.
     */
    public static String getConversionUserDictionaryFileName(Context context, String lang) {
        return CONVERSION_USER_DICS.get(lang);
    }
    /**
     * Places the file under the app's databases directory: "ja_JP" resolves to writableJAJP.dic
     * there, while "fr_FR" has no entry and returns null before any path is built.
     */
    public static File getConversionUserDictionary(Context context, String lang) {
        String name = getConversionUserDictionaryFileName(context, lang);
        if ( name==null ) {
            return null;
        }
        return context.getDatabasePath(name);
    }
    
    /**
     * Returns true only for the two tags in CONVERSION_USER_DICS. Matching is exact and
     * case-sensitive, so "ja_jp" gives false.
     */
    public static boolean hasUserDictionary(String lang) 
    {
        if (lang == null) {
            return false;
        }
        return CONVERSION_USER_DICS.containsKey(lang);
    }
    
    /**
     * User words and conversion learning share one availability rule: both depend on whether the
     * language has a user dictionary.
     */
    public static boolean isUserWordAvailable(String lang) 
    {
        return hasUserDictionary(lang);
    }
    public static boolean isLearningWordAvailable(String lang)
    {
        return hasUserDictionary(lang);
    }
    
    /**
     * Stops at the first language with a dictionary: ["fr_FR", "en_US"] returns true on the second
     * element. A null or empty list returns false.
     */
    public static boolean isLearningWordAvailable(List<String> languages)
    {
        if (languages != null) {
            for (String lang: languages) {
                if (hasUserDictionary(lang)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Segmentation markers apply to Japanese only, matched exactly as "ja_JP".
     */
    public static boolean isSegmentationMarkerAvailable(String lang) 
    {
        if (lang == null) {
            return false;
        }
        return lang.equals("ja_JP");
    }
    
    //////////////////////////////
    // for Store
    
    public static final String INSTALL_FILE_NAME = ".install";
    public static final String DEV_AUTO_RESTORE_PRODUCTS = "DevAutoRestore";
    public static final String DEV_RESTORE_PRODUCTS_PREFIX = "DevRestoreProducts:";
    public static final String PURCHASE_PRODUCT_PREFIX = "PurchaseProduct:";
    public static final String SYNC_PURCHASE_PRODUCT_PREFIX = "SyncPurchaseProduct:";
    public static final String UPDATE_DIC_PREFIX = "UpdateDic:";
    
    /**
     * A process-wide debug toggle that is not persisted; it starts as false on every launch.
     */
    private static boolean bDebugShowRecognitionSegmentationPoints = false;
    
    public static void setDebugShowRecognitionSegmentationPoints(boolean b) {
        bDebugShowRecognitionSegmentationPoints = b;
    }
    
    public static boolean getDebugShowRecognitionSegmentationPoints() {
        return bDebugShowRecognitionSegmentationPoints;
    }
    
    // 機種名・OSバージョン・画面サイズ（ピクセル／dp）からなる端末タグ
    public static String getRecogLearningDeviceTag(Context context)
    {
        // Builds the tag with no separators beyond the labels. For example, model X, release 10, a
        // 1080x1920 display and density 3.0 give A01N:"X"V:10R:1920x1080S:640x360, with height
        // listed before width in both size fields.
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("A01N:\"").append(Build.MODEL).append("\"");
        strBuilder.append("V:").append(Build.VERSION.RELEASE);
        
        WindowManager windowManager = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        int nPixelWidth = display.getWidth();
        int nPixelHeight = display.getHeight();
        float density = context.getResources().getDisplayMetrics().density;
        
        strBuilder.append(String.format("R:%dx%d", nPixelHeight, nPixelWidth));
        // Converts pixels to dp by dividing by density, and the int cast truncates: 1080 / 2.625 =
        // 411.43 gives 411.
        strBuilder.append(String.format("S:%dx%d", (int)(nPixelHeight/density), (int)(nPixelWidth/density)));
        return strBuilder.toString();
    }
    
    /**
     * 文字認識の学習を利用可能か
     */
    public static boolean isRecognitionLearningAvailable(String lang)
    {
        // A linear, case-sensitive scan of RECOG_LEARN_ENABLE_LOCALES. A null lang returns false
        // without scanning.
        if (lang != null) {
            for (String l: RECOG_LEARN_ENABLE_LOCALES) {
                if (lang.equals(l)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 言語リストから文字認識学習利用可能なものがあるかを取得する
     */
    public static boolean isRecognitionLearningAvailable(List<String> languages)
    {
        // Returns true at the first supported language. A null or empty list returns false.
        if (languages != null) {
            for (String lang: languages) {
                if (isRecognitionLearningAvailable(lang)) {
                    return true;
                }
            }
        }
        return false;
    }
    // 学習可能な言語リストを取得する
    public static List<String> GetRecognitionLearningAvailableLanguages(List<String> languages)
    {
        // Keeps the input order and any duplicates, and always returns a new list, which is empty
        // for a null input.
        List<String> retLangs = new ArrayList<String>();
        if (languages != null) {
            for (String lang: languages) {
                if (isRecognitionLearningAvailable(lang)) {
                    retLangs.add(lang);
                }
            }
        }
        return retLangs;
    }

    /**
     * Only ja_JP has a file name; any other language returns null. lang must be non-null, because
     * lang.equals would throw on null.
     */
    private static String getRecognitionImplicitLearningDictionaryFilename(String lang)
    {
        String filename = null;
        if (lang.equals("ja_JP")) {
            filename = "ja_JP_impl.res";
        }
        return filename;
    }
    private static String getRecognitionExplicitLearningDictionaryFilename(String lang)
    {
        String filename = null;
        if (lang.equals("ja_JP")) {
            filename = "ja_JP_expl.res";
        }
        return filename;
    }
    
    /**
     * Returns null for languages without an implicit learning file; otherwise resolves the name in
     * the private files directory.
     */
    public static File getRecognitionImplicitLearningDictionary(Context context, String lang)
    {
        String fileName = getRecognitionImplicitLearningDictionaryFilename(lang);
        if ( fileName==null ) {
            return null;
        }
        return context.getFileStreamPath(fileName);
    }
    
    public static File getRecognitionExplicitLearningDictionary(Context context, String lang)
    {
        String fileName = getRecognitionExplicitLearningDictionaryFilename(lang);
        if ( fileName==null ) {
            return null;
        }
        return context.getFileStreamPath(fileName);
    }

    /**
     * The implicit learning limit is stored in one field shared by all languages. The lang
     * argument of the accessors below only decides whether the field may be read or written.
     */
    static final int RECOGNITION_IMPLICIT_LEARNING_LIMIG_DEFAULT = 800;
    private static int _recognitionImplicitLearningLimit = RECOGNITION_IMPLICIT_LEARNING_LIMIG_DEFAULT;
    /**
     * Unsupported languages report 0, the same value that marks learning as disabled.
     */
    public static int getRecognitionImplicitLearningLimit(String lang) {
        if (!MazecConfig.isRecognitionLearningAvailable(lang)) {
                return 0;
        } else {
            return _recognitionImplicitLearningLimit;
        }
    }
    /**
     * Does nothing for unsupported languages, so resetting through one of them leaves the shared
     * value untouched.
     */
    public static void resetRecognitionImplicitLearningLimit(String lang) {
        if (!MazecConfig.isRecognitionLearningAvailable(lang)) {
            return;
        }
        _recognitionImplicitLearningLimit = RECOGNITION_IMPLICIT_LEARNING_LIMIG_DEFAULT;
    }
    /**
     * There is no range check. Setting 0 turns implicit learning off for every supported language,
     * while any other value, negative ones included, leaves it on.
     */
    public static void setRecognitionImplicitLearningLimit(String lang, int limit) {
        if (!MazecConfig.isRecognitionLearningAvailable(lang)) {
            return;
        }
        _recognitionImplicitLearningLimit = limit;
    }
    /**
     * Enabled only when the language is supported and the shared limit is nonzero.
     */
    public static boolean isRecognitionImplicitLearningEnabled(String lang) {
        if (!MazecConfig.isRecognitionLearningAvailable(lang)) {
                return false;
        } else {
            return (_recognitionImplicitLearningLimit== 0) ? false : true;
        }
    }
    
    
    /**
     * The explicit learning limit follows the same pattern with a default of 200: one shared
     * field, gated by recognition-learning support, where zero means disabled.
     */
    static final int RECOGNITION_EXPLICIT_LEARNING_LIMIG_DEFAULT = 200;
    private static int _recognitionExplicitLearningLimit = RECOGNITION_EXPLICIT_LEARNING_LIMIG_DEFAULT;
    public static int getRecognitionExplicitLearningLimit(String lang) {
        if (!MazecConfig.isRecognitionLearningAvailable(lang)) {
                return 0;
        } else {
            return _recognitionExplicitLearningLimit;
        }
    }
    public static void resetRecognitionExplicitLearningLimit(String lang) {
        if (!MazecConfig.isRecognitionLearningAvailable(lang)) {
            return;
        }
        _recognitionExplicitLearningLimit = RECOGNITION_EXPLICIT_LEARNING_LIMIG_DEFAULT;
    }
    public static void setRecognitionExplicitLearningLimit(String lang, int limit) {
        if (!MazecConfig.isRecognitionLearningAvailable(lang)) {
            return;
        }
        _recognitionExplicitLearningLimit = limit;
    }
    public static boolean isRecognitionExplicitLearningEnabled(String lang) {
        if (!MazecConfig.isRecognitionLearningAvailable(lang)) {
                return false;
        } else {
            return (_recognitionExplicitLearningLimit== 0) ? false : true;
        }
    }
    
    /**
     * 文字認識学習をサポートしている言語ロケール一覧
     */
    public static String[] RECOG_LEARN_ENABLE_LOCALES = new String[]{"ja_JP"};
    /**
     * These hold the same names that the private file-name helpers return for ja_JP.
     */
    public static final String RECOGNITION_IMPLICIT_LEARNING_DIC_JAJP = "ja_JP_impl.res";
    public static final String RECOGNITION_EXPLICIT_LEARNING_DIC_JAJP = "ja_JP_expl.res";

    /**
     * A fixed value; the strong coupling distance of 5 is a quarter of the weak one returned
     * below.
     */
    public static double getFountainPenStrongCouplingDistance() {
        return 5;
    }
    
    /**
     * A fixed value of 20, four times the strong coupling distance.
     */
    public static double getFountainPenWeakCouplingDistance() {
        return 20; 
    }
}
