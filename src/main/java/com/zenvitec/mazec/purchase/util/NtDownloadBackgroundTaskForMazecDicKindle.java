package com.zenvitec.mazec.purchase.util;

import android.content.Context;

import java.util.LinkedHashMap;

/**
 * The download for Kindle builds, whose dialogs the add-on store shows; the download itself is the
 * same.
 */
public class NtDownloadBackgroundTaskForMazecDicKindle extends NtDownloadBackgroundTaskForMazecDic {

	public NtDownloadBackgroundTaskForMazecDicKindle(Context context, LinkedHashMap<String, String> updateDic, boolean isUpdate,
			boolean isCallFromClickDownload, NtDownloadManagerForMazecDic.OnFinishedListener listener) {
		super(context, updateDic, isUpdate, isCallFromClickDownload, listener);
	}
}
