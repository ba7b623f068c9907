/*
 * Converts between the app's HwStrokes and two exchange forms, each a set of strokes with a top
 * and base line, building new result objects. Each stroke's points are flattened by toArray into
 * an interleaved x, y float array and rebuilt by toPoints. The 7notes form keeps only colour,
 * width and pen type per stroke, so the way back builds a solid standard pen from those and keeps
 * the stored pen type. The NoteAnytime form keeps a whole pen style, and the way back derives the
 * pen type from that style's type name.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.PointF;

import com.sevenknowledge.common.stroke.MMJHandwriteStrokes;
import com.zenvitec.mazecapi.StrokesAndStyles;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts strokes to and from the formats the client apps exchange: 7notes' MMJHandwriteStrokes
 * and NoteAnytime's StrokesAndStyles. Points, writing order, guide lines and styles are kept.
 */
public class StrokeUtil {

    public static MMJHandwriteStrokes convertStrokesTo7note(HwStrokes strokes) {
        MMJHandwriteStrokes dst = new MMJHandwriteStrokes();
        dst.topLine = strokes.topLine();
        dst.baseLine = strokes.baseLine();
        for (HwStroke stroke : strokes.getStrokes()) {
            MMJHandwriteStrokes.Stroke s = new MMJHandwriteStrokes.Stroke();
            StrokeStyle style = stroke.getStrokeStyle();
            s.color = style.getColor();
            s.width = style.getWidth();
            s.penType = style.getPenType();
            // Points become [x0, y0, x1, y1, ...]; a stroke of three points gives six floats.
            s.points = toArray(stroke.points());
            dst.strokes.add(s);
        }
        return dst;
    }

    public static HwStrokes convertStrokesFrom7notes(MMJHandwriteStrokes src) {
        HwStrokes strokes = new HwStrokes();
        strokes.setGuidelinesWithTop(src.topLine, src.baseLine);
        for (MMJHandwriteStrokes.Stroke s : src.strokes) {
            StrokeStyle standard = StrokeStyle.standartStyle(s.color, s.width, null);
            // The stored pen type replaces the standard type that standartStyle gives, so a stroke
            // sent as PEN_TYPE_LINE comes back as PEN_TYPE_LINE while its style is a plain
            // standard pen.
            HwStroke stroke = new HwStroke(new StrokeStyle(s.penType, standard.getPenStyle()));
            stroke.setPoints(toPoints(s.points));
            strokes.addStroke(stroke);
        }
        return strokes;
    }

    public static List<StrokesAndStyles.Strokes> convertStrokesListToNA(List<HwStrokes> strokesList) {
        List<StrokesAndStyles.Strokes> dst = new ArrayList<StrokesAndStyles.Strokes>(strokesList.size());
        for (HwStrokes strokes : strokesList) {
            StrokesAndStyles.Strokes group = new StrokesAndStyles.Strokes();
            group.topLine = strokes.topLine();
            group.baseLine = strokes.baseLine();
            for (HwStroke stroke : strokes.getStrokes()) {
                StrokesAndStyles.Stroke s = new StrokesAndStyles.Stroke();
                // getPenStyle returns a copy, so the exchanged stroke and the HwStroke do not
                // share one NtPenStyle.
                s.style = stroke.getStrokeStyle().getPenStyle();
                s.points = toArray(stroke.points());
                group.strokes.add(s);
            }
            dst.add(group);
        }
        return dst;
    }

    public static List<HwStrokes> convertStrokesListFromNA(List<StrokesAndStyles.Strokes> src) {
        List<HwStrokes> dst = new ArrayList<HwStrokes>(src.size());
        for (StrokesAndStyles.Strokes group : src) {
            HwStrokes strokes = new HwStrokes();
            strokes.setGuidelinesWithTop(group.topLine, group.baseLine);
            for (StrokesAndStyles.Stroke s : group.strokes) {
                // The pen type comes from the style's type: null or standard gives 0, calligraphy
                // 2, fountainpen 3 and any other 4, so PEN_TYPE_LINE never arises here.
                HwStroke stroke = new HwStroke(new StrokeStyle(s.style));
                stroke.setPoints(toPoints(s.points));
                strokes.addStroke(stroke);
            }
            dst.add(strokes);
        }
        return dst;
    }

    private static float[] toArray(List<PointF> points) {
        float[] a = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            a[2 * i] = points.get(i).x;
            a[2 * i + 1] = points.get(i).y;
        }
        return a;
    }

    private static ArrayList<PointF> toPoints(float[] a) {
        ArrayList<PointF> points = new ArrayList<PointF>(a.length / 2);
        // The i + 1 < a.length test drops an unpaired last value: five floats give two points, and
        // an empty array gives an empty list.
        for (int i = 0; i + 1 < a.length; i += 2) {
            points.add(new PointF(a[i], a[i + 1]));
        }
        return points;
    }
}
