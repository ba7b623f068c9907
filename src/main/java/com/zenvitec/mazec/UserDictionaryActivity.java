/*
 * Lists the user dictionary words for the current input language and lets the user edit or delete
 * each one through dialogs. A ConvertEngine opened for that language holds the words:
 * updateWordList copies its userWords into mWordList, which the adapter displays, and each edit or
 * delete goes through the engine and then reloads that list. The engine is destroyed in onPause
 * and recreated in onResume for the same mLang. When the language files are missing at start, a
 * LangResouceManager listener later calls initialLanguagesInstalled, which rebuilds the engine and
 * the list.
 */
package com.zenvitec.mazec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.ui.UserDictionaryWordListAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class UserDictionaryActivity extends Activity implements LangResouceManager.Listener {
	/**
	 * Language whose dictionary is shown; it falls back to MazecConfig.DEFAULT_LANG when the saved
	 * language has no user words.
	 */
	String mLang;
	/**
	 * Null between onPause and onResume, and whenever createConverter returns null.
	 */
	ConvertEngine mConverter = null;
	/**
	 * Shared with mAdapter, so it is cleared and refilled in place rather than replaced.
	 */
	ArrayList<MmjiWord> mWordList = new ArrayList<MmjiWord>();
	UserDictionaryWordListAdapter mAdapter;
	/**
	 * Fields of the most recently built edit dialog; onUpdate reads its input from them.
	 */
	EditText mEditWordText;
	EditText mEditWordRead;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LangResouceManager langManager = LangResouceManager.getInstance(this);
		boolean isLanguageInstalled = langManager.checkInitialLanguages();
		// Without the initial language files, the activity waits for the listener callback to
		// reload, but it still loads now with whatever engine can be made.
		if( !isLanguageInstalled )	{
			langManager.addListener( this );
		}
		// Runs before mAdapter exists, so this first refresh only fills mWordList, and the adapter
		// created below starts from that list.
		updateLanguage();
		
		setContentView(RHelper.getResource("layout.user_dictionary_word_list"));
		ListView listView = findViewById(RHelper.getResource("id.user_dictionary_word_list"));

		TextView thisTextView = findViewById(RHelper.getResource("id.im_user_dict_label"));
		thisTextView.setVisibility( View.GONE );		     
		mAdapter = new UserDictionaryWordListAdapter(this, mWordList);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				MmjiWord word = (MmjiWord)((ListView)adapter).getItemAtPosition(position);
				// A new dialog is built for each tap, which also rebinds mEditWordText and
				// mEditWordRead to that dialog's fields.
				createEditWordDialog(UserDictionaryActivity.this, word).show();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		LangResouceManager langManager = LangResouceManager.getInstance(this);
		// The listener is removed whether or not onCreate added it.
		langManager.removeListener(this);

		super.onDestroy();
	}

	/**
	 * Reads the saved input language, replaces the converter with one for that language and
	 * reloads the list.
	 */
	private void updateLanguage() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		mLang = prefs.getString("input_language", MazecConfig.DEFAULT_LANG);
		// A saved language that does not support user words is replaced by the default, so the
		// screen always shows a dictionary that can hold them.
		if (!MazecConfig.isUserWordAvailable(mLang))
			mLang = MazecConfig.DEFAULT_LANG;

		// This may be null (for example, when native creation fails). updateWordList then shows an
		// empty list. A converter made before is destroyed first.
		if (mConverter != null)
			mConverter.destroy();
		mConverter = ConvertEngine.createConverter(this, mLang);

		updateWordList();
	}

	@Override
	protected void onPause() {
		// The native engine is released whenever the activity leaves the foreground.
		if (mConverter != null) {
			mConverter.destroy();
			mConverter = null;
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Recreates the engine for the last chosen language; the list itself is not reloaded here.
		if (mConverter == null)
			mConverter = ConvertEngine.createConverter(this, mLang);
	}

	/**
	 * Builds, but does not show, the edit dialog for one word; Update and Delete pass that word
	 * on, and Cancel only closes the dialog.
	 */
	private AlertDialog createEditWordDialog(Context context, final MmjiWord word) {
		View view = LayoutInflater.from(context).inflate(RHelper.getResource("layout.user_dictionary_edit_word_dialog"), null);
		AlertDialog dialog = (new AlertDialog.Builder(context))
				.setView(view)
				.setTitle(RHelper.getResource("string.dialog_title_edit_user_dictionary_word"))
				.setPositiveButton(RHelper.getResource("string.dialog_button_update"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						onUpdate(dlg, word);
					}
				})
				.setNeutralButton(RHelper.getResource("string.dialog_button_delete"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						onDelete(dlg, word);
					}
				})
				.setNegativeButton(RHelper.getResource("string.dialog_button_cancel"), null)
				.create();

		TextView label = (TextView)view.findViewById(RHelper.getResource("id.im_user_dict_label"));
		label.setVisibility( View.GONE );

		mEditWordText = (EditText)view.findViewById(RHelper.getResource("id.edit_text_user_word"));
		// Both fields cap input at 50 characters and start from the word's current text and
		// reading.
		mEditWordText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(50) });
		mEditWordText.setText(word.getCandidate());

		mEditWordRead = (EditText)view.findViewById(RHelper.getResource("id.edit_text_user_reading"));
		mEditWordRead.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(50) });
		mEditWordRead.setText(word.getReading());
		return dialog;
	}

	/**
	 * With no engine the list ends up empty; the adapter check covers the first call, which comes
	 * from onCreate before mAdapter is set.
	 */
	private void updateWordList() {
		mWordList.clear();
		if (mConverter != null)
			mWordList.addAll(Arrays.asList(mConverter.userWords()));
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	private void onUpdate(DialogInterface dlg, final MmjiWord word) {

		String text = mEditWordText.getText().toString();
		String reading = mEditWordRead.getText().toString();

		// -1 means no error; otherwise msg holds the message id for the first empty field, with
		// the word checked before the reading.
		int msg = -1;

		if(text.length() == 0) {
			msg = RHelper.getResource("string.msg_word_not_input");
		} else if(reading.length() == 0) {
			msg = RHelper.getResource("string.msg_reading_not_input");
		}

		// An empty field shows a message in its own dialog and returns before the engine is
		// touched.
		if(msg != -1) {
			(new AlertDialog.Builder(this))
					.setMessage(msg)
					.setNeutralButton(RHelper.getResource("string.dialog_button_ok"), null)
					.create()
					.show();
			return;     // ダイアログ表示
		}
		dlg.dismiss();

		// An edit replaces the entry: the old word is removed first, then a new word built from
		// the fields is added. If the new word can't be added, the old one is put back.
		mConverter.removeUserWord(word);
		if (!mConverter.addUserWord(new MmjiWord(text, reading)))
			mConverter.addUserWord(word);
		// Reloads so the list shows the engine's final state, whether the new word was added or
		// the old one was restored.
		updateWordList();
	}

	/**
	 * Asks for confirmation first; only OK removes the word, reloads the list and dismisses both
	 * the confirmation and the edit dialog.
	 */
	private void onDelete(final DialogInterface dlg, final MmjiWord word) {

		int msg_id = RHelper.getResource("string.msg_confirm_delete_user_dictionary_word");
		String fmt = getString(msg_id);
		// The format string gets the candidate as its first argument and the reading as its
		// second.
		String msg = String.format(fmt, word.getCandidate(), word.getReading());

		(new AlertDialog.Builder(this))
				.setMessage(msg)
				.setPositiveButton(RHelper.getResource("string.dialog_button_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface confirm_dlg, final int which) {
						mConverter.removeUserWord(word);
						updateWordList();
						confirm_dlg.dismiss();
						dlg.dismiss();
					}
				})
				.setNegativeButton(RHelper.getResource("string.dialog_button_cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface confirm_dlg, final int which) {
						confirm_dlg.cancel();
					}
				})
				.create()
				.show();
	}
	
	/**
	 * The callback unregisters the activity before rebuilding the converter and list for the saved
	 * language.
	 */
	@Override
	public void initialLanguagesInstalled() {
		// 言語ファイルがインストールされたのでエンジンを再初期化する
		LangResouceManager langManager = LangResouceManager.getInstance(this);
		langManager.removeListener( this );
		updateLanguage();
	}
}
