/*
 * Drives the install guide activity while the keyboard service is hosted. Its two buttons open the
 * system input method settings and the keyboard's own settings. The import button is hidden when
 * the 7notes package is absent and visible once it is installed. The import test builds a 7notes
 * install in Robolectric's package manager and writes that app's preferences and user dictionary
 * through its package context. It then waits until the import button is enabled and checks the
 * toasts, the stored preferences and the converter's user words.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InstallGuideTest extends HostedTest {
    private static final String SEVEN_NOTES = "com.sevenknowledge.sevennotesproduct";

    @Test
    public void buttonsOpenInputMethodSettingsAndSettings() {
        InstallGuideActivity guide = Robolectric.buildActivity(InstallGuideActivity.class).setup().get();
        // With no 7notes package installed yet, the import button is hidden.
        assertEquals(View.GONE, guide.findViewById(RHelper.getResource("id.button_import_from_7notes")).getVisibility());
        guide.findViewById(RHelper.getResource("id.to_lang_setting_button")).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
        guide.findViewById(RHelper.getResource("id.to_mazec_setting_button")).performClick();
        assertEquals(MazecPreferenceActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void importsSettingsAndUserWordsFrom7notes() throws Exception {
        // 7notes is installed, with its settings and its user dictionary where its context keeps them
        PackageInfo info = new PackageInfo();
        info.packageName = SEVEN_NOTES;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SEVEN_NOTES;
        // The data directory is placed beside this app's own, so the files written through the
        // package context below land in a separate sibling folder.
        info.applicationInfo.dataDir = new File(host.ims.getDataDir().getParentFile(), SEVEN_NOTES).getPath();
        shadowOf(host.ims.getPackageManager()).installPackage(info);
        // CONTEXT_IGNORE_SECURITY lets a context be created for the other package. Its default
        // preferences and its user dictionary path are those of 7notes.
        Context sevenNotes = host.ims.createPackageContext(SEVEN_NOTES, Context.CONTEXT_IGNORE_SECURITY);
        PreferenceManager.getDefaultSharedPreferences(sevenNotes).edit().putString("mazec_height_rank", "6")
                .putBoolean("auto_commit_enabled", true).commit();
        File dic = MazecConfig.getConversionUserDictionary(sevenNotes, "ja_JP");
        dic.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dic, null);
        // A user dictionary table holding one word, 山本 read as やまもと with type 0. Its other columns
        // stay null.
        db.execSQL("create table dic (candidate text, stroke text, posLeft integer, posRight integer, prevCandidate text, "
                + "prevStroke text, prevPosLeft integer, prevPosRight integer, type integer)");
        db.execSQL("insert into dic (candidate, stroke, type) values (?, ?, 0)", new Object[] {"山本", "やまもと"});
        db.close();

        InstallGuideActivity guide = Robolectric.buildActivity(InstallGuideActivity.class).setup().get();
        View button = guide.findViewById(RHelper.getResource("id.button_import_from_7notes"));
        assertEquals(View.VISIBLE, button.getVisibility());
        // Before the import, this app has no stored height rank, so the default passed in, "4",
        // comes back. This shows that the later 6 comes from 7notes.
        assertEquals("4", PreferenceManager.getDefaultSharedPreferences(host.ims).getString("mazec_height_rank", "4"));
        button.performClick();
        // waitFor turns the main looper in 10 ms steps until the button reports enabled, failing
        // after 20 s.
        ImeHarness.waitFor(() -> button.isEnabled());

        // The latest toast is the overall finish message. The two part messages shown earlier are
        // found with showedToast.
        assertEquals(guide.getString(RHelper.getResource("string.import_finished")), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast(guide.getString(RHelper.getResource("string.import_preference_finished"))));
        assertTrue(ShadowToast.showedToast(guide.getString(RHelper.getResource("string.import_user_words_finished"))));

        MazecPreferences prefs = new MazecPreferences(host.ims);
        prefs.load();
        assertEquals(6, prefs.getMazecHeightRank());
        assertTrue(prefs.isAutoCommitEnabled());
        // A new converter for ja_JP reads the user dictionary the import filled, and is destroyed
        // right after its words are read.
        ConvertEngine converter = ConvertEngine.createConverter(host.ims, "ja_JP");
        MmjiWord[] words = converter.userWords();
        converter.destroy();
        assertEquals(1, words.length);
        assertEquals("山本", words[0].getCandidate());
    }
}
