/*
 * Loads bitmaps into ImageViews off the UI thread. DisplayImage records which url each view wants
 * and sets a memory-cache hit at once; otherwise a job on a shared five-thread pool reads the
 * FileCache file or downloads it, caches the decoded bitmap and posts it to the main thread. The
 * memory cache and pool are static and shared by every instance, while the view-to-url map belongs
 * to each instance.
 */
package com.velrerex.reader.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

/** 图片异步加载：内存缓存 + 文件缓存(FileCache) + 线程池 */
public class ImageLoader {

	/**
	 * The budget is one eighth of the maximum heap in bytes, and sizeOf counts each bitmap's
	 * bytes, so a 64 MB heap allows about 8 MB of bitmaps.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	private static final ExecutorService executorService = Executors.newFixedThreadPool(5, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			// Daemon threads do not keep the process's JVM from exiting.
			Thread t = new Thread(r, "ImageLoader");
			t.setDaemon(true);
			return t;
		}
	});
	/**
	 * Weak keys let discarded views be collected; the map is synchronized because pool threads and
	 * the UI thread both use it.
	 */
	private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final FileCache fileCache;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		fileCache = new FileCache(context);
	}

	public void DisplayImage(final String url, final ImageView imageView, final boolean isLoadOnlyFromCache) {
		// Recorded before the null check, so even a null url replaces a view's earlier request and
		// that earlier job will not set its image.
		imageViews.put(imageView, url);
		if (url == null) {
			return;
		}
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = getBitmap(url, isLoadOnlyFromCache);
				if (bmp == null) {
					return;
				}
				memoryCache.put(url, bmp);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A view reused for another url since the request is skipped, though the
						// bitmap stays cached.
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	/** 先读文件缓存，没有时下载；地址无法下载时返回null */
	private Bitmap getBitmap(String url, boolean isLoadOnlyFromCache) {
		File f = fileCache.getFile(url);
		try {
			if (!f.exists() && !isLoadOnlyFromCache) {
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					return null;
				}
				// Downloads to a temporary name unique to the thread and renames it once complete,
				// so other loads never take a partly written file as cached.
				File tmp = new File(f.getPath() + "." + Thread.currentThread().getId() + ".tmp");
				FileHelper.copy(conn.getInputStream(), new FileOutputStream(tmp));
				conn.disconnect();
				tmp.renameTo(f);
			}
			// With isLoadOnlyFromCache and no cached file this returns null; any Throwable,
			// including OutOfMemoryError while decoding, also yields null.
			return f.exists() ? BitmapFactory.decodeFile(f.getPath(), MathUtil.findBetterOptions(f)) : null;
		} catch (Throwable e) {
			return null;
		}
	}
}
