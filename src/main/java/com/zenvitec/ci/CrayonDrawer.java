/*
 * Stamps crayon texture images along a stroke held in interpolator.bezierPoints, a chain of
 * quadratic Bezier segments whose end points sit at even indexes and control points at odd ones.
 * updateDistances accumulates arc length at each end point starting from topDist, point maps an
 * arc length back to a position, and stamps fall every crayon.step * magnify along that length,
 * cached in points. setupCrayon must run before drawing; setCrayonStrokeRecord sets seriesStart
 * and topDist, which choose the image sequence and the starting offset. draw(Canvas) stamps every
 * position up to the current end and then adds one extra stamp at the stroke's last point.
 */
package com.zenvitec.ci;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class CrayonDrawer
{
    Crayon crayon;
    public Q2bInterpolator interpolator;
    /**
     * Entry k is the arc length at bezierPoints index 2k; entry 0 is topDist.
     */
    List<Double> distances = new ArrayList<Double>(); // array of distance from starting point
    int seriesStart;
    /**
     * Random image indexes, seriesLength * seriesPattern entries, grouped into seriesPattern
     * blocks of seriesLength.
     */
    List<Integer> series = new ArrayList<Integer>();
    float magnify;
    double topDist;
    /**
     * Cache of stamp positions; index 0 holds stamp number firstBitmapNo().
     */
    List<PointF> points = new ArrayList<PointF>();
    int seriesPattern = 16;

    /**
     * Must be called whenever the curve changes anywhere other than at its end, since both caches
     * are only ever extended.
     */
    public void reset()
    {
        distances.clear();
        points.clear();
    }

    public void setupCrayon(Crayon crayon, float magnify)
    {
        this.crayon = crayon;
        RandomGenerator r = new RandomGenerator();
        series = new ArrayList<Integer>();
        for (int i = 0; i < this.crayon.seriesLength * seriesPattern; i++)
            series.add(r.nextInt(this.crayon.variations));
        this.magnify = magnify;
        reset();
    }

    // distance of bezier whose control point is pc
    static double bezierDistMain(PointF pa, PointF pc, PointF pb)
    {
        double ax = pa.x, ay = pa.y;
        double bx = pb.x, by = pb.y;
        double cx = pc.x, cy = pc.y;
        {
            double Ax0 = ax - 2 * cx + bx;
            double Ay0 = ay - 2 * cy + by;
            double Bx0 = 2 * cx - 2 * ax;
            double By0 = 2 * cy - 2 * ay;
            double A0 = 4 * (Ax0 * Ax0 + Ay0 * Ay0);
            double B0 = 4 * (Ax0 * Bx0 + Ay0 * By0);
            double C0 = Bx0 * Bx0 + By0 * By0;
            double sABC2 = Math.sqrt(A0 + B0 + C0) * 2;
            double sA = Math.sqrt(A0);
            double A32 = A0 * 2 * sA;
            double sC2 = Math.sqrt(C0) * 2;
            double BA = B0 / sA;
            double f;
            f = (A32 * sABC2
                    + sA * B0 * (sABC2 - sC2)
                    + (C0 * 4 * A0 - B0 * B0) * Math.log((sA * 2 + BA + sABC2) / (BA + sC2)))
                    / (A32 * 4);
            if (Double.isInfinite(f) || Double.isNaN(f)) {
                f = CI.dist(new PointF((float) ax, (float) ay), new PointF((float) bx, (float) by));
            }
            return f;
        }
    }

    static boolean isNear(double a, double b)
    {
        return Math.abs(a - b) < 0.01;
    }

    // distance between t0 to t1 in bezier curve
    static double bezierDist(PointF pa, PointF pc, PointF pb, double t0, double t1)
    {
        PointF p0, pc0, p1, pc1, p2;
        p0 = CI.im(pa, pc, (float)t0);
        pc0 = CI.im(pc, pb, (float)t0);
        p1 = CI.im(p0, pc0, (float)t0);
        double ct = (t1 - t0) / (1 - t0);
        pc1 = CI.im(p1, pc0, (float)ct);
        p2 = CI.im(pc1, CI.im(pc0, pb, (float)ct), (float)ct);
        if (isNear(p1.x, p2.x) && isNear(p1.y, p2.y)) {
            return CI.dist(p1, pc1);
        } else {
            return bezierDistMain(p1, pc1, p2);
        }
    }

    // update bezier distances from the top
    void updateDistances()
    {
        // Number of end points, e.g. 5 bezier points give 3 and 4 give 2.
        int n = (interpolator.bezierPoints.size() + 1) / 2;
        // Only new end points are measured, relying on bezierPoints growing only at its end.
        while (distances.size() < n) {
            int d = distances.size();
            double dist;
            if (d == 0)
                dist = topDist;
            else {
                dist = distances.get(d - 1);
                dist += bezierDist(interpolator.bezierPoints.get(d * 2 - 2), interpolator.bezierPoints.get(d * 2 - 1), interpolator.bezierPoints.get(d * 2), 0.0, 1.0);
            }
            distances.add(dist);
        }
    }

    // array index of the distance
    int bsearch(float dist)
    {
        int n = distances.size();
        int s = 0, e = n;
        do {
            int m = (s + e) / 2;
            if (m == n)
                return m - 1;
            if (distances.get(m) == dist)
                return m;
            if (distances.get(m) > dist)
                e = m - 1;
            else
                s = m + 1;
        } while (s <= e);
        return e;
    }

    // distance to bezier index (fraction part in [0, 1])
    double dmtobm(float dist)
    {
        int i = bsearch(dist);
        if (i == distances.size() - 1)
            return i;
        else
            return i + (dist - distances.get(i)) / (distances.get(i + 1) - distances.get(i));
    }

    // point on the curve at dist
    PointF point(float dist)
    {
        if (dist == 0.0) {
            PointF p = interpolator.bezierPoints.get(0);
            return new PointF(p.x, p.y);
        }
        double m = dmtobm(dist);
        int i = (int)m;
        m -= i;
        // The last end point has no following segment, so the previous segment is evaluated at t =
        // 1, which is that end point.
        if (i == distances.size() - 1) {
            // special handling for last point
            i--;
            m = 1.0;
        }
        PointF p1 = interpolator.bezierPoints.get(i * 2);
        PointF pc = interpolator.bezierPoints.get(i * 2 + 1);
        PointF p2 = interpolator.bezierPoints.get(i * 2 + 2);
        // Two rounds of linear interpolation at m give the point on the quadratic curve.
        double x0 = p1.x + m * (pc.x - p1.x);
        double y0 = p1.y + m * (pc.y - p1.y);
        double x1 = pc.x + m * (p2.x - pc.x);
        double y1 = pc.y + m * (p2.y - pc.y);
        return new PointF((float)(x0 + m * (x1 - x0)), (float)(y0 + m * (y1 - y0)));
    }

    // the first bitmap no.
    int firstBitmapNo()
    {
        // The first stamp number at or beyond topDist, e.g. topDist 25 with spacing 10 gives 3;
        // topDist 20 also gives 3.
        if (distances.isEmpty())
            return 0;
        if (distances.get(0) == 0.0)
            return 0;
        return (int)(distances.get(0) / (crayon.step * magnify)) + 1;
    }

    PointF pointFromNo(int no)
    {
        int f = firstBitmapNo();
        no -= f;
        // Stamps are computed in order, so asking for a far stamp also fills every stamp before
        // it.
        while (points.size() <= no)
            points.add(point((points.size() + f) * crayon.step * magnify));
        return points.get(no);
    }

    // update distances and array of point, returns last point no
    public int update()
    {
        updateDistances();
        if (distances.size() == 0)
            return 0;
        // One past the highest stamp number, e.g. a length of 45 with spacing 10 gives 5, for
        // stamps at 0 through 40.
        return (int)(distances.get(distances.size() - 1) / (crayon.step * magnify)) + 1;
    }

    // image rectangle with no.
    public Rect imageRect(int no)
    {
        PointF p = pointFromNo(no);
        // Half the scaled stamp size plus a 10 px margin on each side.
        float clip = 10 + crayon.penWidth *  magnify / 2.0f;
        return new Rect((int)(p.x - clip), (int)(p.y - clip), (int)(p.x + clip), (int)(p.y + clip));
    }

    // image rectangle of last point
    public Rect lastImageRect()
    {
        PointF p = interpolator.bezierPoints.get(interpolator.bezierPoints.size() - 1);
        float clip = 10 + crayon.penWidth *  magnify / 2.0f;
        return new Rect((int)(p.x - clip), (int)(p.y - clip), (int)(p.x + clip), (int)(p.y + clip));
    }


    public void draw(Canvas ctx, int no)
    {
        PointF p = pointFromNo(no);
        // Position within the block plus a block offset, e.g. seriesLength 20 and seriesStart 37
        // give block 5 and offset 100, so stamp 43 reads series entry 103.
        int i = no % crayon.seriesLength + (seriesStart % seriesPattern) * crayon.seriesLength;
        Bitmap b = crayon.images.get(series.get(i));
        double s = crayon.penWidth * magnify;
        Rect r2 = new Rect(0, 0, crayon.penWidth, crayon.penWidth);
        double left = p.x - s / 2;
        double right = p.x + s / 2;
        double top = p.y - s / 2;
        double bottom = p.y + s / 2;
        // The whole texture is scaled into a square of side penWidth * magnify centered on the
        // stamp point.
        ctx.drawBitmap(b, r2, new Rect((int)left, (int)top, (int)right, (int)bottom), null);
    }

    // draw last 2 points when only 1 point available
    public void drawAlt(Canvas ctx)
    {
        // Brush crayons get no extra stamps when only one position exists.
        if (crayon.seriesLength == 1)
            return;

        // stamp the first point with the next two images of the series
        PointF p = pointFromNo(0);
        double s = crayon.penWidth * magnify;
        Rect r2 = new Rect(0, 0, crayon.penWidth, crayon.penWidth);
        double left = p.x - s / 2;
        double right = p.x + s / 2;
        double top = p.y - s / 2;
        double bottom = p.y + s / 2;
        Rect r3 = new Rect((int)left, (int)top, (int)right, (int)bottom);

        for (int i = 1; i <= 2; i++) {
            int i1 = i + (seriesStart % seriesPattern) * crayon.seriesLength;
            Bitmap b = crayon.images.get(series.get(i1));
            ctx.drawBitmap(b, r2, r3, null);
        }
    }

    // draw last 1 point when more than 1 points available
    public void drawLast(Canvas ctx)
    {
        // Uses the image number after the last cached stamp and places it on the final bezier
        // point.
        int i = ((points.size() + firstBitmapNo()) % crayon.seriesLength) + (seriesStart % seriesPattern) * crayon.seriesLength;
        Bitmap b = crayon.images.get(series.get(i));
        double s = crayon.penWidth * magnify;
        Rect r2 = new Rect(0, 0, crayon.penWidth, crayon.penWidth);
        PointF p = interpolator.bezierPoints.get(interpolator.bezierPoints.size() - 1);
        double left = p.x - s / 2;
        double right = p.x + s / 2;
        double top = p.y - s / 2;
        double bottom = p.y + s / 2;
        Rect r3 = new Rect((int)left, (int)top, (int)right, (int)bottom);
        ctx.drawBitmap(b, r2, r3, null);
    }


    public void draw(Canvas ctx)
    {
        int i = firstBitmapNo();
        int p = update();
        for (; i < p; i++)
            draw(ctx, i);
        // With one stamp position, drawAlt adds two more images there; otherwise drawLast stamps
        // the stroke's end.
        if (p == 1)
            drawAlt(ctx);
        else
            drawLast(ctx);
    }

    // make a new stroke record
    public String createCrayonStrokeRecord()
    {
        // Record format C0,seriesStart,topDist, with seriesStart from the clock modulo 128 and
        // topDist 0.
        long seriesStart = System.currentTimeMillis() % 128;
        return "C0," + seriesStart + "," + 0;
    }

    // set state from stroke record
    public void setCrayonStrokeRecord(String record)
    {
        if (record == null) {
            seriesStart = 0;
            topDist = 0;
            return;
        }
        // Needs at least three comma-separated fields; a missing field or a malformed number
        // throws.
        String[] a = record.split(",");
        seriesStart = Integer.parseInt(a[1]);
        topDist = Double.parseDouble(a[2]);
    }

}
