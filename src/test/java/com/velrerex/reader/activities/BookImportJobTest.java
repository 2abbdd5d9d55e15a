/*
 * Tests of adding books to the shelf, both from a cloud drive listing and from the system document
 * picker. The cloud listing is served from the directory named by the system property
 * velrerex.pcs.dir. Each test points that property at a JUnit temporary folder, and @After clears
 * it. epub() builds a small EPUB in memory to place there, and shelfRows() reads back what the
 * download table holds. The waiting, toast and intent helpers come from BookDownloadJobTest.
 */
package com.velrerex.reader.activities;

import static com.velrerex.reader.activities.BookDownloadJobTest.lastToast;
import static com.velrerex.reader.activities.BookDownloadJobTest.next;
import static com.velrerex.reader.activities.BookDownloadJobTest.waitFor;
import static com.velrerex.reader.activities.BookDownloadJobTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.reader.utils.CommonUtil;

@RunWith(RobolectricTestRunner.class)
public class BookImportJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void cloud() {
		// Cleared after each test so that a later test does not list a directory that
		// TemporaryFolder has already deleted.
		System.clearProperty("velrerex.pcs.dir");
	}

	static byte[] epub() throws Exception {
		// Writes one zip entry per path/content pair. container.xml points to OEBPS/content.opf.
		// Its manifest names the table of contents, the single chapter and a cover image, and its
		// spine reads that chapter. The chapter text "远方的来信" is what the reader is later checked
		// for. The cover's bytes are just the text "png".
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		ZipOutputStream z = new ZipOutputStream(b);
		String[][] files = { { "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>" },
				{ "OEBPS/content.opf", "<package><metadata><dc:title>远方</dc:title><dc:language>zh</dc:language></metadata><manifest>"
						+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"c1\" href=\"c1.xhtml\"/>"
						+ "<item id=\"cover\" href=\"cover.png\" properties=\"cover-image\"/></manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>" },
				{ "OEBPS/toc.ncx", "<ncx><navMap><navPoint><navLabel><text>第一章</text></navLabel><content src=\"c1.xhtml\"/></navPoint></navMap></ncx>" },
				{ "OEBPS/c1.xhtml", "<html><head><title>c1</title></head><body><p>远方的来信</p></body></html>" }, { "OEBPS/cover.png", "png" } };
		for (String[] f : files) {
			z.putNextEntry(new ZipEntry(f[0]));
			z.write(f[1].getBytes("UTF-8"));
		}
		z.close();
		return b.toByteArray();
	}

	static String shelfRows() {
		// Joins "zhname:bookType" for every download row, sorted by name. group_concat yields null
		// for an empty table, which the failure test asserts. For example, one .txt and one .epub
		// import give "旅行笔记:2,远方:1".
		return DatabaseUtils.stringForQuery(new BookDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(),
				"select group_concat(zhname || ':' || bookType) from (select zhname, bookType from download order by zhname)", null);
	}

	@Test
	public void cloudBooksDownloadToTheShelfAndOpenInTheirReaders() throws Exception {
		File dir = new File(tmp.getRoot(), "apps/pcstest_oauth");
		// An empty subdirectory and a .jpg sit beside the two books, and the listing must show
		// only the .txt and the .epub, hence the expected count of 2.
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "旅行笔记.txt").toPath(), "第一天，我们出发了。\n".getBytes("UTF-8"));
		Files.write(new File(dir, "far.epub").toPath(), epub());
		Files.write(new File(dir, "photo.jpg").toPath(), new byte[] { 1 });
		System.setProperty("velrerex.pcs.dir", tmp.getRoot().getPath());

		Activity in = Robolectric.buildActivity(InputBookActivity.class).setup().get();
		assertEquals("百度云(未绑定)", ((TextView) in.findViewById(R.id.tv_fillbook_baidu)).getText());
		// Binding toasts success and starts the cloud list with a non-empty "oauth" token in its
		// intent.
		in.findViewById(R.id.fill_baiducloud).performClick();
		assertEquals("绑定成功！", lastToast());
		Intent i = next();
		assertTrue(i.getStringExtra("oauth").length() > 0);
		Activity list = Robolectric.buildActivity(BaiduCloudListActivity.class, i).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.book_input_baidu_cloud_list);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		// After each click the row's view is rebuilt from the adapter, so the button text reflects
		// the adapter's current state. Each download is awaited before the next one starts.
		for (int p = 0; p < 2; p++) {
			final int n = p;
			((Button) lv.getAdapter().getView(p, null, lv).findViewById(R.id.btn_download_baiducloud)).performClick();
			waitFor(() -> ((Button) lv.getAdapter().getView(n, null, lv).findViewById(R.id.btn_download_baiducloud)).getText().equals("已下载"));
		}
		assertTrue(lastToast().endsWith("》已加入书架"));
		assertEquals("旅行笔记:2,远方:1", shelfRows());

		Activity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.radio_bookshelf).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The first shelf slot and the first grid item are both opened, which gives two started
		// intents, one per book. Each intent names its own reader. The EPUB's reader,
		// ThirdEpubActivity, is awaited until its page contains the chapter text.
		m.findViewById(R.id.fragment_bookshelf_firstbook_rl).performClick();
		android.widget.GridView g = (android.widget.GridView) m.findViewById(R.id.gridview_bookshelf);
		g.performItemClick(null, 0, 1);
		for (Intent r : new Intent[] { next(), next() }) {
			Activity a = Robolectric.buildActivity(Class.forName(r.getComponent().getClassName()).asSubclass(Activity.class), r).setup().get();
			if (a instanceof ThirdEpubActivity)
				waitFor(() -> shadowOf(web(a.getWindow().getDecorView())).getLastLoadDataWithBaseURL() != null
						&& shadowOf(web(a.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data.contains("远方的来信"));
			// Neither reader may finish itself, since that is how a failed open shows.
			assertFalse(r.getComponent().getClassName(), a.isFinishing());
		}
	}

	@Test
	public void cloudListOrDownloadFailureIsSaid() throws Exception {
		System.setProperty("velrerex.pcs.dir", tmp.getRoot().getPath());
		// Without an "oauth" extra the list refuses at once. With token "t" but no
		// apps/pcstest_oauth directory yet, fetching the listing fails.
		Robolectric.buildActivity(BaiduCloudListActivity.class).setup();
		assertEquals("登录信息认证失败！", lastToast());
		Robolectric.buildActivity(BaiduCloudListActivity.class, new Intent().putExtra("oauth", "t")).setup();
		waitFor(() -> lastToast().equals("非常抱歉，暂无法获取文件列表！"));
		File f = new File(tmp.getRoot(), "apps/pcstest_oauth/gone.txt");
		f.getParentFile().mkdirs();
		f.createNewFile();
		Activity list = Robolectric.buildActivity(BaiduCloudListActivity.class, new Intent().putExtra("oauth", "t")).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.book_input_baidu_cloud_list);
		// gone.txt is listed and then deleted before its download, so the download fails. The
		// row's button then offers "重新下载", and nothing reaches the shelf.
		waitFor(() -> lv.getAdapter().getCount() == 1);
		f.delete();
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_download_baiducloud).performClick();
		waitFor(() -> lastToast().equals("《gone.txt》下载失败"));
		assertEquals("重新下载", ((Button) lv.getAdapter().getView(0, null, lv).findViewById(R.id.btn_download_baiducloud)).getText());
		assertEquals(null, shelfRows());
	}

	@Test
	public void localFilePickedWithTheDocumentPickerIsAddedToTheShelf() throws Exception {
		Activity in = Robolectric.buildActivity(InputBookActivity.class).setup().get();
		in.findViewById(R.id.fill_localbook).performClick();
		Intent pick = next();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The picker returns a content URI whose stream is registered with the shadow content
		// resolver. The toast then names the file 日记.txt from this document.
		Uri txt = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F%E6%97%A5%E8%AE%B0.txt");
		shadowOf(in.getContentResolver()).registerInputStream(txt, new ByteArrayInputStream("今天晴。".getBytes("UTF-8")));
		shadowOf(in).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(txt));
		assertEquals("《日记.txt》已加入书架", lastToast());
		File f = new File(tmp.getRoot(), "a.pdf");
		new FileOutputStream(f).close();
		// An empty .pdf returned as a file URI is refused with an import-failed toast, and a
		// cancelled pick changes nothing. The shelf therefore holds only the text book, with
		// bookType 2, and its copy in the books directory has the same bytes.
		shadowOf(in).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals("《a.pdf》导入失败", lastToast());
		shadowOf(in).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals("日记:2", shelfRows());
		assertEquals("今天晴。", new String(Files.readAllBytes(new File(CommonUtil.getBooksDir() + "日记.txt").toPath()), "UTF-8"));
	}
}
