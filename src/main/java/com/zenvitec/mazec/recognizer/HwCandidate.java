package com.zenvitec.mazec.recognizer;

/**
 * One candidate text of a block.
 */
public class HwCandidate {
    public String text;

    public HwCandidate(String text) {
        this.text = text;
    }
}
