package com.zenvitec.mazec.stroke;

import com.zenvitec.nt.share.NtPenStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * The style one stroke was written with: the pen style and the pen type that tells which clients
 * can take the stroke.
 */
public class StrokeStyle {
    /** A pen style that NoteAnytime's standard pen and 7notes both draw. */
    public static final int PEN_TYPE_STANDARD = 0;
    /** The line colour and width pen used for every client but NoteAnytime. */
    public static final int PEN_TYPE_LINE = 1;
    public static final int PEN_TYPE_CALLIGRAPHY = 2;
    public static final int PEN_TYPE_FOUNTAIN = 3;
    /** Every other NoteAnytime pen (marker, crayon, shape pens...). */
    public static final int PEN_TYPE_OTHER = 4;

    private final int mPenType;
    private final NtPenStyle mPenStyle;

    public StrokeStyle(int penType, NtPenStyle penStyle) {
        mPenType = penType;
        mPenStyle = new NtPenStyle(penStyle);
    }

    /**
     * A style for a NoteAnytime pen; the pen type follows the pen style's type.
     */
    public StrokeStyle(NtPenStyle penStyle) {
        this(penTypeOf(penStyle.getType()), penStyle);
    }

    /**
     * A standard pen of the given colour, width and dash (null for a solid line).
     */
    public static StrokeStyle standartStyle(int color, float width, List<Float> lineDash) {
        NtPenStyle style = new NtPenStyle();
        style.setType("standard");
        style.setLineColor(color);
        style.setLineWidth(width);
        if (lineDash != null) style.setLineDash(new ArrayList<Float>(lineDash));
        return new StrokeStyle(PEN_TYPE_STANDARD, style);
    }

    private static int penTypeOf(String type) {
        if (type == null || "standard".equals(type)) return PEN_TYPE_STANDARD;
        if ("calligraphy".equals(type)) return PEN_TYPE_CALLIGRAPHY;
        if ("fountainpen".equals(type)) return PEN_TYPE_FOUNTAIN;
        return PEN_TYPE_OTHER;
    }

    public int getPenType() {
        return mPenType;
    }

    /**
     * A copy of the pen style.
     */
    public NtPenStyle getPenStyle() {
        return new NtPenStyle(mPenStyle);
    }

    public int getColor() {
        return mPenStyle.getLineColor();
    }

    public float getWidth() {
        return mPenStyle.getLineWidth();
    }
}
