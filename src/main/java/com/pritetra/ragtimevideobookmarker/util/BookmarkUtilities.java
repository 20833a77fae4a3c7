/*
 * Static helpers that count the videos directly inside a folder through the media store, make a
 * next name by bumping a trailing number, and format milliseconds as an hours-minutes-seconds
 * timestamp.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video;

public class BookmarkUtilities {

	/**
	 * Returns 0 when activity is null or the query yields no cursor; otherwise returns the number
	 * of matching media-store rows.
	 */
	public static int queryFileCount(String folderPath, Activity activity) {
		int fileCount = 0;
		if(activity != null) {
			ContentResolver contentResolver = activity.getContentResolver();
			String[] projection = new String[] { MediaColumns.DATA };
			Uri uri = Video.Media.EXTERNAL_CONTENT_URI;
			// Only the videos directly in the folder: the path ends with a slash so sibling folders
			// that share the prefix don't match, and a further slash means a subfolder.
			String selection = MediaColumns.DATA + " like ? and " + MediaColumns.DATA + " not like ?";
			String[] selectionArgs = new String[] { folderPath + "/%", folderPath + "/%/%" };
			String sortOrder = null;
			Cursor c = contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
			if(c != null) {
				try {
					fileCount = c.getCount();
				} finally {
					c.close();
				}
			}
		}
		return fileCount;
	}

	/**
	 * Example: "Clip9" gives "Clip10", and "Take" gives "Take2"; a null or empty string is
	 * returned as it is.
	 */
	public static String getNewString(String str) {
		if (str != null && str.length() > 0) {
			Long number = getNumberPart(str);
			if (number != null) {
				String numberStr = String.valueOf(number);
				// The prefix is cut by the digit count of the parsed number.
				String prefix = str.substring(0, str.length() - numberStr.length());
				str = prefix + (number + 1);
			} else {
				str = str + '2';
			}
		}
		return str;
	}

	/**
	 * Collects digits from the end backwards until the first non-digit; "ab12" gives 12, and "ab"
	 * gives null.
	 */
	private static Long getNumberPart(String str) {
		Long number = null;
		if (str != null && str.length() > 0) {
			StringBuilder sb = new StringBuilder();
			final int length = str.length();
			boolean numberContinue = true;
			for (int i = length - 1; numberContinue && i >= 0; i--) {
				char c = str.charAt(i);
				if (Character.isDigit(c)) {
					sb.insert(0, c);
				}
				else {
					numberContinue = false;
				}
			}
			if (sb.length() > 0) {
				number = Long.parseLong(sb.toString());
			}
		}
		return number;
	}

	/**
	 * Example: 3,723,000 ms gives 01:02:03; hours are taken modulo 24.
	 */
	public static String getTimestampForMilliseconds(final long ms) {
		long hours = ms/1000/60/60 % 24;
		long minutes = ms/1000/60 % 60;
		long seconds = ms/1000 % 60;
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

}
