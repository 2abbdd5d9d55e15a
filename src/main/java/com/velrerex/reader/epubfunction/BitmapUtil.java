/*
 * Creates an ARGB_8888 bitmap of the given width and height, filled entirely with one color.
 */
package com.velrerex.reader.epubfunction;

import android.graphics.Bitmap;

public class BitmapUtil {

	// 纯色背景图
	public static Bitmap createColorBitmap(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}
}
