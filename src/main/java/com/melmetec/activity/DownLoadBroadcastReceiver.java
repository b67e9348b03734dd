/*
 * Reacts when a download completes: if the download was queued by ProductActivity, it opens the
 * finished package in the system installer. The two classes share only the static id map, which
 * ProductActivity fills and this receiver drains.
 */
package com.melmetec.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class DownLoadBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without an id yields -1, which is never in the map, so it is ignored.
		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		if(ProductActivity.sDownLoadIdList.containsKey(downloadId)){
			DownloadManager dManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			Uri downloadFileUri = dManager.getUriForDownloadedFile(downloadId);
			installIntent.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
			// Started from a receiver context, so a new task is required
			// and the installer is let read the downloaded file
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The entry is removed whether or not a file exists, so each download is handled once.
			ProductActivity.sDownLoadIdList.remove(downloadId);
			// A failed or cancelled download has no file to install
			if (downloadFileUri != null) {
				context.startActivity(installIntent);
			}
		}
		
	}
}
