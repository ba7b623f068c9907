/*
 * Exercises the recognizer and the converter directly, with no keyboard view. setUp copies the
 * bundled ja_JP package from the assets into the language directory, points the native library at
 * that directory and activates an RACContext for ja_JP. tearDown deletes that context. Helpers
 * build strokes as straight lines of eleven evenly spaced points and recognize them through the
 * context with a chosen filter. The tests check candidate blocks and their alternatives, filters,
 * predictions and learning, user words kept across engine instances, and registered character
 * forms.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;
import com.zenvitec.mazec.recognizer.HwRecognizer;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;
import com.zenvitec.mazec.stroke.StrokeStyle;
import com.zenvitec.mazec.util.FileUtil;
import com.zenvitec.mazec.util.ZipUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Passed to getCandidates to ask for all five type codes at once; single-code arrays such as
     * {2} or {3} ask for one kind only.
     */
    static final int[] ALL_TYPES = {0, 3, 1, 2, 4};

    private Context ctx;
    private RACContext rac;

    /** Installs the bundled ja_JP package as the language resource manager does. */
    static void installJapanese(Context ctx) throws Exception {
        File zip = new File(ctx.getCacheDir(), "ja.zip");
        // Takes the first entry listed under the assets' lang folder, so that folder must hold the
        // ja_JP package first.
        InputStream in = ctx.getAssets().open("lang/" + ctx.getAssets().list("lang")[0]);
        Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
        File unzipped = ZipUtil.unzip(ctx, zip);
        File langDir = MazecConfig.getLanguageBaseDirectory(ctx);
        // The unzipped ja_JP folder is moved under the language base directory, where MazecConfig
        // looks for installed packages.
        FileUtil.move(ctx, new File(unzipped, "ja_JP"), new File(langDir, "ja_JP"));
        // Must run before a context is activated for ja_JP, as setUp does, so that the native
        // library reads the package just installed.
        MazecRACLibJNI.setIMResourceDirectory(langDir.getAbsolutePath());
    }

    static HwStroke line(float x0, float y0, float x1, float y1) {
        HwStroke s = new HwStroke(StrokeStyle.standartStyle(0xFF000000, 5f, null));
        ArrayList<PointF> points = new ArrayList<PointF>();
        // For example, line(10, 50, 90, 50) gives x 10, 18, … 90, all at y 50: eleven points,
        // because i runs from 0 to 10 inclusive.
        for (int i = 0; i <= 10; i++) points.add(new PointF(x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10));
        s.setPoints(points);
        return s;
    }

    static HwStrokes strokes(HwStroke... lines) {
        HwStrokes strokes = new HwStrokes();
        // Each call makes a new HwStrokes with the same guideline values and adds the lines in
        // argument order.
        strokes.setGuidelinesWithTop(0, 100);
        for (HwStroke s : lines) strokes.addStroke(s);
        return strokes;
    }

    private HwRecognitionResult recognize(HwStrokes strokes, int filter) {
        HwRecognitionContext hwr = rac.getHwrContext();
        // Everything but the strokes and the filter is the same on every call, so results differ
        // only by those two.
        return hwr.recognize(new HwRecognitionContext.RecognitionParam(strokes, filter, new float[] {0, 100, 100, 100}, 0,
                null, null, new RACExecContext()));
    }

    private static List<String> texts(HwCandidates c) {
        List<String> texts = new ArrayList<String>();
        // Collects the texts by index, in the candidates' own order.
        for (int i = 0; i < c.getCount(); i++) texts.add(c.getCandidateAt(i).text);
        return texts;
    }

    private static List<String> texts(List<MmjiWord> words) {
        List<String> texts = new ArrayList<String>();
        for (MmjiWord w : words) texts.add(w.getCandidate());
        return texts;
    }

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        installJapanese(ctx);
        rac = new RACContext(ctx);
        RACConfig config = new RACConfig();
        config.setLanguage("ja_JP");
        // Activation needs the package directory set by installJapanese first.
        rac.activate(config);
    }

    @After
    public void tearDown() {
        rac.delete();
    }

    @Test
    public void strokesAreRecognizedIntoBlocksOfCandidates() {
        // The two cross lines meet at (50, 50) to write 十; the bar lies apart, from x 150 to 230,
        // and becomes a second block.
        HwStroke cross1 = line(10, 50, 90, 50), cross2 = line(50, 5, 50, 95), bar = line(150, 50, 230, 50);
        HwRecognitionResult result = recognize(strokes(cross1, cross2, bar), 0);
        assertEquals("十一", result.getTopCandidateString());
        assertEquals(2, result.getCount());
        // The first block must own exactly the two cross strokes, in the order they were written.
        assertTrue(Arrays.equals(new long[] {cross1.strokeOrder(), cross2.strokeOrder()}, result.getCandidates(0).getStrokeOrders()));
        // A lone upright stroke and a lone level stroke must be read differently.
        assertNotEquals(recognize(strokes(line(50, 5, 50, 95)), 0).getTopCandidateString(), recognize(strokes(bar), 0).getTopCandidateString());

        // another candidate of the first block becomes the top string
        String other = result.getCandidates(0).getCandidateAt(1).text;
        // Choosing the first block's second-ranked text replaces only that block in the top
        // string.
        assertTrue(result.selectCandidate(0, other));
        assertEquals(other + "一", result.getTopCandidateString());

        // the alternatives of the first block: joined with the bar, or split in two
        List<List<HwCandidates>> alternatives = result.getAltCandidates(0, 1);
        // Exactly two alternatives: the first block joined with the bar, or split in two, as the
        // comment above says; the first one leaves a single block.
        assertEquals(2, alternatives.size());
        assertTrue(result.setActive(alternatives.get(0)));
        assertEquals(1, result.getCount());
        // Releases the result once the test is done with it.
        result.destroy();
    }

    @Test
    public void filterRestrictsCandidates() {
        HwCandidates hiragana = recognize(strokes(line(10, 50, 90, 50)), 1).getCandidates(0);
        // U+3041 to U+309F is the Unicode Hiragana block, so with filter 1 every candidate must
        // start with a hiragana.
        for (String text : texts(hiragana)) assertTrue(text, text.charAt(0) >= 0x3041 && text.charAt(0) <= 0x309F);
        HwCandidates digits = recognize(strokes(line(10, 50, 90, 50)), 4).getCandidates(0);
        for (String text : texts(digits)) assertTrue(text, Character.isDigit(text.charAt(0)));
    }

    @Test
    public void predictionsFollowInputAndLearning() {
        ConvertEngine engine = rac.getConverter();
        RACConfig config = rac.getConfig();
        List<String> yama = texts(engine.predict(config, "やま", null, new RACExecContext()).getCandidates(ALL_TYPES));
        // The whole list is compared, so both the order and the absence of other words are
        // checked.
        assertEquals(Arrays.asList("山", "ヤマ", "やま", "山田", "山口"), yama);
        assertEquals(Arrays.asList("川", "カワ", "かわ"), texts(engine.convert(config, "かわ", null).getCandidates(ALL_TYPES)));

        // committing 山 then 口 teaches both the pair and the word
        ConvertResult r = engine.predict(config, "やま", null, null);
        MmjiWord mountain = r.getCandidates(new int[] {3}).get(0);
        engine.commit(config, mountain, true);
        engine.commit(config, new MmjiWord("山口", "やまぐち"), true);
        // The sequence is broken here, so the 山 committed next stands alone; an empty-input
        // prediction then offers 山口, the word that followed 山 before.
        engine.breakSequence();
        engine.commit(config, mountain, true);
        assertEquals(Arrays.asList("山口"), texts(engine.predict(config, "", null, null).getCandidates(ALL_TYPES)));
        // With type code 2 only, 山口 now ranks above 山田 because it was committed.
        assertEquals(Arrays.asList("山口", "山田"), texts(engine.predict(config, "やま", null, null).getCandidates(new int[] {2})));

        // no learning when the configuration turns it off
        config.setConversionLearningEnabled(false);
        // reset does not undo the learning above: with learning off, two commits of 山田 still leave
        // 山口 first.
        engine.reset();
        engine.commit(config, new MmjiWord("山田", "やまだ"), true);
        engine.commit(config, new MmjiWord("山田", "やまだ"), true);
        assertEquals("山口", engine.predict(config, "やま", null, null).getCandidates(new int[] {2}).get(0).getCandidate());
    }

    @Test
    public void userWordsPersistAcrossEngines() {
        ConvertEngine first = ConvertEngine.createConverter(ctx, "ja_JP");
        assertTrue(first.addUserWord(new MmjiWord("手書き入力", "てがきにゅうりょく")));
        // The first engine is destroyed before the second is created, so the word must come back
        // from stored data.
        first.destroy();

        ConvertEngine second = ConvertEngine.createConverter(ctx, "ja_JP");
        MmjiWord[] words = second.userWords();
        assertEquals(1, words.length);
        assertEquals("てがきにゅうりょく", words[0].getReading());
        assertTrue(texts(second.predict(new RACConfig(), "てがき", null, null).getCandidates(ALL_TYPES)).contains("手書き入力"));
        assertTrue(second.removeUserWord(words[0]));
        second.destroy();
        // A third engine finds no user words, so the removal was stored as well.
        assertEquals(0, ConvertEngine.createConverter(ctx, "ja_JP").userWords().length);
    }

    @Test
    public void registeredFormRanksFirstAndIsKept() {
        HwRecognizer recognizer = rac.getRecognizer();
        HwStrokes three = strokes(line(10, 20, 90, 20), line(10, 50, 90, 50), line(10, 80, 90, 80));
        assertEquals("三", recognize(three, 0).getTopCandidateString());

        HwRecognitionLearningInfo info = recognizer.learnCharacter(
                new HwRecognizer.LearnCharacterParam("王", three, 2, MazecConfig.getRecogLearningDeviceTag(ctx)));
        assertEquals(0, info.getError());
        // Slightly longer lines at other heights still read as 王, so the registered form ranks
        // above 三.
        assertEquals("王", recognize(strokes(line(5, 25, 95, 25), line(5, 55, 95, 55), line(5, 85, 95, 85)), 0).getTopCandidateString());

        assertEquals(1, recognizer.getLearingCount(2));
        HwRecognitionLearningInfo entry = recognizer.getLearnedEntry(2, 0);
        assertEquals("王", entry.getCharacter());
        assertEquals(3, entry.getStrokes().strokeCount());
        // After deleting the one entry, the count is zero and the same strokes read as 三 again.
        assertEquals(0, recognizer.deleteLearnedEntry(entry));
        assertEquals(0, recognizer.getLearingCount(2));
        assertEquals("三", recognize(three, 0).getTopCandidateString());

        // An empty tag is passed here; resetLearning then clears code 2 completely.
        recognizer.learnCharacter(new HwRecognizer.LearnCharacterParam("王", three, 2, ""));
        assertEquals(0, recognizer.resetLearning(2));
        assertEquals(0, recognizer.getLearingCount(2));
    }
}
