/*
 * Runs the real Downloader against BookServer for a logged-in demo account and checks the download
 * table and the saved zip. login, download and downloadRows are public or static helpers that also
 * serve other tests. Priced book 54 is refused until an order for it is created and marked paid,
 * and then it downloads with both zh and en content. A preview of book 58 brings only its first
 * chapter.
 */
package com.velrerex.reader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.database.BookProviderMetaData;
import com.velrerex.reader.utils.CommonUtil;
import com.velrerex.reader.utils.StringUtils;
import com.velrerex.reader.utils.UserUtils;
import com.velrerex.server.BookServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderJobTest {

	/** Logs the demo account in as LoginActivity does. */
	public static AppContext login() throws Exception {
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		app.setUser(UserUtils.userLogin("reader@velrerex.example", StringUtils.MD5("123456"), app.getDeviceToken()));
		app.setLogin(true);
		return app;
	}

	/** Runs a Downloader until its book is in the download table or it broadcasts an error; returns 1 on error. */
	public static int download(AppContext app, long bookId, boolean preview) throws Exception {
		// A one-element array lets the anonymous receiver write the result. ORing each what extra
		// keeps any nonzero value once it has been seen.
		final int[] what = { 0 };
		BroadcastReceiver r = new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				what[0] |= i.getIntExtra("what", 0);
			}
		};
		app.registerReceiver(r, new IntentFilter(Downloader.DOWNLOAD_ACTION));
		Book book = new Book();
		book.setBookId(bookId);
		new Downloader(book, app, preview).startDownload();
		// Polls up to 200 times at 50 ms, about 10 s. It stops on any broadcast or when isDownload
		// reaches DOWNLOADED, and idles the main looper each round so posted work and broadcasts
		// are delivered.
		for (int i = 0; i < 200 && what[0] == 0 && downloadRows(app, bookId) != Downloader.DOWNLOADED; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Unregisters before returning so receivers do not pile up across calls.
		app.unregisterReceiver(r);
		return what[0];
	}

	static int downloadRows(AppContext app, long bookId) {
		Cursor c = app.getContentResolver().query(BookProviderMetaData.DownLoadTableMetaData.CONTENT_URI,
				new String[] { "isDownload" }, "bookId=?", new String[] { "" + bookId }, null);
		// Returns 0 when no row matches, so a missing row reads the same as isDownload 0.
		int n = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return n;
	}

	@Test
	public void aPricedBookIsRefusedUntilBoughtThenDownloaded() throws Exception {
		BookServer.start();
		AppContext app = login();
		File zip = new File(CommonUtil.getBooksDir() + "54.zip");
		// Without a purchase, the download broadcasts what 1, writes no zip and leaves no row.
		assertEquals(1, download(app, 54, false));
		assertFalse(zip.exists());
		assertEquals(0, downloadRows(app, 54));

		// Creates an order for book 54 with the logged-in session and marks that order paid on the
		// server before retrying.
		JSONObject o = new JSONObject().put("accountId", app.user.accountId).put("bookId", 54).put("deviceType", 3);
		String url = "http://www.reader.example:8080/mobileback/PayService.svc/CreateOrder";
		assertTrue(BookServer.markPaid(InternetApi.parsePayJson(InternetApi.readJson(url, o, app.user.sessionId)).orderId));
		assertEquals(0, download(app, 54, false));
		assertEquals(Downloader.DOWNLOADED, downloadRows(app, 54));
		ZipFile z = new ZipFile(zip);
		assertTrue(z.getEntry("zh/OEBPS/content.opf") != null && z.getEntry("en/OEBPS/chapter2.xhtml") != null);
		z.close();
		// The app holds a key after the book is downloaded.
		assertTrue(app.getKey() != null);
		// a preview of a priced book that isn't owned brings its first chapter only
		assertEquals(0, download(app, 58, true));
		z = new ZipFile(CommonUtil.getBooksDir() + "58.zip");
		assertTrue(z.getEntry("zh/OEBPS/chapter1.xhtml") != null && z.getEntry("zh/OEBPS/chapter2.xhtml") == null);
		z.close();
	}
}
