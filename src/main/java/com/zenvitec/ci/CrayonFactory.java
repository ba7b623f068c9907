/*
 * Turns stroke parameters such as width, two colors, granularity, density and mixingRate into a
 * Crayon, deriving point sizes, point counts and stamp spacing. Built crayons are kept in a list
 * ordered from least to most recently used. create builds a candidate and looks it up with
 * Crayon.equals. A hit is moved to the end and returned; a miss runs setup, is appended, adds its
 * bitmapSize to cacheSize, and the oldest entries are removed until the total fits maxCacheSize.
 */
package com.zenvitec.ci;

import java.util.ArrayList;
import java.util.List;

public class CrayonFactory
{
    // parameters for crayon's stroke
    public float penWidth;
    public int red2;
    public int red;
    public int green2;
    public int green;
    public int blue2;
    public int blue;
    public int alpha2;
    public int alpha;
    public int edgeAlpha2;
    public int edgeAlpha;

    // parameters for crayon's internal config
    public float density;
    public float granularity;
    public float gaussianDelta2;
    public float gaussianDelta;
    public boolean isBrush;

    // parameters for crayon's user config
    public float mixingRate;
    public float granularity2;

    /**
     * Byte limit in bitmapSize units; the default is 4 MiB.
     */
    public int maxCacheSize;
    int cacheSize;
    List<Crayon> cacheList = new ArrayList<Crayon>();

    public CrayonFactory()
    {
        this.penWidth = 10;
        this.red2 = 0;
        this.red = 0;
        this.green2 = 0;
        this.green = 0;
        this.blue2 = 0;
        this.blue = 0;
        this.alpha2 = 255;
        this.alpha = 255;
        this.edgeAlpha2 = 255;
        this.edgeAlpha = 255;
        this.density = 1.0f;
        this.granularity = 0.1f;
        this.gaussianDelta2 = 0.0f;
        this.gaussianDelta = 0.0f;
        this.isBrush = false;
        this.mixingRate = 0.0f;
        this.granularity2 = 0.0f;
        this.maxCacheSize = 4 * 1024 * 1024;
        this.cacheSize = 0;
    }

    double area(double r)
    {
        return r * r * Math.PI;
    }

    public Crayon create()
    {
        Crayon c = new Crayon();
        c.penWidth = (int) this.penWidth;
        c.red = this.red;
        c.green = this.green;
        c.blue = this.blue;
        c.alpha = this.alpha;
        c.edgeAlpha = this.edgeAlpha;
        c.red2 = this.red2;
        c.green2 = this.green2;
        c.blue2 = this.blue2;
        c.alpha2 = this.alpha2;
        c.edgeAlpha2 = this.edgeAlpha2;
        // Point radius is half the pen width times granularity, raised to at least 1; the defaults
        // 10 and 0.1 give 0.5, which becomes 1.
        double g1 = this.penWidth / 2 * this.granularity;
        if (g1 < 1) {
            g1 = 1;
        }
        double g2 = this.penWidth / 2 * this.granularity2;
        if (g2 < 1)
            g2 = 1;
        // Point counts are the ratio of pen area to point area, times density, split by
        // mixingRate: penWidth 20 and g1 2 give 100 / 4 = 25, and mixingRate 0.4 leaves 15 for
        // layer 1.
        double a = area(this.penWidth / 2);
        double ag1 = area(g1);
        double ag2 = area(g2);
        c.pointSize = (float)g1;
        // Evaluates as 1 - (g1 / penWidth) / 2, e.g. g1 2 and penWidth 20 give 0.95.
        c.coreRadiusRate = (float)(1 - g1 / this.penWidth / 2);
        c.pointsParStump = (int)(a / ag1 * this.density * (1.0f - this.mixingRate));
        c.pointSize2 = (float)g2;
        c.coreRadiusRate2 = (float)(1 - g2 / this.penWidth / 2);
        c.pointsParStump2 = (int)(a / ag2 * this.density * this.mixingRate);
        c.variations = 32;
        if (this.isBrush) {
            // Brush spacing is g1 / 4 truncated when g1 exceeds 4, e.g. 10 gives 2, and is 1
            // otherwise.
            if (g1 > 4)
                c.step = (int)(g1 / 4);
            else
                c.step = 1;
            c.seriesLength = 1;
        } else {
            c.step = this.penWidth / 4;
            c.seriesLength = 20;
        }
        c.gaussianDelta = this.gaussianDelta;
        c.gaussianDelta2 = this.gaussianDelta2;
        // if matching crayon exists in cache list, use it, else create new one
        int i = this.cacheList.indexOf(c);
        if (i == -1) {
            c.setup();
            this.cacheList.add(c);
            this.cacheSize += c.bitmapSize();
        } else {
            c = this.cacheList.get(i);
            this.cacheList.remove(i);
            this.cacheList.add(c);
            return c;
        }
        // flush cache if needed
        while (!this.cacheList.isEmpty() && this.cacheSize > this.maxCacheSize) {
            Crayon removed = this.cacheList.remove(0);
            this.cacheSize -= removed.bitmapSize();
        }
        return c;
    }

}
