/*
 * Checks that StrokeCutter cuts a stroke between fractional segment positions so that the piece,
 * once interpolated, lies on the original curve. A sine-shaped point list is reduced by
 * LineReducer. Q2bInterpolator turns both the full stroke and the cut piece into quadratic Bézier
 * chains. A chain of 2n+1 points holds n segments, which CI.bezier evaluates by a parameter from 0
 * to n.
 */
package com.zenvitec.ci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StrokeCutterTest {

    /** An S-shaped stroke written in 300 ms, reduced and interpolated as ink is. */
    private static LineReducer reduced() {
        List<PointF> points = new ArrayList<PointF>();
        List<Long> times = new ArrayList<Long>();
        for (int i = 0; i <= 60; i++) {
            // Builds 61 points: x steps by 4 from 0 to 240, and y is 60·sin(i/10) across 6
            // radians. The times, 5 ms apart, run from 0 to 300 ms.
            points.add(new PointF(i * 4, (float) (60 * Math.sin(i / 10.0))));
            times.add((long) (i * 5));
        }
        LineReducer reducer = new LineReducer();
        reducer.deltaOfInputTime = 0;
        // The output lists are supplied empty before reducePoints fills them.
        reducer.reducedPoints = new ArrayList<PointF>();
        reducer.segmentAttr = new ArrayList<Byte>();
        reducer.penAttr = new ArrayList<Byte>();
        reducer.reducePoints(points, times);
        return reducer;
    }

    private static Q2bInterpolator interpolate(List<PointF> reducedPoints, List<Byte> segmentAttr, List<Byte> penAttr) {
        Q2bInterpolator ip = new Q2bInterpolator();
        ip.reducedPoints = reducedPoints;
        ip.segmentAttr = segmentAttr;
        ip.penAttr = penAttr;
        ip.penAttrArray = new ArrayList<Number>();
        ip.bezierPoints = new ArrayList<PointF>();
        ip.solve();
        return ip;
    }

    private static double distanceToCurve(PointF p, List<PointF> chain) {
        double best = Double.MAX_VALUE;
        int n = (chain.size() - 1) / 2;
        // Samples each segment at 200 steps and keeps the nearest sample. The result is therefore
        // never below the true distance and exceeds it by at most half the gap between
        // neighbouring samples.
        for (int i = 0; i <= n * 200; i++) best = Math.min(best, CI.dist(p, CI.bezier(chain, i / 200f)));
        return best;
    }

    @Test
    public void cutStrokeIsDrawnOverJustThatPartOfTheCurve() {
        LineReducer reducer = reduced();
        Q2bInterpolator original = interpolate(reducer.reducedPoints, reducer.segmentAttr, reducer.penAttr);
        int segments = (original.bezierPoints.size() - 1) / 2;
        // Needs more than six segments so that the cut range, 1.5 to 5.25, lies inside the curve.
        assertTrue(segments > 6);

        StrokeCutter cutter = new StrokeCutter();
        cutter.reducedPoints = reducer.reducedPoints;
        cutter.segmentAttr = reducer.segmentAttr;
        cutter.penAttr = reducer.penAttr;
        // Cuts from halfway through segment 1 to a quarter of the way into segment 5, measured by
        // the original chain's parameter.
        cutter.cut(1.5f, 5.25f);
        Q2bInterpolator cut = interpolate(cutter.cuttedReducedPoints, cutter.cuttedSegmentAttr, cutter.cuttedPenAttr);

        List<PointF> chain = cut.bezierPoints;
        PointF start = CI.bezier(original.bezierPoints, 1.5f);
        PointF end = CI.bezier(original.bezierPoints, 5.25f);
        // Both ends of the cut chain must match the original curve at 1.5 and 5.25 within 0.05.
        assertEquals(start.x, chain.get(0).x, 0.05);
        assertEquals(start.y, chain.get(0).y, 0.05);
        assertEquals(end.x, chain.get(chain.size() - 1).x, 0.05);
        assertEquals(end.y, chain.get(chain.size() - 1).y, 0.05);
        int n = (chain.size() - 1) / 2;
        for (int i = 0; i <= n * 10; i++) {
            // Samples the cut chain ten times per segment, and each sample must lie within 0.5 of
            // the original chain.
            assertTrue(distanceToCurve(CI.bezier(chain, i / 10f), original.bezierPoints) < 0.5);
        }
    }
}
