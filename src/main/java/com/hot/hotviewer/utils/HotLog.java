/*
 * Passes debug and verbose messages, with their tags, straight to Android's Log.
 */
package com.hot.hotviewer.utils;

import android.util.Log;

/**
 * The app's logging, written to Android's log.
 */
public class HotLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}
}
