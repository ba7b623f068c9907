/*
 * Checks that pen previews draw visible ink that differs by pen type, width, angle and alpha.
 * pen() builds a black NtPenStyle, and preview() renders it through PenPreviewUtil at the weight
 * that PenPreviewUtil gives for that pen. inkPixels() counts pixels whose alpha is above 100. The
 * last part draws a half-transparent stroke straight through NtPenPreview and checks that no pixel
 * is more opaque than about half.
 */
package com.zenvitec.mazec.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;

import com.zenvitec.nt.share.NtPenPreview;
import com.zenvitec.nt.share.NtPenStyle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PenPreviewUtilTest {

    static NtPenStyle pen(String type, float width, float angle, float rate) {
        NtPenStyle pen = new NtPenStyle();
        pen.setType(type);
        pen.setLineColor(Color.BLACK);
        pen.setLineWidth(width);
        pen.setPenAngle(angle);
        pen.setPenRate(rate);
        return pen;
    }

    static Bitmap preview(NtPenStyle pen) {
        return PenPreviewUtil.createPenPreview(pen, PenPreviewUtil.getPenPreviewWeight(pen), 40, 2, false);
    }

    static int inkPixels(Bitmap b) {
        int ink = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                // Alpha runs 0 to 255, so only pixels more than about 39% opaque count as ink.
                if (Color.alpha(b.getPixel(x, y)) > 100) ink++;
            }
        }
        return ink;
    }

    @Test
    public void eachPenShowsItsOwnInk() {
        NtPenStyle fountain = pen("fountainpen", 5, 0, 0);
        fountain.setLineAlpha(1f);
        fountain.setBeginRun(0.5f);
        fountain.setBeginStay(1.5f);
        NtPenStyle marker = pen("calligraphy", 10, 45, 2);
        marker.setLineAlpha(0.5f);
        NtPenStyle[] pens = {pen("standard", 5, 0, 0), pen("calligraphy", 1.5f, 45, 2), pen("calligraphy", 5, 45, 2),
                pen("calligraphy", 5, 175, 2), marker, fountain};
        Bitmap standard = preview(pens[0]);
        for (NtPenStyle pen : pens) {
            Bitmap b = preview(pen);
            // Every pen must leave more than 40 ink pixels. The message names the type and angle
            // of the pen that failed.
            assertTrue(pen.getType() + " " + pen.getPenAngle(), inkPixels(b) > 40);
            // Every pen but the first must render differently from the standard pen.
            if (pen != pens[0]) assertFalse(standard.sameAs(b));
        }
        // The only difference between these two calligraphy pens is the angle, 45 against 175.
        assertFalse(preview(pens[2]).sameAs(preview(pens[3])));

        // a half-clear written stroke is drawn once, as the writing panel draws it: no pixel is
        // darker than half
        NtPenStyle clear = pen("standard", 5, 0, 0);
        clear.setLineAlpha(0.5f);
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        List<PointF> points = new ArrayList<PointF>();
        // 40 points with x from 10 to 166 in steps of 4 and y swinging 50 ± 30, so the stroke
        // bends and its segments meet at many joints.
        for (int i = 0; i < 40; i++) points.add(new PointF(10 + i * 4, (float) (50 + 30 * Math.sin(i / 5.0))));
        NtPenPreview.getInstance(false).drawPenPreviewStrokeImage(new Canvas(b), clear, points, null, 200, 100, 5);
        int darkest = 0;
        for (int y = 0; y < b.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) darkest = Math.max(darkest, Color.alpha(b.getPixel(x, y)));
        }
        // Alpha 0.5 gives about 127.5 of 255. Joints blended twice would reach about 191 (0.5 over
        // 0.5 is 0.75), so the limit of 130 leaves room only for rounding.
        assertTrue("alpha " + darkest, darkest > 100 && darkest <= 130);
    }
}
