/*
 * Plain holder for a word's left and right part-of-speech values, both 0 by default.
 */
package com.zenvitec.mazec.converter;

public class MmjiPOS {
	public int left;
	public int right;

	public MmjiPOS() {
		left = 0;
		right = 0;
	}

	public MmjiPOS(int left, int right) {
		this.left = left;
		this.right = right;
	}
}
