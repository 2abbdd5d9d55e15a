/*
 * Shows one book's details and reviews, fetched from the server by bookId, and runs preview,
 * download, purchase and reading from the same screen. Server calls run on Request threads that
 * put the parsed result into a Message whose what code is chosen by the result's type, and the
 * handler applies it on the UI thread. Download progress arrives through a broadcast receiver
 * registered in onCreate and unregistered in onDestroy. Buttons are recomputed from the local
 * download table after each book load and each finished download. Actions that need a login wait
 * in pendingAction until the login screen returns.
 */
package com.velrerex.reader.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.velrerex.reader.R;
import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.app.AppException;
import com.velrerex.reader.bean.AlipayResult;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookReview;
import com.velrerex.reader.bean.BookReviewList;
import com.velrerex.reader.database.BookProviderMetaData;
import com.velrerex.reader.services.Downloader;
import com.velrerex.reader.utils.ImageLoader;
import com.velrerex.reader.utils.UIHelper;

import org.json.JSONObject;

/**
 * 书籍详情：按bookId从服务器读取书籍信息与书评；试读、免费获取/下载、购买(支付宝)、阅读、写读后感
 */
@SuppressLint("HandlerLeak")
public class BookDetailActivity2 extends BaseActivity implements OnClickListener {

	private static final String URL = "http://api.reader.example:8080/mobileback/";
	private static final int REVIEW_PAGE_SIZE = 10;
	/**
	 * Lets onActivityResult tell a returning login, which may resume a waiting action, from a
	 * returning review screen, which reloads the reviews.
	 */
	private static final int REQUEST_LOGIN = 3, REQUEST_REVIEW = 2;

	private Book book;
	private ImageLoader imageLoader;
	private Button btn_read, btn_free, btn_buy, progressBtn;
	private TextView tv_more_review, tv_no_comment;
	private LinearLayout reviewLayout;
	private Dialog waiting_dlg;
	/**
	 * Number of reviews already shown; the next page request starts at reviewCount + 1, and
	 * returning from the review screen resets it to 0.
	 */
	private int reviewCount;
	private int pendingAction; // 登录后继续: 1 下载, 2 购买
	/**
	 * isDownloading blocks read, download and buy clicks until the receiver sees the download end;
	 * readAfterDownload makes a finished preview open the reader at once; isUndercarriage hides
	 * the download and buy buttons.
	 */
	private boolean isDownloading, readAfterDownload, isUndercarriage;

	/** 0 书籍信息，1 书籍已下架(obj为errorMessage)，2 书评，3 支付结果，-1 请求失败(obj为Exception) */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				book = (Book) msg.obj;
				showBook();
				// The BuyBook extra starts a purchase as soon as the full book data is known, and
				// is removed so the purchase starts only once for this intent.
				if (getIntent().getIntExtra("BuyBook", 0) == 1) {
					getIntent().removeExtra("BuyBook");
					buy();
				}
				break;
			case 1:
				isUndercarriage = true;
				findViewById(R.id.undercarriage).setVisibility(View.VISIBLE);
				UIHelper.showFriendlyMsg(context, (String) msg.obj);
				// An unavailable book still shows the fields it already has, such as those passed
				// in the intent, with both action buttons hidden by isUndercarriage.
				showBook();
				break;
			case 2:
				// Re-enables the more-reviews link that onClick disabled, so only one page request
				// is made per tap.
				tv_more_review.setEnabled(true);
				showReviews((BookReviewList) msg.obj);
				break;
			case 3:
				waiting_dlg.dismiss();
				// Only resultStatus "9000" counts as paid, and the full book is then downloaded.
				if ("9000".equals(((AlipayResult) msg.obj).resultStatus)) {
					UIHelper.showFriendlyMsg(context, "支付成功");
					download(false);
				} else {
					UIHelper.showFriendlyMsg(context, "支付未完成，未能购买本书");
				}
				break;
			default:
				// Reached for what -1, the code for any exception thrown inside a Request; both
				// the dialog and the reviews link are reset because the failed call may have been
				// either one.
				waiting_dlg.dismiss();
				tv_more_review.setEnabled(true);
				if (msg.obj instanceof AppException) {
					new AppException.AppExceptionHander().handleMessage(context, (AppException) msg.obj, 0);
				} else {
					UIHelper.showFriendlyMsg(context, getString(R.string.socket_exception_error));
				}
			}
		}
	};

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Ignores broadcasts for other books, and any that arrive while this screen has no
			// download running.
			if (!isDownloading || intent.getLongExtra("bookId", -1) != book.getBookId())
				return;
			int progress = intent.getIntExtra("progress", 0);
			boolean ok = intent.getIntExtra("what", 1) == 0;
			int[] state = downloadState();
			// A successful broadcast only updates the progress text until progress reaches 100 and
			// the table shows isDownload 4, the value read() needs to open the book; e.g. progress
			// 100 with no row yet still shows "下载中 100%".
			if (ok && (progress < 100 || state == null || state[0] != 4)) {
				progressBtn.setText("下载中 " + progress + "%");
				return;
			}
			// A failed broadcast (what not 0) or a completed download ends the download state, and
			// the buttons are rebuilt from the table.
			isDownloading = false;
			refreshButtons();
			if (ok && readAfterDownload) {
				read();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookdetail2);
		// The passed Book may carry only a bookId, as the banner adapter does; its title stays
		// null until loadBook returns, and onClick checks for that.
		book = (Book) getIntent().getSerializableExtra("book");
		imageLoader = new ImageLoader(this);
		waiting_dlg = UIHelper.createLoadingDialog(context, "请稍候...");
		((TextView) findViewById(R.id.title_content)).setText("书籍详情");
		View back = findViewById(R.id.default_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		btn_read = (Button) findViewById(R.id.btn_detail_read);
		btn_free = (Button) findViewById(R.id.btn_detail_free_buy);
		btn_buy = (Button) findViewById(R.id.btn_detail_buybook);
		tv_more_review = (TextView) findViewById(R.id.tv_review_footer);
		tv_no_comment = (TextView) findViewById(R.id.textview_no_comment);
		reviewLayout = (LinearLayout) findViewById(R.id.layout_bookreview);
		btn_read.setOnClickListener(this);
		btn_free.setOnClickListener(this);
		btn_buy.setOnClickListener(this);
		tv_more_review.setOnClickListener(this);
		findViewById(R.id.btn_detail_writereview).setOnClickListener(this);
		// Registered before any download can start, so no progress broadcast is missed while the
		// screen is alive.
		registerReceiver(downloadReceiver, new IntentFilter(Downloader.DOWNLOAD_ACTION));
		loadBook();
		loadReviews();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.default_back) {
			finish();
		} else if (v.getId() == R.id.tv_review_footer) {
			tv_more_review.setEnabled(false);
			loadReviews();
		} else if (v.getId() == R.id.btn_detail_writereview) {
			appContext.setBookName(book.getTitle());
			startActivityForResult(new Intent(context, ReviewActivity.class).putExtra("bookId", book.getBookId()),
					REQUEST_REVIEW);
		} else if (isDownloading || book.getTitle() == null) {
			return;
		} else if (v.getId() == R.id.btn_detail_read) {
			read();
		} else if (v.getId() == R.id.btn_detail_free_buy) {
			download(false);
		} else if (v.getId() == R.id.btn_detail_buybook) {
			buy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Resumes the action that checkLogin set aside, but only if the user is now logged in.
		if (requestCode == REQUEST_LOGIN && appContext.isLogin) {
			if (pendingAction == 1) {
				download(false);
			} else if (pendingAction == 2) {
				buy();
			}
		} else if (requestCode == REQUEST_REVIEW) {
			// After a review is written, the list is rebuilt from the first page so the new review
			// appears.
			reviewLayout.removeAllViews();
			reviewCount = 0;
			loadReviews();
		}
		// Cleared after every result, so a cancelled login drops the waiting download or purchase.
		pendingAction = 0;
	}

	/** 在线程中POST请求，按结果的类型交给handler */
	private abstract class Request extends Thread {
		/**
		 * Runs on the worker thread; o already holds deviceType and deviceToken, and the type of
		 * the returned object decides the handler code.
		 */
		abstract Object result(JSONObject o) throws Exception;

		@Override
		public void run() {
			// Starts as what -1, so an exception sends the message to the handler's error branch
			// with the exception as obj.
			Message msg = handler.obtainMessage(-1);
			try {
				JSONObject o = new JSONObject();
				o.put("deviceType", 3);
				o.put("deviceToken", appContext.getDeviceToken());
				msg.obj = result(o);
				// Book maps to 0, String to 1, BookReviewList to 2, and anything else, such as
				// AlipayResult, to 3.
				msg.what = msg.obj instanceof Book ? 0 : msg.obj instanceof String ? 1
						: msg.obj instanceof BookReviewList ? 2 : 3;
			} catch (Exception e) {
				e.printStackTrace();
				msg.obj = e;
			}
			handler.sendMessage(msg);
		}

		String post(String path, JSONObject o) throws Exception {
			return InternetApi.readJson(URL + path, o, appContext.isLogin ? appContext.user.sessionId : null);
		}
	}

	private void loadBook() {
		new Request() {
			@Override
			Object result(JSONObject o) throws Exception {
				o.put("bookId", book.getBookId());
				String str = post("SearchService.svc/GetBookById", o);
				JSONObject json = new JSONObject(str);
				int errorCode = json.optInt("errorCode", -1);
				// Error codes 17 to 20 mark an unavailable book; returning the server's message as
				// a String sends it to handler case 1. A missing errorCode reads as -1 and goes on
				// to normal parsing.
				if (errorCode >= 17 && errorCode <= 20) {
					return json.getString("errorMessage");
				}
				return InternetApi.parseOneBookJson(str);
			}
		}.start();
	}

	private void loadReviews() {
		new Request() {
			@Override
			Object result(JSONObject o) throws Exception {
				o.put("bookId", book.getBookId());
				// start counts from 1: with 10 reviews shown, the next request asks for reviews 11
				// to 20.
				o.put("start", reviewCount + 1);
				o.put("maximumSize", REVIEW_PAGE_SIZE);
				return InternetApi.parseReviewJson(post("BookReview.svc/GetBookReviews", o));
			}
		}.start();
	}

	private void showBook() {
		((TextView) findViewById(R.id.detail_book_name)).setText(book.getTitle());
		((TextView) findViewById(R.id.detail_book_english_name)).setText(book.getEnglishTitle());
		((TextView) findViewById(R.id.detail_book_author)).setText(book.getAuthor());
		((TextView) findViewById(R.id.detail_tv_bookread_version)).setText(book.getReadableVersion());
		((TextView) findViewById(R.id.tv_book_intro)).setText(TextUtils.isEmpty(book.getEnglishAbstract())
				? book.getBookAbstract() : book.getBookAbstract() + "\n" + book.getEnglishAbstract());
		imageLoader.DisplayImage(book.getBookThumbnailUrl(), (ImageView) findViewById(R.id.detail_book_cover), false);
		refreshButtons();
	}

	private void showReviews(BookReviewList list) {
		for (BookReview review : list.getList()) {
			View item = View.inflate(context, R.layout.lv_book_detail_reviewitem, null);
			((TextView) item.findViewById(R.id.reviewer_name)).setText(review.getReviewer());
			((TextView) item.findViewById(R.id.review_time)).setText(review.getCommentTime());
			((TextView) item.findViewById(R.id.review_title)).setText(review.getTitle());
			((TextView) item.findViewById(R.id.tv_book_detail_reviewcontent)).setText(review.getComment());
			imageLoader.DisplayImage(review.getPhotoPath(), (ImageView) item.findViewById(R.id.comment_user_icon), false);
			reviewLayout.addView(item);
		}
		// Example with 23 reviews and pages of 10: after two pages 20 < 23 keeps the link; after
		// the third, 23 hides it. An empty first page shows the no-comment text.
		reviewCount += list.getList().size();
		tv_no_comment.setVisibility(reviewCount == 0 ? View.VISIBLE : View.GONE);
		tv_more_review.setVisibility(reviewCount < list.getTotal() ? View.VISIBLE : View.GONE);
	}

	/** 现价：有折扣时为折扣价 */
	private String price() {
		String price = book.getDiscountPriceRMB();
		return TextUtils.isEmpty(price) ? book.getPriceRMB() : price;
	}

	private boolean isFree() {
		// Free means there is no price at all, or the price parses to zero, e.g. "0.00".
		return TextUtils.isEmpty(price()) || Float.parseFloat(price()) == 0;
	}

	/** 下载表中的{isDownload, downloadType}，没有记录时为null */
	private int[] downloadState() {
		Cursor c = getContentResolver().query(BookProviderMetaData.DownLoadTableMetaData.CONTENT_URI,
				new String[] { "isDownload", "downloadType" }, "bookId=?",
				new String[] { String.valueOf(book.getBookId()) }, null);
		// Returns null when the book has no download row; the cursor is closed on both paths.
		int[] state = c.moveToFirst() ? new int[] { c.getInt(0), c.getInt(1) } : null;
		c.close();
		return state;
	}

	private void refreshButtons() {
		int[] state = downloadState();
		// Owned means downloaded (isDownload 4) with downloadType 1; read() opens any other type
		// in preview mode.
		boolean owned = state != null && state[0] == 4 && state[1] == 1;
		btn_read.setText(owned ? "阅读" : "试读");
		btn_free.setText(isFree() ? "免费获取" : "下载");
		btn_free.setVisibility(owned || isUndercarriage ? View.GONE : View.VISIBLE);
		btn_buy.setVisibility(owned || isUndercarriage || isFree() ? View.GONE : View.VISIBLE);
		if (!isFree()) {
			// Adds the original price only when a discount applies; e.g. discount 8 and price 12
			// give 购买 ¥8 (原价¥12), with ¥ taken from the rmb string resource.
			btn_buy.setText("购买 " + getString(R.string.rmb) + price() + (price().equals(book.getPriceRMB()) ? ""
					: " (原价" + getString(R.string.rmb) + book.getPriceRMB() + ")"));
		}
	}

	/** 已下载则打开阅读，否则先下载试读版 */
	private void read() {
		int[] state = downloadState();
		if (state != null && state[0] == 4) {
			Intent intent = new Intent(context, EpubReadActivity.class);
			intent.putExtra("book", book);
			intent.putExtra("isPreview", state[1] != 1);
			startActivity(intent);
		} else {
			UIHelper.showFriendlyMsg(context, getString(R.string.previews_tips));
			// A preview download needs no login, and the reader opens when its broadcast reports
			// completion.
			download(true);
		}
	}

	private boolean checkLogin(int action) {
		if (appContext.isLogin)
			return true;
		// Saved so onActivityResult can repeat the action after a successful login.
		pendingAction = action;
		startActivityForResult(new Intent(context, LoginActivity.class).putExtra("LOGINTYPE", 3), REQUEST_LOGIN);
		return false;
	}

	private void download(boolean preview) {
		// A full download needs a login; if there is none, onActivityResult retries it as action
		// 1.
		if (!preview && !checkLogin(1))
			return;
		isDownloading = true;
		readAfterDownload = preview;
		// progressBtn is the button the receiver writes progress into: the read button for
		// previews and the free/download button otherwise.
		progressBtn = preview ? btn_read : btn_free;
		progressBtn.setText("下载中...");
		new Downloader(book, context, preview).startDownload();
	}

	/** 购买：生成订单，服务器签名，支付宝支付；免费书直接下载 */
	private void buy() {
		if (isFree()) {
			download(false);
			return;
		}
		if (!checkLogin(2))
			return;
		waiting_dlg.show();
		new Request() {
			@Override
			Object result(JSONObject o) throws Exception {
				o.put("accountId", appContext.user.accountId);
				o.put("bookId", book.getBookId());
				// The order string combines the server-created orderId, the title and the current
				// price; it is sent back to the server to be signed, and the signature is appended
				// with sign_type MD5.
				String orderInfo = "partner=\"velrerex\"&out_trade_no=\""
						+ InternetApi.parsePayJson(post("PayService.svc/CreateOrder", o)).orderId + "\"&subject=\""
						+ book.getTitle() + "\"&total_fee=\"" + price() + "\"";
				o.put("orderInfo", orderInfo);
				String sign = InternetApi.parseSignedJson(post("PayService.svc/SignOrder", o));
				// PayTask.pay runs on this worker thread and returns only when the payment flow
				// ends.
				String result = new PayTask(BookDetailActivity2.this).pay(orderInfo + "&sign=\"" + sign
						+ "\"&sign_type=\"MD5\"");
				AlipayResult alipayResult = new AlipayResult();
				for (String part : result.split(";")) {
					// Each part has the form key={value}; the value is taken between the first
					// "={" and the last "}".
					String value = part.substring(part.indexOf("={") + 2, part.lastIndexOf("}"));
					if (part.startsWith("resultStatus")) {
						alipayResult.resultStatus = value;
					} else if (part.startsWith("memo")) {
						alipayResult.memo = value;
					} else if (part.startsWith("result")) {
						alipayResult.resultContent = value;
					}
				}
				return alipayResult;
			}
		}.start();
	}
}
