/*
 * Drives the review screen with Robolectric against the local book server. Sending without a title
 * or content shows a toast, and sending while logged out goes through the login screen before the
 * review is posted. The posted review then appears on the detail page once the review screen's
 * result is delivered. `review` builds a screen with its fields filled, and `loggedIn` stores a
 * user on the application so later cases skip the login screen. Activities are built by hand from
 * the intents each screen records, and results are handed back with receiveResult.
 */
package com.velrerex.reader.activities;

import static com.velrerex.reader.StoreTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velrerex.reader.R;
import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.utils.StringUtils;
import com.velrerex.reader.utils.UserUtils;
import com.velrerex.server.BookServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReviewJobTest {

	/**
	 * Builds a ReviewActivity for the given book id with its title and content boxes filled,
	 * without clicking send.
	 */
	static ReviewActivity review(long bookId, String title, String comment) {
		ReviewActivity r = Robolectric.buildActivity(ReviewActivity.class, new Intent().putExtra("bookId", bookId)).setup().get();
		((EditText) r.findViewById(R.id.et_review_title)).setText(title);
		((EditText) r.findViewById(R.id.et_review_content)).setText(comment);
		return r;
	}

	@Test
	public void reviewFromTheDetailAsksForLoginThenShowsThere() throws Exception {
		BookServer.start();
		BookDetailActivity2 d = BookDetailJobTest.detail(54);
		waitFor(() -> text(d.getWindow().getDecorView(), "暂无书评") != null);
		d.findViewById(R.id.btn_detail_writereview).performClick();
		// The detail screen starts the review screen for a result; this intent is kept so the
		// review's result can be returned under it later.
		Intent ri = shadowOf(d).getNextStartedActivityForResult().intent;
		ReviewActivity r = Robolectric.buildActivity(ReviewActivity.class, ri).setup().get();
		View send = r.findViewById(R.id.btn_send_review);
		send.performClick();
		// Sending checks the title first, then the content, then the login; each failed check
		// shows its own toast.
		assertEquals("读后感标题不能为空", toast());
		((EditText) r.findViewById(R.id.et_review_title)).setText("海边的光");
		send.performClick();
		assertEquals("读后感内容不能为空", toast());
		((EditText) r.findViewById(R.id.et_review_content)).setText("灯塔的光很温暖。");
		send.performClick();
		assertEquals("请您先登录！", toast());
		Intent li = shadowOf(r).getNextStartedActivityForResult().intent;
		// The review screen asks the login screen for login type 4.
		assertEquals(4, li.getIntExtra("LOGINTYPE", 0));
		LoginActivity l = Robolectric.buildActivity(LoginActivity.class, li).setup().get();
		((EditText) l.findViewById(R.id.et_login_email)).setText("reader@velrerex.example");
		((EditText) l.findViewById(R.id.et_login_pwd)).setText("123456");
		l.findViewById(R.id.btn_login).performClick();
		waitFor(l::isFinishing);
		// The login result goes back to the review screen under the same intent it used to start
		// login, so the next click on send posts the review.
		shadowOf(r).receiveResult(li, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		send.performClick();
		waitFor(r::isFinishing);
		assertEquals("发送成功!", toast());
		// Handing the review's result to the detail screen makes it reload its reviews, so the new
		// title and the account name appear and the empty-list text is gone.
		shadowOf(d).receiveResult(ri, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
		waitFor(() -> text(d.getWindow().getDecorView(), "海边的光") != null);
		assertNotNull(text(d.getWindow().getDecorView(), "书虫"));
		assertNull(text(d.getWindow().getDecorView(), "暂无书评"));
	}

	/** the stand-in server started and the demo account logged in */
	static void loggedIn() throws Exception {
		BookServer.start();
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		// Logs in against the server with the MD5 of the password and the device token, then
		// stores the returned user and the login flag on the application.
		app.setUser(UserUtils.userLogin("reader@velrerex.example", StringUtils.MD5("123456"), app.getDeviceToken()));
		app.setLogin(true);
	}

	@Test
	public void fromTheReaderEndPageAndForAWithdrawnBook() throws Exception {
		loggedIn();
		// A review sent for book id 0 is then found among book 53's reviews by the direct
		// GetBookReviews query.
		ReviewActivity r = review(0, "终页感想", "读完了。");
		r.findViewById(R.id.btn_send_review).performClick();
		waitFor(r::isFinishing);
		JSONObject q = new JSONObject().put("bookId", 53);
		assertTrue(InternetApi.readJson("http://api.reader.example:8080/mobileback/BookReview.svc/GetBookReviews", q, null).contains("终页感想"));
		// For book 99 the screen shows the withdrawn-book toast and does not close.
		ReviewActivity gone = review(99, "标题", "内容");
		gone.findViewById(R.id.btn_send_review).performClick();
		waitFor(() -> "该书已下架".equals(toast()));
		assertFalse(gone.isFinishing());
	}

	@Test
	public void uploadThatCannotReachTheServerSaysSoAndStays() throws Exception {
		loggedIn();
		// With the server stopped the upload fails: the failure toast shows, the progress dialog
		// is dismissed and the screen stays open.
		BookServer.stop();
		ReviewActivity r = review(54, "海边的光", "灯塔的光很温暖。");
		r.findViewById(R.id.btn_send_review).performClick();
		waitFor(() -> "发送失败!".equals(toast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(r.isFinishing());
	}

	@Test
	public void shareGoesThroughTheWeiboStandIns() throws Exception {
		BookServer.start();
		BookDetailActivity2 d = BookDetailJobTest.detail(54);
		waitFor(() -> text(d.getWindow().getDecorView(), "灯塔守护人") != null);
		// The detail for book 54 is loaded and its write-review button clicked before the review
		// screen is built, and the expected share text includes the title shown on that detail.
		d.findViewById(R.id.btn_detail_writereview).performClick();
		ReviewActivity r = review(54, "海边的光", "灯塔的光很温暖。");
		String text = "#书虫读后感#灯塔的光很温暖。#灯塔守护人#" + r.getString(R.string.share_idle);
		Button sina = (Button) r.findViewById(R.id.btn_send_review_to_sina), qq = (Button) r.findViewById(R.id.btn_send_review_to_tencent);
		// Each share button first reads as not linked; one click links it and drops that suffix,
		// and a second click shares, with the text written to the shared preferences checked
		// below.
		assertEquals("新浪微博(未关联)", sina.getText().toString());
		sina.performClick();
		waitFor(() -> "新浪微博".equals(sina.getText().toString()));
		sina.performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "分享成功") != null);
		assertEquals(text, r.getSharedPreferences("com_weibo_sdk_android", Context.MODE_PRIVATE).getString("shared_text", null));
		assertEquals("腾讯微博(未关联)", qq.getText().toString());
		qq.performClick();
		waitFor(() -> "腾讯微博".equals(qq.getText().toString()));
		qq.performClick();
		waitFor(() -> text.equals(r.getSharedPreferences("ANDROID_SDK", Context.MODE_PRIVATE).getString("SHARED_TEXT", null)));
	}
}
