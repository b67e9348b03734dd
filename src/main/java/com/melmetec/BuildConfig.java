package com.melmetec;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
