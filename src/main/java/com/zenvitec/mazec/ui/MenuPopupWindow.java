/*
 * Abstract popup that holds the input method's menu. A subclass supplies the view through loadView
 * and the placement through arrange. The constructor wires each menu item it finds (input mode,
 * recognition filter, settings, the mushroom item and input method switching) to a MazecIms call,
 * and most items close the popup first. A touch on the root view outside the menu row closes the
 * popup. A touch on the menu row (linearLayoutTop) is consumed and leaves it open. popup() shows
 * the window over the anchor's visible area, and the filter item closes it after a delay through a
 * shared runnable on the IMS handler.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.MazecPreferences;
import com.zenvitec.mazec.MushProxyActivity;
import com.zenvitec.mazec.RHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuPopupWindow extends PopupWindow {

    /*****************************************************************
     * constructor
     ****************************************************************/
    public MenuPopupWindow(final MazecIms ims, final String curText) {
        // The IMS serves as the popup's Context.
        super(ims);

        // ウィンドウをロードする
        View v = loadView(ims);

        // ポップアップウィンドウがタッチされたら消す
        v.setOnTouchListener(new View.OnTouchListener() {

            // This fires only for touches that no child consumed, so a tap on the padding or the
            // empty area closes the popup.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return true;
            }
        });

        final View linearLayoutTop = v.findViewById(RHelper.getResource("id.linearLayoutTop"));
        if (linearLayoutTop != null) {
            // メニュー部分のタッチは消費し、ウィンドウを閉じない
            linearLayoutTop.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }

        MazecPreferences prefs = MazecIms.getInstance().getPrefs();

        /*
         *  言語キーの表示の設定
         */
        LangResouceManager langRes = LangResouceManager.getInstance(ims);
        // Language keys come from LangResouceManager, but the arranger below is hidden and its
        // initView is not called here.
        List<String> availableLanguages = langRes.getAvailableLanguages(true, true);
        List<String> languages = new ArrayList<String>();
        for (String language : availableLanguages) {
            languages.add(language);
        }
        MenuSelectLanguageArranger imMenuSelectLanguageArranger = (MenuSelectLanguageArranger)v.findViewById(RHelper.getResource("id.im_menu_select_language_arranger"));
        imMenuSelectLanguageArranger.setVisibility(View.GONE);

        /*
         *  認識モードの選択
         */
        final MenuSelectInputMode menu_select_input_mode = (MenuSelectInputMode) v.findViewById(RHelper.getResource("id.menu_select_input_mode"));
        if (menu_select_input_mode != null) {
            // The current mode is passed in so the matching button is drawn as selected. Selecting
            // a mode closes the popup before the IMS switches mode.
            menu_select_input_mode.initView(ims.getInputMode());
            menu_select_input_mode.setOnSelectListener(
                    new MenuSelectBase.OnSelectListener() {
                        @Override
                        public void onSelect(int i) {
                            dismiss();
                            ims.setInputMode(i);
                        }
                    }
            );
        }

        /*
         *  フィルターの選択
         */
        final MenuSelectFilter msf = (MenuSelectFilter) v.findViewById(RHelper.getResource("id.menu_select_filter"));
        if (msf != null) {
            // The filter row is only usable in text mode. Its listener reads the choice back from
            // msf rather than from the index, and uses delayedDismiss so the popup stays open
            // about 300 ms after the filter changes.
            if (ims.getInputMode() == MazecIms.INPUT_MODE_TEXT) {
                // テキスト入力モード時のみ項目を表示する
                String language = ims.getLanguage();
                msf.initView(prefs.getFilter(language), language);
                msf.setOnSelectListener(
                        new MenuSelectBase.OnSelectListener() {
                            @Override
                            public void onSelect(int i) {
                                ims.setRecognizeFilter(msf.getSelectedFilter());
                                delayedDismiss();
                            }
                        });
            }
            else {
                // テキスト入力モード以外の時はメニュー項目を消す
                msf.setVisibility(View.GONE);
            }
        }

        /*
         *  設定の起動
         */
        View menu_settings = v.findViewById(RHelper.getResource("id.menu_settings"));
        if (menu_settings != null) {
            // INVISIBLE keeps the settings item's space in the row, unlike the GONE used for the
            // mushroom item.
            if (ims.isSettingsEnabled()) {
                menu_settings.setVisibility(View.VISIBLE);
                menu_settings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        ims.showSettings();
                    }
                });
            } else {
                menu_settings.setVisibility(View.INVISIBLE);
            }
        }

        /*
         *  マッシュルームの起動
         */
        View menu_mushroom = v.findViewById(RHelper.getResource("id.menu_mushroom"));
        if (menu_mushroom != null) {
            // curText is captured from the constructor argument and handed to startMushroom when
            // the item is tapped.
            if (MushProxyActivity.hasMushIntents(MazecIms.getInstance())) {
                menu_mushroom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                        ims.startMushroom(curText);
                    }
                });
            } else {
                menu_mushroom.setVisibility(View.GONE);
            }
        }

        /*
         *  他の入力メソッド起動
         */
        View menu_input_method = v.findViewById(RHelper.getResource("id.menu_input_method"));
        if (menu_input_method != null) {
            menu_input_method.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    ims.switchInputMethod();
                }
            });
        }

        Resources res = ims.getResources();
        // Only the bottom padding depends on mode: keyboard mode uses its own dimension resource.
        v.setPadding(
                0,
                res.getDimensionPixelSize( RHelper.getResource("dimen.menu_popup_padding_top") ),
                0,
                (ims.getInputMode() == MazecIms.INPUT_MODE_KEYBOARD)
                        ? res.getDimensionPixelSize( RHelper.getResource("dimen.menu_popup_padding_bottom_keyboard") )
                        : res.getDimensionPixelSize( RHelper.getResource("dimen.menu_popup_padding_bottom") ));

        // ポップアップウィンドウをセットアップする
        setContentView(v);
        setBackgroundDrawable(null);
        setTouchable(true);
        setOutsideTouchable(true);
        // Disabling clipping lets the popup extend past the screen edges when the anchor sits near
        // them.
        setClippingEnabled(false);
    }

    /*****************************************************************
     * protected
     ****************************************************************/
    protected void delayedDismiss() {
        // Removing any pending runnable before posting restarts the 300 ms timer, so quick
        // repeated selections produce one dismiss, not several.
        MazecIms mazec_ims = MazecIms.getInstance();
        Handler handler = mazec_ims.getHandler();
        handler.removeCallbacks(mDismissExecuter);
        handler.postDelayed(mDismissExecuter, 300); // delayed 300ms
    }

    /*****************************************************************
     * public
     ****************************************************************/
    public void popup(View anchor) {
        // 画面サイズを取得する
        MazecIms mazec_ims = MazecIms.getInstance();
        // The screen and visible-frame sizes are read here, but only the anchor's global visible
        // rect decides where the popup goes.
        WindowManager windowManager = (WindowManager) mazec_ims.getSystemService(
                Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screen_width = display.getWidth();
        int screen_height = display.getHeight();

        Rect visible_rect = new Rect();
        anchor.getWindowVisibleDisplayFrame(visible_rect);
        int visibleHeight = visible_rect.height();

        // Position the popup
        Rect anchor_rect = new Rect();
        final boolean isVisible = anchor.getGlobalVisibleRect(anchor_rect);
        // Nothing is shown if no part of the anchor is visible. Otherwise arrange() runs first,
        // and the popup is placed at the anchor's top-left in screen coordinates and then resized
        // to the anchor's visible size. For example, a visible rect of (0,1200)-(1080,1800) gives
        // a popup at (0,1200) sized 1080x600.
        if (isVisible) {
            arrange();
            this.showAtLocation(anchor, Gravity.NO_GRAVITY, anchor_rect.left, anchor_rect.top);
            update(anchor_rect.width(), anchor_rect.height());
        }
    }

    /*****************************************************************
     * protected_abstract
     ****************************************************************/
    // ポップアップのビューを読み込む
    protected abstract View loadView(MazecIms ims);
    /**
     * Subclass hook called by popup() just before the window is shown.
     */
    protected abstract void arrange();

    /*****************************************************************
     * private
     ****************************************************************/

    // 閉じる手段
    private Runnable  mDismissExecuter = new Runnable() {
        // A single shared instance, so removeCallbacks in delayedDismiss can find and cancel an
        // earlier post.
        @Override
        public void run() {
            dismiss();
        }
    };
}
