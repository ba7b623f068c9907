/*
 * Names eight palette colours as packed ARGB ints, five of them built with Color.rgb and so fully
 * opaque, and makes the black value itself the default stroke colour rather than a position in the
 * palette.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.Color;

/**
 * Stroke colours offered by the line-colour palette. The values are colours, not positions.
 */
public class StrokeConstants {
    public static final int LINECOLOR_BLACK = Color.BLACK;
    public static final int LINECOLOR_GRAY = Color.GRAY;
    public static final int LINECOLOR_RED = Color.rgb(238, 51, 51);
    public static final int LINECOLOR_BLUE = Color.rgb(34, 85, 221);
    public static final int LINECOLOR_GREEN = Color.rgb(34, 153, 68);
    public static final int LINECOLOR_YELLOW = Color.rgb(238, 204, 0);
    public static final int LINECOLOR_WHITE = Color.WHITE;
    public static final int LINECOLOR_PINK = Color.rgb(255, 136, 187);

    public static final int DEFAULT_STROKE_COLOR = LINECOLOR_BLACK;
}
