package com.zenvitec.mazec.util;

import com.zenvitec.mazec.MazecPreferences;

import java.util.Arrays;
import java.util.List;

/**
 * Facts about the input languages (names such as "ja_JP").
 */
public class LocaleUtil {
    /** Alphabetic languages written in words with spaces between them. */
    private static final List<String> LATIN = Arrays.asList("en_US", "fr_FR", "de_DE", "it_IT", "es_ES", "ru_RU", "pt_BR", "nl_NL", "pl_PL");
    private static final List<String> CJK = Arrays.asList("ja_JP", "zh_CN", "zh_TW", "ko_KR");

    public static boolean isLatinLanguage(String lang) {
        return lang != null && LATIN.contains(lang);
    }

    public static boolean isCJKLanguage(String lang) {
        return lang != null && CJK.contains(lang);
    }

    /**
     * The word spacing coefficient of the preferences for Latin languages, 0 for the others.
     */
    public static float wordSpaceCoefficientForLanguage(String lang, MazecPreferences prefs) {
        return isLatinLanguage(lang) ? prefs.getWordSpacingCoefficient() : 0;
    }
}
