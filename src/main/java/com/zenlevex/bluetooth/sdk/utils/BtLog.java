/*
 * Forwards info, debug and error messages, with or without a Throwable, to android.util.Log only
 * while Config.FLAG_ENABLE_DEBUG is true, and drops them otherwise. Callers still build the
 * message string before the flag is checked.
 */
package com.zenlevex.bluetooth.sdk.utils;

import android.util.Log;

import com.zenlevex.bluetooth.sdk.Config;

/**
 * SDK logging through android.util.Log, silent unless Config.FLAG_ENABLE_DEBUG is set.
 */
public class BtLog {

	public static void i(String tag, String msg) {
		if (Config.FLAG_ENABLE_DEBUG) Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (Config.FLAG_ENABLE_DEBUG) Log.i(tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		if (Config.FLAG_ENABLE_DEBUG) Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (Config.FLAG_ENABLE_DEBUG) Log.d(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		if (Config.FLAG_ENABLE_DEBUG) Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (Config.FLAG_ENABLE_DEBUG) Log.e(tag, msg, tr);
	}
}
