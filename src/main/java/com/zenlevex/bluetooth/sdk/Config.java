package com.zenlevex.bluetooth.sdk;

/**
 * Build-time switches. Both are constants, so the code they guard is fixed when compiled.
 */
public class Config {

	/**
	 * Is enable debug
	 */
	public static final boolean FLAG_ENABLE_DEBUG = false;

	/**
	 * Is connect by create bond
	 */
	public static final boolean FLAG_ENABLE_BOND = false;
}
