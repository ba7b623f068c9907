/*
 * Part of the stand-in for the native recognition-and-conversion library (see Rac).
 */
package racstub;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Conversion and prediction from the language package's words and the user dictionary, which is
 * the SQLite file the converter is made with: table dic, type 0 for user words and type 1 for
 * learned words, each learned row with the word committed before it. Learned words rank first.
 */
final class Converter {
    static final int TYPE_NONE = 0, TYPE_INPUT = 1, TYPE_PREDICTION = 2, TYPE_CONVERSION = 3;

    /** One word of the library. */
    static final class Word {
        final String candidate, reading;
        final int left, right, type;

        Word(String candidate, String reading, int left, int right, int type) {
            this.candidate = candidate;
            this.reading = reading;
            this.left = left;
            this.right = right;
            this.type = type;
        }
    }

    private final LangData mData;
    private final SQLiteDatabase mDb;
    private Word mLast;

    static long create(String lang, String userDicPath) {
        LangData data = LangData.load(lang);
        if (data == null) return 0;
        SQLiteDatabase db = null;
        if (userDicPath != null) {
            db = SQLiteDatabase.openOrCreateDatabase(new File(userDicPath), null);
            db.execSQL("create table if not exists dic (candidate text, stroke text, posLeft integer, posRight integer, "
                    + "prevCandidate text, prevStroke text, prevPosLeft integer, prevPosRight integer, type integer)");
        }
        return Handles.put(new Converter(data, db));
    }

    private Converter(LangData data, SQLiteDatabase db) {
        mData = data;
        mDb = db;
    }

    void destroy() {
        if (mDb != null) mDb.close();
    }

    //----------------------------------------------------------------------------------------------
    // Prediction and conversion

    ConvertResult predict(Config cfg, String text, Config.Exec exec) {
        if (exec != null && exec.canceled) return null;
        List<Word> words = new ArrayList<Word>();
        if (text.length() == 0) {
            if (mLast != null && mDb != null) {
                Cursor c = mDb.rawQuery("select candidate, stroke, posLeft, posRight, count(*) n from dic where type=1 "
                        + "and prevCandidate=? and prevStroke=? group by candidate, stroke order by n desc",
                        new String[] {mLast.candidate, mLast.reading});
                while (c.moveToNext()) words.add(new Word(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), TYPE_PREDICTION));
                c.close();
            }
        } else {
            words.add(new Word(text, text, 0, 0, TYPE_INPUT));
            if (cfg == null || cfg.conversionEnabled) {
                String reading = toHiragana(text);
                for (Word w : dictionary()) {
                    if (w.reading.equals(reading)) words.add(new Word(w.candidate, w.reading, w.left, w.right, TYPE_CONVERSION));
                }
                String katakana = toKatakana(text);
                if (!katakana.equals(text)) words.add(new Word(katakana, reading, 0, 0, TYPE_CONVERSION));
                for (Word w : dictionary()) {
                    if ((w.reading.startsWith(reading) && !w.reading.equals(reading))
                            || (w.candidate.startsWith(text) && !w.candidate.equals(text))) {
                        words.add(new Word(w.candidate, w.reading, w.left, w.right, TYPE_PREDICTION));
                    }
                }
            }
        }
        if (exec != null && exec.canceled) return null;
        return result(text, learnedFirst(words));
    }

    ConvertResult convert(Config cfg, String kana, Config.Exec exec) {
        if (kana == null || (exec != null && exec.canceled)) return null;
        List<Word> words = new ArrayList<Word>();
        String reading = toHiragana(kana);
        if (cfg == null || cfg.conversionEnabled) {
            for (Word w : dictionary()) {
                if (w.reading.equals(reading)) words.add(new Word(w.candidate, w.reading, w.left, w.right, TYPE_CONVERSION));
            }
            String katakana = toKatakana(reading);
            if (!katakana.equals(kana)) words.add(new Word(katakana, reading, 0, 0, TYPE_CONVERSION));
        }
        words.add(new Word(kana, reading, 0, 0, TYPE_INPUT));
        return result(kana, learnedFirst(words));
    }

    /** The user's words, then the language package's. */
    private List<Word> dictionary() {
        List<Word> words = userWordList();
        for (String[] w : mData.words) words.add(new Word(w[1], w[0], 0, 0, TYPE_NONE));
        return words;
    }

    private List<Word> userWordList() {
        List<Word> words = new ArrayList<Word>();
        if (mDb != null) {
            Cursor c = mDb.rawQuery("select candidate, stroke, posLeft, posRight from dic where type=0 order by rowid", null);
            while (c.moveToNext()) words.add(new Word(c.getString(0), c.getString(1), c.getInt(2), c.getInt(3), TYPE_NONE));
            c.close();
        }
        return words;
    }

    /** Drops repeated candidates of a type and puts the more often learned ones first. */
    private List<Word> learnedFirst(List<Word> words) {
        final Map<String, Integer> learned = new HashMap<String, Integer>();
        if (mDb != null) {
            Cursor c = mDb.rawQuery("select candidate, stroke, count(*) from dic where type=1 group by candidate, stroke", null);
            while (c.moveToNext()) learned.put(c.getString(0) + "\t" + c.getString(1), c.getInt(2));
            c.close();
        }
        List<Word> sorted = new ArrayList<Word>();
        Set<String> seen = new LinkedHashSet<String>();
        for (Word w : words) {
            if (!seen.add(w.type + "\t" + w.candidate)) continue;
            Integer n = learned.get(w.candidate + "\t" + w.reading);
            int i = sorted.size();
            while (n != null && i > 0 && sorted.get(i - 1).type == w.type
                    && n > nullToZero(learned.get(sorted.get(i - 1).candidate + "\t" + sorted.get(i - 1).reading))) {
                i--;
            }
            sorted.add(i, w);
        }
        return sorted;
    }

    private static int nullToZero(Integer n) {
        return n == null ? 0 : n;
    }

    private static ConvertResult result(String input, List<Word> words) {
        MmjiWord[] candidates = new MmjiWord[words.size()];
        for (int i = 0; i < candidates.length; i++) candidates[i] = new MmjiWord(Handles.put(words.get(i)));
        return new ConvertResult(input, candidates);
    }

    static String toKatakana(String s) {
        return shift(s, 0x3041, 0x3096, 0x60);
    }

    static String toHiragana(String s) {
        return shift(s, 0x30A1, 0x30F6, -0x60);
    }

    private static String shift(String s, int from, int to, int delta) {
        StringBuilder b = new StringBuilder(s);
        for (int i = 0; i < b.length(); i++) {
            char c = b.charAt(i);
            if (c >= from && c <= to) b.setCharAt(i, (char) (c + delta));
        }
        return b.toString();
    }

    //----------------------------------------------------------------------------------------------
    // Commits and learning

    void commit(Config cfg, Word w, boolean learn) {
        if (learn && (cfg == null || cfg.learningEnabled) && mDb != null) {
            ContentValues v = values(w, 1);
            if (mLast != null) {
                v.put("prevCandidate", mLast.candidate);
                v.put("prevStroke", mLast.reading);
                v.put("prevPosLeft", mLast.left);
                v.put("prevPosRight", mLast.right);
            }
            mDb.insert("dic", null, v);
        }
        mLast = w;
    }

    void breakSequence() {
        mLast = null;
    }

    void reset() {
        mLast = null;
    }

    //----------------------------------------------------------------------------------------------
    // User dictionary

    MmjiWord[] userWords() {
        List<Word> words = userWordList();
        MmjiWord[] result = new MmjiWord[words.size()];
        for (int i = 0; i < result.length; i++) result[i] = new MmjiWord(Handles.put(words.get(i)));
        return result;
    }

    boolean addUserWords(List<Word> words) {
        if (mDb == null) return false;
        mDb.beginTransaction();
        try {
            for (Word w : words) {
                if (w == null || !addUserWord(w)) return false;
            }
            mDb.setTransactionSuccessful();
            return true;
        } finally {
            mDb.endTransaction();
        }
    }

    boolean addUserWord(Word w) {
        if (mDb == null || w.candidate.length() == 0 || w.reading.length() == 0) return false;
        Cursor c = mDb.rawQuery("select 1 from dic where type=0 and candidate=? and stroke=?", new String[] {w.candidate, w.reading});
        boolean exists = c.moveToFirst();
        c.close();
        return exists || mDb.insert("dic", null, values(w, 0)) != -1;
    }

    boolean removeUserWord(Word w) {
        return mDb != null && mDb.delete("dic", "type=0 and candidate=? and stroke=?", new String[] {w.candidate, w.reading}) > 0;
    }

    boolean clearWords(int type) {
        if (mDb == null) return false;
        mDb.delete("dic", "type=?", new String[] {String.valueOf(type)});
        return true;
    }

    private static ContentValues values(Word w, int type) {
        ContentValues v = new ContentValues();
        v.put("candidate", w.candidate);
        v.put("stroke", w.reading);
        v.put("posLeft", w.left);
        v.put("posRight", w.right);
        v.put("type", type);
        return v;
    }
}
