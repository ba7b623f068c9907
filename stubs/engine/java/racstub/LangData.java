/*
 * Part of the stand-in for the native recognition-and-conversion library (see Rac).
 */
package racstub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's data in an installed language package (app_lang/<lang>/): stroke shapes of the
 * characters (strokes.txt: character, tab, one direction code a stroke), words with readings
 * (words.txt: reading, tab, word) and the school grade of each kanji (kanji.txt: grade, tab,
 * kanji). Read when a recognizer or converter is made; null for a missing folder.
 */
final class LangData {
    static volatile String sResourceDir;

    final String lang;
    final String version;
    final List<String[]> shapes = new ArrayList<String[]>();
    final List<String[]> words = new ArrayList<String[]>();
    final Map<String, Integer> grades = new HashMap<String, Integer>();

    static LangData load(String lang) {
        if (sResourceDir == null || lang == null) return null;
        try {
            return new LangData(lang, new File(sResourceDir, lang));
        } catch (IOException e) {
            return null;
        }
    }

    private LangData(String lang, File dir) throws IOException {
        this.lang = lang;
        this.version = read(new File(dir, "manifest.json")).get(0).replaceAll(".*\"version\"\\s*:\\s*\"([^\"]*)\".*", "$1");
        for (String line : read(new File(dir, "strokes.txt"))) shapes.add(line.split("\t"));
        for (String line : read(new File(dir, "words.txt"))) words.add(line.split("\t"));
        for (String line : read(new File(dir, "kanji.txt"))) {
            String[] f = line.split("\t");
            for (int i = 0; i < f[1].length(); i++) grades.put(f[1].substring(i, i + 1), Integer.valueOf(f[0]));
        }
    }

    private static List<String> read(File f) throws IOException {
        List<String> lines = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8));
        try {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.length() > 0) lines.add(line);
            }
        } finally {
            r.close();
        }
        return lines;
    }
}
