/*
 * Builds the settings screen from the XML resource in onCreate and attaches a click action to five
 * keyed entries; three of those actions first ask for confirmation in a dialog. While the screen
 * is resumed it listens for stored-setting changes and hands a freshly loaded MazecPreferences to
 * the running MazecIms, if there is one. The two helpers onClick and onConfirmedClick share the
 * wiring: onConfirmedClick wraps its action in a dialog and passes that to onClick.
 */
package com.zenvitec.mazec;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.zenvitec.mazec.converter.ConvertEngine;

/**
 * The keyboard's settings (res/xml/preferences), and the screens and actions reached from them:
 * the user dictionary, help, the dictionary update check, clearing the user's and learned words,
 * and resetting the keyboard. A change is handed to the running keyboard.
 */
public class MazecPreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before the onClick calls below: findPreference only finds keys once the
        // hierarchy is inflated, and a null result would make setOnPreferenceClickListener throw.
        addPreferencesFromResource(RHelper.getResource("xml.preferences"));

        onClick("help", new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(MazecPreferenceActivity.this, HtmlViewerActivity.class)
                        .putExtra("title", getString(RHelper.getResource("string.pref_help")))
                        .putExtra("url", BuildConfig.HELP_URI));
            }
        });
        onClick("check_update", new Runnable() {
            @Override
            public void run() {
                CheckUpdateActivity.startActivityForUserOperation(MazecPreferenceActivity.this);
            }
        });
        // The destructive actions go through onConfirmedClick, so they run only when the user
        // presses OK.
        onConfirmedClick("clear_user_words", "string.msg_confirm_clear_user_words", new Runnable() {
            @Override
            public void run() {
                clearWords(false);
            }
        });
        onConfirmedClick("clear_learn_words", "string.msg_confirm_clear_learn_words", new Runnable() {
            @Override
            public void run() {
                clearWords(true);
            }
        });
        onConfirmedClick("reset", "string.msg_confirm_reset", new Runnable() {
            @Override
            public void run() {
                reset();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means changes are forwarded only while
        // this screen is in front.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * The running keyboard takes the stored settings; its recognition context is made again from
     * them at the next input.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        MazecIms ims = MazecIms.getInstance();
        if (ims != null) {
            // The key is not read: every stored setting is loaded again, whatever changed, and a
            // missing keyboard instance means nothing is forwarded.
            MazecPreferences prefs = new MazecPreferences(ims);
            prefs.load();
            ims.resetPrefs(prefs);
        }
    }

    private void onClick(String key, final Runnable action) {
        findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                action.run();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    private void onConfirmedClick(String key, final String message, final Runnable action) {
        onClick(key, new Runnable() {
            @Override
            public void run() {
                // The cancel button has no listener, so it only dismisses the dialog and the
                // action never runs.
                new AlertDialog.Builder(MazecPreferenceActivity.this)
                        .setMessage(RHelper.getResource(message))
                        .setPositiveButton(RHelper.getResource("string.dialog_button_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                action.run();
                            }
                        })
                        .setNegativeButton(RHelper.getResource("string.dialog_button_cancel"), null)
                        .show();
            }
        });
    }

    /**
     * Clears the user's words, or the learned ones, of the input language's user dictionary.
     */
    private void clearWords(boolean learned) {
        // the manager tells the engine where the language packages are
        LangResouceManager.getInstance(this);
        // A language without user-word support falls back to the default language's dictionary.
        String lang = PreferenceManager.getDefaultSharedPreferences(this).getString("input_language", MazecConfig.DEFAULT_LANG);
        if (!MazecConfig.isUserWordAvailable(lang)) lang = MazecConfig.DEFAULT_LANG;
        ConvertEngine converter = ConvertEngine.createConverter(this, lang);
        // When no converter can be made, the method returns and nothing is cleared, with no
        // message to the user.
        if (converter == null) return;
        if (learned) {
            converter.clearLearnWords();
        } else {
            converter.clearUserWords();
        }
        // The converter is created only for this call, so it is destroyed right after clearing.
        converter.destroy();
    }

    /**
     * Sets every setting back to its default and makes the keyboard start again from them.
     */
    private void reset() {
        // commit() writes synchronously, so the cleared settings are stored before the keyboard is
        // reset below.
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
        MazecIms ims = MazecIms.getInstance();
        if (ims != null) {
            // The MazecPreferences is passed without load(), unlike in onSharedPreferenceChanged.
            ims.resetPrefs(new MazecPreferences(ims));
            ims.resetUserData();
        }
        // Recreating the activity rebuilds the screen so it shows the cleared values.
        recreate();
    }
}
