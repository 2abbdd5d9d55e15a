/*
 * Starts one Downloader from its constructor and keeps an interrupt flag, which DownloadService
 * sets on failure and reads to drop the task from its map.
 */
package com.velrerex.reader.download;

import android.content.Context;

import com.velrerex.reader.bean.Book;
import com.velrerex.reader.services.Downloader;

/**
 * 下载服务中的一个下载任务，由Downloader完成下载
 */
public class DownloadTask {

	private boolean interrupt = false;

	public DownloadTask(Context context, Book book, boolean previewMode) {
		new Downloader(book, context, previewMode).startDownload();
	}

	public void interrupt() {
		interrupt = true;
	}

	public boolean isInterrupt() {
		return interrupt;
	}
}
