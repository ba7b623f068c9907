/*
 * Stand-in for the native recognition-and-conversion library, which can't be had. The C functions
 * in stubs/engine/jni (one a native method of MazecRACLibJNI, RACConfig, RACExecContext, MmjiWord
 * and ConvertEngine) hand their arguments on to the static methods here, named after them.
 * Handles are keys of Handles. The work is plain but computed from the input: see Recognizer,
 * Converter, Learning and LangData.
 */
package racstub;

import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.stroke.StrokeBlock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Rac {

    //----------------------------------------------------------------------------------------------
    // Characters

    static boolean isWordSpaced(String lang) {
        return lang != null && !lang.equals("ja_JP") && !lang.startsWith("zh_") && !lang.equals("ko_KR");
    }

    /** 1 hiragana, 2 katakana, 4 alphabet, 8 digit, 16 symbol, 32 kanji, 64 kanji-like, 128 hiragana-like, 256 hangul. */
    static int category(int c) {
        if (c == 0x3005 || c == 0x3006 || c == 0x3007) return 64;
        if (c == 0x309D || c == 0x309E) return 128;
        if (c >= 0x3041 && c <= 0x309F) return 1;
        if (c >= 0x30A0 && c <= 0x30FF) return 2;
        if ((c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF)) return 32;
        if ((c >= 0xAC00 && c <= 0xD7AF) || (c >= 0x1100 && c <= 0x11FF) || (c >= 0x3130 && c <= 0x318F)) return 256;
        if (c >= 0xFF01 && c <= 0xFF5E) c -= 0xFEE0;
        if (Character.isLetter(c)) return 4;
        if (Character.isDigit(c)) return 8;
        return Character.isWhitespace(c) ? 0 : 16;
    }

    /** Filters: 0 all, 1 hiragana, 2 katakana, 3 alphabet, 4 digits, 7 symbols, 8 kanji, 9 upper case, 10 lower case, 11 alphanumeric. */
    static boolean passes(String ch, int filter) {
        int c = ch.codePointAt(0);
        int cat = category(c);
        switch (filter) {
        case 1: return cat == 1 || cat == 128;
        case 2: return cat == 2;
        case 3: return cat == 4;
        case 4: return cat == 8;
        case 7: return cat == 16;
        case 8: return cat == 32 || cat == 64;
        case 9: return cat == 4 && Character.isUpperCase(c);
        case 10: return cat == 4 && Character.isLowerCase(c);
        case 11: return cat == 4 || cat == 8;
        default: return true;
        }
    }

    /** Characters that look alike across categories. */
    private static final String LOOK_ALIKES = "ー一ロ口カ力エ工ニ二ハ八ヘへタ夕ト卜O0o0l1";

    static int[] MazecRACLibJNI_categoryForText(String text, String locale, int langId) {
        if (text == null || text.length() == 0) return new int[] {0};
        int first = category(text.codePointAt(0));
        int i = LOOK_ALIKES.indexOf(text);
        if (text.length() == 1 && i >= 0) {
            int other = category(LOOK_ALIKES.charAt(i % 2 == 0 ? i + 1 : i - 1));
            if (other != first) return new int[] {first, other};
        }
        return new int[] {first};
    }

    static String MazecRACLibJNI_getFilterCharactersJNI(String lang, long hConfig, int filter) {
        LangData data = LangData.load(lang);
        Config cfg = Handles.get(hConfig);
        if (data == null) return "";
        StringBuilder chars = new StringBuilder();
        if (filter == 8 && cfg != null && cfg.recognitionMode == 1 && cfg.schoolYear >= 1) {
            for (String k : data.grades.keySet()) {
                if (data.grades.get(k) <= Math.min(cfg.schoolYear, 6)) chars.append(k);
            }
            return chars.toString();
        }
        for (String[] shape : data.shapes) {
            if (passes(shape[0], filter) && chars.indexOf(shape[0]) < 0) chars.append(shape[0]);
        }
        return chars.toString();
    }

    static void MazecRACLibJNI_setIMResourceDirectory(String dir) {
        LangData.sResourceDir = dir;
    }

    //----------------------------------------------------------------------------------------------
    // Configurations and requests

    static long RACConfig_createJNI() {
        return Handles.put(new Config());
    }

    static void RACConfig_destroyJNI(long h) {
        Handles.remove(h);
    }

    static void RACConfig_setLanguageJNI(long h, String lang) {
        Config c = Handles.get(h);
        if (c != null) c.lang = lang;
    }

    static String RACConfig_getLanguageJNi(long h) {
        Config c = Handles.get(h);
        return c != null ? c.lang : null;
    }

    static void RACConfig_setFilterJNI(long h, int filter) {
        Config c = Handles.get(h);
        if (c != null) c.filter = filter;
    }

    static void RACConfig_setConversionEnabledJNI(long h, boolean enabled) {
        Config c = Handles.get(h);
        if (c != null) c.conversionEnabled = enabled;
    }

    static void RACConfig_setConversionLearningEnabledJNI(long h, boolean enabled) {
        Config c = Handles.get(h);
        if (c != null) c.learningEnabled = enabled;
    }

    static void RACConfig_setRecognitionConfigJNI(long h, int mode, int schoolYear) {
        Config c = Handles.get(h);
        if (c != null) {
            c.recognitionMode = mode;
            c.schoolYear = schoolYear;
        }
    }

    static long RACExecContext_createJNI() {
        return Handles.put(new Config.Exec());
    }

    static void RACExecContext_cancelJNI(long h) {
        Config.Exec e = Handles.get(h);
        if (e != null) e.canceled = true;
    }

    static void RACExecContext_destroyJNI(long h) {
        Handles.remove(h);
    }

    //----------------------------------------------------------------------------------------------
    // Words and conversion

    static long MmjiWord_createJNI(String candidate, String reading) {
        return MmjiWord_createJNI(candidate, reading, 0, 0);
    }

    static long MmjiWord_createJNI(String candidate, String reading, int left, int right) {
        return Handles.put(new Converter.Word(candidate, reading, left, right, Converter.TYPE_NONE));
    }

    static void MmjiWord_destroyJNI(long h) {
        Handles.remove(h);
    }

    static String MmjiWord_getCandidateJNI(long h) {
        Converter.Word w = Handles.get(h);
        return w != null ? w.candidate : null;
    }

    static String MmjiWord_getReadingJNI(long h) {
        Converter.Word w = Handles.get(h);
        return w != null ? w.reading : null;
    }

    static int MmjiWord_getLeftPosJNI(long h) {
        Converter.Word w = Handles.get(h);
        return w != null ? w.left : 0;
    }

    static int MmjiWord_getRightPosJNI(long h) {
        Converter.Word w = Handles.get(h);
        return w != null ? w.right : 0;
    }

    static int MmjiWord_getWordTypeJNI(long h) {
        Converter.Word w = Handles.get(h);
        return w != null ? w.type : -1;
    }

    static long ConvertEngine_createJNI(String lang, String userDicPath) {
        return Converter.create(lang, userDicPath);
    }

    static void ConvertEngine_destroyJNI(long h) {
        Converter c = Handles.get(h);
        if (c != null) c.destroy();
        Handles.remove(h);
    }

    static ConvertResult ConvertEngine_predictJNI(long h, long hConfig, String text, long hRecogResult, long hExec) {
        Converter c = Handles.get(h);
        return c != null && text != null ? c.predict(Handles.<Config>get(hConfig), text, Handles.<Config.Exec>get(hExec)) : null;
    }

    static ConvertResult ConvertEngine_convertJNI(long h, long hConfig, String kana, long hExec) {
        Converter c = Handles.get(h);
        return c != null ? c.convert(Handles.<Config>get(hConfig), kana, Handles.<Config.Exec>get(hExec)) : null;
    }

    static void ConvertEngine_commitJNI(long h, long hConfig, long hWord, boolean learn) {
        Converter c = Handles.get(h);
        Converter.Word w = Handles.get(hWord);
        if (c != null && w != null) c.commit(Handles.<Config>get(hConfig), w, learn);
    }

    static void ConvertEngine_breakSequenceJNI(long h) {
        Converter c = Handles.get(h);
        if (c != null) c.breakSequence();
    }

    static MmjiWord[] ConvertEngine_userWordsJNI(long h) {
        Converter c = Handles.get(h);
        return c != null ? c.userWords() : null;
    }

    static boolean ConvertEngine_addUserWordsJNI(long h, long[] hWords) {
        Converter c = Handles.get(h);
        List<Converter.Word> words = new ArrayList<Converter.Word>();
        for (long hw : hWords) words.add(Handles.<Converter.Word>get(hw));
        return c != null && c.addUserWords(words);
    }

    static boolean ConvertEngine_addUserWordJNI(long h, long hWord) {
        Converter c = Handles.get(h);
        Converter.Word w = Handles.get(hWord);
        return c != null && w != null && c.addUserWord(w);
    }

    static boolean ConvertEngine_removeUserWordJNI(long h, long hWord) {
        Converter c = Handles.get(h);
        Converter.Word w = Handles.get(hWord);
        return c != null && w != null && c.removeUserWord(w);
    }

    static boolean ConvertEngine_clearUserWordsJNI(long h) {
        Converter c = Handles.get(h);
        return c != null && c.clearWords(0);
    }

    static boolean ConvertEngine_clearLearnWordsJNI(long h) {
        Converter c = Handles.get(h);
        return c != null && c.clearWords(1);
    }

    static void ConvertEngine_resetJNI(long h) {
        Converter c = Handles.get(h);
        if (c != null) c.reset();
    }

    //----------------------------------------------------------------------------------------------
    // Recognizers and recognition learning

    static long MazecRACLibJNI_createRecognizer(int hwrEngine, String lang) {
        LangData data = LangData.load(lang);
        return data != null ? Handles.put(new Recognizer(lang, data)) : 0;
    }

    static void MazecRACLibJNI_destroyRecognizer(long h) {
        Handles.remove(h);
    }

    static void MazecRACLibJNI_setRecognitionLearningLimit(String lang, int type, int limit) {
        Learning.sLimits.put(lang + type, limit);
    }

    static void MazecRACLibJNI_recognizer_setLearningDictinaryPath(long h, int type, String path) {
        Recognizer r = Handles.get(h);
        if (r != null && (type == 1 || type == 2)) r.learning[type] = new Learning(r.lang, type, path);
    }

    static HwRecognitionLearningInfo MazecRACLibJNI_recognizer_learnCharacter(long h, String ch, float[] xs, float[] ys, int[] counts,
            float top, float base, String deviceTag, int type) {
        Learning l = learning(h, type);
        if (l == null || l.add(ch, xs, ys, counts, top, base) == null) return new HwRecognitionLearningInfo(-1);
        return l.info(l.entries.size() - 1);
    }

    static void MazecRACLibJNI_recognizer_learnSelectedRecogCand(long h, long hContext, String deviceTag) {
        Learning l = learning(h, 1);
        Recognizer.Context ctx = Handles.get(hContext);
        if (l == null || ctx == null || ctx.last == null) return;
        for (Recognizer.Block b : ctx.last.blocks) {
            int n = 0;
            for (Recognizer.Stroke s : b.strokes) n += s.xs.length;
            float[] xs = new float[n], ys = new float[n];
            int[] counts = new int[b.strokes.size()];
            int p = 0;
            for (int i = 0; i < counts.length; i++) {
                Recognizer.Stroke s = b.strokes.get(i);
                counts[i] = s.xs.length;
                System.arraycopy(s.xs, 0, xs, p, s.xs.length);
                System.arraycopy(s.ys, 0, ys, p, s.ys.length);
                p += s.xs.length;
            }
            l.add(b.candidates.get(b.best), xs, ys, counts, ctx.last.topLine, ctx.last.topLine + ctx.last.lineHeight);
        }
    }

    static int MazecRACLibJNI_recognizer_deleteLearnedEntry(long h, HwRecognitionLearningInfo entry) {
        Learning l = learning(h, entry.getLearningType());
        return l != null && l.remove(entry.getIndex()) ? 0 : -1;
    }

    static int MazecRACLibJNI_recognizer_resetLearning(long h, int type) {
        Learning l = learning(h, type);
        if (l == null) return -1;
        l.reset();
        return 0;
    }

    static int MazecRACLibJNI_recognizer_getLearingCount(long h, int type) {
        Learning l = learning(h, type);
        return l != null ? l.entries.size() : 0;
    }

    static HwRecognitionLearningInfo MazecRACLibJNI_recognizer_getLearnedEntry(long h, int type, int index) {
        Learning l = learning(h, type);
        return l != null ? l.info(index) : null;
    }

    static void MazecRACLibJNI_destroyRecognitionLearningInfo(long h) {
        Handles.remove(h);
    }

    private static Learning learning(long hRecognizer, int type) {
        Recognizer r = Handles.get(hRecognizer);
        return r != null && (type == 1 || type == 2) ? r.learning[type] : null;
    }

    //----------------------------------------------------------------------------------------------
    // Recognition contexts

    static long MazecRACLibJNI_createContextWithConfig(long h, long hConfig) {
        Recognizer r = Handles.get(h);
        return r != null ? Handles.put(new Recognizer.Context(r, hConfig)) : 0;
    }

    static void MazecRACLibJNI_destroyContext(long h, long hContext) {
        Handles.remove(hContext);
    }

    static void MazecRACLibJNI_setGuidelines(long hContext, float top, float bottom, float writingBaseLine, float charWidth) {
        // Every recognize call brings the guide lines.
    }

    static void MazecRACLibJNI_setFilter(long hContext, int filter) {
        // Every recognize call brings the filter.
    }

    static void MazecRACLibJNI_setWordspacingCoef(long hContext, float coef) {
        // Every recognize call brings the word spacing.
    }

    static long MazecRACLibJNI_recognize(long hContext, float[] xs, float[] ys, int[] nPoints, long[] orders, Object reserved, int nStrokes,
            float g0, float g1, float g2, float g3, float coef, int filter, float[] splits, float[] joins, long hExec) {
        Recognizer.Context ctx = Handles.get(hContext);
        if (ctx == null) return 0;
        List<Recognizer.Stroke> strokes = new ArrayList<Recognizer.Stroke>();
        int p = 0;
        for (int i = 0; i < nStrokes; i++) {
            float[] sx = new float[nPoints[i]], sy = new float[nPoints[i]];
            System.arraycopy(xs, p, sx, 0, sx.length);
            System.arraycopy(ys, p, sy, 0, sy.length);
            p += sx.length;
            if (sx.length > 0) strokes.add(new Recognizer.Stroke(i, orders[i], sx, sy));
        }
        Recognizer.Result r = ctx.recognizer.recognize(ctx, strokes, new float[] {g0, g1, g2, g3}, coef, filter, splits, joins,
                Handles.<Config.Exec>get(hExec));
        return r != null ? Handles.put(r) : 0;
    }

    static void MazecRACLibJNI_clearStrokes(long hContext) {
        Recognizer.Context ctx = Handles.get(hContext);
        if (ctx != null) ctx.last = null;
    }

    static void MazecRACLibJNI_setHwCandidateSelection(long hContext, long[] orders, int length, String text, int reserved) {
        Recognizer.Context ctx = Handles.get(hContext);
        if (ctx != null) ctx.candidateSelections.put(Arrays.toString(orders), text);
    }

    static void MazecRACLibJNI_setHwBlockSelection(long hContext, long[] orders, int[] lengths, int count) {
        Recognizer.Context ctx = Handles.get(hContext);
        if (ctx == null) return;
        int k = 0;
        for (int i = 0; i < count; i++) {
            ctx.blockSelections.add(Arrays.copyOfRange(orders, k, k + lengths[i]));
            k += lengths[i];
        }
    }

    static void MazecRACLibJNI_clearHwSelection(long hContext) {
        Recognizer.Context ctx = Handles.get(hContext);
        if (ctx != null) {
            ctx.candidateSelections.clear();
            ctx.blockSelections.clear();
        }
    }

    static String MazecRACLibJNI_getVersion(long hContext) {
        Recognizer.Context ctx = Handles.get(hContext);
        return ctx != null ? "stand-in " + ctx.recognizer.lang + " " + ctx.recognizer.data.version : null;
    }

    //----------------------------------------------------------------------------------------------
    // Recognition results

    static void MazecRACLibJNI_HwRecognitionResult_destroy(long h) {
        Handles.remove(h);
    }

    static int MazecRACLibJNI_HwRecognitionResult_getCandidatesCount(long h) {
        Recognizer.Result r = Handles.get(h);
        return r != null ? r.blocks.size() : 0;
    }

    static HwCandidates MazecRACLibJNI_HwRecognitionResult_getCandidatesAt(long h, int index) {
        Recognizer.Result r = Handles.get(h);
        return r != null && index >= 0 && index < r.blocks.size() ? r.blocks.get(index).toCandidates() : null;
    }

    static StrokeBlock[] MazecRACLibJNI_HwRecognitionResult_getStrokeBlocks(long h) {
        Recognizer.Result r = Handles.get(h);
        if (r == null) return null;
        StrokeBlock[] blocks = new StrokeBlock[r.blocks.size()];
        for (int i = 0; i < blocks.length; i++) blocks[i] = new StrokeBlock(r.blocks.get(i).orders());
        return blocks;
    }

    /** The most probable texts of the blocks, with the separator between words of word-spaced languages. */
    static String MazecRACLibJNI_HwRecognitionResult_getTopCandidateString(long h, String separator) {
        Recognizer.Result r = Handles.get(h);
        if (r == null) return null;
        StringBuilder s = new StringBuilder();
        for (Recognizer.Block b : r.blocks) {
            if (s.length() > 0 && isWordSpaced(r.recognizer.lang)) s.append(separator);
            s.append(b.candidates.get(b.best));
        }
        return s.toString();
    }

    static boolean MazecRACLibJNI_HwRecognitionResult_setActive(long h, long[] orders, int[] lengths, int count) {
        Recognizer.Result r = Handles.get(h);
        return r != null && Recognizer.setActive(r, orders, Arrays.copyOf(lengths, count));
    }

    static boolean MazecRACLibJNI_HwRecognitionResult_selectCandidate(long h, int index, String text, int reserved) {
        Recognizer.Result r = Handles.get(h);
        return r != null && index >= 0 && index < r.blocks.size() && Recognizer.select(r.blocks.get(index), text);
    }

    static int MazecRACLibJNI_HwRecognitionResult_getAltBlocksCount(long h, int firstStrokeIndex, int lastStrokeIndex) {
        Recognizer.Result r = Handles.get(h);
        return r != null ? Recognizer.findAlternatives(r, firstStrokeIndex) : 0;
    }

    static HwCandidates[] MazecRACLibJNI_HwRecognitionResult_getAltBlocks(long h, int index) {
        Recognizer.Result r = Handles.get(h);
        if (r == null || index < 0 || index >= r.alternatives.size()) return null;
        List<Recognizer.Block> blocks = r.alternatives.get(index);
        HwCandidates[] result = new HwCandidates[blocks.size()];
        for (int i = 0; i < result.length; i++) result[i] = blocks.get(i).toCandidates();
        return result;
    }
}
