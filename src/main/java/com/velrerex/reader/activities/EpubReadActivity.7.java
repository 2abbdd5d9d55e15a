package com.velrerex.reader.activities;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookInfo;
import com.velrerex.reader.bean.ChapterPosition;
import com.velrerex.reader.database.BookProviderMetaData;
import com.velrerex.reader.epubfunction.EpubKernel;
import com.velrerex.reader.epubfunction.EpubWebView;
import com.velrerex.reader.epubfunction.PageCountWebView;
import com.velrerex.reader.utils.UIHelper;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EpubReadActivity extends BaseActivity {

	private ProgressBar pb_read_progress;

	private TextView tv_bookName;

	private TextView tv_bookPageNum;

	private SeekBar sb_read_progress;

	private TextView tv_page_progress;

	private Book book;

	private EpubKernel epubKernel = null;

	private BookInfo bookInfo = null;

	private EpubWebView curEpubWebView = null;

	public int mWidth;

	private int totalPage = 0;
	private int curPage = 1;

	private List<Integer> zhTotalPages;
	private List<Integer> enTotalPages;
	private List<ChapterPosition> zhPositions;
	private List<ChapterPosition> enPositions;

	private int htmlSize = 0;

	private int curReadBookType = 1;// 0==en 1==zh

	private int fontSize;

	/**
	 * 拼命加载对话框
	 */
	private Dialog waitingDialog;

	private String[][] zhContentStrings;

	private String[][] enContentStrings;

	private void uploadUnUploadExperiences() {
		if (!UIHelper.isNetAvailable(context) || appContext.user == null)
			return;
		final long accountId = appContext.user.accountId;
		final ContentResolver cr = context.getContentResolver();
		Uri uri = BookProviderMetaData.ExperiencesTableMetaData.CONTENT_URI;
		String[] projection = { "experienceId",
				"accountId",
				"startTime",
				"endTime",
				"readingLong",
				"language",
				"bookId", };
		String where = "accountId" + "=?";
		String[] selectionArgs = { String.valueOf(accountId) };
		String sortOrder = null;
		final Cursor c = cr.query(uri, projection, where, selectionArgs,
				sortOrder);
		int count = c.getCount();
		if (count == 0)
			return;
		final int mexperienceid = c
				.getColumnIndex("experienceId");
		c.getColumnIndex("accountId");
		final int mstarttime = c
				.getColumnIndex("startTime");
		final int mendtime = c
				.getColumnIndex("endTime");
		final int mreadlong = c
				.getColumnIndex("readingLong");
		final int mlanguage = c
				.getColumnIndex("language");
		final int mbookid = c
				.getColumnIndex("bookId");
		new Thread(new Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				try {
					JSONArray array = new JSONArray();
					JSONObject jsobj = new JSONObject();
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						JSONObject jsonObject = new JSONObject();
						c.getInt(mexperienceid);
						String mStart = c.getString(mstarttime);
						String mend = c.getString(mendtime);
						long mmreadlong = c.getLong(mreadlong);
						long mmlanguage = c.getLong(mlanguage);
						long mmbookid = c.getLong(mbookid);
						jsonObject
								.put("startTime",
										mStart);
						jsonObject.put(
								"endTime",
								mend);
						jsonObject.put(
								"readingLong",
								mmreadlong);
						jsonObject
								.put("language",
										mmlanguage);
						jsonObject
								.put("bookId",
										mmbookid);
						array.put(jsonObject);
					}
					jsobj.put("accountId", appContext.user.accountId);
					jsobj.put("linkSource", "");
					jsobj.put("deviceType", 3);
					jsobj.put("deviceToken", appContext.getDeviceToken());
					jsobj.put("experiences", array);
					String url = "http://www.reader-service.example:8080/mobileback/ExperienceService.svc/SendExperienceList";
					String readhistoryjson = InternetApi.readJson(url, jsobj,
							InternetApi.globalSession);
					JSONObject o = new JSONObject(readhistoryjson);
					int errorcode = o.getInt("errorCode");
					if (errorcode == 0) {
						Uri uri = BookProviderMetaData.ExperiencesTableMetaData.CONTENT_URI;
						Uri delUri = Uri.withAppendedPath(uri,
								String.valueOf(accountId));
						String where1 = "accountId"
								+ "=?";
						String[] selectionArgs1 = { String.valueOf(accountId) };
						cr.delete(delUri, where1, selectionArgs1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	class EpubHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				bookInfo = appContext.getBookInfo();
				bookInfo.setBook(book);
				appContext.setBookInfo(bookInfo);
				initReadSettings();// 初始化阅读设置
				initData();// 初始化书籍目录列表和阅读界面
				if (htmlSize != 0) {// 读到了书籍的html原文
					if (curReadBookType == 1 && zhBookTotalPage == 0) {
						bookPageLoadComplete = false;
						pb_read_progress.setMax(htmlSize);
						tv_page_progress.setText("拼命加载中...");
						comHandler.sendEmptyMessageDelayed(1, 200);
					} else if (curReadBookType == 1) {
						bookPageLoadComplete = true;
						int progress = getCurPageNum();
						sb_read_progress.setMax(zhBookTotalPage);
						sb_read_progress.setProgress(progress);
						tv_page_progress.setText("Page" + "   " + progress
								+ "/" + zhBookTotalPage);
						pb_read_progress.setVisibility(View.GONE);
						sb_read_progress.setVisibility(View.VISIBLE);
					} else if (enBookTotalPage == 0) {
						bookPageLoadComplete = false;
						pb_read_progress.setMax(htmlSize);
						tv_page_progress.setText("拼命加载中...");
						comHandler.sendEmptyMessageDelayed(1, 200);
					} else {
						bookPageLoadComplete = true;
						int progress = getCurPageNum();
						sb_read_progress.setMax(enBookTotalPage);
						sb_read_progress.setProgress(progress);
						tv_page_progress.setText("Page" + "   " + progress
								+ "/" + enBookTotalPage);
						pb_read_progress.setVisibility(View.GONE);
						sb_read_progress.setVisibility(View.VISIBLE);
					}
					parseHtml();// 解析html
				}
				break;
			case 3:// 修改为第几页
				totalPage = curEpubWebView.getTotalPage();
				switch (loadHtmlState) {
				case 0:
					Log.i(TAG, "load Html init!!!");
					if (curPage > totalPage)
						curPage = totalPage;
					isAddBookMark();// 首先判断是否添加书签
					break;
				case 1:
					curPage = getPargraphPage(curParaIndex + 1);
					isAddBookMark();// 判断是否添加书签
					break;
				case 2:
					curPage = curEpubWebView.getTotalPage();
					isAddBookMark();// 判断是否添加书签
					break;
				case 3:
					curPage = getPargraphPage(curParaIndex);
					isAddBookMark();
					break;
				case 4:
					int offset = measureOffset(curParaIndex);
					Log.d(TAG, "curIndex==" + curParaIndex + "  margin  offset=="
							+ offset);
					curEpubWebView.addCssOffset(offset);
					break;
				case 5:
					curPage = getPargraphPage(curParaIndex);
					isAddBookMark();
					break;
				default:
					break;
				}
				showCurrentChapterNote();
				loadHtmlState = 0;
				if (curReadBookType == 1) {
					curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
					tv_bookName.setText(book.getTitle());
					if (zhTotalPages.size() == htmlSize
							&& zhPositions.size() == htmlSize)
						tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
				} else {
					curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
					tv_bookName.setText(book.getEnglishTitle());
					if (enTotalPages.size() == htmlSize
							&& enPositions.size() == htmlSize)
						tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
				}

				if (waitingDialog.isShowing())
					waitingDialog.dismiss();
				break;
			case 6:
				finish();
				UIHelper.showFriendlyMsg(context, "打开书籍失败");
				break;
			case 8:// 解析html完成
				if (!isActivityDestory) {
					Log.i(TAG, "html解析完成");
					isHtmlParseComplete = true;
					BookInfo bookInfo = (BookInfo) msg.obj;
					if (bookInfo != null)
						appContext.setBookInfo(bookInfo);

					if (epubKernel.isContainEnBook()) {
						saveEnContent();
						appContext.setEnContentStrings(enContentStrings);
						appContext.setEnTotalPages(enTotalPages);
					}

					if (epubKernel.isContainZhBook()) {
						saveZhContent();
						appContext.setZhContentStrings(zhContentStrings);
						appContext.setZhTotalPages(zhTotalPages);
					}

					sendParseConplete();
				}
				break;
			case 16:
				int paraID = msg.arg1;
				reloadWebview(paraID);
				curEpubWebView.endSelectionMode();
				break;
			case 4:// 切换中英文阅读
				if (curReadBookType == 0) {
					totalPage = curEpubWebView.getTotalPage();
					Log.d(TAG, "change languge1 curIndex==" + curParaIndex);
					curPage = getPargraphPage(curParaIndex);
					curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
					tv_bookName.setText(book.getEnglishTitle());
					if (enTotalPages.size() == htmlSize && enBookTotalPage != 0)
						tv_bookPageNum.setText(String.valueOf(getCurPageNum()));

				} else {
					totalPage = curEpubWebView.getTotalPage();
					int p = totalPage;
					Log.d(TAG, "change languge2 curIndex==" + curParaIndex);
					curPage = getPargraphPage(curParaIndex);
					curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
					tv_bookName.setText(book.getTitle());
					if (zhTotalPages.size() == htmlSize && zhBookTotalPage != 0)
						tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
				}
				isAddBookMark();
				if (waitingDialog.isShowing()) {
					waitingDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}

		private void sendParseConplete() {
			Intent intent = new Intent("com.velrerex.reader.CONTENT_COMPLETE");
			context.sendBroadcast(intent);
		}

	}

	/**
	 * 加载网页并计算分页数
	 * 
	 */
	class LoadHtmlRunnable implements Runnable {

		private PageCountWebView wv = null;
		private String url = null;

		public LoadHtmlRunnable(PageCountWebView wv, String url) {
			super();
			this.wv = wv;
			this.url = url;
		}

		@Override
		public void run() {
			countLoadUrl(wv, url, fontSize);
		}

	}

	int curParaIndex;// 当前内容段落id

	// 0 初始化；1 加载顶部内容；2 加载底部内容；3 解析完成；4 设置边距偏移；5 已测量
	private int loadHtmlState;
	private boolean bookPageLoadComplete;
	private boolean isHtmlParseComplete;

	private final Handler comHandler = new Handler();

	private int zhBookTotalPage;
	private int enBookTotalPage;

	private boolean isActivityDestory;

}
