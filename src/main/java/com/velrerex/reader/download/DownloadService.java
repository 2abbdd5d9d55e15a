/*
 * Service that starts book downloads from rows of the download table and relays their progress to
 * the rest of the app. onStartCommand picks rows by type, startTasks reads them through the
 * content provider, and start creates one DownloadTask per book id, skipping ids that are already
 * running. Progress broadcasts from Downloader reach progressReceiver, which forwards them under
 * ACTION, drops finished or failed tasks from the map, and stops the service once the map is
 * empty. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.velrerex.reader.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;

import com.velrerex.reader.bean.Book;
import com.velrerex.reader.database.BookProviderMetaData;
import com.velrerex.reader.services.Downloader;
import com.velrerex.reader.utils.UIHelper;

import java.util.HashMap;

/**
 * 下载服务(action com.velrerex.reader.download.IDownloadService)：type 6 下载一本书，type 2 继续未完成的下载；
 * 进度以广播"com.velrerex.reader.download"发出(type 0 进度，1 完成，9 出错)
 */
public class DownloadService extends Service {

	public static final String ACTION = "com.velrerex.reader.download";

	/**
	 * Keyed by the book id as a decimal string, so the receiver converts its long extra with
	 * String.valueOf to match.
	 */
	private HashMap<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing bookId extra becomes "-1", so such a broadcast is ignored unless a task
			// was started for id -1.
			String bookId = String.valueOf(intent.getLongExtra("bookId", -1));
			DownloadTask task = tasks.get(bookId);
			if (task == null)
				return;
			int progress = intent.getIntExtra("progress", 0);
			Intent out = new Intent(ACTION);
			out.putExtra("what", 0);
			out.putExtra("bookId", bookId);
			out.putExtra("progress", progress);
			// A what value other than 0, including a missing extra, since it defaults to 1, counts
			// as failure. The task is flagged, type 9 is sent, and error_code is -1 when the
			// network is available and 3 when it is not.
			if (intent.getIntExtra("what", 1) != 0) {
				task.interrupt();
				out.putExtra("type", 9);
				out.putExtra("error_code", UIHelper.isNetAvailable(context) ? -1 : 3);
			} else {
				// On success, progress of 100 or more reports type 1 and anything lower reports
				// type 0; for example, progress 40 sends type 0 and keeps the task.
				out.putExtra("type", progress >= 100 ? 1 : 0);
			}
			// Removing the task before sending and checking the map afterwards means the last book
			// to finish both broadcasts and stops the service.
			if (task.isInterrupt() || progress >= 100)
				tasks.remove(bookId);
			sendBroadcast(out);
			if (tasks.isEmpty())
				stopSelf();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(progressReceiver, new IntentFilter(Downloader.DOWNLOAD_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent maps to type -1, which selects no rows.
		int type = intent == null ? -1 : intent.getIntExtra("type", -1);
		String where = null;
		String[] args = null;
		// Type 6 selects one row by the bookId extra, type 2 selects every row whose isDownload is
		// not '4' and whose bookType is 0, and any other type selects nothing.
		if (type == 6) {
			where = "bookId=?";
			args = new String[] { intent.getStringExtra("bookId") };
		} else if (type == 2) {
			where = "isDownload<>'4' and bookType=0";
		}
		// Only type 6 takes a preview flag from the intent; for type 2, null is passed so that
		// each row's downloadType decides.
		if (where != null)
			startTasks(where, args, type == 6 ? intent.getBooleanExtra("previewmode", false) : null);
		// If no task is running after this call, the service stops at once instead of idling.
		if (tasks.isEmpty())
			stopSelf();
		return START_NOT_STICKY;
	}

	/** 按下载表中的记录开始下载，previewMode为null时按记录的downloadType */
	private void startTasks(String where, String[] args, Boolean previewMode) {
		// Columns are read by position below: 0 bookId, 1 zhname, 2 enname, 3 bookThumbnailUrl, 4
		// downloadType.
		Cursor c = getContentResolver().query(BookProviderMetaData.DownLoadTableMetaData.CONTENT_URI,
				new String[] { "bookId", "zhname", "enname", "bookThumbnailUrl", "downloadType" }, where, args, null);
		// When a type 6 request finds no row, the book is still downloaded with null titles and
		// cover, using args[0] parsed as a long; a non-numeric id throws NumberFormatException.
		if (c.getCount() == 0 && args != null) {
			start(Long.parseLong(args[0]), null, null, null, previewMode);
		}
		while (c.moveToNext()) {
			// Without an explicit flag, a downloadType of 2 means preview mode and any other value
			// means a full download.
			start(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
					previewMode != null ? previewMode : c.getInt(4) == 2);
		}
		c.close();
	}

	private void start(long bookId, String title, String enTitle, String cover, boolean previewMode) {
		// A request for a book that is already running is dropped, so each id has at most one
		// task.
		if (tasks.containsKey(String.valueOf(bookId)))
			return;
		Book book = new Book();
		book.setBookId(bookId);
		book.setTitle(title);
		book.setEnglishTitle(enTitle);
		book.setBookThumbnailUrl(cover);
		// DownloadTask starts its Downloader in its constructor, so the download begins before the
		// task is put in the map.
		tasks.put(String.valueOf(bookId), new DownloadTask(this, book, previewMode));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(progressReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
