/*
 * Wraps a native conversion engine held as a long handle, created per language with an optional
 * user dictionary file. createConverter creates the dictionary's parent directory when needed. It
 * returns null when the language is null or when native creation yields a zero handle. Each
 * instance method passes its handle, along with the handles of the config, recognition result,
 * context or words, straight to a static native method. destroy frees the engine and zeros the
 * handle, and finalize calls it too.
 */
package com.zenvitec.mazec.converter;

import android.content.Context;

import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.RACConfig;
import com.zenvitec.mazec.RACExecContext;
import com.zenvitec.mazec.recognizer.HwRecognitionResult;

import java.io.File;
import java.util.List;

public class ConvertEngine {

	public static ConvertEngine createConverter(Context context, String lang) {

		if (lang == null) return null;
		
		File userdic = MazecConfig.getConversionUserDictionary(context, lang);
		// Only the parent directory is created here, not the dictionary file; with no dictionary
		// file configured, a null path goes to native code.
		if (userdic != null && !userdic.exists()) {
			File parent = userdic.getParentFile();
			if (!parent.exists())
				parent.mkdirs();
		}

		// JNI経由でのcreate処理を呼び出す
		long h = ConvertEngine.createJNI(lang, userdic != null ? userdic.getAbsolutePath() : null);
		if (h == 0L)
			return null;

		// ConvertEngineオブジェクトを生成して返す
		return new ConvertEngine(h);
	}

	/**
	 * Native engine handle; it is 0 after destroy, and later calls then pass 0 to native code.
	 */
	private long hConverter;

	protected ConvertEngine(long h) {
		hConverter = h;
	}

	@Override
	protected void finalize() throws Throwable {
		this.destroy();
		super.finalize();
	}

	/**
	 * Zeroing the handle makes any later call, including the one from finalize, do nothing.
	 */
	public void destroy() {
		if (hConverter != 0L) {
			ConvertEngine.destroyJNI(hConverter);
			hConverter = 0L;
		}
	}

	/**
	 * A null recognition result or context is passed as handle 0; cfg must be non-null because its
	 * handle is read.
	 */
	public ConvertResult predict(RACConfig cfg, String text, HwRecognitionResult hrr, RACExecContext ctx) {
		return ConvertEngine.predictJNI(
				hConverter,
				cfg.getHandle(),
				text,
				hrr == null ? 0L: hrr.getHandle(),
				ctx == null ? 0L: ctx.getHandle()
		);
	}

	public ConvertResult convert(RACConfig cfg, String kana, RACExecContext ctx) {
		return ConvertEngine.convertJNI(
				hConverter,
				cfg.getHandle(),
				kana,
				ctx == null ? 0L: ctx.getHandle()
		);
	}

	public void commit(RACConfig cfg, MmjiWord word, boolean learn) {
		ConvertEngine.commitJNI(
				hConverter,
				cfg.getHandle(),
				word.getHandle(),
				learn
		);
	}

	public void breakSequence() {
		ConvertEngine.breakSequenceJNI(hConverter);
	}

	/**
	 * Never returns null: a null array from native code becomes an empty one, so callers can pass
	 * it to Arrays.asList directly.
	 */
	public MmjiWord[] userWords() {
		MmjiWord[] words = ConvertEngine.userWordsJNI(hConverter);
		return words != null ? words : new MmjiWord[0];
	}

	/**
	 * Copies each word's handle into an array in list order, for example three words give three
	 * handles, and adds them in one native call.
	 */
	public boolean addUserWords(List<MmjiWord> words) {
		long[] hWords = new long[words.size()];
		int i = 0;
		for (MmjiWord word : words) hWords[i++] = word.getHandle();
		return ConvertEngine.addUserWordsJNI(hConverter, hWords);
	}

	public boolean addUserWord(MmjiWord word) {
		return ConvertEngine.addUserWordJNI(hConverter, word.getHandle());
	}

	public boolean removeUserWord(MmjiWord word) {
		return ConvertEngine.removeUserWordJNI(hConverter, word.getHandle());
	}

	public boolean clearUserWords() {
		return ConvertEngine.clearUserWordsJNI(hConverter);
	}

	public boolean clearLearnWords() {
		return ConvertEngine.clearLearnWordsJNI(hConverter);
	}

	public void reset() {
		ConvertEngine.resetJNI(hConverter);
	}

	protected static native long createJNI(String lang, String conversion_dic_path);
	protected static native void destroyJNI(long hEngine);
	protected static native ConvertResult predictJNI(long hEngine, long hConfig, String text, long hRecogResult, long hExecContext);
	protected static native ConvertResult convertJNI(long hEngine, long hConfig, String kana, long hExecContext);
	protected static native void commitJNI(long hEngine, long hConfig, long hWord, boolean learn);
	protected static native void breakSequenceJNI(long hEngine);
	protected static native MmjiWord[] userWordsJNI(long hEngine);
	protected static native boolean addUserWordsJNI(long hEngine, long[] hWords);
	protected static native boolean addUserWordJNI(long hEngine, long hWord);
	protected static native boolean removeUserWordJNI(long hEngine, long hWord);
	protected static native boolean clearUserWordsJNI(long hEngine);
	protected static native boolean clearLearnWordsJNI(long hEngine);
	protected static native void resetJNI(long hEngine);
}
