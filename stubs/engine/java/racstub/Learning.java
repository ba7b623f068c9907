/*
 * Part of the stand-in for the native recognition-and-conversion library (see Rac).
 */
package racstub;

import com.zenvitec.mazec.recognizer.HwRecognitionLearningInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The character forms learned for one language and learning type (1 implicit, 2 registered),
 * kept in the file the recognizer is given, one line a form: character, date, top line, base
 * line, points a stroke, then x, y pairs. Beyond the type's limit the oldest forms go; a limit of
 * 0 learns nothing.
 */
final class Learning {
    /** Limits by language and type. */
    static final Map<String, Integer> sLimits = new HashMap<String, Integer>();

    static final class Entry {
        String character, date;
        float top, base;
        int[] counts;
        float[] points;
    }

    final String lang;
    final int type;
    final File file;
    final List<Entry> entries = new ArrayList<Entry>();

    Learning(String lang, int type, String path) {
        this.lang = lang;
        this.type = type;
        this.file = new File(path);
        try {
            if (file.exists()) {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    String[] f = line.split("\t");
                    Entry e = new Entry();
                    e.character = f[0];
                    e.date = f[1];
                    e.top = Float.parseFloat(f[2]);
                    e.base = Float.parseFloat(f[3]);
                    e.counts = ints(f[4]);
                    float[] p = floats(f[5]);
                    e.points = p;
                    entries.add(e);
                }
            }
        } catch (IOException e) {
            entries.clear();
        }
    }

    static int limit(String lang, int type) {
        Integer limit = sLimits.get(lang + type);
        return limit != null ? limit : 0;
    }

    /** Adds a form; null when this type learns nothing. */
    Entry add(String character, float[] xs, float[] ys, int[] counts, float top, float base) {
        int limit = limit(lang, type);
        if (limit <= 0 || character == null || character.length() == 0) return null;
        Entry e = new Entry();
        e.character = character;
        e.date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
        e.top = top;
        e.base = base;
        e.counts = counts.clone();
        e.points = new float[xs.length * 2];
        for (int i = 0; i < xs.length; i++) {
            e.points[2 * i] = xs[i];
            e.points[2 * i + 1] = ys[i];
        }
        entries.add(e);
        while (entries.size() > limit) entries.remove(0);
        save();
        return e;
    }

    boolean remove(int index) {
        if (index < 0 || index >= entries.size()) return false;
        entries.remove(index);
        save();
        return true;
    }

    void reset() {
        entries.clear();
        save();
    }

    HwRecognitionLearningInfo info(int index) {
        if (index < 0 || index >= entries.size()) return null;
        Entry e = entries.get(index);
        HwRecognitionLearningInfo info = new HwRecognitionLearningInfo(e.character, e.points.clone(), e.counts.clone(), e.top, e.base,
                e.date, type, index, 0);
        info.setNativeHandle(Handles.put(e));
        return info;
    }

    /** The characters of the forms whose strokes run like sig, newest first. */
    List<String> charactersFor(String sig) {
        List<String> chars = new ArrayList<String>();
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry e = entries.get(i);
            List<Recognizer.Stroke> strokes = new ArrayList<Recognizer.Stroke>();
            int p = 0;
            for (int s = 0; s < e.counts.length; s++) {
                float[] xs = new float[e.counts[s]], ys = new float[e.counts[s]];
                for (int j = 0; j < xs.length; j++, p++) {
                    xs[j] = e.points[2 * p];
                    ys[j] = e.points[2 * p + 1];
                }
                strokes.add(new Recognizer.Stroke(s, s, xs, ys));
            }
            if (Recognizer.signature(strokes, e.base - e.top).equals(sig) && !chars.contains(e.character)) chars.add(e.character);
        }
        return chars;
    }

    private void save() {
        StringBuilder b = new StringBuilder();
        for (Entry e : entries) {
            b.append(e.character).append('\t').append(e.date).append('\t').append(e.top).append('\t').append(e.base).append('\t')
                    .append(join(Arrays.toString(e.counts))).append('\t').append(join(Arrays.toString(e.points))).append('\n');
        }
        try {
            Files.write(file.toPath(), b.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // 保存できなくても学習はこの実行中は有効。
        }
    }

    private static String join(String arrayText) {
        return arrayText.replaceAll("[\\[\\] ]", "");
    }

    private static int[] ints(String s) {
        String[] f = s.split(",");
        int[] a = new int[f.length];
        for (int i = 0; i < a.length; i++) a[i] = Integer.parseInt(f[i]);
        return a;
    }

    private static float[] floats(String s) {
        String[] f = s.split(",");
        float[] a = new float[f.length];
        for (int i = 0; i < a.length; i++) a[i] = Float.parseFloat(f[i]);
        return a;
    }
}
