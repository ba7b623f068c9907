/*
 * Drives the software keyboards of keyboard mode. A single action listener serves every keyboard
 * view, and the views sit in mViews by type. Keys from those views, from the input view's buttons
 * and from hardware keys go to the editor through the input method instance and then to the
 * OnKeyboardListeners. onStarting picks a type from the editor, falls back to text when no view
 * was set for that type, and shows only that view. The text view's shift state follows the
 * editor's caps mode.
 */
package com.zenvitec.mazec.ui;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenvitec.mazec.MazecEventAdapter;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The software keyboard of keyboard mode: a text keyboard, and for date/time (types 4, 5) and
 * month (type 6) fields their own keyboards when the layout has views for them. Keys go into the
 * editor; the listeners hear of each key.
 */
public class KeyboardManager {

    public interface OnKeyboardListener {
        void onKey(int primaryCode, int[] keyCodes);
    }

    private static final int TYPE_TEXT = 1;
    private static final int TYPE_DATE = 4;
    private static final int TYPE_TIME = 5;
    private static final int TYPE_MONTH = 6;

    private final KeyboardView mTextView;
    /**
     * Indexed by type, so the length must exceed the largest type, 6, and a null slot means no
     * view for that type.
     */
    private final KeyboardView[] mViews = new KeyboardView[7];
    private final List<OnKeyboardListener> mListeners = new ArrayList<OnKeyboardListener>();
    /**
     * 0 means the display width is used.
     */
    private int mKeyboardWidth = 0;
    private int mType = TYPE_TEXT;

    /**
     * Takes effect only between registerAsLister and unregisterFromLister.
     */
    private final MazecEventAdapter mEventListener = new MazecEventAdapter() {
        @Override
        public void onLanguageChanged(MazecIms ims, String lang, boolean isLatinLang) {
            updateShift();
        }
    };

    private final KeyboardView.OnKeyboardActionListener mActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            MazecIms ims = MazecIms.getInstance();
            // The view of the current type, which starts as the text view and is changed by
            // onStarting.
            KeyboardView view = mViews[mType];
            if (primaryCode == Keyboard.KEYCODE_DELETE) {
                ims.commitKeyEvents(KeyEvent.KEYCODE_DEL);
            } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
                // Shift toggles on the shown view, and updateShift later resets the text view from
                // the editor.
                view.setShifted(!view.isShifted());
            } else if (primaryCode == '\n') {
                enter(ims);
            } else {
                String text = String.valueOf((char) primaryCode);
                // After each character the text view's shift is reset from the editor's caps mode,
                // so with caps mode off shift lasts for one letter.
                ims.commitText(view.isShifted() ? text.toUpperCase() : text);
                updateShift();
            }
            // Listeners hear every key, including delete, shift and enter, after the editor has
            // been changed.
            fireKey(primaryCode, keyCodes);
        }

        @Override public void onPress(int primaryCode) {}
        @Override public void onRelease(int primaryCode) {}
        @Override public void onText(CharSequence text) {}
        @Override public void swipeLeft() {}
        @Override public void swipeRight() {}
        @Override public void swipeDown() {}
        @Override public void swipeUp() {}
    };

    /**
     * The text view is kept apart from mViews so that updateShift can reach it whatever type is
     * shown.
     */
    public KeyboardManager(KeyboardView textKeyboardView, CnvCandidatesBar candidatesBar) {
        mTextView = textKeyboardView;
        setKeyboardView(textKeyboardView, TYPE_TEXT);
    }

    /**
     * Shows the keyboard of this type (TYPE_DATE, TYPE_TIME or TYPE_MONTH) on this view.
     */
    public void setKeyboardView(KeyboardView view, int type) {
        // type must be 0 to 6 or the array store throws, and a later call for the same type
        // replaces the view.
        mViews[type] = view;
        view.setOnKeyboardActionListener(mActionListener);
        view.setPreviewEnabled(false);
        setKeyboard(type);
    }

    private void setKeyboard(int type) {
        // Date and time share one layout, and any type other than month, date or time gets the
        // text layout.
        String name = type == TYPE_MONTH ? "xml.keyboard_month" : type == TYPE_DATE || type == TYPE_TIME ? "xml.keyboard_datetime" : "xml.keyboard_text";
        KeyboardView view = mViews[type];
        // Example: before setKeyboardWidth is called, a 1080 px wide display gives a 1080 px
        // keyboard.
        int width = mKeyboardWidth > 0 ? mKeyboardWidth : view.getResources().getDisplayMetrics().widthPixels;
        view.setKeyboard(new Keyboard(view.getContext(), RHelper.getResource(name), 0, width, 0));
    }

    public void setKeyboardWidth(int width) {
        // Skips rebuilding every keyboard when the width is unchanged.
        if (width == mKeyboardWidth) return;
        mKeyboardWidth = width;
        for (int type = 0; type < mViews.length; type++) {
            if (mViews[type] != null) setKeyboard(type);
        }
    }

    public void registerAsLister(MazecIms ims) {
        ims.addMazecEventListener(mEventListener);
    }

    public void unregisterFromLister(MazecIms ims) {
        ims.removeMazecEventListener(mEventListener);
    }

    public void addOnKeyboardListener(OnKeyboardListener listener) {
        mListeners.add(listener);
    }

    public void removeOnKeyboardListener(OnKeyboardListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Chooses the keyboard of the editor that input starts in.
     */
    public void onStarting() {
        EditorInfo ei = MazecIms.getInstance().getEditorInfo();
        int type = TYPE_TEXT;
        if (MazecIms.isInputMonth(ei)) {
            type = TYPE_MONTH;
        } else if (MazecIms.isInputDateTime(ei) || (ei != null && (ei.inputType & EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_CLASS_DATETIME)) {
            type = TYPE_DATE;
        }
        // Example: a month field with no month view set falls back to TYPE_TEXT.
        mType = mViews[type] != null ? type : TYPE_TEXT;
        for (KeyboardView view : mViews) {
            // Views are compared by identity, so a view registered for two types is shown when
            // either type is current.
            if (view != null) view.setVisibility(view == mViews[mType] ? View.VISIBLE : View.GONE);
        }
        updateShift();
    }

    public void onUIModeChanged(int inputMode) {
        updateShift();
    }

    /**
     * A key of the input view's buttons: enter, delete, space and the cursor keys.
     */
    public void keyPress(int keyCode) {
        MazecIms ims = MazecIms.getInstance();
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            enter(ims);
        } else if (keyCode == KeyEvent.KEYCODE_SPACE) {
            ims.commitText(" ");
        } else {
            ims.commitKeyEvents(keyCode);
        }
        fireKey(keyCode, new int[] {keyCode});
    }

    /**
     * A hardware key with a character is typed into the editor.
     */
    public boolean onKeyDown(KeyEvent event) {
        int c = event.getUnicodeChar();
        // A 0 means the key has no character, and returning false leaves the event to other
        // handlers.
        if (c == 0) return false;
        MazecIms.getInstance().commitText(String.valueOf((char) c));
        fireKey(c, new int[] {c});
        return true;
    }

    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd) {
        updateShift();
    }

    private void enter(MazecIms ims) {
        // Performs the editor's action when it has one, and sends an enter key event only when it
        // has none.
        if (ims.getEditorAction() != EditorInfo.IME_ACTION_NONE) {
            ims.performEditorAction();
        } else {
            ims.commitKeyEvents(KeyEvent.KEYCODE_ENTER);
        }
    }

    /**
     * The text keyboard starts in capitals where the editor asks for them.
     */
    private void updateShift() {
        MazecIms ims = MazecIms.getInstance();
        InputConnection ic = ims.getCurrentInputConnection();
        EditorInfo ei = ims.getEditorInfo();
        // Without a connection or editor info the shift state is left as it was.
        if (ic != null && ei != null) {
            // getCursorCapsMode is nonzero when the editor wants a capital at the cursor, such as
            // at a sentence start when sentence caps are requested.
            mTextView.setShifted(ic.getCursorCapsMode(ei.inputType) != 0);
        }
    }

    private void fireKey(int primaryCode, int[] keyCodes) {
        // Iterates over a copy so that a listener may add or remove listeners while it is being
        // told.
        for (OnKeyboardListener l : new ArrayList<OnKeyboardListener>(mListeners)) {
            l.onKey(primaryCode, keyCodes);
        }
    }
}
