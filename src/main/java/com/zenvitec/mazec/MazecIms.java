/*
 * Runs the handwriting input method service: strokes drawn in the view are collected in
 * HwStrokesModel, recognition and conversion requests go to a background task handler, and the
 * resulting text, or the raw strokes, is committed to the focused editor. Requests go out through
 * sendMessage tagged with the time of the last stroke action, replies come back through mHandler
 * to handleMessage, and replies older than the latest request time are dropped. Each input start
 * parses privateImeOptions to pick one of three client types, and the two known client types also
 * exchange private commands for re-edit, stroke commit and pen settings. Listeners added by the
 * view hear of changes through fireEvent and fireMazecEvent while the view is shown.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.zenvitec.inputmethodservice.InputMethodService;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.purchase.PurchaseManager;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.recognizer.RecognitionSegmentation;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeBlock;
import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.stroke.StrokeUtil;
import com.zenvitec.mazec.ui.HwStrokeAdapter;
import com.zenvitec.mazec.ui.HwStrokesModel;
import com.zenvitec.mazec.ui.KeyboardManager;
import com.zenvitec.mazec.ui.MazecView;
import com.zenvitec.mazec.util.LocaleUtil;
import com.zenvitec.mazec.util.MessageHandler;
import com.zenvitec.mazec.util.MessageParam;
import com.zenvitec.mazec.util.StringChecker;
import com.zenvitec.mazecapi.StrokesAndStyles;
import com.zenvitec.nt.share.NtPenStyle;
import com.sevenknowledge.common.stroke.MMJHandwriteStrokes;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Replies from the background handler reach handleMessage by way of mHandler, and KeyboardManager
 * key presses reach onKey.
 */
public class MazecIms extends InputMethodService implements MessageHandler, KeyboardManager.OnKeyboardListener {
    /**
     * Space-width choices; the default is the half-width value.
     */
    public final static int MAZEC_JP_SPACE_HALF = 0;
    public final static int MAZEC_JP_SPACE_FULL = 1;
    public final static int DEFAULT_MAZEC_JP_SPACE = MAZEC_JP_SPACE_HALF;

    /**
     * Height rank values; the default is the middle one of the three.
     */
    public final static int MAZEC_HEIGHT_LOW = 2;
    public final static int MAZEC_HEIGHT_MIDDLE = 4;
    public final static int MAZEC_HEIGHT_HIGH = 6;
    public final static int DEFAULT_MAZEC_HEIGHT_RANK = MAZEC_HEIGHT_MIDDLE;

    /**
     * Input modes as stored in MazecPreferences. The value 0 is not a mode: the client handlers
     * treat it as no request, and string2inputMode never returns it.
     */
    public final static int INPUT_MODE_STROKE = 1;
    public final static int INPUT_MODE_TEXT = 2;
    public final static int INPUT_MODE_KEYBOARD = 3;

    public final static int MAZEC_CMD_VIEW_TOUCHED = 50;
    public final static int MAZEC_CMD_REGISTER_HWR_CHAR = 23;

    /**
     * Command codes for onEvent. Each case there casts param1, and for candidate selection param2,
     * to a fixed type, so a caller passing another type gets a ClassCastException.
     */
    public final static int MAZEC_CMD_SELECT_HWR_CANDIDATE = 5;
    public final static int MAZEC_CMD_DELETE_HWR_CANDIDATES = 6;
    public final static int MAZEC_CMD_COMMIT_KEY_EVENT = 9;
    public final static int MAZEC_CMD_COMMIT_KEY_TEXT = 11;
    public final static int MAZEC_CMD_RECOGNIZE = 12;
    public final static int MAZEC_CMD_PREDICT = 13;
    public final static int MAZEC_CMD_CONVERT = 14;
    public final static int MAZEC_CMD_SET_GUIDELINES = 15;
    public final static int MAZEC_CMD_SET_HW_CAND_LETTER_SELECTION = 16;
    public final static int MAZEC_CMD_CLEAR_CNV_RESULT = 21;
    public final static int MAZEC_CMD_RERECOGNIZE = 20;

    /**
     * Client type picked by parseEditorInfo from privateImeOptions at each non-restarting input
     * start; it decides which private-command protocol is used, and CLIENT_TYPE_UNKNOWN uses none.
     */
    public final static int CLIENT_TYPE_UNKNOWN = 0;
    public final static int CLIENT_TYPE_7NOTES = 1;
    public final static int CLIENT_TYPE_NOTEANYTIME = 2;

    /**
     * Latest constructed instance. onCreateInputView and onStartInputView return early for any
     * other instance, and onDestroy sets it back to null.
     */
    private static MazecIms mSelf = null;

    private MazecPreferences mPrefs;
    protected MazecView mInputView;

    protected EditorInfo mEditorInfo = null;

    protected ArrayList<OnBackListener> mOnBackListeners;
    protected ArrayList<MazecEventListener> mMazecEventListeners;

    /**
     * Created in onCreate, so it is null only before that; onCreateInputView gives it one fresh
     * HwStrokeListenerImpl each time a view is built.
     */
    private HwStrokesModel mHwStrokesModel = null;
    /**
     * Latest recognition and conversion results; setHwrResult and setCnvResult destroy the
     * previous object when it is replaced by another.
     */
    private HwRecognitionResult mHwrResult;
    private ConvertResult mCnvResult;
    /**
     * Stroke group the client reports at its cursor, or the last group this service committed;
     * every change is announced to listeners as event 24.
     */
    private HwStrokes mRefStrokes = null;

    public boolean mShowAdv7notes;
    /**
     * True only between onStartInputView and onFinishInputView. While false, recognize,
     * rerecognize and both fire methods do nothing, and setInputMode only stores the preference.
     */
    private boolean mIsAvailable;
    /**
     * Set when the client, not the user, chose the input mode; parseEditorInfo resets it at each
     * fresh input start.
     */
    private boolean mIsInputModeChangedFromApp;

    /**
     * Display values filled in onCreate; these defaults hold until then.
     */
    public float density = 1.0f;
    public int screenSizeType = 2;
    public int screenMinSize = 320;

    /**
     * Runs before onCreate, so only plain state is set here; the stroke model, display values and
     * background handler come in onCreate. Registering as mSelf here is what lets the view
     * callbacks tell the live instance from stale ones.
     */
    public MazecIms() {
        super();

        mSelf = this;

        mInputView = null;

        mOnBackListeners = new ArrayList<OnBackListener>();
        mMazecEventListeners = new ArrayList<MazecEventListener>();

        mRacContext = null;

        mHwrResult = null;
        mCnvResult = null;

        mShowAdv7notes = true;
        mIsAvailable = false;
        mIsInputModeChangedFromApp = false;

        mPenStyles = defaultPenStyles();
        mCurPenIndex = 0;
        mBgColor = Color.WHITE;

        mPrefs = new MazecPreferences(this);
    }

    public static MazecIms getInstance() {
        return mSelf;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * The release message has to go out before the field is nulled, because sendMessage drops
     * every message while mRacContext is null. The next setLanguage that finds no context builds a
     * new one.
     */
    protected void disposeContext() {
        if (mRacContext == null) return;
        sendMessage(22, null);
        mRacContext = null;
    }

    /**
     * Client capabilities, refilled by parseImeOptionsNA or parseImeOptions on each non-restarting
     * input start.
     */
    private int mClientVer;
    private boolean mCanInputStroke;
    private boolean mUserCharFormRegisterEnabled;
    private boolean mSettingsEnabled;
    private int mClientType;

    /**
     * Only trial builds can expire. The trial counts as expired when now is earlier than the start
     * date or at or past the end date; a null date skips its half of the test, so with both dates
     * null it does not expire.
     */
    public boolean isTrialExpired() {
        if (BuildConfig.PRODUCT_TYPE != BuildOption.ProductType.TRIAL) return false;

        boolean trialExpired = false;
        Calendar now = Calendar.getInstance();

        if ((mTrialStartDate != null && mTrialStartDate.compareTo(now) > 0)
          || (mTrialEndDate != null && mTrialEndDate.compareTo(now) <= 0)) {
            trialExpired = true;
        }

        return trialExpired;
    }

    private Calendar mTrialStartDate;
    private Calendar mTrialEndDate;

    /**
     * Returns a copy, so callers cannot move the stored end date.
     */
    public Calendar getTrialEndDate() {
        return mTrialEndDate != null ? (Calendar) mTrialEndDate.clone() : null;
    }

    private String mLang;

    public String getLanguage() {
        return mLang;
    }

    public void setLanguage(String language) {
        setLanguage(language, false);
    }

    /**
     * Calls from the service pass invokedByService so a null or unavailable language is still
     * applied, as restoreLanguage needs when nothing is installed; outside callers are ignored for
     * null, unchanged or unavailable languages. The steps below then save the language, make sure
     * a recognition context exists, push the language to it and to the stroke converter, notify
     * listeners, apply any filter a client asked for, and re-run recognition.
     */
    protected void setLanguage(String language, boolean invokedByService) {

        if (!invokedByService) {
            if (language == null) return;

            String curLang = mLang;

            if (curLang != null && curLang.equals(language)) return;

            LangResouceManager langResMan = LangResouceManager.getInstance(this);
            if (!langResMan.isAvailable(language, true, true)) return;
        }

        mLang = language;
        // Auto-space follows the script: on for Latin languages, off for the rest, since
        // setEnableAutoSpace forces it off for non-Latin languages.
        mIsLatinLang = LocaleUtil.isLatinLanguage(mLang);
        setEnableAutoSpace(mIsLatinLang);
        if (mLang != null && !mLang.equals(mPrefs.getInputLanguage())) {
            mPrefs.setInputLanguage(mLang);
        }

        // The context is made once and then reused across language changes; only disposeContext
        // clears it. Its first configuration reads the kanji mode and school year from the
        // preferences at this moment.
        if (mRacContext == null && mLang != null) {
            BackgroundTaskHandler backTaskHandler = BackgroundTaskHandler.getHandler();
            MessageParam.ContextConfig cfg = new MessageParam.ContextConfig(mLang, mPrefs.getKanjiRecognitionMode(), mPrefs.getSchoolYear());
            mRacContext = backTaskHandler.createContext(null, cfg);
        }
        if (mRacContext != null) {
            // The language goes to the existing context first, and the editor-dependent conversion
            // flags are re-sent after it.
            sendMessage(58, mLang);
            setupRACContextForEditorInfo();
        }
        if (null != mStrokes2Text) {
            mStrokes2Text.setLanguage(mLang);
        }

        // The shooter reads mLang and mIsLatinLang when fired, so one lazily made instance serves
        // every later change.
        if (mLangChangedEventShooter == null) {
            mLangChangedEventShooter = new EventShooter() {
                @Override
                public void shoot(MazecEventListener listener) {
                    listener.onLanguageChanged(MazecIms.this, mLang, mIsLatinLang);
                }
            };
        }

        // A filter stored by the ime-option parsers is applied here. Setting the stored value to 0
        // first keeps setRecognizeFilter from seeing it as unchanged and returning early; for
        // example a stored 8 becomes 0 and then 8 again, which sends the filter message and
        // re-runs recognition if the view is up.
        int filter = mPrefs.getFilter(mLang);
        if (filter != 0) {
            mPrefs.setFilter(mLang, 0, false);
            setRecognizeFilter(filter);
        }

        // Initialisation du séparateur des blocks de mots
        if (MazecConfig.isSegmentationMarkerAvailable(mLang)) {
            // The segmentation object holds split and join markers that getRecognitionParam sends
            // with each request; a language change replaces it, so earlier markers are gone.
            mRecogSegmentation = new RecognitionSegmentation();
        } else {
            mRecogSegmentation = null;
        }

        fireEvent(this, mLangChangedEventShooter);

        // Re-runs recognition of the current strokes with the new language; it does nothing while
        // the view is not shown.
        rerecognize(0);
    }

    private boolean mIsLatinLang;

    public boolean isLatinLang() { return mIsLatinLang; }

    private boolean mEnableAutoSpace = false;

    /**
     * The flag can only be true for a Latin language; for example a non-Latin language with flag
     * true still leaves auto-space off.
     */
    public void setEnableAutoSpace(boolean flag) {
        if (!mIsLatinLang) {
            mEnableAutoSpace = false;
        } else {
            mEnableAutoSpace = flag;
        }
    }

    public boolean isEnableAutoSpace() { return mEnableAutoSpace; }

    /**
     * The start date comes from the last-modified time of an install marker file, created on first
     * run and stamped with the current time, so it persists across restarts. The end date is
     * derived from it; any failure is logged and leaves the unset dates null.
     */
    private void initTrialPeriod() {
        if (mTrialStartDate != null && mTrialEndDate != null) return;

        try {
            long lastModifiedTime;

            // set trial start time
            if (mTrialStartDate == null) {
                lastModifiedTime = System.currentTimeMillis();
                File installFile = MazecConfig.getInstallFile(this);
                if (installFile.exists()) {
                    lastModifiedTime = installFile.lastModified();
                } else {
                    installFile.createNewFile();
                    installFile.setLastModified(lastModifiedTime);
                }
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(lastModifiedTime);
                mTrialStartDate = c;
            }

            // set trial end time
            if (mTrialEndDate == null) {
                // The end is midnight of the start day moved forward, with the start's
                // milliseconds kept. If the start lies in the first second of its day, that
                // midnight value equals it and 10 days are added; otherwise 11. For example a
                // start at 14:30 on day D gives an end at the beginning of day D+11, so all of day
                // D+10 is still in the trial.
                Calendar c = Calendar.getInstance();
                Long startTime = mTrialStartDate.getTimeInMillis();
                c.setTimeInMillis(startTime);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set (Calendar.MINUTE, 0);
                c.set (Calendar.SECOND, 0);
                if (c.getTimeInMillis() >= startTime) {
                    c.add (Calendar.DAY_OF_MONTH, 10);
                } else {
                    c.add (Calendar.DAY_OF_MONTH, 11);
                }
                mTrialEndDate = c;
            }
        } catch (Exception e) {
            Log.w("Mazec", "initTrialPeriod() failed");
            e.printStackTrace();
        }
    }

    private String mLangDicDir;

    @Override
    public void onCreate() {
        super.onCreate();

        // Dictionary directory resolved once; getLangDicDir returns this path.
        mLangDicDir = MazecConfig.getLanguageBaseDirectory(this).getAbsolutePath();

        LangResouceManager langResMan = LangResouceManager.getInstance(this);
        // Language resources are checked before the trial and language setup below read them.
        langResMan.checkInitialLanguages();

        initTrialPeriod();

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        // Density and the screen size class are read once at creation; onConfigurationChanged does
        // not refresh them.
        density = dm.density;

        Configuration configuration = getResources().getConfiguration();

        screenSizeType = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // Smaller of the display's pixel width and height, so the value is the same in portrait
        // and landscape.
        screenMinSize = Math.min(display.getWidth(), display.getHeight());

        // init model
        mHwStrokesModel = new HwStrokesModel();

        // launch handler thread
        BackgroundTaskHandler.startHandler(this, "handwriting recognition and conversion handler", mHandler);

        // The handler was started just above with mHandler as the reply target; this message hands
        // it the service. restoreLanguage below needs the handler running, because setLanguage
        // creates the recognition context through it.
        BackgroundTaskHandler backTaskHandler = BackgroundTaskHandler.getHandler();
        backTaskHandler.sendMessage(
                backTaskHandler.obtainMessage(11, new MessageParam(null, null, this)));

        // Preferences must be loaded before the language, whose saved value is read from them.
        restorePrefs();
        restoreLanguage(mPrefs.getInputLanguage());
    }

    /**
     * Recognition context on the background handler; while null, sendMessage drops every message.
     */
    private RACContext mRacContext = null;

    public Handler getHandler() {
        return mHandler;
    }

    public View getInputView() { return mInputView; }

    public int getClientType() {
        return mClientType;
    }

    public boolean canInputStroke() {
        return mCanInputStroke;
    }

    public boolean isUserCharFormRegisterEnabled() {
        return mUserCharFormRegisterEnabled;
    }

    public boolean isSettingsEnabled() { return mSettingsEnabled; }

    private boolean mIsLandscapeMode = false;

    public boolean isLandscapeMode() {
        return mIsLandscapeMode;
    }

    /**
     * True for text-class fields with the password or visible-password variation; other classes,
     * such as number passwords, return false.
     */
    public static boolean isInputPassword(EditorInfo editorInfo) {
        if (editorInfo == null) return false;

        int inputType = editorInfo.inputType;

        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT) {
            int fieldType = (inputType & InputType.TYPE_MASK_VARIATION);
            if (fieldType == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                return true;
            } else if (fieldType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                return true;
            }
        }

        return false;
    }

    /**
     * On builds for the vendor checked here this always returns false. Otherwise number, phone and
     * date-time classes, and text fields for passwords, URIs or e-mail addresses, count as
     * alphanumeric, and parseEditorInfo then forces keyboard mode for them.
     */
    public static boolean isInputAlphaNum(EditorInfo editorInfo) {
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG)
            return false;

        if (editorInfo == null) return false;

        int inputType = editorInfo.inputType;

        switch (InputType.TYPE_MASK_CLASS & inputType) {
        case InputType.TYPE_CLASS_NUMBER:
        case InputType.TYPE_CLASS_PHONE:
        case InputType.TYPE_CLASS_DATETIME:
            return true;
        case InputType.TYPE_CLASS_TEXT:
            int fieldType = (inputType & InputType.TYPE_MASK_VARIATION);

            if (fieldType == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                return true;
            } else if (fieldType == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                return true;
            } else if (fieldType == InputType.TYPE_TEXT_VARIATION_URI) {
                return true;
            } else if (fieldType == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * Only builds for the vendor checked here look at this exact private option string; editorInfo
     * must not be null.
     */
    public static boolean isInputDateTime(EditorInfo editorInfo) {
        if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG)
            return false;

        String imeOptions = editorInfo.privateImeOptions;
        if (( null != imeOptions ) && imeOptions.equals("inputType=YearDateTime_edittext")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Besides the exact private option string, the device's default language must be English.
     */
    public static boolean isInputMonth(EditorInfo editorInfo) {
        if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG)
            return false;

        String imeOptions = editorInfo.privateImeOptions;
        String lang = Locale.getDefault().getLanguage();
        if ((null != imeOptions) && imeOptions.equals("inputType=month_edittext")) {
            if (Locale.ENGLISH.toString().equals(lang)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Re-edit mode; while true, getInputMode reads a separate preference slot.
     */
    private boolean mInReedit = false;

    public boolean isInReedit() {
        return mInReedit;
    }

    /**
     * Entering re-edit sets the re-edit slot to text mode, or stroke mode on an expired trial,
     * before comparing, so the change is measured against the normal-slot mode. Leaving re-edit
     * clears the strokes being edited. With no language set the call is ignored.
     */
    private void setReeditMode(boolean flag) {
        if (getLanguage() == null)
            return; // Language is not set.
        if (mInReedit != flag) {
            int curInputMode = getInputMode();
            mInReedit = flag;
            if (mInReedit) {
                if ( (BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL) && isTrialExpired()) {
                    mPrefs.setInputModeInReedit(INPUT_MODE_STROKE);
                } else {
                    mPrefs.setInputModeInReedit(INPUT_MODE_TEXT);
                }
            }
            int newInputMode = getInputMode();
            boolean changed = curInputMode != newInputMode;
            // Passing false keeps onInputModeChanged from redrawing the view; onReeditModeChanged
            // does that next in both cases.
            if (changed) onInputModeChanged(newInputMode, false);
            onReeditModeChanged();
            if (!flag) {
                mHwStrokesModel.clear();
            }
        }
    }

    private void onReeditModeChanged()
    {
        mInputView.onUIModeChanged(this);
    }

    public int getInputMode() {
        return mInReedit ? mPrefs.getInputModeInReedit() : mPrefs.getInputMode();
    }

    /**
     * Checks run in order: unchanged mode, view not shown (preference only), expired trial (alert
     * only), then the mode's own requirement. Passing them ends any learning sequence and moves
     * the stroke action time forward.
     */
    public void setInputMode(int inputMode) {
        if (getInputMode() == inputMode) {
            return;
        }

        // Before the view is shown there is no UI to update, so only the stored mode changes and
        // the next onStartInputView applies it.
        if (!mIsAvailable) {
            mPrefs.setInputMode(inputMode);
            return;
        }

        // Trial Version
        if (isTrialExpired()) {
            // Show expired alarm
            mInputView.showTrialExpiredAlert();
            return;
        }

        switch(inputMode) {
        case INPUT_MODE_STROKE:
            if (!mCanInputStroke) return;
            break;
        case INPUT_MODE_TEXT:
            if (getLanguage() == null)  return; // Language is not set.
            break;
        }

        breakSequence();

        // Recognition replies carry the stroke action time of their request; moving it forward
        // here makes handleHwRecognized ignore results of requests sent before the switch.
        mHwStrokesModel.updateLastStrokeRelatedActionTime();

        if (isInReedit()) {
            // Keyboard mode is refused in re-edit, after breakSequence has already run.
            if (inputMode == INPUT_MODE_KEYBOARD) return; // not supported.
            mPrefs.setInputModeInReedit(inputMode);
        } else {
            mPrefs.setInputMode(inputMode);
        }
        onInputModeChanged(inputMode, true);

        if (inputMode == INPUT_MODE_TEXT) {
            // Entering text mode starts recognition of any strokes already drawn.
            recognize(0);
        }
    }

    // Background Color
    private int mBgColor;

    public int getBackgroundColor() {
        return mBgColor;
    }

    public HwStrokesModel getHwStrokesModel() {
        return mHwStrokesModel;
    }

    public HwRecognitionResult getHwrResult() {
        return mHwrResult;
    }

    public ConvertResult getCnvResult() {
        return mCnvResult;
    }

    public HwStrokes getRefStrokes() {
        return mRefStrokes;
    }

    public boolean hasComposingText() {
        return mComposingText != null && mComposingText.length() > 0;
    }

    public EditorInfo getEditorInfo() { return mEditorInfo; }

    public MazecPreferences getPrefs() {
        return mPrefs;
    }

    /**
     * The context is dropped so that the next setLanguage that finds none builds it from the new
     * preferences.
     */
    public void resetPrefs(MazecPreferences prefs) {
        mPrefs = prefs;
        disposeContext();
    }

    /**
     * Disposing the context and clearing the strokes leaves no recognition state built from the
     * old data.
     */
    public void resetUserData() {
        disposeContext();
        clearStrokes();
    }

    // Pen Style
    private List<NtPenStyle> mPenStyles;
    /**
     * Index into mPenStyles; getCurrentPenStyle returns null when it is out of range.
     */
    private int mCurPenIndex;

    public NtPenStyle getCurrentPenStyle() {
        if (mPenStyles == null
                || mCurPenIndex < 0
                || mCurPenIndex >= mPenStyles.size()) {
            return null;
        }
        return mPenStyles.get(mCurPenIndex);
    }

    public List<NtPenStyle> getPenStyles() {
        return mPenStyles;
    }

    public int getCurrentPenIndex() {
        return mCurPenIndex;
    }

    /**
     * Out-of-range indexes are ignored. For CLIENT_TYPE_NOTEANYTIME clients a new index is
     * reported as a property change, while picking the current pen again asks the client to edit
     * that pen's style.
     */
    public void setCurrentPenIndex(int nextPenIndex) {
        if (mPenStyles == null
                || nextPenIndex < 0
                || nextPenIndex >= mPenStyles.size())
            return;

        boolean changed = mCurPenIndex != nextPenIndex;
        if (changed) {
            mCurPenIndex = nextPenIndex;
            if (mInputView != null) {
                mInputView.onPenStyleChanged(mPenStyles, nextPenIndex);
            }
        }

        if (mClientType == CLIENT_TYPE_NOTEANYTIME) {
            Bundle param = new Bundle();
            param.putInt("cur_pen_index", nextPenIndex);
            if (changed) {
                performPrivateCommand("com.zenvitec.mazecapi.client_notify.properties_changed", param);
            } else {
                performPrivateCommand("com.zenvitec.mazecapi.client_action.edit_pen_style", param);
            }
        }
    }

    /**
     * Only the live instance builds a view. The old view is told it is being replaced and all
     * listeners are dropped, then the model gets exactly one new stroke listener before initView
     * runs, so listeners added there are kept.
     */
    @Override
    public View onCreateInputView() {
        if (mSelf != this) return null;

        if (mInputView != null) {
            mInputView.replacing();
            mInputView = null;
        }

        clearMazecEventListener();
        clearOnBackListeners();
        mHwStrokesModel.clearListeners();
        mHwStrokesModel.addListener(new HwStrokeListenerImpl());

        mInputView = (MazecView) getLayoutInflater().inflate(
                RHelper.getResource(getViewResId()), null);
        mInputView.initView(this);
        return mInputView;
    }

    /**
     * On non-vendor tablet builds the visible area's top is set to the content top, so the window
     * area above the content is not counted as visible.
     */
    @Override
    public void onComputeInsets(android.inputmethodservice.InputMethodService.Insets outInsets) {
        super.onComputeInsets(outInsets);

        if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG &&
            BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET)
        {
            outInsets.visibleTopInsets = outInsets.contentTopInsets;
        }
    }

    /**
     * Reloads preferences, then sets the implicit recognition learning limit for ja_JP: reset when
     * learning is enabled, 0 when it is disabled.
     */
    protected void restorePrefs() {
        mPrefs.load();
        if (mPrefs.isLearnRecognitionEnabled()) {
            MazecConfig.resetRecognitionImplicitLearningLimit("ja_JP");
        } else {
            MazecConfig.setRecognitionImplicitLearningLimit("ja_JP", 0);
        }
    }

    /**
     * Falls back to the first available language when the saved one is missing or unavailable.
     * With none installed it starts the initial language check, still applies a null language
     * through the service path, and returns false.
     */
    protected boolean restoreLanguage(String language) {
        LangResouceManager langResMan = LangResouceManager.getInstance(this);
        if (language != null && !langResMan.isAvailable(language, true, true)) {
            language = null;
        }

        boolean isAvailable = true;

        if (language == null) {
            List<String> langs = langResMan.getAvailableLanguages(true, true);
            if (langs.size() > 0) {
                language = langs.get(0);
            } else {
                langResMan.checkInitialLanguages();
                isAvailable = false;
            }
        }

        setLanguage(language, true);

        return isAvailable;
    }

    /**
     * Only acts when the named language is the current one and a context exists: the context and
     * the stroke converter get no language, while mLang keeps its value. Returns whether that
     * happened.
     */
    public boolean freeLanguageResource(String language) {
        if (mLang != null && mLang.equals(language) && mRacContext != null) {
            sendMessage(58, null);
            if (mStrokes2Text != null) {
                mStrokes2Text.setLanguage(null);
            }
            return true;
        }
        return false;
    }

    /**
     * Posted to mHandler so it runs later on that handler's thread; it re-applies the current
     * language through the service path, which also works when mLang is null.
     */
    public void reloadLanguageResource() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                restoreLanguage(mLang);
            }
        });
    }

    /**
     * Package of the editor last shown, plus the strokes and package saved on switching into the
     * package named in onStartInputView, so they can be restored on the way back.
     */
    private String mEditingPackageName = "";
    private String mLastEditingPackageName = "";
    private List<HwStrokes> mLastEditingSrokesList = null;

    /**
     * All client capabilities are reset to the unknown-client defaults before parsing, so a field
     * without private options gets no client protocol and a white background.
     */
    private void parseEditorInfo(EditorInfo editorInfo) {
        // Fields classed as alphanumeric, date-time or month switch the stored mode to keyboard
        // first; a client's input_mode option parsed below can still override it.
        if (isInputAlphaNum(editorInfo) || isInputDateTime(editorInfo) || isInputMonth(editorInfo))
            mPrefs.setInputMode(INPUT_MODE_KEYBOARD, false);

        mClientType = CLIENT_TYPE_UNKNOWN;
        mCanInputStroke = false;
        mUserCharFormRegisterEnabled = true;
        mSettingsEnabled = true;
        mIsInputModeChangedFromApp = false;
        setBackgroundColor(Color.WHITE);
        if (editorInfo.privateImeOptions == null)
            return;

        int apiLevel = 3;

        String privateImeOptions = editorInfo.privateImeOptions;
        Map<String, String> params = null;
        // The first client type is recognised by an exact 28-character prefix that must end the
        // string or be followed by '&'; its options are then read from the whole string by
        // parseImeOptions.
        boolean is7notes = privateImeOptions.startsWith("com.sevenknowledge.mazec=0.8")
                && (privateImeOptions.length() == 28
                        || privateImeOptions.charAt(28) == '&');
        if (is7notes) {
            mClientType = CLIENT_TYPE_7NOTES;
            apiLevel = 0;
        } else {
            // For other clients, everything after the first '?' is a query of key=value pairs
            // joined by '&'. For example, "com.zenvitec.mazecapi?input_mode=text&filter=kanji"
            // gives the prefix "com.zenvitec.mazecapi" and two params.
            int qpos = privateImeOptions.indexOf('?');
            if (qpos >= 0) {
                String query_str = privateImeOptions.substring(qpos + 1);
                privateImeOptions = privateImeOptions.substring(0, qpos);
                if (query_str.length() > 0) {
                    params = new HashMap<String, String>();
                    String params_str[] = query_str.split("&");
                    for (String param_str : params_str) {
                        String arr[] = param_str.split("=");
                        if (arr.length == 2) params.put(arr[0], arr[1]);
                    }
                }
                // Three prefixes select the CLIENT_TYPE_NOTEANYTIME protocol at API levels 1, 2
                // and 3, the last one only when no apptype parameter is given. Anything else is an
                // unknown client at level 0.
                if (privateImeOptions.equals("com.zenvitec.mazecapi")) {
                    mClientType = CLIENT_TYPE_NOTEANYTIME;
                    apiLevel = 1;
                } else if (privateImeOptions.equals("com.zenvitec.mazec-api")) {
                    mClientType = CLIENT_TYPE_NOTEANYTIME;
                    apiLevel = 2;
                } else if (privateImeOptions.equals("com.zenvitec.mazec-api3")) {
                    String apptype = params != null ? params.get("apptype") : null;
                    if (apptype == null || "".equals(apptype)) {
                        mClientType = CLIENT_TYPE_NOTEANYTIME;
                    } else {
                        apiLevel = 0;
                    }
                } else {
                    apiLevel = 0;
                }
            } else {
                apiLevel = 0;
            }
        }
        // Unknown clients also go to parseImeOptions, which only sets the no-stroke defaults for
        // them.
        if (mClientType == CLIENT_TYPE_NOTEANYTIME) {
            parseImeOptionsNA(params, apiLevel);
        } else {
            parseImeOptions(privateImeOptions);
        }
    }

    /**
     * Stroke input is allowed unless the client turns it off. Options that fail to parse are
     * skipped one by one; version, char-form registration and settings options are read only from
     * API level 2 on.
     */
    private void parseImeOptionsNA(Map<String, String> params, int apiLevel) {
        mClientVer = 1;
        Integer inputMode = null;
        String val;

        mCanInputStroke = true;
        if (params == null || params.size() <= 0) return;

        if ((val = params.get("stroke_input")) != null)
            mCanInputStroke = Boolean.valueOf(val);

        if ((val = params.get("input_mode")) != null) {
            try {
                inputMode = string2inputMode(val);
            } catch (IllegalArgumentException e) {
            }
        }

        // The filter is stored without the notifications setRecognizeFilter sends;
        // getRecognitionParam reads it at once, and the next setLanguage announces it.
        if ((val = params.get("filter")) != null) {
            try {
                int filter = string2filter(val);
                mPrefs.setFilter(mLang, filter, false);
            } catch (IllegalArgumentException e) {
            }
        }

        if ((val = params.get("acs")) != null) {
            mPrefs.setAutoCommitEnabled(Boolean.valueOf(val), false);
        }

        if ((val = params.get("acs_delay")) != null) {
            try {
                int msec = Integer.valueOf(val);
                if (msec >= 0) mPrefs.setAutoCommitDelay(msec, false);
            } catch (NumberFormatException e) {
            }
        }

        // Versions 1 to 3 are taken as given; a version above 3 sets mClientVer to 0 and turns
        // stroke input off, and onStartInput then downgrades the client to CLIENT_TYPE_UNKNOWN.
        // Values below 1 are ignored.
        if (apiLevel >= 2) {
            if ((val = params.get("ver")) != null) {
                try {
                    int ver = Integer.valueOf(val);
                    if (ver >= 1) {
                        if (ver <= 3) {
                            mClientVer = ver;
                        } else {
                            mClientVer = 0; // New features are disabled.
                            mCanInputStroke = false;
                        }
                    }
                } catch (NumberFormatException e) {
                }
            }
            if ((val = params.get("user_char_form_register")) != null) {
                mUserCharFormRegisterEnabled = Boolean.valueOf(val);
            }
            if ((val = params.get("settings")) != null) {
                mSettingsEnabled = Boolean.valueOf(val);
            }
        }

        // Stroke mode falls through to the shared store only when stroke input is allowed;
        // otherwise it breaks and the stored mode stays. Mode 0 and unknown values change nothing.
        if (inputMode != null) {
            switch (inputMode.intValue()) {
            case INPUT_MODE_STROKE:
                if (!mCanInputStroke) break;
            case INPUT_MODE_TEXT:
            case INPUT_MODE_KEYBOARD:
                mPrefs.setInputMode(inputMode, false);
                mIsInputModeChangedFromApp = true;
                break;
            case 0:
                break;
            }
        }
    }

    /**
     * Throws IllegalArgumentException for any other word; callers catch it and skip the option.
     */
    public int string2inputMode(String value) {
        int inputMode = 0;
        if (value.equals("stroke")) {
            inputMode = INPUT_MODE_STROKE;
        } else if (value.equals("text")) {
            inputMode = INPUT_MODE_TEXT;
        } else if (value.equals("keyboard")) {
            inputMode = INPUT_MODE_KEYBOARD;
        } else {
            throw new IllegalArgumentException("!!!INVALID INPUT MODE!!!");
        }
        return inputMode;
    }

    /**
     * Reverse of string2inputMode; it throws for anything but the three modes, so
     * onInputModeChanged must only be passed those.
     */
    public String inputMode2string(int value) {
        String inputMode = null;
        switch (value) {
            case INPUT_MODE_STROKE:
                inputMode = "stroke";
                break;
            case INPUT_MODE_TEXT:
                inputMode = "text";
                break;
            case INPUT_MODE_KEYBOARD:
                inputMode = "keyboard";
                break;
            default:
                throw new IllegalArgumentException("!!!INVALID INPUT MODE!!!");
        }

        return inputMode;
    }

    /**
     * Maps filter words to the numbers stored in the preferences; for example "kanji" gives 8, and
     * "all" gives 0, the value setLanguage treats as nothing to apply. Unknown words throw.
     */
    public int string2filter(String value) {
        int filter = 0;

        if (value.equals("all")) {
            filter = 0;
        } else if (value.equals("kanji")) {
            filter = 8;
        } else if (value.equals("hiragana")) {
            filter = 1;
        } else if (value.equals("katakana")) {
            filter = 2;
        } else if (value.equals("alpha")) {
            filter = 3;
        } else if (value.equals("uppercase")) {
            filter = 9;
        } else if (value.equals("lowercase")) {
            filter = 10;
        } else if (value.equals("number")) {
            filter = 4;
        } else if (value.equals("alnum")) {
            filter = 11;
        } else if (value.equals("symbol")) {
            filter = 7;
        } else {
            throw new IllegalArgumentException("!!!INVALID FILTER!!!");
        }
        return filter;
    }

    /**
     * Only CLIENT_TYPE_7NOTES gets options parsed, and only it may input strokes. The whole string
     * is split on '&' and then '=', so the leading prefix element has an unknown key and is
     * skipped; for example "prefix&input_mode=2&filter=8" stores text mode and filter 8.
     */
    private void parseImeOptions(String privateImeOptions) {
        mClientVer = 0;
        mCanInputStroke = mClientType == CLIENT_TYPE_7NOTES;
        if (privateImeOptions == null || mClientType != CLIENT_TYPE_7NOTES) return;

        String[] params = privateImeOptions.split("&");
        for (String param : params) {
            String[] kv = param.split("=");
            if (kv.length != 2) continue;
            if ("input_mode".equals(kv[0])) {
                try {
                    int inputMode = Integer.parseInt(kv[1]);
                    switch (inputMode) {
                    case INPUT_MODE_STROKE:
                        if (!mCanInputStroke) break;
                    case INPUT_MODE_TEXT:
                    case INPUT_MODE_KEYBOARD:
                        mPrefs.setInputMode(inputMode, false);
                        mIsInputModeChangedFromApp = true;
                        break;
                    case 0:
                        break;
                    }
                } catch (NumberFormatException e) {// ignore
                }
            } else if ("filter".equals(kv[0])) {
                try {
                    // Only filter numbers that getFilterFromApp accepts are stored; for example 9
                    // maps to -1 and is dropped.
                    int filter = getFilterFromApp(Integer.parseInt(kv[1]));
                    if(filter >= 0) mPrefs.setFilter(mLang, filter, false);
                } catch (NumberFormatException e) {// ignore
                }
            } else if (mCanInputStroke) {
                if ("acs".equals(kv[0])) {
                    mPrefs.setAutoCommitEnabled((kv[1].equals("1")), false);
                } else if ("acs_delay".equals(kv[0])) {
                    try {
                        int msec = Integer.parseInt(kv[1]);
                        if (msec >= 0) mPrefs.setAutoCommitDelay(msec, false);
                    } catch (NumberFormatException e) {// ignore
                    }
                }
            }
        }
    }

    /**
     * A restart keeps the client setup; a fresh start reloads preferences and language, re-parses
     * the editor options and drops strokes whose pen type the new client is checked against in
     * hasIncompatibleStroke.
     */
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        if (!restarting) {
            restorePrefs();

            restoreLanguage(mPrefs.getInputLanguage());

            parseEditorInfo(attribute);

            if (hasIncompatibleStroke(mClientType, canInputStroke())) {
                mHwStrokesModel.clear();
                mRefStrokes = null;
            }
        }

        mEditorInfo = attribute;

        // A pending mush request from this package is answered by the delayed committer2, which
        // replaces both pending committers.
        String mushRequestPkg = mMushRequestPkg;

        if (mushRequestPkg != null && mushRequestPkg.equals(mEditorInfo.packageName)) {
            mHandler.removeCallbacks(mMushResultCommitter);
            mHandler.removeCallbacks(mMushResultCommitter2);
            mHandler.postDelayed(mMushResultCommitter2, 300);
        }

        // Each client type is told about the start in its own protocol. CLIENT_TYPE_NOTEANYTIME is
        // told which features it gets; for example mClientVer 1 with a language gives
        // support_reedit true and support_stroke2text false.
        switch (mClientType) {
        case CLIENT_TYPE_7NOTES:
            commitPrivateCommand("com.sevenknowledge.mazec.action.reedit_supported", Boolean.TRUE);
            break;
        case CLIENT_TYPE_NOTEANYTIME:
            String lang = getLanguage();
            Bundle param = new Bundle();
            param.putInt("ver", 3);
            // notify reediting setting.
            param.putBoolean("support_reedit", (mClientVer >= 1 && lang != null));

            // notify convert strokes setting.
            param.putBoolean("support_stroke2text", (mClientVer >= 2 && lang != null));

            performPrivateCommand("com.zenvitec.mazecapi.client_notify.input_start", param);
            // A client version of 0 is reported first and only then downgraded to unknown, so
            // later calls use no client protocol.
            if (mClientVer <= 0) mClientType = CLIENT_TYPE_UNKNOWN; // New features are disabled.
            break;
        case CLIENT_TYPE_UNKNOWN:
            // finish reedit mode
            mInReedit = false;
            break;
        }

        super.onStartInput(attribute, restarting);
    }

    @Override
    public void onFinishInput() {
        if (mStrokes2Text != null) {
            mStrokes2Text.dispose();
            mStrokes2Text = null;
        }
        if (mClientType == CLIENT_TYPE_NOTEANYTIME) {
            performPrivateCommand("com.zenvitec.mazecapi.client_notify.input_finish", null);
        }
        super.onFinishInput();
    }

    /**
     * Checks the stored mode against the current client and trial and corrects it before anything
     * reads it. The corrections chain: a stroke mode without stroke input becomes text, text on an
     * expired trial becomes keyboard, and with no language the mode is stroke if allowed, else
     * keyboard.
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        if (mSelf != this || mInputView == null) return;

        int originalMode = mPrefs.getInputMode();
        int fixedMode = originalMode;
        if (!mCanInputStroke && originalMode == INPUT_MODE_STROKE) {
            fixedMode = INPUT_MODE_TEXT;
        }
        if ((BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL) && isTrialExpired()
            && fixedMode == INPUT_MODE_TEXT) {
            fixedMode = INPUT_MODE_KEYBOARD;
        }
        if (getLanguage() == null) {
            fixedMode = mCanInputStroke ? INPUT_MODE_STROKE : INPUT_MODE_KEYBOARD;
        }
        if (originalMode != fixedMode) {
            mPrefs.setInputMode(fixedMode, false);
        }
        // reset variables
        mCurCursor = -1;
        // The cursor stays unknown until the next onUpdateSelection, and any auto-inserted space
        // from the previous field is forgotten.
        forgetAutoInsertedSpace();
        breakSequence();

        mEditorInfo = attribute;
        // A mush result waiting for this package is committed now, so the delayed committers are
        // no longer needed.
        if (reflectMushResult(mEditorInfo.packageName)) {
            mHandler.removeCallbacks(mMushResultCommitter);
            mHandler.removeCallbacks(mMushResultCommitter2);
        }

        Configuration config = getResources().getConfiguration();
        mIsLandscapeMode = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Fullscreen is re-evaluated in landscape only when the current state differs from the
        // preference.
        if (mIsLandscapeMode && isFullscreenMode() != mPrefs.fullscreenEnabled) {
            updateFullscreenMode();
        }

        // Conversion flags are re-sent because password status depends on the new editor.
        setupRACContextForEditorInfo();

        int inputMode = getInputMode();
        // Reported as a user change so the view redraws for the new field.
        onInputModeChanged(inputMode, true);

        // Switching to another editor package ends re-edit and clears the strokes. Strokes are
        // saved on switching into "com.zenvitec.mazectrial" and restored on returning to the
        // package used before it.
        if (!mEditingPackageName.equals(mEditorInfo.packageName)) {
            // getStrokesList must run before the clear below, because it reads the model's current
            // strokes.
            if ("com.zenvitec.mazectrial".equals(mEditorInfo.packageName)) {
                mLastEditingPackageName = mEditingPackageName;
                if (mHwStrokesModel.hasStrokes()) {
                    mLastEditingSrokesList = getStrokesList();
                } else {
                    mLastEditingSrokesList = null;
                }
            }
            setReeditMode(false);
            mHwStrokesModel.clear();
            mEditingPackageName = mEditorInfo.packageName;
            if (mEditingPackageName.equals(mLastEditingPackageName)) {
                mLastEditingPackageName = "";
                if (mLastEditingSrokesList != null) {
                    // Restoring uses the same path as a client set_strokes command, which also
                    // drops stale results.
                    onAppPrivateActionSetStrokes(mLastEditingSrokesList);
                    mLastEditingSrokesList = null;
                }
            }
        }

        // Unknown clients have no handler for private commands, so any reference group is dropped.
        if (mClientType == CLIENT_TYPE_UNKNOWN) {
            mRefStrokes = null;
        }

        mInputView.starting(this);

        // From here on recognition requests and listener events are allowed.
        mIsAvailable = true;

        if (mClientType == CLIENT_TYPE_7NOTES) {
            commitPrivateCommand("com.sevenknowledge.mazec.action.reedit_supported", Boolean.TRUE);
            commitPrivateCommand("com.sevenknowledge.mazec.action.mazec_start", null);
        }

        super.onStartInputView(attribute, restarting);

        // Strokes kept in text mode are recognised straight away with message 53, the code
        // sendMessage treats as a recognition request.
        if (getInputMode() == INPUT_MODE_TEXT && mHwStrokesModel.hasStrokes()) {
            sendMessage(53, getRecognitionParam());
        }
    }

    private void setupRACContextForEditorInfo() {
        if (mRacContext == null) return;
        boolean conversionLearningEnabled = mPrefs.isLearnConversionEnabled();
        boolean conversionEnabled = mPrefs.getConversionMode() == MazecPreferences.CONVERSION_MODE_DEFAULT;
        // Password fields never feed conversion learning or conversion, whatever the preferences
        // say. Conversion mode 0 enables conversion otherwise.
        if (isInputPassword(mEditorInfo)) {
            conversionLearningEnabled = false;
            conversionEnabled = false;
        }
        // The three messages go in this order once the context exists.
        sendMessage(109, null);
        sendMessage(110, conversionLearningEnabled);
        sendMessage(111, conversionEnabled);
    }

    /**
     * Clears per-field state: the cursor, auto-space memory, composing text and the strokes behind
     * it, pending requests and results. mIsAvailable goes false only after the results are
     * cleared, so listeners still hear of that.
     */
    @Override
    public void onFinishInputView(boolean finishingInput) {
        mCurCursor = -1;
        forgetAutoInsertedSpace();

        // Strokes are reset only when they had produced composing text.
        if (hasComposingText()) {
            mComposingText.clear();
            mHwStrokesModel.setStrokes(null);
        }

        cancelRecognition();
        cancelConversion();

        setHwrResult(null);
        setCnvResult(null);

        if (mClientType == CLIENT_TYPE_7NOTES) {
            commitPrivateCommand("com.sevenknowledge.mazec.action.mazec_finish", null);
        }

        if (mInputView != null) {
            mInputView.closing();
        }
        mIsAvailable = false;

        super.onFinishInputView(finishingInput);
    }

    @Override
    public void hideWindow() {
        super.hideWindow();
    }

    /**
     * Cursor position from the last onUpdateSelection, -1 when unknown.
     */
    private int mCurCursor = -1;
    /**
     * Auto-space memory: the text of the last commit, including any space added, and whether a
     * space was added; forgetAutoInsertedSpace resets all three.
     */
    private int mPrevCommitAfterCursor = -1;
    private String mPrevCommitText = "";
    private boolean mPrevAutoSpace = false;

    /**
     * Composing text shown in the editor, made lazily by setComposingText together with its two
     * styling spans.
     */
    private SpannableStringBuilder mComposingText = null;
    private CharacterStyle mComposingStyleBg = null;
    private CharacterStyle mComposingStyleFg = null;
    private int mComposingTextChangedLength = 0;

    /**
     * When the editor reports a composing region and this service has composing text, a cursor
     * away from the region's end gets the text set again so the cursor returns after it. When the
     * editor reports no region but this service still holds composing text, the editor has dropped
     * it and the strokes behind it are cleared.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);

        if (candidatesStart >= 0 || candidatesEnd >= 0) {
            if (mComposingText != null && mComposingText.length() > 0) {
                if (newSelStart != candidatesEnd
                        || newSelEnd != candidatesEnd) {
                    InputConnection ic = getCurrentInputConnection();
                    if (ic != null) {
                        ic.setComposingText(mComposingText, 1);
                    }
                }
            }
        } else if (hasComposingText()) {
            clearStrokes();
        }

        // The cursor is the smaller end of the selection; moving it away from the spot after the
        // last commit makes the auto-space there no longer removable.
        int curCursor = newSelStart <= newSelEnd ? newSelStart : newSelEnd;
        mCurCursor = curCursor;
        if (mPrevCommitAfterCursor >= 0 && curCursor != mPrevCommitAfterCursor) {
            forgetAutoInsertedSpace();
        }
        MazecView v = mInputView;
        if (v != null) {
            v.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd);
        }
    }

    /**
     * Composing text is emptied in the editor and locally before the configuration change is
     * passed on.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (mComposingText != null && mComposingText.length() > 0) {
            setComposingText("");
            mComposingText.clear();
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Known clients never get fullscreen; others get it only in landscape with the preference on.
     */
    @Override
    public boolean onEvaluateFullscreenMode() {
        if (mClientType !=  CLIENT_TYPE_UNKNOWN) {
            return false;
        }
        return mPrefs != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
            &&  mPrefs.fullscreenEnabled;
    }

    /**
     * The input view is always shown, whatever the base class decides.
     */
    @Override
    public boolean onEvaluateInputViewShown() {
        super.onEvaluateInputViewShown();
        return true;
    }

    /**
     * prevCommitText may change the string, for example by adding an auto-space, and the changed
     * string is what gets committed and remembered. Without an input connection no space handling
     * is done.
     */
    public void commitText(String str) {
        InputConnection ic = getCurrentInputConnection();
        boolean hasPrev;
        if (ic != null) {
            StringBuilder sb = new StringBuilder(str);
            hasPrev = prevCommitText(ic, sb);
            str = sb.toString();
        } else {
            hasPrev = false;
        }

        if (ic != null && (mEditorInfo.inputType & InputType.TYPE_MASK_CLASS) != 0) {
            ic.commitText(str, 1);
        } else {
            // Send the characters as key events when the text can't be committed directly.
            char[] chars = str.toCharArray();
            int N = chars.length;
            for (int i = 0; i < N; i++) {
                sendKeyChar(chars[i]);
            }
        }

        // The committed string is remembered so the next commit can remove its trailing
        // auto-space.
        postCommitText(str, hasPrev);
    }

    /**
     * Empties the composing text first; outside password fields with auto-space on, it may add a
     * trailing space and remove the space left by the previous commit. Returns whether a space was
     * added.
     */
    private boolean prevCommitText(InputConnection ic, StringBuilder sb) {
        // clear mComposingText
        setComposingText("");

        boolean hasPrevText = false;
        if (!isInputPassword(mEditorInfo) && mEnableAutoSpace) {
            hasPrevText = complementSpaceFoInput(ic, sb);
            // When StringChecker.headWordString rejects the new string, the space added after the
            // previous commit is removed from the editor before this one goes in.
            if (!StringChecker.headWordString(sb.toString())) {
                deleteAutoInsertedSpace(ic);
            }
        }
        return hasPrevText;
    }

    /**
     * Local composing text is cleared since the commit replaced it in the editor.
     */
    private void postCommitText(String str, boolean hasPrevText) {
        if (mComposingText != null) mComposingText.clear();

        mPrevCommitText = str;
        mPrevAutoSpace = hasPrevText;
    }

    /**
     * A string starting with a space gets the current composing text put in front. A space is
     * appended when the string passes tailWordString and the character after the cursor allows it;
     * for example "word" with nothing after the cursor becomes "word " if tailWordString accepts
     * it.
     */
    private boolean complementSpaceFoInput(InputConnection ic, StringBuilder sb) {
        boolean ret = false;

        if ((sb.charAt(0) == ' ') && (mComposingText != null) && mComposingText.length() > 0) {
            sb.insert(0, mComposingText.toString());
        }

        if (StringChecker.tailWordString(sb.toString())
           && checkNextCharForSpaceComplement(ic)) {
            ret = true;
        }

        if (ret) sb.append(" ");

        return ret;
    }

    private void forgetAutoInsertedSpace() {
        mPrevCommitAfterCursor = -1;
        mPrevCommitText = "";
        mPrevAutoSpace = false;
    }

    /**
     * Removes one character before the cursor only when the previous commit added a space and the
     * editor text still ends with it; it reads back as many characters as the previous commit had.
     * For example after committing "hello " it reads six characters and deletes the space if they
     * are "hello ". The memory is cleared either way.
     */
    private void deleteAutoInsertedSpace(InputConnection ic) {
        if (mPrevAutoSpace && mCurCursor != mPrevCommitAfterCursor
                && mPrevCommitText != null && mPrevCommitText.length() > 0) {
            CharSequence text = ic.getTextBeforeCursor(mPrevCommitText.length(), 0);
            if (text != null) {
                int len = text.length();
                if (len > 0 && text.charAt(len - 1) == ' ' && mPrevCommitText.endsWith(text.toString())) {
                    ic.deleteSurroundingText(1, 0);
                }
            }
        }
        forgetAutoInsertedSpace();
    }

    /**
     * A space may follow when the cursor is at the end or before whitespace; never before a
     * punctuation character, and before any other character only in re-edit. A null reply from the
     * editor counts as end of text.
     */
    private boolean checkNextCharForSpaceComplement(InputConnection ic) {
        CharSequence text = ic.getTextAfterCursor(1, 0);
        boolean ret = false;
        if (text == null) {
            ret = true;
        } else if (text.length() == 0) {
            ret = true;
        } else {
            char c = text.charAt(0);
            if (Character.isWhitespace(c)) {
                ret = true;
            } else if (StringChecker.isPuncChar(c)) {
                //何もしない
            } else if (mInReedit) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Enter removes an auto-space left by the previous commit before the key goes out; every key
     * then forgets the auto-space memory.
     */
    public void commitKeyEvents(int keyCode) {
        if (mEnableAutoSpace) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    deleteAutoInsertedSpace(ic);
                }
            }
        }

        forgetAutoInsertedSpace();
        sendDownUpKeyEvents(keyCode);
    }

    /**
     * Only talks to CLIENT_TYPE_7NOTES clients and needs a connection. Each known action packs its
     * data under the key "data", and the data object must have the type its action expects: a List
     * of HwStrokes for commit_strokes, an Integer for the result and mode actions, a Boolean for
     * reedit_supported.
     */
    public void commitPrivateCommand(String action, Object data) {
        if (mClientType != CLIENT_TYPE_7NOTES) return;

        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }

        Bundle param = new Bundle();

        if ("com.sevenknowledge.mazec.action.commit_strokes".equals(action)) {
            @SuppressWarnings("unchecked")
            List<HwStrokes> list = (List<HwStrokes>) data;
            ArrayList<MMJHandwriteStrokes> strokesArray = new ArrayList<MMJHandwriteStrokes>();
            for (HwStrokes strokes : list) {
                strokesArray.add(StrokeUtil.convertStrokesTo7note(strokes));
            }
            param.putParcelableArrayList("data", strokesArray);
        } else if ("com.sevenknowledge.mazec.action.result_of_set_strokes".equals(action)) {
            param.putInt("data", (Integer) data);
        } else if ("com.sevenknowledge.mazec.action.input_mode_changed".equals(action)) {
            param.putInt("data", (Integer) data);
        } else if ("com.sevenknowledge.mazec.action.skip_reedit".equals(action)) {
            // nop
        } else if ("com.sevenknowledge.mazec.action.reedit_supported".equals(action)) {
            param.putBoolean("data", (Boolean) data);
        }

        ic.performPrivateCommand(action, param);
    }

    /**
     * Returns the editor's action only when the no-enter-action flag is clear and the action is
     * one of the six listed; otherwise IME_ACTION_NONE.
     */
    public int getEditorAction() {
        int action = EditorInfo.IME_ACTION_NONE;
        if (mEditorInfo != null && (mEditorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0) {
            int imeAction = mEditorInfo.imeOptions & EditorInfo.IME_MASK_ACTION;
            switch (imeAction) {
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_SEARCH:
            case EditorInfo.IME_ACTION_SEND:
            case EditorInfo.IME_ACTION_NEXT:
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_PREVIOUS:
                action = imeAction;
                break;
            default:
                break;
            }
        }

        return action;
    }

    public void performEditorAction() {
        int action = getEditorAction();
        if (action != EditorInfo.IME_ACTION_NONE) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.performEditorAction(action);
            }
        }
    }

    /**
     * Returns false without a connection; otherwise the editor's own result.
     */
    private boolean performPrivateCommand(String command, Bundle params) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            return ic.performPrivateCommand(command, params);
        }
        return false;
    }

    /**
     * Known clients hear that handwriting began, each through its own command; unknown clients are
     * told nothing.
     */
    public void notifyHandwritingStart() {
        switch (mClientType) {
        case CLIENT_TYPE_7NOTES:
            performPrivateCommand("com.sevenknowledge.mazec.action.handwriting_began", null);
            break;
        case CLIENT_TYPE_NOTEANYTIME:
            performPrivateCommand("com.zenvitec.mazecapi.client_notify.handwriting_began", null);
            break;
        }
    }

    public void notifyHandwritingEnd() {
        switch (mClientType) {
        case CLIENT_TYPE_7NOTES:
            performPrivateCommand("com.sevenknowledge.mazec.action.handwriting_ended", null);
            break;
        case CLIENT_TYPE_NOTEANYTIME:
            performPrivateCommand("com.zenvitec.mazecapi.client_notify.handwriting_ended", null);
            break;
        }
    }

    public void notifyInputViewTouched() {
        if (mClientType == CLIENT_TYPE_7NOTES) {
            performPrivateCommand("com.sevenknowledge.mazec.action.mazec_touched", null);
        }
    }

    /**
     * The class loader is set so parcelables in the client's bundle can be read. Commands are
     * routed by client type, and unknown clients' commands are ignored.
     */
    @Override
    public void onAppPrivateCommand(String action, Bundle data) {
        if (data != null) data.setClassLoader(getClassLoader());

        switch (mClientType) {
        case CLIENT_TYPE_7NOTES:
            onAppPrivateCommand7N(action, data);
            break;
        case CLIENT_TYPE_NOTEANYTIME:
            onAppPrivateCommandNA(action, data);
            break;
        default:
            onAppPrivateCommandUN(action, data);
            break;
        }
    }

    private void onAppPrivateCommandUN(String action, Bundle data) {
    }

    /**
     * Two commands work without a view; the rest need mInputView.
     */
    private void onAppPrivateCommand7N(String action, Bundle data) {
        if ("com.sevenknowledge.mazec.action.is_reedit_supported".equals(action)) {
            commitPrivateCommand("com.sevenknowledge.mazec.action.reedit_supported", Boolean.TRUE);
            return;
        } else if ("com.sevenknowledge.mazec.action.set_input_mode".equals(action)) {
            if (data != null) {
                onAppPrivateActionSetInputMode(data.getInt("data"));
            }
            return;
        }
        if (mInputView == null) return;
        if ("com.sevenknowledge.mazec.action.start_reedit".equals(action)) {
            setReeditMode(true);
        } else if ("com.sevenknowledge.mazec.action.end_reedit".equals(action)) {
            setReeditMode(false);
        } else if ("com.sevenknowledge.mazec.action.set_strokes".equals(action)) {
            List<HwStrokes> list = null;
            if (data != null) {
                ArrayList<MMJHandwriteStrokes> strokesArray = data.getParcelableArrayList("data");
                if (strokesArray != null) {
                    int len = strokesArray.size();
                    list = new ArrayList<HwStrokes>(len);
                    for(int i=0; i<len; i++) {
                        list.add(StrokeUtil.convertStrokesFrom7notes(strokesArray.get(i)));
                    }
                }
            }
            // A reply with the applied count goes back only when the client sent strokes; without
            // them null is still passed to the model but no reply is sent.
            int count = onAppPrivateActionSetStrokes(list);
            if (list != null) {
                commitPrivateCommand("com.sevenknowledge.mazec.action.result_of_set_strokes", count);
            }
        } else if ("com.sevenknowledge.mazec.action.cursor_changed".equals(action)
              || "com.sevenknowledge.mazec.action.text_changed".equals(action)) {
            // Cursor and text changes both update the reference strokes from the client's single
            // stroke group.
            HwStrokes refStrokes = null;
            if (data != null) {
                MMJHandwriteStrokes strokes = data.getParcelable("data");
                if (strokes != null) refStrokes = StrokeUtil.convertStrokesFrom7notes(strokes);
            }
            onAppPrivateNotifyCursorChanged(refStrokes);
        }
    }

    /**
     * set_properties is handled even before a view exists; other commands need one, and
     * convert_strokes also needs client version 2 or more.
     */
    private void onAppPrivateCommandNA(String action, Bundle data) {
        if (action.equals("com.zenvitec.mazecapi.action.set_properties")) {
            onAppPrivateActionSetProperties(data);
            return;
        } else if (mInputView == null) {
            return;
        }

        if (action.equals("com.zenvitec.mazecapi.action.reediting")) {
            if (data != null) {
                setReeditMode(data.getBoolean("reediting"));
            }
        } else if (action.equals("com.zenvitec.mazecapi.action.set_strokes")) {
            List<HwStrokes> strokesList;
            int count = 0;
            if (data != null) {
                StrokesAndStyles params = data.getParcelable("stroke_data");
                strokesList = (params != null) ? StrokeUtil.convertStrokesListFromNA(params.getStrokesList()) : null;
                count = onAppPrivateActionSetStrokes(strokesList);
            } else {
                mHwStrokesModel.clear();
            }

            Bundle param = new Bundle();
            param.putInt("count", count);
            performPrivateCommand("com.zenvitec.mazecapi.action_reply.set_strokes", param);
        } else if (action.equals("com.zenvitec.mazecapi.notify.cursor_changed")
                || action.equals("com.zenvitec.mazecapi.notify.text_changed")) {
            List<HwStrokes> strokesList = null;
            HwStrokes refStrokes = null;
            if (data != null) {
                StrokesAndStyles params = data.getParcelable("stroke_data");
                strokesList = (params != null) ? StrokeUtil.convertStrokesListFromNA(params.getStrokesList()) : null;
                // Only the first stroke group becomes the reference.
                if (strokesList != null && strokesList.size() > 0) {
                    refStrokes = strokesList.get(0);
                }
            }
            onAppPrivateNotifyCursorChanged(refStrokes);
        } else if (mClientVer >= 2) {
            if (action.equals("com.zenvitec.mazecapi.action.convert_strokes")) {
                if (data != null) {
                    StrokesAndStyles params = data.getParcelable("stroke_data");
                    List<HwStrokes> appStrokesList = (params != null) ? StrokeUtil.convertStrokesListFromNA(params.getStrokesList()) : null;
                    if (appStrokesList != null && appStrokesList.size() > 0) {
                        // A clone of the model's strokes is emptied and filled with the client's
                        // strokes, so it keeps whatever else the model's strokes carry without
                        // changing the model; the converter queues it and replies later.
                        HwStrokes strokes = mHwStrokesModel.getHwStrokes().clone();
                        strokes.removeAllStrokes();
                        strokes.mergeStrokesArray(appStrokesList, -1.0f);

                        if (mStrokes2Text == null) {
                            mStrokes2Text = new Strokes2TextConverter();
                        }
                        mStrokes2Text.addStrokes(strokes);
                    }
                }
            }
        }
    }

    /**
     * Each property is optional. Auto-commit values default to the current preferences and
     * negative delays become 0; the view hears about them only when one of them changed.
     */
    private void onAppPrivateActionSetProperties(Bundle params) {
        if (params == null) return;

        String val;

        if ((val = params.getString("input_mode")) != null) {
            try {
                int inputMode = string2inputMode(val);
                onAppPrivateActionSetInputMode(inputMode);
            } catch (IllegalArgumentException e) {
            }
        }

        if ((val = params.getString("filter")) != null) {
            try {
                int filter = string2filter(val);
                onAppPrivateActionSetFilter(filter);
            } catch (IllegalArgumentException e) {
            }
        }

        boolean auto_commit_stroke = params.getBoolean("auto_commit_stroke", mPrefs.isAutoCommitEnabled());
        int auto_commit_stroke_delay = params.getInt("auto_commit_stroke_delay", mPrefs.getAutoCommitDelay());
        if (auto_commit_stroke_delay < 0) auto_commit_stroke_delay = 0;
        if (mPrefs.isAutoCommitEnabled() != auto_commit_stroke || mPrefs.getAutoCommitDelay() != auto_commit_stroke_delay) {
            mPrefs.setAutoCommitEnabled(auto_commit_stroke, false);
            mPrefs.setAutoCommitDelay(auto_commit_stroke_delay, false);
            if (mInputView != null) {
                mInputView.onUpdateAutoCommitSetting(auto_commit_stroke, auto_commit_stroke_delay);
            }
        }

        boolean changed = false;

        // A new pen list replaces the old one and is wrapped as unmodifiable; an empty list is
        // ignored.
        if (params.containsKey("pen_set")) {
            List<NtPenStyle> list = params.getParcelableArrayList("pen_set");
            if (list != null && list.size() > 0) {
                changed = !mPenStyles.equals(list);
                mPenStyles = Collections.unmodifiableList(list);
            }
        }

        // An index at or beyond the list size falls back to 0 and always counts as a change; for
        // example index 7 with five pens becomes 0.
        if (params.containsKey("cur_pen_index")) {
            int penIndex = params.getInt("cur_pen_index");
            changed |= mCurPenIndex != penIndex;
            mCurPenIndex = penIndex;
            if (mPenStyles.size() <= mCurPenIndex) {
                mCurPenIndex = 0;
                changed = true;
            }
        }

        if (changed) {
            if (mInputView != null) {
                mInputView.onPenStyleChanged(mPenStyles, mCurPenIndex);
            }
        }

        if (params.containsKey("back_color")) {
            setBackgroundColor(params.getInt("back_color"));
        }
    }

    // for Background color
    private EventShooter mBgColorChangeEventShooter;

    /**
     * Listeners hear only real changes; the shooter reads mBgColor when fired.
     */
    private void setBackgroundColor(int color) {
        if (mBgColor != color) {
            mBgColor = color;
            if (mBgColorChangeEventShooter == null) {
                mBgColorChangeEventShooter = new EventShooter() {
                    @Override
                    public void shoot(MazecEventListener listener) {
                        listener.onBackgroundColorChanged(MazecIms.this, mBgColor);
                    }
                };
            }
            fireEvent(this, mBgColorChangeEventShooter);
        }
    }

    /**
     * Zero and null mean no request. Stroke mode needs stroke input and otherwise falls through;
     * setInputMode may still refuse the mode, but the app flag is set anyway.
     */
    private void onAppPrivateActionSetInputMode(Integer inputMode) {
        if (inputMode == null || inputMode == 0) return;
        switch (inputMode.intValue()) {
        case MazecIms.INPUT_MODE_STROKE:
            if (!mCanInputStroke) return;
        case MazecIms.INPUT_MODE_TEXT:
        case MazecIms.INPUT_MODE_KEYBOARD:
            setInputMode(inputMode);
            mIsInputModeChangedFromApp = true;
            break;
        }
    }

    /**
     * Filters outside the accepted set map to -1 and are ignored.
     */
    private void onAppPrivateActionSetFilter(Integer filter) {
         if (filter == null) return;
         Integer ret = getFilterFromApp(filter);
         if(ret >= 0) setRecognizeFilter(ret);
    }

    /**
     * Replacing the strokes makes old results stale, so both are cleared; returns the count the
     * model reports.
     */
    private int onAppPrivateActionSetStrokes(List<HwStrokes> strokesList) {
        int ret = mHwStrokesModel.setStrokes(strokesList);
        setHwrResult(null);
        setCnvResult(null);
        return ret;
    }

    /**
     * Event 24 fires only when the reference had or gets a value; the context change also ends any
     * learning sequence and drops a conversion result when no strokes remain.
     */
    private void onAppPrivateNotifyCursorChanged(HwStrokes refStrokes) {
        if (mRefStrokes != null || refStrokes != null) {
            mRefStrokes = refStrokes;
            fireMazecEvent(24, refStrokes, null);
        }
        contextChanged();
        forgetAutoInsertedSpace();
    }

    public void showSettings() {
        showSettingsCore();
    }

    /**
     * Hides the input view first, then opens the settings screen.
     */
    public void showSettingsCore() {
        requestHideSelf(0);
        showSettingsCore(this);
    }

    public static void showSettingsCore(Context context) {
        Intent intent = new Intent();

        intent.setClass(context, MazecPreferenceActivity.class);
        // The flags let it start from a service and reuse an existing settings activity instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        context.startActivity(intent);
    }

    /**
     * Both the field and the loaded preference must allow it.
     */
    public boolean isShowAdv7notes() {
        return mShowAdv7notes && mPrefs.showAdvertisement;
    }

    /**
     * Only writes the shared preference; the loaded preference value is not updated here.
     */
    public void setShowAdv7notes(boolean b) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("is_show_advertisement", b).commit();
    }

    /**
     * Sends only a key-down with code 221 and the soft-keyboard flag; no matching key-up is sent.
     */
    public void handleClipboardButton() {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            long now = SystemClock.uptimeMillis();
            ic.sendKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
                    221, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD));
        }
    }

    /**
     * Shows the system input method picker when an editor is connected; any exception is
     * swallowed.
     */
    public void switchInputMethod() {
        try {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                imm.showInputMethodPicker();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends a single key-down with the given meta state; no key-up follows.
     */
    public void sendKeyEvent(int keyCode, int metaState) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            long delta = SystemClock.uptimeMillis();
            KeyEvent ke = new KeyEvent(delta, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, keyCode, 0,
                    metaState, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD
                            | KeyEvent.FLAG_KEEP_TOUCH_MODE);
            ic.sendKeyEvent(ke);
        }
    }

    /**
     * The stop message goes to the front of the background queue and join waits on the handler
     * before pending replies with codes 2, 3 and 4 are removed from mHandler.
     */
    @Override
    public void onDestroy() {
        BackgroundTaskHandler backTaskHandler = BackgroundTaskHandler.getHandler();
        backTaskHandler.sendMessageAtFrontOfQueue(backTaskHandler.obtainMessage(12, new MessageParam(null, null)));
        backTaskHandler.join();

        mHandler.removeMessages(2);
        mHandler.removeMessages(3);
        mHandler.removeMessages(4);

        clearMazecEventListener();
        mOnBackListeners.clear();

        mInputView = null;

        PurchaseManager.disposeIfExists();

        super.onDestroy();

        mSelf = null;
    }

    /**
     * The view gets the first chance at every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mInputView != null) {
            boolean used = mInputView.onKeyDown(event);
            if (used) return used;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every back listener is asked, even after one consumes the key; the key is consumed when any
     * of them does.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean used = false;
            for (int i = 0, end = mOnBackListeners.size(); i < end; ++i) {
                used |= mOnBackListeners.get(i).onBackPressed();
            }

            if (used) return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    // mush integration
    private String mMushResult = null;
    /**
     * Package that asked for a mush result; the result itself is null while waiting and empty when
     * nothing is to be inserted.
     */
    private String mMushRequestPkg = null;
    /**
     * Runs 300 ms after a result arrives; if the requesting package is still the editor, a
     * DPAD_CENTER key is sent to it.
     */
    private Runnable mMushResultCommitter = new Runnable() {
        @Override
        public void run() {
            if (mMushRequestPkg != null && mEditorInfo != null
                    && mMushRequestPkg.equals(mEditorInfo.packageName)) {
                sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_CENTER);
            }
        }
    };

    /**
     * Posted from onStartInput; commits a waiting result and sends DPAD_CENTER when
     * reflectMushResult matches the package.
     */
    private Runnable mMushResultCommitter2 = new Runnable() {
        @Override
        public void run() {
            if (mEditorInfo != null) {
                if (reflectMushResult(mEditorInfo.packageName)) {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DPAD_CENTER);
                }
            }
        }
    };

    /**
     * Does nothing without a handler activity for the mush intent or without an editor. The
     * request remembers the editor's package, hides the input view and starts the proxy activity
     * with the default text.
     */
    public void startMushroom(String defaultText) {
        if (!MushProxyActivity.hasMushIntents(this)) {
            return;
        }

        EditorInfo editorInfo = mEditorInfo;
        if (editorInfo == null) {
            return;
        }

        mMushRequestPkg = editorInfo.packageName;
        mMushResult = null;

        Intent intent = new Intent();
        intent.setClass(this, MushProxyActivity.class);
        intent.putExtra("replace_key", defaultText);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        requestHideSelf(0);
        startActivity(intent);
    }

    /**
     * A null result is kept as empty, which clears the request without inserting text.
     */
    public void setMushResult(String cnvResult) {
        mMushResult = (cnvResult == null) ? "" : cnvResult;
        mHandler.postDelayed(mMushResultCommitter, 300);
    }

    /**
     * Returns true whenever the package matches, even before a result has come; the request is
     * only cleared once a result is there. For example a result of "abc" is committed, while an
     * empty result just clears the request.
     */
    public boolean reflectMushResult(String callerPkg) {
        if (mMushRequestPkg != null && mMushRequestPkg.equals(callerPkg)) {
            if (mMushResult != null) {
                if (mMushResult.length() > 0) {
                    commitText(mMushResult);
                }
                mMushResult = null;
                mMushRequestPkg = null;
            }
            return true;
        }
        return false;
    }

    // Event handling for MazecView
    public boolean onEvent(int eventCode, final Object param1, final Object param2) {
        // Returns true for every event, including ones with nothing to act on.
        switch (eventCode) {
        // Nothing happens when the chosen text is already the top candidate. Otherwise the
        // background context gets a clone of the candidates and the new text, prediction is re-run
        // on the new top string, and listeners are told.
        case MAZEC_CMD_SELECT_HWR_CANDIDATE: {
            final int line = (Integer) param1;
            final String strCand = (String) param2;
            if (mHwrResult == null) return true;
            HwCandidates candidates = mHwrResult.getCandidates(line);
            if (candidates == null) return true;
            String oldSelected = candidates.getMostProbableCandidate().text;
            if (!oldSelected.equals(strCand)) {
                boolean changed = mHwrResult.selectCandidate(line, strCand);
                if (changed) {
                    sendMessage(60, new Object[] { candidates.clone(), strCand });

                    String topCandidateString = mHwrResult.getTopCandidateString();
                    if (topCandidateString.length() > 0) {
                        sendMessage(102, createConversionParam(topCandidateString, mHwrResult));
                    }
                    fireHwRecognitionResultUpdateEvnet();
                }
            }
            break;
        }
        // The strokes behind the candidate line are deleted from the model, whose stroke listener
        // then decides whether to re-recognise. Lines outside the result are ignored.
        case MAZEC_CMD_DELETE_HWR_CANDIDATES: {
            final int line = (Integer) param1;
            if (mHwrResult == null) return true;
            if (0 <= line && line < mHwrResult.getCount()) {
                HwStrokes strokes = mHwrResult.getCandidates(line).getTargetStrokes(mHwStrokesModel.getHwStrokes());
                mHwStrokesModel.deleteStrokes(strokes, false);
            }
            break;
        }
        // Opens the user char-form activity with the line's strokes in the client stroke format;
        // the flags start it in a new, cleared task without history.
        case MAZEC_CMD_REGISTER_HWR_CHAR: {
            final int line = (Integer) param1;
            if (mHwrResult == null) return true;
            if (0 <= line && line < mHwrResult.getCount()) {
                HwStrokes strokes = mHwrResult.getCandidates(line).getTargetStrokes(mHwStrokesModel.getHwStrokes());
                List<HwStrokes> strokesList = new ArrayList<HwStrokes>();
                strokesList.add(strokes);
                StrokesAndStyles params = new StrokesAndStyles(StrokeUtil.convertStrokesListToNA(strokesList));
                Intent intent = new Intent(this, RecognizeUserDictionaryAddCharFormActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("strokes", params);
                startActivity(intent);
            }
            break;
        }

        case MAZEC_CMD_COMMIT_KEY_TEXT:
            sendKeyText((String) param1);
            break;
        case MAZEC_CMD_COMMIT_KEY_EVENT:
            sendKeyEvents((Integer) param1);
            break;
        // A missing delay means 0, which sends the request at once.
        case MAZEC_CMD_RECOGNIZE: {
            Integer delay = (Integer) param1;
            recognize(delay != null ? delay : 0);
            break;
        }
        case MAZEC_CMD_RERECOGNIZE: {
            Integer delay = (Integer) param1;
            rerecognize(delay != null ? delay : 0);
            break;
        }
        case MAZEC_CMD_CLEAR_CNV_RESULT:
            setCnvResult(null);
            break;
        // Convert and predict send messages 104 and 102 without a recognition result; both cancel
        // a pending conversion in sendMessage.
        case MAZEC_CMD_CONVERT:
            sendMessage(104, createConversionParam((String) param1, null));
            break;
        case MAZEC_CMD_PREDICT:
            sendMessage(102, createConversionParam((String) param1, null));
            break;
        default:
            break;
        }

        return true;
    }

    public void deleteLastStroke() {
        mHwStrokesModel.deleteLastStroke(mIsLatinLang, false);
    }

    /**
     * Text mode deletes along the recognizer's blocks and does nothing without a result; other
     * modes let the model build blocks, with the word spacing coefficient only for Latin
     * languages.
     */
    public void deleteLastStrokeBlock() {
        List<StrokeBlock> strokeBlocks = null;

        if (getInputMode() == INPUT_MODE_TEXT) {
            if (mHwrResult != null) {
                strokeBlocks = mHwrResult.getStrokeBlocks();
            }
        } else {
            strokeBlocks = mHwStrokesModel.getStrokeBlocks(mIsLatinLang ? mPrefs.getWordSpacingCoefficient() : 0);
        }

        if (strokeBlocks != null) {
            mHwStrokesModel.deleteLastStrokeBlock(strokeBlocks, false);
        }
    }

    /**
     * Unchanged colours are ignored; new ones are saved to shared preferences with commit and
     * announced.
     */
    public void setLineColor(final int color) {
        if (color == mPrefs.lineColor) return;
        mPrefs.lineColor = color;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("selected_color", color).commit();
        if (mLineColorChangedEventShooter == null) {
            mLineColorChangedEventShooter = new EventShooter() {
                @Override
                public void shoot(MazecEventListener listener) {
                    listener.onInputLineColorChanged(MazecIms.this, mPrefs.lineColor);
                }
            };
        }
        fireEvent(this, mLineColorChangedEventShooter);
    }

    public void setLineWidthType(final int type) {
        if (type == mPrefs.lineWidthType) return;
        mPrefs.lineWidthType = type;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("selected_lwt", type).commit();
        if (mLineWidthTypeChangedEventShooter == null) {
            mLineWidthTypeChangedEventShooter = new EventShooter() {
                @Override
                public void shoot(MazecEventListener listener) {
                    listener.onInputLineWidthTypeChanged(MazecIms.this, mPrefs.lineWidthType);
                }
            };
        }
        fireEvent(this, mLineWidthTypeChangedEventShooter);
    }

    /**
     * The filter is stored first; while the view is hidden nothing else happens. When it is shown,
     * the background context, listeners and a fresh recognition follow.
     */
    public void setRecognizeFilter(final int filter) {
        if (filter == mPrefs.getFilter(mLang)) return;

        mPrefs.setFilter(mLang, filter);

        // update model
        if (mIsAvailable) {
            sendMessage(59, filter);
            if (mFilterChangedEventShooter == null) {
                mFilterChangedEventShooter = new EventShooter() {
                    @Override
                    public void shoot(MazecEventListener listener) {
                        listener.onFilterChanged(MazecIms.this, mPrefs.getFilter(mLang));
                    }
                };
            }
            fireEvent(this, mFilterChangedEventShooter);
            rerecognize(0);
        }
    }

    /**
     * Listeners and the background context are updated only when setActive reports a change and a
     * path is given; the path's candidates are cloned before sending.
     */
    public void selectAltHwrCandidate(List<HwCandidates> path) {
        if (mHwrResult == null) return;
        boolean changed = mHwrResult.setActive(path);
        if (changed && path != null) {
            int N = path.size();
            ArrayList<HwCandidates> alternatives = new ArrayList<HwCandidates>(N);
            for (int i = 0; i < N; ++i) {
                alternatives.add(path.get(i).clone());
            }

            sendMessage(61, alternatives);

            String topCandidateString = mHwrResult.getTopCandidateString();
            if (topCandidateString.length() > 0) {
                sendMessage(102, createConversionParam(topCandidateString, mHwrResult));
            }
            fireHwRecognitionResultUpdateEvnet();
        }
    }

    public void clearStrokes() {
        mHwStrokesModel.clear();
    }

    /**
     * Clears the strokes and asks the client to move on to the next re-edit target; for unknown
     * clients only the clear happens.
     */
    public void skipToNextReeditingTarget() {
        mHwStrokesModel.clear();

        switch (mClientType) {
        case CLIENT_TYPE_7NOTES:
                commitPrivateCommand("com.sevenknowledge.mazec.action.skip_reedit", null);
                break;
        case CLIENT_TYPE_NOTEANYTIME:
                performPrivateCommand("com.zenvitec.mazecapi.client_action.skip_reedit", null);
                break;
        }
    }

    /**
     * Text mode with a result splits strokes along the recognized blocks; otherwise the model
     * splits them itself, with the word spacing coefficient for Latin languages or 0.
     */
    List<HwStrokes> getStrokesList() {
        if(getInputMode() == INPUT_MODE_TEXT && mHwrResult != null) {
            return mHwStrokesModel.diviededStrokesListByStrokeBlocks(mHwrResult.getStrokeBlocks());
        }
        return mHwStrokesModel.diviedeStrokesListForKakinagashi(mIsLatinLang ? mPrefs.getWordSpacingCoefficient() : 0);
    }

    /**
     * The strokes are split before the model is cleared, since the split reads them. The last
     * group becomes the reference strokes, or null when there were none.
     */
    public void commitStrokes() {
        if (!mCanInputStroke) return; // Stroke input option may be changed by the application. ignore.

        List<HwStrokes> strokesList = getStrokesList();
        mHwStrokesModel.clear();
        commitStrokes(strokesList);

        int len = strokesList.size();
        HwStrokes curDesignatedChar = len > 0 ? strokesList.get(len - 1) : null;
        mRefStrokes = curDesignatedChar;
        fireMazecEvent(24, curDesignatedChar, null);
    }

    /**
     * Unknown clients receive nothing, so the strokes cleared by the caller are dropped.
     */
    private void commitStrokes(List<HwStrokes> strokesList) {
        switch (mClientType) {
        case CLIENT_TYPE_UNKNOWN: //ignore
            break;
        case CLIENT_TYPE_7NOTES:
            commitPrivateCommand("com.sevenknowledge.mazec.action.commit_strokes", strokesList);
            break;
        case CLIENT_TYPE_NOTEANYTIME:
            commitTextAndStrokes(null, strokesList);
            break;
        }
    }

    /**
     * With a word, CLIENT_TYPE_NOTEANYTIME clients that take strokes get text and strokes in one
     * command; others get text only. The learning message is checked before the model is cleared
     * below. A null word skips all of that but still clears strokes, reference and prediction.
     */
    public void commitConvertCandidate(MmjiWord targetWord) {
        if (targetWord != null) {
            if (mClientType == CLIENT_TYPE_NOTEANYTIME && mCanInputStroke && mHwStrokesModel.hasStrokes()) {
                List<HwStrokes> strokesList = null;
                if (mHwrResult != null) {
                    strokesList = mHwStrokesModel.diviededStrokesListByStrokeBlocks(mHwrResult.getStrokeBlocks());
                } else {
                    strokesList = mHwStrokesModel.diviedeStrokesListForKakinagashi(mIsLatinLang ? mPrefs.getWordSpacingCoefficient() : 0);
                }
                commitTextAndStrokes(targetWord.getCandidate(), strokesList);
            } else {
                commitText(targetWord.getCandidate());
            }

            if (getInputMode() == INPUT_MODE_TEXT
                && mHwStrokesModel.hasStrokes()
                && MazecConfig.isRecognitionLearningAvailable(mLang)
                && MazecConfig.isRecognitionImplicitLearningEnabled(mLang)) {
                    sendMessage(64, MazecConfig.getRecogLearningDeviceTag(this));
            }

            // The candidate goes out for conversion learning, and mIsLearning makes the next
            // breakSequence end the sequence.
            sendMessage(106, new Object[] {targetWord, mPrefs.isLearnConversionEnabled()});
            mIsLearning = true;
        }

        if (mRefStrokes != null) {
            mRefStrokes = null;
            fireMazecEvent(24, null, null);
        }

        mHwStrokesModel.clear();
        // Prediction with empty input is requested after the commit.
        sendMessage(102, createConversionParam("", null));
    }

    /**
     * Text goes through the same auto-space handling as commitText and the changed text is sent;
     * strokes are converted to the client's format with its version. Either part may be missing.
     */
    private void commitTextAndStrokes(String text, List<HwStrokes> strokesList) {
        Bundle param = new Bundle();
        boolean hasPrevText = false;

        if (text != null) {
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                StringBuilder sb = new StringBuilder(text);
                hasPrevText = prevCommitText(ic, sb);
                text = sb.toString();
            }
            param.putString("text", text);
        }
        if (strokesList != null && strokesList.size() > 0) {
            param.putParcelable("stroke_data", new StrokesAndStyles(mClientVer, StrokeUtil.convertStrokesListToNA(strokesList)));
        }
        performPrivateCommand("com.zenvitec.mazecapi.client_action.commit", param);
        if (text != null) {
            postCommitText(text, hasPrevText);
        }
    }

    public void requestEditPenStyle(int penIndex) {
        Bundle param = new Bundle();
        param.putInt("cur_pen_index", penIndex);
        performPrivateCommand("com.zenvitec.mazecapi.client_action.edit_pen_style", param);
    }

    /**
     * Pending delayed requests are cancelled first. With no strokes left the request time moves
     * forward and results are cleared. A positive delay posts mHwRecognitionRequester tagged with
     * the current stroke action time; zero sends at once after moving the request time forward, so
     * replies to older requests are dropped by handleMessage.
     */
    private void recognize(int delay) {
        if (!mIsAvailable) return;

        mHandler.removeCallbacks(mHwRecognitionRequester);
        if (mHwStrokesModel.getHwStrokes().strokeCount() == 0) {
            // Strokes are removed.
            mReRecognitionRequestTime = mHwStrokesModel.updateLastStrokeRelatedActionTime();
            setHwrResult(null);
            setCnvResult(null);
        } else {
            if (delay > 0) {
                mHwRecognitionRequesterPostTime = mHwStrokesModel.getLastStrokeRelatedActionTime();
                mHandler.postDelayed(mHwRecognitionRequester, delay);
            } else {
                mReRecognitionRequestTime = mHwStrokesModel.updateLastStrokeRelatedActionTime();

                HwRecognitionContext.RecognitionParam params = getRecognitionParam();

                sendMessage(53, params);
            }
        }
    }

    /**
     * Unlike recognize, the old result is always dropped and message 55 is sent before the new
     * request; with no strokes the conversion result and composing text go too.
     */
    private void rerecognize(int delay) {
        if (!mIsAvailable) return;
        mHandler.removeCallbacks(mHwRecognitionRequester);
        mReRecognitionRequestTime = mHwStrokesModel.updateLastStrokeRelatedActionTime();

        sendMessage(55, null);

        HwStrokes currentStrokes = mHwStrokesModel.getHwStrokes();
        setHwrResult(null);
        if (currentStrokes.strokeCount() == 0) {
            // Strokes are removed.
            setCnvResult(null);
            setComposingText(null);
        } else {
            if (delay > 0) {
                mHwRecognitionRequesterPostTime = mHwStrokesModel.getLastStrokeRelatedActionTime();
                mHandler.postDelayed(mHwRecognitionRequester, delay);
            } else {
                sendMessage(53, getRecognitionParam());
            }
        }
    }

    /**
     * True while a recognition request waits in the background queue or is being handled; false
     * without a handler or context.
     */
    public boolean isRequesingRecognize() {

        BackgroundTaskHandler backTaskHandler = BackgroundTaskHandler.getHandler();
        if (backTaskHandler == null || mRacContext == null) return false;
        if (backTaskHandler.hasMessages(53)) return true;
        if (backTaskHandler.isHandlingRecognizeString()) return true;
        return false;
    }

    /**
     * Text mode turns auto-space on for Latin languages; stroke and keyboard modes turn it off and
     * empty the composing text. A known client is then told the new mode in its own protocol.
     */
    private void onInputModeChanged(int inputMode, boolean changedByUser) {
        switch (inputMode) {
        case INPUT_MODE_TEXT:
            if (mIsLatinLang) {
                setEnableAutoSpace(true);
            }
            break;
        case INPUT_MODE_KEYBOARD:
        case INPUT_MODE_STROKE:
            setEnableAutoSpace(false);
            if (hasComposingText()) {
                setComposingText("");
            }
            break;
        }

        if (changedByUser) mInputView.onUIModeChanged(this);

        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            setCandidatesViewShown(false);
        }

        switch (mClientType) {
        case CLIENT_TYPE_7NOTES:
            commitPrivateCommand("com.sevenknowledge.mazec.action.input_mode_changed", inputMode);
            break;
        case CLIENT_TYPE_NOTEANYTIME:
            Bundle data = new Bundle();
            data.putString("input_mode", inputMode2string(inputMode));
            performPrivateCommand("com.zenvitec.mazecapi.client_notify.properties_changed", data);
            break;
        }
    }

    /**
     * Two nulls do nothing, so no event fires. A replaced result is destroyed, while the same
     * object set again is kept. With segmentation on, each recognized block becomes a group of
     * strokes under the current guidelines, which the segmentation receives along with the result.
     */
    private void setHwrResult(HwRecognitionResult hwrResult) {
        if (mHwrResult == null && hwrResult == null) return;

        if (mHwrResult != null && mHwrResult != hwrResult) {
            mHwrResult.destroy();
        }
        mHwrResult = hwrResult;

        if (mRecogSegmentation != null && mHwStrokesModel != null) {
            HwStrokes strokes = mHwStrokesModel.getHwStrokes();
            if (strokes != null && hwrResult != null) {
                List<StrokeBlock> strokeBlocks = hwrResult.getStrokeBlocks();
                if (strokeBlocks != null && strokeBlocks.size() > 0) {
                    List<HwStrokes> listOfStrokes = new ArrayList<HwStrokes>(strokeBlocks.size());
                    for (int i = 0, end = strokeBlocks.size(); i < end; i++) {
                        StrokeBlock block = strokeBlocks.get(i);

                        HwStrokes curStrokes = new HwStrokes();
                        curStrokes.setGuidelinesWithTop(strokes.topLine(), strokes.baseLine());

                        for (long order : block.strokeOrders) {
                            curStrokes.addStroke(strokes.getStrokeByStrokeOrder(order));
                        }
                        listOfStrokes.add(curStrokes);
                    }
                    mRecogSegmentation.setRecogResult(hwrResult, listOfStrokes);
                }
            }
        }

        fireHwRecognitionResultUpdateEvnet();
    }

    /**
     * Same replace-and-destroy rule as setHwrResult; listeners hear the new value, null included.
     */
    private void setCnvResult(ConvertResult cnvResult) {
        if (mCnvResult == null && cnvResult == null) return;
        if (mCnvResult != null && mCnvResult != cnvResult) {
            mCnvResult.destroy();
        }
        mCnvResult = cnvResult;

        if (mConvResultUpdatedEventShooter == null) {
            mConvResultUpdatedEventShooter = new EventShooter() {
                @Override
                public void shoot(MazecEventListener listener) {
                    listener.onConvertResultUpdated(MazecIms.this, mCnvResult);
                }
            };
        }
        fireEvent(this, mConvResultUpdatedEventShooter);
    }

    /**
     * Key events also end learning, clear the conversion result when no strokes are left and drop
     * the reference strokes.
     */
    private void sendKeyEvents(int keyCode) {
        commitKeyEvents(keyCode);
        breakSequence();
        if (!mHwStrokesModel.hasStrokes()) {
            setCnvResult(null);
        }
        if (mRefStrokes != null) {
            mRefStrokes = null;
            fireMazecEvent(24, null, null);
        }
    }

    /**
     * Same follow-up as sendKeyEvents, after committing text; the conversion result is cleared
     * only if one exists.
     */
    private void sendKeyText(String text) {
        commitText(text);
        breakSequence();
        if (!mHwStrokesModel.hasStrokes() && mCnvResult != null) {
            setCnvResult(null);
        }
        if (mRefStrokes != null) {
            mRefStrokes = null;
            fireMazecEvent(24, null, null);
        }
    }

    /**
     * Ends learning and drops a conversion result that no strokes back.
     */
    public void contextChanged() {
        breakSequence();

        if (mCnvResult != null && !mHwStrokesModel.hasStrokes()) {
            setCnvResult(null);
        }
    }

    /**
     * Run by the stroke listener when the model becomes empty. In keyboard mode results and
     * composing text are kept and no messages are sent; listeners hear the clear in every mode.
     * The request time is set to the last stroke action, so replies to older requests are dropped.
     */
    private void clear() {
        cancelRecognition();
        cancelConversion();

        if (getInputMode() != INPUT_MODE_KEYBOARD) {
            setHwrResult(null);
            setCnvResult(null);
            setComposingText("");
        }

        if (mClearEventShooter == null) {
            mClearEventShooter = new EventShooter() {
                @Override
                public void shoot(MazecEventListener listener) {
                    listener.onContentsCleared(MazecIms.this);
                }
            };
        }
        fireEvent(this, mClearEventShooter);

        if (getInputMode() != INPUT_MODE_KEYBOARD) {
            sendMessage(55, null);
            sendMessage(62, null);
        }

        mReRecognitionRequestTime = mHwStrokesModel.getLastStrokeRelatedActionTime();
    }

    private EventShooter mLangChangedEventShooter;

    /**
     * Passing null or an empty string removes composing text.
     */
    public void setComposingText(String s) {
        if (mComposingText == null) {
            mComposingText = new SpannableStringBuilder();
            mComposingStyleBg = new BackgroundColorSpan(Color.argb(255, 187, 222, 251));
            mComposingStyleFg = new ForegroundColorSpan(Color.BLACK);
        }
        // The editor is told only when its composing text changes, so a selection without any
        // composing text is left alone.
        boolean hadText = hasComposingText();
        mComposingText.clear();
        if (s != null && s.length() > 0) {
            // The spans are composing spans, so they go when the editor finishes composing.
            mComposingText.append(s);
            mComposingText.setSpan(mComposingStyleBg, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE | Spanned.SPAN_COMPOSING);
            mComposingText.setSpan(mComposingStyleFg, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE | Spanned.SPAN_COMPOSING);
        }

        InputConnection ic = getCurrentInputConnection();
        if (ic != null && (hadText || hasComposingText())) {
            ic.setComposingText(mComposingText, 1);
        }
    }

    private EventShooter mConvResultUpdatedEventShooter;
    private EventShooter mFilterChangedEventShooter;
    private EventShooter mClearEventShooter;
    private EventShooter mHwRecogResultUpdateEventShooter;
    private EventShooter mLineColorChangedEventShooter;
    private EventShooter mLineWidthTypeChangedEventShooter;

    private EventShooterWithParam mStroeUpdatedEventShooter;

    /**
     * Packs the model's strokes and guidelines, the current filter, the language's word spacing
     * and any segmentation markers, plus a new exec context that cancelRecognition can cancel.
     */
    private HwRecognitionContext.RecognitionParam getRecognitionParam() {
        List<Float> splitPosition = null;
        List<Float> joinPosition = null;
        if (mRecogSegmentation != null) {
            splitPosition = mRecogSegmentation.getSplitPosition();
            joinPosition = mRecogSegmentation.getJoinPosition();
        }
        HwRecognitionContext.RecognitionParam r = new HwRecognitionContext.RecognitionParam(
                mHwStrokesModel.getHwStrokes(),
                mPrefs.getFilter(mLang),
                mHwStrokesModel.getGuidelines(),
                LocaleUtil.wordSpaceCoefficientForLanguage(mLang, mPrefs),
                splitPosition,
                joinPosition,
                new RACExecContext());

        return r;
    }

    /**
     * The third element is the exec context that sendMessage stores for message 102.
     */
    private Object[] createConversionParam(String cnvInput, HwRecognitionResult hwrResult) {
        return new Object[] { cnvInput, hwrResult, new RACExecContext() };
    }

    /**
     * Five built-in pens, all black except the last, a half-transparent red marker; index 0 is the
     * standard pen. The list is unmodifiable.
     */
    static List<NtPenStyle> defaultPenStyles() {
        ArrayList<NtPenStyle> styles = new ArrayList<NtPenStyle>();

        NtPenStyle standard = new NtPenStyle();
        standard.setType("standard");
        standard.setLineColor(Color.argb(255, 0, 0, 0));
        standard.setLineWidth(5.0f);
        standard.setPenAngle(0.0f);
        standard.setPenRate(0.0f);
        styles.add(standard);

        NtPenStyle thinBrush = new NtPenStyle();
        thinBrush.setType("calligraphy");
        thinBrush.setLineColor(Color.argb(255, 0, 0, 0));
        thinBrush.setLineWidth(1.5f);
        thinBrush.setPenAngle(45.0f);
        thinBrush.setPenRate(2.0f);
        styles.add(thinBrush);

        NtPenStyle brush = new NtPenStyle();
        brush.setType("calligraphy");
        brush.setLineColor(Color.argb(255, 0, 0, 0));
        brush.setLineWidth(5.0f);
        brush.setPenAngle(45.0f);
        brush.setPenRate(2.0f);
        styles.add(brush);

        NtPenStyle reversedBrush = new NtPenStyle();
        reversedBrush.setType("calligraphy");
        reversedBrush.setLineColor(Color.argb(255, 0, 0, 0));
        reversedBrush.setLineWidth(5.0f);
        reversedBrush.setPenAngle(175.0f);
        reversedBrush.setPenRate(2.0f);
        styles.add(reversedBrush);

        NtPenStyle marker = new NtPenStyle();
        marker.setType("calligraphy");
        marker.setLineColor(Color.argb(255, 238, 51, 51));
        marker.setLineAlpha(0.5f);
        marker.setLineWidth(10.0f);
        marker.setPenAngle(45.0f);
        marker.setPenRate(2.0f);
        styles.add(marker);

        return Collections.unmodifiableList(styles);
    }

    private void fireHwRecognitionResultUpdateEvnet() {
        if (mHwRecogResultUpdateEventShooter == null) {
            mHwRecogResultUpdateEventShooter = new EventShooter() {
                @Override
                public void shoot(MazecEventListener listener) {
                    listener.onRecognitionResultUpdated(MazecIms.this, mHwrResult);
                }
            };
        }
        fireEvent(this, mHwRecogResultUpdateEventShooter);
    }

    /**
     * One shooter instance is reused and handed the lists just before each firing.
     */
    private void fireStrokeUpdateEvent(List<HwStroke> added, List<HwStroke> removed) {
        if (mStroeUpdatedEventShooter == null) {
            mStroeUpdatedEventShooter = new EventShooterWithParam() {
                private List<HwStroke> added = null;
                private List<HwStroke> removed = null;

                @Override
                public void shoot(MazecEventListener listener) {
                    listener.onStrokeUpdated(MazecIms.this, added, removed);
                }

                @Override
                public void setEventParams(Object... params) {
                    added = (List<HwStroke>) params[0];
                    removed = (List<HwStroke>) params[1];
                }
            };
        }
        mStroeUpdatedEventShooter.setEventParams(added, removed);
        fireEvent(this, mStroeUpdatedEventShooter);
    }

    /*
     * Operation Methods for Model
     */
    private void sendMessage(int eventCode, Object param) {
        // Replies come back to this service.
        sendMessage(eventCode, param, this);
    }

    /**
     * Dropped when there is no background handler or context. Each message carries the model's
     * last stroke action time so replies can be checked for staleness. A recognition request
     * cancels pending recognition and conversion and becomes the one to cancel later; a conversion
     * or prediction request cancels only the pending conversion.
     */
    public void sendMessage(int eventCode, Object param, MessageHandler handler) {
        BackgroundTaskHandler backTaskHandler = BackgroundTaskHandler.getHandler();
        if (backTaskHandler == null || mRacContext == null) return;
        MessageParam mp = new MessageParam(mRacContext, handler, param, mHwStrokesModel.getLastStrokeRelatedActionTime());
        if (53 == eventCode) {
            cancelRecognition();
            cancelConversion();

            mLastRecogReq = mp;
            mLastRecogReqCtx = ((HwRecognitionContext.RecognitionParam) param).execContext();
        } else if (102 == eventCode || 104 == eventCode) {
            cancelConversion();

            mLastConvReq = mp;
            if (102 == eventCode) {
                Object[] objs = (Object[]) param;
                if (objs.length > 2) mLastConvReqCtx = (RACExecContext) objs[2];
            }
        }
        backTaskHandler.sendMessage(backTaskHandler.obtainMessage(eventCode, mp));
    }

    /**
     * Any pending conversion is cancelled first. The result is kept only when its request time is
     * not older than the last stroke action, but a prediction for its top string is requested
     * either way. A top string of "!showseg" turns on display of segmentation points.
     */
    public void handleHwRecognized(Object param, long reqTime) {
        cancelConversion();
        HwRecognitionResult hwrResult = (HwRecognitionResult) param;

        String recognized = hwrResult == null ? null : hwrResult.getTopCandidateString();
        if (reqTime >= mHwStrokesModel.getLastStrokeRelatedActionTime()) {
            setHwrResult(hwrResult);
        }

        if (recognized != null) {
            if (recognized.indexOf('!') == 0) {
                String command = recognized.substring(1);

                if (command.equalsIgnoreCase("showseg")) {
                    MazecConfig.setDebugShowRecognitionSegmentationPoints(true);
                }
            }
        }

        if (recognized != null) {
            sendMessage(102, createConversionParam(recognized, hwrResult));
        }

    }

    /**
     * Both conversion replies show the result and put its input in the editor as composing text.
     */
    public void handleConverted(Object param) {
        ConvertResult cnvResult = (ConvertResult) param;
        {
            setCnvResult(cnvResult);
            setComposingText(cnvResult.getInput());
        }
    }

    public void handleGetFilterCharacters(Object param)
    {}

    /**
     * Stores the characters in the static field read by
     * getClassroomLearnedKanjiCharactersIfLearnedPreced.
     */
    public void handleGetLearnedKanjiCharacters(Object param) {
        String characters = (String)param;
        setClassRoomLearnedKanjiCharacters(characters);
    }

    /**
     * True after a candidate was sent for learning; breakSequence sends the end message once and
     * resets it.
     */
    private boolean mIsLearning;
    private RACExecContext mLastConvReqCtx = null;
    private MessageParam mLastConvReq = null;
    private RACExecContext mLastRecogReqCtx = null;
    private MessageParam mLastRecogReq = null;
    /**
     * Replies whose request time is older than this are dropped by handleMessage.
     */
    private long mReRecognitionRequestTime = -1;

    /**
     * Cancels the last conversion request and its exec context, then forgets both.
     */
    public void cancelConversion() {
        if (mLastConvReq != null) {
            mLastConvReq.cancel();
            if (mLastConvReqCtx != null) {
                mLastConvReqCtx.cancel();
                mLastConvReqCtx = null;
            }
            mLastConvReq = null;
        }
    }

    /**
     * Also cancels a delayed request posted by recognize or rerecognize.
     */
    public void cancelRecognition() {
        if (mLastRecogReq != null) {
            mLastRecogReq.cancel();
            if (mLastRecogReqCtx != null) {
                mLastRecogReqCtx.cancel();
                mLastRecogReqCtx = null;
            }
            mLastRecogReq = null;
        }
        if (mHwRecognitionRequesterPostTime > 0) {
            mHandler.removeCallbacks(mHwRecognitionRequester);
            mHwRecognitionRequesterPostTime = -1;
        }
    }

    // メッセージングメイン
    @Override
    public void handleMessage(int eventCode, long reqTime, Object param) {
        // Replies are handled only in text mode and only when not older than the last
        // re-recognition time; others are dropped.
        if (reqTime >= mReRecognitionRequestTime && getInputMode() == INPUT_MODE_TEXT) {
            switch (eventCode) {
            case 2:
                handleHwRecognized(param, reqTime);
                break;
            case 3:
                handleConverted(param);
                break;
            case 4:
                handleConverted(param);
                break;
            case 270:
                handleGetFilterCharacters(param);
                break;
            case 271:
                handleGetLearnedKanjiCharacters(param);
                break;
            }
        }
    }

    private void breakSequence() {
        if (mIsLearning) {
            sendMessage(107, null);
            mIsLearning = false;
        }
    }

    /**
     * Converts strokes sent by the client into text with its own recognition context, one stroke
     * set at a time in arrival order, and replies to the client with the text and the block-split
     * strokes. The context is made once a language is known, and strokes queued before that are
     * recognised then.
     */
    private class Strokes2TextConverter implements MessageHandler {
        private RACContext mRacCtx = null;
        private List<HwStrokes> mStrokes = new ArrayList<HwStrokes>();

        public Strokes2TextConverter() {
            if (MazecIms.this.mRacContext != null && MazecIms.this.mLang != null) {
                setLanguage(MazecIms.this.mLang);
            }
        }

        /**
         * Emptying the queue makes a late recognition reply be ignored.
         */
        public void dispose() {
            if (mRacCtx != null) {
                sendMessage(22, null);
                mRacCtx = null;
            }
            mStrokes.clear();
        }

        @Override
        public void handleMessage(int eventCode, long reqTime, Object param) {
            switch (eventCode) {
            case 2:
                recognized((HwRecognitionResult)param);
                break;
            default:
            break;
            }
        }

        /**
         * Each add requests recognition of the queue head when a context exists.
         */
        public void addStrokes(HwStrokes strokes) {
            mStrokes.add(strokes);
            if (mRacCtx != null) {
                recognize();
            }
        }

        /**
         * Creates the context on the first non-null language and then recognises anything queued.
         * Learning is sent false and conversion true, the same flags the service sends in
         * setupRACContextForEditorInfo.
         */
        public void setLanguage(String language) {
            boolean needRecog = false;
            if (mRacCtx == null && language != null) {
                BackgroundTaskHandler backTaskHandler = BackgroundTaskHandler.getHandler();
                mRacCtx = backTaskHandler.createContext(null, new MessageParam.ContextConfig(language));
                needRecog = true;
            }
            if (mRacCtx != null) {
                sendMessage(58, language);
                sendMessage(109, null);
                sendMessage(110, false);
                sendMessage(111, true);
                if (needRecog && !mStrokes.isEmpty()) recognize();
            }
        }

        protected void recognize() {
            if (mStrokes.isEmpty()) return;

            List<Float> splitPosition = null;
            List<Float> joinPosition = null;
            if (mRecogSegmentation != null) {
                splitPosition = mRecogSegmentation.getSplitPosition();
                joinPosition = mRecogSegmentation.getJoinPosition();
            }

            // Uses the head stroke set with the service's filter, guidelines, word spacing and
            // segmentation markers.
            HwRecognitionContext.RecognitionParam param = new HwRecognitionContext.RecognitionParam(mStrokes.get(0), mPrefs.getFilter(mLang),
                    mHwStrokesModel.getGuidelines(), LocaleUtil.wordSpaceCoefficientForLanguage(mLang, mPrefs), splitPosition, joinPosition, new RACExecContext());
            sendMessage(53, param);
        }

        protected void recognized(HwRecognitionResult hwrResult) {
            // A reply that comes after dispose() finds no strokes left and is dropped.
            if (mStrokes.isEmpty()) return;
            Bundle data = new Bundle();
            String text = hwrResult.getTopCandidateString();
            if (text != null && text.length() > 0) {
                data.putString("text", text);
            }

            // The head is removed and split along the result's blocks; the next queued set is
            // recognised afterwards.
            List<HwStrokes> strokesList = mHwStrokesModel.diviededStrokesListByStrokeBlocks(mStrokes.remove(0), hwrResult.getStrokeBlocks());
            if (strokesList != null && strokesList.size() > 0) {
                data.putParcelable("stroke_data", new StrokesAndStyles(mClientVer, StrokeUtil.convertStrokesListToNA(strokesList)));
            }
            performPrivateCommand("com.zenvitec.mazecapi.action_reply.convert_strokes", data);
            if (!mStrokes.isEmpty()) recognize();
        }

        /**
         * Unlike the service's sendMessage, this does not check for a handler or context and
         * records nothing for cancelling.
         */
        protected void sendMessage(int eventCode, Object param) {
            BackgroundTaskHandler backTaskHandler = BackgroundTaskHandler.getHandler();
            backTaskHandler.sendMessage(backTaskHandler.obtainMessage(eventCode, new MessageParam(mRacCtx, this, param)));
        }
    }

    private Strokes2TextConverter mStrokes2Text = null;

    /**
     * Turns model changes into recognition requests, listener events and segmentation updates.
     */
    private class HwStrokeListenerImpl extends HwStrokeAdapter {
        /**
         * Delay before recognising after one new stroke: 200 ms, or 400 ms once more than 10
         * strokes exist; for example the eleventh stroke waits 400 ms.
         */
        private static final int DELAY_REQUEST_HWR = 200;
        private static final int DELAY_REQUEST_HWR2 = 400;

        @Override
        public void notifyStrokeUpdated(List<HwStroke> added, List<HwStroke> removed) {
            if (mHwStrokesModel == null) return;

            // An empty model runs clear; otherwise listeners hear the change, and in text mode one
            // new stroke schedules a delayed recognition while any other change re-recognises at
            // once.
            if (!mHwStrokesModel.hasStrokes()) {
                MazecIms.this.clear();
            } else {
                MazecIms.this.fireStrokeUpdateEvent(added, removed);

                if (getInputMode() == INPUT_MODE_TEXT) {
                    if (removed == null || removed.size() == 0) {
                        if (added != null && added.size() == 1) {
                            recognize(mHwStrokesModel.getHwStrokes().strokeCount() > 10 ? DELAY_REQUEST_HWR2 : DELAY_REQUEST_HWR);
                        } else {
                            rerecognize(0);
                        }
                    } else {
                        rerecognize(0);
                    }
                }
            }

            // On removal the segmentation is rebuilt from the removed strokes that were not also
            // added, or cleared when no strokes remain.
            if (mRecogSegmentation != null) {
                if(removed != null && removed.size() > 0) {
                    if (mHwStrokesModel != null) {
                        if(mHwStrokesModel.hasStrokes()) {
                            HwStrokes currentStrokes = mHwStrokesModel.getHwStrokes();
                            HwStrokes remainStrokes = new HwStrokes();
                            remainStrokes.setGuidelinesWithTop(currentStrokes.topLine(), currentStrokes.baseLine());
                            for (HwStroke stroke : removed) {
                                // Si removed contient des HwStroke de added, on ne doit pas inséré ces strokes
                                if (added != null && (added.indexOf(stroke) >= 0)) {
                                    continue;
                                }

                                remainStrokes.addStroke(stroke);
                            }
                            mRecogSegmentation.ClearWithStrokes(remainStrokes);
                        } else {
                            mRecogSegmentation.Clear();
                        }
                    }
                }
            }
        }

        /**
         * A shift of 0 or NaN is ignored. When the shifted set holds as many strokes as the model
         * and the shift lies between a thirtieth of and one line height, a marker is added: a
         * right shift splits at the middle of the new gap, a left shift joins at the boundary's
         * new place. For example guidelines 0 and 100 give a line height of 150; a right shift of
         * 40 at boundary 300 adds a split at 320, a left shift of 40 a join at 260. All markers
         * are then shifted.
         */
        @Override
        public void notifyStrokeShifted(float strokesXBoundary, float offsetX, HwStrokes shifted) {
            if (offsetX == 0 || Float.isNaN(offsetX)) {
                return;
            }

            List<Float> insertPositions = new ArrayList<Float>();

            if (shifted.strokeCount() == mHwStrokesModel.getHwStrokes().strokeCount()) {
                HwStrokes currentStrokes = mHwStrokesModel.getHwStrokes();
                double lineHeight = (currentStrokes.baseLine() - currentStrokes.topLine()) * 1.5f;

                // espace pour le namiashi (ou namizou) <-> offset compris entre 1/30 à 1 du lineHeight
                if (lineHeight / 30. < Math.abs(offsetX) && Math.abs(offsetX) < lineHeight * 1.0) {
                    // On ajoute une position au milieu du déplacement
                    float position = (offsetX >= 0) ? strokesXBoundary + offsetX / 2 : strokesXBoundary + offsetX;
                    setRecognitionSegmentationPosition(position, offsetX > 0 ? 1 : 0, shifted);
                    insertPositions.add(position);
                }
            }
            // déplacement -> on mets à jour la position du séparateur
            if (mRecogSegmentation != null) {
                mRecogSegmentation.shift(offsetX, strokesXBoundary, insertPositions);
            }
        }

        @Override
        public void notifyGuidelineUpdated() {
            float[] guidelines = mHwStrokesModel.getGuidelines();

            fireMazecEvent(26, guidelines, null);
        }
    };

    /**
     * Stroke action time when the delayed request was posted; -1 when none is pending.
     */
    private long mHwRecognitionRequesterPostTime = -1;
    /**
     * Sends the request only if no stroke action happened since posting. It is recorded for
     * cancelling like one from sendMessage, but a pending conversion is not cancelled here.
     */
    private Runnable mHwRecognitionRequester = new Runnable() {
        @Override
        public void run() {
            if (mHwRecognitionRequesterPostTime == mHwStrokesModel.getLastStrokeRelatedActionTime()) {
                BackgroundTaskHandler backTaskHandler = BackgroundTaskHandler.getHandler();
                if (backTaskHandler == null || mRacContext == null) return;
                HwRecognitionContext.RecognitionParam params = getRecognitionParam();
                MessageParam msg = new MessageParam(mRacContext, MazecIms.this, params, mHwRecognitionRequesterPostTime);
                mLastRecogReq = msg;
                mLastRecogReqCtx = params.execContext();
                backTaskHandler.sendMessage(backTaskHandler.obtainMessage(53, msg));
            }
        }
    };

    /*
     * IME Event Listener
     */

    public static interface EventShooter {
        /**
         * Calls one listener method; the fire methods run it for each listener.
         */
        void shoot(MazecEventListener listener);
    }

    /**
     * For events with arguments: setEventParams is called right before each firing.
     */
    public static interface EventShooterWithParam extends EventShooter {
        void setEventParams(Object... params);
    }

    public void addMazecEventListener(MazecEventListener listener) {
        mMazecEventListeners.add(listener);
    }

    public void removeMazecEventListener(MazecEventListener listener) {
        mMazecEventListeners.remove(listener);
    }

    public void clearMazecEventListener() {
        mMazecEventListeners.clear();
    }

    /**
     * Does nothing while the view is hidden; the source listener, if given, is skipped.
     */
    public void fireMazecEvent(int eventCode, Object param, Object source) {
        if (!mIsAvailable) return;

        if (source == null) {
            for (MazecEventListener listener : mMazecEventListeners) {
                listener.onEvent(eventCode, param);
            }
        } else {
            for (MazecEventListener listener : mMazecEventListeners) {
                if (listener != source)
                    listener.onEvent(eventCode, param);
            }
        }
    }

    /**
     * Does nothing while the view is hidden; the source, if it is a listener, is skipped.
     */
    public void fireEvent(Object source, EventShooter shooter) {
        if (!mIsAvailable) return;

        for (MazecEventListener listener : mMazecEventListeners) {
            if (listener != source) {
                shooter.shoot(listener);
            }
        }
    }

    /**
     * Receives replies from the background handler and passes code, request time and payload to
     * the MessageParam's replyTo handler; messages without a param or reply target are ignored.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            MessageParam m = (MessageParam) msg.obj;
            if (m == null) return;
            MessageHandler h = m.replyTo;
            if (h == null) return;

            h.handleMessage(msg.what, m.msgTime, m.obj);
        }
    };

    /**
     * Any key from the keyboard drops the reference strokes.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (mRefStrokes != null) {
            mRefStrokes = null;
            fireMazecEvent(24, null, null);
        }
    }

    /*
     * BackKey Handling
     */
    public static interface OnBackListener {
        public boolean onBackPressed();
    }

    public void addOnBackListener(OnBackListener listener) {
        mOnBackListeners.add(listener);
    }

    public void removeOnBackListener(OnBackListener listener) {
        mOnBackListeners.remove(listener);
    }

    public void clearOnBackListeners() {
        mOnBackListeners.clear();
    }

    public boolean isInputModeChangedFromApp() {
        return mIsInputModeChangedFromApp;
    }

    /**
     * Returns true when the new client takes strokes and the model holds a line-pen stroke
     * (CLIENT_TYPE_NOTEANYTIME) or a fountain, calligraphy or other pen stroke
     * (CLIENT_TYPE_7NOTES); onStartInput then clears the strokes.
     */
    private boolean hasIncompatibleStroke(int clientType, boolean canInputStroke) {
        if (!canInputStroke) return false;
        if (clientType == CLIENT_TYPE_NOTEANYTIME) {
            return hasStrokeOfPenType(StrokeStyle.PEN_TYPE_LINE);
        } else if (clientType == CLIENT_TYPE_7NOTES) {
            return (hasStrokeOfPenType(StrokeStyle.PEN_TYPE_FOUNTAIN) || hasStrokeOfPenType(StrokeStyle.PEN_TYPE_CALLIGRAPHY) || hasStrokeOfPenType(StrokeStyle.PEN_TYPE_OTHER));
        } else {
            return false;
        }
    }

    private boolean hasStrokeOfPenType(int penType) {
        HwStrokes allStrokes = mHwStrokesModel.getHwStrokes();
        for (int i = 0, end = allStrokes.strokeCount(); i < end; ++i) {
            HwStroke s = allStrokes.getStroke(i);
            if (s.getStrokeStyle().getPenType() == penType)
                return true;
        }
        return false;
    }

    public String getLangDicDir() {
        return mLangDicDir;
    }

    /**
     * A position already inside a marker space is skipped; otherwise a non-zero direction adds a
     * split and zero adds a join.
     */
    private void setRecognitionSegmentationPosition(float xPosition, int isDirectionRight, HwStrokes referenceStrokes) {
        if (mRecogSegmentation == null) return;

        // Si la position est déjà contenue dans une marqueur ou splitPosition de stroke, on ne rajoute pas de marqueur
        if (mRecogSegmentation.isPositionContainedInSpace(xPosition)) {
            return;
        }

        //déplacement vers la droite
        if (isDirectionRight != 0) {
            mRecogSegmentation.addSplitPosition(xPosition, referenceStrokes);
        } else {
            //déplacement vers la gauche
            mRecogSegmentation.addJoinPosition(xPosition, referenceStrokes);
        }
    }

    public RecognitionSegmentation getRecognitionSegmentation() {
        return mRecogSegmentation;
    }

    private RecognitionSegmentation mRecogSegmentation = null;

    /**
     * Closes any popup the view shows.
     */
    public void onNAEditorActivityExecDestory() {
        if (null != mInputView)
            mInputView.clearPopup();
    }

    private static String _classRoomLearnedKanjiCharacters;

    public static void setClassRoomLearnedKanjiCharacters(String classRoomLearnedKanjiCharacters) {
        _classRoomLearnedKanjiCharacters = classRoomLearnedKanjiCharacters;
    }

    public static String getClassRoomLearnedKanjiCharacters() {
        return _classRoomLearnedKanjiCharacters;
    }

    /**
     * Returns the learned characters only when the kanji recognition mode is the learned-preceded
     * mode; null otherwise, or before preferences exist.
     */
    public String getClassroomLearnedKanjiCharactersIfLearnedPreced() {
        if (null == mPrefs) return null;
        if (mPrefs.getKanjiRecognitionMode() != RACConfig.KANJI_RECOGNITION_MODE_LEARNED_PRECED) return null;
        return getClassRoomLearnedKanjiCharacters();
    }

    /**
     * Accepts only filter numbers 0 to 4, 7 and 8; any other returns -1, which callers skip.
     */
    private int getFilterFromApp(int filter) {
        switch(filter) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
                return filter;
        }

        return -1;
    }

    /**
     * Resource name resolved by RHelper in onCreateInputView; being protected, a subclass can
     * supply another layout.
     */
    protected String getViewResId() {
        return "layout.mazec_view";
    }
}
