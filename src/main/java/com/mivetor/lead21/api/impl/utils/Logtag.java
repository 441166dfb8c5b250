/*
 * Sends all SDK log output through android.util.Log under a single tag, checking the debug flag at
 * call time rather than once.
 */
package com.mivetor.lead21.api.impl.utils;

import android.util.Log;

/**
 * The SDK's log lines; debug lines only in LeadConfig.DEBUG.
 */
public class Logtag {
	private static final String TAG = "Lead21";

	public static void debug(String msg) {
		if (LeadConfig.DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
