/*
 * Drives the reader's activities under Robolectric end to end, starting from real book files. TXT
 * and EPUB books are written into the app's files directory, put on the shelf through
 * BookShelfUtil, and opened the way a shelf tap opens them. The tests then send synthetic touches,
 * clicks and seek-bar events, and check the page labels, saved preferences, toasts, bookmark rows
 * and started intents. All timing runs on the main looper's clock: idle advances it and until
 * polls it. EPUB pages never lay themselves out here, so the test plays the page's JavaScript side
 * through page(), and laidOut or counted must follow each load before page numbers change.
 */
package com.velrerex.reader.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerex.reader.R;
import com.velrerex.reader.database.BookShelfUtil;
import com.velrerex.reader.database.MarkHelper;
import com.velrerex.reader.fragments.BookShelfFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportedBookReadJobTest {
	/**
	 * Application context whose files directory, "config" preferences and databases the activities
	 * under test also read, so books and settings written here are visible to them.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Advances the main looper's clock by ms and runs every task that falls due in that span, with
	 * no real waiting.
	 */
	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Polls up to 300 rounds. Each round sleeps 20 ms of real time so background threads can
	 * progress, then advances the looper 100 ms so their posted results run. The worst case is
	 * about 6 s of real time and 30 s of looper time before the final assertion fails.
	 */
	private static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(20);
			idle(100);
		}
		assertTrue(done.call());
	}

	/**
	 * Sends the event through the activity's dispatchTouchEvent, the same entry a device touch
	 * takes. The meta state is 0, and down and t become the gesture's downTime and eventTime.
	 */
	private static void touch(Activity a, int action, float x, float y, long down, long t) {
		a.dispatchTouchEvent(MotionEvent.obtain(down, t, action, x, y, 0));
	}

	/**
	 * Down and up share one downTime, so the view sees them as a single gesture lasting 50 ms.
	 */
	private static void tap(Activity a, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, x, y, t, t);
		touch(a, MotionEvent.ACTION_UP, x, y, t, t + 50);
	}

	/**
	 * A horizontal drag at y = 200 lasting 30 ms, with one midpoint move. For example, swipe(a,
	 * 300, 100) passes x = 200 and moves 200 px left, which the tests use to turn forward;
	 * swipe(a, 100, 300) turns back.
	 */
	private static void swipe(Activity a, float x1, float x2) {
		long t = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, x1, 200, t, t);
		touch(a, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, 200, t, t + 10);
		touch(a, MotionEvent.ACTION_MOVE, x2, 200, t, t + 20);
		touch(a, MotionEvent.ACTION_UP, x2, 200, t, t + 30);
	}

	private static void longPress(Activity a, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, x, y, t, t);
		// Advancing the looper 1000 ms while the finger is down lets any long-press callback
		// posted on the down event fire before the up.
		idle(1000);
		// The up event takes the current uptime because idle has moved the clock forward.
		touch(a, MotionEvent.ACTION_UP, x, y, t, SystemClock.uptimeMillis());
	}

	/** the page drawn as the screen shows it */
	private static void frame(View w) {
		// The bitmap matches the view's size, so the view must already be measured: createBitmap
		// rejects a zero width or height.
		w.draw(new Canvas(Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** drags a selection handle by (dx, dy), the page drawn as it moves */
	private static void drag(Activity a, View w, Rect handle, int dx, int dy) {
		// The gesture starts at the handle's center, so the handle rectangle must be current,
		// which the tests ensure by drawing the page beforehand.
		long t = SystemClock.uptimeMillis();
		int x = handle.centerX(), y = handle.centerY();
		touch(a, MotionEvent.ACTION_DOWN, x, y, t, t);
		touch(a, MotionEvent.ACTION_MOVE, x + dx, y + dy, t, t + 20);
		frame(w);
		touch(a, MotionEvent.ACTION_UP, x + dx, y + dy, t, t + 40);
	}

	/**
	 * A toast with a custom view is read from its message TextView; a plain toast is read as text.
	 * Calling this before any toast has been shown fails with a NullPointerException.
	 */
	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return t.getView() == null ? ShadowToast.getTextOfLatestToast() : text(t.getView(), R.id.new_data_toast_message);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Builds the smallest book the import path needs. The container names OEBPS/b.opf; the opf
	 * gives the title, a cover item and the ncx; the ncx lists two chapters, the second with a
	 * "#x" fragment; chapter one has two paragraphs with the image in the second, and chapter two
	 * has one.
	 */
	private String epub(String name) throws Exception {
		File f = new File(app.getFilesDir(), name);
		String[] e = { "META-INF/container.xml", "<container><rootfiles><rootfile full-path='OEBPS/b.opf'/></rootfiles></container>",
				"OEBPS/b.opf", "<package><metadata><dc:title>小书</dc:title><meta name='cover' content='img'/></metadata><manifest>"
						+ "<item id='ncx' href='toc.ncx' media-type='application/x-dtbncx+xml'/><item id='img' href='images/c.png'/></manifest></package>",
				"OEBPS/toc.ncx", "<ncx><navMap><navPoint><navLabel><text>第一章</text></navLabel><content src='c1.html'/></navPoint>"
						+ "<navPoint><navLabel><text>第二章</text></navLabel><content src='c2.html#x'/></navPoint></navMap></ncx>",
				"OEBPS/c1.html", "<html><head></head><body><p>春</p><p><img src='images/c.png'/>夏</p></body></html>",
				"OEBPS/c2.html", "<html><head></head><body><p>秋</p></body></html>", "OEBPS/images/c.png", "png" };
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			// The array holds name and content pairs, so i steps by 2 and e[i + 1] is always the
			// content of e[i].
			for (int i = 0; i < e.length; i += 2) {
				z.putNextEntry(new ZipEntry(e[i]));
				z.write(e[i + 1].getBytes("UTF-8"));
			}
		}
		return f.getPath();
	}

	/** plays the page's part: the page calls its Java bridge */
	private static void page(WebView v, String bridge, String method, Object... args) throws Exception {
		// Looks up the object the activity registered under this bridge name and invokes every
		// declared method with a matching name using the same arguments. Calls happen on the test
		// thread, and the 300 ms idle then runs whatever those methods posted to the UI.
		Object o = shadowOf(v).getJavascriptInterface(bridge);
		for (Method m : o.getClass().getDeclaredMethods())
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(o, args);
			}
		idle(300);
	}

	/** the reading page measured a chapter of n pages with two paragraphs ending on pages 1 and n */
	private static void laidOut(WebView v, int n) throws Exception {
		assertNotNull(shadowOf(v).getLastLoadDataWithBaseURL());
		// The first two arguments are 320 * n by 400, so for n = 2 the chapter reports a width of
		// 640. Each "1," + n string places the two paragraph endings on pages 1 and n.
		page(v, "EpubJS", "metrics", 320 * n, 400, "0,50", "40,90", "1," + n, "1," + n, 3);
	}

	/** the page-counting page measured chapters of the given page counts */
	private static void counted(WebView v, int... pages) throws Exception {
		// Each chapter reports its width and then its completion, in order. For example,
		// counted(count, 2, 1) sends widths 640 and 320, which gives three pages in total.
		for (int n : pages) {
			page(v, "JSInterface", "setScrollWidth", 320 * n, 400);
			page(v, "JSInterface", "setCompleteInterface");
		}
	}

	/**
	 * Holds only the latest HTML passed to loadDataWithBaseURL, and throws if nothing has been
	 * loaded yet.
	 */
	private static String loaded(WebView v) {
		return shadowOf(v).getLastLoadDataWithBaseURL().data;
	}

	private static ListView toc(ThirdEpubActivity a, boolean marks) {
		a.findViewById(R.id.img_menu_contents).performClick();
		// The contents click only records an intent, so the test builds the table-of-contents
		// activity from it itself.
		Activity t = Robolectric.buildActivity(TEpubTocActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		if (marks)
			((RadioButton) t.findViewById(R.id.radio_mark)).setChecked(true);
		return (ListView) t.findViewById(R.id.toc_viewGroup);
	}

	private static void choose(ActivityController<ThirdEpubActivity> c, ListView list, int i) {
		// The row id equals its position. The reader gets the chosen entry only when the intent
		// that list's activity started is handed to it through newIntent.
		list.performItemClick(null, i, i);
		c.newIntent(shadowOf((Activity) list.getContext()).getNextStartedActivity());
	}

	private int marks() {
		// Counts rows across the whole markhelper table, not one book's; the cursor is closed
		// before returning.
		Cursor cur = new MarkHelper(app).getReadableDatabase().rawQuery("select word from markhelper", null);
		int n = cur.getCount();
		cur.close();
		return n;
	}

	private ListView markList(Intent in) {
		assertEquals(TxtBookmarkActivity.class.getName(), in.getComponent().getClassName());
		return (ListView) Robolectric.buildActivity(TxtBookmarkActivity.class, in).setup().get().findViewById(R.id.listview_bookmarks);
	}

	/** the book lying first on the shelf, opened as the user taps it */
	private static Intent fromShelf() {
		// A bare FragmentActivity hosts the shelf. Without executePendingTransactions the commit
		// would still be pending and the first-book view would not exist to click.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BookShelfFragment()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		host.findViewById(R.id.fragment_bookshelf_firstbook_rl).performClick();
		// Returns null if the click started no activity.
		return shadowOf(host).getNextStartedActivity();
	}

	/**
	 * The same 70 numbered lines, each ending in a newline, are encoded in the given charset, so
	 * one text checks both GBK and UTF-8 decoding.
	 */
	private String txt(String name, String charset) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 70; i++)
			sb.append(String.format("第%02d段春眠不觉晓处处闻啼鸟\n", i));
		File f = new File(app.getFilesDir(), name);
		Files.write(f.toPath(), sb.toString().getBytes(charset));
		assertTrue(BookShelfUtil.addTxtToShelf(app, f.getPath()));
		return f.getPath();
	}

	private ActivityController<Read> openTxt(Intent in) throws Exception {
		assertEquals(Read.class.getName(), in.getComponent().getClassName());
		ActivityController<Read> c = Robolectric.buildActivity(Read.class, in).setup();
		// While the book is being paginated the progress label is not purely digits; once it is,
		// the tests read it as the total page count.
		until(() -> text(c.get(), R.id.page_progress).matches("\\d+"));
		return c;
	}

	private int pref(String path, String key) {
		// Per-book values are stored under the file path joined with the key, and -1 means the key
		// was never written.
		return app.getSharedPreferences("config", 0).getInt(path + key, -1);
	}

	@Test
	public void txtOpensFromShelfTurnsPagesJumpsKeepsSettingsAndResumes() throws Exception {
		// The page-turn choice is made before the book opens; each turn below is expected to leave
		// an AlphaAnimation on the animation view.
		Robolectric.buildActivity(TurnPageActivity.class).setup().get().findViewById(R.id.layout_fade_out).performClick();
		String path = txt("gbk.txt", "GBK");
		Intent in = fromShelf();
		ActivityController<Read> c = openTxt(in);
		Read r = c.get();
		int total = Integer.parseInt(text(r, R.id.page_progress));
		assertTrue(total >= 3);
		View anim = r.findViewById(R.id.iv_anim_txt);
		// A tap on the left edge of page 1 only shows a toast and saves no position.
		tap(r, 10, 10);
		assertEquals("当前是第一页", toast());
		// A tap at the right edge turns forward and saves both the page number and a begin offset
		// above 0.
		tap(r, 310, 10);
		assertEquals(2, pref(path, "page"));
		int b2 = pref(path, "begin");
		assertTrue(b2 > 0 && anim.getAnimation() instanceof AlphaAnimation);
		// Lets the fade from the previous turn finish before the next gesture starts.
		idle(500);
		swipe(r, 300, 100);
		assertEquals(3, pref(path, "page"));
		int b3 = pref(path, "begin");
		assertTrue(b3 > b2 && anim.getAnimation() instanceof AlphaAnimation);
		swipe(r, 100, 300);
		assertEquals(b2, pref(path, "begin"));
		tap(r, 10, 10);
		assertEquals(0, pref(path, "begin"));
		// A tap at the center opens the menu, whose progress item shows "Page  n/total".
		tap(r, 160, 235);
		r.findViewById(R.id.img_menu_progress).performClick();
		assertEquals("Page  1/" + total, text(r, R.id.page_progress));
		SeekBar sb = (SeekBar) r.findViewById(R.id.seekbar_read_progress);
		sb.setProgress(3);
		shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
		assertEquals("Page  3/" + total, text(r, R.id.page_progress));
		// Seeking to page 3 lands on the same begin offset as turning there, so both paths share
		// one pagination.
		assertEquals(b3, pref(path, "begin"));
		sb.setProgress(total);
		shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
		r.findViewById(R.id.img_menu_progress).performClick();
		assertEquals("Page  " + total + "/" + total, text(r, R.id.page_progress));
		tap(r, 160, 235);
		tap(r, 310, 10);
		assertEquals("已经是最后一页了", toast());
		r.findViewById(R.id.light_plus).performClick();
		float light = r.getWindow().getAttributes().screenBrightness;
		int size = app.getSharedPreferences("config", 0).getInt("size", 0);
		// A larger font re-paginates the book, so the test waits for a digits-only label again and
		// then expects more pages.
		r.findViewById(R.id.size_plus).performClick();
		until(() -> text(r, R.id.page_progress).matches("\\d+"));
		int total2 = Integer.parseInt(text(r, R.id.page_progress));
		assertTrue(total2 > total);
		assertTrue(app.getSharedPreferences("config", 0).getInt("size", 0) > size);
		c.pause().stop().destroy();
		int saved = pref(path, "begin");

		// Reopened with the same intent, the reader shows total2 without waiting, and it restores
		// the brightness that was set before.
		Read r2 = Robolectric.buildActivity(Read.class, in).setup().get();
		assertEquals(String.valueOf(total2), text(r2, R.id.page_progress));
		assertEquals(light, r2.getWindow().getAttributes().screenBrightness, 0.01f);
		// Going back one page and forward again returns to the saved offset, which proves the book
		// resumed there.
		tap(r2, 10, 10);
		tap(r2, 310, 10);
		assertEquals(saved, pref(path, "begin"));
	}

	@Test
	public void txtGoneFromDiskSaysSoOnOpening() throws Exception {
		// The shelf entry stays while its file is gone.
		new File(txt("gone.txt", "GBK")).delete();
		Read r = openTxt(fromShelf()).get();
		assertEquals("打开电子书失败", ShadowToast.getTextOfLatestToast());
		// With nothing loaded, the reader still answers a forward tap with its last-page toast.
		tap(r, 310, 10);
		assertEquals("已经是最后一页了", toast());
	}

	@Test
	public void txtBookmarkAddedListedReopensReadAtTheMarkAndDeleted() throws Exception {
		txt("utf8.txt", "UTF-8");
		ActivityController<Read> c = openTxt(fromShelf());
		Read r = c.get();
		int total = Integer.parseInt(text(r, R.id.page_progress));
		tap(r, 160, 235);
		r.findViewById(R.id.img_menu_mark).performClick();
		r.findViewById(R.id.img_menu_contents).performClick();
		ListView opening = markList(shadowOf(r).getNextStartedActivity());
		assertEquals("第01段春眠不觉晓处处闻啼鸟", text(opening.getAdapter().getView(0, null, opening), R.id.tv_bookmark_content));
		// The mark on page 1 only checked the list's first row; removing it leaves page 2 as the
		// only mark.
		r.findViewById(R.id.img_menu_mark_added).performClick();
		tap(r, 310, 10);
		tap(r, 160, 235);
		r.findViewById(R.id.img_menu_mark).performClick();
		assertEquals("书签添加成功", toast());
		assertEquals(View.VISIBLE, r.findViewById(R.id.img_menu_mark_added).getVisibility());
		tap(r, 310, 10);
		// Page 3 carries no mark, so the add icon shows again.
		assertEquals(View.VISIBLE, r.findViewById(R.id.img_menu_mark).getVisibility());
		r.findViewById(R.id.img_menu_contents).performClick();
		ListView list = markList(shadowOf(r).getNextStartedActivity());
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("第19段春眠不觉晓处处闻啼鸟", text(row, R.id.tv_bookmark_content));
		list.performItemClick(row, 0, 0);
		// Choosing the row brings the reader back to page 2 through newIntent, with the mark shown
		// as set.
		c.newIntent(shadowOf((Activity) list.getContext()).getNextStartedActivity());
		assertEquals(View.VISIBLE, r.findViewById(R.id.img_menu_mark_added).getVisibility());
		r.findViewById(R.id.img_menu_progress).performClick();
		assertEquals("Page  2/" + total, text(r, R.id.page_progress));
		r.findViewById(R.id.img_menu_mark_added).performClick();
		assertEquals(0, marks());
		// Adding and then removing a mark on page 3 leaves the table empty as well.
		tap(r, 310, 10);
		r.findViewById(R.id.img_menu_mark).performClick();
		r.findViewById(R.id.img_menu_mark_added).performClick();
		assertEquals(0, marks());
		r.findViewById(R.id.img_menu_contents).performClick();
		assertEquals(0, markList(shadowOf(r).getNextStartedActivity()).getAdapter().getCount());
	}

	@Test
	public void txtSelectionSharedAndTranslatedFromThePopup() throws Exception {
		txt("sel.txt", "UTF-8");
		ActivityController<Read> c = openTxt(fromShelf());
		Read r = c.get();
		// A long press near the top-left corner selects the first line and opens a popup with two
		// items: share, then translate.
		longPress(r, 20, 45);
		ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		assertEquals(2, items.getChildCount());
		items.getChildAt(0).performClick();
		Intent in = shadowOf(r).getNextStartedActivity();
		// The reader is paused as a device would pause it while another activity covers it.
		c.pause();
		ShareActivity s = Robolectric.buildActivity(ShareActivity.class, in).setup().get();
		assertEquals("\"第01段春眠不觉晓处处闻啼鸟\"", text(s, R.id.tv_select_text));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network, sharing stops at a toast; the saved network is restored
		// afterwards.
		shadowOf(cm).setActiveNetworkInfo(null);
		s.findViewById(R.id.btn_share_to_sina).performClick();
		assertEquals("休息一下，网络不给力!", toast());
		shadowOf(cm).setActiveNetworkInfo(net);
		s.findViewById(R.id.btn_share_to_sina).performClick();
		idle(100);
		s.findViewById(R.id.btn_share_to_sina).performClick();
		idle(100);
		assertTrue(app.getSharedPreferences("com_weibo_sdk_android", 0).getString("shared_text", "").startsWith("#sel.txt#第01段春眠不觉晓处处闻啼鸟#爱洋葱笔记#"));
		// Confirming the dialog finishes the share screen without starting another activity.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_btn_postive2).performClick();
		assertNull(shadowOf(s).getNextStartedActivity());
		assertTrue(s.isFinishing());

		c.resume();
		longPress(r, 20, 45);
		items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		items.getChildAt(1).performClick();
		TranslateActivity t = Robolectric.buildActivity(TranslateActivity.class, shadowOf(r).getNextStartedActivity()).setup().get();
		String url = shadowOf((WebView) t.findViewById(R.id.web_translate)).getLastLoadedUrl();
		// The translation URL carries the selected line, Uri-encoded, as its query.
		assertTrue(url.contains("tl=en&q=" + Uri.encode("第01段春眠不觉晓处处闻啼鸟")));
	}

	@Test
	public void epubImportedOpensTurnsAcrossChaptersJumpsMarksResizesAndResumes() throws Exception {
		String path = epub("book.epub");
		assertTrue(BookShelfUtil.addEpubToShelf(app, path));
		// Importing unpacks the book under files/.book, image included.
		assertTrue(new File(app.getFilesDir(), ".book/OEBPS/images/c.png").exists());
		Intent in = fromShelf();
		assertEquals(ThirdEpubActivity.class.getName(), in.getComponent().getClassName());
		ActivityController<ThirdEpubActivity> c = Robolectric.buildActivity(ThirdEpubActivity.class, in).setup();
		ThirdEpubActivity a = c.get();
		WebView web = (WebView) ((ViewGroup) a.findViewById(R.id.epubLinearLayout)).getChildAt(0);
		// Reads the private second WebView that counts pages, which is separate from the visible
		// reader WebView.
		Field f = ThirdEpubActivity.class.getDeclaredField("pageWebView");
		f.setAccessible(true);
		WebView count = (WebView) f.get(a);
		until(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(loaded(web).contains("<p>春</p>"));
		// The open leaves the calling thread at default priority 0.
		assertEquals(0, Process.getThreadPriority(Process.myTid()));
		laidOut(web, 2);
		// Chapter one reports 2 pages and chapter two 1 page, which gives 3 pages in total.
		counted(count, 2, 1);
		assertEquals("小书", text(a, R.id.tv_bookname));
		assertEquals("1", text(a, R.id.tv_bookpagenum));
		swipe(a, 300, 100);
		assertEquals("2", text(a, R.id.tv_bookpagenum));
		// Turning past page 2 loads chapter two, which must be laid out before the label reads 3.
		swipe(a, 300, 100);
		assertTrue(loaded(web).contains("<p>秋</p>"));
		laidOut(web, 1);
		assertEquals("3", text(a, R.id.tv_bookpagenum));
		swipe(a, 300, 100);
		assertEquals("已经是最后一页了", toast());
		// Turning back reloads chapter one and lands on its last page, 2.
		swipe(a, 100, 300);
		laidOut(web, 2);
		assertEquals("2", text(a, R.id.tv_bookpagenum));

		a.findViewById(R.id.img_menu_mark).performClick();
		// The mark click waits for the page to report the paragraph text, here the image
		// paragraph.
		page(web, "EpubJS", "paraContent", "夏");
		assertEquals("添加书签成功！", toast());
		ListView list = toc(a, false);
		assertEquals("第二章", list.getAdapter().getItem(1));
		// Chapter entry 1 loads chapter two; its single page is page 3, which carries no mark.
		choose(c, list, 1);
		laidOut(web, 1);
		assertEquals("3", text(a, R.id.tv_bookpagenum));
		assertEquals(View.GONE, a.findViewById(R.id.img_read_bookmark).getVisibility());
		list = toc(a, true);
		assertEquals(1, list.getAdapter().getCount());
		// Mark rows begin with the paragraph text followed by a newline.
		assertTrue(((String) list.getAdapter().getItem(0)).startsWith("夏\n"));
		choose(c, list, 0);
		laidOut(web, 2);
		assertEquals("2", text(a, R.id.tv_bookpagenum));
		assertEquals(View.VISIBLE, a.findViewById(R.id.img_read_bookmark).getVisibility());

		a.findViewById(R.id.size_plus).performClick();
		assertTrue(loaded(web).contains("font-size:20px"));
		// At 20px chapter one reports 3 pages and chapter two 2, so the book has 3 + 2 = 5 pages
		// and the reader stands on page 3.
		laidOut(web, 3);
		counted(count, 3, 2);
		assertEquals("Page  3/5", text(a, R.id.page_progress));
		c.pause().stop().destroy();

		// Reopening reloads chapter one at the saved font size and, once laid out, returns to page
		// 3.
		ThirdEpubActivity a2 = Robolectric.buildActivity(ThirdEpubActivity.class, in).setup().get();
		WebView web2 = (WebView) ((ViewGroup) a2.findViewById(R.id.epubLinearLayout)).getChildAt(0);
		until(() -> shadowOf(web2).getLastLoadDataWithBaseURL() != null);
		assertTrue(loaded(web2).contains("<p>春</p>") && loaded(web2).contains("font-size:20px"));
		laidOut(web2, 3);
		assertEquals("3", text(a2, R.id.tv_bookpagenum));
	}

	@Test
	public void epubUnreadableOrGoneIsRefusedOrSaysSoAndCloses() throws Exception {
		String path = epub("book.epub");
		assertTrue(BookShelfUtil.addEpubToShelf(app, path));
		// The shelf entry survives while the file is overwritten with bytes that are not a zip, so
		// re-adding it fails.
		Files.write(new File(path).toPath(), "no zip".getBytes());
		assertFalse(BookShelfUtil.addEpubToShelf(app, path));
		String[] says = { "格式不支持！", "文件不存在！" };
		// The first pass opens the unreadable file and gets the format toast. The file is then
		// deleted, so the second pass gets the missing-file toast. Both passes finish the
		// activity.
		for (String say : says) {
			ActivityController<ThirdEpubActivity> c = Robolectric.buildActivity(ThirdEpubActivity.class, fromShelf()).setup();
			until(() -> c.get().isFinishing());
			assertEquals(say, toast());
			c.pause().stop().destroy();
			new File(path).delete();
		}
		assertFalse(BookShelfUtil.addEpubToShelf(app, path));
	}

	@Test
	public void txtSelectionHandlesDragOverBlankLines() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i <= 20; i++)
			sb.append(String.format("第%02d段春眠不觉晓处处闻啼鸟\n\n", i));
		File f = new File(app.getFilesDir(), "blank.txt");
		Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
		assertTrue(BookShelfUtil.addTxtToShelf(app, f.getPath()));
		Read r = openTxt(fromShelf()).get();
		PageWidget w = (PageWidget) ((ViewGroup) r.findViewById(R.id.epubLinearLayout_txt)).getChildAt(0);
		// The step in pixels that a handle moves for one line in the drags below.
		int line = 22;
		longPress(r, 20, 45);
		frame(w);
		drag(r, w, w.handleDn_Rect, 0, line);
		drag(r, w, w.handleUp_Rect, -20, 0);
		assertEquals("第01段春眠不觉晓处处闻啼鸟", w.selectionStr);
		drag(r, w, w.handleUp_Rect, 0, line);
		// Moving the upper handle down one line past the lower one leaves the selection empty.
		assertEquals("", w.selectionStr);
		tap(r, 160, 400);
		longPress(r, 20, 45 + 2 * line);
		frame(w);
		drag(r, w, w.handleUp_Rect, 0, -line);
		drag(r, w, w.handleDn_Rect, 20, 0);
		assertEquals("第02段春眠不觉晓处处闻啼鸟", w.selectionStr);
		drag(r, w, w.handleDn_Rect, 0, -line);
		// Moving the lower handle up one line above the upper one likewise empties the selection.
		assertEquals("", w.selectionStr);
	}
}
