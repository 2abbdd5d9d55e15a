/*
 * Drives EpubReadActivity under Robolectric, where no page script runs. @Before puts the sample
 * book 0 on the shelf, and open() builds the reader and waits for its web view. page() and count()
 * then call the reader's Java script interfaces by reflection with chosen layout figures, so that
 * pages get numbers. touch() sends taps and swipes, while follow(), tab() and back() build the
 * screens the reader starts and hand their results back to it. The fields hold shared state: c and
 * a are the current reader, request is its last started intent and m is the menu activity. open()
 * must therefore come before any other helper, and follow() before back().
 */
package com.velrerex.reader.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.BookState;
import com.velrerex.reader.services.Downloader;
import com.velrerex.reader.utils.UserUtils;
import com.velrerex.server.BookServer;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.NoteBean;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.reader.database.BookmarkDBHelper;
import com.velrerex.reader.database.NoteDatabaseDAO;
import com.velrerex.reader.epubfunction.EpubWebView;
import com.velrerex.reader.utils.CommonUtil;
import com.velrerex.reader.utils.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class EpubReadJobTest {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<EpubReadActivity> c;
	EpubReadActivity a;

	static void idle() throws Exception {
		// Sleeps 30 ms of real time for background work, then runs the main-looper tasks due
		// within the next 300 ms.
		Thread.sleep(30);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	static Object js(WebView w, String name, String method, Object... args) throws Exception {
		// Looks up the object registered under name and invokes the first declared method with the
		// given name, private or not. A method that does not exist fails the test with its name.
		Object o = shadowOf(w).getJavascriptInterface(name);
		for (Method m : o.getClass().getDeclaredMethods())
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		throw new AssertionError(method);
	}

	// the bundled sample, as SplashActivity.firstIn puts it on the shelf
	@Before
	public void sample() throws Exception {
		FileHelper.copyDataBase(app, CommonUtil.getBooksDir(), "0.zip", "0.zip");
		ContentValues cv = new ContentValues();
		// isDownload 4 is the same value that download() below waits for after a store download.
		cv.put("bookId", 0);
		cv.put("zhname", "小王子");
		cv.put("enname", "The Little Prince");
		cv.put("isDownload", 4);
		new BookDBHelper(app).getWritableDatabase().insert("download", null, cv);
	}

	static Intent book(long id, String zh, String en) {
		Book b = new Book();
		b.setBookId(id);
		b.setTitle(zh);
		b.setEnglishTitle(en);
		// isPreview is false, so the full book opens unless a test overrides it.
		return new Intent().putExtra("book", b).putExtra("isPreview", false);
	}

	EpubReadActivity open(Intent i) throws Exception {
		c = Robolectric.buildActivity(EpubReadActivity.class, i).setup();
		a = c.get();
		// Waits up to 40 idles, about 1.2 s of real time. The loop also stops when the reader
		// finishes itself, which is how a book that cannot be opened shows.
		for (int n = 0; n < 40 && web() == null && !a.isFinishing(); n++)
			idle();
		return a;
	}

	EpubWebView web() {
		// Returns the first child of epubLinearLayout, or null before the reader has added one;
		// open() relies on that null.
		return (EpubWebView) ((LinearLayout) a.findViewById(R.id.epubLinearLayout)).getChildAt(0);
	}

	ShadowWebView.LoadDataWithBaseURL loaded() {
		return shadowOf(web()).getLastLoadDataWithBaseURL();
	}

	String text(int id) {
		return text(a, id);
	}

	static String text(Activity x, int id) {
		return text(x.getWindow().getDecorView(), id);
	}

	static String text(View x, int id) {
		return ((TextView) x.findViewById(id)).getText().toString();
	}

	static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.new_data_toast_message)).getText().toString();
	}

	// the page's part: the chapter laid out in columns; paragraph i starts on page starts[i] and ends there
	void page(int what, int... starts) throws Exception {
		// Example: page(3, 1, 1, 2, 2) sends tops "10,110,210,310" and ends "90,190,290,390". It
		// passes "1,1,2,2" as both the start pages and the end pages, and a scroll width of 2 ×
		// mWidth by 400, since the highest page is 2. The first argument is passed through
		// unchanged.
		StringBuilder top = new StringBuilder(), end = new StringBuilder(), p = new StringBuilder();
		int pages = 1;
		for (int i = 0; i < starts.length; i++) {
			String s = i == 0 ? "" : ",";
			top.append(s).append(10 + 100 * i);
			end.append(s).append(90 + 100 * i);
			p.append(s).append(starts[i]);
			pages = Math.max(pages, starts[i]);
		}
		js(web(), "EpubJS", "metrics", pages * a.mWidth, 400, top.toString(), end.toString(), p.toString(), p.toString(), what);
		idle();
	}

	// the counting page: every chapter `pages` columns
	void count(int chapters, int pages) throws Exception {
		WebView w = (WebView) a.findViewById(R.id.comPageCountWebview);
		Object last = null;
		// Answers each new document that the page-count view loads; documents are compared by
		// identity with the last one. The answer is a scroll width of `pages` columns, four fixed
		// paragraph positions and the completion call. It stops after `chapters` documents or 40
		// idles. For example, count(3, 2) gives the sample 6 pages.
		for (int n = 0; n < 40 && chapters > 0; n++) {
			idle();
			Object l = shadowOf(w).getLastLoadDataWithBaseURL();
			if (l != null && l != last) {
				last = l;
				js(w, "JSInterface", "setScrollWidth", pages * a.mWidth, 400);
				js(w, "JSInterface", "setParagraphPosition", new int[] { 10, 210, 430, 650 }, new int[] { 80, 80, 80, 80 });
				js(w, "JSInterface", "setCompleteInterface");
				chapters--;
			}
		}
		idle();
	}

	void touch(float x1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		// All three events share one down time, t, and span 20 ms, starting at y 200. A move is
		// sent only when the end point differs, so equal points make a tap. In these tests x 300
		// is the right side, 20 the left side and 160 the middle, which toggles the menu; ending
		// at y 400 is a downward swipe.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 200, 0));
		if (x1 != x2 || y2 != 200)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (200 + y2) / 2, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	@Test
	public void opensTheSampleAndAStoreBook() throws Exception {
		open(book(0, "小王子", "The Little Prince"));
		// The chapter loads with a base URL inside book 0's zh part, at the default 18px font,
		// with the selection script placed ahead of jquery.js.
		assertTrue(loaded().baseUrl.endsWith("/.0/zh/OEBPS/"));
		assertTrue(loaded().data.contains("font-size:18px"));
		assertTrue(loaded().data.contains("android.selection.js'></script>\n<script src='file:///android_asset/jquery.js"));
		assertTrue(loaded().data.contains("六年前，我的飞机在撒哈拉沙漠里坏了"));
		// Chapter 1 spreads four paragraphs over two pages, and the counter reports three chapters
		// of two pages each. The first page therefore reads "1".
		page(3, 1, 1, 2, 2);
		assertEquals("小王子", text(R.id.tv_bookname));
		count(3, 2);
		assertEquals("1", text(R.id.tv_bookpagenum));
		c.pause().stop().destroy();
		login();
		// Downloads book 57 in full through the logged-in store, then opens it like the sample.
		Intent b = download(book(57, "星星的旅行", "A Journey of Stars"), false);
		open(b);
		assertTrue(loaded().data.contains("一颗小星星厌倦了天天待在同一个地方"));
		page(3, 1, 1, 2);
		assertEquals("星星的旅行", text(R.id.tv_bookname));
		c.pause().stop().destroy();
		((AppContext) app).setKey("0123456789abcdef"); // not this device's key
		// After the key change, reopening book 57 toasts "打开书籍失败!" and finishes. Book 99, never
		// downloaded, toasts the message without "!", so the two causes can be told apart.
		open(b);
		assertEquals("打开书籍失败!", toast());
		assertTrue(a.isFinishing());
		open(book(99, "无", "None")); // nothing downloaded
		assertEquals("打开书籍失败", toast());
		assertTrue(a.isFinishing());
	}

	void login() throws Exception {
		BookServer.start();
		AppContext ac = (AppContext) app;
		// Logs in directly through UserUtils.userLogin with the app's device token and marks
		// AppContext as logged in, skipping LoginActivity.
		ac.user = UserUtils.userLogin("reader@velrerex.example", "e10adc3949ba59abbe56e057f20f883e", ac.getDeviceToken());
		ac.isLogin = true;
	}

	// the store's download, as BookDetailActivity2 starts it; the shelf opens it with isPreview = (downloadType != 1)
	Intent download(Intent b, boolean preview) throws Exception {
		Book k = (Book) b.getSerializableExtra("book");
		// Starts the same Downloader that the store uses, then polls, up to 100 idles, until the
		// book's row has isDownload "4". The returned intent carries the same isPreview as the
		// download.
		new Downloader(k, app, preview).startDownload();
		for (int n = 0; n < 100 && !"4".equals(row(k.getBookId())); n++)
			idle();
		return b.putExtra("isPreview", preview);
	}

	String row(long id) {
		return query("select isDownload from download where bookId=" + id);
	}

	String query(String sql) {
		Cursor k = new BookDBHelper(app).getReadableDatabase().rawQuery(sql, null);
		// Returns the first column of the first row, or null when there is no row; the cursor is
		// closed either way.
		String r = k.moveToFirst() ? k.getString(0) : null;
		k.close();
		return r;
	}

	@Test
	public void turnsPages() throws Exception {
		// TurnPageActivity's choices set the reader's page-turn animation: slide here, then none
		// and fade further down. Each change is followed by pause() and resume() of the reader
		// before it is tested.
		Activity t = Robolectric.buildActivity(TurnPageActivity.class).setup().get();
		t.findViewById(R.id.layout_slide_out).performClick();
		open(book(0, "小王子", "The Little Prince"));
		page(3, 1, 1, 2, 2);
		count(3, 2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_read_help).getVisibility());
		touch(300, 300, 200); // the first tap closes the help
		assertEquals(View.GONE, a.findViewById(R.id.layout_read_help).getVisibility());
		touch(300, 300, 200); // tap right side
		assertEquals("2", text(R.id.tv_bookpagenum));
		assertEquals(a.mWidth, web().getScrollX());
		// Page 2 is the last page of chapter 1, so a left swipe loads chapter 2 with the slide
		// animation, and the counter moves on to 3.
		touch(300, 20, 200); // swipe left: next chapter
		View anim = a.findViewById(R.id.iv_anim);
		assertTrue(anim.getAnimation() instanceof TranslateAnimation);
		assertTrue(loaded().data.contains("第二章"));
		page(3, 1, 1, 2, 2);
		assertEquals("3", text(R.id.tv_bookpagenum));
		touch(20, 300, 200); // swipe right: back to the last page of chapter 1
		assertTrue(loaded().data.contains("第一章"));
		page(3, 1, 1, 2, 2);
		assertEquals("2", text(R.id.tv_bookpagenum));
		assertEquals(a.mWidth, web().getScrollX());
		// From chapter 1 page 2, the first left tap reaches page 1 and the second toasts that this
		// is the first page.
		touch(20, 20, 200);
		touch(20, 20, 200);
		assertEquals("已经是第一页", toast());
		t.findViewById(R.id.layout_none).performClick();
		c.pause().resume();
		touch(300, 20, 200);
		// With no animation the image view stays hidden, and the swipe lands on page 2 straight
		// away.
		assertEquals(View.GONE, anim.getVisibility());
		assertEquals(a.mWidth, web().getScrollX());
		t.findViewById(R.id.layout_fade_out).performClick();
		c.pause().resume();
		touch(20, 300, 200);
		assertTrue(anim.getAnimation() instanceof AlphaAnimation);
		// From page 1, five right taps reach page 6, the last of the 3 × 2 pages, and the sixth
		// tap shows the end-of-book view. loaded() changes identity only when a tap loads another
		// chapter, and that chapter then needs its metrics.
		for (int i = 0; i < 6; i++) {
			Object l = loaded();
			touch(300, 300, 200);
			if (loaded() != l)
				page(3, 1, 1, 2, 2);
		}
		assertEquals("6", text(R.id.tv_bookpagenum));
		assertEquals(View.VISIBLE, a.findViewById(R.id.read_end_view).getVisibility());
		a.findViewById(R.id.btn_writereview).performClick();
		Intent r = shadowOf(a).getNextStartedActivity();
		assertEquals(ReviewActivity.class.getName(), r.getComponent().getClassName());
		// The review screen gets bookId 53, the id the server uses for the sample, not the local
		// 0.
		assertEquals(53L, r.getLongExtra("bookId", 0));
		a.findViewById(R.id.btn_gotobookcity).performClick();
		// The book-city intent reads -1 under a default of -1. The shelf button sends from=1 and
		// finishes the reader.
		assertEquals(-1, shadowOf(a).getNextStartedActivity().getIntExtra("from", -1));
		a.findViewById(R.id.btn_gotobookshelf).performClick();
		assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("from", 0));
		assertTrue(a.isFinishing());
	}

	// open the sample at chapter 1 page 2 (paragraph 3 on top), help closed, menu open
	void openAtPage2() throws Exception {
		open(book(0, "小王子", "The Little Prince"));
		page(3, 1, 1, 2, 2);
		count(3, 2);
		touch(300, 300, 200);
		touch(300, 300, 200);
		touch(160, 160, 200);
		// Also waits, up to 40 idles, until AppContext holds the Chinese paragraph strings.
		for (int n = 0; n < 40 && ((AppContext) app).getZhContentStrings() == null; n++)
			idle();
	}

	/**
	 * The intent the reader started last. follow() sets it, and back() and the tests use it to
	 * route results to the reader.
	 */
	Intent request;

	/**
	 * The Menu_chapter_mark activity that tab() built; a tab's result is read from it.
	 */
	Activity m;

	// the reader's menu opens Menu_chapter_mark; Robolectric can't run its LocalActivityManager,
	// so the tab's activity is built from the tab's intent with Menu_chapter_mark as its parent
	Activity tab(String field, Class<? extends Activity> cls) throws Exception {
		a.findViewById(R.id.img_menu_contents).performClick();
		m = follow(Menu_chapter_mark.class);
		// Reads the tab's intent from the named Menu_chapter_mark field by reflection. When the
		// name is null, an explicit intent to cls is made instead.
		Activity t = Robolectric.buildActivity(cls, field == null ? new Intent(m, cls) : (Intent) org.robolectric.util.ReflectionHelpers.getField(m, field)).setup().get();
		shadowOf(t).setParent(m);
		return t;
	}

	// the screen `t` finished (a tab's activity gives its result through its parent `m`): the result goes back to the reader
	void back(Activity t, Activity m) throws Exception {
		assertTrue(t.isFinishing());
		// Delivers the result under the intent that started the screen, then resumes the reader,
		// as on returning from a child screen.
		shadowOf(a).receiveResult(request, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		c.resume();
		idle();
	}

	// the screen the reader started, the reader paused meanwhile
	Activity follow(Class<? extends Activity> cls) throws Exception {
		request = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), request.getComponent().getClassName());
		// Pauses the reader, as when the new screen covers it; back() or the test resumes it
		// later.
		c.pause();
		return Robolectric.buildActivity(cls, request).setup().get();
	}

	// an item of the text-selection / note menu (QuickAction)
	static void popup(int i) throws Exception {
		// Runs pending work so the popup is shown, then clicks entry i of its tracks row. In these
		// tests a text selection offers note 0, share 1, translate 2 and search 3. A touched note
		// offers edit 0, share 1 and delete 2.
		idle();
		((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks)).getChildAt(i).performClick();
	}

	String js() {
		// The reader drives its page with javascript: URLs, so the last loaded URL is the last
		// script it sent.
		return shadowOf(web()).getLastLoadedUrl();
	}

	static View item(Activity m, int list, int pos) {
		ListView l = (ListView) m.findViewById(list);
		// A measure and a 320 × 2000 layout give the list a size before the click, and the item is
		// clicked with its position as its id.
		l.measure(0, 0);
		l.layout(0, 0, 320, 2000);
		l.performItemClick(l.getAdapter().getView(pos, null, l), pos, pos);
		return l;
	}

	@Test
	public void switchesLanguageAtTheSameParagraph() throws Exception {
		openAtPage2();
		assertEquals(View.VISIBLE, a.findViewById(R.id.menu_Relative).getVisibility());
		a.findViewById(R.id.img_menu_change_en).performClick();
		assertTrue(loaded().baseUrl.endsWith("/.0/en/OEBPS/"));
		assertTrue(loaded().data.contains("font-size:18px"));
		// First every paragraph is on page 1. The reader then asks again through
		// epubMetrics(mWidth, 4), and page(4, …) answers with paragraph 3 on page 3. The English
		// text thus keeps paragraph 3 on top, at scrollX 2 × mWidth and page "3".
		page(3, 1, 1, 1, 1);
		assertTrue(shadowOf(web()).getLastLoadedUrl().endsWith("epubMetrics(" + a.mWidth + ",4)"));
		page(4, 1, 1, 3, 3); // paragraph 3 now on page 3
		count(3, 3);
		assertEquals("The Little Prince", text(R.id.tv_bookname));
		assertEquals(2 * a.mWidth, web().getScrollX());
		assertEquals("3", text(R.id.tv_bookpagenum));
		// Swiping down switches back to Chinese, where paragraph 3 is again on page 2.
		touch(160, 160, 400); // swipe down: back to Chinese
		assertTrue(loaded().baseUrl.endsWith("/.0/zh/OEBPS/"));
		page(3, 1, 1, 2, 2);
		page(4, 1, 1, 2, 2);
		assertEquals("小王子", text(R.id.tv_bookname));
		assertEquals("2", text(R.id.tv_bookpagenum));
	}

	@Test
	public void oneLanguageBookHasNoTranslation() throws Exception {
		ZipFile z = new ZipFile(CommonUtil.getBooksDir() + "0.zip");
		// Rewrites the sample zip with only its zh/ entries and renames the result over 0.zip,
		// which leaves a book with no English part.
		ZipOutputStream o = new ZipOutputStream(new FileOutputStream(CommonUtil.getBooksDir() + "zh.zip"));
		for (ZipEntry e : Collections.list(z.entries()))
			if (e.getName().startsWith("zh/")) {
				o.putNextEntry(new ZipEntry(e.getName()));
				o.write(FileHelper.inputToByte(z.getInputStream(e)));
			}
		o.close();
		new File(CommonUtil.getBooksDir() + "zh.zip").renameTo(new File(CommonUtil.getBooksDir() + "0.zip"));
		openAtPage2();
		a.findViewById(R.id.img_menu_change_en).performClick();
		assertEquals("抱歉，没有对应的译文", toast());
		assertTrue(loaded().baseUrl.endsWith("/zh/OEBPS/"));
	}

	@Test
	public void fontSizeBrightnessAndProgressAreKept() throws Exception {
		openAtPage2();
		a.findViewById(R.id.img_menu_textsize).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.light_seekbar_layout).getVisibility());
		// One press takes the font from 18px to 20px, and a second press toasts that the largest
		// size is reached. Paragraph 3 is now on page 3, and count(3, 3) gives nine pages in all.
		a.findViewById(R.id.size_plus).performClick();
		assertTrue(loaded().data.contains("font-size:20px"));
		page(3, 1, 2, 3, 3);
		count(3, 3);
		a.findViewById(R.id.size_plus).performClick();
		assertEquals("已达到最大字号", toast());
		assertEquals("3", text(R.id.tv_bookpagenum));
		SeekBar light = (SeekBar) a.findViewById(R.id.light_progress);
		int before = light.getProgress();
		a.findViewById(R.id.light_plus).performClick();
		assertEquals(before + 10, light.getProgress());
		// The brightness bar rises by 10, and the window's screenBrightness becomes progress /
		// 255.
		assertEquals((before + 10) / 255f, a.getWindow().getAttributes().screenBrightness, 0.001);
		a.findViewById(R.id.img_menu_progress).performClick();
		SeekBar progress = (SeekBar) a.findViewById(R.id.seekbar_read_progress);
		// A maximum of 9 matches the 3 × 3 pages counted above. Progress 7 loads chapter 3, whose
		// first page is 7.
		assertEquals(9, progress.getMax());
		progress.setProgress(7);
		shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
		assertTrue(loaded().data.contains("第三章"));
		page(3, 1, 2, 3, 3);
		assertEquals("7", text(R.id.tv_bookpagenum));
		// The reader is destroyed and reopened, and it must restore the font size, the chapter,
		// the page and the brightness.
		c.pause().stop().destroy();
		open(book(0, "小王子", "The Little Prince"));
		assertTrue(loaded().data.contains("font-size:20px"));
		assertTrue(loaded().data.contains("第三章"));
		page(3, 1, 2, 3, 3);
		assertEquals("7", text(R.id.tv_bookpagenum));
		assertEquals(before + 10, ((SeekBar) a.findViewById(R.id.light_progress)).getProgress());
	}

	@Test
	public void bookmarksAreAddedListedAndRemoved() throws Exception {
		openAtPage2();
		a.findViewById(R.id.img_menu_mark).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.img_read_bookmark).getVisibility());
		// A left swipe from chapter 1 page 2 loads chapter 2, whose page has no bookmark.
		touch(300, 20, 200);
		page(3, 1, 1, 2, 2);
		assertEquals(View.GONE, a.findViewById(R.id.img_read_bookmark).getVisibility());
		touch(160, 160, 200);
		Activity t = tab("markIntent", BookmarkActivity.class);
		ListView l = (ListView) t.findViewById(R.id.listview_bookmarks);
		assertEquals(1, l.getAdapter().getCount());
		View v = l.getAdapter().getView(0, null, l);
		// The bookmark shows the start of the top paragraph, cut off with "...", and its page
		// number.
		assertEquals("第一天夜里，我睡在离人烟千里远的...", ((TextView) v.findViewById(R.id.tv_bookmark_content)).getText());
		assertEquals("第2页", ((TextView) v.findViewById(R.id.tv_bookmark_page)).getText());
		item(t, R.id.listview_bookmarks, 0);
		back(t, m);
		assertTrue(loaded().data.contains("第一章"));
		page(3, 1, 1, 2, 2);
		assertEquals("2", text(R.id.tv_bookpagenum));
		assertEquals(View.VISIBLE, a.findViewById(R.id.img_read_bookmark).getVisibility());
		touch(160, 160, 200);
		// Removing the mark from the menu hides the icon and leaves no mark for book 0 in the
		// database.
		a.findViewById(R.id.img_menu_mark_added).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.img_read_bookmark).getVisibility());
		assertEquals(0, new BookmarkDBHelper(app).selectMarks(0, 1).size());
	}

	@Test
	public void contentsJumpToAChapter() throws Exception {
		openAtPage2();
		Activity t = tab("contentIntent", ContentActivity.class);
		ListView l = (ListView) t.findViewById(R.id.listview);
		assertEquals(3, l.getAdapter().getCount());
		assertEquals("第三章 玫瑰和狐狸", l.getAdapter().getItem(2));
		item(t, R.id.listview, 2);
		back(t, m);
		assertTrue(loaded().data.contains("第三章"));
		page(3, 1, 1, 2, 2);
		assertEquals("5", text(R.id.tv_bookpagenum));
	}

	@Test
	public void notesAreWrittenUnderlinedListedEditedAndDeleted() throws Exception {
		openAtPage2();
		touch(160, 160, 200);
		// Reports a selection in paragraph 3 that starts at offset 6, along with its screen
		// coordinates. The menu's first entry opens NoteActivity with that text.
		js(web(), "EpubJS", "selected", "我睡在离人烟千里远的沙地上", 3, 6, 10f, 10f, 30f, 200f, 30f);
		popup(0);
		Activity n = follow(NoteActivity.class);
		assertEquals("我睡在离人烟千里远的沙地上", ((TextView) n.findViewById(R.id.tv_select_text_note)).getText());
		n.findViewById(R.id.btn_note_down).performClick();
		assertEquals("批注内容不能为空", toast());
		((TextView) n.findViewById(R.id.et_note_userinput_content)).setText("好句子");
		n.findViewById(R.id.btn_note_down).performClick();
		// Saving starts the reader again with flag 3, delivered through newIntent. The reader then
		// underlines the selection by rewriting paragraph 3 with a span whose id, 1, is the one
		// noteTouched uses below.
		Intent back = shadowOf(n).getNextStartedActivity();
		assertEquals(3, back.getIntExtra("flag", 0));
		c.newIntent(back);
		String span = "replaceParagraphText('3','第一天夜里，<span style=\\'border-bottom:2px solid #FF4500;\\' id=\\'1\\'>我睡在离人烟千里远的沙地上</span>";
		assertTrue(js(), js().contains(span));
		// NoteActivity's own result is cancelled. After resume and fresh metrics the underline is
		// applied again.
		shadowOf(a).receiveResult(request, Activity.RESULT_CANCELED, null);
		c.resume();
		page(3, 1, 1, 2, 2);
		assertTrue(js().contains(span));
		Activity t = tab(null, ShowNoteActivity.class);
		ListView l = (ListView) t.findViewById(R.id.listview_shownote);
		assertEquals("好句子", ((TextView) l.getAdapter().getView(0, null, l).findViewById(R.id.note_content)).getText());
		touch(20, 20, 200);
		item(t, R.id.listview_shownote, 0);
		back(t, m);
		page(3, 1, 1, 2, 2);
		assertEquals("2", text(R.id.tv_bookpagenum));
		js(web(), "EpubJS", "noteTouched", 1, 10f, 10f, 200f, 30f); // a tap on the underline
		popup(0);
		n = follow(NoteActivity.class);
		assertEquals("好句子", ((TextView) n.findViewById(R.id.et_note_userinput_content)).getText().toString());
		((TextView) n.findViewById(R.id.et_note_userinput_content)).setText("真好");
		n.findViewById(R.id.btn_note_down).performClick();
		// An edited note is saved the same way as a new one, and the share entry then opens
		// pre-filled with the edited text.
		c.newIntent(shadowOf(n).getNextStartedActivity()).resume();
		js(web(), "EpubJS", "noteTouched", 1, 10f, 10f, 200f, 30f);
		popup(1);
		Activity sh = follow(ShareActivity.class);
		assertEquals("真好", ((TextView) sh.findViewById(R.id.et_share_userinput_content)).getText().toString());
		c.resume();
		js(web(), "EpubJS", "noteTouched", 1, 10f, 10f, 200f, 30f);
		assertTrue(web().getIsSelectionTouch());
		// Deleting ends selection mode and leaves no notes for book 0.
		popup(2);
		assertFalse(web().getIsSelectionTouch());
		assertEquals(0, new NoteDatabaseDAO(app).selectAllNote(0, 0, 1).size());
	}

	// a note on `text` at `offset` of paragraph `para`, written through the selection menu and NoteActivity
	void note(String text, int para, int offset, String content) throws Exception {
		js(web(), "EpubJS", "selected", text, para, offset, 10f, 10f, 30f, 200f, 30f);
		popup(0);
		Activity n = follow(NoteActivity.class);
		((TextView) n.findViewById(R.id.et_note_userinput_content)).setText(content);
		n.findViewById(R.id.btn_note_down).performClick();
		// newIntent is followed by resume, so the reader has the saved note before it continues.
		c.newIntent(shadowOf(n).getNextStartedActivity()).resume();
	}

	@Test
	public void aNoteInsideAnotherNoteJoinsIt() throws Exception {
		openAtPage2();
		touch(160, 160, 200);
		note("我睡在离人烟千里远的沙地上", 3, 6, "好句子");
		// "人烟" at offset 10 lies inside the first note, which covers 6 to 19 (6 plus 13
		// characters). No second note is made: the first keeps its range and text and has "\n远"
		// appended.
		note("人烟", 3, 10, "远");
		NoteBean n = new NoteDatabaseDAO(app).selectAllNote(0, 0, 1).get(0);
		assertEquals("我睡在离人烟千里远的沙地上", n.getSelectedString());
		assertEquals(6, n.getStartOffset());
		assertEquals(19, n.getEndOffset());
		assertEquals("好句子\n远", n.getNoteText());
	}

	@Test
	public void aNoteOnTextWithAnApostropheIsUnderlined() throws Exception {
		login();
		Intent b = download(book(53, "小王子", "The Little Prince"), false);
		// The row is edited so that the reader opens in English at chapter index 1 and screen 1.
		new BookDBHelper(app).getWritableDatabase().execSQL("update download set curReadBookType=0, enReadChapter=1, enReadScreenIndex=1 where bookId=53");
		open(b); // last read in English, chapter 2
		page(3, 1, 1, 1, 1);
		for (int n = 0; n < 40 && ((AppContext) app).getEnContentStrings() == null; n++)
			idle();
		touch(300, 300, 200);
		note("little prince's planet", 6, 7, "a rose");
		// The apostrophe is escaped as \' inside replaceParagraphText, in the same way as the
		// quotes around the span's attributes.
		assertTrue(js(), js().contains("'6','On the <span style=\\'border-bottom:2px solid #FF4500;\\' id=\\'1\\'>little prince\\'s planet</span> grew"));
	}

	@Test
	public void backLeavesTheReaderWhenAChapterCannotBeRead() throws Exception {
		// Copies every entry except one into bad.zip, then renames bad.zip over 0.zip.
		ZipFile z = new ZipFile(CommonUtil.getBooksDir() + "0.zip");
		ZipOutputStream o = new ZipOutputStream(new FileOutputStream(CommonUtil.getBooksDir() + "bad.zip"));
		for (ZipEntry e : Collections.list(z.entries()))
			if (!e.getName().equals("zh/OEBPS/chapter3.xhtml")) { // a chapter the book lists but lacks
				o.putNextEntry(new ZipEntry(e.getName()));
				o.write(FileHelper.inputToByte(z.getInputStream(e)));
			}
		o.close();
		new File(CommonUtil.getBooksDir() + "bad.zip").renameTo(new File(CommonUtil.getBooksDir() + "0.zip"));
		open(book(0, "小王子", "The Little Prince"));
		page(3, 1, 1, 2, 2);
		touch(300, 300, 200);
		backKey(); // online, the paragraphs never parsed
		assertTrue(a.isFinishing());
	}

	@Test
	public void searchesTheBookFromTheMenuAndASelection() throws Exception {
		openAtPage2();
		a.findViewById(R.id.img_menu_search).performClick();
		Activity t = follow(SearchActivity.class);
		t.findViewById(R.id.btn_search).performClick();
		assertEquals("搜索字段不能为空", toast());
		((TextView) t.findViewById(R.id.et_content)).setText("秘密");
		t.findViewById(R.id.btn_search).performClick();
		// "秘密" is found once, on page 6.
		assertEquals("已找到1条结果", text(t, R.id.tv_search_tv_search_resultcount));
		ListView l = (ListView) t.findViewById(R.id.list_hotsearch);
		View v = l.getAdapter().getView(0, null, l);
		assertEquals("Page6", text(v, R.id.search_page));
		assertTrue(text(v, R.id.search_content).contains("一个秘密"));
		item(t, R.id.list_hotsearch, 0);
		// The reader starts SearchActivity directly, so it is both the finished screen and the
		// screen whose result goes back.
		back(t, t);
		assertTrue(loaded().data.contains("第三章"));
		page(3, 1, 1, 2, 2);
		assertEquals("6", text(R.id.tv_bookpagenum));
		js(web(), "EpubJS", "selected", "狐狸", 11, 14, 10f, 10f, 30f, 200f, 30f);
		popup(3);
		t = follow(SearchActivity.class);
		assertEquals("狐狸", text(t, R.id.et_content));
		t.findViewById(R.id.btn_search).performClick();
		assertEquals("已找到4条结果", text(t, R.id.tv_search_tv_search_resultcount));
		l = (ListView) t.findViewById(R.id.list_hotsearch);
		assertEquals("只狐狸。狐狸请他...", text(l.getAdapter().getView(2, null, l), R.id.search_content)); // the paragraph's second match
		item(t, R.id.list_hotsearch, 0);
		back(t, t);
		page(3, 1, 1, 2, 2);
		// The first result for "狐狸" is on page 5, the first page of chapter 3.
		assertEquals("5", text(R.id.tv_bookpagenum));
	}

	@Test
	public void sharesAndTranslatesASelection() throws Exception {
		openAtPage2();
		touch(160, 160, 200);
		touch(300, 20, 200);
		page(3, 1, 1, 2, 2);
		// Text in paragraph 6 of chapter 2 is selected, and the share entry shows it in quotes.
		js(web(), "EpubJS", "selected", "一颗只比房子大一点的小行星", 6, 11, 10f, 10f, 30f, 200f, 30f);
		popup(1);
		Activity t = follow(ShareActivity.class);
		assertEquals("\"一颗只比房子大一点的小行星\"", text(t, R.id.tv_select_text));
		((TextView) t.findViewById(R.id.et_share_userinput_content)).setText("想去");
		// Each of the two share buttons is pressed twice: the first press links the account, and
		// the second shares.
		for (int b : new int[] { R.id.btn_share_to_sina, R.id.btn_share_to_tencent }) {
			t.findViewById(b).performClick(); // links the account
			idle();
			assertFalse(text(t, b).contains("未关联"));
			t.findViewById(b).performClick();
			idle();
		}
		// The shared text is the book title, the selection, a fixed tag and the user's words, each
		// after a '#'; both stores are checked by prefix.
		String shared = "#小王子#一颗只比房子大一点的小行星#爱洋葱笔记#想去";
		assertTrue(app.getSharedPreferences("com_weibo_sdk_android", 0).getString("shared_text", "").startsWith(shared));
		assertTrue(app.getSharedPreferences("ANDROID_SDK", 0).getString("SHARED_TEXT", "").startsWith(shared));
		// The confirmation dialog's positive button closes it, and the share screen's result is
		// cancelled.
		ShadowDialog.getLatestDialog().findViewById(R.id.dlg_btn_postive2).performClick();
		shadowOf(a).receiveResult(request, Activity.RESULT_CANCELED, null);
		c.resume();
		page(3, 1, 1, 2, 2);
		assertTrue(loaded().data.contains("第二章"));
		assertEquals("3", text(R.id.tv_bookpagenum));
		js(web(), "EpubJS", "selected", "猴面包树", 7, 4, 10f, 10f, 30f, 200f, 30f);
		popup(2);
		t = follow(TranslateActivity.class);
		// Translation loads a page whose URL ends with target language en and the URL-encoded
		// selection.
		assertTrue(shadowOf((WebView) t.findViewById(R.id.web_translate)).getLastLoadedUrl().endsWith("tl=en&q=" + Uri.encode("猴面包树")));
	}

	@Test
	public void previewShowsTheBuyButton() throws Exception {
		BookServer.start();
		// Downloads book 54 as a preview with no login; its chapter has two pages.
		open(download(book(54, "灯塔守护人", "The Lighthouse Keeper"), true));
		page(3, 1, 1, 2);
		touch(300, 300, 200);
		touch(160, 160, 200);
		// After a page turn and opening the menu, the preview tips bar is shown. Its buy button
		// opens the detail screen for book 54 with BuyBook=1 and closes the reader.
		assertEquals(View.VISIBLE, a.findViewById(R.id.preview_tips).getVisibility());
		a.findViewById(R.id.btn_preview_buy).performClick();
		Intent d = shadowOf(a).getNextStartedActivity();
		assertEquals(BookDetailActivity2.class.getName(), d.getComponent().getClassName());
		assertEquals(54, ((Book) d.getSerializableExtra("book")).getBookId());
		assertEquals(1, d.getIntExtra("BuyBook", 0));
		assertTrue(a.isFinishing());
	}

	@Test
	public void settingsButtonOpensThePersonalPageAndComesBack() throws Exception {
		openAtPage2();
		a.findViewById(R.id.img_menu_setting).performClick();
		Activity t = follow(MainActivity.class);
		// The personal page is MainActivity started with from=0 and its tab bar hidden. Its back
		// button finishes it, and the reader returns to chapter 1 page 2.
		assertEquals(0, request.getIntExtra("from", -1));
		assertEquals(View.INVISIBLE, t.findViewById(R.id.rg_tabss).getVisibility());
		t.findViewById(R.id.default_back).performClick();
		shadowOf(a).receiveResult(request, shadowOf(t).getResultCode(), null);
		c.resume();
		assertTrue(loaded().data.contains("第一章"));
		page(3, 1, 1, 2, 2);
		assertEquals("2", text(R.id.tv_bookpagenum));
	}

	/**
	 * The base URL of the server's services; post() appends a service path to it.
	 */
	static final String API = "http://reader.example:8080/mobileback/";

	static String post(String path, String json) throws Exception {
		// Posts the JSON through InternetApi with the app's global session, so each call is made
		// as the logged-in user.
		return InternetApi.readJson(API + path, new JSONObject(json), InternetApi.globalSession);
	}

	void backKey() throws Exception {
		// Sends only a key-down, then waits up to 40 idles for the reader to finish. The lifecycle
		// is then run through to destroy, so that any work done on leaving happens before the test
		// checks its results.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		for (int n = 0; n < 40 && !a.isFinishing(); n++)
			idle();
		c.pause().stop().destroy();
	}

	@Test
	public void progressIsUploadedOnLeavingAndOfferedBackAfterASync() throws Exception {
		login();
		openAtPage2();
		touch(160, 160, 200);
		backKey();
		// Leaving uploaded the position: the server's first favourite is book 53 at chapter 1,
		// paragraph 3, the top of page 2, and one reading is counted.
		BookState st = InternetApi.parseFavoriteJson(post("Congradient.svc/GetUserInfo", "{start:1,maximumSize:18}")).getList().get(0);
		assertEquals(53, st.getBook().getBookId()); // the sample, as the server knows it
		assertEquals(1, st.getChapterNo());
		assertEquals(3, st.getParagraphNo());
		assertTrue(post("ExperienceService.svc/GetExperience", "{}").contains("\"readingQuantity\":\"1\""));
		// A later position, chapter 3 paragraph 11, is uploaded with a timestamp ahead of the
		// local one. SyncActivity then copies it into usersync, which is polled until chapterNo is
		// "3".
		post("Congradient.svc/UplodadUserInfo", "{bookList:[{bookId:53,chapterNo:'3',paragraphNo:'11',readSchedule:0.9,timestamp:'2099/01/01 00:00:00'}]}");
		Robolectric.buildActivity(SyncActivity.class).setup();
		for (int n = 0; n < 40 && !"3".equals(query("select chapterNo from usersync where bookId=53")); n++)
			idle();
		open(book(0, "小王子", "The Little Prince"));
		for (int n = 0; n < 40 && ShadowDialog.getLatestDialog().findViewById(R.id.dlg_tv_message) == null; n++)
			idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Reopening the book asks whether to apply the synced progress, and accepting jumps to
		// chapter 3 page 6.
		assertEquals("是否同步历史进度？", text(d.getWindow().getDecorView(), R.id.dlg_tv_message));
		d.findViewById(R.id.dlg_btn_postive).performClick();
		assertTrue(loaded().data.contains("第三章"));
		page(3, 1, 1, 2, 2);
		assertEquals("6", text(R.id.tv_bookpagenum));
	}

	@Test
	public void readingTimeIsKeptOfflineAndSentLater() throws Exception {
		login();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network, leaving the reader keeps the reading record in the experiences
		// table under the server id 53.
		shadowOf(cm).setActiveNetworkInfo(null);
		open(book(0, "小王子", "The Little Prince"));
		page(3, 1, 1, 2, 2);
		touch(300, 300, 200);
		backKey();
		assertEquals("53", query("select bookId from experiences"));
		shadowOf(cm).setActiveNetworkInfo(net);
		open(book(0, "小王子", "The Little Prince"));
		// With the network back, opening the reader sends the kept record and empties the table,
		// and the server then counts one reading.
		for (int n = 0; n < 40 && query("select bookId from experiences") != null; n++)
			idle();
		assertNull(query("select bookId from experiences"));
		assertTrue(post("ExperienceService.svc/GetExperience", "{}").contains("\"readingQuantity\":\"1\""));
	}
}
