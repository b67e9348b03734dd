/*
 * Stand-in for Umeng's analytics JS bridge, which no registry serves.
 * Umeng's analytics service is not rebuilt: the bridge reports nothing.
 */
package com.umeng.analytics;

import android.content.Context;
import android.webkit.WebView;

public class MobclickAgentJSInterface {

	public MobclickAgentJSInterface(Context context, WebView webView) {
	}
}
