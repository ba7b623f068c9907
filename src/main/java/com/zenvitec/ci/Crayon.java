/*
 * Builds a set of square textures, penWidth pixels on a side, by scattering antialiased circles
 * inside a disc in two layers: a colored layer and a ground layer, each with its own point size,
 * count and colors. A point's opacity shifts from alpha at the center toward edgeAlpha at the rim.
 * The public parameters must be set before setup runs; setup fills images, and paint exists only
 * while it runs, so createImage and drawPoints cannot be called afterward. equals compares the
 * parameters so that an instance with identical images can be reused, and bitmapSize estimates
 * memory use.
 */
package com.zenvitec.ci;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class Crayon
{
    // 内部パラメータ.
    public float pointSize;
    /**
     * Multiplies pointSize and pointSize2 for the images being made; setup sets it to 1 for
     * regular textures and to a shrinking value for each brush group.
     */
    float pointSizeFactor;
    public float coreRadiusRate;
    public int pointsParStump;
    /**
     * Zero selects uniform placement over the square; otherwise it scales the Gaussian spread
     * relative to penWidth.
     */
    float gaussianDelta;

    public float pointSize2;
    public float coreRadiusRate2;
    float gaussianDelta2;


    // このクラスのインスタンスを特定するパラメータ
    public float step;			// distance between stamped images
    public int variations; // number of texture image variation
    public int seriesLength;	// 1 for brush texture, 20 for regular texture

    public int penWidth;		// pen width
    public int red;			// brightly red, 0..255
    public int green;			// brightly green, 0..255
    public int blue;			// brightly blue, 0..255
    public int alpha;			// opacity of colored points
    public int edgeAlpha;			// opacity of edge points

    public int pointsParStump2;		// ground point number
    public int red2;					// ground red
    public int green2;					// ground green
    public int blue2;					// ground blue
    public int alpha2;				// ground opacity
    public int edgeAlpha2;			// edge opacity

    RandomGenerator random;		// random number generator for variations
    static final int BRUSH_SERIES_LENGTH = 15; // series length for brush texture


    Paint paint;
    List<Bitmap> images;

    void drawPoint(Canvas c, float x, float y, float diameter)
    {
        c.drawCircle(x, y, diameter / 2, paint);
    }

    /**
     * Scales random.nextGaussian() by penWidth * gaussianDelta / 2 and shifts it to penWidth / 2,
     * which is integer division, so an 11 px pen centers on 5.
     */
    float gaussianCoord(float gaussianDelta)
    {
	    return (random.nextGaussian() * penWidth * gaussianDelta / 2 + penWidth / 2);
    }

    /**
     * Layer 1 uses the colored parameters and layer 2 the ground parameters; each tries n random
     * positions and stamps only those inside the core disc.
     */
    void drawPoints(Canvas c, int layer)
    {
        int n;
        float cr;
        float ps;
        float gd;
        if (layer == 1) {
            n = pointsParStump;
            cr = coreRadiusRate;
            ps = pointSize * pointSizeFactor;
            gd = gaussianDelta;
        } else {
            n = pointsParStump2;
            cr = coreRadiusRate2;
            ps = pointSize2 * pointSizeFactor;
            gd = gaussianDelta2;
        }

        for (int i = 0; i < n; i++) {
            float x, y;
            if (gd != 0) {
                x = gaussianCoord(gd);
                y = gaussianCoord(gd);
            } else {
                x = penWidth * random.nextFloat();
                y = penWidth * random.nextFloat();
            }
            float distance = (float)Math.sqrt((x - penWidth / 2) * (x - penWidth / 2) + (y - penWidth / 2) * (y - penWidth / 2));
            // Normalizes by the core radius penWidth * cr / 2, e.g. penWidth 10 and cr 0.95 give
            // 4.75, so a point 2.375 from center has rate 0.5.
            float distanceRate = distance / (penWidth * cr / 2);
            // Positions outside the core disc are dropped, so fewer than n circles may be drawn.
            if (distanceRate > 1)
                continue;
            float r, g, b, a;
            if (layer == 1) {
                r = red;
                g = green;
                b = blue;
                // Linear blend from center to rim, e.g. alpha 255, edgeAlpha 55, rate 0.5 gives
                // 155.
                a = alpha + (edgeAlpha - alpha) * distanceRate;
            } else {
                r = red2;
                g = green2;
                b = blue2;
                a = alpha2 + (edgeAlpha2 - alpha2) * distanceRate;
            }
            paint.setARGB((int)a, (int)r, (int)g, (int)b);
            drawPoint(c, x, y, ps);
        }
    }


    /**
     * Layer 2 is painted after layer 1, so ground points cover colored ones where they overlap.
     */
    Bitmap createImage()
    {
        Bitmap bm = Bitmap.createBitmap(penWidth, penWidth, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        drawPoints(c, 1);
        drawPoints(c, 2);
        return bm;
    }

    // make texture images; paint is only needed while drawing them.
    public void setup()
    {
        paint = new Paint();
        paint.setAntiAlias(true);

        images = new ArrayList<Bitmap>();
        if (seriesLength == 1) {
            // brush texture
            for (int i = 0; i < BRUSH_SERIES_LENGTH; i++) {
                // Each brush group gets a new generator; every image in the group draws from it in
                // turn.
                random = new RandomGenerator();
                // Shrinks from 1 at i = 0 to 1 - 14/15, about 0.067, at i = 14, so later groups
                // hold smaller points; 15 groups of variations images are stored in order.
                pointSizeFactor = (float)(1 - i * (1.0 / BRUSH_SERIES_LENGTH));
                for (int j = 0; j < variations; j++) {
                    Bitmap bm = createImage();
                    images.add(bm);
                }
            }
        } else {
            // regular texture
            pointSizeFactor = 1;
            random = new RandomGenerator();
            for (int i = 0; i < variations; i++) {
                Bitmap bm = createImage();
                images.add(bm);
            }
        }
        // The textures are finished, so the paint is released and later drawing calls would have
        // no paint.
        paint = null;
    }

	/**
	 * Compares every parameter that shapes the images; pointSizeFactor, random, paint and images
	 * are left out because setup derives them.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Crayon))
			return false;
		Crayon c = (Crayon)o;
		if (penWidth != c.penWidth) return false;
		if (step != c.step) return false;
		if (variations != c.variations) return false;
		if (seriesLength != c.seriesLength) return false;
		if (pointsParStump != c.pointsParStump) return false;
		if (pointSize != c.pointSize) return false;
		if (coreRadiusRate != c.coreRadiusRate) return false;
		if (red != c.red) return false;
		if (green != c.green) return false;
		if (blue != c.blue) return false;
		if (alpha != c.alpha) return false;
		if (edgeAlpha != c.edgeAlpha) return false;

		if (pointsParStump2 != c.pointsParStump2) return false;
		if (pointSize2 != c.pointSize2) return false;
		if (coreRadiusRate2 != c.coreRadiusRate2) return false;
		if (red2 != c.red2) return false;
		if (green2 != c.green2) return false;
		if (blue2 != c.blue2) return false;
		if (alpha2 != c.alpha2) return false;
		if (edgeAlpha2 != c.edgeAlpha2) return false;

		if (gaussianDelta != c.gaussianDelta) return false;
		if (gaussianDelta2 != c.gaussianDelta2) return false;

		return true;
	}

    public int bitmapSize()
    {
        // Counts 4 bytes per ARGB_8888 pixel, e.g. 32 images of 10 by 10 give 12800.
        return images.size() * 4 * penWidth * penWidth;
    }

}
