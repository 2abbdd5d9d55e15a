/*
 * Launches the app as the launcher would and follows each activity it starts, checking where a
 * fresh install, a second start with a saved user and a start without network end up. `start`
 * builds each activity from the previous one's next started intent and idles after each one so
 * delayed and background work can finish. It moves the guide to its jump page and clicks through
 * it. `screen` flattens the visible text of a view tree, and `waitFor` polls it until a given text
 * shows. The tests check the push setup, the bundled book's copy and download row, the shortcut
 * broadcast, the stored session and the tab shown.
 */
package com.velrerex.reader.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.velrerex.reader.R;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.reader.fragments.BookShelfFragment;
import com.velrerex.reader.utils.CommonUtil;
import com.velrerex.reader.utils.UserUtils;
import com.velrerex.server.BookServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.taptwo.android.widget.ViewFlow;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {
	/**
	 * Sleeps in 100 ms steps while advancing the main looper by the same amount, so background
	 * threads get real time and delayed posts run; 250 gives two steps (200 ms) and anything below
	 * 100 gives none.
	 */
	static void idle(int ms) throws InterruptedException {
		for (int i = 0; i < ms / 100; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static String screen(View v) {
		// Hidden views add nothing, children included; each visible TextView with text adds that
		// text and a newline, in depth-first order.
		if (!v.isShown()) return "";
		String s = v instanceof TextView && ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + "\n" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += screen(((ViewGroup) v).getChildAt(i));
		return s;
	}

	static String waitFor(Activity a, String text) throws InterruptedException {
		// Polls up to 50 times with 200 ms idles, about ten seconds, and returns the last screen
		// text whether or not it holds the wanted text, so callers assert on the result.
		for (int i = 0; i < 50 && !screen(a.getWindow().getDecorView()).contains(text); i++) idle(200);
		return screen(a.getWindow().getDecorView());
	}

	/** Starts the app as Android's launcher does and follows the activities it starts (the guide to its last page's button). */
	static List<Activity> start(long bookId) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The bookId extra rides on the launch intent; the second-start case shows 54 reaching the
		// detail screen.
		Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("bookId", bookId);
		List<Activity> shown = new ArrayList<Activity>();
		// The loop stops when an activity starts nothing further, so the last entry is the screen
		// the user is left on.
		for (Activity a; next != null; next = shadowOf(a).getNextStartedActivity()) {
			shown.add(a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
			System.out.println("Started " + a.getClass().getName());
			idle(3000);
			if (a instanceof GuideActivity) {
				((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(2);
				idle(500);
				a.findViewById(R.id.jump).performClick();
			}
		}
		return shown;
	}

	static String names(List<Activity> shown) {
		List<String> l = new ArrayList<String>();
		for (Activity a : shown) l.add(a.getClass().getSimpleName());
		return l.toString();
	}

	@Test
	public void freshInstallEndsOnBookCity() throws Exception {
		BookServer.start();
		// started is a static flag, reset here so a true value afterwards comes from this start.
		PushManager.started = false;
		List<Activity> shown = start(0);
		assertEquals("[SplashActivity, GuideActivity, MainActivity]", names(shown));
		assertTrue(PushManager.started);
		// The builder registered under key 1 must use the custom notification layout.
		assertEquals(R.layout.customer_notitfication_layout, ((CustomPushNotificationBuilder) PushManager.builders.get(1)).layoutId);
		// Equal lengths show the bundled zip from assets was copied whole into the books
		// directory.
		assertEquals(new File("src/main/assets/0.zip").length(), new File(CommonUtil.getBooksDir() + "0.zip").length());
		Cursor c = new BookDBHelper(shown.get(0)).getReadableDatabase().rawQuery("select zhname, isDownload from download where bookId=0", null);
		assertTrue(c.moveToFirst());
		// The copied book is also recorded as a download row with its Chinese name and isDownload
		// 4.
		assertEquals("小王子 4", c.getString(0) + " " + c.getString(1));
		c.close();
		// The first broadcast sent is the home-screen shortcut request.
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		Activity main = shown.get(2);
		String s = waitFor(main, "新书上架");
		assertTrue(s, s.contains("编辑推荐") && s.contains("灯塔守护人"));
		// The banner flow holds three pages from the server.
		assertEquals(3, ((ViewFlow) main.findViewById(R.id.banner)).getViewsCount());
	}

	@Test
	public void secondStartLogsInAgainAndOpensBookId() throws Exception {
		BookServer.start();
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		// Clearing the first-in flag skips the guide, and the inserted user row with an old
		// session id is what checkLogin loads as the saved login.
		app.getSharedPreferences("isfirstin", 0).edit().putBoolean("isfirstin", false).commit();
		new BookDBHelper(app).getWritableDatabase().execSQL("insert into user(accountId, email, userPwd, accountName, sessionId) values(1001, 'reader@velrerex.example', 'e10adc3949ba59abbe56e057f20f883e', '书虫', 'OLD')");
		UserUtils.checkLogin(app);
		List<Activity> shown = start(54);
		assertEquals("[SplashActivity, MainActivity, BookDetailActivity2]", names(shown));
		String session = app.user.sessionId;
		// The start logs in again and replaces the old session; a second checkLogin then reads the
		// same new session, so the login result was stored.
		assertNotEquals("OLD", session);
		UserUtils.checkLogin(app);
		assertEquals(session, app.user.sessionId);
		// The detail screen receives the book as a serializable extra carrying the requested id.
		assertEquals(54, ((Book) shown.get(2).getIntent().getSerializableExtra("book")).getBookId());
		assertTrue(waitFor(shown.get(2), "灯塔守护人").contains("灯塔守护人"));
	}

	@Test
	public void noNetworkOpensBookshelf() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("isfirstin", 0).edit().putBoolean("isfirstin", false).commit();
		// A null active network means no connection, and the start then stops at MainActivity on
		// the bookshelf fragment even though a book id was given.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		List<Activity> shown = start(54);
		assertEquals("[SplashActivity, MainActivity]", names(shown));
		MainActivity main = (MainActivity) shown.get(1);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof BookShelfFragment);
		assertEquals(app.getString(R.string.bookcity_bookshelf), ((TextView) main.findViewById(R.id.title_content)).getText());
	}
}
