/*
 * Tests the dictionary update flow end to end against a local DictionaryServer, which serves a
 * sysinfo JSON and a language zip from a temporary folder. Before each test, the static fetch
 * state of NtSysInfoManager is reset by reflection. The server-host preference is pointed at the
 * local server, and the stored last query date is removed. Helpers publish a package, show the
 * keyboard so it fetches the server info, pick up the CheckUpdateActivity that the keyboard or the
 * settings started, and press its dialog buttons. Assertions then read the installed manifest, the
 * dialog message or the candidate bar.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvitec.mazec.purchase.util.NtSysInfoManager;

import dicserver.DictionaryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DictionaryUpdateTest extends HostedTest {
    /**
     * Fresh temporary directory for each test; serve writes sysinfo.json and the package zip into
     * it, and the server answers from it.
     */
    private File folder;
    private DictionaryServer server;

    @Before
    public void startServer() throws Exception {
        // the information fetched before is forgotten
        for (String name : new String[] {"sInfo", "sState"}) {
            Field f = NtSysInfoManager.class.getDeclaredField(name);
            // Both fields are private statics, so they need setAccessible, and set takes null as
            // the instance.
            f.setAccessible(true);
            // sInfo becomes null and sState becomes STATE_READY, so an answer fetched in an
            // earlier test in the same JVM is not reused here.
            f.set(null, name.equals("sState") ? NtSysInfoManager.STATE_READY : null);
        }
        folder = Files.createTempDirectory("dicserver").toFile();
        server = new DictionaryServer(folder);
        // The app will query the local server's URL, and no query time stored by an earlier test
        // carries over.
        PreferenceManager.getDefaultSharedPreferences(host.ims).edit()
                .putString(NtSysInfoManager.PREF_KEY_SERVER_HOST, server.url()).remove("last_update_query_date").commit();
    }

    @After
    public void stopServer() {
        // Runs after every test, including serverGoneWhenDownloadingShowsTheFailure, which has
        // already closed the server itself.
        server.close();
    }

    /** The server offers ja_JP 1.minor, with one word more than the bundled package. */
    private void serve(int minor) throws Exception {
        // For serve(1) the package is ja_JP_1_1.zip in the folder, and it is reached at the server
        // URL followed by that name.
        String url = server.url() + "ja_JP_1_" + minor + ".zip";
        // The JSON nests mazec.dic, then ja_JP, then major "1", which holds the minor as a string
        // and the package URL; serve(1) writes the minor "1".
        Files.write(new File(folder, "sysinfo.json").toPath(), ("{\"mazec.dic\":{\"ja_JP\":{\"1\":{\"Vlang-mi\":\"" + minor
                + "\",\"url\":\"" + url + "\"}}}}").getBytes(StandardCharsets.UTF_8));
        // The relative path resolves against the working directory, so the test must run from the
        // module directory that holds src/main/lang.
        File bundled = new File("src/main/lang/ja_JP_1_0-base/ja_JP");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(folder, "ja_JP_1_" + minor + ".zip")));
        for (String name : bundled.list()) {
            // Each bundled file goes under a ja_JP/ prefix, so the zip unpacks into a ja_JP folder
            // like the bundled one.
            zip.putNextEntry(new ZipEntry("ja_JP/" + name));
            byte[] data = Files.readAllBytes(new File(bundled, name).toPath());
            // The manifest is replaced, for example by {"version":"1.1"} for serve(1), and
            // newerPackageIsOfferedDownloadedAndUsed later reads that text back.
            if (name.equals("manifest.json")) data = ("{\"version\":\"1." + minor + "\"}").getBytes(StandardCharsets.UTF_8);
            zip.write(data);
            // Appended after the original words.txt content. The leading newline keeps the entry
            // on its own line, and the tab separates the reading いちいち from 一々.
            if (name.equals("words.txt")) zip.write("\nいちいち\t一々\n".getBytes(StandardCharsets.UTF_8));
        }
        zip.close();
    }

    /** Shows the keyboard, and waits for the server information that it asks for. */
    private void showKeyboard() throws Exception {
        if (host.view == null) {
            host.startInput();
        } else {
            host.view.dispatchWindowVisibilityChanged(View.GONE);
            host.view.dispatchWindowVisibilityChanged(View.VISIBLE);
        }
        // Returns once the state is anything but STATE_FETCHING, so the server's answer is in
        // before the caller looks for a started check.
        ImeHarness.waitFor(() -> NtSysInfoManager.GetState() != NtSysInfoManager.STATE_FETCHING);
    }

    /** The update check screen the keyboard or the settings started, run; null when none was started. */
    private CheckUpdateActivity runCheck() {
        Intent intent = shadowOf(host.ims.getApplication()).getNextStartedActivity();
        // Each getNextStartedActivity call takes the next intent off the queue, so any other
        // activities started earlier are skipped and consumed.
        while (intent != null && !CheckUpdateActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(host.ims.getApplication()).getNextStartedActivity();
        }
        if (intent == null) return null;
        // setup() takes the activity through creation and resume; idle then runs the work it
        // posted, such as showing its dialog.
        CheckUpdateActivity check = Robolectric.buildActivity(CheckUpdateActivity.class, intent).setup().get();
        ImeHarness.idle();
        return check;
    }

    private CheckUpdateActivity checkFromSettings() {
        // A check the user asks for. The offline test shows that only this kind reports the
        // offline message.
        CheckUpdateActivity.startActivityForUserOperation(host.ims);
        return runCheck();
    }

    private static String message(CheckUpdateActivity check, String name) {
        // For example, "dic_noupdate_msg" is looked up as the resource "string.dic_noupdate_msg".
        return check.getString(RHelper.getResource("string." + name));
    }

    @Test
    public void newerPackageIsOfferedDownloadedAndUsed() throws Exception {
        serve(1);
        showKeyboard();
        CheckUpdateActivity check = checkFromSettings();
        assertEquals(message(check, "dic_update_start_msg"), ImeHarness.dialogMessage());
        // In this dialog BUTTON_NEGATIVE starts the download; the manifest assertion below depends
        // on it having finished.
        ImeHarness.press(DialogInterface.BUTTON_NEGATIVE);
        ImeHarness.waitFor(() -> check.isFinishing());

        File manifest = new File(MazecConfig.getLanguageBaseDirectory(host.ims), "ja_JP/manifest.json");
        assertEquals("{\"version\":\"1.1\"}", new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8).trim());
        // the keyboard reads the new package: 一 now predicts 一々
        View hw = host.find("hw_view");
        // A level stroke at 45% of the panel height, from x 40 to 160, writes 一; the extra word
        // served for 1.1 should then be in the bar's second place.
        ImeHarness.stroke(hw, 40, hw.getHeight() * 0.45f, 160, hw.getHeight() * 0.45f);
        // Waits for more than one word because the assertion reads the child at index 1.
        ImeHarness.waitFor(() -> ((ViewGroup) host.find("cnv_candidates")).getChildCount() > 1);
        ViewGroup bar = (ViewGroup) host.find("cnv_candidates");
        assertEquals("一々", ((TextView) bar.getChildAt(1)).getText().toString());
    }

    @Test
    public void laterAsksAgainFromTheKeyboardAfterSixHours() throws Exception {
        serve(1);
        showKeyboard();
        // The first keyboard show starts no check; the second one does.
        assertNull(runCheck());
        showKeyboard();
        CheckUpdateActivity check = runCheck();
        assertEquals(message(check, "dic_update_start_msg"), ImeHarness.dialogMessage());
        // BUTTON_POSITIVE finishes the check at once without a download, and the next show starts
        // none.
        ImeHarness.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(check.isFinishing());

        showKeyboard();
        assertNull(runCheck());
        // Seven hours back is past the six-hour wait, written in the same pattern and US locale
        // for the app to read back.
        String sevenHoursAgo = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z", Locale.US).format(new Date(System.currentTimeMillis() - 7 * 3600 * 1000L));
        PreferenceManager.getDefaultSharedPreferences(host.ims).edit().putString("last_update_query_date", sevenHoursAgo).commit();
        showKeyboard();
        // The returned activity is not needed; the earlier check still resolves the expected
        // string.
        runCheck();
        assertEquals(message(check, "dic_update_start_msg"), ImeHarness.dialogMessage());
    }

    @Test
    public void sameVersionIsNoUpdateFromSettingsAndNothingFromTheKeyboard() throws Exception {
        serve(0);
        showKeyboard();
        // As in the test above, the check is looked for only after the second show.
        showKeyboard();
        assertNull(runCheck());
        CheckUpdateActivity check = checkFromSettings();
        assertEquals(message(check, "dic_noupdate_msg"), ImeHarness.dialogMessage());
        ImeHarness.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(check.isFinishing());
    }

    @Test
    public void serverWithoutTheLanguageIsNoUpdate() throws Exception {
        // The server lists only en_US, so it has no entry for the installed ja_JP.
        Files.write(new File(folder, "sysinfo.json").toPath(), "{\"mazec.dic\":{\"en_US\":{}}}".getBytes(StandardCharsets.UTF_8));
        showKeyboard();
        CheckUpdateActivity check = checkFromSettings();
        assertEquals(message(check, "dic_noupdate_msg"), ImeHarness.dialogMessage());
    }

    @Test
    public void offlineShowsItsMessageOnlyWhenAsked() throws Exception {
        serve(1);
        showKeyboard();
        // With no active network, the next show sees the device as offline.
        shadowOf((ConnectivityManager) host.ims.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        showKeyboard();
        // Clears earlier dialogs, so getLatestDialog can only return one shown by the keyboard's
        // check.
        ShadowDialog.reset();
        CheckUpdateActivity atStart = runCheck();
        assertTrue(atStart.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());

        CheckUpdateActivity check = checkFromSettings();
        assertEquals(message(check, "purchase_dialog_msg_offline"), ImeHarness.dialogMessage());
    }

    @Test
    public void serverGoneWhenDownloadingShowsTheFailure() throws Exception {
        serve(1);
        showKeyboard();
        // The server info is already fetched, so the settings check still offers the update, but
        // the download fails.
        server.close();
        CheckUpdateActivity check = checkFromSettings();
        ImeHarness.press(DialogInterface.BUTTON_NEGATIVE);
        // The failure dialog appears only after the download has failed, so this waits for it to
        // be showing.
        ImeHarness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(message(check, "dic_download_failed_msg"), ImeHarness.dialogMessage());
        ImeHarness.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(check.isFinishing());
        File manifest = new File(MazecConfig.getLanguageBaseDirectory(host.ims), "ja_JP/manifest.json");
        // The manifest still holds the bundled version 1.0, so the failed download left the
        // installed package as it was.
        assertEquals("{\"version\":\"1.0\"}", new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8).trim());
    }
}
