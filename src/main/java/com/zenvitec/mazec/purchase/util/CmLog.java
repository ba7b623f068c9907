/*
 * Sends purchase and download messages to the Android log under one tag.
 */
package com.zenvitec.mazec.purchase.util;

import android.util.Log;

/**
 * Log output of the purchase and dictionary download code.
 */
public class CmLog {
	private static final String TAG = "Mazec";

	/**
	 * The arguments are formatted by String.format, so a bare % in the text would throw.
	 */
	public static void debug(String format, Object... args) {
		Log.d(TAG, String.format(format, args));
	}

	public static void error(Throwable e) {
		Log.e(TAG, e.toString(), e);
	}

	public static void error(Throwable e, String message) {
		Log.e(TAG, message, e);
	}

	public static void error(String format, Object... args) {
		Log.e(TAG, String.format(format, args));
	}
}
