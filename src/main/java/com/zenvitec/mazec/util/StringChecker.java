package com.zenvitec.mazec.util;

/**
 * Character tests for the automatic space between words of Latin languages.
 */
public class StringChecker {

    /**
     * Whether the text starts with a word character (a letter or a digit).
     */
    public static boolean headWordString(String s) {
        return s.length() > 0 && Character.isLetterOrDigit(s.codePointAt(0));
    }

    /**
     * Whether the text ends with a word character or with punctuation that a space follows.
     */
    public static boolean tailWordString(String s) {
        if (s.length() == 0) return false;
        char c = s.charAt(s.length() - 1);
        return Character.isLetterOrDigit(c) || ".,;:!?".indexOf(c) >= 0;
    }

    /**
     * Whether the character is punctuation that sticks to the word before it.
     */
    public static boolean isPuncChar(char c) {
        return ".,;:!?)]}'\"".indexOf(c) >= 0;
    }
}
