package com.zenvitec.mazecapi;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenvitec.nt.share.NtPenStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Strokes exchanged with client apps (NoteAnytime): groups of strokes, each group with its guide
 * lines and each stroke with its pen style, and the API version of the client.
 */
public class StrokesAndStyles implements Parcelable {

    /** One stroke: its pen style and its points as x, y pairs in writing order. */
    public static class Stroke {
        public NtPenStyle style;
        public float[] points;
    }

    /** A group of strokes (a character or a word) with its guide lines. */
    public static class Strokes {
        public float topLine;
        public float baseLine;
        public final ArrayList<Stroke> strokes = new ArrayList<Stroke>();
    }

    private static final int DEFAULT_VERSION = 1;

    private final int mVersion;
    private final List<Strokes> mStrokesList;

    public StrokesAndStyles(List<Strokes> strokesList) {
        this(DEFAULT_VERSION, strokesList);
    }

    public StrokesAndStyles(int version, List<Strokes> strokesList) {
        mVersion = version;
        mStrokesList = strokesList;
    }

    private StrokesAndStyles(Parcel in) {
        mVersion = in.readInt();
        int n = in.readInt();
        mStrokesList = new ArrayList<Strokes>(n);
        for (int i = 0; i < n; i++) {
            Strokes group = new Strokes();
            group.topLine = in.readFloat();
            group.baseLine = in.readFloat();
            for (int j = 0, m = in.readInt(); j < m; j++) {
                Stroke s = new Stroke();
                s.style = NtPenStyle.CREATOR.createFromParcel(in);
                s.points = in.createFloatArray();
                group.strokes.add(s);
            }
            mStrokesList.add(group);
        }
    }

    public List<Strokes> getStrokesList() {
        return mStrokesList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mVersion);
        dest.writeInt(mStrokesList.size());
        for (Strokes group : mStrokesList) {
            dest.writeFloat(group.topLine);
            dest.writeFloat(group.baseLine);
            dest.writeInt(group.strokes.size());
            for (Stroke s : group.strokes) {
                s.style.writeToParcel(dest, flags);
                dest.writeFloatArray(s.points);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StrokesAndStyles> CREATOR = new Creator<StrokesAndStyles>() {
        @Override
        public StrokesAndStyles createFromParcel(Parcel source) {
            return new StrokesAndStyles(source);
        }

        @Override
        public StrokesAndStyles[] newArray(int size) {
            return new StrokesAndStyles[size];
        }
    };
}
