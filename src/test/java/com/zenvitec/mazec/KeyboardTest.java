/*
 * Exercises the hosted keyboard through touches on its views. The first start installs the
 * Japanese language files and lays out the handwriting panel. Keyboard mode types letters,
 * deletions and line breaks into the editor. The side buttons delete with auto-repeat, move the
 * cursor and insert half- or full-width spaces, and the action key fires the editor's action.
 * Touches go through ImeHarness, which dispatches MotionEvents and turns the main looper, so
 * handlers and delayed repeats run on Robolectric's clock.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest extends HostedTest {
    /** Touches the key of the keyboard with this label. */
    private static void typeKey(KeyboardView kv, String label) {
        // Keys are matched by label in the layout's key list and touched at their centre, in the
        // KeyboardView's own coordinates. The first match wins, and a missing label fails the
        // test.
        for (Keyboard.Key key : kv.getKeyboard().getKeys()) {
            if (label.equals(String.valueOf(key.label))) {
                ImeHarness.touch(kv, MotionEvent.ACTION_DOWN, key.x + key.width / 2f, key.y + key.height / 2f);
                ImeHarness.touch(kv, MotionEvent.ACTION_UP, key.x + key.width / 2f, key.y + key.height / 2f);
                ImeHarness.idle();
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    @Test
    public void firstStartInstallsJapaneseAndShowsTheKeyboard() {
        host.startInput();
        File installed = new File(MazecConfig.getLanguageBaseDirectory(host.ims), "ja_JP/manifest.json");
        assertTrue(installed.exists());
        assertTrue(LangResouceManager.getInstance(host.ims).isAvailable("ja_JP", true, true));
        assertEquals(View.GONE, host.find("progress_overlay").getVisibility());
        assertEquals(View.VISIBLE, host.find("menu").getVisibility());
        assertEquals(View.VISIBLE, host.find("cnv_expand").getVisibility());
        // A nonzero height shows the handwriting panel was laid out under the editor.
        assertTrue(host.find("hw_view").getHeight() > 0);
    }

    @Test
    public void keysOfKeyboardModeReachTheEditor() throws Exception {
        host.startInput();
        host.ims.setInputMode(MazecIms.INPUT_MODE_KEYBOARD);
        ImeHarness.idle();
        KeyboardView kv = (KeyboardView) host.find("keyboard");
        assertEquals(View.VISIBLE, kv.getVisibility());
        typeKey(kv, "h");
        typeKey(kv, "i");
        assertEquals("hi", host.editor.getText().toString());
        // Del removes the character before the cursor, leaving "h". Enter then adds a line break,
        // as the default start makes the editor multi-line.
        typeKey(kv, "Del");
        assertEquals("h", host.editor.getText().toString());
        typeKey(kv, "Enter");
        assertEquals("h\n", host.editor.getText().toString());
    }

    @Test
    public void buttonsDeleteMoveAndSpace() throws Exception {
        host.startInput();
        host.editor.setText("abcdefghij");
        host.editor.setSelection(10);
        ImeHarness.idle();

        // backspace deletes at once, and repeats while held
        View backspace = host.find("delete_backward");
        // The down event alone deletes one character before any repeat delay passes: j goes,
        // leaving nine.
        ImeHarness.touch(backspace, MotionEvent.ACTION_DOWN, 5, 5);
        ImeHarness.idle();
        assertEquals("abcdefghi", host.editor.getText().toString());
        // Holding for 800 ms on the looper's clock lets the repeat fire three times (i, h, g), so
        // six characters remain when the finger lifts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(800));
        ImeHarness.touch(backspace, MotionEvent.ACTION_UP, 5, 5);
        assertEquals("abcdef", host.editor.getText().toString());

        // the cursor keys move the cursor
        ImeHarness.tap(host.find("cursor_left_key"));
        // From the end of "abcdef" (6), two lefts give 4 and one right gives 5, between e and f.
        ImeHarness.tap(host.find("cursor_left_key"));
        ImeHarness.tap(host.find("cursor_right_key"));
        assertEquals(5, host.editor.getSelectionStart());

        // half-width space on a tap; the popup's other item gives the full-width one
        View space = host.find("enter_space_hw");
        // The tap inserts U+0020 at offset 5, giving "abcde f" with the cursor after the space.
        ImeHarness.tap(space);
        assertEquals("abcde f", host.editor.getText().toString());
        // Starting at x = 5, a slide of 1.5 widths minus 5 lifts the finger at 1.5 button widths,
        // over the popup's neighbouring item. That item inserts U+3000.
        ImeHarness.slide(space, space.getWidth() * 1.5f - 5, 0);
        assertEquals("abcde \u3000f", host.editor.getText().toString());

        // new line in a plain editor
        ImeHarness.tap(host.find("new_line"));
        assertEquals("abcde \u3000\nf", host.editor.getText().toString());

        // held on the popup's item, the space repeats: 700 ms after the slide, then every 200 ms
        ImeHarness.touch(space, MotionEvent.ACTION_DOWN, 5, 5);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        ImeHarness.touch(space, MotionEvent.ACTION_MOVE, space.getWidth() * 1.5f, 5);
        // The move comes 400 ms after the down. 1050 ms after the move, the stated schedule has
        // fired at 700 and 900 ms, and the next repeat at 1100 ms has not come. This matches the
        // two U+3000 expected before f.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1050));
        ImeHarness.touch(space, MotionEvent.ACTION_UP, space.getWidth() * 1.5f, 5);
        assertEquals("abcde \u3000\n\u3000\u3000f", host.editor.getText().toString());
    }

    @Test
    public void actionKeyPerformsTheEditorAction() {
        // A single-line editor with IME_ACTION_SEARCH. The new-line button turns INVISIBLE,
        // keeping its space, and im_action carries the action.
        host.startInput(null, EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH);
        // A one-element array lets the anonymous listener record the action id. It stays 0 if no
        // action arrives.
        final int[] action = {0};
        host.editor.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, android.view.KeyEvent event) {
                action[0] = actionId;
                return true;
            }
        });
        assertEquals(View.INVISIBLE, host.find("new_line").getVisibility());
        ImeHarness.tap(host.find("im_action"));
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action[0]);
    }
}
