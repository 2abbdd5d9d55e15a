package com.velrerex.reader.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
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

	private static String toast() {
		Toast t = ShadowToast.getLatestToast();
		return ((TextView) t.getView().findViewById(R.id.new_data_toast_message)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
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
}
