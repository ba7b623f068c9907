/*
 * Copies settings, user words and learning history from another installed package into this app on
 * a background thread, reporting progress as status codes. run does the preference step first. It
 * then handles each of two language codes in turn: it opens that language's source user dictionary
 * read-only, creates a target ConvertEngine, imports user words (type 0 rows) and then learning
 * sequences (type 1 rows), and finally destroys the engine and closes the database. Each step
 * posts a START code and then a FINISHED code that carries 0 or a negative error, and the listener
 * receives them on the constructing thread's looper. mThread, guarded by the instance lock, stops
 * start from launching a second run while one is active.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataImporter implements Runnable {

	/**
	 * Status codes passed to statusChanged. Each phase sends its START value and later its
	 * FINISHED value, so a listener can pair them.
	 */
	public static final int IMPORT_START = 0;
	public static final int IMPORT_PREFERENCE_START = 10;
	public static final int IMPORT_PREFERENCE_FINISHED = 11;
	public static final int IMPORT_USER_DICTS_START = 20;
	public static final int IMPORT_USER_DICTS_FINISHED = 21;
	public static final int IMPORT_USER_WORDS_START = 200;
	public static final int IMPORT_USER_WORDS_FINISHED = 201;
	public static final int IMPORT_LEARN_WORDS_START = 210;
	public static final int IMPORT_LEARN_WORDS_FINISHED = 211;
	public static final int IMPORT_FINISHED = 1000;

	/**
	 * Negative error codes sent only with the matching FINISHED status; 0 means the step
	 * succeeded.
	 */
	public static final int ERROR_IMPORT_PREFERENCE_FAILED = -11;
	public static final int ERROR_IMPORT_USER_DICTS_FAILED = -21;
	public static final int ERROR_IMPORT_USER_WORDS_FAILED = -201;
	public static final int ERROR_IMPORT_USER_WORDS_PARTIALLY = -202;
	public static final int ERROR_IMPORT_LEARN_WORDS_FAILED = -211;

	/**
	 * Called through mListenerHandler, so it runs on the thread that constructed the importer, not
	 * on the import thread.
	 */
	public interface StatusListener {
		void statusChanged(int status, int error);
	}

	Context mContextImportFrom;
	Context mContextImportTo;
	Handler mListenerHandler;
	StatusListener mStatusListener;
	Thread mThread;

	public DataImporter(Context contextImportFrom, Context contextImportTo, StatusListener listener) {
		mContextImportFrom = contextImportFrom;
		mContextImportTo = contextImportTo;
		mStatusListener = listener;
		// Binds delivery to the constructing thread's looper, so the constructor has to run on a
		// thread that has a Looper, such as the UI thread.
		mListenerHandler = new Handler(Looper.myLooper());
	}

	public void start() {
		synchronized (this) {
			// A second start while a run is active does nothing; run clears mThread at its end so
			// the importer can be started again.
			if (mThread == null) {
				mThread = new Thread(this);
				mThread.start();
			}
		}
	}

	// ---- Runnable
	@Override
	public void run() {
		notiryStatusChanged(IMPORT_START);

		imoprtPreference();
		importUserDictionary();

		notiryStatusChanged(IMPORT_FINISHED);

		// Cleared under the same lock that start checks, so a start racing with the end of a run
		// either sees the old thread or creates a new one.
		synchronized (this) {
			mThread = null;
		}
	}

	private void imoprtPreference() {
		notiryStatusChanged(IMPORT_PREFERENCE_START);
		int error = 0;
		// Any exception becomes ERROR_IMPORT_PREFERENCE_FAILED, and run still goes on to the
		// dictionary import afterwards.
		try {
			MazecPreferences toPreferences = new MazecPreferences(mContextImportTo);
			toPreferences.importFrom(mContextImportFrom);
		} catch (Exception e) {
			error = ERROR_IMPORT_PREFERENCE_FAILED;
		}
		notiryStatusChanged(IMPORT_PREFERENCE_FINISHED, error);
	}

	private void importUserDictionary() {
		notiryStatusChanged(IMPORT_USER_DICTS_START);

		int error = 0;
		// Languages are processed in this order, and each one is independent: a missing database
		// or engine for one does not stop the other.
		String[] languages = { "ja_JP", "en_US" };
		SQLiteDatabase fromUserDictionary = null;
		for (String language : languages) {
			try {
				fromUserDictionary = getFromUserDictionaryDB(language);
				// A missing source file is not an error: the language is skipped and
				// IMPORT_USER_DICTS_FINISHED may still report 0.
				if (fromUserDictionary == null) {
					// no database
					continue;
				}

				ConvertEngine toConverter = getToConverter(language);
				// Skipping here still passes through the outer finally, so the opened source
				// database is closed.
				if (toConverter == null) {
					// no convererter
					continue;
				}

				// The inner finally destroys the engine even if an import throws. Both import
				// methods catch their own exceptions, so the outer catch chiefly records failures
				// in opening the database or creating or destroying the engine.
				try {
					importUserWords(fromUserDictionary, toConverter);
					importLearnWords(fromUserDictionary, toConverter);
				} finally {
					toConverter.destroy();
				}
			} catch (Exception e) {
				// A failure in one language is kept; a later successful language does not reset
				// error to 0.
				error = ERROR_IMPORT_USER_DICTS_FAILED;
			} finally {
				if (fromUserDictionary != null) {
					fromUserDictionary.close();
				}
			}
		}
		notiryStatusChanged(IMPORT_USER_DICTS_FINISHED, error);
	}

	/**
	 * 指定された属性の旧バージョンからユーザ辞書を取り出す
	 */
	private SQLiteDatabase getFromUserDictionaryDB(String language) {
		// Returns null when the source package has no dictionary file for this language, which the
		// caller treats as nothing to import.
		File file = MazecConfig.getConversionUserDictionary(mContextImportFrom, language);
		if (file.exists() == false) {
			return null;
		}

		// Opened read-only, so the source package's data is never modified. NO_LOCALIZED_COLLATORS
		// opens it without locale collator support.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		return database;
	}

	/**
	 * 指定された属性の変換エンジンを取り出す
	 */
	private ConvertEngine getToConverter(String language) {
		// The caller skips the language when this returns null.
		ConvertEngine toConverter = ConvertEngine.createConverter(mContextImportTo, language);
		return toConverter;
	}

	/**
	 * 旧バージョンからユーザ単語を取り出して新バージョンに組み込む
	 */
	private void importUserWords(SQLiteDatabase fromUserDictionary, ConvertEngine toConverter) {
		notiryStatusChanged(IMPORT_USER_WORDS_START);

		int error = 0;
		SQLiteCursor cursor = null;
		try {
			// Reads unique candidate/reading pairs newest first (rowid descending), so if the
			// batch is trimmed to the size limit, the most recent words are the ones kept.
			cursor = (SQLiteCursor) fromUserDictionary.rawQuery(
					"select distinct candidate, stroke " +
							"from dic where type=0 " +
							"order by rowid desc",
					null);
			int nWordsFrom = cursor.getCount();
			if (nWordsFrom > 0) {
				List<MmjiWord> wordsFrom = new ArrayList<MmjiWord>();
				cursor.moveToFirst();
				for (int i = 0; i < nWordsFrom; i++) {
					wordsFrom.add(new MmjiWord(cursor.getString(0), cursor.getString(1)));
					cursor.moveToNext();
				}

				MmjiWord[] wordsTo = toConverter.userWords();
				// The target holds at most 2000 user words, and limit is the remaining room.
				// Example: with 1990 existing words and 25 new ones, only the 10 newest are added
				// and the step reports ERROR_IMPORT_USER_WORDS_PARTIALLY.
				int limit = 2000 - wordsTo.length;
				// Groups the target's existing words by reading, so duplicates can be checked per
				// reading without scanning every word.
				HashMap<String, List<String>> wordsToMap = new HashMap<String, List<String>>();
				for (MmjiWord wordTo : wordsTo) {
					List<String> candidates = wordsToMap.get(wordTo.getReading());
					if (candidates == null) {
						candidates = new ArrayList<String>();
						wordsToMap.put(wordTo.getReading(), candidates);
					}
					candidates.add(wordTo.getCandidate());
				}

				List<MmjiWord> words = new ArrayList<MmjiWord>();
				for (MmjiWord word : wordsFrom) {
					List<String> candidates = wordsToMap.get(word.getReading());
					// A source word is added only when the target has no word with both the same
					// reading and the same candidate; the same candidate under a different reading
					// still counts as new.
					if (candidates == null || candidates.contains(word.getCandidate()) == false) {
						words.add(word);
					}
				}

				boolean result = true;
				if (words.size() > 0) {
					if (limit < words.size()) {
						words = words.subList(0, limit);
						error = ERROR_IMPORT_USER_WORDS_PARTIALLY;
					}
					// A false return from addUserWords overrides the PARTIALLY code with
					// ERROR_IMPORT_USER_WORDS_FAILED.
					result = toConverter.addUserWords(words);
				} else {
					result = true;
				}
				if (result == false) {
					error = ERROR_IMPORT_USER_WORDS_FAILED;
				}
			}
		} catch (Exception e) {
			error = ERROR_IMPORT_USER_WORDS_FAILED;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			notiryStatusChanged(IMPORT_USER_WORDS_FINISHED, error);
		}
	}

	/**
	 * 旧バージョンから学習を取り出して新バージョンに組み込む
	 */
	private void importLearnWords(SQLiteDatabase fromUserDictionary, ConvertEngine toConverter) {
		notiryStatusChanged(IMPORT_LEARN_WORDS_START);

		RACConfig racConfig = new RACConfig();

		int error = 0;
		SQLiteCursor cursor = null;
		try {
			MmjiWord lastWord = null;
			// Learning rows are read oldest first so word sequences are replayed in their original
			// order. Each row holds a word plus an optional preceding word (prev columns).
			cursor = (SQLiteCursor) fromUserDictionary.rawQuery(
					"select distinct candidate, stroke, posLeft, posRight, " +
							"prevCandidate, prevStroke, prevPosLeft, prevPosRight " +
							"from dic where type=1 " +
							"order by rowid",
					null);
			int nWordsFrom = cursor.getCount();
			if (nWordsFrom > 0) {
				cursor.moveToFirst();
				for (int i = 0; i < nWordsFrom; i++) {
					MmjiWord word = new MmjiWord(cursor.getString(0), cursor.getString(1),
							cursor.getInt(2), cursor.getInt(3));

					// A null prevCandidate marks a word with no predecessor, so the current
					// sequence is broken before the word is committed.
					if (cursor.isNull(4)) {
						toConverter.breakSequence();
					} else {
						String prevCandidate = cursor.getString(4);
						String prevStroke = cursor.getString(5);
						int prevPosLeft = cursor.getInt(6);
						int prevPosRight = cursor.getInt(7);

						// 直前に登録した単語と前単語が一致しなければ連続を切って前単語を登録する
						if ((lastWord == null) ||
								(lastWord.getCandidate().equals(prevCandidate) == false) ||
								(lastWord.getReading().equals(prevStroke) == false) ||
								(lastWord.getPOSLeft() != prevPosLeft) ||
								(lastWord.getPOSRight() != prevPosRight)) {
							// Commits the predecessor first so the engine learns the pair.
							// Example: with rows (B after A) and (C after B), the first row breaks
							// and commits A and then B. The second row's predecessor B equals
							// lastWord, so only C is committed, which continues the chain A, B, C.
							toConverter.breakSequence();

							MmjiWord prevWord = new MmjiWord(prevCandidate, prevStroke, prevPosLeft, prevPosRight);
							toConverter.commit(racConfig, prevWord, true);
						}
					}
					toConverter.commit(racConfig, word, true);
					lastWord = word;

					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			error = ERROR_IMPORT_LEARN_WORDS_FAILED;
		} finally {
			// Disposed in finally, so the RACConfig used by every commit is released even when the
			// loop throws.
			racConfig.dispose();
			if (cursor != null) {
				cursor.close();
			}
			notiryStatusChanged(IMPORT_LEARN_WORDS_FINISHED, error);
		}
	}

	// ---- Notifications
	protected void notiryStatusChanged(int status) {
		notiryStatusChanged(status, 0);
	}

	protected void notiryStatusChanged(final int status, final int error) {
		// Posting instead of calling directly keeps listener code on the handler's thread.
		// Notifications arrive in the order they were posted, because they share one handler
		// queue.
		mListenerHandler.post(new Runnable() {
			@Override
			public void run() {
				mStatusListener.statusChanged(status, error);
			}
		});
	}

}
