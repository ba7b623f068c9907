/*
 * Gives the store the app's package id as the bundle id and shows its dialogs on the activity held
 * by CmTaskManager.
 */
package com.zenvitec.mazec.purchase.util;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.zenvitec.mazec.BuildConfig;

/**
 * The add-on store: the bundle id that prefixes product ids, and the dialogs the store shows where
 * there is no activity of this app (Kindle builds).
 */
public class AddonStoreUtil {

	public static String getBundleID() {
		return BuildConfig.APPLICATION_ID;
	}

	public static void showConfirmMsg(String msg, String title, DialogInterface.OnClickListener listener) {
		FragmentActivity activity = CmTaskManager.getInstance().getActivity();
		// With no activity held, the listener gets a positive click with a null dialog, so the
		// store goes on as if the user agreed.
		if (activity == null) {
			if (listener != null) listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
			return;
		}
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener).show();
	}

	public static void selectDialog(String msg, String title, String positiveText, String negativeText,
			DialogInterface.OnClickListener listener, boolean cancelable) {
		FragmentActivity activity = CmTaskManager.getInstance().getActivity();
		if (activity == null) {
			if (listener != null) listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
			return;
		}
		// One listener serves both buttons and tells them apart by its which argument.
		new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(cancelable)
				.setPositiveButton(positiveText, listener).setNegativeButton(negativeText, listener).show();
	}
}
