/*
 * End-to-end tests of getting a book from the store: opening its detail screen, logging in through
 * LoginActivity, paying or redeeming a code, downloading into the books directory and its database
 * row, and opening the result in EpubReadActivity. The static helpers are also used by
 * BookImportJobTest. waitFor pumps the main looper until a condition holds. next pops the latest
 * started intent so a test can build that activity itself. row, zip and page read back what a
 * download left behind. The @Before method starts BookServer for every test.
 */
package com.velrerex.reader.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.velrerex.reader.R;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.reader.epubfunction.EpubWebView;
import com.velrerex.reader.services.Downloader;
import com.velrerex.reader.utils.CommonUtil;
import com.velrerex.server.BookServer;

@RunWith(RobolectricTestRunner.class)
public class BookDownloadJobTest {

	@Before
	public void server() throws Exception {
		BookServer.start();
	}

	public static void waitFor(Callable<Boolean> done) throws Exception {
		// Polls up to 600 times. Each round sleeps 50 ms of real time so background threads can
		// work, then advances the main looper by 500 ms. A condition therefore gets about 30 s of
		// wall time before the final assertTrue fails with "timed out".
		for (int i = 0; i < 600 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertTrue("timed out", done.call());
	}

	public static String lastToast() {
		List<Toast> l = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		// Returns "" when no toast has been shown. Otherwise it reads the message from
		// R.id.new_data_toast_message in the toast's custom view, so it only works for toasts
		// built with that layout.
		return l.isEmpty() ? "" : ((TextView) l.get(l.size() - 1).getView().findViewById(R.id.new_data_toast_message)).getText().toString();
	}

	public static String text(Activity a, int id) {
		View v = a.findViewById(id);
		// A view that is not VISIBLE reads as "", which is how the tests check that a button is
		// hidden. The view must be a TextView or a subclass of one, such as Button.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
	}

	public static Intent next() {
		// Each call removes the intent it returns, so the same started activity is never seen
		// twice; the result is null when none is pending.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Plays the user on LoginActivity (started with i) and hands its result back to the caller. */
	static void login(Activity caller, Intent i) throws Exception {
		// The fixed email and password are typed into the real form and the login button is
		// clicked. Waiting for isFinishing means the login has completed. When caller is given,
		// LoginActivity's result code and data are delivered to it as the answer to request i.
		// Passing null with a blank intent only logs the app in.
		Activity l = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
		((EditText) l.findViewById(R.id.et_login_email)).setText("reader@velrerex.example");
		((EditText) l.findViewById(R.id.et_login_pwd)).setText("123456");
		l.findViewById(R.id.btn_login).performClick();
		waitFor(l::isFinishing);
		if (caller != null)
			shadowOf(caller).receiveResult(i, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
	}

	static Activity detail(long bookId) throws Exception {
		Book b = new Book();
		b.setBookId(bookId);
		Activity d = Robolectric.buildActivity(BookDetailActivity2.class, new Intent().putExtra("book", b)).setup().get();
		// The name field becomes visible and non-empty once the book's details have arrived, so
		// callers can check prices and buttons right away.
		waitFor(() -> text(d, R.id.detail_book_name).length() > 0);
		return d;
	}

	/** "isDownload:downloadType" of the book's download row, or "" when there is none. */
	static String row(long bookId) {
		// ifnull turns "no download row" into "" instead of null. With a row, isDownload and
		// downloadType are joined by ':', for example "4:2" after the preview of book 54 and "4:1"
		// once that book is bought.
		return DatabaseUtils.stringForQuery(new BookDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(),
				"select ifnull((select isDownload || ':' || downloadType from download where bookId=" + bookId + "), '')", null);
	}

	static File zip(long bookId) {
		// The path is built by plain concatenation, so it only matches when getBooksDir() ends
		// with a separator.
		return new File(CommonUtil.getBooksDir() + bookId + ".zip");
	}

	/** Opens the reader from intent r and waits for its first page. */
	static Activity read(Intent r) throws Exception {
		assertEquals(EpubReadActivity.class.getName(), r.getComponent().getClassName());
		Activity e = Robolectric.buildActivity(EpubReadActivity.class, r).setup().get();
		// The reader counts as open once its web view has been given page data.
		waitFor(() -> page(e) != null);
		return e;
	}

	/** The page the reader loaded, "[试读]" before it when the preview tips show. */
	static String page(Activity e) {
		WebView w = web(e.getWindow().getDecorView());
		if (w == null || shadowOf(w).getLastLoadDataWithBaseURL() == null)
			return null;
		// For example, a preview chapter loaded while the tips bar is visible gives "[试读]<html…",
		// so startsWith("[试读]") separates previews from full books.
		return (e.findViewById(R.id.preview_tips).getVisibility() == View.VISIBLE ? "[试读]" : "") + shadowOf(w).getLastLoadDataWithBaseURL().data;
	}

	static WebView web(View v) {
		if (v instanceof EpubWebView)
			return (WebView) v;
		// Searches depth-first and returns the first EpubWebView found in child order, or null
		// when the tree has none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (web(((ViewGroup) v).getChildAt(i)) != null)
				return web(((ViewGroup) v).getChildAt(i));
		return null;
	}

	@Test
	public void freeBookDownloadsAfterLoginLandsOnTheShelfAndOpens() throws Exception {
		List<Integer> progress = new ArrayList<>();
		// Every broadcast on Downloader.DOWNLOAD_ACTION adds its "progress" extra to the list, or
		// -1 when the extra is missing.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				progress.add(i.getIntExtra("progress", -1));
			}
		}, new IntentFilter(Downloader.DOWNLOAD_ACTION));
		Activity d = detail(57);
		assertEquals("免费获取", text(d, R.id.btn_detail_free_buy));
		// The user is not logged in yet, so the free button starts LoginActivity instead of a
		// download. login() then hands the result back to the detail screen, which goes on to
		// download.
		d.findViewById(R.id.btn_detail_free_buy).performClick();
		Intent i = next();
		assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
		login(d, i);
		waitFor(() -> text(d, R.id.btn_detail_read).equals("阅读"));
		assertEquals("星星的旅行 下载完成!", lastToast());
		// More than two reports, with the last one at 100, shows that progress was broadcast
		// during the download and not only when it ended.
		assertTrue(progress.toString(), progress.size() > 2 && progress.get(progress.size() - 1) == 100);
		assertEquals("", text(d, R.id.btn_detail_free_buy));
		assertTrue(zip(57).length() > 0);

		// A fresh MainActivity switched to the shelf tab lists the new book first and marks it
		// unread. Opening it must start the reader in full mode.
		Activity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.radio_bookshelf).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("星星的旅行", text(m, R.id.fragment_bookshelf_firstbook_name));
		assertEquals("未读", text(m, R.id.fragment_bookshelf_firstbook_state));
		m.findViewById(R.id.fragment_bookshelf_firstbook_rl).performClick();
		Intent r = next();
		assertFalse(r.getBooleanExtra("isPreview", true));
		assertTrue(page(read(r)).contains("第一章 出发"));
	}

	@Test
	public void pricedBookNotOwnedIsRefusedWithTheServersMessage() throws Exception {
		login(null, new Intent());
		Activity d = detail(55);
		assertEquals("购买 ￥4.0 (原价￥8.0)", text(d, R.id.btn_detail_buybook));
		// Book 55 is priced and not owned, so the server refuses the download. The button goes
		// back to "下载", the server's message is toasted, and neither a row nor a zip is left.
		d.findViewById(R.id.btn_detail_free_buy).performClick();
		waitFor(() -> text(d, R.id.btn_detail_free_buy).equals("下载"));
		assertEquals("尚未购买此书", lastToast());
		assertEquals("", row(55));
		assertFalse(zip(55).exists());
		assertEquals("试读", text(d, R.id.btn_detail_read));
	}

	@Test
	public void previewOpensWithTipsAndItsBuyButtonStartsThePurchase() throws Exception {
		Activity d = detail(54);
		// When not logged in, the preview tips toast appears at once, but the reader starts only
		// after the preview download; hence the wait.
		d.findViewById(R.id.btn_detail_read).performClick();
		assertEquals(d.getString(R.string.previews_tips), lastToast());
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent r = next();
		assertTrue(r.getBooleanExtra("isPreview", false));
		assertEquals("4:2", row(54));
		Activity e = read(r);
		assertTrue(page(e), page(e).startsWith("[试读]") && page(e).contains("第一章 岛上的灯"));
		// The reader's buy button finishes the reader and starts the detail screen with BuyBook=1.
		e.findViewById(R.id.btn_preview_buy).performClick();
		assertTrue(e.isFinishing());
		Intent buy = next();
		assertEquals(1, buy.getIntExtra("BuyBook", 0));
		// Built from that intent, the detail screen starts LoginActivity. After login it attempts
		// the payment, which does not complete here, so the price stays shown and the preview row
		// ("4:2") is untouched.
		Activity d2 = Robolectric.buildActivity(BookDetailActivity2.class, buy).setup().get();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		login(d2, next());
		waitFor(() -> lastToast().startsWith("支付"));
		assertEquals("支付未完成，未能购买本书", lastToast());
		assertEquals("购买 ￥12.0", text(d2, R.id.btn_detail_buybook));
		assertEquals("4:2", row(54));
	}

	@Test
	public void paidPurchaseDownloadsTheWholeBookReadable() throws Exception {
		login(null, new Intent());
		Activity d = detail(54);
		// setPaid(true) is the only difference from the failed purchase in the preview test. It is
		// reset in finally so that a failed wait cannot carry it into later tests.
		PayTask.setPaid(true);
		try {
			d.findViewById(R.id.btn_detail_buybook).performClick();
			waitFor(() -> text(d, R.id.btn_detail_read).equals("阅读"));
		} finally {
			PayTask.setPaid(false);
		}
		assertEquals("", text(d, R.id.btn_detail_buybook));
		// "4:1" here, against "4:2" after the preview, is the downloadType change that makes the
		// reader open the full book rather than the preview.
		assertEquals("4:1", row(54));
		d.findViewById(R.id.btn_detail_read).performClick();
		String page = page(read(next()));
		assertTrue(page, page.contains("第一章 岛上的灯") && !page.startsWith("[试读]"));
	}

	@Test
	public void exchangeCodeBookDownloadsAsOwned() throws Exception {
		login(null, new Intent());
		Activity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.fl_convertion_num).performClick();
		// The exchange dialog's view is the EditText itself, as the cast shows; the code is typed
		// in and confirmed.
		AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(code).getView()).setText("VRX-0002");
		code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A different latest dialog means the server has answered and the success dialog has
		// replaced the input dialog.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != code);
		assertEquals("兑换成功,是否跳转", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent i = next();
		Activity d = Robolectric.buildActivity(BookDetailActivity2.class, i).setup().get();
		// A redeemed book shows "下载" instead of a price, and it downloads as owned ("4:1").
		waitFor(() -> text(d, R.id.btn_detail_free_buy).equals("下载"));
		d.findViewById(R.id.btn_detail_free_buy).performClick();
		waitFor(() -> text(d, R.id.btn_detail_read).equals("阅读"));
		assertEquals("4:1", row(58));
		assertTrue(zip(58).length() > 0);
	}
}
