/*
 * Stand-in for the 7notes client's stroke class. The class belongs to that other app and can't be
 * had here; this replacement carries only what the keyboard reads and writes (guide lines and,
 * per stroke, colour, width, pen type and points), with its own parcel layout.
 */
package com.sevenknowledge.common.stroke;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class MMJHandwriteStrokes implements Parcelable {

    public static class Stroke {
        public int color;
        public float width;
        public int penType;
        /** x, y pairs in writing order. */
        public float[] points;
    }

    public float topLine;
    public float baseLine;
    public final ArrayList<Stroke> strokes = new ArrayList<Stroke>();

    public MMJHandwriteStrokes() {
    }

    private MMJHandwriteStrokes(Parcel in) {
        topLine = in.readFloat();
        baseLine = in.readFloat();
        for (int i = 0, n = in.readInt(); i < n; i++) {
            Stroke s = new Stroke();
            s.color = in.readInt();
            s.width = in.readFloat();
            s.penType = in.readInt();
            s.points = in.createFloatArray();
            strokes.add(s);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(topLine);
        dest.writeFloat(baseLine);
        dest.writeInt(strokes.size());
        for (Stroke s : strokes) {
            dest.writeInt(s.color);
            dest.writeFloat(s.width);
            dest.writeInt(s.penType);
            dest.writeFloatArray(s.points);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MMJHandwriteStrokes> CREATOR = new Creator<MMJHandwriteStrokes>() {
        @Override
        public MMJHandwriteStrokes createFromParcel(Parcel source) {
            return new MMJHandwriteStrokes(source);
        }

        @Override
        public MMJHandwriteStrokes[] newArray(int size) {
            return new MMJHandwriteStrokes[size];
        }
    };
}
