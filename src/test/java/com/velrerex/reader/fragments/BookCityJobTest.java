/*
 * Drives the book city tab of MainActivity against the local server: its banners, the subject
 * banner, the book grids and their more lists, pull-to-refresh after a failed load, and leaving
 * while requests are pending. `bookId` reads the book from the detail intent that a click records,
 * and `pull` sends a hand-built downward drag. Touch sequences are built with MotionEvent.obtain
 * and dispatched straight to views. The main looper is advanced by set durations where banner
 * timing matters.
 */
package com.velrerex.reader.fragments;

import static com.velrerex.reader.StoreTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.activities.BannerActivity;
import com.velrerex.reader.activities.BookDetailActivity2;
import com.velrerex.reader.activities.HomePageMore;
import com.velrerex.reader.activities.MainActivity;
import com.velrerex.reader.bean.Book;
import com.velrerex.server.BookServer;

import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.taptwo.android.widget.ViewFlow;

@RunWith(RobolectricTestRunner.class)
public class BookCityJobTest {

	/**
	 * Takes the next recorded started intent, so each call consumes one start; it must target the
	 * detail screen and carry the book as a serializable extra.
	 */
	private static long bookId(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(BookDetailActivity2.class.getName(), i.getComponent().getClassName());
		return ((Book) i.getSerializableExtra("book")).getBookId();
	}

	/**
	 * A downward drag at x 100 from y 10 to 400, all events sharing one timestamp.
	 */
	private static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		int[][] moves = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } };
		for (int[] m : moves)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 100, m[1], 0));
	}

	@Test
	public void bannersSubjectsAndBookGrids() throws Exception {
		BookServer.start();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		View root = m.getWindow().getDecorView();
		waitFor(() -> text(root, "新书上架") != null);
		ViewFlow flow = (ViewFlow) m.findViewById(R.id.banner);
		waitFor(() -> flow.getSelectedView() != null);
		flow.getSelectedView().performClick();
		// The banners give 53, 56 and then a web page; three seconds of looper time move the flow
		// to the next banner between clicks.
		assertEquals(53, bookId(m));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		flow.getSelectedView().performClick();
		assertEquals(56, bookId(m));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		flow.getSelectedView().performClick();
		BannerActivity page = follow(m, BannerActivity.class);
		WebView web = (WebView) page.findViewById(R.id.wv_banner);
		assertEquals("http://api.reader.example:8080/mobileback/pages/3.html", shadowOf(web).getLastLoadedUrl());
		// The banner page shows a progress dialog until its web client reports the page finished.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A banner page built from an empty intent has no URL and shows the link-error toast.
		Robolectric.buildActivity(BannerActivity.class, new Intent()).setup();
		assertEquals("载入链接出错！", toast());

		((ViewGroup) ((ViewGroup) m.findViewById(R.id.layout_parent)).getChildAt(0)).getChildAt(1).performClick();
		HomePageMore subject = follow(m, HomePageMore.class);
		View sroot = subject.getWindow().getDecorView();
		waitFor(() -> text(sroot, "灯塔守护人") != null);
		assertNotNull(text(sroot, "城市故事"));
		assertNotNull(text(sroot, "茶馆里的猫"));
		// The subject's list fits in one page, so its footer already says everything is loaded.
		assertNotNull(text(sroot, "已加载全部"));

		tap(root, "灯塔守护人");
		assertEquals(54, bookId(m));
		tap(root, "更多");
		HomePageMore more = follow(m, HomePageMore.class);
		waitFor(() -> text(more.getWindow().getDecorView(), "山那边") != null);
		assertNotNull(text(more.getWindow().getDecorView(), "编辑推荐"));
	}

	/** the subject banner shows two subjects side by side, its only pair: a quick swipe to the left leaves it there */
	@Test
	public void subjectBannerFlungLeftAtItsLastPairStaysOnIt() throws Exception {
		BookServer.start();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> text(m.getWindow().getDecorView(), "新书上架") != null);
		View banner = ((ViewGroup) m.findViewById(R.id.layout_parent)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// Moves from x 300 to 100 over 60 ms at y 20, a quick leftward fling.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 300 }, { MotionEvent.ACTION_MOVE, 250 }, { MotionEvent.ACTION_MOVE, 150 }, { MotionEvent.ACTION_UP, 100 } };
		for (int i = 0; i < moves.length; i++)
			banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, moves[i][0], moves[i][1], 20, 0));
		Canvas frame = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 10; i++) { // the frames of the snap's scroll
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			((View) banner.getParent()).draw(frame);
		}
		// With a single pair the snap ends back at scroll 0.
		assertEquals(0, banner.getScrollX());
	}

	@Test
	public void moreListPagesUntilAllLoaded() throws Exception {
		bigCatalogue();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> text(m.getWindow().getDecorView(), "编辑推荐") != null);
		tap(m.getWindow().getDecorView(), "更多");
		HomePageMore more = follow(m, HomePageMore.class);
		android.widget.GridView grid = (android.widget.GridView) more.findViewById(R.id.gv_home_more);
		View footer = more.findViewById(R.id.homepage_more_footer);
		// The list loads 10 books a page; two footer clicks bring 20 and then 24, when the footer
		// text changes to all loaded.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 10);
		assertNull(text(footer, "已加载全部"));
		footer.performClick();
		waitFor(() -> grid.getAdapter().getCount() == 20);
		footer.performClick();
		waitFor(() -> grid.getAdapter().getCount() == 24 && text(footer, "已加载全部") != null);
		for (int i = 0; i < grid.getChildCount(); i++) { // rows made for one book and bound again to another show only the new book's prices
			String name = ((TextView) grid.getChildAt(i).findViewById(R.id.home_more_item_bookname)).getText().toString();
			// Only these three titles expect an old price, and every other row must show an empty
			// one.
			String old = name.equals("茶馆里的猫") ? "￥8.0" : name.equals("雨中的城市") ? "￥15.0" : name.equals("山那边") ? "￥10.0" : "";
			assertEquals(name, old, ((TextView) grid.getChildAt(i).findViewById(R.id.home_more_item_old_price)).getText().toString());
		}
		// A footer click after the last page loads nothing more, so the count stays 24.
		footer.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(24, grid.getAdapter().getCount());
		tap(more.getWindow().getDecorView(), "山那边");
		assertEquals(58, bookId(more));
	}

	@Test
	public void failedRequestSaysSoAndPullingDownReloads() throws Exception {
		BookServer.stop();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> "网络异常，请检查网络后重试".equals(toast()));
		ViewGroup sections = (ViewGroup) m.findViewById(R.id.layout_parent);
		// The failed first load adds no sections.
		assertEquals(0, sections.getChildCount());
		BookServer.start();
		View refresh = m.findViewById(R.id.pull_refresh_scrollview);
		pull(refresh);
		// A pull after the server is back gives three sections; a second pull replaces them, seen
		// as a new view at index 1.
		waitFor(() -> sections.getChildCount() == 3);
		View first = sections.getChildAt(1);
		pull(refresh);
		waitFor(() -> sections.getChildCount() == 3 && sections.getChildAt(1) != first);
		assertNotNull(text(sections, "编辑推荐"));
	}

	@Test
	public void moreListWhoseFirstPageFailedIgnoresTheFooter() throws Exception {
		BookServer.start();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> text(m.getWindow().getDecorView(), "编辑推荐") != null);
		BookServer.stop();
		tap(m.getWindow().getDecorView(), "更多");
		HomePageMore more = follow(m, HomePageMore.class);
		waitFor(() -> "网络异常，请检查网络后重试".equals(toast()));
		// The footer of a list whose first page failed loads nothing, and the screen stays open.
		more.findViewById(R.id.homepage_more_footer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(more.isFinishing());
	}

	/** the book city, special-price and category tabs all load at once; the user leaves before the answers (or failures) arrive */
	@Test
	public void leavingWhileTheStoreLoadsDoesNotCrash() throws Exception {
		BookServer.start();
		Socket hold = holdServer();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Tapping the special-price tab starts its load as well before the controller takes the
		// activity through pause, stop and destroy.
		tap(c.get().getWindow().getDecorView(), "特价");
		c.pause().stop().destroy();
		// In the first round the held requests are released after destroy; in the second the
		// server is stopped, so those requests fail after destroy.
		release(hold);
		settle();
		hold = holdServer();
		c = Robolectric.buildActivity(MainActivity.class).setup();
		tap(c.get().getWindow().getDecorView(), "特价");
		c.pause().stop().destroy();
		BookServer.stop();
		settle();
		// No toast appears from either round's late answers or failures.
		assertNull(toast());
	}
}
