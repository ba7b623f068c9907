package com.zenvitec.mazec.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The candidates of one prediction or conversion, each word with its word type. Built by the
 * native converter.
 */
public class ConvertResult {
	private final String mInput;
	private final List<MmjiWord> mCandidates;

	public ConvertResult(String input, MmjiWord[] candidates) {
		mInput = input;
		mCandidates = new ArrayList<MmjiWord>(Arrays.asList(candidates));
	}

	public String getInput() {
		return mInput;
	}

	/**
	 * Adds a candidate built here, such as the version string, ahead of the others of its type.
	 */
	public void addAditionalCandidate(MmjiWord word) {
		mCandidates.add(0, word);
	}

	/**
	 * The candidates of these word types, type by type in the given order.
	 */
	public List<MmjiWord> getCandidates(int[] types) {
		List<MmjiWord> list = new ArrayList<MmjiWord>();
		for (int type : types) {
			for (MmjiWord word : mCandidates) {
				if (word.getWordType() == type) list.add(word);
			}
		}
		return list;
	}

	/**
	 * Drops the candidates. The words keep their own handles, since a chosen word may still be
	 * committed.
	 */
	public void destroy() {
		mCandidates.clear();
	}
}
