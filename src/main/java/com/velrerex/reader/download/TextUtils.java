/*
 * Null-safe emptiness check: returns true for null or a zero-length string, and false for a string
 * of spaces.
 */
package com.velrerex.reader.download;

public class TextUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
