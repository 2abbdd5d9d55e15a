/*
 * Builds slash-terminated paths under a VelreRex folder on external storage, so file names can be
 * appended directly.
 */
package com.velrerex.reader.utils;

import android.os.Environment;

public class CommonUtil {

	static String getAppDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/VelreRex/";
	}

	public static String getBooksDir() {
		return getAppDir() + "books/";
	}
}
