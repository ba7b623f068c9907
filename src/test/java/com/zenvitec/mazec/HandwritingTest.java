/*
 * Drives the whole input method through the host harness. Tests write strokes on hw_view, wait
 * until recognition and prediction agree on a string, and then check the editor, the conversion
 * bar, the candidate selectors and popups, stroke deletion, stroke-mode commits to client apps,
 * auto scroll and auto commit set by preferences, registered character forms and the version
 * query. Private view state (mSelectors, mCandidatesPopup, mCells, mAltCandidatessMap and the cell
 * bounds) is read by reflection through ImeHarness.field, so renaming those fields breaks these
 * tests. Positions are given as fractions of the panel, so they hold for any laid-out size.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sevenknowledge.common.stroke.MMJHandwriteStrokes;
import com.zenvitec.mazec.recognizer.HwCandidates;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.StrokeConstants;
import com.zenvitec.mazec.ui.HwrCandidateSelector;
import com.zenvitec.mazec.ui.HwrCandidatesView;
import com.zenvitec.mazecapi.StrokesAndStyles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HandwritingTest extends HostedTest {

    private View hw() {
        return host.find("hw_view");
    }

    /** Writes level (y0 == y1) or upright lines, in fractions of the panel's size, x0 y0 x1 y1 each. */
    private void write(float... lines) {
        View hw = hw();
        float w = hw.getWidth(), h = hw.getHeight();
        for (int i = 0; i < lines.length; i += 4) {
            // Fractions are scaled to pixels; for example, on a panel 1000 px wide, juu(0.1f)
            // draws its level stroke from x 100 to 300.
            ImeHarness.stroke(hw, lines[i] * w, lines[i + 1] * h, lines[i + 2] * w, lines[i + 3] * h);
        }
    }

    /** 十 at x, from x to x + 0.2 of the width. */
    private void juu(float x) {
        // The level stroke is at 0.4 of the height; the upright stroke crosses it at x + 0.1 and
        // runs from 0.2 down to 0.65.
        write(x, 0.4f, x + 0.2f, 0.4f, x + 0.1f, 0.2f, x + 0.1f, 0.65f);
    }

    /** 一 at x. */
    private void ichi(float x) {
        write(x, 0.4f, x + 0.2f, 0.4f);
    }

    /** Waits until the characters are recognized and their words predicted. */
    private void waitForRecognition(final String top) throws Exception {
        // Waits for both the recognition result and the conversion input to equal top; otherwise
        // the bar could still show words for an older string.
        ImeHarness.waitFor(() -> host.ims.getHwrResult() != null && top.equals(host.ims.getHwrResult().getTopCandidateString())
                && host.ims.getCnvResult() != null && top.equals(host.ims.getCnvResult().getInput()));
    }

    /** The words of the conversion bar. */
    private List<TextView> barWords() {
        ViewGroup row = (ViewGroup) host.find("cnv_candidates");
        List<TextView> words = new ArrayList<TextView>();
        // Every child of the row is cast to TextView, so the bar must hold only word views.
        for (int i = 0; i < row.getChildCount(); i++) words.add((TextView) row.getChildAt(i));
        return words;
    }

    private TextView barWord(String text) {
        for (TextView word : barWords()) {
            if (word.getText().toString().equals(text)) return word;
        }
        throw new AssertionError("no word " + text + " in the bar");
    }

    /** Where, at this x, the selector's button is; -1 when it is not there. */
    private static float buttonY(HwrCandidateSelector selector, float x, int height) {
        // Scans one pixel row at a time from the top and returns the first row where the lower
        // part of the selector is hit.
        for (int y = 0; y < height; y++) {
            if (selector.contains(x, y) == HwrCandidateSelector.CONTAINS_LOWER) return y;
        }
        return -1;
    }

    /** Taps the button of the block at x (a fraction of the width) and returns its candidates. */
    private HwrCandidatesView openCandidates(float xFraction) throws Exception {
        View hw = hw();
        float x = xFraction * hw.getWidth();
        List<HwrCandidateSelector> selectors = ImeHarness.field(hw, "mSelectors");
        for (HwrCandidateSelector selector : selectors) {
            float y = buttonY(selector, x, hw.getHeight());
            // Selectors with no button at this x are skipped, so the first selector that has one
            // is the one tapped.
            if (y < 0) continue;
            ImeHarness.touch(hw, MotionEvent.ACTION_DOWN, x, y);
            ImeHarness.touch(hw, MotionEvent.ACTION_UP, x, y);
            PopupWindow popup = ImeHarness.field(hw, "mCandidatesPopup");
            assertTrue(popup.isShowing());
            // The candidates view is looked up inside the popup's content once the popup is
            // showing.
            return (HwrCandidatesView) popup.getContentView().findViewById(RHelper.getResource("id.hwr_candidates_view"));
        }
        throw new AssertionError("no candidate button at " + x);
    }

    /** Taps the cell of the candidates view with this text, or the alternative of this many blocks. */
    private static void tapCell(HwrCandidatesView view, String text, int altBlocks) throws Exception {
        List<Object> cells = ImeHarness.field(view, "mCells");
        Map<Object, List<HwCandidates>> alts = ImeHarness.field(view, "mAltCandidatessMap");
        for (Object cell : cells) {
            boolean match = text != null ? text.equals(ImeHarness.field(cell, "text"))
                    : alts != null && alts.containsKey(cell) && alts.get(cell).size() == altBlocks;
            if (!match) continue;
            // Taps the cell's centre; for example, left 0 and right 120 give x 60.
            float x = ((Integer) ImeHarness.field(cell, "left") + (Integer) ImeHarness.field(cell, "right")) / 2f;
            float y = ((Integer) ImeHarness.field(cell, "top") + (Integer) ImeHarness.field(cell, "bottom")) / 2f;
            ImeHarness.touch(view, MotionEvent.ACTION_DOWN, x, y);
            ImeHarness.touch(view, MotionEvent.ACTION_UP, x, y);
            // Lets the work posted by the tap run before the caller checks the result.
            ImeHarness.idle();
            return;
        }
        throw new AssertionError("no cell " + text + " / " + altBlocks);
    }

    @Test
    public void writtenCharactersAreRecognizedAndTheTappedWordCommitted() throws Exception {
        host.startInput();
        juu(0.1f);
        ichi(0.45f);
        waitForRecognition("十一");

        // one candidate button under each character
        View hw = hw();
        List<HwrCandidateSelector> selectors = ImeHarness.field(hw, "mSelectors");
        assertEquals(2, selectors.size());
        // The first selector's button lies under 十, below 0.65 of the height, where its upright
        // stroke ends, and it has none under 一.
        assertTrue(buttonY(selectors.get(0), 0.2f * hw.getWidth(), hw.getHeight()) > 0.65f * hw.getHeight());
        assertEquals(-1, buttonY(selectors.get(0), 0.55f * hw.getWidth(), hw.getHeight()), 0);
        assertTrue(buttonY(selectors.get(1), 0.55f * hw.getWidth(), hw.getHeight()) > 0);

        ImeHarness.tap(barWord("十一"));
        assertEquals("十一", host.editor.getText().toString());
        // Committing a bar word also clears the panel.
        assertFalse(host.ims.getHwStrokesModel().hasStrokes());

        // after 十 came 一, so 十 predicts 一 next
        juu(0.1f);
        waitForRecognition("十");
        ImeHarness.tap(barWord("十"));
        ichi(0.1f);
        waitForRecognition("一");
        // the enter-convert key commits the bar's current word
        ImeHarness.tap(host.find("enter_convert"));
        // After 十 then 一 were committed, writing and committing 十 again puts 一 first in the bar,
        // and the editor holds the five characters.
        juu(0.1f);
        waitForRecognition("十");
        ImeHarness.tap(barWord("十"));
        ImeHarness.waitFor(() -> !barWords().isEmpty());
        assertEquals("一", barWords().get(0).getText().toString());
        assertEquals("十一十一十", host.editor.getText().toString());
    }

    @Test
    public void candidatesAboveTheBlocksEndAtABlockWhoseStrokesAreGone() throws Exception {
        // The test turns show_cnv_candidates on before input starts.
        PreferenceManager.getDefaultSharedPreferences(host.ims).edit().putBoolean("show_cnv_candidates", true).commit();
        host.startInput();
        juu(0.1f);
        ichi(0.45f);
        waitForRecognition("十一");
        List<HwrCandidateSelector> selectors = ImeHarness.field(hw(), "mSelectors");
        assertEquals(2, selectors.size());

        // the result laid out again when the 一 is gone and not yet recognized anew
        List<HwCandidates> shown = host.ims.getHwrResult().getCandidatesList();
        // Removes the 一 stroke while the result still shown holds both blocks.
        host.ims.getHwStrokesModel().deleteLastStroke(false, false);
        // Placing that stale result against the remaining strokes yields a selector only for the
        // block that still has strokes.
        HwrCandidateSelector.calcSelectorPositions(shown, 0, host.ims.getHwStrokesModel().getHwStrokes(), hw().getHeight(), null,
                selectors, 0, hw().getWidth(), new Paint());
        assertEquals(1, selectors.size());
    }

    @Test
    public void theConversionIsComposingTextUntilAWordReplacesItOrItsStrokesGo() throws Exception {
        host.startInput();
        juu(0.1f);
        waitForRecognition("十");
        Editable text = host.editor.getText();
        assertEquals("十", text.toString());
        // While the recognized text is shown, it is composing text starting at 0; after the tap,
        // -1 shows that no composing span is left.
        assertEquals(0, BaseInputConnection.getComposingSpanStart(text));

        // the tapped word takes the composing text's place
        ImeHarness.tap(barWord("十"));
        assertEquals("十", text.toString());
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(text));

        // deleting the strokes takes it away
        ichi(0.1f);
        waitForRecognition("一");
        assertEquals("十一", text.toString());
        ImeHarness.tap(host.find("delete_stroke"));
        assertEquals("十", text.toString());
        // Only the composing 一 goes; the committed 十 stays.
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(text));
    }

    @Test
    public void ownCandidateOrSplitReplacesTheCharacterAndDeleteRemovesIt() throws Exception {
        host.startInput();
        juu(0.1f);
        waitForRecognition("十");

        // split in two: the level stroke and the upright one
        tapCell(openCandidates(0.2f), null, 2);
        ImeHarness.waitFor(() -> host.ims.getHwrResult().getCandidatesList().size() == 2);
        String split = host.ims.getHwrResult().getTopCandidateString();
        assertEquals('一', split.charAt(0));
        waitForRecognition(split);

        // the level stroke's own candidate ー
        tapCell(openCandidates(0.12f), "ー", 0);
        String chosen = host.ims.getHwrResult().getTopCandidateString();
        assertEquals('ー', chosen.charAt(0));
        waitForRecognition(chosen);
        assertNotNull(barWord(chosen));

        // the candidates' delete key deletes the block's strokes
        View candidates = (View) openCandidates(0.12f).getParent();
        candidates.findViewById(RHelper.getResource("id.hwr_delete_block")).performClick();
        // Deleting the ー block leaves only the upright stroke.
        assertEquals(1, host.ims.getHwStrokesModel().getHwStrokes().strokeCount());
    }

    @Test
    public void deleteStrokePopupAndBackspace() throws Exception {
        host.startInput();
        host.editor.setText("ab");
        host.editor.setSelection(2);
        juu(0.1f);
        ichi(0.4f);
        ichi(0.7f);
        waitForRecognition("十一一");
        // With strokes on the panel, the backspace key is hidden.
        assertEquals(View.INVISIBLE, host.find("delete_backward").getVisibility());

        View delete = host.find("delete_stroke");
        float density = host.ims.getResources().getDisplayMetrics().density;
        // a tap deletes the last stroke
        ImeHarness.tap(delete);
        // Four strokes become three, and recognition drops the last 一.
        assertEquals(3, host.ims.getHwStrokesModel().getHwStrokes().strokeCount());
        waitForRecognition("十一");
        // to the right, the last block
        ImeHarness.slide(delete, 52 * density, 0);
        assertEquals(2, host.ims.getHwStrokesModel().getHwStrokes().strokeCount());
        ichi(0.4f);
        // above, all strokes
        ImeHarness.slide(delete, 0, -48 * density);
        assertFalse(host.ims.getHwStrokesModel().hasStrokes());

        // with nothing written, backspace deletes text again once it is enabled
        View backspace = host.find("delete_backward");
        assertEquals(View.VISIBLE, backspace.getVisibility());
        // Backspace works only after a delay, so the test moves the main looper on 1250 ms before
        // tapping, and one character is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
        ImeHarness.tap(backspace);
        assertEquals("a", host.editor.getText().toString());
    }

    @Test
    public void strokeModeHandsTheInkToTheClient() throws Exception {
        // 7notes: the enter-stroke key
        host.startInput("com.sevenknowledge.mazec=0.8&input_mode=1", EditorInfo.TYPE_CLASS_TEXT, 0);
        host.ims.setLineColor(StrokeConstants.LINECOLOR_GREEN);
        juu(0.1f);
        ImeHarness.idle();
        assertEquals(StrokeConstants.LINECOLOR_GREEN,
                host.ims.getHwStrokesModel().getHwStrokes().getStroke(0).getStrokeStyle().getColor());
        assertNull(host.ims.getHwrResult());
        ImeHarness.tap(host.find("enter_stroke"));
        Bundle committed = host.editor.last("com.sevenknowledge.mazec.action.commit_strokes");
        List<MMJHandwriteStrokes> strokes = committed.getParcelableArrayList("data");
        // The enter-stroke key sends both strokes of 十 as one entry and then clears the panel.
        assertEquals(2, strokes.get(0).strokes.size());
        assertFalse(host.ims.getHwStrokesModel().hasStrokes());

        // NoteAnytime in text mode: the enter-convert popup's second item commits the strokes
        host.startInput("com.zenvitec.mazec-api3?ver=3&input_mode=text", EditorInfo.TYPE_CLASS_TEXT, 0);
        ichi(0.1f);
        waitForRecognition("一");
        float density = host.ims.getResources().getDisplayMetrics().density;
        ImeHarness.slide(host.find("enter_convert"), 52 * density, 0);
        Bundle commit = host.editor.last("com.zenvitec.mazecapi.client_action.commit");
        assertNull(commit.getString("text"));
        StrokesAndStyles ink = commit.getParcelable("stroke_data");
        assertEquals(1, ink.getStrokesList().get(0).strokes.size());
        assertEquals("", host.editor.getText().toString());
    }

    @Test
    public void autoScrollAutoCommitAndPanelHeightFollowThePreferences() throws Exception {
        // Auto commit is turned on with a 1000 ms delay, and height rank "2" makes the panel two
        // height units tall.
        PreferenceManager.getDefaultSharedPreferences(host.ims).edit().putBoolean("auto_commit_enabled", true)
                .putInt("auto_commit_delay", 1000).putString("mazec_height_rank", "2").commit();
        host.startInput();
        int unit = host.ims.getResources().getDimensionPixelSize(RHelper.getResource("dimen.hw_panel_height_unit"));
        assertEquals(2 * unit, ((View) hw().getParent()).getHeight());

        // 二 of level lines written at the right edge: its strokes scroll left together after
        // 600 ms, and are committed at 1 s
        write(0.8f, 0.35f, 0.9f, 0.35f, 0.77f, 0.45f, 0.93f, 0.45f);
        waitForRecognition("二");
        HwStroke upper = host.ims.getHwStrokesModel().getHwStrokes().getStroke(0);
        HwStroke lower = host.ims.getHwStrokesModel().getHwStrokes().getStroke(1);
        float upperLeft = upper.bounds().left, lowerLeft = lower.bounds().left;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(upper.bounds().left < upperLeft);
        // After 600 ms both strokes have moved left by the same amount, within 0.01, and the text
        // is still composing.
        assertEquals(upper.bounds().left - upperLeft, lower.bounds().left - lowerLeft, 0.01f);
        assertEquals(0, BaseInputConnection.getComposingSpanStart(host.editor.getText()));
        // Another 400 ms, 1000 ms in all, reaches the auto-commit delay: 二 is committed and the
        // strokes are cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("二", host.editor.getText().toString());
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(host.editor.getText()));
        assertFalse(host.ims.getHwStrokesModel().hasStrokes());
    }

    @Test
    public void aRegisteredFormIsRecognizedAsItsCharacterFirst() throws Exception {
        host.startInput();
        // a slant down to the right reads as し
        write(0.1f, 0.2f, 0.25f, 0.65f);
        waitForRecognition("し");
        // 0.17 is under the middle of the slant, which runs from x 0.1 to 0.25.
        View candidates = (View) openCandidates(0.17f).getParent();
        candidates.findViewById(RHelper.getResource("id.hwr_register_char")).performClick();
        // The register key starts the form activity; the test builds it from that intent.
        Intent intent = shadowOf(host.ims).getNextStartedActivity();
        RecognizeUserDictionaryAddCharFormActivity form = Robolectric.buildActivity(
                RecognizeUserDictionaryAddCharFormActivity.class, intent).setup().get();

        // an empty character is refused
        View register = form.findViewById(RHelper.getResource("id.char_form_register"));
        register.performClick();
        TextView message = form.findViewById(RHelper.getResource("id.char_form_message"));
        // Registering with no character shows the not-input message and keeps the form open.
        assertEquals(form.getString(RHelper.getResource("string.msg_char_not_input")), message.getText().toString());

        ((TextView) form.findViewById(RHelper.getResource("id.char_form_character"))).setText("水");
        register.performClick();
        ImeHarness.waitFor(() -> form.isFinishing());

        host.ims.clearStrokes();
        write(0.1f, 0.2f, 0.25f, 0.65f);
        // After 水 is registered, the same slant is read as 水 instead of し.
        waitForRecognition("水");
    }

    @Test
    public void versionQueryPredictsThePackageVersion() throws Exception {
        host.startInput();
        // The predict command with the input ?version? makes the bar offer the package version, so
        // some word must start with 1.00.
        host.ims.onEvent(MazecIms.MAZEC_CMD_PREDICT, "?version?", null);
        ImeHarness.waitFor(() -> host.ims.getCnvResult() != null);
        boolean shown = false;
        for (TextView word : barWords()) shown |= word.getText().toString().startsWith("1.00");
        assertTrue(shown);
    }
}
