/*
 * Drives the settings activity under Robolectric and checks three things: changed preferences
 * alter the running keyboard, entries start their activities, and the clear and reset items act
 * once their dialogs are confirmed. Each test builds a fresh activity through settings(). click()
 * finds a preference's row in the screen's root adapter and fires the screen's item click at that
 * position. It then lets the harness idle, so that started activities and shown dialogs can be
 * read afterwards.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends HostedTest {

    /**
     * setup() takes the activity through create, start and resume, so the preference screen exists
     * before any findPreference call.
     */
    private static PreferenceActivity settings() {
        return Robolectric.buildActivity(MazecPreferenceActivity.class).setup().get();
    }

    /** Taps the item of the settings list. */
    private static void click(PreferenceActivity settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListAdapter items = screen.getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Rows are matched by identity with the Preference that findPreference returns. A key
            // that is not a row of the root screen falls through to the AssertionError.
            if (items.getItem(i) == settings.findPreference(key)) {
                // Null parent and view are passed because only the position selects the
                // preference.
                screen.onItemClick(null, null, i, 0);
                ImeHarness.idle();
                return;
            }
        }
        throw new AssertionError("no item " + key);
    }

    @Test
    public void itemsChangeWhatTheKeyboardDoes() throws Exception {
        host.startInput();
        PreferenceActivity settings = settings();
        ((ListPreference) settings.findPreference("jp_default_space")).setValue("1");
        ((ListPreference) settings.findPreference("mazec_height_rank")).setValue("6");
        ((ListPreference) settings.findPreference("conversion_mode")).setValue("1");
        ((CheckBoxPreference) settings.findPreference("learn_recognition_enabled")).setChecked(false);
        // Input is started a second time so that the checks below see a session started after the
        // new values were stored.
        host.startInput();

        // the full-width space is the default space
        assertEquals(View.INVISIBLE, host.find("enter_space_hw").getVisibility());
        // With jp_default_space at "1", the half-width key is hidden and the full-width key types
        // U+3000, the ideographic space.
        ImeHarness.tap(host.find("enter_space_fw"));
        assertEquals("\u3000", host.editor.getText().toString());
        // the higher panel
        int unit = host.ims.getResources().getDimensionPixelSize(RHelper.getResource("dimen.hw_panel_height_unit"));
        View hw = host.find("hw_view");
        // The container's height is rank times unit: rank 6 with a 40 px unit would give 240 px.
        assertEquals(6 * unit, ((View) hw.getParent()).getHeight());
        // no learning of forms
        assertFalse(MazecConfig.isRecognitionImplicitLearningEnabled("ja_JP"));
        // only the recognized text, with no conversion: く, not ク or 口
        ImeHarness.stroke(hw, 50, hw.getHeight() * 0.2f, 50, hw.getHeight() * 0.65f);
        ImeHarness.waitFor(() -> host.ims.getCnvResult() != null && "く".equals(host.ims.getCnvResult().getInput()));
        ViewGroup bar = (ViewGroup) host.find("cnv_candidates");
        // With conversion_mode "1" the candidate bar holds only the recognized text, so it has
        // exactly one child.
        assertEquals(1, bar.getChildCount());
        assertEquals("く", ((TextView) bar.getChildAt(0)).getText().toString());
    }

    @Test
    public void entriesOpenTheirScreens() {
        PreferenceActivity settings = settings();
        click(settings, "user_dictionary");
        assertEquals(UserDictionaryActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        click(settings, "help");
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(HtmlViewerActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(BuildConfig.HELP_URI, help.getStringExtra("url"));
        click(settings, "check_update");
        assertEquals(CheckUpdateActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearingWordsEmptiesTheDictionaryAndResetRestoresTheDefaults() {
        // Two user words are stored and the converter is destroyed before the settings screen
        // opens, so the clear item has saved words to remove.
        ConvertEngine converter = ConvertEngine.createConverter(host.ims, "ja_JP");
        converter.addUserWords(Arrays.asList(new MmjiWord("山本", "やまもと"), new MmjiWord("中田", "なかた")));
        converter.destroy();

        PreferenceActivity settings = settings();
        click(settings, "clear_user_words");
        ImeHarness.press(DialogInterface.BUTTON_POSITIVE);
        // A new converter reads the dictionary again, so the empty result shows what was stored.
        converter = ConvertEngine.createConverter(host.ims, "ja_JP");
        assertEquals(0, converter.userWords().length);
        converter.destroy();

        ((ListPreference) settings.findPreference("mazec_height_rank")).setValue("6");
        assertEquals(6, host.ims.getPrefs().getMazecHeightRank());
        click(settings, "reset");
        ImeHarness.press(DialogInterface.BUTTON_POSITIVE);
        // After reset the rank is back to 4, even though it was set to 6 just above.
        assertEquals(4, host.ims.getPrefs().getMazecHeightRank());
    }
}
