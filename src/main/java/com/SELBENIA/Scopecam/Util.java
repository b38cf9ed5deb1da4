/*
 * Formats recording times, reads free space and closes streams while ignoring their close errors.
 */
package com.SELBENIA.Scopecam;

import android.os.StatFs;

import java.io.Closeable;
import java.io.IOException;

/**
 * Small helpers for the recording label, the free-space check and stream cleanup.
 */
public class Util {

	/**
	 * Elapsed seconds as the recording label shows them, e.g. 95 gives "00:01:35".
	 */
	public static String timeToString(long seconds) {
		// Hours are not capped at 24: 90000 seconds gives "25:00:00".
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/**
	 * Bytes that an app may still write on the volume that holds path.
	 */
	public static long getAvailableStorage(String path) {
		return new StatFs(path).getAvailableBytes();
	}

	/**
	 * Does nothing for null and swallows an IOException from close, so it can sit in a finally
	 * block without hiding an earlier exception.
	 */
	public static void closeSilently(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
		}
	}
}
