/*
 * Launches the app once under Robolectric and prints the URL the WebView was last asked to load,
 * and whether the WebView or the loading layout is visible. It asserts nothing, so it runs the app
 * rather than testing it.
 */
package com.melmetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (see README): Robolectric stands for Android and launches the launcher
 * activity as the host does, with the "url" extra when -Durl is given.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The launcher activity comes from the package manager, so this follows whichever activity
		// the manifest marks as launcher.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		String url = System.getProperty("url");
		// An empty -Durl= counts as no property, and no extra is added.
		if (url != null && !url.isEmpty()) {
			launch.putExtra("url", url);
		}
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		WebView webView = activity.findViewById(R.id.menu_webview);
		System.out.println("loading: " + shadowOf(webView).getLastLoadedUrl());
		// The WebView is checked first, so if both were visible only the WebView is reported.
		System.out.println("shows: " + (webView.getVisibility() == View.VISIBLE ? "the WebView"
				: activity.findViewById(R.id.satr_loading_layout).getVisibility() == View.VISIBLE
						? "the loading view" : "neither"));
	}
}
