/*
 * Tests the menu of the hosted keyboard. Its popup window switches and stores the input mode, sets
 * the recognition filter, line colour and pen, and opens settings and the system input method
 * picker. It also hands recognized text to a mushroom app, whose answer is committed. A long press
 * on the menu button shows a row of mode cells, and the cell under the finger when it lifts is
 * picked. The menu window is read by reflection from the input view's private mMenuPopupWnd field.
 * PickerShadow replaces InputMethodManager's showInputMethodPicker so that a picker request can be
 * seen.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import com.zenvitec.nt.share.NtPenStyle;
import com.zenvitec.mazec.stroke.StrokeConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuTest.PickerShadow.class)
public class MenuTest extends HostedTest {
    /** Records that the system's input method picker was asked for. */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        /**
         * Static, so the test can read it without reaching the shadow instance Robolectric
         * creates. Nothing clears it, so the test resets it before the check.
         */
        static boolean shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown = true;
        }
    }

    /**
     * Reads a private PopupWindow field of the input view by name. It returns null when the view
     * holds no window there, as after a filter choice closes the menu.
     */
    private PopupWindow field(String name) throws Exception {
        return ImeHarness.field(host.view, name);
    }

    /** Taps the menu button and returns the menu window's view. */
    private View openMenu() throws Exception {
        ImeHarness.tap(host.find("menu"));
        PopupWindow menu = field("mMenuPopupWnd");
        assertTrue(menu.isShowing());
        return menu.getContentView();
    }

    private static View item(View menu, String id) {
        return menu.findViewById(RHelper.getResource("id." + id));
    }

    @Test
    public void menuWindowChangesAndKeepsTheMode() throws Exception {
        host.startInput();
        // A fresh start in a plain editor begins in text mode.
        assertEquals(MazecIms.INPUT_MODE_TEXT, host.ims.getInputMode());
        item(openMenu(), "input_mode_keyboard").performClick();
        ImeHarness.idle();
        assertEquals(MazecIms.INPUT_MODE_KEYBOARD, host.ims.getInputMode());
        assertEquals(View.VISIBLE, host.find("keyboard").getVisibility());
        // A new MazecPreferences loaded from storage shows the mode was saved, not only held in
        // memory.
        MazecPreferences stored = new MazecPreferences(host.ims);
        stored.load();
        assertEquals(MazecIms.INPUT_MODE_KEYBOARD, stored.getInputMode());

        // in keyboard mode the menu offers no filter
        View menu = openMenu();
        assertEquals(View.GONE, item(menu, "menu_select_filter").getVisibility());
        // a plain editor takes no strokes
        assertFalse(item(menu, "input_mode_stroke").isEnabled());
        item(menu, "input_mode_text").performClick();
        ImeHarness.idle();
        assertEquals(MazecIms.INPUT_MODE_TEXT, host.ims.getInputMode());
        assertEquals(View.VISIBLE, host.find("hw_view").getVisibility());
    }

    @Test
    public void longPressOnMenuPicksAModeFromThePopup() throws Exception {
        host.startInput();
        // text mode in a plain editor offers menu and keyboard, in a row of 44 dp cells
        float cell = 44 * host.ims.getResources().getDisplayMetrics().density;
        ImeHarness.slide(host.find("menu"), cell, 0);
        assertEquals(MazecIms.INPUT_MODE_KEYBOARD, host.ims.getInputMode());

        // the entry under the finger when it lifts counts, though no move went there
        View menu = host.find("menu");
        ImeHarness.touch(menu, MotionEvent.ACTION_DOWN, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The finger goes down, waits 400 ms for the popup, and lifts one cell to the right with
        // no ACTION_MOVE in between. In keyboard mode, the entry it lifts on brings back text
        // mode.
        ImeHarness.touch(menu, MotionEvent.ACTION_UP, 5 + cell, 5);
        ImeHarness.idle();
        assertEquals(MazecIms.INPUT_MODE_TEXT, host.ims.getInputMode());
    }

    @Test
    public void filterAppliesToRecognition() throws Exception {
        host.startInput();
        item(openMenu(), "filter_hiragana").performClick();
        // The click stores filter 1 for ja_JP at once, before the menu closes.
        assertEquals(1, host.ims.getPrefs().getFilter("ja_JP"));
        // After 300 ms the menu's closing has run. The field is then null, so the window is
        // dropped, not only hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(null, field("mMenuPopupWnd"));

        // a level stroke is 一 unfiltered; the hiragana filter leaves only hiragana
        View hw = host.find("hw_view");
        int h = hw.getHeight();
        // A level line from x 40 to 160 at 45% of the panel height. stroke adds eight move events
        // along it before lifting.
        ImeHarness.stroke(hw, 40, h * 0.45f, 160, h * 0.45f);
        ImeHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.ims.getHwrResult() != null && host.ims.getHwrResult().getTopCandidateString().length() > 0;
            }
        });
        char top = host.ims.getHwrResult().getTopCandidateString().charAt(0);
        // U+3041 to U+3096 is the hiragana letter range, so any top candidate in it passes. The
        // failure message shows the character.
        assertTrue("" + top, top >= '\u3041' && top <= '\u3096');
    }

    @Test
    public void settingsAndOtherInputMethodItems() throws Exception {
        host.startInput();
        item(openMenu(), "menu_settings").performClick();
        // The service itself starts the settings activity, so the intent is read from the
        // service's shadow.
        Intent started = shadowOf(host.ims).getNextStartedActivity();
        assertEquals(MazecPreferenceActivity.class.getName(), started.getComponent().getClassName());

        // Cleared first, so only this click can set it.
        PickerShadow.shown = false;
        item(openMenu(), "menu_input_method").performClick();
        assertTrue(PickerShadow.shown);
    }

    @Test
    public void lineColourBecomesCurrent() throws Exception {
        host.startInput();
        item(openMenu(), "color_palette_red").performClick();
        assertEquals(StrokeConstants.LINECOLOR_RED, host.ims.getPrefs().lineColor);
        MazecPreferences stored = new MazecPreferences(host.ims);
        stored.load();
        assertEquals(StrokeConstants.LINECOLOR_RED, stored.lineColor);
    }

    @Test
    public void noteAnytimePenChosenInTheMenuBecomesCurrent() throws Exception {
        // Private options as an api3 client asking for stroke input.
        host.startInput("com.zenvitec.mazec-api3?input_mode=stroke", EditorInfo.TYPE_CLASS_TEXT, 0);
        ArrayList<NtPenStyle> pens = new ArrayList<NtPenStyle>(MazecIms.defaultPenStyles());
        Bundle props = new Bundle();
        props.putParcelableArrayList("pen_set", pens);
        props.putInt("cur_pen_index", 0);
        // The client sets its properties through the private command: the default pen styles, with
        // pen 0 current.
        host.ims.onAppPrivateCommand("com.zenvitec.mazecapi.action.set_properties", props);

        item(openMenu(), "pen_palette_1").performClick();
        assertEquals(1, host.ims.getCurrentPenIndex());
        // The keyboard reports the change back to the editor as a private command. Editor.last
        // returns the latest bundle sent for that action.
        Bundle changed = host.editor.last("com.zenvitec.mazecapi.client_notify.properties_changed");
        assertEquals(1, changed.getInt("cur_pen_index"));
    }

    @Test
    public void mushroomGetsTheRecognizedTextAndItsAnswerIsCommitted() throws Exception {
        // Registers a mushroom activity for the intercept intent with its replace category, so the
        // package manager resolves one app for it.
        Intent mushroom = new Intent("com.adamrocker.android.simeji.ACTION_INTERCEPT").addCategory("com.adamrocker.android.simeji.REPLACE");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.mushroom";
        app.activityInfo.name = "com.example.mushroom.Replace";
        shadowOf(host.ims.getPackageManager()).addResolveInfoForIntent(mushroom, app);
        host.startInput();
        View hw = host.find("hw_view");
        ImeHarness.stroke(hw, 40, hw.getHeight() * 0.45f, 160, hw.getHeight() * 0.45f);
        // Waits until recognition yields 一 and a conversion result exists, so the menu has text to
        // hand over.
        ImeHarness.waitFor(() -> host.ims.getHwrResult() != null && "一".equals(host.ims.getHwrResult().getTopCandidateString())
                && host.ims.getCnvResult() != null);

        // the menu level of the menu button's popup opens the window with the recognized text
        ImeHarness.slide(host.find("menu"), 0, 0);
        item(field("mMenuPopupWnd").getContentView(), "menu_mushroom").performClick();
        // The keyboard starts MushProxyActivity, with the recognized text as replace_key.
        Intent proxy = shadowOf(host.ims).getNextStartedActivity();
        assertEquals("一", proxy.getStringExtra("replace_key"));
        // The proxy is run here by hand. It starts an activity for result whose EXTRA_INTENT
        // carries the mushroom request with the same text.
        MushProxyActivity activity = Robolectric.buildActivity(MushProxyActivity.class, proxy).setup().get();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent chosen = asked.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("一", chosen.getStringExtra("replace_key"));
        // Answering 壱 with RESULT_OK makes the proxy finish.
        shadowOf(activity).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent().putExtra("replace_key", "壱"));
        assertTrue(activity.isFinishing());

        // back in the editor, the answer is committed; the platform finished the composing text
        // when the input view closed, and the strokes behind it went with it
        host.startInput();
        // Input starts again in the editor, and after 300 ms the answer stands after the finished
        // 一.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("一壱", host.editor.getText().toString());
        assertFalse(host.ims.getHwStrokesModel().hasStrokes());
    }
}
