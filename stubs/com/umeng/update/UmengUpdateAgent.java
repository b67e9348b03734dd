/*
 * Stand-in for Umeng's update SDK (UmengUpdateAgent), which no registry serves.
 * Umeng's update server is not rebuilt: no newer version is ever found, so the app goes on.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
