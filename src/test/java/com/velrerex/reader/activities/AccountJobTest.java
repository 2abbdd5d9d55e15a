/*
 * Robolectric tests that drive the account screens: login and registration, third-party login,
 * logout, exchange codes, reading statistics, syncing bought books, settings and offline
 * behaviour, each against a local book server started before every test. Small helpers find views
 * by id on an Activity, Dialog or View, set text, click and then drain the main looper. Requests
 * run off the main thread, so tests poll with until for a toast or a view state instead of
 * asserting at once. Tests share the application object's user and isLogin, its SharedPreferences
 * and the BookDBHelper database. Where a toast decides the outcome, ShadowToast is reset before
 * the click so a toast from an earlier step cannot satisfy the wait.
 */
package com.velrerex.reader.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.server.BookServer;
import com.umeng.fb.FeedbackAgent;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Across the tests, EMAIL with password "123456" is the account the server accepts, shown with
 * nickname 书虫 and used as account 1001 in directly posted data.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {
	/**
	 * Already registered, so registering with it must fail with the taken-e-mail toast.
	 */
	static final String EMAIL = "reader@velrerex.example";
	/**
	 * The application object the activities share; tests read and reset its user and isLogin
	 * directly.
	 */
	AppContext app;

	@Before
	public void setUp() throws Exception {
		// Called before every test; tests that need failed requests stop the server afterwards.
		BookServer.start();
		app = (AppContext) RuntimeEnvironment.getApplication();
	}

	/**
	 * Polls up to 200 times 30 ms apart (about six seconds), idling the main looper each round so
	 * results handed back from background threads are delivered; the final assert fails the test
	 * if the condition never held.
	 */
	static void until(BooleanSupplier c) throws Exception {
		for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(c.getAsBoolean());
	}

	static String toast() {
		android.widget.Toast t = ShadowToast.getLatestToast();
		// Toasts built with a custom view are read through their message TextView, plain ones
		// through the shadow's text; null means no toast since the last reset.
		return t == null ? null : t.getView() == null ? ShadowToast.getTextOfLatestToast() : text(t.getView(), R.id.new_data_toast_message);
	}

	static View find(Object o, int id) {
		// Anything that is neither an Activity nor a Dialog is cast to View, so any other object
		// throws ClassCastException.
		return o instanceof Activity ? ((Activity) o).findViewById(id) : o instanceof Dialog ? ((Dialog) o).findViewById(id) : ((View) o).findViewById(id);
	}

	static String text(Object o, int id) {
		// Casts to TextView, so the id must name a TextView or subclass such as a Button or
		// EditText.
		return ((TextView) find(o, id)).getText().toString();
	}

	static void set(Object o, int id, String s) {
		((TextView) find(o, id)).setText(s);
	}

	static void click(Object o, int id) {
		// performClick returns true only when a click listener ran, so this also checks the view
		// is wired; idling afterwards runs anything the click posted.
		assertTrue(find(o, id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T next(Activity from, Class<T> c) {
		// getNextStartedActivity consumes the intent, so each started activity can be followed
		// once.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// Building with the recorded intent passes its extras, so the new activity sees what the
		// caller sent.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** fills LoginActivity and waits for its answer */
	static void login(LoginActivity a, String email, String pwd) throws Exception {
		set(a, R.id.et_login_email, email);
		set(a, R.id.et_login_pwd, pwd);
		// Without this reset a toast left from an earlier attempt would end the wait at once.
		ShadowToast.reset();
		click(a, R.id.btn_login);
		// Waits for any toast, success or failure; callers check which one.
		until(() -> toast() != null);
	}

	@Test
	public void registerFromLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.btn_register);
		RegisterActivity r = next(login, RegisterActivity.class);
		// The password "abc123" is six letters and digits, so it passes every password rule.
		register(r, "new@velrerex.example", "新读者", "abc123");
		until(() -> "注册成功".equals(toast()));
		// Registration success is expected to close the register screen.
		assertTrue(r.isFinishing());
		// Logging in with the new account proves the server stored it along with its nickname.
		login(login, "new@velrerex.example", "abc123");
		assertEquals("新读者", app.user.accountName);
	}

	@Test
	public void registerRefusesBadInputAndTakenNames() throws Exception {
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each row is e-mail, nickname, password and expected toast: no @ in the e-mail; a
		// nickname of 31 characters against a limit of 20; "ab" is 2 characters, below 6;
		// "abc-123" has a '-' outside letters and digits.
		String[][] cases = { { "bad-mail", "甲", "abc123", "邮箱不合法，请输入正确邮箱！" },
				{ "a@velrerex.example", "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一", "abc123", "昵称过长，请限制在20位以内！" },
				{ "a@velrerex.example", "甲", "ab", "密码不能少于6位" }, { "a@velrerex.example", "甲", "abc-123", "密码只能由字母和数字组成" } };
		for (String[] c : cases) {
			register(r, c[0], c[1], c[2]);
			// Checked with no wait, since these are refused before any request is sent.
			assertEquals(c[3], toast());
			assertFalse(r.isFinishing());
		}
		register(r, EMAIL, "甲", "abc123");
		until(() -> "抱歉,邮箱已经被注册".equals(toast()));
		// A taken e-mail is expected to clear the e-mail field.
		assertEquals("", text(r, R.id.et_user_email));
		register(r, "a@velrerex.example", "书虫", "abc123");
		until(() -> "抱歉,昵称已经被注册".equals(toast()));
		assertFalse(r.isFinishing());
	}

	static void register(RegisterActivity r, String email, String nick, String pwd) {
		// The password goes into both password fields, so a mismatch is never tested here.
		int[] ids = { R.id.et_user_email, R.id.et_nick_name, R.id.et_first_pwd, R.id.et_second_pwd };
		String[] in = { email, nick, pwd, pwd };
		for (int i = 0; i < 4; i++)
			set(r, ids[i], in[i]);
		// Reset after filling so the next toast read belongs to this attempt.
		ShadowToast.reset();
		click(r, R.id.btn_sure_register);
	}

	static MainActivity personal() {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Switches MainActivity to its personal tab, where the account items live.
		click(m, R.id.radio_personal);
		return m;
	}

	/** the personal page's login button -> LoginActivity (type 2) -> its result back to the page */
	static void loginFrom(Activity page, int button) throws Exception {
		click(page, button);
		// Peeked before next consumes it, because receiveResult needs the original request to
		// route the result back.
		Intent i = shadowOf(page).peekNextStartedActivityForResult().intent;
		LoginActivity l = next(page, LoginActivity.class);
		login(l, EMAIL, "123456");
		assertTrue(l.isFinishing());
		// Hands the login screen's result code and intent to the page, as the system would on
		// return.
		shadowOf(page).receiveResult(i, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginFromPersonalPageKeptForNextStart() throws Exception {
		MainActivity m = personal();
		loginFrom(m, R.id.btn_login_out);
		assertEquals("书虫", text(m, R.id.tex_user_name));
		assertEquals(m.getString(R.string.setting_ligin_out), text(m, R.id.btn_login_out));
		assertEquals(View.VISIBLE, m.findViewById(R.id.img_user_head).getVisibility());
		assertEquals(View.INVISIBLE, m.findViewById(R.id.icon_default_user_bg).getVisibility());
		// Kept so the restored session can be shown to be a new one.
		String session = app.user.sessionId;
		BookServer.start();
		// Clearing the in-memory user and re-running onCreate stands for a fresh process start;
		// isLogin coming back true means the login was restored from stored data.
		app.user = null;
		app.isLogin = false;
		app.onCreate();
		assertTrue(app.isLogin);
		// Sets the isfirstin flag to false before the splash screen is built.
		app.getSharedPreferences("isfirstin", 0).edit().putBoolean("isfirstin", false).commit();
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The photo filling in marks the end of the splash screen's login request.
		until(() -> app.user.photo != null);
		// A different session id shows a new login was made with the stored account.
		assertNotEquals(session, app.user.sessionId);
		assertEquals("书虫", app.user.accountName);
	}

	@Test
	public void loginRefusesWrongPassword() throws Exception {
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		set(l, R.id.et_login_email, "no-mail");
		// The invalid e-mail is refused before any request, so the toast is read with no wait.
		click(l, R.id.btn_login);
		assertEquals(l.getString(R.string.msg_login_email_error), toast());
		login(l, EMAIL, "654321");
		assertEquals(l.getString(R.string.msg_login_fail), toast());
		assertFalse(l.isFinishing());
		assertFalse(app.isLogin);
	}

	@Test
	public void thirdPartyLoginSinaAndQq() throws Exception {
		String[] names = { "新浪微博用户", "腾讯微博用户" };
		int[] buttons = { R.id.btn_login_sina, R.id.btn_login_qq };
		for (int k = 0; k < 2; k++) {
			LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
			click(l, buttons[k]);
			// Each third-party button is expected to log in and close the screen on its own, with
			// no form to fill.
			until(l::isFinishing);
			assertTrue(app.isLogin);
			assertEquals(names[k], app.user.accountName);
			assertTrue(app.getSharedPreferences("userlogin", 0).getBoolean("isThirdLogin", false));
		}
		// With the server down the same button must fail, show the failure toast and keep the
		// screen open.
		BookServer.stop();
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ShadowToast.reset();
		click(l, R.id.btn_login_sina);
		until(() -> toast() != null);
		assertEquals(l.getString(R.string.thirdlogin_failed), toast());
		assertFalse(l.isFinishing());
	}

	/**
	 * Logs in through a LoginActivity that no test looks at again, leaving the app logged in for
	 * the next steps.
	 */
	static void loginDemo() throws Exception {
		login(Robolectric.buildActivity(LoginActivity.class).setup().get(), EMAIL, "123456");
	}

	@Test
	public void logoutFromPersonalPage() throws Exception {
		loginDemo();
		MainActivity m = personal();
		assertEquals("书虫", text(m, R.id.tex_user_name));
		// Login stores exactly one user row; logout must remove it.
		assertEquals("1", cell("select count(*) from user"));
		click(m, R.id.btn_login_out);
		// Logout asks for confirmation; only the dialog's confirm button logs out.
		click(ShadowDialog.getLatestDialog(), R.id.button_certain);
		assertFalse(app.isLogin);
		assertEquals(m.getString(R.string.setting_login), text(m, R.id.btn_login_out));
		assertEquals("", text(m, R.id.tex_user_name));
		assertEquals("0", cell("select count(*) from user"));
	}

	/** the exchange dialog of the personal page with a code; returns the toast */
	static String exchange(Dialog d, String code) throws Exception {
		set(d, R.id.edit_exchange_code, code);
		ShadowToast.reset();
		click(d, R.id.button_certain);
		until(() -> toast() != null);
		return toast();
	}

	static long granted(Activity from) throws Exception {
		// The grant confirmation is an AlertDialog whose title must match; polling covers the
		// request finishing later.
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "兑换成功,是否跳转".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming opens BookDetailActivity2; the granted book's id comes from the Book passed
		// as its "book" extra.
		return ((Book) next(from, BookDetailActivity2.class).getIntent().getSerializableExtra("book")).getBookId();
	}

	@Test
	public void exchangeCodeFromPersonalPage() throws Exception {
		loginDemo();
		MainActivity m = personal();
		click(m, R.id.exchange_book_relativelayout);
		assertEquals("兑换成功", exchange(ShadowDialog.getLatestDialog(), "VRX-0001"));
		// In these tests VRX-0001 grants book 54.
		assertEquals(54, granted(m));
	}

	@Test
	public void exchangeCodeUsedUnknownOrLoggedOut() throws Exception {
		MainActivity m = personal();
		click(m, R.id.exchange_book_relativelayout);
		Dialog d = ShadowDialog.getLatestDialog();
		set(d, R.id.edit_exchange_code, "VRX-0002");
		click(d, R.id.button_certain);
		// When logged out the refusal comes before any request, so no wait is needed.
		assertEquals("请先登录", toast());
		loginDemo();
		assertEquals("兑换成功", exchange(d, "VRX-0002"));
		// Reusing a code that just succeeded must be refused as used, then an unknown code as
		// missing.
		assertEquals("兑换码已使用", exchange(d, "VRX-0002"));
		assertEquals("兑换码不存在", exchange(d, "VRX-9999"));
	}

	/** what the reader sends after reading (EpubReadActivity: SendExperienceData) */
	static void read(long accountId, String start, long seconds, int language, long bookId) throws Exception {
		// Sent straight through InternetApi, bypassing the reading screen, so statistics exist
		// before the experience page loads.
		JSONObject o = new JSONObject().put("startTime", start).put("readingLong", seconds).put("language", language)
				.put("accountId", accountId).put("bookId", bookId).put("deviceType", 3);
		InternetApi.readJson("http://reader-service.example:8080/mobileback/ExperienceService.svc/SendExperienceData", o, null);
	}

	static Object field(Object o, String name) throws Exception {
		// Walks up the superclasses until the field is found; a name absent from the whole chain
		// ends in an exception once the walk passes Object.
		for (Class<?> c = o.getClass();; c = c.getSuperclass())
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
	}

	@Test
	public void experienceAfterLoginFromPersonalPage() throws Exception {
		// Two sessions: 1800 s with language 1 and 600 s with language 2, on two different days.
		read(1001, "2024-05-01 21:10:00", 1800, 1, 54);
		read(1001, "2024-05-02 08:05:00", 600, 2, 53);
		MainActivity m = personal();
		loginFrom(m, R.id.see_experience_relativelayout);
		ExperienceActivity e = next(m, ExperienceActivity.class);
		until(() -> text(e, R.id.act_experience_tv_books).length() > 0);
		// Hours: 2400 s / 3600 = 0.67, shown as "0.7"; days: two distinct start days give "2".
		assertEquals("100%", text(e, R.id.act_experience_tv_percent));
		assertEquals("2", text(e, R.id.act_experience_tv_books));
		assertEquals("0.7", text(e, R.id.act_experience_tv_hours));
		assertEquals("2", text(e, R.id.act_experience_tv_days));
		// The split follows the seconds per language: 1800 / 2400 = 75 for language 1, shown on
		// the Chinese bar, and 600 / 2400 = 25 for the other.
		assertEquals("75", field(e.findViewById(R.id.act_experience_circlebar_ch), "mText"));
		assertEquals("25", field(e.findViewById(R.id.act_experience_circlebar_en), "mText"));
		// The labels fall from 30 in five steps of 6, which fits the longer session's 1800 seconds
		// as 30 minutes.
		assertArrayEquals(new String[] { "30", "24", "18", "12", "6", "0" }, (String[]) field(e.findViewById(R.id.act_readhistory_linechart), "verLabels"));
		click(e, R.id.act_experience_share_btn);
		ShareActivity sa = next(e, ShareActivity.class);
		// The share screen gets flag 3 and the path of a non-empty image file to show.
		assertEquals(3, sa.flag);
		assertTrue(new java.io.File(sa.getIntent().getStringExtra("path")).length() > 0);
		assertEquals("分享我的成就", text(sa, R.id.tv_select_text));
		assertNotNull(((android.widget.ImageView) sa.findViewById(R.id.iv_share)).getDrawable());
	}

	@Test
	public void experienceWithoutReadingShowsZeros() throws Exception {
		loginDemo();
		ExperienceActivity e = Robolectric.buildActivity(ExperienceActivity.class).setup().get();
		until(() -> text(e, R.id.act_experience_tv_books).length() > 0);
		assertEquals("0", text(e, R.id.act_experience_tv_books));
		assertEquals("0.0", text(e, R.id.act_experience_tv_hours));
		assertEquals("0", field(e.findViewById(R.id.act_experience_circlebar_ch), "mText"));
		assertEquals("0", field(e.findViewById(R.id.act_experience_circlebar_en), "mText"));
		// With no reading the chart is expected to have the single label "0" rather than an empty
		// scale.
		assertArrayEquals(new String[] { "0" }, (String[]) field(e.findViewById(R.id.act_readhistory_linechart), "verLabels"));
	}

	static void post(String path, String json) throws Exception {
		// Seeds server state (exchanges, reading progress) through the app's own request helper
		// instead of the UI.
		InternetApi.readJson("http://reader.example:8080/mobileback/" + path, new JSONObject(json), null);
	}

	static String cell(String sql) {
		// Opens a fresh helper for each query and returns the first column of the first row, or
		// null when the query has no rows.
		android.database.Cursor c = new BookDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null);
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return r;
	}

	static void filter(SyncActivity s, int which) throws Exception {
		click(s, R.id.btn_syc_show_pop);
		// The popup is read from SyncActivity's private "pop" field, since its list is not in the
		// activity's view tree.
		android.widget.ListView lv = (android.widget.ListView) ((android.widget.PopupWindow) field(s, "pop")).getContentView();
		// A null view works here because the listener goes by position; which indexes 0 to 2, 0
		// being the filter restored at the end of one test.
		lv.performItemClick(null, which, which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void syncPurchasedAfterLoginFromPersonalPage() throws Exception {
		// Exchanging VRX-0001 for account 1001 makes book 54 bought on the server before the app
		// logs in.
		post("ExchangeCode/Exchange", "{excode:'VRX-0001',accountId:1001}");
		// Uploads reading progress for 53, 54 and 55; 55 has no timestamp, and the test expects
		// two grid rows.
		post("Congradient.svc/UplodadUserInfo", "{accountId:1001,bookList:[{bookId:53,readSchedule:'0.1',chapterNo:1,paragraphNo:3,timestamp:'2024/05/01 21:10:00'},"
				+ "{bookId:54,readSchedule:'0.25',chapterNo:2,paragraphNo:5,timestamp:'2024/05/01 21:20:00'},{bookId:55,readSchedule:'0.05',chapterNo:1,paragraphNo:1}]}");
		MainActivity m = personal();
		click(m, R.id.sync_purchased_relativelayout);
		// Without a login the sync item opens LoginActivity first; a successful login goes on to
		// SyncActivity.
		LoginActivity l = next(m, LoginActivity.class);
		login(l, EMAIL, "123456");
		SyncActivity s = next(l, SyncActivity.class);
		android.widget.GridView g = (android.widget.GridView) s.findViewById(R.id.sync_grid_view);
		// Waits for the adapter and for both rows to be laid out, since the assertions read child
		// views.
		until(() -> g.getAdapter() != null && g.getAdapter().getCount() == 2 && g.getChildCount() == 2);
		assertEquals("灯塔守护人", text(g.getChildAt(1), R.id.tv_usersync_booktitle0));
		assertEquals("0.25", cell("select readSchedule from usersync where bookId=54 and accountId=1001"));
		assertEquals("2", cell("select count(*) from usersync"));
		filter(s, 1);
		assertEquals(2, g.getAdapter().getCount());
		click(g.getChildAt(1), R.id.btn_isDownload0);
		Intent i = shadowOf(app).getNextStartedService();
		// Robolectric records service starts without running them, so the test builds
		// DownloadService from the recorded intent and starts it by hand.
		Robolectric.buildService(com.velrerex.reader.download.DownloadService.class, i).create().startCommand(0, 1);
		until(() -> g.getChildAt(1).findViewById(R.id.btn_isDownload0).getVisibility() == View.INVISIBLE);
		assertTrue(text(g.getChildAt(1), R.id.btn_isDownload0).matches("\\d+%"));
		// State 4 in the download table is what the tests treat as a finished download.
		assertEquals("4", cell("select isDownload from download where bookId=54"));
		// Filter index 2 is expected to keep only book 54, whose download has just finished.
		filter(s, 2);
		assertEquals(1, g.getAdapter().getCount());
		until(() -> g.getChildCount() == 1);
		// A readSchedule of 0.25 is shown as 25 percent read.
		assertEquals("已阅读25%", text(g.getChildAt(0), R.id.tv_usersync_buy0));
		g.performItemClick(g.getChildAt(0), 0, 0);
		Intent read = shadowOf(s).getNextStartedActivity();
		assertEquals(EpubReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(54, ((Book) read.getSerializableExtra("book")).getBookId());
		// Opening a downloaded bought book must start the full reader, not a preview.
		assertFalse(read.getBooleanExtra("isPreview", true));
	}

	@Test
	public void syncLoggedOutEmptyOrDownloading() throws Exception {
		android.database.sqlite.SQLiteDatabase db = new BookDBHelper(app).getWritableDatabase();
		db.execSQL("insert into usersync (accountId, bookId) values (1001, 53)");
		SyncActivity s = Robolectric.buildActivity(SyncActivity.class).setup().get();
		// The row inserted above must be gone once the sync screen opens logged out.
		assertEquals("0", cell("select count(*) from usersync"));
		click(s, R.id.btn_sync_sync);
		assertEquals("请您先登录!", toast());
		// The sync screen opens login with LOGINTYPE 1.
		assertEquals(1, next(s, LoginActivity.class).getIntent().getIntExtra("LOGINTYPE", 0));
		loginDemo();
		ShadowToast.reset();
		click(s, R.id.btn_sync_sync);
		// Logged in with nothing uploaded yet, sync reports an empty collection.
		until(() -> "你没有收藏图书！".equals(toast()));
		post("Congradient.svc/UplodadUserInfo", "{accountId:1001,bookList:[{bookId:53,readSchedule:'0.1',chapterNo:1,paragraphNo:3,timestamp:'2024/05/01 21:10:00'},"
				+ "{bookId:57,readSchedule:'0',chapterNo:1,paragraphNo:1,timestamp:'2024/05/01 21:20:00'}]}");
		// Book 53 gets download state 2; tapping its row must only toast that it is still
		// downloading.
		db.execSQL("insert into download (bookId, isDownload) values (53, '2')");
		click(s, R.id.btn_sync_sync);
		android.widget.GridView g = (android.widget.GridView) s.findViewById(R.id.sync_grid_view);
		until(() -> g.getAdapter() != null && g.getAdapter().getCount() == 2);
		g.performItemClick(null, 0, 0);
		assertEquals("图书下载中，请稍候", toast());
		g.performItemClick(null, 1, 1);
		// Book 57 has no download row, so tapping it opens its detail page.
		assertEquals(57, ((Book) next(s, BookDetailActivity2.class).getIntent().getSerializableExtra("book")).getBookId());
	}

	@Test
	public void syncFiltersAfterAFailedSyncAndReturnAfterLogout() throws Exception {
		loginDemo();
		new BookDBHelper(app).getWritableDatabase().execSQL("insert into download (bookId, isDownload) values (53, '4')");
		// With the server down, each new SyncActivity's sync fails with a toast, and both filters
		// must still show an empty list instead of crashing.
		BookServer.stop();
		org.robolectric.android.controller.ActivityController<SyncActivity> c = null;
		for (int f = 1; f <= 2; f++) {
			ShadowToast.reset();
			c = Robolectric.buildActivity(SyncActivity.class).setup();
			until(() -> toast() != null);
			filter(c.get(), f);
			assertEquals(0, ((android.widget.GridView) c.get().findViewById(R.id.sync_grid_view)).getAdapter().getCount());
		}
		filter(c.get(), 0);
		// Stopped while logout happens on another screen; restarting must not bring back a list
		// for the logged-out user.
		c.pause().stop();
		MainActivity m = personal();
		click(m, R.id.btn_login_out);
		click(ShadowDialog.getLatestDialog(), R.id.button_certain);
		c.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((android.widget.GridView) c.get().findViewById(R.id.sync_grid_view)).getAdapter().getCount());
	}

	/**
	 * Two bought books shared by the tests that use synced: 53 read to 0.1 and 57 not started.
	 */
	static final String SYNCED = "{bookId:53,readSchedule:'0.1',chapterNo:1,paragraphNo:3,timestamp:'2024/05/01 21:10:00'},"
			+ "{bookId:57,readSchedule:'0',chapterNo:1,paragraphNo:1,timestamp:'2024/05/01 21:20:00'}";

	static android.widget.GridView synced() throws Exception {
		loginDemo();
		post("Congradient.svc/UplodadUserInfo", "{accountId:1001,bookList:[" + SYNCED + "]}");
		SyncActivity s = Robolectric.buildActivity(SyncActivity.class).setup().get();
		android.widget.GridView g = (android.widget.GridView) s.findViewById(R.id.sync_grid_view);
		// Waits until every adapter item has a laid-out row and there is at least one.
		until(() -> g.getAdapter() != null && g.getChildCount() == g.getAdapter().getCount() && g.getChildCount() > 0);
		return g;
	}

	@Test
	public void syncDownloadFinishesWhileItsRowIsFilteredOut() throws Exception {
		android.widget.GridView g = synced();
		SyncActivity s = (SyncActivity) g.getContext();
		click(g.getChildAt(1), R.id.btn_isDownload0);
		filter(s, 2);
		// Filter index 2 shows nothing before the download has finished.
		assertEquals(0, g.getAdapter().getCount());
		Robolectric.buildService(com.velrerex.reader.download.DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		until(() -> "4".equals(cell("select isDownload from download where bookId=57")));
		filter(s, 2);
		assertEquals(1, g.getAdapter().getCount());
	}

	@Test
	public void syncRowOfANotDownloadedBookOffersTheDownloadAfterFiltering() throws Exception {
		post("ExchangeCode/Exchange", "{excode:'VRX-0001',accountId:1001}");
		android.database.sqlite.SQLiteDatabase db = new BookDBHelper(app).getWritableDatabase();
		db.execSQL("insert into download (bookId, isDownload) values (53, '4')");
		db.execSQL("insert into download (bookId, isDownload) values (54, '2')");
		android.widget.GridView g = synced();
		// With book 54 bought and in download state 2, the second row's download button starts
		// disabled.
		assertFalse(g.getChildAt(1).findViewById(R.id.btn_isDownload0).isEnabled());
		filter((SyncActivity) g.getContext(), 1);
		until(() -> g.getChildCount() == 2);
		// After filter 1 rebuilds the rows, the test expects that row to offer the download again
		// and be enabled.
		assertEquals("下载至本地", text(g.getChildAt(1), R.id.btn_isDownload0));
		assertTrue(g.getChildAt(1).findViewById(R.id.btn_isDownload0).isEnabled());
	}

	@Test
	public void registerWithTheServerDownSaysSo() throws Exception {
		RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Stopped after the screen is built, so only the registration request fails.
		BookServer.stop();
		register(r, "new@velrerex.example", "新读者", "abc123");
		until(() -> r.getString(R.string.socket_exception_error).equals(toast()));
		// The progress dialog shown during the request must be dismissed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(r.isFinishing());
	}

	@Test
	public void personalPageFeedbackVersionTurnPageAndShareBinding() throws Exception {
		MainActivity m = personal();
		assertEquals("      (当前版本为1.0)", text(m, R.id.current_versioninfo_textview));
		// A counter of feedback starts; clicking the feedback item must raise it by exactly one.
		int fb = FeedbackAgent.started;
		click(m, R.id.advice_reply_relativelayout);
		assertEquals(fb + 1, FeedbackAgent.started);
		click(m, R.id.check_version_relativelayout);
		until(() -> "您当前已经是最新版本".equals(toast()));
		click(m, R.id.turn_page_relativelayout);
		click(next(m, TurnPageActivity.class), R.id.layout_none);
		// The "none" turn-page choice is stored as 0 in the read_settings preferences.
		assertEquals(0, app.getSharedPreferences("read_settings", 0).getInt("turnPageStyle", -1));
		click(m, R.id.share_link_relativelayout);
		ShareRelativeActivity r = next(m, ShareRelativeActivity.class);
		assertEquals("绑定新浪微博", text(r, R.id.tv_sina_weibo_account));
		click(r, R.id.layout_relative_sina);
		click(r, R.id.layout_relative_tencent);
		assertEquals("新浪微博用户", text(r, R.id.tv_sina_weibo_account));
		assertEquals("腾讯微博用户", text(r, R.id.tv_sina_tencent_account));
		// Tapping a bound account again asks to unbind; confirming resets only that label.
		click(r, R.id.layout_relative_sina);
		click(ShadowAlertDialog.getLatestAlertDialog(), R.id.dlg_btn_postive);
		assertEquals("绑定新浪微博", text(r, R.id.tv_sina_weibo_account));
		// A newly built screen must show the same bindings, so they are persisted, not just held
		// by the view.
		r = Robolectric.buildActivity(ShareRelativeActivity.class).setup().get();
		assertEquals("绑定新浪微博", text(r, R.id.tv_sina_weibo_account));
		assertEquals("腾讯微博用户", text(r, R.id.tv_sina_tencent_account));
	}

	@Test
	public void settingsLoginExchangeItemsAutoSyncLogout() throws Exception {
		org.robolectric.android.controller.ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity st = c.get();
		assertEquals("检查新版本（当前版本为1.0）", text(st, R.id.version));
		loginFrom(st, R.id.ll_setting_login);
		assertEquals("书虫", text(st, R.id.tv_user_name));
		assertEquals("点击注销", text(st, R.id.tv_login_out));
		click(st, R.id.fl_convertion_num);
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) shadowOf(a).getView()).setText("VRX-0002");
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// VRX-0002 grants book 58.
		assertEquals(58, granted(st));
		int[] items = { R.id.layout_turnpager, R.id.settings_relative_weibo, R.id.settings_check_experience };
		Class<?>[] opens = { TurnPageActivity.class, ShareRelativeActivity.class, ExperienceActivity.class };
		for (int i = 0; i < 3; i++) {
			click(st, items[i]);
			assertEquals(opens[i].getName(), shadowOf(st).getNextStartedActivity().getComponent().getClassName());
		}
		click(st, R.id.settings_relative_checkVersion);
		until(() -> "您当前已经是最新版本".equals(toast()));
		int fb = FeedbackAgent.started;
		click(st, R.id.settings_user_reply);
		assertEquals(fb + 1, FeedbackAgent.started);
		click(st, R.id.im_btn_auto_sync_read);
		// Pausing the activity is what writes the toggled auto-sync setting, so it is read only
		// afterwards.
		c.pause();
		assertFalse(app.getSharedPreferences("read_settings", 0).getBoolean("isAutoSync", true));
		click(st, R.id.ll_setting_login);
		// Logout from settings is confirmed in an AlertDialog, unlike the personal page's dialog.
		click(ShadowAlertDialog.getLatestAlertDialog(), R.id.dlg_btn_postive);
		assertFalse(app.isLogin);
		assertEquals("点击登录", text(st, R.id.tv_user_name));
	}

	@Test
	public void offlineAccountItemsSaySo() throws Exception {
		loginDemo();
		MainActivity m = personal();
		// A null active network makes NetworkUtils.isNetworkAvailable return false, so every
		// networked item is refused at once.
		shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (int id : new int[] { R.id.check_version_relativelayout, R.id.see_experience_relativelayout, R.id.advice_reply_relativelayout }) {
			ShadowToast.reset();
			click(m, id);
			assertEquals("无法连接网络，请稍后再试", toast());
		}
		click(m, R.id.exchange_book_relativelayout);
		ShadowToast.reset();
		// Even the exchange dialog's confirm button shows the offline toast.
		click(ShadowDialog.getLatestDialog(), R.id.button_certain);
		assertEquals("无法连接网络，请稍后再试", toast());
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
		set(l, R.id.et_login_email, EMAIL);
		set(l, R.id.et_login_pwd, "123456");
		click(l, R.id.btn_login);
		assertEquals("无法连接网络，请稍后再试", toast());
		// None of the blocked items may have opened a screen, such as the experience page.
		assertNull(shadowOf(m).getNextStartedActivity());
	}
}
