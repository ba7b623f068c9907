/*
 * Wraps a native word handle and caches the word's candidate text, reading, part of speech and
 * type. The string constructors create a native word and keep the given strings. A word built from
 * a handle fills each field from native getters on first access. An empty string, a 0/0 part of
 * speech or WORD_TYPE_NONE is used when no value comes back. dispose frees the native word and
 * zeros the handle, and finalize calls it too.
 */
package com.zenvitec.mazec.converter;

public class MmjiWord {
	public static final int WORD_TYPE_INVALID = -1;
	public static final int WORD_TYPE_NONE = 0;
	public static final int WORD_TYPE_INPUT = 1;
	public static final int WORD_TYPE_PREDICTION = 2;
	public static final int WORD_TYPE_CONVERSION_SINGLE_CLAUSE = 3;
	public static final int WORD_TYPE_CONVERSION_MULTI_CLAUSES = 4;
	public static final int WORD_TYPE_CORRECTION = 5;
	public static final int WORD_TYPE_CHARACTER = 6;

	private String candidate;
	private String stroke;
	private MmjiPOS partOfSpeech = null;
	/**
	 * WORD_TYPE_INVALID means the type is not loaded yet, and getWordType never returns it.
	 */
	private int wordType = WORD_TYPE_INVALID;

	/**
	 * 0 means no native word, either after dispose or when the handle constructor received 0.
	 */
	private long hWord = 0L;

	public MmjiWord(String candidate, String stroke) {
		hWord = createJNI(candidate, stroke);
		this.candidate = candidate;
		this.stroke = stroke;
	}
	
	public MmjiWord(String candidate, String stroke, int left, int right) {
		hWord = createJNI(candidate, stroke, left, right);
		this.candidate = candidate;
		this.stroke = stroke;
		this.partOfSpeech = new MmjiPOS(left, right);
	}

	/**
	 * Takes over an existing native handle, which this object then frees in dispose or finalize.
	 */
	public MmjiWord(long h) {
		hWord = h;
	}

	@Override
	protected void finalize() throws Throwable {
		dispose();
		super.finalize();
	}

	public void dispose() {
		if (hWord != 0L) {
			destroyJNI(hWord);
			hWord = 0L;
		}
	}

	public long getHandle() {
		return hWord;
	}

	/**
	 * A cached value is not read again, so a candidate fetched before dispose is still returned
	 * after it.
	 */
	public String getCandidate() {
		if (candidate == null) {
			if (hWord != 0L)
				candidate = getCandidateJNI(hWord);
			if (candidate == null)
				candidate = "";
		}
		return candidate;
	}

	public String getReading() {
		if (stroke == null) {
			if (hWord != 0L)
				stroke = getReadingJNI(hWord);
			if (stroke == null)
				stroke = "";
		}
		return stroke;
	}

	public MmjiPOS getPOS() {
		// For example, with handle 0 and nothing cached, a new 0/0 MmjiPOS is created and kept for
		// later calls.
		if (partOfSpeech == null) {
			if (this.hWord != 0L) {
				int left = getLeftPosJNI(hWord);
				int right = getRightPosJNI(hWord);
				this.partOfSpeech = new MmjiPOS(left, right);
			}
			if (this.partOfSpeech == null) {
				this.partOfSpeech = new MmjiPOS();
			}
		}
		return this.partOfSpeech;
	}

	public int getPOSLeft() {
		return getPOS().left;
	}

	public int getPOSRight() {
		return getPOS().right;
	}

	public int getWordType() {
		if (wordType == WORD_TYPE_INVALID) {
			if (hWord != 0L)
				wordType = getWordTypeJNI(hWord);
			if (wordType == WORD_TYPE_INVALID)
				wordType = WORD_TYPE_NONE;
		}
		return wordType;
	}

	protected static native long createJNI(String candidate, String stroke);
	protected static native long createJNI(String candidate, String stroke, int left, int right);
	protected static native void destroyJNI(long hWord);
	protected static native String getCandidateJNI(long hWord);
	protected static native String getReadingJNI(long hWord);
	protected static native int getLeftPosJNI(long hWord);
	protected static native int getRightPosJNI(long hWord);
	protected static native int getWordTypeJNI(long hWord);
}
