package com.zenvitec.mazec.purchase.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the dialog of an AlertDialog.Builder as a fragment.
 */
public class UiAlertDialog extends DialogFragment {
	private AlertDialog.Builder mBuilder;

	public UiAlertDialog() {
	}

	public UiAlertDialog(AlertDialog.Builder builder) {
		mBuilder = builder;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A fragment made again by the system has no builder and shows an empty dialog.
		return mBuilder != null ? mBuilder.create() : super.onCreateDialog(savedInstanceState);
	}
}
