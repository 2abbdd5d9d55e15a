package com.velrerex.reader.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerex.reader.R;
import com.velrerex.reader.database.BookShelfUtil;
import com.velrerex.reader.database.MarkHelper;
import com.velrerex.reader.fragments.BookShelfFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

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
	private final Context app = RuntimeEnvironment.getApplication();

	private static void idle(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(20);
			idle(100);
		}
		assertTrue(done.call());
	}

	private static void touch(Activity a, int action, float x, float y, long down, long t) {
		a.dispatchTouchEvent(MotionEvent.obtain(down, t, action, x, y, 0));
	}

	private static void tap(Activity a, float x, float y) {
		long t = SystemClock.uptimeMillis();
		touch(a, MotionEvent.ACTION_DOWN, x, y, t, t);
		touch(a, MotionEvent.ACTION_UP, x, y, t, t + 50);
	}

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
		idle(1000);
		touch(a, MotionEvent.ACTION_UP, x, y, t, SystemClock.uptimeMillis());
	}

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

	private int marks() {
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
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new BookShelfFragment()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		host.findViewById(R.id.fragment_bookshelf_firstbook_rl).performClick();
		return shadowOf(host).getNextStartedActivity();
	}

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
		until(() -> text(c.get(), R.id.page_progress).matches("\\d+"));
		return c;
	}

	private int pref(String path, String key) {
		return app.getSharedPreferences("config", 0).getInt(path + key, -1);
	}

	@Test
	public void txtOpensFromShelfTurnsPagesJumpsKeepsSettingsAndResumes() throws Exception {
		Robolectric.buildActivity(TurnPageActivity.class).setup().get().findViewById(R.id.layout_fade_out).performClick();
		String path = txt("gbk.txt", "GBK");
		Intent in = fromShelf();
		ActivityController<Read> c = openTxt(in);
		Read r = c.get();
		int total = Integer.parseInt(text(r, R.id.page_progress));
		assertTrue(total >= 3);
		View anim = r.findViewById(R.id.iv_anim_txt);
		tap(r, 10, 10);
		assertEquals("当前是第一页", toast());
		tap(r, 310, 10);
		assertEquals(2, pref(path, "page"));
		int b2 = pref(path, "begin");
		assertTrue(b2 > 0 && anim.getAnimation() instanceof AlphaAnimation);
		idle(500);
		swipe(r, 300, 100);
		assertEquals(3, pref(path, "page"));
		int b3 = pref(path, "begin");
		assertTrue(b3 > b2 && anim.getAnimation() instanceof AlphaAnimation);
		swipe(r, 100, 300);
		assertEquals(b2, pref(path, "begin"));
		tap(r, 10, 10);
		assertEquals(0, pref(path, "begin"));
		tap(r, 160, 235);
		r.findViewById(R.id.img_menu_progress).performClick();
		assertEquals("Page  1/" + total, text(r, R.id.page_progress));
		SeekBar sb = (SeekBar) r.findViewById(R.id.seekbar_read_progress);
		sb.setProgress(3);
		shadowOf(sb).getOnSeekBarChangeListener().onStopTrackingTouch(sb);
		assertEquals("Page  3/" + total, text(r, R.id.page_progress));
		assertEquals(b3, pref(path, "begin"));
		r.findViewById(R.id.light_plus).performClick();
		float light = r.getWindow().getAttributes().screenBrightness;
		int size = app.getSharedPreferences("config", 0).getInt("size", 0);
		r.findViewById(R.id.size_plus).performClick();
		until(() -> text(r, R.id.page_progress).matches("\\d+"));
		int total2 = Integer.parseInt(text(r, R.id.page_progress));
		assertTrue(total2 > total);
		assertTrue(app.getSharedPreferences("config", 0).getInt("size", 0) > size);
		c.pause().stop().destroy();
		int saved = pref(path, "begin");

		Read r2 = Robolectric.buildActivity(Read.class, in).setup().get();
		assertEquals(String.valueOf(total2), text(r2, R.id.page_progress));
		assertEquals(light, r2.getWindow().getAttributes().screenBrightness, 0.01f);
		tap(r2, 10, 10);
		tap(r2, 310, 10);
		assertEquals(saved, pref(path, "begin"));
	}

	@Test
	public void txtBookmarkAddedListedReopensReadAtTheMarkAndDeleted() throws Exception {
		txt("utf8.txt", "UTF-8");
		ActivityController<Read> c = openTxt(fromShelf());
		Read r = c.get();
		int total = Integer.parseInt(text(r, R.id.page_progress));
		tap(r, 310, 10);
		tap(r, 160, 235);
		r.findViewById(R.id.img_menu_mark).performClick();
		assertEquals("书签添加成功", toast());
		assertEquals(View.VISIBLE, r.findViewById(R.id.img_menu_mark_added).getVisibility());
		tap(r, 310, 10);
		assertEquals(View.VISIBLE, r.findViewById(R.id.img_menu_mark).getVisibility());
		r.findViewById(R.id.img_menu_contents).performClick();
		ListView list = markList(shadowOf(r).getNextStartedActivity());
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("第19段春眠不觉晓处处闻啼鸟", text(row, R.id.tv_bookmark_content));
		list.performItemClick(row, 0, 0);
		c.newIntent(shadowOf((Activity) list.getContext()).getNextStartedActivity());
		assertEquals(View.VISIBLE, r.findViewById(R.id.img_menu_mark_added).getVisibility());
		r.findViewById(R.id.img_menu_progress).performClick();
		assertEquals("Page  2/" + total, text(r, R.id.page_progress));
		r.findViewById(R.id.img_menu_mark_added).performClick();
		assertEquals(0, marks());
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
		longPress(r, 20, 45);
		ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		assertEquals(2, items.getChildCount());
		items.getChildAt(0).performClick();
		Intent in = shadowOf(r).getNextStartedActivity();
		c.pause();
		ShareActivity s = Robolectric.buildActivity(ShareActivity.class, in).setup().get();
		assertEquals("\"第01段春眠不觉晓处处闻啼鸟\"", text(s, R.id.tv_select_text));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		s.findViewById(R.id.btn_share_to_sina).performClick();
		assertEquals("休息一下，网络不给力!", toast());
		shadowOf(cm).setActiveNetworkInfo(net);
		s.findViewById(R.id.btn_share_to_sina).performClick();
		idle(100);
		s.findViewById(R.id.btn_share_to_sina).performClick();
		idle(100);
		assertTrue(app.getSharedPreferences("com_weibo_sdk_android", 0).getString("shared_text", "").startsWith("#sel.txt#第01段春眠不觉晓处处闻啼鸟#爱洋葱笔记#"));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dlg_btn_postive2).performClick();
		assertNull(shadowOf(s).getNextStartedActivity());
		assertTrue(s.isFinishing());

		c.resume();
		longPress(r, 20, 45);
		items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tracks);
		items.getChildAt(1).performClick();
		TranslateActivity t = Robolectric.buildActivity(TranslateActivity.class, shadowOf(r).getNextStartedActivity()).setup().get();
		String url = shadowOf((WebView) t.findViewById(R.id.web_translate)).getLastLoadedUrl();
		assertTrue(url.contains("tl=en&q=" + Uri.encode("第01段春眠不觉晓处处闻啼鸟")));
	}
}
