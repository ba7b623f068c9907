/*
 * Follows the trial from its period into expiry. A first harness may switch to keyboard mode; then
 * stroke mode is stored and the install file's time is set eleven days back. A new harness then
 * reports expiry, opens in keyboard mode despite the stored stroke mode, and keeps keyboard mode
 * when text mode is asked for, starting the alert activity instead. The alert's positive button
 * opens the store link and finishes the activity; its neutral button shows the input-method
 * picker, which MenuTest.PickerShadow records in a static flag.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MenuTest.PickerShadow.class)
public class TrialTest {

    @Test
    public void endedTrialAlertsOnModeChangeAndOpensTextAsKeyboard() throws Exception {
        // within the period the mode changes
        ImeHarness host = new ImeHarness();
        host.startInput();
        assertFalse(host.ims.isTrialExpired());
        host.ims.setInputMode(MazecIms.INPUT_MODE_KEYBOARD);
        assertEquals(MazecIms.INPUT_MODE_KEYBOARD, host.ims.getInputMode());
        host.close();
        // stroke mode stored; an editor without strokes would open it as text
        PreferenceManager.getDefaultSharedPreferences(host.ims).edit().putInt("input_mode", MazecIms.INPUT_MODE_STROKE).commit();

        // installed eleven days ago
        File install = MazecConfig.getInstallFile(host.ims);
        // 11 × 24 × 3600 × 1000 = 950,400,000 ms, eleven days before now.
        assertTrue(install.setLastModified(System.currentTimeMillis() - 11L * 24 * 3600 * 1000));
        host = new ImeHarness();
        host.startInput();
        assertTrue(host.ims.isTrialExpired());
        assertEquals(MazecIms.INPUT_MODE_KEYBOARD, host.ims.getInputMode());

        // Earlier starts are cleared so that getNextStartedActivity returns the one caused by
        // setInputMode.
        shadowOf(host.ims).clearNextStartedActivities();
        host.ims.setInputMode(MazecIms.INPUT_MODE_TEXT);
        assertEquals(MazecIms.INPUT_MODE_KEYBOARD, host.ims.getInputMode());
        Intent alert = shadowOf(host.ims).getNextStartedActivity();
        assertEquals(MazecAlertMessageActivity.class.getName(), alert.getComponent().getClassName());

        // the alert offers the store and another input method
        MazecAlertMessageActivity activity = Robolectric.buildActivity(MazecAlertMessageActivity.class, alert).setup().get();
        ImeHarness.press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertTrue(activity.isFinishing());
        assertEquals("market://details?id=com.zenvitec.mazec", store.getDataString());

        // A second alert is built from the same intent, since the first one finished after its
        // positive button.
        Robolectric.buildActivity(MazecAlertMessageActivity.class, alert).setup();
        // The flag is static and persists, so it is reset before the button is pressed.
        MenuTest.PickerShadow.shown = false;
        ImeHarness.press(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(MenuTest.PickerShadow.shown);
        host.close();
    }
}
