/*
 * Holds the album's picture list in static state, which any caller can read after ScanPath has
 * refilled it.
 */
package com.hot.hotviewer.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The album's picture list, rebuilt by each ScanPath.
 */
public class Constant {

	public static class ImageFolder {
		/** Full paths of the folder's .jpg pictures, in name order. */
		public List<String> filePathes = new ArrayList<String>();
	}

	public static List<ImageFolder> imageFolders = new ArrayList<ImageFolder>();

	/**
	 * Lists the .jpg pictures of the folder at path into imageFolders: one entry when it holds
	 * any, none otherwise. Both callers pass null as filter.
	 */
	public static void ScanPath(String path, Object filter) {
		// The list is cleared first, so an unreadable or empty folder leaves the list empty and no
		// results from an earlier scan remain.
		imageFolders.clear();
		String[] names = new File(path).list();
		// File.list returns null when the path is not a directory or can't be read.
		if (names == null)
			return;
		Arrays.sort(names);
		ImageFolder folder = new ImageFolder();
		for (String name : names) {
			// The match ignores case, so "A.JPG" counts but "b.jpeg" does not.
			if (name.toLowerCase().endsWith(".jpg"))
				folder.filePathes.add(path + "/" + name);
		}
		if (!folder.filePathes.isEmpty())
			imageFolders.add(folder);
	}
}
