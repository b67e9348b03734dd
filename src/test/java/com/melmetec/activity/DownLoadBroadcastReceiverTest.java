/*
 * Tests the download-complete handling. An .apk link intercepted in ProductActivity queues a
 * download and records its id in the static sDownLoadIdList. A faked ACTION_DOWNLOAD_COMPLETE
 * broadcast must then start the package installer only for that id and only on success, and it
 * must drop the id in every case.
 */
package com.melmetec.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.melmetec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownLoadBroadcastReceiverTest {

	/** Lets the app queue its download through an .apk link, and returns the queued id. */
	private long queueAppDownload() {
		// sDownLoadIdList is static and outlives activities, so it is cleared first. Otherwise an
		// id left by an earlier test could be the first key taken below.
		ProductActivity.sDownLoadIdList.clear();
		ProductActivity activity = Robolectric.buildActivity(ProductActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.menu_webview);
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"http://m.shopapp.example/apps/shop.apk");
		return (Long) ProductActivity.sDownLoadIdList.keySet().iterator().next();
	}

	private Intent endAndBroadcast(long id, int status) {
		Application app = RuntimeEnvironment.getApplication();
		// The broadcast carries only the id, so the success or failure the tests compare has to
		// come from the status set on the shadow request here, before sending.
		shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id)).setStatus(status);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// The broadcast reaches the receiver through the main looper, so idling it runs the
		// receiver before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Gives null when the receiver started nothing, and the negative cases assert exactly
		// that.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void completedDownloadOfTheAppIsInstalledOthersAreNot() {
		long id = queueAppDownload();
		DownloadManager downloads = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);

		Intent install = endAndBroadcast(id, DownloadManager.STATUS_SUCCESSFUL);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertNotNull(install.getData());
		assertEquals(downloads.getUriForDownloadedFile(id), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION,
				install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		assertFalse(ProductActivity.sDownLoadIdList.containsKey(id));

		// This download is enqueued directly and never entered in sDownLoadIdList, so it must not
		// start the installer even though it succeeds.
		long other = downloads.enqueue(new DownloadManager.Request(
				Uri.parse("http://m.shopapp.example/apps/other.apk")));
		assertNull(endAndBroadcast(other, DownloadManager.STATUS_SUCCESSFUL));
	}

	@Test
	public void failedDownloadStartsNoInstaller() {
		long id = queueAppDownload();
		assertNull(endAndBroadcast(id, DownloadManager.STATUS_FAILED));
		assertFalse(ProductActivity.sDownLoadIdList.containsKey(id));
	}
}
