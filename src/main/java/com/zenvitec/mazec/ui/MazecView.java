/*
 * Builds and drives the input method's main view, which stacks a menu bar of buttons, a
 * conversion-candidate bar, a handwriting panel and a soft-keyboard panel into upper, center and
 * lower panels. The service calls initView once and then starting on each input start; starting
 * inflates and wires every part, lays them out and applies the current mode through
 * onUIModeChanged. replacing and closing cancel pending work and popups. Events from MazecIms
 * listeners and popup dismissals feed updateButtonStates, which shows, hides and enables buttons
 * from the input mode, the stroke model and the editor action. Press-and-hold behaviour runs
 * through Repeater objects posted to the service Handler, with mRepeater, mPopupMenu and
 * mDelayedPopupCreator_ as shared state that clearCallbacks and clearPopup reset.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvitec.mazec.BuildConfig;
import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.CheckUpdateActivity;
import com.zenvitec.mazec.MazecAlertMessageActivity;
import com.zenvitec.mazec.MazecEventAdapter;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.MushProxyActivity;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.util.LocaleUtil;
import com.zenvitec.nt.share.NtPenStyle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Implements OnBackListener so that onBackPressed, registered in initView, can consume the back
 * key while the menu window or the candidate popup is open.
 */
public class MazecView extends LinearLayout implements MazecIms.OnBackListener {
    /**
     * Levels stored in the mode-menu popup by setupMenuPopupContent and acted on by
     * onDismissMenuBtns; MENU_BUTTON_NONE matches no case there, so releasing on that level does
     * nothing.
     */
    public static final int MENU_BUTTON_NONE = 0;
    public static final int MENU_BUTTON_MENU = 1;
    public static final int MENU_BUTTON_TEXT = 2;
    public static final int MENU_BUTTON_STROKE = 3;
    public static final int MENU_BUTTON_KEYBOARD = 4;

    /**
     * Repeat timings are milliseconds passed to Handler.postDelayed. Holding backspace for one
     * second sends one delete at 0 ms, then at 700, 750, 800, 850, 900, 950 and 1000 ms, eight in
     * all.
     */
    private static final int REPEAT_INTERVAL = 50;
    private static final int REPEAT_INITIAL_DELAY = 700;
    /**
     * The space button repeats more slowly: one space on press, the next at 1000 ms, then every
     * 200 ms, so a 1.5 s hold gives spaces at 0, 1000, 1200 and 1400 ms.
     */
    private static final int SPACE_REPEAT_INITIAL_DELAY = 1000;
    private static final int SPACE_REPEAT_INTERVAL = 200;

    /**
     * Repeat intervals for the cursor popups; HIGH is the shorter one and is paired with
     * particular key types in the cursor handlers, so those types move the cursor twice as often
     * (every 200 ms instead of 400).
     */
    private static final int CUR_KEY_REPEAT_DELAY_HIGH   = 200;
    private static final int CUR_KEY_REPEAT_DELAY_NORMAL = 400;

    /**
     * Levels of the enter-convert popup built in initEnterConvertButton; the first commits the
     * current candidate and the second commits the strokes.
     */
    private static final int ENTER_CONVERT_STROKE_NONE = 0;
    private static final int ENTER_CONVERT_STROKE_FIRST_CANDIDATE = 1;
    private static final int ENTER_CONVERT_STROKE_STROKES = 2;

    /**
     * Levels of the space popups: HALF commits an ASCII space and FULL commits U+3000. Whichever
     * comes first in a button's levels array is what a plain tap commits.
     */
    private static final int ENTER_SPACE_NONE = 0;
    private static final int ENTER_SPACE_HALF = 1;
    private static final int ENTER_SPACE_FULL = 2;

    /**
     * Levels of the delete-stroke popup, handled in initDeleteStrokeButton's execute; NONE matches
     * no case there, so execute returns false and no click sound plays.
     */
    private static final int DELETE_STROKE_NONE = 0;
    private static final int DELETE_STROKE_ONE = 1;
    private static final int DELETE_STROKE_BLOCK = 2;
    private static final int DELETE_STROKE_ALL = 3;

    /**
     * How long a finger must stay down on the menu or space buttons before their popup appears;
     * releasing sooner removes the pending DelayedPopupCreator, so the tap path runs instead.
     */
    private static final int POPUP_DELAY = 300;

    /**
     * Milliseconds the backspace button stays disabled after a stroke delete on smartphones;
     * mDeleteBackwardRestorer re-enables it when this delay ends.
     */
    private static final int DELAY_ENABLE_DELETE_BACKWARD = 1250;

    /**
     * Found in this view's own layout on the first setup call and kept afterwards; later starting
     * calls empty them and add the newly inflated parts.
     */
    private LinearLayout mUpperPanel;
    private LinearLayout mCenterPanel;
    private LinearLayout mLowerPanel;

    /**
     * Created in initKeyboardPanel only when the keyboard view id is found, and replaced on each
     * starting call after its old listener registrations are removed.
     */
    private KeyboardManager mKeyboardManager;

    /**
     * Button fields are looked up again in each freshly inflated mMenuBar during starting. Any of
     * them is null when the current layout lacks that id, which is why the setup code checks for
     * null before wiring each one.
     */
    private ImageView mButtonMenu = null;
    private ImageView mButtonDeleteStroke = null;
    private ImageView mButtonNewLine = null;
    private ImageView mButtonAction = null;
    private ImageView mButtonEnterStroke = null;
    private ImageView mButtonEnterConvert = null;
    private ImageView mButtonSkip = null;
    private ImageView mButtonSpace = null;
    private ImageView mButtonSpaceHw = null;
    private ImageView mButtonSpaceFw = null;
    private ImageView mButtonBackspace = null;
    private ImageView mButtonCursor = null;
    private ImageView mButtonCursorLeft = null;
    private ImageView mButtonCursorRight = null;
    private ImageView mButtonHide = null;
    private ImageView mButtonSwitchIME = null;
    private View      mButtonNext = null;
    private View      mButtonPrev = null;
    private LinearLayout mKeyboardPanel;

    /**
     * Recreated in initCnvCandidatesBar and handed to the KeyboardManager constructor, so starting
     * has to build it before initKeyboardPanel, which is the order starting uses.
     */
    private CnvCandidatesBar mCnvCandidatesBar = null;

    private ImageView mImStroke = null;
    private ImageView mImText = null;
    private ImageView mImKeyboard = null;
    private ImageView mImHandwriting = null;

    private SelectFilterView mSelectFilterView = null;
    private SelectColorView mSelectColorView = null;
    private SelectWidthView mSelectWidthView = null;

    private ToggleImageView mButtonHeightChanger = null;

    private ImageView mButtonMushroom = null;

    /**
     * At most one popup of each kind is tracked. Each popup's dismiss listener clears its field,
     * so a field that is still set refers to a popup this view has not yet closed.
     */
    private PopupMenu mPopupMenu = null;
    private CursorKeysPopuper mPopupCurKeys = null;
    private MenuPopupWindow mMenuPopupWnd = null;
    private CnvCandidatesPopupWindow mPopupCnvCands = null;

    private HandWritingView mHwView;
    /**
     * The stroke model shared with the service; hasStrokes on it decides most button visibility,
     * so the update methods must not run before initView assigns it.
     */
    private HwStrokesModel mViewData;
    private HandwritingPanel mHwPanel = null;

    private View mMenuBar = null;
    private View mDummyCandidates = null;

    /**
     * Covers the panels while the language is still unknown; the touch listener set in initView
     * consumes every touch on it.
     */
    private View mProgressOverlay;
    
    /**
     * True only between the end of starting and closing; onKeyDown and onUpdateSelection ignore
     * input while it is false.
     */
    private boolean mEnable;

    /**
     * The single active repeater. startRepeat replaces it without stopping the old one, so callers
     * that may already have one running call stopRepeat first, as the cursor popup handlers do.
     */
    private Repeater mRepeater;

    /**
     * The popup creation that is still waiting for its delay. It is cleared by its own run, by the
     * release or cancel handlers, and by clearCallbacks.
     */
    private DelayedPopupCreator mDelayedPopupCreator_;

    // 削除ボタンを再び押せるようにする
    private Runnable mDeleteBackwardRestorer = new Runnable() {
        @Override
        public void run() {
            // Drops any still-queued post of this runnable so that one run restores the button,
            // whichever stroke delete scheduled it.
            MazecIms.getInstance().getHandler().removeCallbacks(mDeleteBackwardRestorer);
            if (mButtonBackspace != null) {
                mButtonBackspace.setEnabled(true);
            }
        }
    };
    
    public MazecView(Context context) {
        super(context);
        // init is an empty hook in this class; the real wiring happens in initView and starting,
        // which both need the MazecIms instance.
        init();
    }

    public MazecView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Must be called once before starting: it caches the stroke model and the progress overlay,
     * which onUIModeChanged and the update methods use without null checks.
     */
    public void initView(final MazecIms ims) {
        HwrCandidateSelector.setLang(ims.getLanguage());
        ims.addOnBackListener(this);
        // The adapter keeps the buttons in step with service events. Every branch ends in a state
        // refresh, except onFilterChanged, which only moves the filter selector.
        ims.addMazecEventListener(new MazecEventAdapter() {
            @Override public void onFilterChanged(MazecIms ims, int filter) {
                if(mSelectFilterView != null) {
                    mSelectFilterView.setSelectedFilter(filter);
                }
            }

            @Override public void onContentsCleared(MazecIms ims) {
                updateButtonStates();
                // After a clear, the candidates view is shown only if strokes or candidates are
                // still present; showHideCnvResult also requires text mode and acts only in one
                // vendor's build.
                showHideCnvResult(mViewData.hasStrokes() || mCnvCandidatesBar.hasCandidates());
            }

            @Override public void onConvertResultUpdated(MazecIms ims, ConvertResult result) {
                updateButtonStates();
            }

            @Override public void onLanguageChanged(MazecIms ims, String lang,
                    boolean isLatinLang) {
                HwrCandidateSelector.setLang(lang);
                updateButtonStates();
                if (lang != null) {
                    // Hides the overlay as soon as a language is known; onUIModeChanged is what
                    // shows it while the language is still null.
                    mProgressOverlay.setVisibility(View.GONE);
                }
            }

            @Override public void onStrokeUpdated(MazecIms ims, List<HwStroke> addedStrokes,
                    List<HwStroke> removedStrokes) {
                // 1ストロークだけ追加された場合は軽量版で更新する
                if((removedStrokes == null || removedStrokes.size() == 0) &&
                   addedStrokes != null && addedStrokes.size() == 1) {
                    // A single added stroke with nothing removed is the case while the pen is
                    // writing; any deletion, or a batch of strokes, takes the full update, which
                    // also refreshes the tablet and vendor mode controls.
                    updateButtonStatesInWriting();
                } else {
                    updateButtonStates();
                }
            }

            @Override
            public void onEvent(int event, Object param) {
            }
        });


        // Kept as a reference, not a copy, so later hasStrokes calls always see the service's
        // current strokes.
        mViewData = ims.getHwStrokesModel();

        mProgressOverlay = findViewById(RHelper.getResource("id.progress_overlay"));
        mProgressOverlay.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                // Returning true consumes every touch, so nothing under the overlay reacts while
                // it is visible.
                return true;
            }});
    }

    // メニューバーの初期化 ////////////////////////////////////////////////////////////////
    private void initMenuBar(MazecIms ims) {
        //--------------------
        // 共通部分
        //--------------------
        mMenuBar = ims.getLayoutInflater().inflate(RHelper.getResource("layout.menu_bar_na"), null);

        // カーソルキー
        mButtonCursor = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.cursor_key"));
        // mMenuBar is inflated fresh on each starting call, so every button below is rebound to a
        // new view each time. The cursor key gets one of two touch handlers depending on the
        // device type, and none in other device types.
        if (null != mButtonCursor) {
            if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE) {
                mButtonCursor.setOnTouchListener(new OnTouchListener() {
                    @Override public boolean onTouch(View view, MotionEvent event) {
                        MazecIms mims = MazecIms.getInstance();

                        switch (event.getAction()) {
                        // The press only opens the popup anchored at the button's screen position;
                        // no key is sent until the finger slides and touch reports a level.
                        case MotionEvent.ACTION_DOWN:
                            notifyButtonClicked();

                            // ポップアップウインドウ 表示
                            mPopupCurKeys = new CursorKeysPopupWindow(mims);
                            // This listener also covers dismissals started by the popup itself, so
                            // a repeat never outlives the popup that drives it.
                            mPopupCurKeys.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override public void onDismiss() {
                                    stopRepeat();
                                    mPopupCurKeys = null;
                                }
                            });
                            Rect rect = new Rect();
                            // The popup is shown only when part of the button is visible on
                            // screen. Otherwise mPopupCurKeys stays set but unshown, and the
                            // release handler still dismisses and clears it.
                            if (view.getGlobalVisibleRect(rect)) {
                                int[] location = new int[2];
                                view.getLocationOnScreen(location);

                                mPopupCurKeys.popup(MazecView.this,
                                                    location[0], location[1],
                                                    rect.left, rect.top,
                                                    view.getWidth(), view.getHeight());
                            }
                            break;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // 連続送信をストップ
                            stopRepeat();

                            // アクティブなポップアップをすべて閉じる.
                            if (null != mPopupCurKeys) {
                                mPopupCurKeys.dismiss();
                                mPopupCurKeys = null;
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // ポップアップウインドウ表示中の場合、選択状態の遷移を行う
                            if (null != mPopupCurKeys) {
                                // The raw screen position selects a level. Any level other than
                                // LEVEL_NONE ends the current repeat; unless the level is
                                // LEVEL_STOP, a new repeat starts for the popup's current key
                                // type.
                                int level = mPopupCurKeys.touch((int)event.getRawX(),
                                                                (int)event.getRawY());
                                if (level != CursorKeysPopuper.LEVEL_NONE) {
                                    mims.notifyInputViewTouched();

                                    stopRepeat();

                                    if (level != CursorKeysPopuper.LEVEL_STOP) {
                                        int delay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                        int keyCode;

                                        // Key types 1 and 2 move left and 3 and 4 move right, with
                                        // 1 and 4 at the 200 ms interval. For type 4 at LEVEL_KEY
                                        // the moves come at 0, 200, 400 ms; at any other level the
                                        // first repeat waits 700 ms, giving 0, 700, 900 ms.
                                        switch (mPopupCurKeys.getKeyType()) {
                                        case 1:
                                            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                                            delay = CUR_KEY_REPEAT_DELAY_HIGH;
                                            break;
                                        case 2:
                                            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                                            break;
                                        case 3:
                                            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                                            break;
                                        case 4:
                                            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                                            delay = CUR_KEY_REPEAT_DELAY_HIGH;
                                            break;
                                        default:
                                            // -1 fails the keyCode > 0 test below, so an unlisted
                                            // key type sends nothing and leaves repetition
                                            // stopped.
                                            keyCode = -1;
                                            break;
                                        }
                                        if (keyCode > 0) {
                                            startRepeatKey(keyCode, level == CursorKeysPopuper.LEVEL_KEY ? delay : REPEAT_INITIAL_DELAY, delay);
                                        }
                                    }
                                }
                            }
                            // Moves return false so that the view's own onTouchEvent also receives
                            // them; the other handled actions return true.
                            return false;

                        default:
                            // Other actions, such as secondary pointer events, are consumed
                            // without any effect.
                            return true;
                        }

                        return true;
                    }});
            } else if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
                // The tablet handler matches the smartphone one except that it uses the full popup
                // with eight key types and shows the dummy candidates view while the finger is
                // down.
                mButtonCursor.setOnTouchListener(new OnTouchListener() {
                    @Override public boolean onTouch(View view, MotionEvent event) {
                        MazecIms mims = MazecIms.getInstance();

                        switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // mDummyCandidates is set only by initEnterpriseOnlyUIParts, so this
                            // toggling happens only after that setup has run.
                            if (mDummyCandidates != null) {
                                mims.setCandidatesViewShown(true);
                            }
                            notifyButtonClicked();

                            // ポップアップウインドウ 表示
                            mPopupCurKeys = new FullCursorKeysPopupWindow(mims);
                            mPopupCurKeys.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override public void onDismiss() {
                                    stopRepeat();
                                    mPopupCurKeys = null;
                                }
                            });
                            Rect rect = new Rect();
                            if (view.getGlobalVisibleRect(rect)) {
                                int[] location = new int[2];
                                view.getLocationOnScreen(location);

                                mPopupCurKeys.popup(MazecView.this,
                                                    location[0], location[1],
                                                    rect.left, rect.top,
                                                    view.getWidth(), view.getHeight());
                            }
                            break;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // Hides the dummy candidates view again on release or cancel, pairing
                            // with the show on press.
                            if (mDummyCandidates != null) {
                                mims.setCandidatesViewShown(false);
                            }
                            // 連続送信をストップ
                            stopRepeat();

                            // アクティブなポップアップをすべて閉じる.
                            if (null != mPopupCurKeys) {
                                mPopupCurKeys.dismiss();
                                mPopupCurKeys = null;
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // ポップアップウインドウ表示中の場合、選択状態の遷移を行う
                            if (null != mPopupCurKeys) {
                                int level = mPopupCurKeys.touch((int)event.getRawX(),
                                                                (int)event.getRawY());
                                if (level != CursorKeysPopuper.LEVEL_NONE) {
                                    mims.notifyInputViewTouched();

                                    stopRepeat();

                                    if (level != CursorKeysPopuper.LEVEL_STOP) {
                                        int delay = CUR_KEY_REPEAT_DELAY_NORMAL;
                                        int keyCode;

                                        // Types 0 and 1 move up, 2 and 3 left, 4 and 5 right, 6
                                        // and 7 down. Types 0, 2, 5 and 7 use the 200 ms interval
                                        // and the others 400 ms; for example, type 6 at a non-key
                                        // level moves down at 0, 700 and 1100 ms.
                                        switch (mPopupCurKeys.getKeyType()) {
                                        case 0:
                                            keyCode = KeyEvent.KEYCODE_DPAD_UP;
                                            delay = CUR_KEY_REPEAT_DELAY_HIGH;
                                            break;
                                        case 1:
                                            keyCode = KeyEvent.KEYCODE_DPAD_UP;
                                            break;
                                        case 2:
                                            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                                            delay = CUR_KEY_REPEAT_DELAY_HIGH;
                                            break;
                                        case 3:
                                            keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                                            break;
                                        case 4:
                                            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                                            break;
                                        case 5:
                                            keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                                            delay = CUR_KEY_REPEAT_DELAY_HIGH;
                                            break;
                                        case 6:
                                            keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                                            break;
                                        case 7:
                                            keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                                            delay = CUR_KEY_REPEAT_DELAY_HIGH;
                                            break;
                                        default:
                                            keyCode = -1;
                                            break;
                                        }
                                        if (keyCode > 0) {
                                            startRepeatKey(keyCode, level == CursorKeysPopuper.LEVEL_KEY ? delay : REPEAT_INITIAL_DELAY, delay);
                                        }
                                    }
                                }
                            }
                            return false;

                        default:
                            return true;
                        }

                        return true;
                    }});
            }
        }

        // カーソルキー左
        mButtonCursorLeft = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.cursor_left_key"));
        // A press moves left at once and repeats after 700 ms, then every 50 ms, until release or
        // cancel. The pressed look is set by hand because this listener consumes the events.
        if (null != mButtonCursorLeft) {
            mButtonCursorLeft.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        notifyButtonClicked();

                        // すぐに移動し、連続移動ループを開始する.
                        startRepeatKey(KeyEvent.KEYCODE_DPAD_LEFT, REPEAT_INITIAL_DELAY, REPEAT_INTERVAL);

                        // ボタン表示を変更する.
                        ((ImageView)view).setPressed(true);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // 連続移動ループをストップする.
                        stopRepeat();

                        // ボタン表示を変更する.
                        ((ImageView)view).setPressed(false);
                        break;

                    default:
                        return true;
                    }

                    return true;
                }});
        }

        // カーソルキー右
        mButtonCursorRight = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.cursor_right_key"));
        // Mirrors the left key with DPAD_RIGHT and the same 700/50 ms timing.
        if (null != mButtonCursorRight) {
            mButtonCursorRight.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        notifyButtonClicked();

                        // すぐに移動し、連続移動ループを開始する.
                        startRepeatKey(KeyEvent.KEYCODE_DPAD_RIGHT, REPEAT_INITIAL_DELAY, REPEAT_INTERVAL);

                        // ボタン表示を変更する.
                        ((ImageView)view).setPressed(true);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // 連続移動ループをストップする.
                        stopRepeat();

                        // ボタン表示を変更する.
                        ((ImageView)view).setPressed(false);
                        break;

                    default:
                        return true;
                    }

                    return true;
                }});
        }

        // ストローク削除ボタン
        initDeleteStrokeButton(ims);

        // 日本語入力モードに切り替えボタン
        mButtonSwitchIME = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.iwnn"));
        // Hands a fixed input method component string to MazecIms.switchInputMethod; this view
        // does not check whether that input method exists.
        if (null != mButtonSwitchIME) {
        	mButtonSwitchIME.setOnClickListener(new OnClickListener() {
        		@Override public void onClick(View v) {
        			notifyButtonClicked();

                    MazecIms mims = MazecIms.getInstance();
                    mims.switchInputMethod("com.sec.android.inputmethod.iwnnime.japan/.standardcommon.IWnnLanguageSwitcher");
        		}});
        }

        //--------------------
        // Samsung部分
        //--------------------
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            // インプットモード切替ボタン < 文字
            mImKeyboard = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.mazec_keyboard"));
            // In this vendor's build the mode switch happens only on ACTION_UP, so a cancelled
            // gesture only clears the pressed look. The view is used without a null check, so this
            // layout has to contain the id.
            mImKeyboard.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // クリック音を再生.
                        playSoundEffect(SoundEffectConstants.CLICK);
                        notifyButtonClicked();

                        // ボタン表示を変更する.
                        ((ImageView)view).setPressed(true);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // ボタン表示を変更する.
                        ((ImageView)view).setPressed(false);
                        break;

                    case MotionEvent.ACTION_UP:
                        // インプットモードを切り替える.
                        MazecIms.getInstance().setInputMode(MazecIms.INPUT_MODE_KEYBOARD);
                        // ボタン表示を変更する.
                        ((ImageView)view).setPressed(false);
                        break;

                    default:
                        return true;
                    }

                    return true;
                }});

            // インプットモード切替ボタン 文字 > 手
            mImHandwriting = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.mazec_handwriting"));
            // Same press, cancel and release pattern as the keyboard-switch button, but the
            // release selects INPUT_MODE_TEXT.
            mImHandwriting.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // クリック音を再生.
                        playSoundEffect(SoundEffectConstants.CLICK);
                        notifyButtonClicked();

                        // ボタン表示を変更する.
                        ((ImageView)view).setPressed(true);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        // ボタン表示を変更する.
                        ((ImageView)view).setPressed(false);
                        break;

                    case MotionEvent.ACTION_UP:
                        // インプットモードを切り替える.
                        MazecIms.getInstance().setInputMode(MazecIms.INPUT_MODE_TEXT);
                        // ボタン表示を変更する.
                        ((ImageView)view).setPressed(false);
                        break;

                    default:
                        return true;
                    }

                    return true;
                }});
        }

        //--------------------
        // 通常部分
        //--------------------
        // 改行ボタン
        mButtonNewLine = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.new_line"));
        // In keyboard mode Enter goes through KeyboardManager.keyPress, the same path the
        // keyboard's own keys use; in the other modes it is committed as a key event through
        // MazecIms.onEvent.
        if (null != mButtonNewLine) {
        	mButtonNewLine.setOnClickListener(new OnClickListener() {
        		@Override public void onClick(View v) {
        			MazecIms mims = MazecIms.getInstance();
        			notifyButtonClicked();

        			if (mims.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
        	        	mKeyboardManager.keyPress(KeyEvent.KEYCODE_ENTER);
        	        } else {
        	        	mims.onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_EVENT, KeyEvent.KEYCODE_ENTER, null);
        	        }
        		}});
        }

        // アクションキーボタン
        mButtonAction = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.im_action"));
        // Runs the editor's action. updateButtonStates shows this button only when the editor
        // action is not IME_ACTION_NONE, which is exactly when the new-line button is hidden.
        if (null != mButtonAction) {
        	mButtonAction.setOnClickListener(new OnClickListener() {
        		@Override public void onClick(View v) {
	        	    MazecIms mims = MazecIms.getInstance();
        			notifyButtonClicked();

        			mims.performEditorAction();
        		}});
        }

        // ストロークを確定ボタン
        mButtonEnterStroke = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.enter_stroke"));
        // Commits the pending strokes as they are; updateButtonStates shows this button only in
        // stroke mode while strokes exist.
        if (null != mButtonEnterStroke) {
        	mButtonEnterStroke.setOnClickListener(new OnClickListener() {
        		@Override public void onClick(View v) {
	                MazecIms mims = MazecIms.getInstance();
        			notifyButtonClicked();

        			mims.commitStrokes();
        		}});
        }

        // 変換確定ボタン
        initEnterConvertButton(ims);

        // スキップ/再編集モード終了ボタン
        mButtonSkip = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.skip_reedit"));
        // The button disables itself at once, so a second tap cannot skip twice;
        // updateButtonStates enables it again whenever reedit is still active.
        if (null != mButtonSkip) {
        	mButtonSkip.setOnClickListener(new OnClickListener() {
        		@Override public void onClick(View v) {
	                MazecIms mims = MazecIms.getInstance();
        			notifyButtonClicked();

        			v.setEnabled(false);

        			mims.skipToNextReeditingTarget();
        		}});
        }

        // スペースボタン
        initSpaceButtons(ims);

        // 削除ボタン
        mButtonBackspace = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.delete_backward"));
        // A press deletes once at once, then after 700 ms and every 50 ms until release. Image
        // level 1 is the pressed look and level 0 restores it. In keyboard mode KeyRepeater routes
        // the deletes through KeyboardManager.
        if (null != mButtonBackspace) {
            mButtonBackspace.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        notifyButtonClicked();

                        // すぐに削除し、連続削除ループを開始する.
                        startRepeatKey(KeyEvent.KEYCODE_DEL, REPEAT_INITIAL_DELAY, REPEAT_INTERVAL);

                        // ボタン表示を変更する.
                        ((ImageView)view).setImageLevel(1);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // 連続削除ループをストップする.
                        stopRepeat();

                        // ボタン表示を変更する.
                        ((ImageView)view).setImageLevel(0);
                        break;

                    default:
                        return true;
                    }

                    return true;
                }});
        }

        // メニューボタン
        initMenuButton(ims);

        //--------------------
        // SCS部分
        //--------------------
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            // The clipboard button exists only in this vendor's branch and is wired only when the
            // layout contains it.
            ImageView imClipboard = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.clipboard"));
            if (imClipboard != null) {
                imClipboard.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View view) {
                        notifyButtonClicked();
                        MazecIms.getInstance().handleClipboardButton();
                    }});
            }
        }
    }

    /**
     * The menu button has two behaviours: press-and-hold with a sliding mode popup on smartphones
     * and in one vendor's build, and a plain click that opens settings on tablets.
     */
    private void initMenuButton(MazecIms ims) {
        // メニューボタン
        mButtonMenu = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.menu"));
        if (null != mButtonMenu) {
            // Holding for POPUP_DELAY opens the mode popup; sliding moves the selection and
            // releasing applies it. A release before the popup appears opens the full menu window,
            // or in this vendor's keyboard mode returns to text mode.
            if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE ||
                BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
                mButtonMenu.setOnTouchListener(new OnTouchListener() {
                    @Override public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            notifyButtonClicked();

                            // ボタン表示を変更する.
                            ((ImageView)view).setPressed(true);

                            // Any popup left open by another button is closed first, so the new
                            // popup is the only one tracked in mPopupMenu.
                            clearPopup();

                            // createMenuPopup can return null when there are fewer than two
                            // entries; DelayedPopupCreator then shows nothing, mPopupMenu stays
                            // null and the release takes the tap path.
                            mDelayedPopupCreator_ = new DelayedPopupCreator(new PopupMenuCreator() {
                                @Override
                                public PopupMenu create(MazecIms ims) {
                                    return createMenuPopup(ims);
                                }
                            }, mButtonMenu);
                            ims.getHandler().postDelayed(mDelayedPopupCreator_, POPUP_DELAY);
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            // ボタン表示を変更する.
                            ((ImageView)view).setPressed(false);

                            // ポップアップ選択開始待機ルーチンをキャンセル
                            if (null != mDelayedPopupCreator_) {
                                ims.getHandler().removeCallbacks(mDelayedPopupCreator_);
                                mDelayedPopupCreator_ = null;
                            }

                            // アクティブなポップアップをすべて閉じる.
                            if (null != mPopupMenu) {
                                mPopupMenu.dismiss();
                                mPopupMenu = null;
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            // ボタン表示を変更する.
                            ((ImageView)view).setPressed(false);

                            // ポップアップ選択開始待機ルーチンをキャンセル
                            if (null != mDelayedPopupCreator_) {
                                ims.getHandler().removeCallbacks(mDelayedPopupCreator_);
                                mDelayedPopupCreator_ = null;
                            }

                            // mPopupMenu is set here only if the delayed popup appeared during
                            // this press, because the press began with clearPopup. The release
                            // position is fed in and the level is read before dismissing it.
                            if (null != mPopupMenu) {
                                // ポップアップの選択を実行
                                mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());
                                int level = mPopupMenu.getSelectedLevel();

                                // アクティブなポップアップをすべて閉じる.
                                mPopupMenu.dismiss();
                                mPopupMenu = null;
                                onDismissMenuBtns(level);
                            } else {
                                // Reached when released before the delay or when no menu popup was
                                // built.
                                if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG &&
                                    ims.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
                                    ims.setInputMode(MazecIms.INPUT_MODE_TEXT);
                                } else {
                                    showMenuPopupWindow("");
                                }
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // ポップアップウインドウ表示中の場合、選択状態の遷移を行う
                            if (null != mPopupMenu) {
                                // Moves only update the popup's selection; the choice is taken on
                                // release.
                                ims.notifyInputViewTouched();

                                mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());
                            }
                            return false;

                        default:
                            return true;
                        }

                        return true;
                    }});
            } else if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
                // Tablets skip the popup entirely and open the settings screen on each click.
                mButtonMenu.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        notifyButtonClicked();
                        MazecIms.getInstance().showSettings();
                    }});
            }
        }
    }

    /**
     * Builds the sliding mode menu. For example, in stroke mode with a language, outside reedit
     * and outside the excluded vendor build, the levels are MENU, TEXT, KEYBOARD (length 3), so
     * the stroke-mode image and the three-wide size resource are chosen.
     */
    private PopupMenu createMenuPopup(MazecIms ims) {
        if (mButtonMenu == null) {
            return null;
        }

        // Sized for MENU plus two mode entries: in each of the three input modes the entry for the
        // current mode is skipped, leaving at most two of the other three.
        int menuLevels[] = new int[3];
        int length = setupMenuPopupContent(ims, menuLevels);
        // Length 1 means only MENU would be offered; returning null makes the delayed creator show
        // nothing, and the release then opens the full menu window.
        if (length < 2) {
            // ２つ未満の場合は何も表示しない
            return null;
        }

        String imgResName = null;
        String sizeResName = null;

        // With two entries the image follows the one mode entry; for example MENU, STROKE picks
        // the stroke image. With three entries it follows the current input mode instead.
        if (length == 2) {
            sizeResName = "dimen.menu_buttons_image_na_w2";
            switch(menuLevels[1]) {
            case MENU_BUTTON_TEXT:
                imgResName = "drawable.menu_expanded_image_na_c";
                break;
            case MENU_BUTTON_STROKE:
                imgResName = "drawable.menu_expanded_image_na_s";
                break;
            case MENU_BUTTON_KEYBOARD:
                imgResName = "drawable.menu_expanded_image_na_k";
                break;
            }
        } else {
            sizeResName = "dimen.menu_buttons_image_na_w3";
            switch(ims.getInputMode()) {
            case MazecIms.INPUT_MODE_STROKE:
                imgResName = "drawable.menu_expanded_image_na_ck";
                break;
            case MazecIms.INPUT_MODE_TEXT:
                imgResName = "drawable.menu_expanded_image_na_sk";
                break;
            case MazecIms.INPUT_MODE_KEYBOARD:
                imgResName = "drawable.menu_expanded_image_na_cs";
                break;
            }
        }

        // A mode outside the three handled ones leaves no image, and no popup is shown.
        if (imgResName == null) {
            return null;
        }

        Resources res = ims.getResources();

        PopupMenu popup = new PopupMenu(
                ims,
                "layout.menu_buttons_popup_na",
                imgResName,
                res.getDimensionPixelSize(RHelper.getResource(sizeResName)),
                res.getDimensionPixelSize(RHelper.getResource("dimen.menu_buttons_image_na_h")),
                res.getDimensionPixelSize(RHelper.getResource("dimen.menu_buttons_image_offset_x")),
                res.getDimensionPixelSize(RHelper.getResource("dimen.menu_buttons_image_offset_y")),
                3,
                menuLevels,
                length,
                0);
        // Clears the field on any dismissal, including ones the popup starts itself, so later
        // handlers do not act on a closed popup.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
                mPopupMenu = null;
            }});
        return popup;
    }

    /**
     * Fills menuLevels from index 0 and returns how many entries it wrote. MENU is always first.
     * Text needs a known language, stroke needs canInputStroke, and keyboard is left out during
     * reedit and in one vendor's build.
     */
    private int setupMenuPopupContent(MazecIms ims, int[] menuLevels) {
        int nPos = 0;

        menuLevels[nPos++] = MENU_BUTTON_MENU;

        int mode = ims.getInputMode();
        boolean reedit = ims.isInReedit();

        if (mode != MazecIms.INPUT_MODE_TEXT &&
            ims.getLanguage() != null) {
            // 文字ボタン
            menuLevels[nPos++] = MENU_BUTTON_TEXT;
        }

        if (mode != MazecIms.INPUT_MODE_STROKE &&
            ims.canInputStroke()) {
            menuLevels[nPos++] = MENU_BUTTON_STROKE;
        }

        if (mode != MazecIms.INPUT_MODE_KEYBOARD &&
            !reedit &&
            BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
            menuLevels[nPos++] = MENU_BUTTON_KEYBOARD;
        }

        return nPos;
    }

    // ストローク削除ボタンの初期化
    private void initDeleteStrokeButton(MazecIms ims) {
        // ストローク削除ボタン
        mButtonDeleteStroke = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.delete_stroke"));
        // Uses the immediate popup: it appears on press, and the release position picks one, the
        // last block, or all strokes.
        if (null != mButtonDeleteStroke) {
            setupPopupMenuButton(
                    ims,
                    mButtonDeleteStroke,
                    new PopupMenuHandler() {
                        @Override
                        public PopupMenu create(MazecIms ims) {
                            Resources res = ims.getResources();
                            // Latin languages use their own popup layout; the levels and sizes are
                            // the same for both.
                            String layoutName = ims.isLatinLang() ?
                                    "layout.delete_stroke_popup_e_na" :
                                    "layout.delete_stroke_popup_na";
                            return new PopupMenu(
                                    ims,
                                    layoutName,
                                    res.getDimensionPixelSize(RHelper.getResource("dimen.delete_stroke_image_na_w")),
                                    res.getDimensionPixelSize(RHelper.getResource("dimen.delete_stroke_image_na_h")),
                                    res.getDimensionPixelSize(RHelper.getResource("dimen.delete_stroke_image_offset_x")),
                                    res.getDimensionPixelSize(RHelper.getResource("dimen.delete_stroke_image_offset_y")),
                                    2,
                                    new int[] {
                                        DELETE_STROKE_ONE,
                                        DELETE_STROKE_BLOCK,
                                        DELETE_STROKE_ALL
                                    },
                                    0);
                        }
                        @Override
                        public boolean execute(int level) {
                            // Each delete also briefly disables backspace on smartphones. Any
                            // other level returns false, so the release plays no click sound.
                            switch(level) {
                            case DELETE_STROKE_ONE:         // 一文字分
                                ims.deleteLastStroke();
                                disableDeleteBackward();
                                return true;
                                
                            case DELETE_STROKE_BLOCK:       // ブロック単位
                                ims.deleteLastStrokeBlock();
                                disableDeleteBackward();
                                return true;
                                
                            case DELETE_STROKE_ALL:         // 全て
                                ims.clearStrokes();
                                disableDeleteBackward();
                                return true;
                            }

                            return false;
                        }

                        // Removing before posting restarts the timer on every delete. Deletes at 0
                        // ms and 1000 ms re-enable backspace at 2250 ms, not 1250 ms.
                        private void disableDeleteBackward() {
                            // 削除ボタン押下直後は押せなくする（スマートフォンのみ）
                            if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE) {
                                mButtonBackspace.setEnabled(false);

                                Handler bh = ims.getHandler();
                                bh.removeCallbacks(mDeleteBackwardRestorer);
                                bh.postDelayed(mDeleteBackwardRestorer, DELAY_ENABLE_DELETE_BACKWARD);
                            }
                        }
                    });
        }
    }

    // 変換確定ボタン初期化
    private void initEnterConvertButton(MazecIms ims) {
        mButtonEnterConvert = (ImageView) mMenuBar
                .findViewById(RHelper.getResource("id.enter_convert"));
        if (mButtonEnterConvert == null) {
            return;
        }

        // When stroke input is possible, a press opens a popup that chooses between committing the
        // first candidate and committing the strokes; otherwise a plain click commits the current
        // candidate.
        if (ims.canInputStroke()) {
            setupPopupMenuButton(ims, mButtonEnterConvert, new PopupMenuHandler() {
                @Override
                public PopupMenu create(MazecIms ims) {
                    Resources res = ims.getResources();
                    return new PopupMenu(
                            ims,
                            "layout.enter_convert_stroke_popup_na",
                            res.getDimensionPixelSize(RHelper.getResource("dimen.enter_convert_stroke_image_na_w")),
                            res.getDimensionPixelSize(RHelper.getResource("dimen.enter_convert_stroke_image_na_h")),
                            res.getDimensionPixelSize(RHelper.getResource("dimen.enter_convert_stroke_image_offset_x")),
                            res.getDimensionPixelSize(RHelper.getResource("dimen.enter_convert_stroke_image_offset_y")),
                            2,
                            new int[] {
                                ENTER_CONVERT_STROKE_FIRST_CANDIDATE,
                                ENTER_CONVERT_STROKE_STROKES
                            },
                            0);
                }
                @Override
                public boolean execute(int level) {
                    switch (level) {
                    case ENTER_CONVERT_STROKE_FIRST_CANDIDATE:
                        mCnvCandidatesBar.commitCurrentCandidate();
                        return true;

                    case ENTER_CONVERT_STROKE_STROKES:
                        ims.commitStrokes();
                        return true;
                    }
                    return false;
                }
            });
        } else {
            mButtonEnterConvert.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    notifyButtonClicked();
                    mCnvCandidatesBar.commitCurrentCandidate();
                }
            });
        }
    }

    /**
     * Wires all three space buttons; updateSpaceButtons later decides which one is visible for the
     * current language and preference.
     */
    private void initSpaceButtons(MazecIms ims) {
        // スペースボタン 
        initSpaceButton(ims);

        // 半角スペース
        initHalfWidthSpaceButton(ims);

        // 全角スペース
        initFullWidthSpaceButton(ims);
    }

    private void initSpaceButton(MazecIms ims) {
        // The plain space button: one space per press and, outside reedit, repeated spaces while
        // held.
        mButtonSpace = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.enter_space_g"));
        if (null != mButtonSpace) {
            mButtonSpace.setOnTouchListener(new OnTouchListener() {
                @Override public boolean onTouch(View view, MotionEvent event) {
                    MazecIms mims = MazecIms.getInstance();

                    switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 変換中はスペース入力で確定する.
                        if (mims.getInputMode() == MazecIms.INPUT_MODE_TEXT && mims.hasComposingText()) {
                            boolean fAutoSpace = mims.isEnableAutoSpace();
                            mims.setEnableAutoSpace(false);
                            mCnvCandidatesBar.commitCurrentCandidate();
                            mims.setEnableAutoSpace(fAutoSpace);
                        }

                        // 再編集中の場合は、連続スペースループを起動しない.
                        boolean reedit = mims.isInReedit();

                        notifyButtonClicked();

                        // すぐにスペースを挿入し、連続スペースループを開始する.
                        startRepeatKey(KeyEvent.KEYCODE_SPACE, " ", !reedit, SPACE_REPEAT_INITIAL_DELAY, SPACE_REPEAT_INTERVAL);

                        // ボタン表示を変更する.
                        if (!reedit) {
                            ((ImageView)view).setImageLevel(1);
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // 連続スペースループをストップする.
                        stopRepeat();

                        // ボタン表示を変更する.
                        ((ImageView) view).setImageLevel(0);
                        break;

                    default:
                        return true;
                    }

                    return true;
                }});
        }
    }

    private void initHalfWidthSpaceButton(MazecIms ims) {
        mButtonSpaceHw = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.enter_space_hw"));
        if (null != mButtonSpaceHw) {
            // HALF comes first, so a tap commits a half-width space and the popup offers
            // full-width as the alternative. updateSpaceButtons shows this button only for ja_JP
            // with the half-width preference.
            initExpandableSpaceButton(ims, mButtonSpaceHw, "layout.enter_space_hw_popup_na", new int[] { ENTER_SPACE_HALF, ENTER_SPACE_FULL });
        }
    }

    private void initFullWidthSpaceButton(MazecIms ims) {
        // 全角スペースボタン
        mButtonSpaceFw = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.enter_space_fw"));
        if (null != mButtonSpaceFw) {
            // The reverse of the half-width button: FULL first, so a tap commits U+3000; it is
            // shown only for ja_JP with the full-width preference.
            initExpandableSpaceButton(ims, mButtonSpaceFw, "layout.enter_space_fw_popup_na", new int[] { ENTER_SPACE_FULL, ENTER_SPACE_HALF });
        }
    }

    /**
     * Both expandable space buttons share this handler and differ only in layout and level order.
     * The popup delay is 300 ms and repeats start at 1000 ms, then every 200 ms.
     */
    private void initExpandableSpaceButton(MazecIms ims, ImageView button, final String layoutName, final int[] levels) {
        setupRepeatablePopupMenuButton(ims, button, new PopupMenuHandler() {
            @Override
            public PopupMenu create(MazecIms ims) {
                Resources res = ims.getResources();
                return new PopupMenu(
                        ims,
                        layoutName,
                        res.getDimensionPixelSize(RHelper.getResource("dimen.enter_spece_popup_image_na_w")),
                        res.getDimensionPixelSize(RHelper.getResource("dimen.enter_space_popup_image_na_h")),
                        res.getDimensionPixelSize(RHelper.getResource("dimen.enter_space_popup_image_offset_x")),
                        res.getDimensionPixelSize(RHelper.getResource("dimen.enter_space_popup_image_offset_y")),
                        2,
                        levels,
                        0);
            }
            @Override
            boolean execute() {
                // Used when the finger lifts before any popup appears: the default is the first
                // level, so each button commits its own kind of space.
                return execute(levels[0]);
            }
            @Override
            public boolean execute(int level) {
                switch (level) {
                case ENTER_SPACE_HALF:
                    ims.onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_TEXT, " ", null);
                    return true;

                case ENTER_SPACE_FULL:
                    ims.onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_TEXT, "\u3000", null); // 全角スペース
                    return true;
                }

                return false;
            }
        }, POPUP_DELAY, SPACE_REPEAT_INITIAL_DELAY, SPACE_REPEAT_INTERVAL);
    }

    // popup handling of non-repeatable buttons ////////////////////////////////////////////////////////
    private void setupPopupMenuButton(final MazecIms ims, final ImageView button,
            final PopupMenuHandler handler) {
        // Unlike the repeatable variant, the popup opens at the moment of the press, and the
        // action runs once on release.
        button.setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // handler.create must return a popup: the result is used without a null check
                    // on the next line.
                    clearPopup();

                    notifyButtonClicked();

                    mPopupMenu = handler.create(ims);
                    mPopupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override public void onDismiss() {
                            mPopupMenu = null;
                        }});

                    mPopupMenu.popup(MazecView.this, button);

                    // ボタン表示を変更する.
                    ((ImageView)view).setPressed(true);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    if (null != mPopupMenu) {
                        mPopupMenu.dismiss();
                        mPopupMenu = null;
                    }

                    // ボタン表示を変更する.
                    ((ImageView)view).setPressed(false);
                    break;

                // The release position sets the final selection, and the level is read before the
                // popup is dismissed. The click sound plays only when execute reports that it
                // acted on the level.
                case MotionEvent.ACTION_UP:
                    if (null != mPopupMenu) {
                        ims.notifyInputViewTouched();

                        mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());

                        int level = mPopupMenu.getSelectedLevel();

                        // アクティブなポップアップをすべて閉じる.
                        mPopupMenu.dismiss();
                        mPopupMenu = null;

                        // ポップアップの選択を実行.
                        if (handler.execute(level)) {
                            playSoundEffect(SoundEffectConstants.CLICK);
                        }
                    }

                    // ボタン表示を変更する.
                    ((ImageView)view).setPressed(false);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // ポップアップウインドウ表示中の場合、選択状態の遷移を行う
                    if (null != mPopupMenu) {
                        ims.notifyInputViewTouched();

                        mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());
                    }
                    // Moves return false so that the view's own handling also runs; the selection
                    // follows the finger.
                    return false;

                default:
                    return true;
                }

                return true;
            }});
    }

    // repeatable popup handling ///////////////////////////////////////////////////////////
    private void setupRepeatablePopupMenuButton(final MazecIms ims, final ImageView button, final PopupMenuHandler handler) {
        // Convenience overload using the default timings: popup after 300 ms, repeats after 700 ms
        // and then every 50 ms.
        setupRepeatablePopupMenuButton(ims, button, handler, POPUP_DELAY, REPEAT_INITIAL_DELAY, REPEAT_INTERVAL);
    }

    /**
     * Press-and-hold with repeating popup actions. A press schedules the popup after popupDelay
     * and starts a PopupActionRepeater after repeatDelay, which acts only while a popup exists.
     * The release executes the selection once if nothing repeated; with no popup it runs the
     * handler's default execute().
     */
    private void setupRepeatablePopupMenuButton(
            final MazecIms ims,
            final ImageView button,
            final PopupMenuHandler handler,
            final int popupDelay,
            final int repeatDelay,
            final int repeatInterval) {
        button.setOnTouchListener(new OnTouchListener() {
            // One repeater per button, reused across presses; reset on each press makes its count
            // refer to the current press only.
            PopupActionRepeater popupActionRepeater_ = new PopupActionRepeater(handler, repeatInterval);
            @Override public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    notifyButtonClicked();

                    // ボタン表示を変更する.
                    ((ImageView)view).setPressed(true);

                    clearPopup();

                    // The overridden hook adds a dismiss listener that also stops repeating before
                    // the popup is shown, so a repeat never runs against a closed popup.
                    mDelayedPopupCreator_ = new DelayedPopupCreator(handler, button) {
                        @Override
                        void onCreatePopup(PopupMenu popup) {
                            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override public void onDismiss() {
                                    stopRepeat();
                                    mPopupMenu = null;
                                }
                            });
                            super.onCreatePopup(popup);
                        }
                    };

                    ims.getHandler().postDelayed(mDelayedPopupCreator_, popupDelay);

                    // for repeat
                    popupActionRepeater_.reset();
                    // The repeater is queued at once but does nothing until mPopupMenu exists;
                    // with the space timings its first tick comes at 1000 ms, after the 300 ms
                    // popup.
                    startRepeat(popupActionRepeater_, repeatDelay);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // Cancel undoes everything the press started: the repeat, the pending popup
                    // and any popup already shown.
                    stopRepeat();

                    // ポップアップ選択開始待機ルーチンをキャンセル
                    if (null != mDelayedPopupCreator_) {
                        ims.getHandler().removeCallbacks(mDelayedPopupCreator_);
                        mDelayedPopupCreator_ = null;
                    }

                    if (null != mPopupMenu) {
                        mPopupMenu.dismiss();
                        mPopupMenu = null;
                    }

                    // ボタン表示を変更する.
                    ((ImageView)view).setPressed(false);
                    break;

                case MotionEvent.ACTION_UP:
                    stopRepeat();

                    // ポップアップ選択開始待機ルーチンをキャンセル
                    if (null != mDelayedPopupCreator_) {
                        ims.getHandler().removeCallbacks(mDelayedPopupCreator_);
                        mDelayedPopupCreator_ = null;
                    }

                    // A set mPopupMenu means the popup appeared during this press. With no popup,
                    // the finger lifted before popupDelay, and the else branch runs the default
                    // execute(), which for the space buttons commits levels[0].
                    if (null != mPopupMenu) {
                        ims.notifyInputViewTouched();

                        // A count of 0 means no repeat tick acted during this press, so the
                        // release commits the selection once. After, say, three repeated spaces,
                        // the release only closes the popup, so no fourth space is added.
                        if (popupActionRepeater_.getExecuteCount() == 0) {
                            mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());
                            // ポップアップの選択を実行.
                            if (handler.execute(mPopupMenu)) {
                                playSoundEffect(SoundEffectConstants.CLICK);
                            }
                        }

                        // アクティブなポップアップをすべて閉じる.
                        mPopupMenu.dismiss();
                        mPopupMenu = null;
                    } else {
                        // ポップアップの選択を実行.
                        handler.execute();
                    }

                    // ボタン表示を変更する.
                    ((ImageView)view).setPressed(false);
                    break;

                case MotionEvent.ACTION_MOVE:
                    // ポップアップウインドウ表示中の場合、選択状態の遷移を行う
                    if (null != mPopupMenu) {
                        // Only changes of selection matter. Moving from the non-select level onto
                        // an entry restarts repetition with the 700 ms default delay, and moving
                        // back to the non-select level stops it.
                        int prevLevel = mPopupMenu.getSelectedLevel();

                        ims.notifyInputViewTouched();
                        mPopupMenu.onTouch((int)event.getRawX(), (int)event.getRawY());

                        int newLevel = mPopupMenu.getSelectedLevel();
                        if (prevLevel != newLevel) {
                            int defaultLevel = mPopupMenu.getNonSelectLevel();
                            if (prevLevel == defaultLevel) {
                                // The repeater may still be queued from the press; it is stopped
                                // first so that it runs once at a time.
                                stopRepeat();
                                startRepeat(popupActionRepeater_);
                            } else if (newLevel == defaultLevel) {
                                stopRepeat();
                            }
                                
                        }
                    }
                    return false;

                default:
                    return true;
                }

                return true;
            }});
    }
    
    /**
     * Smartphone-only parts: just the hide button, which asks the service to hide the input view.
     */
    private void initSmartPhoneOnlyUIParts(MazecIms ims) {
        // 隠すボタン
        mButtonHide = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.hide_key"));
        if (null != mButtonHide) {
            mButtonHide.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    notifyButtonClicked();
                    MazecIms.getInstance().requestHideSelf(0);
                }});
        }
    }
    
    /**
     * Tablet-only parts: hide button, direct mode-switch buttons, pen and filter selectors, the
     * panel-height toggle and the extra launcher button.
     */
    private void initTabletOnlyUIParts(MazecIms ims) {
        // 隠すボタン
        ImageView hideButton = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.hide_key"));
        if (null != hideButton) {
            hideButton.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    notifyButtonClicked();
                    MazecIms.getInstance().requestHideSelf(0);
                }});
        }

        // インプットモード切替 < 手
        mImStroke = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.im_stroke"));
        if (null != mImStroke) {
            mImStroke.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                	notifyButtonClicked();
                    MazecIms.getInstance().setInputMode(MazecIms.INPUT_MODE_STROKE);
                }});
        }

        // インプットモード切替 手 > 文
        mImText = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.im_text"));
        if (null != mImText) {
            mImText.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                	notifyButtonClicked();
                    MazecIms.getInstance().setInputMode(MazecIms.INPUT_MODE_TEXT);
                }});
        }

        // インプットモード切替 文 > <
        mImKeyboard = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.im_keyboard"));
        if (null != mImKeyboard) {
            mImKeyboard.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                	notifyButtonClicked();
                    MazecIms.getInstance().setInputMode(MazecIms.INPUT_MODE_KEYBOARD);
                }});
        }

        // 左手モード用セントラリング用ダミービュー
        View mCenterPos = mMenuBar.findViewById(RHelper.getResource("id.center_pos"));
        if (null != mCenterPos) {
            // The centering placeholder is made invisible rather than gone, so it still takes up
            // its layout space.
            mCenterPos.setVisibility(View.INVISIBLE);
        }

        // 手書きパネルの高さを変える
        mButtonHeightChanger = (ToggleImageView)mMenuBar.findViewById(RHelper.getResource("id.panel_height_changer"));
        // Wired only when mHwPanel exists, so starting has to call initHandwritingPanel before
        // this method, which it does.
        if (null != mButtonHeightChanger && null != mHwPanel) {
            mButtonHeightChanger.setOnChangeListener(new ToggleImageView.OnChangeListener() {
                @Override public void onChange(ToggleImageView button) {
                    notifyButtonClicked();

                    boolean isHigher = button.isChecked();

                    MazecIms ims = MazecIms.getInstance();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ims);
                    // Both the stored preference and the in-memory MazecPreferences field are
                    // updated, so a later starting reads the same value back through setChecked.
                    pref.edit().putBoolean("is_higher_hw_panel", isHigher).commit();
                    ims.getPrefs().isHigherHwPanel = isHigher;

                    mHwPanel.changePanelHeight(isHigher);
                }});
        }

        // 整形フィルター選択
        mSelectFilterView = (SelectFilterView)mMenuBar.findViewById(RHelper.getResource("id.select_filter_view"));
        if (null != mSelectFilterView) {
            MazecPreferences prefs = ims.getPrefs();
            // Starts with the stored filter for the current language and the stored open state of
            // the list.
            mSelectFilterView.initView(prefs.getFilter(ims.getLanguage()), prefs.dispFilterList);
            mSelectFilterView.setOnSelectFilterListener(new SelectFilterView.OnSelectFilterListener() {
                @Override public void onSelect(int filter) {
                    notifyButtonClicked();
                    MazecIms.getInstance().setRecognizeFilter(filter);
                }

                // Saves the list's open state; when this list opens, setDispSelected is called on
                // the colour and width selectors.
                @Override public void onDispChange(boolean disp) {
                    notifyButtonClicked();

                    MazecIms ims = MazecIms.getInstance();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ims);
                    MazecPreferences prefs = ims.getPrefs();
                    pref.edit().putBoolean("is_disp_filter_list", disp).commit();
                    prefs.dispFilterList = disp;

                    if(disp) {
                        if(mSelectColorView != null) {
                            mSelectColorView.setDispSelected();
                        }
                        if(mSelectWidthView != null) {
                            mSelectWidthView.setDispSelected();
                        }
                    }
                }});
        }

        // 色切替
        mSelectColorView = (SelectColorView)mMenuBar.findViewById(RHelper.getResource("id.select_color_view"));
        if (null != mSelectColorView) {
            MazecPreferences prefs = ims.getPrefs();
            // Same pattern as the filter selector: the stored colour and list state seed the view,
            // and selecting a colour sets the pen colour on the service.
            mSelectColorView.initView(prefs.lineColor, prefs.dispColorList);
            mSelectColorView.setOnSelectColorListener(new SelectColorView.OnSelectColorListener() {
                @Override public void onSelect(int color) {
                    notifyButtonClicked();
                    MazecIms.getInstance().setLineColor(color);
                }

                @Override public void onDispChange(boolean disp) {
                    notifyButtonClicked();

                    MazecIms ims = MazecIms.getInstance();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ims);
                    pref.edit().putBoolean("is_disp_color_list", disp).commit();
                    ims.getPrefs().dispColorList = disp;

                    if(disp) {
                        if(mSelectWidthView != null) {
                            mSelectWidthView.setDispSelected();
                        }
                        if(mSelectFilterView != null) {
                            mSelectFilterView.setDispSelected();
                        }
                    }
                }});
        }

        // 太さ切替
        mSelectWidthView = (SelectWidthView)mMenuBar.findViewById(RHelper.getResource("id.select_width_view"));
        if (null != mSelectWidthView) {
            MazecPreferences prefs = ims.getPrefs();
            // Seeded with the stored width type; selecting one calls setLineWidthType, and opening
            // this list calls setDispSelected on the other two selectors.
            mSelectWidthView.initView(prefs.lineWidthType, prefs.dispWidthList);
            mSelectWidthView.setOnSelectWidthListener(new SelectWidthView.OnSelectWidthListener() {
                @Override public void onSelect(int width) {
                    notifyButtonClicked();
                    MazecIms.getInstance().setLineWidthType(width);
                }

                @Override public void onDispChange(boolean disp) {
                    notifyButtonClicked();

                    MazecIms ims = MazecIms.getInstance();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ims);
                    MazecPreferences prefs = ims.getPrefs();
                    pref.edit().putBoolean("is_disp_width_list", disp).commit();
                    prefs.dispWidthList = disp;

                    if(disp) {
                        if(mSelectColorView != null) {
                            mSelectColorView.setDispSelected();
                        }
                        if(mSelectFilterView != null) {
                            mSelectFilterView.setDispSelected();
                        }
                    }
                }});
        }

        // マッシュルームボタン
        mButtonMushroom = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.mushroom"));
        if (null != mButtonMushroom) {
            mButtonMushroom.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        MazecIms mims = MazecIms.getInstance();
                        notifyButtonClicked();

                        // Passes the top recognition candidate, or an empty string when there is
                        // no recognition result, to startMushroom.
                        HwRecognitionResult result = mims.getHwrResult();
                        String text = (result == null ? "" : result.getTopCandidateString());

                        mims.startMushroom(text);
                    }});
        }

    }     
    /**
     * Adds Tab and Shift-Tab buttons and a hidden dummy candidates view. The tablet cursor handler
     * shows that view while pressed.
     */
    private void initEnterpriseOnlyUIParts(MazecIms ims) {
        // 次へコントロール
        mButtonNext = mMenuBar.findViewById(RHelper.getResource("id.next_ctrl"));

        // タブキーボタン
        View mInputNext = mMenuBar.findViewById(RHelper.getResource("id.input_next"));
        if (null != mInputNext) {
            mInputNext.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                	notifyButtonClicked();

                    MazecIms mims = MazecIms.getInstance();
                    mims.sendKeyEvent(KeyEvent.KEYCODE_TAB, 0 /*shift*/);
                }});
        }

        // 前へコントロール
        mButtonPrev = mMenuBar.findViewById(RHelper.getResource("id.prev_ctrl"));

        // Shift-TABキーボタン
        View mInputPrev = (ImageView)mMenuBar.findViewById(RHelper.getResource("id.input_prev"));
        if (null != mInputPrev) {
            mInputPrev.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    notifyButtonClicked();

                    MazecIms mims = MazecIms.getInstance();
                    // Shift-Tab sends the generic shift flag together with both side-specific
                    // flags.
                    mims.sendKeyEvent(KeyEvent.KEYCODE_TAB,
                            KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON | KeyEvent.META_SHIFT_RIGHT_ON);
                }});
        }
        // ダミーの Candidates ビューを設定し、非表示にしておく
        if (mDummyCandidates != null) {
            // Any previous dummy view is detached from the service before a new one is inflated,
            // so the service never holds two.
            ims.setCandidatesView(null);
            mDummyCandidates = null;
        }
        mDummyCandidates = ims.getLayoutInflater().inflate(
                        RHelper.getResource("layout.dummy_candidates_view"), null);
        if (mDummyCandidates != null) {
            ims.setCandidatesView(mDummyCandidates);
            ims.setCandidatesViewShown(false);
        }
    }
    // 変換候補バー ////////////////////////////////////////////////////////////////
    private void initCnvCandidatesBar(MazecIms ims) {
        // The old bar is detached and unregistered before a new one is inflated, so only the
        // current bar receives convert events.
        if (mCnvCandidatesBar != null) {
            if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
                ims.setCandidatesView(null);
            }
            mCnvCandidatesBar.unregisterFromLister(ims);
            mCnvCandidatesBar = null;
        }

        mCnvCandidatesBar = (CnvCandidatesBar)ims.getLayoutInflater().inflate(
                RHelper.getResource("layout.cnv_candidates_bar"), null);
        if (mCnvCandidatesBar != null) {
            mCnvCandidatesBar.init(ims);
            // In this vendor's build the bar lives in the service's candidates view; in others
            // setupUpperPanel adds it to the upper panel.
            if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
                ims.setCandidatesView(mCnvCandidatesBar);
            }
            mCnvCandidatesBar.registerAsLister(ims);
            mCnvCandidatesBar.setListener(new CnvCandidatesBar.Listener() {
                @Override
                public void onConvertResultUpdate(ConvertResult result) {
                    // Only an open candidate popup is refreshed. It is closed and reopened with
                    // the new result when that result has candidates of the types used for the
                    // current reedit state. Closing first is required because openCandidatesView
                    // does nothing while a popup exists.
                    if (mPopupCnvCands != null) {
                        closeCandidatesView();
                        if (result != null) {
                            MazecIms ims = MazecIms.getInstance();
                            boolean inReedit = ims.isInReedit();
                            if (result.getCandidates(getCandidateTypes(inReedit)).size() > 0) {
                                openCandidatesView(result);
                            }
                        }
                    }
                    updateButtonStates();
                }
                @Override
                public void onSelect(MmjiWord selectedWord) {
                    selectConvertCandidate(selectedWord);
                }
                @Override
                public void onCurrentCandidateChanged(int index) {
                    if (mPopupCnvCands != null) {
                        mPopupCnvCands.setCurrentCandidateIndex(index);
                    }
                }
                @Override
                public boolean onRequestCandidatesViewOpen() {
                    // Opens the popup for the service's current convert result and reports whether
                    // a new popup was opened; it returns false when one is already open.
                    return openCandidatesView(
                            MazecIms.getInstance().getCnvResult());
                }
                @Override
                public boolean onRequestCandidatesViewClose() {
                    return closeCandidatesView();
                }
            });
        }
    }

    // 手書きパネル ////////////////////////////////////////////////////////////////
    private void initHandwritingPanel(MazecIms ims) {
        // The old panel is disposed before a new one is inflated; mHwView is taken from the new
        // panel, and notifyButtonClicked relies on it.
        if (mHwPanel != null) {
            mHwPanel.disposeView(ims);
            mHwPanel = null;
            mHwView = null;
        }

        // HWパネルの生成
        mHwPanel = (HandwritingPanel)ims.getLayoutInflater().inflate(RHelper.getResource("layout.handwriting_panel"), null);
        if (mHwPanel != null) {
            mHwPanel.initView(ims);
            mHwView = mHwPanel.getHwView();
        }
    }
    
    // キーボード パネル ////////////////////////////////////////////////////////////////
    private void initKeyboardPanel(MazecIms ims) {
        // Removes the old manager's listener registrations before building a new one, so key
        // events do not reach a stale manager.
        if (mKeyboardManager != null) {
            mKeyboardManager.removeOnKeyboardListener(ims);
            mKeyboardManager.unregisterFromLister(ims);
            mKeyboardManager = null;
        }

        mKeyboardPanel = (LinearLayout)ims.getLayoutInflater().inflate(RHelper.getResource("layout.keyboard_panel"), null);
        if (mKeyboardPanel != null) {
            KeyboardView kv = (KeyboardView)mKeyboardPanel.findViewById(RHelper.getResource("id.keyboard"));
            if (kv != null) {
                mKeyboardManager = new KeyboardManager(kv, mCnvCandidatesBar);
                mKeyboardManager.registerAsLister(ims);
                mKeyboardManager.addOnKeyboardListener(ims);

                // Optional extra keyboard views are registered with the manager under the numbers
                // shown; ids missing from the layout are skipped.
                kv = (KeyboardView)mKeyboardPanel.findViewById(RHelper.getResource("id.keyboard_dt"));
                if (kv != null) {
                    mKeyboardManager.setKeyboardView(kv, 4);
                    mKeyboardManager.setKeyboardView(kv, 5);
                }
                kv = (KeyboardView)mKeyboardPanel.findViewById(RHelper.getResource("id.keyboard_mt"));
                if (kv != null) {
                    mKeyboardManager.setKeyboardView(kv, 6);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Only in the build whose DEVICE_VENDOR matches the constant tested here, the measured
        // width is passed to the keyboard manager after the normal measure.
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.AMAZON && mKeyboardManager != null) {
            mKeyboardManager.setKeyboardWidth(MeasureSpec.getSize(widthMeasureSpec));
        }
    }

    // メインレイアウトのセットアップ ////////////////////////////////////////////////////////////////
    private void setupUpperPanel(MazecIms ims) {
        // The first call finds the panel; later calls empty it, so the parts from an earlier
        // starting are replaced rather than added twice.
        if (mUpperPanel == null) {
            mUpperPanel = (LinearLayout)findViewById(RHelper.getResource("id.upper_panel"));
        } else {
            mUpperPanel.removeAllViews();
        }

        if (mMenuBar != null) {
            mUpperPanel.addView(mMenuBar, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }

        if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
            if (mCnvCandidatesBar != null) {
                // Outside that vendor's build the candidate bar sits under the menu bar at the
                // height it reports for itself.
                int height = mCnvCandidatesBar.getPreferableHeight();
                mUpperPanel.addView(mCnvCandidatesBar, new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        height));
            }
        }
    }

    private void setupCenterPanel(MazecIms ims) {
        if (mCenterPanel == null) {
            mCenterPanel = (LinearLayout)findViewById(RHelper.getResource("id.center_panel"));
        } else {
            mCenterPanel.removeAllViews();
        }

        if (mHwPanel != null) {
            // The handwriting panel gets the height it reports, which follows the higher-panel
            // setting toggled on tablets.
            mCenterPanel.addView(mHwPanel, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    mHwPanel.getPanelHeight()));
        }

        if (mKeyboardPanel != null) {
            mCenterPanel.addView(mKeyboardPanel, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
        }
    }

    private void setupLowerPanel(MazecIms ims) {
        if (mLowerPanel == null) {
            mLowerPanel = (LinearLayout)findViewById(RHelper.getResource("id.lower_panel"));
        } else {
            mLowerPanel.removeAllViews();
        }

        // The lower panel is emptied and kept hidden in every case.
        mLowerPanel.setVisibility(GONE);
    }

    /**
     * Only on this vendor's tablets: a full-height TextView covers the view while the menu window
     * or candidate popup is open. It is changed only when the requested state differs, and when
     * hidden its height is set to 1 px.
     */
    protected void showBarrierView(boolean show) {
        if(BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG &&
     	   BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
        	TextView b = (TextView)findViewById(RHelper.getResource("id.barrier_view"));
        	if(b != null) {
        		int current = b.getVisibility();
                if((show && current != View.VISIBLE) || (!show && current == View.VISIBLE)) {
                	b.setVisibility(show ? View.VISIBLE : View.GONE);
                	b.getLayoutParams().height = show ? getHeight() : 1;
                	b.requestLayout();
                }
        	}
        }
    }

    /** メニューポップアップ表示
     */
    protected void showMenuPopupWindow(String candidate) {
        // The barrier goes up before the window opens, and the window's dismiss listener lowers it
        // again and clears mMenuPopupWnd.
        MazecIms mims = MazecIms.getInstance();

        showBarrierView(true);

    	// The client type chooses between the two menu window classes; both receive the same
    	// candidate text.
    	if(mims.getClientType() == MazecIms.CLIENT_TYPE_NOTEANYTIME) {
    		mMenuPopupWnd = new MenuPopupWindowNA(mims, candidate);
    	} else {
    		mMenuPopupWnd = new MenuPopupWindow7N(mims, candidate);
    	}
        mMenuPopupWnd.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				showBarrierView(false);
				mMenuPopupWnd = null;
			}});

        // クリック音を再生.
        playSoundEffect(SoundEffectConstants.CLICK);

        // ポップアップウインドウ 表示
        mMenuPopupWnd.popup(MazecView.this);
    }

    /**
     *  メニューボタン選択
     */
    protected void onDismissMenuBtns(int level) {
        // MENU opens the menu window only when none is open. In text mode it passes the top
        // recognition candidate, otherwise "". The mode entries play a click and switch the input
        // mode.
        MazecIms mims = MazecIms.getInstance();
    	switch (level) {
		case MENU_BUTTON_MENU:
			if(mMenuPopupWnd == null) {
            	HwRecognitionResult result = mims.getHwrResult();

            	String currentText = (mims.getInputMode() == MazecIms.INPUT_MODE_TEXT && result != null) ?
        			result.getTopCandidateString() : "";
			    showMenuPopupWindow(currentText);
			}
			break;
		case MENU_BUTTON_TEXT:
		    playSoundEffect(SoundEffectConstants.CLICK);
		    mims.setInputMode(MazecIms.INPUT_MODE_TEXT);
			break;
		case MENU_BUTTON_STROKE:
		    playSoundEffect(SoundEffectConstants.CLICK);
		    mims.setInputMode(MazecIms.INPUT_MODE_STROKE);
			break;
		case MENU_BUTTON_KEYBOARD:
            playSoundEffect(SoundEffectConstants.CLICK);
            mims.setInputMode(MazecIms.INPUT_MODE_KEYBOARD);
			break;
    	}

    }

    /**
     * Mode value 2 with no language shows the progress overlay. Mode 3 hides the handwriting
     * panel, shows the keyboard panel and, on tablets, hides the menu bar. The candidate bar is
     * visible only in mode 2 outside this vendor's build.
     */
    public void onUIModeChanged(MazecIms mims) {
        int curMode = mims.getInputMode();

        mProgressOverlay.setVisibility(
                curMode == 2 && mims.getLanguage() == null
                ? View.VISIBLE : View.GONE);

        if (BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            mMenuBar.setVisibility(curMode == 3 ? View.GONE : View.VISIBLE);
        }
        
        if (mCnvCandidatesBar != null) {
            if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
                mCnvCandidatesBar.setVisibility(curMode == 2 ? View.VISIBLE : View.GONE);
            }
        }
        if (mHwPanel != null) {
            if (curMode == 3) {
                mHwPanel.setVisibility(View.GONE);
            } else {
                mHwPanel.setVisibility(View.VISIBLE);
                // The handwriting panel is told about the mode only when it stays visible; in mode
                // 3 it is just hidden.
                mHwPanel.onUIModeChanged(mims);
            }
        }
        if (mKeyboardPanel != null) {
            if (curMode == 3) {
                mKeyboardPanel.setVisibility(View.VISIBLE);
                mKeyboardManager.onUIModeChanged(curMode);
            } else {
                mKeyboardPanel.setVisibility(View.GONE);
            }
        }
        
        // Every mode change ends with a full button refresh, since most visibility rules depend on
        // the mode.
        updateButtonStates();
    }

    /**
     * 現在のペンスタイルの変更通知受信.
     * @param penStyles サポートペンスタイル
     * @param index 選択されたペンスタイルの index
     */
    public void onPenStyleChanged(List<NtPenStyle> penStyles, int index) {
        if(mHwView != null) {
            // index must be a valid position in penStyles; the style is applied only once the
            // handwriting view exists.
            mHwView.setPenStyle(penStyles.get(index));
        }
    }

    /**
     * Full refresh of every button. For example, stroke mode with two strokes shows delete-stroke
     * and enter-stroke and hides backspace, new line and the action key; with no strokes it is the
     * reverse, apart from enter-stroke, which stays hidden.
     */
    private void updateButtonStates() {
    	MazecIms mims = MazecIms.getInstance();
    	int inputMode = mims.getInputMode();
    	final boolean isLatinKeyboard = mims.isLatinLang();
    	final boolean isFixReedit = mims.isInReedit();
        final boolean isStrokesEmpty = (!mViewData.hasStrokes());

        // Keys that edit committed text are active when there are no strokes or in keyboard mode.
        // This makes delete-stroke and backspace mutually exclusive: exactly one of them is
        // visible.
        final boolean isKeyEnabled = isStrokesEmpty || (inputMode == MazecIms.INPUT_MODE_KEYBOARD);
    	//---- 共通部分
        // ストローク削除ボタン
        if(mButtonDeleteStroke != null) {
            mButtonDeleteStroke.setVisibility(isKeyEnabled ? View.INVISIBLE : View.VISIBLE);
        }

        // 削除ボタン
        if(mButtonBackspace != null) {
            mButtonBackspace.setVisibility(isKeyEnabled ? View.VISIBLE : View.INVISIBLE);
        }

        int editorAction = mims.getEditorAction();

        // 改行ボタン
        if(mButtonNewLine != null) {
            // New line and the action key share the same reedit and stroke conditions and differ
            // only in whether the editor action is NONE, so at most one of them is visible.
            if (!isFixReedit &&
                (isStrokesEmpty || inputMode != MazecIms.INPUT_MODE_STROKE) &&
                editorAction == EditorInfo.IME_ACTION_NONE) {

                mButtonNewLine.setEnabled(isKeyEnabled);
                mButtonNewLine.setVisibility(View.VISIBLE);
            } else {
                mButtonNewLine.setVisibility(View.INVISIBLE);
            }
        }

        // アクションボタン
        if(mButtonAction != null) {
            if (!isFixReedit &&
                (isStrokesEmpty || inputMode != MazecIms.INPUT_MODE_STROKE) &&
                editorAction != EditorInfo.IME_ACTION_NONE) {

                // The editor action value is used as the image level, so the drawable's level list
                // picks the icon for that action.
                mButtonAction.setImageLevel(editorAction);
                mButtonAction.setEnabled(isKeyEnabled);
                mButtonAction.setVisibility(View.VISIBLE);
            } else {
                mButtonAction.setVisibility(View.INVISIBLE);
            }
        }

        // ストロークを確定ボタン
        if (mButtonEnterStroke != null) {
            mButtonEnterStroke.setVisibility(!isStrokesEmpty && inputMode == MazecIms.INPUT_MODE_STROKE ? View.VISIBLE : View.INVISIBLE);
        }

        // 変換確定ボタン
        if (mButtonEnterConvert != null) {
            // Visible only in text mode while the candidate bar has a current candidate.
            mButtonEnterConvert.setVisibility(
                inputMode == MazecIms.INPUT_MODE_TEXT && mCnvCandidatesBar.hasCurrentCandidate() ?
                    View.VISIBLE : View.INVISIBLE);
        }

        // スキップ/再編集モード終了ボタン
        if(mButtonSkip != null) {
            // During reedit the skip button is enabled again. In text mode it is always shown; in
            // the other modes only while no strokes remain.
            if(isFixReedit) {
                mButtonSkip.setEnabled(true);

                if(inputMode == MazecIms.INPUT_MODE_TEXT) {
                    mButtonSkip.setVisibility(View.VISIBLE);
                } else {
                    mButtonSkip.setVisibility(isStrokesEmpty ? View.VISIBLE : View.INVISIBLE);
                }
            } else {
                mButtonSkip.setVisibility(View.INVISIBLE);
            }
        }

        updateSpaceButtons(mims);

        // カーソルキー
        if(mButtonCursor != null) {
            // For Latin languages the cursor key is disabled in text mode while strokes exist; for
            // other languages it is always enabled.
            if(isLatinKeyboard) {
                mButtonCursor.setEnabled(isStrokesEmpty || inputMode != MazecIms.INPUT_MODE_TEXT);
            } else {
                mButtonCursor.setEnabled(true);
            }
        }

        //----- タブレット用インターフェース部分
        if(BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            // インプットモード切替 文-< 再編集モード時は消す
            if(mImKeyboard != null) {
                // The keyboard-mode switch is removed from the layout during reedit, matching
                // setupMenuPopupContent, which leaves keyboard out during reedit.
                mImKeyboard.setVisibility(isFixReedit ? View.GONE : View.VISIBLE);
            }
            
            // Tablet controls per mode: the button for the current mode is disabled and the others
            // enabled. Stroke mode shows colour and width, text mode shows the filter, keyboard
            // mode hides all three and also hides the height toggle.
            switch(inputMode) {
            case MazecIms.INPUT_MODE_STROKE:
                if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
                    // インプットモード切替 文 < ＞ 手を有効にする
                    mImStroke.setEnabled(false);
                    mImText.setEnabled(true);
                    mImKeyboard.setEnabled(true);

                    // 文字フィルター選択 非表示
                    mSelectFilterView.setDispSelected();
                    mSelectFilterView.setVisibility(View.INVISIBLE);

                    // 色 有効&表示にする
                    mSelectColorView.setEnabled(true);
                    mSelectColorView.setVisibility(View.VISIBLE);

                    // 太さ 有効&表示にする
                    mSelectWidthView.setEnabled(true);
                    mSelectWidthView.setVisibility(View.VISIBLE);
                }

                // 手書きパネル高さ切替ボタン 表示にする
                mButtonHeightChanger.setVisibility(View.VISIBLE);

                break;
            case MazecIms.INPUT_MODE_TEXT:
                if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
                    // インプットモード切替 文 < ＞ 手を有効にする
                    mImStroke.setEnabled(true);
                    mImText.setEnabled(false);
                    mImKeyboard.setEnabled(true);

                    // フィルター選択 表示
                    mSelectColorView.setEnabled(true);
                    mSelectFilterView.setVisibility(View.VISIBLE);

                    // 色 太さを無効&非表示にする
                    mSelectColorView.setDispSelected();
                    mSelectColorView.setEnabled(false);
                    mSelectColorView.setVisibility(View.INVISIBLE);
                    mSelectWidthView.setDispSelected();
                    mSelectWidthView.setEnabled(false);
                    mSelectWidthView.setVisibility(View.INVISIBLE);
                }

                // 手書きパネル高さ切替ボタン 表示にする
                mButtonHeightChanger.setVisibility(View.VISIBLE);

                break;
            case MazecIms.INPUT_MODE_KEYBOARD:
                if (BuildConfig.DEVICE_VENDOR != BuildOption.DeviceVendor.SAMSUNG) {
                    // インプットモード切替 < を無効にする
                    mImStroke.setEnabled(true);
                    mImText.setEnabled(true);
                    mImKeyboard.setEnabled(false);

                    // フィルター選択 非表示
                    mSelectFilterView.setDispSelected();
                    mSelectFilterView.setVisibility(View.INVISIBLE);

                    // 色 非表示にする
                    mSelectColorView.setDispSelected();
                    mSelectColorView.setVisibility(View.INVISIBLE);

                    // 太さ 非表示にする
                    mSelectWidthView.setDispSelected();
                    mSelectWidthView.setVisibility(View.INVISIBLE);
                }

                // 手書きパネル高さ切替ボタン 非表示にする
                mButtonHeightChanger.setVisibility(View.INVISIBLE);

                break;
            }
        }
        //----- SCS用インターフェース部分
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            // インプットモード切替
            switch(inputMode) {
            // In this vendor's build, stroke and text modes show the keyboard switch (disabled
            // during reedit) and hide the handwriting switch; keyboard mode does the reverse and
            // disables the menu button.
            case MazecIms.INPUT_MODE_STROKE:
            case MazecIms.INPUT_MODE_TEXT:
                mImKeyboard.setVisibility(View.VISIBLE);
                mImKeyboard.setEnabled(!isFixReedit);
                mImHandwriting.setVisibility(View.GONE);
                mImHandwriting.setEnabled(false);
                mButtonMenu.setEnabled(true);
                mButtonMenu.setPressed(false);
                break;
            case MazecIms.INPUT_MODE_KEYBOARD:
                mImKeyboard.setVisibility(View.GONE);
                mImKeyboard.setEnabled(false);
                mImHandwriting.setVisibility(View.VISIBLE);
                mImHandwriting.setEnabled(true);
                mButtonMenu.setEnabled(false);
                mButtonMenu.setPressed(false);
                break;
            }
        }
    }

    // ストローク入力中に使う軽量版のボタン状態更新
    private void updateButtonStatesInWriting() {
    	// Lighter refresh used while writing: it looks only at whether strokes exist, updates
    	// enter-stroke only in stroke mode and skip only during reedit outside text mode, and
    	// leaves the tablet and vendor controls alone.
    	MazecIms mims = MazecIms.getInstance();
    	int inputMode = mims.getInputMode();
    	final boolean isLatinKeyboard = mims.isLatinLang();
    	final boolean isFixReedit = mims.isInReedit();
        final boolean isStrokeEmpty = (!mViewData.hasStrokes());

    	//---- 共通部分
        // ストローク削除ボタン
        if(mButtonDeleteStroke != null) {
            mButtonDeleteStroke.setVisibility(isStrokeEmpty ? View.INVISIBLE : View.VISIBLE);
        }

        // 削除ボタン
        if(mButtonBackspace != null) {
            mButtonBackspace.setVisibility(isStrokeEmpty ? View.VISIBLE : View.INVISIBLE);
        }

        int editorAction = mims.getEditorAction();

        // 改行ボタン
        if(mButtonNewLine != null) {
            if (!isFixReedit &&
                (isStrokeEmpty || inputMode != MazecIms.INPUT_MODE_STROKE) &&
                editorAction == EditorInfo.IME_ACTION_NONE) {

                mButtonNewLine.setVisibility(View.VISIBLE);
                mButtonNewLine.setEnabled(isStrokeEmpty);
            } else {
                mButtonNewLine.setVisibility(View.INVISIBLE);
            }
        }

        // アクションボタン
        if(mButtonAction != null) {
            if (!isFixReedit &&
                (isStrokeEmpty || inputMode != MazecIms.INPUT_MODE_STROKE) &&
                editorAction != EditorInfo.IME_ACTION_NONE) {

                mButtonAction.setVisibility(View.VISIBLE);
                mButtonAction.setImageLevel(editorAction);
                mButtonAction.setEnabled(isStrokeEmpty);
            } else {
                mButtonAction.setVisibility(View.INVISIBLE);
            }
        }

        // ストロークを確定ボタン
        if(mButtonEnterStroke != null && inputMode == MazecIms.INPUT_MODE_STROKE) {
            mButtonEnterStroke.setVisibility(!isStrokeEmpty ? View.VISIBLE : View.INVISIBLE);
        }

        // 変換確定ボタン
        if (mButtonEnterConvert != null) {
            mButtonEnterConvert.setVisibility(
                inputMode == MazecIms.INPUT_MODE_TEXT && mCnvCandidatesBar.hasCurrentCandidate() ?
                    View.VISIBLE : View.INVISIBLE);
        }

        // スキップ/再編集モード終了ボタン
        if(mButtonSkip != null && isFixReedit && inputMode != MazecIms.INPUT_MODE_TEXT) {
            mButtonSkip.setVisibility(isStrokeEmpty ? View.VISIBLE : View.INVISIBLE);
        }

        updateSpaceButtons(mims);

        // カーソルキー
        if(isLatinKeyboard) {
            if(mButtonCursor != null) {
                mButtonCursor.setEnabled(isStrokeEmpty || inputMode != MazecIms.INPUT_MODE_TEXT);
            }
        }
    }

    // スペースボタンの状態を更新.
    private void updateSpaceButtons(MazecIms ims) {
        // Picks which space button is visible. For ja_JP with the full-width preference only the
        // full-width button shows, enabled when there are no strokes. A null language counts as
        // neither Japanese nor Latin, so the plain button shows and follows the strokes rule.
        int mode = ims.getInputMode();
        MazecPreferences prefs = ims.getPrefs();
        boolean japanese = false;
        boolean latin = false;
        String lang = ims.getLanguage();
        if(lang != null) {
            japanese = lang.equals("ja_JP");
            latin = LocaleUtil.isLatinLanguage(lang);
        }
        boolean isKeyEnabled = !mViewData.hasStrokes() || (mode == MazecIms.INPUT_MODE_KEYBOARD);

        if (mButtonSpace != null) {
            if (japanese) {
                mButtonSpace.setVisibility(View.INVISIBLE);
            } else {
                mButtonSpace.setVisibility(View.VISIBLE);
                if (latin) {
                    // For Latin languages the plain space stays enabled in text mode even while
                    // strokes exist; elsewhere it needs no strokes, or keyboard mode.
                    mButtonSpace.setEnabled(isKeyEnabled || mode == MazecIms.INPUT_MODE_TEXT);
                } else {
                    mButtonSpace.setEnabled(isKeyEnabled);
                }
            }
        }

        if (mButtonSpaceHw != null) {
            if (japanese && prefs.getJpDefaultSpace() == MazecIms.MAZEC_JP_SPACE_HALF) {
                mButtonSpaceHw.setVisibility(View.VISIBLE);
                mButtonSpaceHw.setEnabled(isKeyEnabled);
            } else {
            	mButtonSpaceHw.setVisibility(View.INVISIBLE);
            }
        }

        if (mButtonSpaceFw != null) {
            if (japanese && prefs.getJpDefaultSpace() == MazecIms.MAZEC_JP_SPACE_FULL) {
                mButtonSpaceFw.setVisibility(View.VISIBLE);
                mButtonSpaceFw.setEnabled(isKeyEnabled);
            } else {
                mButtonSpaceFw.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Empty hook called by both constructors.
     */
    protected void init() {
    }

    /**
     * Called at each input start. The order matters: menu bar, candidate bar, handwriting panel,
     * then keyboard panel, because the keyboard needs the candidate bar and the tablet parts need
     * the handwriting panel. The panels are laid out before stale work is cleared and the mode is
     * applied.
     */
    public void starting(MazecIms ims) {
        MazecPreferences prefs = ims.getPrefs();

        initMenuBar(ims);
        initCnvCandidatesBar(ims);
        initHandwritingPanel(ims);
        initKeyboardPanel(ims);

        // スマートフォン専用のUI項目を初期化
        if(BuildOption.DEVICE_TYPE == BuildOption.DeviceType.SMARTPHONE) {
            initSmartPhoneOnlyUIParts(ims);
        }
        
        // タブレット専用のUI項目を初期化
        if(BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            initTabletOnlyUIParts(ims);
        }

        // レイアウト作成
        setupUpperPanel(ims);
        setupCenterPanel(ims);
        setupLowerPanel(ims);

        // ハンドラで動いてるものを消す
        clearCallbacks();

        // ポップアップ
        clearPopup();

        if(mCnvCandidatesBar != null) {
            mCnvCandidatesBar.onStarting();
        }
        // 隠すボタンの表示
        if(mButtonHide != null) {
            // useButtonType 1 shows the three cursor keys and hides the hide button; any other
            // value does the opposite.
            mButtonHide.setVisibility(prefs.useButtonType != 1 ? View.VISIBLE : View.GONE);
        }
        // カーソルキーの表示
        if(mButtonCursor != null) {
            mButtonCursor.setVisibility(1 == prefs.useButtonType ?  View.VISIBLE : View.GONE);
        }
        if(mButtonCursorLeft != null) {
            mButtonCursorLeft.setVisibility(1 == prefs.useButtonType ?  View.VISIBLE : View.GONE);
        }
        if(mButtonCursorRight != null) {
            mButtonCursorRight.setVisibility(1 == prefs.useButtonType ?  View.VISIBLE : View.GONE);
        }
        if(BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            if (mImStroke != null) {
                // Tablets offer the stroke-mode button only when stroke input is possible.
                mImStroke.setVisibility(ims.canInputStroke() ? View.VISIBLE : View.GONE);
            }
            if (mButtonHeightChanger != null) {
                mButtonHeightChanger.setChecked(prefs.isHigherHwPanel);
            }
        }
        if (mHwPanel != null) {
            mHwPanel.onStarting(ims);
        }
        if(mKeyboardManager != null) {
            mKeyboardManager.onStarting();
        }
        
        // 各ボタンの表示/非表示設定
        onUIModeChanged(ims);
        
        // UIパーツ表示
        EditorInfo ei = ims.getEditorInfo();
        // Date/time and month editors with a keyboard hide the menu bar. In this vendor's build
        // the other editors show it again; elsewhere the bar keeps whatever onUIModeChanged set.
        if(mKeyboardManager != null && MazecIms.isInputAlphaNum(ei)) {
            if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
                mMenuBar.setVisibility(View.VISIBLE);
            }
        } else if(mKeyboardManager != null && MazecIms.isInputDateTime(ei)) {
            // 日付/時刻用キーボード表示
            mMenuBar.setVisibility(View.GONE);
        } else if(mKeyboardManager != null && MazecIms.isInputMonth(ei)) {
            // 月表示キーボード表示
            mMenuBar.setVisibility(View.GONE);
        } else {
            if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
                mMenuBar.setVisibility(View.VISIBLE);
            }
        }

        // ボタン画像レベルのリセット
        if(mButtonSpace != null) {
            // Resets image levels that a press may have left at 1 if the view was torn down before
            // the release.
            mButtonSpace.setImageLevel(0);
        }
        if(mButtonBackspace != null) {
            mButtonBackspace.setImageLevel(0);
        }
        if(mButtonMenu != null) {
            mButtonMenu.setImageLevel(0);
        }

        if(BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
            if(mButtonMushroom != null) {
                // The extra launcher button appears only when MushProxyActivity finds matching
                // intents; an expired trial also removes the text-mode button on tablets.
                mButtonMushroom.setVisibility(MushProxyActivity.hasMushIntents(ims) ? View.VISIBLE : View.GONE);
            }
            if(BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL && ims.isTrialExpired()) {
                if(mImText != null) {
                    mImText.setVisibility(View.GONE);
                }
            }
        }

        // Set last, so key and selection events are accepted only after setup has finished.
        mEnable = true;
    }

    /**
     * Cancels pending work and popups and notifies the handwriting panel, but leaves mEnable as it
     * is.
     */
    public void replacing() {
        clearCallbacks();
        clearPopup();
        if (mHwPanel != null) {
            mHwPanel.onReplacing();
        }
    }

    public void closing() {
        // Disables key handling first, then cancels pending work and popups before the panel
        // closes.
        mEnable = false;
        clearCallbacks();
        clearPopup();
        mHwPanel.onClosing();
    }

    /**
     * Stops the active repeat and removes a pending popup creation; mDeleteBackwardRestorer is not
     * touched here.
     */
    private void clearCallbacks() {
        Handler   handler   = MazecIms.getInstance().getHandler();

        // 繰り返しキーをストップする.
        stopRepeat();

        // ポップアップ選択開始待機ルーチンをキャンセル
        if (null != mDelayedPopupCreator_) {
            handler.removeCallbacks(mDelayedPopupCreator_);
            mDelayedPopupCreator_ = null;
        }
    }

    /**
     * Dismisses each tracked popup that is showing and drops every reference. The candidate
     * popup's field is still set when dismiss is called here, whereas closeCandidatesView clears
     * it first; the listener from openCandidatesView reads that field.
     */
    public void clearPopup() {
        if (mPopupMenu != null) {
            if(mPopupMenu.isShowing()) {
                mPopupMenu.dismiss();
            }
            mPopupMenu = null;
        }

        if(null != mPopupCurKeys) {
            if (mPopupCurKeys.isShowing()) {
                mPopupCurKeys.dismiss();
            }
            mPopupCurKeys = null;
        }
        if(mPopupCnvCands != null) {
            if(mPopupCnvCands.isShowing()) {
                mPopupCnvCands.dismiss();
            }
            mPopupCnvCands = null;
        }
        if(null != mMenuPopupWnd) {
            if (mMenuPopupWnd.isShowing()) {
                mMenuPopupWnd.dismiss();
            }
            mMenuPopupWnd = null;
        }
        // The barrier is lowered even when no popup was open.
        showBarrierView(false);
        
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // On becoming visible, some builds first check the device model and trial state; either
        // failure returns before the language-resource update check.
        if(visibility == View.VISIBLE) {
            if(BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL ||
               BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.ONKYO ||
               BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG ||
               BuildOption.DEVICE_TYPE == BuildOption.DeviceType.TABLET) {
                MazecIms mims = MazecIms.getInstance();
                if(BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.ONKYO) {
                    String model = Build.MODEL;
                    String pattern = mims.getString(RHelper.getResource("string.model_pattern"));
                    if(pattern != null) {
                        try {
                            // The model must match the whole pattern read from resources. A
                            // pattern that fails to compile is logged and the check is skipped
                            // rather than blocking input.
                            if(!Pattern.matches(pattern, model)) {
                                // The third argument false is passed as the alert's KEY_SWITCH_IME
                                // extra; the two-argument overload passes true.
                                showAlertDialog(RHelper.getResource("string.msg_invalid_device"), null, false);
                                return;
                            }
                        } catch(Exception e) {
                            Log.e("Mazec", "invalid model pattern", e);
                        }
                    }
                }

                if(BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL && mims.isTrialExpired()) {
                    // An expired trial shows a long toast and skips the update check.
                    Toast.makeText(mims, RHelper.getResource("string.msg_trial_expired"), Toast.LENGTH_LONG).show();
                    return;
                }
            }
            checkLangResourcesUpdate();
        }
    }

    public void showTrialExpiredAlert() {
        if(BuildConfig.PRODUCT_TYPE == BuildOption.ProductType.TRIAL) {
            // Only trial builds show this alert, with a store URI for the alert screen to open.
            showAlertDialog(RHelper.getResource("string.msg_trial_expired"), "market://details?id=com.zenvitec.mazec");
        }
    }
    
    private void showAlertDialog(int nMessageId, String url) {
        showAlertDialog(nMessageId, url, true);
    }
    private void showAlertDialog(int nMessageId, String url, boolean fSwitchIme) {
        // The alert is an activity started from the service context, which on Android requires
        // FLAG_ACTIVITY_NEW_TASK; CLEAR_TOP reuses an existing alert activity in that task.
        Intent i = new Intent(MazecIms.getInstance(), MazecAlertMessageActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(MazecAlertMessageActivity.KEY_MSG_ID, nMessageId);
        if(url != null) {
            i.putExtra(MazecAlertMessageActivity.KEY_MARKET_URI, url);
        }
        i.putExtra(MazecAlertMessageActivity.KEY_SWITCH_IME, fSwitchIme);
        MazecIms.getInstance().startActivity(i);
    }

    // 共通処理 //////////////////////////////////////////////////////////////////////////

    /**
     * ボタンが押された時に、入力ビューのタッチを通知し、自動処理をキャンセルする。
     */
    private void notifyButtonClicked() {
        // Every button handler calls this first. It reports the touch to the service and cancels
        // the handwriting view's automatic actions, so mHwView must already exist.
        MazecIms ims = MazecIms.getInstance();
        ims.notifyInputViewTouched();

        mHwView.cancelAutoActions();
    }

    // 戻るキーの処理 ////////////////////////////////////////////////////////////////////
    @Override
    public boolean onBackPressed() {

        // メニューポップアップ
        if(null != mMenuPopupWnd && mMenuPopupWnd.isShowing()) {
            // The menu window is closed first, then the candidate popup, each consuming the back
            // key. With neither showing, the barrier is lowered and false lets the service handle
            // back.
            mMenuPopupWnd.dismiss();
            return true;
        }
        // 変換ポップアップ
        if(mPopupCnvCands != null && mPopupCnvCands.isShowing()) {
            mPopupCnvCands.dismiss();
            return true;
        }
        showBarrierView(false);
        return false;
    }
    
    public void showHideCnvResult(boolean show) {
        if (BuildConfig.DEVICE_VENDOR == BuildOption.DeviceVendor.SAMSUNG) {
            show = show && MazecIms.getInstance().getInputMode() == MazecIms.INPUT_MODE_TEXT;
            MazecIms.getInstance().setCandidatesViewShown(show);
        }
    }

    // 繰り返し一定間隔で押下を行う処理 ///////////////////////////////////////////////////////
    class KeyRepeater extends Repeater {
        /**
         * The key code is always kept; the text, when set, replaces the key event outside keyboard
         * mode.
         */
        private int keyCode_;
        private String str_;

        /**
         * Constructors without an interval use Repeater's default of REPEAT_INTERVAL, 50 ms.
         */
        KeyRepeater(int keyCode)
        {
            this(keyCode, null);
        }
        KeyRepeater(int keyCode, String str)
        {
            this.keyCode_ = keyCode;
            this.str_ = str;
        }
        KeyRepeater(int keyCode, int repeatInterval) {
            this(keyCode, null, repeatInterval);
        }
        KeyRepeater(int keyCode, String str, int repeatInterval) {
            super(repeatInterval);
            this.keyCode_ = keyCode;
            this.str_ = str;
        }

        /**
         * Routing depends on the mode at each tick. In keyboard mode the key goes through
         * KeyboardManager even when text is set; otherwise the text is committed, for example " "
         * for the space button, or the key code as a key event, for example DEL for backspace.
         */
        @Override
        void exec() {
            MazecIms mims = MazecIms.getInstance();
            if(mims.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
                mKeyboardManager.keyPress(keyCode_);
            } else if(str_ != null) {
                mims.onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_TEXT, str_, null);
            } else {
                mims.onEvent(MazecIms.MAZEC_CMD_COMMIT_KEY_EVENT, keyCode_, null);
            }
        }        
    }

    /**
     * Sends the key once at once, then queues repetition after initDelay. It does not stop an
     * existing repeater, so callers that may have one running stop it first.
     */
    protected void startRepeatKey(int keyCode, int initDelay, int repeatInterval) {
        // クリック音を再生.
        playSoundEffect(SoundEffectConstants.CLICK);

        KeyRepeater keyRepeater = new KeyRepeater(keyCode, repeatInterval);
        keyRepeater.exec(); // 一度実行
        startRepeat(keyRepeater, initDelay); // リピート
    }

    /**
     * Same as the plain variant, but commits str outside keyboard mode and can skip repetition, as
     * the space button does during reedit.
     */
    protected void startRepeatKey(int keyCode, String str, boolean repeat, int initDelay, int repeatInterval) {
        // クリック音を再生.
        playSoundEffect(SoundEffectConstants.CLICK);

        KeyRepeater keyRepeater = new KeyRepeater(keyCode, str, repeatInterval);
        keyRepeater.exec(); // 一度実行
        if(repeat) {
            startRepeat(keyRepeater, initDelay); // リピート
        }
    }
    
    // repeat operation handing ////////////////////////////////////////////////////////////////
    abstract class Repeater implements Runnable {
        /**
         * The flag and the interval are set per repeater. Access goes through synchronized
         * methods.
         */
        private boolean alive_ = true;
        private int repeatInterval_;

        Repeater(int repeatInterval) {
            repeatInterval_ = repeatInterval;
        }

        Repeater() {
            this(REPEAT_INTERVAL);
        }

        synchronized boolean isAlive() {
            return alive_;
        }

        synchronized void setAlive(boolean alive) {
            alive_ = alive;
        }

        @Override
        public void run() {
            // Each tick runs exec and then re-posts itself after repeatInterval_, so the spacing
            // is counted from the end of one exec to the next. Once stop clears the flag, a run
            // that still executes does nothing and does not re-post, which ends the chain.
            if(isAlive()) {            
                exec();
                MazecIms mims = MazecIms.getInstance();
                mims.getHandler().postDelayed(this, repeatInterval_);
            }
        }

        abstract void exec();

        public void stop() {
            setAlive(false);
            MazecIms mims = MazecIms.getInstance();
            // Clearing the flag and removing queued posts together end the chain even if a post is
            // already waiting in the Handler.
            mims.getHandler().removeCallbacks(this);
        }
    }

    protected void startRepeat(Repeater repeater) {
        // Uses the 700 ms default; setupRepeatablePopupMenuButton uses this when the selection
        // moves onto an entry during a hold.
        startRepeat(repeater, REPEAT_INITIAL_DELAY);
    }

    protected void startRepeat(Repeater repeater, int initDelay) {
        MazecIms mims = MazecIms.getInstance();

        // Marks the repeater alive again because repeaters are reused after stop;
        // PopupActionRepeater is kept per button across presses.
        mRepeater = repeater;
        mRepeater.setAlive(true);
        mims.getHandler().postDelayed(mRepeater, initDelay);
    }

    protected void stopRepeat() {
        // Clearing mRepeater lets later calls tell that nothing is repeating; calling this when
        // nothing runs is harmless.
        if(mRepeater != null) {
            mRepeater.stop();
            mRepeater = null;
        }
    }

    /**
     * Combines building and running a popup. execute(menu) acts on the menu's selected level, and
     * the no-argument execute is the default action for a release before the popup appears; it
     * returns false unless overridden, as the space buttons do.
     */
    abstract class PopupMenuHandler implements PopupMenuCreator, PopupMenuExecutor {
        @Override
        public boolean execute(PopupMenu menu) {
            return execute(menu.getSelectedLevel());
        }
        abstract boolean execute(int level);
        boolean execute() {
            return false;
        }	
    }

    class DelayedPopupCreator implements Runnable {
        private ImageView anchorView_;
        private PopupMenuCreator creator_;

        DelayedPopupCreator(PopupMenuCreator creator, ImageView anchorView) {
            creator_ = creator;
            anchorView_ = anchorView;
        }

        @Override
        public void run() {
            // Clears the shared field only when this is still the pending creator, so the release
            // handler finds nothing left to cancel.
            if (mDelayedPopupCreator_ == this) {
                mDelayedPopupCreator_ = null;
            }
            MazecIms mims = MazecIms.getInstance();
            PopupMenu popup = creator_.create(mims);
            // A null popup, for example from createMenuPopup with fewer than two entries, leaves
            // every popup field unchanged.
            if (popup != null) {
                // Closing every popup before showing the new one keeps mPopupMenu the only popup
                // open; this also closes the candidate popup and the menu window.
                clearPopup();
                onCreatePopup(popup);
            }
        }

        /**
         * Hook that the repeatable buttons override to add a dismiss listener before calling this
         * version.
         */
        void onCreatePopup(PopupMenu popup) {
            mPopupMenu = popup;
            mPopupMenu.popup(MazecView.this, anchorView_);
        }
    }
    
    /**
     * Acts on a popup's current selection; returns whether it acted, which decides the click
     * sound.
     */
    interface PopupMenuExecutor {
        boolean execute(PopupMenu menu);
    }

    /**
     * Builds the popup for a button; may return null to show nothing.
     */
    interface PopupMenuCreator {
        PopupMenu create(MazecIms ims);
    }

    class PopupActionRepeater extends Repeater {
        /**
         * Counts ticks whose execution succeeded during one press; the release handler compares it
         * with 0 to avoid a duplicate action.
         */
        private int execCounter_ = 0;
        private PopupMenuExecutor executor_;

        PopupActionRepeater(PopupMenuExecutor executor) {
            this(executor, REPEAT_INTERVAL);
        }

        PopupActionRepeater(PopupMenuExecutor executor, int repeatInterval) {
            super(repeatInterval);
            executor_ = executor;
        }

        public void reset() {
            execCounter_ = 0;
        }

        int getExecuteCount() {
            return execCounter_;
        }

        @Override
        void exec() {
            // Does nothing while no popup is showing, so ticks that fire before the popup appears
            // are harmless. Each successful execution counts and plays a click.
            if (mPopupMenu != null) {
                if (executor_.execute(mPopupMenu)) {
                    execCounter_++;
                    playSoundEffect(SoundEffectConstants.CLICK);
                }
            }
        }
    }

    public boolean onKeyDown(KeyEvent event) {
        // Keys are handled only after starting and in keyboard mode; otherwise false lets the
        // service process the key itself.
        if (mEnable && MazecIms.getInstance().getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
            return mKeyboardManager.onKeyDown(event);
        }
        return false;
    }

    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd) {
        // Selection changes reach the keyboard manager only under the same conditions as
        // onKeyDown.
        if (mEnable && MazecIms.getInstance().getInputMode() == MazecIms.INPUT_MODE_KEYBOARD) {
            mKeyboardManager.onUpdateSelection(oldSelStart, oldSelEnd,
                    newSelStart, newSelEnd);
        }
    }

    /**
     * Opens the candidate popup only when none is open and returns whether it did. On a dismissal
     * it did not cause itself, the popup's selected word is committed through
     * selectConvertCandidate, the bar's current candidate is reset and the buttons are refreshed.
     */
    protected boolean openCandidatesView(ConvertResult result) {
        if (mPopupCnvCands == null) {
            showBarrierView(true);
            mPopupCnvCands = new CnvCandidatesPopupWindow(MazecIms.getInstance());
            mPopupCnvCands.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    showBarrierView(false);
                    // closeCandidatesView clears the field before dismissing, so this branch runs
                    // only for dismissals from elsewhere, such as a selection inside the popup.
                    if (mPopupCnvCands != null) {
                        MmjiWord selectedWord = mPopupCnvCands.getSelectedWord();
                        mPopupCnvCands = null;
                        selectConvertCandidate(selectedWord);
                    }
                    mCnvCandidatesBar.resetCurrentCandidate();
                    updateButtonStates();
                }});
            mPopupCnvCands.popup(this, result,
                                 getCandidateTypes(MazecIms.getInstance().isInReedit()));
            return true;
        }
        return false;
    }

    /**
     * The two orders differ only in the positions of 1 and 2, which swap during reedit; a new
     * array is returned on each call.
     */
    static int []getCandidateTypes(boolean reedit) {
        return reedit ?
            new int[] { 0, 3, 2, 1, 4 } :
            new int[] { 0, 3, 1, 2, 4 }
            ;
    }

    protected boolean closeCandidatesView() {
        if (mPopupCnvCands != null) {
            CnvCandidatesPopupWindow popup = mPopupCnvCands;
            // Clearing the field before dismissing makes the dismiss listener skip committing a
            // selection, so closing here never commits a word.
            mPopupCnvCands = null;
            popup.dismiss();
            return true;
        }
        return false;
    }

    protected void selectConvertCandidate(MmjiWord selectedWord) {
        // Closes any open popup first; a null word commits nothing, which covers dismissals
        // without a selection.
        closeCandidatesView();
        if (selectedWord != null) {
            MazecIms mims = MazecIms.getInstance();
            mims.commitConvertCandidate(selectedWord);
        }
    }

    public void onUpdateAutoCommitSetting(boolean enable, int timeoutMsec) {
        // Forwarded only when the handwriting view exists.
        if (mHwView != null) {
            mHwView.onUpdateAutoCommitSetting(enable, timeoutMsec);
        }
    }

    /**
     * Asks for dictionary updates at most once every six hours, and only once a language is set.
     */
    private void checkLangResourcesUpdate() {
        // 言語リソースのアップデートがあれば通知する（チェックは６時間に1回）

        MazecIms mims = MazecIms.getInstance();
        if (mims.getLanguage() == null) {
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mims);

        int lastVersionCode = pref.getInt("last_update_query_version_code", 0);
        // A stored version code under 25, including the default 0, deletes both stored dates and
        // records 25; the method then goes straight on to the update check with no time test.
        if (lastVersionCode < 25) {
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("last_update_query_date");
            editor.remove("UpdateCheckedDate");
            editor.putInt("last_update_query_version_code", 25);
            editor.commit();
        } else {
            final String KEY_LAST_UPDATE_QUERY_DATE = "last_update_query_date"; // yyyy/MM/dd HH:mm:ss Z のフォーマット
            final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss Z";
            final long CHECK_INTERVAL = 6 * 60 * 60 * 1000L; // 6時間

            String lastUpdateCheckTimeStr = pref.getString(KEY_LAST_UPDATE_QUERY_DATE, null);

            if (lastUpdateCheckTimeStr != null) {
                // Locale.US fixes the digits and format symbols, so the stored string parses the
                // same way on any device locale.
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);

                try {
                    Date lastCheckTime = formatter.parse(lastUpdateCheckTimeStr);

                    Date now = new Date();

                    long dt =  now.getTime() - lastCheckTime.getTime();
                    // A check three hours ago gives dt = 10,800,000 ms, below 21,600,000, so the
                    // method returns. An unparseable date is logged and the check goes ahead. This
                    // method reads the timestamp but does not write it.
                    if (dt < CHECK_INTERVAL) {
                        return;
                    }
                } catch (ParseException e) {
                    Log.e("Mazec", "invalid date format", e);
                }
            }
        }

        // アップデートチェック開始
        Map<?, ?> updateInfo = NtDownloadManagerForMazecDic.getUpdateInfo(mims, null);
        // The update screen starts only when getUpdateInfo returns a non-empty map; null or empty
        // means nothing to offer.
        if (updateInfo != null && !updateInfo.isEmpty()) {
            CheckUpdateActivity.startActivityForStartUp(mims);
        }
    }
}
