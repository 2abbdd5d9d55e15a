/*
 * Reads only an image file's size and returns decode options with a power-of-two inSampleSize.
 */
package com.velrerex.reader.utils;

import java.io.File;

import android.graphics.BitmapFactory;

public class MathUtil {

	private static final int REQUIRED_SIZE = 300;

	/** 按图片大小算出合适的inSampleSize，避免OOM */
	public static BitmapFactory.Options findBetterOptions(File imageFile) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);
		int scale = 1;
		// Doubles while both halved sides stay at least 300: 2000x1500 gives 2, then 4, then 250
		// fails, so 4; an unreadable file leaves 1.
		while (bounds.outWidth / scale / 2 >= REQUIRED_SIZE && bounds.outHeight / scale / 2 >= REQUIRED_SIZE) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return options;
	}
}
