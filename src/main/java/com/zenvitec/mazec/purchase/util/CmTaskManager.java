package com.zenvitec.mazec.purchase.util;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

/**
 * Holds the activity that dialogs of the purchase and download code are shown on, and runs work
 * on the UI thread.
 */
public class CmTaskManager {
	private static CmTaskManager sInstance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private FragmentActivity mActivity;

	/**
	 * Creates the manager unless it exists; a second call keeps the activity held.
	 */
	public static synchronized void initialize() {
		if (sInstance == null) {
			sInstance = new CmTaskManager();
		}
	}

	/**
	 * Drops the manager with its activity and the work not yet run.
	 */
	public static synchronized void terminate() {
		if (sInstance != null) {
			sInstance.mHandler.removeCallbacksAndMessages(null);
			sInstance = null;
		}
	}

	public static synchronized CmTaskManager getInstance() {
		initialize();
		return sInstance;
	}

	public void setActivity(FragmentActivity activity) {
		mActivity = activity;
	}

	public FragmentActivity getActivity() {
		return mActivity;
	}

	/**
	 * Posts the work to the UI thread, also when called on it, so the caller never waits.
	 */
	public void runOnUIThread(Runnable runnable) throws Exception {
		mHandler.post(runnable);
	}
}
