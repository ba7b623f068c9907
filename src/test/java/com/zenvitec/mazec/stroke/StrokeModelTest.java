/*
 * Exercises the handwriting stroke model and its converters. The line() helpers make straight
 * strokes of five points. twoWords() lays three of them between guidelines so that word splitting
 * can be checked by gap size. A Recorder listener logs each update as added and removed counts.
 * Strokes are also written to a Parcel in the MMJHandwriteStrokes and StrokesAndStyles forms and
 * read back, and assertSameStrokes compares guidelines, points, colors and pen types.
 */
package com.zenvitec.mazec.stroke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Parcel;

import com.sevenknowledge.common.stroke.MMJHandwriteStrokes;
import com.zenvitec.mazec.ui.HwStrokeAdapter;
import com.zenvitec.mazec.ui.HwStrokesModel;
import com.zenvitec.mazecapi.StrokesAndStyles;
import com.zenvitec.nt.share.NtPenStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StrokeModelTest {

    /**
     * Five evenly spaced points, at i/4 of the way for i = 0 to 4: from (0,120) to (40,190) they
     * are x 0, 10, 20, 30, 40 and y 120, 137.5, 155, 172.5, 190.
     */
    static HwStroke line(StrokeStyle style, float x0, float y0, float x1, float y1) {
        HwStroke s = new HwStroke(style);
        ArrayList<PointF> points = new ArrayList<PointF>();
        for (int i = 0; i <= 4; i++) points.add(new PointF(x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4));
        s.setPoints(points);
        return s;
    }

    static HwStroke line(float x0, float y0, float x1, float y1) {
        // Uses the default color and width 5, with null as the third argument.
        return line(StrokeStyle.standartStyle(StrokeConstants.DEFAULT_STROKE_COLOR, 5f, null), x0, y0, x1, y1);
    }

    /**
     * Logs each notification as "+added-removed", so "+0-2" means two strokes were removed.
     */
    static class Recorder extends HwStrokeAdapter {
        final List<String> events = new ArrayList<String>();

        @Override
        public void notifyStrokeUpdated(List<HwStroke> added, List<HwStroke> removed) {
            events.add("+" + added.size() + "-" + removed.size());
        }
    }

    /** Two words 60 apart and, inside the first, two strokes 20 apart, on lines 100 high. */
    private HwStrokesModel twoWords() {
        HwStrokesModel model = new HwStrokesModel();
        // The strokes span x 0–40, 60–100 and 160–200, which leaves gaps of 20 and 60. All of them
        // lie in y 120–190, between the lines at 100 and 200.
        model.setGuidelines(new float[] {100, 200, 200, 100});
        model.addStroke(line(0, 120, 40, 190));
        model.addStroke(line(60, 120, 100, 190));
        model.addStroke(line(160, 120, 200, 190));
        return model;
    }

    @Test
    public void blocksSplitAtWordGaps() {
        HwStrokesModel model = twoWords();
        List<HwStroke> strokes = model.getHwStrokes().getStrokes();

        // With spacing 0.4, the 20-wide gap stays inside a word and the 60-wide gap splits, so the
        // blocks hold orders {0, 1} and {2}.
        List<StrokeBlock> words = model.getStrokeBlocks(0.4f);
        assertEquals(2, words.size());
        assertArrayEquals(new long[] {strokes.get(0).strokeOrder(), strokes.get(1).strokeOrder()}, words.get(0).strokeOrders);
        assertArrayEquals(new long[] {strokes.get(2).strokeOrder()}, words.get(1).strokeOrders);

        // with no word spacing every gap splits
        List<HwStrokes> groups = model.diviedeStrokesListForKakinagashi(0);
        assertEquals(3, groups.size());
        assertEquals(100f, groups.get(0).topLine(), 0);
    }

    @Test
    public void boundsHoldLevelUprightAndOnePointStrokes() {
        HwStrokes strokes = new HwStrokes();
        strokes.addStroke(line(10, 50, 40, 50));
        strokes.addStroke(line(60, 20, 60, 80));
        HwStroke dot = new HwStroke(StrokeStyle.standartStyle(StrokeConstants.DEFAULT_STROKE_COLOR, 5f, null));
        dot.setPoints(new ArrayList<PointF>(Arrays.asList(new PointF(0, 90))));
        strokes.addStroke(dot);
        // The union is left 0 from the dot, top 20 from the upright, right 60 from the upright and
        // bottom 90 from the dot. A level line, an upright line and a one-point stroke all count,
        // though each has zero height or width.
        assertEquals(new RectF(0, 20, 60, 90), strokes.innerBounds());
    }

    @Test
    public void deletionsNotifyListeners() {
        HwStrokesModel model = twoWords();
        Recorder recorder = new Recorder();
        model.addListener(recorder);
        long before = model.getLastStrokeRelatedActionTime();

        HwStroke newest = model.getHwStrokes().getStroke(2);
        // Removes index 2, the newest stroke, and logs "+0-1".
        model.deleteLastStroke(false, false);
        assertEquals(2, model.getHwStrokes().strokeCount());
        assertTrue(model.getHwStrokes().getStrokeByStrokeOrder(newest.strokeOrder()) == null);
        assertTrue(model.getLastStrokeRelatedActionTime() > before);

        model.addStroke(line(160, 120, 200, 190));
        // The re-added stroke logs "+1-0", and deleting the last block removes just that one
        // stroke ("+0-1").
        model.deleteLastStrokeBlock(model.getStrokeBlocks(0.4f), false);
        assertEquals(2, model.getHwStrokes().strokeCount());

        model.clear();
        // The first clear removes the two strokes left ("+0-2"). The second clear, on an empty
        // model, still notifies with "+0-0".
        model.clear();
        assertEquals(Arrays.asList("+0-1", "+1-0", "+0-1", "+0-2", "+0-0"), recorder.events);
    }

    @Test
    public void sevenNotesStrokesRoundTripThroughParcel() {
        HwStrokes strokes = new HwStrokes();
        strokes.setGuidelinesWithTop(10, 90);
        strokes.addStroke(line(StrokeStyle.standartStyle(StrokeConstants.LINECOLOR_RED, 3f, null), 0, 0, 30, 40));
        strokes.addStroke(line(new StrokeStyle(StrokeStyle.PEN_TYPE_LINE,
                StrokeStyle.standartStyle(StrokeConstants.LINECOLOR_BLUE, 7f, null).getPenStyle()), 50, 5, 20, 80));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(StrokeUtil.convertStrokesTo7note(strokes), 0);
        // The read position must be rewound to 0 before reading back what was written.
        parcel.setDataPosition(0);
        HwStrokes back = StrokeUtil.convertStrokesFrom7notes(
                parcel.readParcelable(MMJHandwriteStrokes.class.getClassLoader()));

        assertSameStrokes(strokes, back);
        // The second stroke's line pen type and width 7 survive the round trip, which
        // assertSameStrokes does not check.
        assertEquals(StrokeStyle.PEN_TYPE_LINE, back.getStroke(1).getStrokeStyle().getPenType());
        assertEquals(7f, back.getStroke(1).getStrokeStyle().getWidth(), 0);
    }

    @Test
    public void noteAnytimeStrokesRoundTripThroughParcel() {
        NtPenStyle brush = new NtPenStyle();
        brush.setType("calligraphy");
        brush.setLineColor(StrokeConstants.LINECOLOR_GREEN);
        brush.setLineWidth(5f);
        brush.setPenAngle(45f);
        brush.setPenRate(2f);
        HwStrokes first = new HwStrokes();
        first.setGuidelinesWithTop(0, 100);
        first.addStroke(line(new StrokeStyle(brush), 0, 0, 30, 40));
        first.addStroke(line(5, 50, 35, 60));
        HwStrokes second = new HwStrokes();
        second.setGuidelinesWithTop(0, 100);
        second.addStroke(line(70, 10, 90, 90));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new StrokesAndStyles(3, StrokeUtil.convertStrokesListToNA(Arrays.asList(first, second))), 0);
        parcel.setDataPosition(0);
        StrokesAndStyles read = parcel.readParcelable(StrokesAndStyles.class.getClassLoader());
        List<HwStrokes> back = StrokeUtil.convertStrokesListFromNA(read.getStrokesList());

        assertEquals(2, back.size());
        assertSameStrokes(first, back.get(0));
        assertSameStrokes(second, back.get(1));
        // The brush's calligraphy type, angle 45 and rate 2 survive the conversion.
        StrokeStyle style = back.get(0).getStroke(0).getStrokeStyle();
        assertEquals(StrokeStyle.PEN_TYPE_CALLIGRAPHY, style.getPenType());
        NtPenStyle pen = style.getPenStyle();
        assertEquals("calligraphy", pen.getType());
        assertEquals(45f, pen.getPenAngle(), 0);
        assertEquals(2f, pen.getPenRate(), 0);
    }

    /**
     * Width is not compared here, so tests that need it check it separately.
     */
    private static void assertSameStrokes(HwStrokes expected, HwStrokes actual) {
        assertEquals(expected.topLine(), actual.topLine(), 0);
        assertEquals(expected.baseLine(), actual.baseLine(), 0);
        assertEquals(expected.strokeCount(), actual.strokeCount());
        for (int i = 0; i < expected.strokeCount(); i++) {
            HwStroke e = expected.getStroke(i);
            HwStroke a = actual.getStroke(i);
            assertEquals(e.points(), a.points());
            assertEquals(e.getStrokeStyle().getColor(), a.getStrokeStyle().getColor());
            assertEquals(e.getStrokeStyle().getPenType(), a.getStrokeStyle().getPenType());
        }
    }
}
