/*
 * Shows the management screen opened from the popup menu; it has no logic beyond its layout.
 */
package com.melmetec.activity;

import android.app.Activity;
import android.os.Bundle;

import com.melmetec.R;

public class ManagerActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_layout);
	}
}
