package com.motorola.avatar;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
