/*
 * Each map entry's key names the cache file and its value is the URL. The loop downloads and
 * installs the packages one at a time, and the first failure ends the loop.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.Context;
import android.os.AsyncTask;

import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.RHelper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Downloads the language packages and installs them. Failures are shown with
 * NtDownloadManagerForMazecDic.showConfirmMsg; after a success the saved update information is
 * checked again at the next chance, and the listener is told.
 */
public class NtDownloadBackgroundTaskForMazecDic extends AsyncTask<Void, Void, String> {
	final Context mContext;
	final LinkedHashMap<String, String> mUpdateDic;
	final boolean mIsUpdate;
	final boolean mIsCallFromClickDownload;
	final NtDownloadManagerForMazecDic.OnFinishedListener mListener;

	public NtDownloadBackgroundTaskForMazecDic(Context context, LinkedHashMap<String, String> updateDic, boolean isUpdate,
			boolean isCallFromClickDownload, NtDownloadManagerForMazecDic.OnFinishedListener listener) {
		mContext = context;
		mUpdateDic = updateDic;
		mIsUpdate = isUpdate;
		mIsCallFromClickDownload = isCallFromClickDownload;
		mListener = listener;
	}

	/**
	 * @return null, or the message of the failure
	 */
	@Override
	protected String doInBackground(Void... params) {
		// A LinkedHashMap keeps insertion order, so packages install in that order, and those
		// installed before a failure stay installed.
		for (Map.Entry<String, String> entry : mUpdateDic.entrySet()) {
			File zip = new File(mContext.getCacheDir(), entry.getKey() + ".zip");
			try {
				InputStream in = new URL(entry.getValue()).openStream();
				try {
					// REPLACE_EXISTING overwrites a zip left under the same key.
					Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} finally {
					in.close();
				}
				// A result of 0 counts as failure and is thrown so that the catch below handles it
				// like a download error.
				if (LangResouceManager.getInstance(mContext).installLanguagePackage(zip) == 0) {
					throw new Exception("not installed: " + entry.getValue());
				}
			} catch (Exception e) {
				CmLog.error(e, "[NtDownloadBackgroundTaskForMazecDic]download failed");
				return mContext.getString(RHelper.getResource("string.dic_download_failed_msg"));
			} finally {
				// This runs even after the return in the catch, so the zip is deleted whether the
				// step succeeds or fails.
				zip.delete();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String errorMsg) {
		// The failure message goes to showConfirmMsg, and the listener is not called from here.
		if (errorMsg != null) {
			NtDownloadManagerForMazecDic.showConfirmMsg(mContext, errorMsg, mIsUpdate, mListener);
			return;
		}
		NtDownloadManagerForMazecDic.clearUpdateCheckFlag(mContext);
		if (mListener != null) mListener.onFinish(false);
	}
}
