/*
 * Opens the bundled book 0 and the downloaded book 57 with EpubKernel and checks that the Chinese
 * and English chapter lists line up. `open` starts the parse task and waits for the first message
 * on the main looper, returning its what code. `body` reads a chapter file from the path stored in
 * its chapter entry. Chapter ids, names, body ids and paragraph ids are then compared across the
 * two languages. Cleaning the cache removes the unpacked folder but keeps the zip, and book 99
 * yields code 6.
 */
package com.velrerex.reader.epubfunction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.BookChapter;
import com.velrerex.reader.services.DownloaderJobTest;
import com.velrerex.reader.utils.CommonUtil;
import com.velrerex.reader.utils.FileHelper;
import com.velrerex.server.BookServer;

@RunWith(RobolectricTestRunner.class)
public class EpubKernelJobTest {
	private EpubKernel kernel;

	private int open(AppContext app, long bookId) throws Exception {
		// -1 means no message yet; the handler stores the what of the message that arrives.
		final int[] what = { -1 };
		kernel = new EpubKernel(app, bookId + ".zip", new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				what[0] = m.what;
			}
		});
		kernel.startParseTask();
		// Polls up to 200 times at 50 ms, about ten seconds, running queued main-looper messages
		// each time; if nothing arrives, -1 is returned.
		for (int i = 0; i < 200 && what[0] < 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return what[0];
	}

	/** Reads a chapter as EpubReadActivity's parseRunnable does: Base64 for the bundled book, else decrypted. */
	private static Element body(long bookId, BookChapter c, String key) throws Exception {
		// The chapter source is a file URL; stripping the scheme leaves a path FileInputStream can
		// open.
		String path = c.getChapterSrc().replace("file:///", "");
		byte[] data = bookId == 0 ? Base64.decode(FileHelper.inputToByte(new FileInputStream(path)), Base64.DEFAULT)
				: FileHelper.inputToByte(EpubKernel.decrypt(path, key));
		return Jsoup.parse(new String(data, "UTF-8")).select("body").get(0);
	}

	private static List<String> ids(Element body) {
		List<String> l = new ArrayList<String>();
		for (Element e : body.children())
			l.add(e.attr("id"));
		return l;
	}

	@Test
	public void bundledAndDownloadedBooksOpenWithAlignedChapters() throws Exception {
		BookServer.start();
		AppContext app = DownloaderJobTest.login();
		FileHelper.copyDataBase(app, CommonUtil.getBooksDir(), "0.zip", "0.zip");
		// Downloads book 57 with the shared download helper and expects result 0.
		assertEquals(0, DownloaderJobTest.download(app, 57, false));
		for (long id : new long[] { 0, 57 }) {
			assertEquals(0, open(app, id));
			assertTrue(kernel.isContainZhBook() && kernel.isContainEnBook());
			List<BookChapter> zh = app.getBookInfo().getZhChaptersList(), en = app.getBookInfo().getEnChaptersList();
			// Book 0 has three chapters per language and book 57 has two.
			assertEquals(id == 0 ? 3 : 2, zh.size());
			assertEquals(zh.size(), en.size());
			for (int i = 0; i < zh.size(); i++) {
				assertEquals(i, zh.get(i).getChapterId());
				assertEquals(i, en.get(i).getChapterId());
				Element z = body(id, zh.get(i), app.getKey()), e = body(id, en.get(i), app.getKey());
				// Chapter ids count from 0 while the chapter body's id counts from 1.
				assertEquals(String.valueOf(i + 1), z.attr("id"));
				assertEquals(z.attr("id"), e.attr("id"));
				// the NCX name belongs to the spine's file, paragraph ids match across the languages
				assertEquals(zh.get(i).getChapterName(), z.child(0).text());
				assertEquals(en.get(i).getChapterName(), e.child(0).text());
				assertTrue(z.children().size() > 2 && !z.child(1).text().isEmpty());
				assertEquals(ids(z), ids(e));
			}
			kernel.cleanSDCache();
			// cleanSDCache removes the folder named with a dot and the book id, and the zip it
			// came from remains.
			assertFalse(new File(CommonUtil.getBooksDir() + "." + id).exists());
			assertTrue(new File(CommonUtil.getBooksDir() + id + ".zip").exists());
		}
		// Opening book 99, which was not downloaded here, yields message 6.
		assertEquals(6, open(app, 99));
	}
}
