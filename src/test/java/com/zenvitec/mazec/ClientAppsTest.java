/*
 * Drives the input method through the HostedTest host with the two sets of private commands that
 * client apps send, and checks the replies logged in host.editor.commands. last(name) gives the
 * newest data for a name, or null if none was logged. The first set starts from an options string,
 * answers a reedit query, switches input mode, and loads, references and clears strokes during a
 * reedit. The second set also carries a pen set, filter and background colour, and converts
 * strokes to text asynchronously, which the test waits for with ImeHarness.waitFor.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.view.inputmethod.EditorInfo;

import com.sevenknowledge.common.stroke.MMJHandwriteStrokes;
import com.zenvitec.mazec.stroke.StrokeConstants;
import com.zenvitec.mazecapi.StrokesAndStyles;
import com.zenvitec.nt.share.NtPenStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ClientAppsTest extends HostedTest {
    /** 7notes' strokes: a level line and a second one below it. */
    private static MMJHandwriteStrokes sevenNotesStrokes() {
        // Builds two three-point level strokes at y 40 and 80 between guide lines at 10 and 110,
        // coloured blue so the colour can be checked after set_strokes.
        MMJHandwriteStrokes strokes = new MMJHandwriteStrokes();
        strokes.topLine = 10;
        strokes.baseLine = 110;
        for (float y : new float[] {40, 80}) {
            MMJHandwriteStrokes.Stroke s = new MMJHandwriteStrokes.Stroke();
            s.color = StrokeConstants.LINECOLOR_BLUE;
            s.width = 4;
            s.points = new float[] {20, y, 60, y, 100, y};
            strokes.strokes.add(s);
        }
        return strokes;
    }

    /** NoteAnytime's strokes: one level line in a 100 high line, as 一. */
    private static StrokesAndStyles noteAnytimeStrokes() {
        StrokesAndStyles.Strokes strokes = new StrokesAndStyles.Strokes();
        strokes.topLine = 0;
        strokes.baseLine = 100;
        StrokesAndStyles.Stroke s = new StrokesAndStyles.Stroke();
        s.style = MazecIms.defaultPenStyles().get(0);
        // Changes the dash type so the test can later check that it survives the parcel round
        // trip.
        s.style.setLineDashType("dashed");
        s.points = new float[] {10, 50, 30, 50, 50, 50, 70, 50, 90, 50};
        strokes.strokes.add(s);
        // Uses version 3, the same as ver=3 in the options this input starts with.
        return new StrokesAndStyles(3, Collections.singletonList(strokes));
    }

    /** The bundle as another app's command brings it: through a parcel. */
    private static Bundle delivered(Bundle data) {
        // Writing the bundle to a Parcel and reading it back leaves it holding unparcelled data,
        // as a bundle from another app would.
        Parcel p = Parcel.obtain();
        p.writeBundle(data);
        // Rewinds to 0 so that readBundle starts at what was just written.
        p.setDataPosition(0);
        // The test's class loader lets the parcelables inside be recreated.
        Bundle b = p.readBundle(ClientAppsTest.class.getClassLoader());
        p.recycle();
        return b;
    }

    @Test
    public void sevenNotesCommands() {
        // With input_mode=1 in the options, input starts in stroke mode, and the start is
        // announced with mazec_start.
        host.startInput("com.sevenknowledge.mazec=0.8&input_mode=1", EditorInfo.TYPE_CLASS_TEXT, 0);
        assertTrue(host.editor.commands.contains("com.sevenknowledge.mazec.action.mazec_start"));
        assertEquals(MazecIms.INPUT_MODE_STROKE, host.ims.getInputMode());

        // Counting before and after shows the query adds exactly one answer, whatever start-up
        // already sent.
        int answers = Collections.frequency(host.editor.commands, "com.sevenknowledge.mazec.action.reedit_supported");
        host.ims.onAppPrivateCommand("com.sevenknowledge.mazec.action.is_reedit_supported", null);
        assertEquals(answers + 1, Collections.frequency(host.editor.commands, "com.sevenknowledge.mazec.action.reedit_supported"));
        assertTrue(host.editor.last("com.sevenknowledge.mazec.action.reedit_supported").getBoolean("data"));

        Bundle mode = new Bundle();
        mode.putInt("data", MazecIms.INPUT_MODE_TEXT);
        host.ims.onAppPrivateCommand("com.sevenknowledge.mazec.action.set_input_mode", mode);
        assertEquals(MazecIms.INPUT_MODE_TEXT, host.ims.getInputMode());

        host.ims.onAppPrivateCommand("com.sevenknowledge.mazec.action.start_reedit", null);
        assertTrue(host.ims.isInReedit());
        Bundle set = new Bundle();
        set.putParcelableArrayList("data", new ArrayList<MMJHandwriteStrokes>(Collections.singletonList(sevenNotesStrokes())));
        host.ims.onAppPrivateCommand("com.sevenknowledge.mazec.action.set_strokes", set);
        // The reply carries the number of strokes loaded, which is two here.
        assertEquals(2, host.editor.last("com.sevenknowledge.mazec.action.result_of_set_strokes").getInt("data"));
        assertEquals(2, host.ims.getHwStrokesModel().getHwStrokes().strokeCount());
        assertEquals(StrokeConstants.LINECOLOR_BLUE,
                host.ims.getHwStrokesModel().getHwStrokes().getStroke(0).getStrokeStyle().getColor());

        Bundle cursor = new Bundle();
        cursor.putParcelable("data", sevenNotesStrokes());
        host.ims.onAppPrivateCommand("com.sevenknowledge.mazec.action.cursor_changed", cursor);
        // A cursor_changed command with a strokes object sets the reference strokes, both of them
        // here.
        assertEquals(2, host.ims.getRefStrokes().strokeCount());

        host.ims.onAppPrivateCommand("com.sevenknowledge.mazec.action.end_reedit", null);
        assertFalse(host.ims.isInReedit());
        // Ending the reedit clears the loaded strokes.
        assertEquals(0, host.ims.getHwStrokesModel().getHwStrokes().strokeCount());
    }

    @Test
    public void noteAnytimeCommands() throws Exception {
        host.startInput("com.zenvitec.mazec-api3?ver=3&input_mode=stroke", EditorInfo.TYPE_CLASS_TEXT, 0);
        Bundle start = host.editor.last("com.zenvitec.mazecapi.client_notify.input_start");
        // With ver=3 and input_mode=stroke, the start notice advertises reedit and stroke-to-text
        // support.
        assertTrue(start.getBoolean("support_reedit"));
        assertTrue(start.getBoolean("support_stroke2text"));
        assertEquals(MazecIms.INPUT_MODE_STROKE, host.ims.getInputMode());

        ArrayList<NtPenStyle> pens = new ArrayList<NtPenStyle>(MazecIms.defaultPenStyles());
        NtPenStyle red = new NtPenStyle();
        red.setType("standard");
        red.setLineColor(Color.RED);
        red.setLineWidth(3f);
        pens.add(red);
        Bundle props = new Bundle();
        props.putParcelableArrayList("pen_set", pens);
        // Selects the added red pen, which is the last one in the set.
        props.putInt("cur_pen_index", pens.size() - 1);
        props.putString("input_mode", "text");
        props.putString("filter", "katakana");
        props.putInt("back_color", Color.LTGRAY);
        host.ims.onAppPrivateCommand("com.zenvitec.mazecapi.action.set_properties", props);
        assertEquals(Color.RED, host.ims.getCurrentPenStyle().getLineColor());
        assertEquals(MazecIms.INPUT_MODE_TEXT, host.ims.getInputMode());
        // The filter name "katakana" is stored as 2 for ja_JP.
        assertEquals(2, host.ims.getPrefs().getFilter("ja_JP"));
        assertEquals(Color.LTGRAY, host.ims.getBackgroundColor());

        Bundle reedit = new Bundle();
        reedit.putBoolean("reediting", true);
        host.ims.onAppPrivateCommand("com.zenvitec.mazecapi.action.reediting", reedit);
        assertTrue(host.ims.isInReedit());

        Bundle set = new Bundle();
        set.putParcelable("stroke_data", noteAnytimeStrokes());
        // Only this command goes through delivered(). convert_strokes below reuses the original
        // bundle.
        host.ims.onAppPrivateCommand("com.zenvitec.mazecapi.action.set_strokes", delivered(set));
        assertEquals(1, host.editor.last("com.zenvitec.mazecapi.action_reply.set_strokes").getInt("count"));
        // the pen's dash type comes through the parcel
        assertEquals("dashed", host.ims.getHwStrokesModel().getHwStrokes().getStroke(0).getStrokeStyle().getPenStyle().getLineDashType());
        // a notice without strokes leaves no reference strokes
        host.ims.onAppPrivateCommand("com.zenvitec.mazecapi.notify.cursor_changed", new Bundle());
        assertNull(host.ims.getRefStrokes());

        // the client's strokes are converted to text, with the filter it set: 一 as katakana ー
        host.ims.onAppPrivateCommand("com.zenvitec.mazecapi.action.convert_strokes", set);
        // Conversion replies arrive asynchronously, so the test polls until one is logged.
        ImeHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.editor.last("com.zenvitec.mazecapi.action_reply.convert_strokes") != null;
            }
        });
        Bundle reply = host.editor.last("com.zenvitec.mazecapi.action_reply.convert_strokes");
        // The reply's parcelable can be read only with the test class loader set.
        reply.setClassLoader(getClass().getClassLoader());
        assertEquals("\u30fc", reply.getString("text"));
        // The reply returns the stroke data along with the text.
        assertNotNull(reply.getParcelable("stroke_data"));

        // input that ends before the answer comes drops the answer
        int answers = Collections.frequency(host.editor.commands, "com.zenvitec.mazecapi.action_reply.convert_strokes");
        host.ims.onAppPrivateCommand("com.zenvitec.mazecapi.action.convert_strokes", set);
        // Finishing input right after the request must keep its reply from being logged.
        host.ims.onFinishInput();
        // This waitFor only waits out 500 ms, giving a late reply time to arrive before the count.
        final long end = System.currentTimeMillis() + 500;
        ImeHarness.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.currentTimeMillis() > end;
            }
        });
        // The count must still equal the one taken before the second request.
        assertEquals(answers, Collections.frequency(host.editor.commands, "com.zenvitec.mazecapi.action_reply.convert_strokes"));
    }
}
