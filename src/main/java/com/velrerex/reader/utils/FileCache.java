/*
 * Uses a cache folder under the app's external folder when storage is mounted, else inside the
 * app's internal cache, creating it at construction. A URL maps to a file named by its hashCode;
 * share pictures go to a share folder beside the cache one.
 */
package com.velrerex.reader.utils;

import java.io.File;

import android.content.Context;
import android.os.Environment;

public class FileCache {

	private File cacheDir;

	public FileCache(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = new File(CommonUtil.getAppDir() + "cache");
		} else {
			cacheDir = new File(context.getCacheDir(), "images");
		}
		cacheDir.mkdirs();
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}

	/** 分享截图的存放目录 */
	public String getSharePicDir() {
		File dir = new File(cacheDir.getParentFile(), "share");
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}
}
