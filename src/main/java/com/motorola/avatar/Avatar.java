package com.motorola.avatar;

/**
 * Holds a single compile-time flag.
 */
public class Avatar {
	
	/**
	 * Constant false, so any if (DEBUG) block is dropped at compile time.
	 */
	public static final boolean DEBUG = false;
}
