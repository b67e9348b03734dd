/*
 * Stand-in for Umeng's analytics SDK (MobclickAgent), which no registry serves.
 * Umeng's analytics service is not rebuilt: these calls record and send nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void setCatchUncaughtExceptions(boolean catchUncaughtExceptions) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
