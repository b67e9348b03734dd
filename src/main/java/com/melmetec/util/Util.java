/*
 * Keeps at most one ProgressDialog at a time in a static field. Showing a dialog first dismisses
 * the previous one, and cancelling dismisses it and clears the field.
 */
package com.melmetec.util;

import android.app.ProgressDialog;
import android.content.Context;

public class Util {
	private static ProgressDialog sLoadingDialog = null;

	/** Shows a loading dialog over the given activity; a null message shows the default text. */
	public static void showLoadingDialog(Context context, String message,
			boolean cancelable, boolean canceledOnTouchOutside) {
		// Dismissing the earlier dialog first stops a second call from leaving the old one open
		// with nothing left to close it.
		cancelLoadingDialog();
		sLoadingDialog = new ProgressDialog(context);
		sLoadingDialog.setMessage(message == null ? "正在加载..." : message);
		sLoadingDialog.setCancelable(cancelable);
		sLoadingDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		sLoadingDialog.show();
	}

	/** Closes the loading dialog that shows, if any. */
	public static void cancelLoadingDialog() {
		if (sLoadingDialog != null) {
			sLoadingDialog.dismiss();
			sLoadingDialog = null;
		}
	}
}
