/*
 * Part of the stand-in for the native recognition-and-conversion library (see Rac).
 */
package racstub;

import com.zenvitec.mazec.recognizer.HwCandidates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Recognition: the strokes are split into blocks at horizontal gaps (one character a block for
 * CJK languages, words at gaps wider than the word spacing for the others, with the user's split
 * and join marks), and each block's candidates are the characters whose stroke shapes in the
 * language package come nearest to its strokes' directions, forms the user taught first.
 */
final class Recognizer {
    static final int MAX_CANDIDATES = 10;

    /** One input stroke: its index in the input, its stroke order and its points. */
    static final class Stroke {
        final int index;
        final long order;
        final float[] xs, ys;
        float left = Float.MAX_VALUE, right = -Float.MAX_VALUE, top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;

        Stroke(int index, long order, float[] xs, float[] ys) {
            this.index = index;
            this.order = order;
            this.xs = xs;
            this.ys = ys;
            for (int i = 0; i < xs.length; i++) {
                left = Math.min(left, xs[i]);
                right = Math.max(right, xs[i]);
                top = Math.min(top, ys[i]);
                bottom = Math.max(bottom, ys[i]);
            }
        }

        float centerX() {
            return (left + right) / 2;
        }
    }

    /** One block of a result. */
    static final class Block {
        final List<Stroke> strokes;
        final List<String> candidates;
        int best = 0;

        Block(List<Stroke> strokes, List<String> candidates) {
            this.strokes = strokes;
            this.candidates = candidates;
        }

        long[] orders() {
            long[] o = new long[strokes.size()];
            for (int i = 0; i < o.length; i++) o[i] = strokes.get(i).order;
            return o;
        }

        int firstIndex() {
            int first = Integer.MAX_VALUE;
            for (Stroke s : strokes) first = Math.min(first, s.index);
            return first;
        }

        HwCandidates toCandidates() {
            int last = -1;
            for (Stroke s : strokes) last = Math.max(last, s.index);
            return new HwCandidates(candidates.toArray(new String[0]), best, orders(), firstIndex(), last);
        }
    }

    /** A recognition context: its configuration, what it last recognized and the user's choices. */
    static final class Context {
        final Recognizer recognizer;
        final long hConfig;
        Result last;
        final Map<String, String> candidateSelections = new HashMap<String, String>();
        final List<long[]> blockSelections = new ArrayList<long[]>();

        Context(Recognizer recognizer, long hConfig) {
            this.recognizer = recognizer;
            this.hConfig = hConfig;
        }
    }

    /** A recognition result. */
    static final class Result {
        final Recognizer recognizer;
        final Config config;
        final int filter;
        final float lineHeight;
        final float topLine;
        final List<Block> blocks = new ArrayList<Block>();
        List<List<Block>> alternatives = new ArrayList<List<Block>>();

        Result(Recognizer recognizer, Config config, int filter, float lineHeight, float topLine) {
            this.recognizer = recognizer;
            this.config = config;
            this.filter = filter;
            this.lineHeight = lineHeight;
            this.topLine = topLine;
        }

        Block block(List<Stroke> strokes) {
            return new Block(strokes, recognizer.rank(strokes, lineHeight, filter, config));
        }
    }

    final String lang;
    final LangData data;
    final Learning[] learning = new Learning[3];

    Recognizer(String lang, LangData data) {
        this.lang = lang;
        this.data = data;
    }

    //----------------------------------------------------------------------------------------------
    // Recognition

    Result recognize(Context ctx, List<Stroke> strokes, float[] guidelines, float wordspacingCoef, int filter,
            float[] splits, float[] joins, Config.Exec exec) {
        float h = guidelines[1] - guidelines[0];
        if (h <= 0) {
            float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
            for (Stroke s : strokes) {
                top = Math.min(top, s.top);
                bottom = Math.max(bottom, s.bottom);
            }
            h = Math.max(1, bottom - top);
        }
        Result r = new Result(this, Handles.<Config>get(ctx.hConfig), filter, h, guidelines[0]);
        for (List<Stroke> group : segment(ctx, strokes, h, wordspacingCoef, splits, joins)) {
            if (exec != null && exec.canceled) return null;
            Block b = r.block(group);
            String chosen = ctx.candidateSelections.get(Arrays.toString(b.orders()));
            if (chosen != null) select(b, chosen);
            r.blocks.add(b);
        }
        ctx.last = r;
        return r;
    }

    private List<List<Stroke>> segment(Context ctx, List<Stroke> strokes, float h, float coef, float[] splits, float[] joins) {
        List<List<Stroke>> groups = new ArrayList<List<Stroke>>();
        List<Stroke> free = new ArrayList<Stroke>(strokes);
        // 使用者が選んだ区切りを先に使う。
        for (long[] chosen : ctx.blockSelections) {
            List<Stroke> g = new ArrayList<Stroke>();
            for (long order : chosen) {
                for (Stroke s : free) {
                    if (s.order == order) g.add(s);
                }
            }
            if (g.size() == chosen.length) {
                free.removeAll(g);
                groups.add(g);
            }
        }

        boolean cjk = !Rac.isWordSpaced(lang);
        Collections.sort(free, new Comparator<Stroke>() {
            @Override
            public int compare(Stroke a, Stroke b) {
                return Float.compare(a.left, b.left);
            }
        });
        List<List<Stroke>> found = new ArrayList<List<Stroke>>();
        List<Stroke> g = null;
        float left = 0, right = 0, maxCenter = 0;
        for (Stroke s : free) {
            boolean join = g != null && s.left - right <= (cjk ? 0.15f * h : coef * h)
                    && (!cjk || Math.max(right, s.right) - left <= 1.1f * h) && !between(splits, maxCenter, s.centerX());
            if (join) {
                right = Math.max(right, s.right);
                maxCenter = Math.max(maxCenter, s.centerX());
            } else {
                g = new ArrayList<Stroke>();
                found.add(g);
                left = s.left;
                right = s.right;
                maxCenter = s.centerX();
            }
            g.add(s);
        }
        // 結合マークの両側を一つにする。
        for (int i = found.size() - 2; i >= 0; i--) {
            float r = -Float.MAX_VALUE, l = Float.MAX_VALUE;
            for (Stroke s : found.get(i)) r = Math.max(r, s.right);
            for (Stroke s : found.get(i + 1)) l = Math.min(l, s.left);
            if (between(joins, r - 0.25f * h, l + 0.25f * h)) found.get(i).addAll(found.remove(i + 1));
        }
        groups.addAll(found);
        for (List<Stroke> group : groups) {
            Collections.sort(group, new Comparator<Stroke>() {
                @Override
                public int compare(Stroke a, Stroke b) {
                    return Long.compare(a.order, b.order);
                }
            });
        }
        sortByLeft(groups);
        return groups;
    }

    private static boolean between(float[] xs, float from, float to) {
        if (xs == null) return false;
        for (float x : xs) {
            if (from <= x && x <= to) return true;
        }
        return false;
    }

    private static void sortByLeft(List<List<Stroke>> groups) {
        Collections.sort(groups, new Comparator<List<Stroke>>() {
            @Override
            public int compare(List<Stroke> a, List<Stroke> b) {
                return Float.compare(left(a), left(b));
            }
        });
    }

    private static float left(List<Stroke> strokes) {
        float l = Float.MAX_VALUE;
        for (Stroke s : strokes) l = Math.min(l, s.left);
        return l;
    }

    //----------------------------------------------------------------------------------------------
    // Candidates

    /**
     * The direction of each stroke in writing order, as on a numeric keypad: 6 right, 3 down
     * right, 2 down, 1 down left, 4 left, 7 up left, 8 up, 9 up right; 5 for a dot, 0 for a loop.
     */
    static String signature(List<Stroke> strokes, float h) {
        StringBuilder sig = new StringBuilder();
        for (Stroke s : strokes) {
            int n = s.xs.length;
            double path = 0;
            for (int i = 1; i < n; i++) path += Math.hypot(s.xs[i] - s.xs[i - 1], s.ys[i] - s.ys[i - 1]);
            double dx = s.xs[n - 1] - s.xs[0], dy = s.ys[n - 1] - s.ys[0];
            if (path < 0.15 * h) {
                sig.append('5');
            } else if (Math.hypot(dx, dy) < 0.3 * path) {
                sig.append('0');
            } else {
                int sector = (int) Math.round(Math.toDegrees(Math.atan2(-dy, dx)) / 45);
                sig.append("69874123".charAt((sector + 8) % 8));
            }
        }
        return sig.toString();
    }

    private static int cost(String a, String b) {
        int cost = 3 * Math.abs(a.length() - b.length());
        for (int i = 0; i < Math.min(a.length(), b.length()); i++) {
            int sa = "69874123".indexOf(a.charAt(i)), sb = "69874123".indexOf(b.charAt(i));
            if (sa < 0 || sb < 0) {
                cost += a.charAt(i) == b.charAt(i) ? 0 : 2;
            } else {
                int d = Math.abs(sa - sb);
                cost += Math.min(2, Math.min(d, 8 - d));
            }
        }
        return cost;
    }

    List<String> rank(List<Stroke> strokes, float h, int filter, Config config) {
        String sig = signature(strokes, h);
        List<String> ranked = new ArrayList<String>();
        // 教えられた字形が先。
        for (int type = 2; type >= 1; type--) {
            if (learning[type] != null) {
                for (String ch : learning[type].charactersFor(sig)) add(ranked, ch, filter);
            }
        }
        List<String[]> shapes = new ArrayList<String[]>(data.shapes);
        final Map<String[], Integer> costs = new HashMap<String[], Integer>();
        for (String[] shape : shapes) costs.put(shape, cost(sig, shape[1]));
        Collections.sort(shapes, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                return costs.get(a) - costs.get(b);
            }
        });
        for (String[] shape : shapes) add(ranked, shape[0], filter);

        // 漢字認識範囲: 1 は学年までの漢字だけ、2 は学年までの漢字を先に。
        int mode = config != null ? config.recognitionMode : 0;
        int year = config != null ? config.schoolYear : 0;
        if (mode != 0 && year >= 1) {
            List<String> learned = new ArrayList<String>(), other = new ArrayList<String>();
            for (String ch : ranked) {
                boolean kanji = Rac.category(ch.codePointAt(0)) == 32;
                Integer grade = data.grades.get(ch);
                (!kanji || (grade != null && grade <= Math.min(year, 6)) ? learned : other).add(ch);
            }
            ranked = learned;
            if (mode == 2) ranked.addAll(other);
        }
        return new ArrayList<String>(ranked.subList(0, Math.min(MAX_CANDIDATES, ranked.size())));
    }

    private static void add(List<String> ranked, String ch, int filter) {
        if (!ranked.contains(ch) && Rac.passes(ch, filter)) ranked.add(ch);
    }

    static boolean select(Block b, String text) {
        int i = b.candidates.indexOf(text);
        if (i == b.best) return false;
        if (i < 0) {
            b.candidates.add(0, text);
            i = 0;
        }
        b.best = i;
        return true;
    }

    //----------------------------------------------------------------------------------------------
    // Alternative blocks

    /** Merging the block with the next one, with the one before, and splitting it in two. */
    static int findAlternatives(Result r, int firstStrokeIndex) {
        r.alternatives = new ArrayList<List<Block>>();
        int bi = -1;
        for (int i = 0; i < r.blocks.size(); i++) {
            if (r.blocks.get(i).firstIndex() == firstStrokeIndex) bi = i;
        }
        if (bi < 0) return 0;
        Block b = r.blocks.get(bi);
        if (bi + 1 < r.blocks.size()) r.alternatives.add(merged(r, b, r.blocks.get(bi + 1)));
        if (bi > 0) r.alternatives.add(merged(r, r.blocks.get(bi - 1), b));
        if (b.strokes.size() >= 2) {
            List<Stroke> byLeft = new ArrayList<Stroke>(b.strokes);
            Collections.sort(byLeft, new Comparator<Stroke>() {
                @Override
                public int compare(Stroke a, Stroke c) {
                    return Float.compare(a.centerX(), c.centerX());
                }
            });
            int at = 1;
            for (int i = 1; i < byLeft.size(); i++) {
                if (byLeft.get(i).centerX() - byLeft.get(i - 1).centerX() > byLeft.get(at).centerX() - byLeft.get(at - 1).centerX()) at = i;
            }
            r.alternatives.add(Arrays.asList(r.block(sorted(byLeft.subList(0, at))), r.block(sorted(byLeft.subList(at, byLeft.size())))));
        }
        return r.alternatives.size();
    }

    private static List<Block> merged(Result r, Block a, Block b) {
        List<Stroke> strokes = new ArrayList<Stroke>(a.strokes);
        strokes.addAll(b.strokes);
        return Collections.singletonList(r.block(sorted(strokes)));
    }

    private static List<Stroke> sorted(List<Stroke> strokes) {
        List<Stroke> list = new ArrayList<Stroke>(strokes);
        Collections.sort(list, new Comparator<Stroke>() {
            @Override
            public int compare(Stroke a, Stroke b) {
                return Long.compare(a.order, b.order);
            }
        });
        return list;
    }

    /**
     * Makes these groups of strokes blocks, in place of the blocks they share strokes with.
     * @return whether the blocks changed
     */
    static boolean setActive(Result r, long[] orders, int[] lengths) {
        List<List<Stroke>> groups = new ArrayList<List<Stroke>>();
        List<Stroke> all = new ArrayList<Stroke>();
        for (Block b : r.blocks) all.addAll(b.strokes);
        int k = 0;
        for (int len : lengths) {
            List<Stroke> g = new ArrayList<Stroke>();
            for (int i = 0; i < len; i++, k++) {
                for (Stroke s : all) {
                    if (s.order == orders[k]) g.add(s);
                }
            }
            groups.add(g);
        }
        List<List<Stroke>> kept = new ArrayList<List<Stroke>>();
        boolean changed = false;
        for (Block b : r.blocks) {
            boolean replaced = false;
            for (List<Stroke> g : groups) replaced |= !Collections.disjoint(g, b.strokes);
            if (!replaced) kept.add(b.strokes);
        }
        for (List<Stroke> g : groups) {
            boolean same = false;
            for (Block b : r.blocks) same |= b.strokes.equals(sorted(g));
            changed |= !same;
        }
        if (!changed) return false;
        Map<List<Stroke>, Block> old = new HashMap<List<Stroke>, Block>();
        for (Block b : r.blocks) old.put(b.strokes, b);
        kept.addAll(groups);
        sortByLeft(kept);
        r.blocks.clear();
        for (List<Stroke> g : kept) r.blocks.add(old.containsKey(g) ? old.get(g) : r.block(sorted(g)));
        return true;
    }
}
