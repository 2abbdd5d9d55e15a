package com.velrerex.reader.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookChapter;
import com.velrerex.reader.bean.BookInfo;
import com.velrerex.reader.bean.ChapterPosition;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.reader.database.BookmarkDBHelper;
import com.velrerex.reader.database.NoteDatabaseDAO;
import com.velrerex.reader.epubfunction.EpubKernel;
import com.velrerex.reader.epubfunction.EpubWebView;
import com.velrerex.reader.epubfunction.PageCountWebView;
import com.velrerex.reader.services.HomeWatcher;
import com.velrerex.reader.utils.DateUtils;
import com.velrerex.reader.utils.UIHelper;
import java.util.List;
import java.util.Map;

public class EpubReadActivity extends BaseActivity {

	private LinearLayout mEpubLinearLayout;
	private EpubWebView curEpubWebView = null;
	private PageCountWebView paCountWebView = null;
	private EpubKernel epubKernel = null;
	private BookInfo bookInfo = null;
	private GestureDetector gd = null;
	private int totalPage = 0;// 总页数

	private int curPage = 1;// 当前页
	private LinearLayout.LayoutParams params;
	public int mWidth;
	public int mHeight;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private int curHtmlIndex = 0;
	private int htmlSize = 0;
	private TextView tv_bookName, tv_bookPageNum;
	private Book book;
	private int curReadBookType = 1;
	private SharedPreferences readActionPreferences;
	private SharedPreferences.Editor readActioneditor;

	private int curSeek = 0;// 当前屏幕亮度
	private SharedPreferences loginPreference;
	private boolean isThridLogin = false;
	private ProgressBar pb_read_progress;
	private SeekBar sb_read_progress;

	private TextView tv_page_progress;
	private int fontSize;
	private List<BookChapter> chapters;
	private NoteDatabaseDAO dao;
	private SQLiteDatabase db;
	private BookDBHelper dbHelper;

	private int changeflag;
	private int changeTopage;
	private int changeToChapter;
	private int paragraphId;
	private BookmarkDBHelper markDbHelper;
	private long bookId;
	private ImageView img_menu_change_en, img_menu_change_zh;
	private ImageView read_bookmark;// 上方书签
	private List<Integer> enTotalPages;// 英文书籍每章分页数
	private List<Integer> zhTotalPages;// 中文书籍每章分页数
	private List<ChapterPosition> zhPositions;// 中文书籍每章节的分页位置
	private List<ChapterPosition> enPositions;// 英文书籍每章节的分页位置
	private EpubHandler epubHandler;
	private int curTurnPageStyle;// 书籍翻页效果
	private ImageView menu_mark, menu_mark_added;
	private Intent mIntent;
	private String key;
	private boolean isPreviewMode;
	int curParaIndex;

	private final Handler comHandler;
	private final Handler readLogHandler;
	private Bitmap bitmap;

	private LinearLayout viewContainor;
	private View helpView;

	private View readEndView;

	private HomeWatcher mHomeWatcher;
	private HomeWatcher.OnHomePressedListener homekeypresslistener;

	// 截屏
	private ImageView animView;

	private Animation leftOutAnimation;
	private Animation rightOutAnimation;
	private Dialog waitingDialog;

	private int loadHtmlState;
	private boolean isLastChapter;
	private boolean bookPageLoadComplete;
	private int curProgress;
	private LoadHtmlRunnable loadHtmlRunnable;
	private int page;
	private int enBookTotalPage;
	private int zhBookTotalPage;
	private Runnable sessionRunnable;

	private GestureDetector.OnGestureListener gdListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		appContext.isThirdEpub = false;
		preferences = context.getSharedPreferences("read_settings",
				Context.MODE_PRIVATE);
		uploadUnUploadExperiences(); // 上传以前退出阅读还没有上传的阅读体验数据

		curSeek = getScreenBrightness(context); // 取得当前系统亮度
		System.out.println(getWindow().getAttributes().screenBrightness + "|"
				+ curSeek);

		editor = preferences.edit();
		dbHelper = new BookDBHelper(context);
		db = dbHelper.getWritableDatabase();
		mIntent = getIntent();
		if (mIntent != null) {
			book = (Book) getIntent().getSerializableExtra("book");
			changeflag = mIntent.getIntExtra("flag", -1);
			changeTopage = mIntent.getIntExtra("page", 1);
			changeToChapter = mIntent.getIntExtra("chapterId", -1);
			paragraphId = mIntent.getIntExtra("paragraphId", 1);
		}
		isPreviewMode = getIntent().getBooleanExtra("isPreview", false);
		epubHandler = new EpubHandler();
		markDbHelper = new BookmarkDBHelper(context);
		if (book == null) {
			book = appContext.getBookInfo().getBook();
		} else {
			bookId = book.getBookId();
		}
		key = appContext.getKey();
		gd = new GestureDetector(context, gdListener);
		mWidth = UIHelper.getScreenWidth(context);
		mHeight = UIHelper.getScreenHeight(context);
		dao = new NoteDatabaseDAO(this);

		setContentView(R.layout.epub_reader);

		// 初如化Epub引擎-----
		epubKernel = new EpubKernel(context, bookId + ".zip", epubHandler);

		// 启动解析
		epubKernel.startParseTask();
		initScreenObserver();
		initHomeListener();
		initUiView();
		menuInit();
		getBookPage();

		readActionPreferences = context.getSharedPreferences("read_actions",
				Context.MODE_PRIVATE);
		readActioneditor = readActionPreferences.edit();

		loginPreference = context.getSharedPreferences("userlogin",
				Context.MODE_PRIVATE);
		isThridLogin = loginPreference.getBoolean("isThirdLogin", false);
	}

	private boolean isFirstRead() {
		boolean isFirst = preferences.getBoolean("isFirstRead", true);
		if (isFirst) {
			editor.putBoolean("isFirstRead", false);
			editor.commit();
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		curTurnPageStyle = preferences.getInt("turnPageStyle", 2);
		initTurnPageAnim();

		// 注册便笺的receiver
		registerNoteReceiver();

		// 记录页面打开时间
		readActioneditor.putString("startTime",
				DateUtils.getCommentDate("yyyy-MM-dd HH:mm:ss"));
		readActioneditor.putInt("curReadBookType", getCurLanguageType());
		readActioneditor.commit();

		// 记录阅读时间DB会话的session
		new Thread(sessionRunnable).start();

		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(homekeypresslistener);
		mHomeWatcher.startWatch();
	}

	/**
	 * 检查书签是否添加
	 * 
	 */
	private void isAddBookMark() {
		getParagraphId();
		if (markDbHelper.isAdded(curHtmlIndex - 1, curParaIndex - 1, bookId,
				curReadBookType)) {
			read_bookmark.setVisibility(View.VISIBLE);
			menu_mark_added.setVisibility(View.VISIBLE);
			menu_mark.setVisibility(View.GONE);
		} else {
			read_bookmark.setVisibility(View.GONE);
			menu_mark_added.setVisibility(View.GONE);
			menu_mark.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化html数据
	 */
	private void initData() {
		if (curReadBookType == 1) {
			if (bookInfo != null) {
				chapters = bookInfo.getZhChaptersList();
			} else {
				bookInfo = appContext.getBookInfo();
				chapters = bookInfo.getZhChaptersList();
			}
		} else {
			if (bookInfo != null) {
				chapters = bookInfo.getEnChaptersList();
			} else {
				bookInfo = appContext.getBookInfo();
				chapters = bookInfo.getEnChaptersList();

			}
		}

		htmlSize = chapters.size();
		if (htmlSize == 0) {
			UIHelper.showFriendlyMsg(context, "打开书籍失败!");
			finish();
		} else {
			String curChapterPath = chapters.get(curHtmlIndex++)
					.getChapterSrc();
			mEpubLinearLayout.addView(curEpubWebView, params);
			loadUrl(curEpubWebView, curChapterPath, fontSize);
			Log.d(TAG, "curHtmlIndex==" + curHtmlIndex);
		}
	}

	// 获得段落所在的页
	public int getPargraphPage(int parId) {
		int paraPage = 1;
		if (parId == 1) {
			return 1;
		}
		int pages[] = curEpubWebView.getParaPageArray();
		if (parId - 1 >= pages.length) {
			paraPage = pages[pages.length - 1];
		} else
			paraPage = pages[parId - 1];

		Log.d(TAG, "该段在第" + paraPage + "页");
		return paraPage;
	}

	// 获取startPosion与当前页段落距离的数
	private int measureOffset(int curIndex) {
		if (curIndex < 1) {
			return 0;
		}
		int[] startToPosition = curEpubWebView.getStartPosition();
		int scrollHeight = curEpubWebView.getScrollHeight();
		int startPosition = startToPosition[curIndex - 1];
		int margin = 0;
		if (curIndex == 1) {
			margin = 0;
		} else {
			margin = (scrollHeight - startPosition);
		}
		Log.d(TAG, "margin==" + margin);
		return margin;
	}

	// 获取paragraphid和定位的数据
	private void getParagraphId() {
		totalPage = curEpubWebView.getTotalPage();

		Map<Integer, Integer> map = curEpubWebView.getParaMap();
		if (map.size() != totalPage || map.size() == 0) {
			curParaIndex = 1;
		} else {
			int[] endToPosition = curEpubWebView.getEndPosition();
			int scrollHeight = curEpubWebView.getScrollHeight();
			int endTop = 0;
			if (endToPosition.length > 0)
				endTop = endToPosition[endToPosition.length - 1];
			else if (endToPosition.length == 0)
				return;
			int sum = 0;
			if (curPage == totalPage && totalPage != 1) {
				/**
				 * 处理最后一页
				 */

				if (endTop <= scrollHeight) {
					for (int i = 1; i < curPage; i++) {
						if (map.containsKey(i)) {
							sum = sum + map.get(i);
						}
					}
					int preEndTop = endToPosition[sum - 1];
					if (preEndTop > scrollHeight) {
						curParaIndex = sum;
					} else
						curParaIndex = sum + 1;
				} else
					curParaIndex = endToPosition.length;
			} else {
				/**
				 * 处理中间页
				 */
				if (curPage != 1) {
					for (int i = 1; i < curPage; i++) {
						if (map.containsKey(i)) {
							sum = sum + map.get(i);
						}
					}
					if (sum != 0) {
						int preEndTop = endToPosition[sum - 1];
						if (preEndTop > scrollHeight) {
							curParaIndex = sum;
						} else
							curParaIndex = sum + 1;
					} else
						curParaIndex = sum + 1;
				} else
					curParaIndex = 1;
			}
			Log.d(TAG, "curParaIndex==" + curParaIndex);

		}

	}

	public void changeLanguage() {
		loadHtmlState = 4;
		bookInfo = appContext.getBookInfo();
		if (curReadBookType == 0) {
			curReadBookType = 1;
			chapters = bookInfo.getZhChaptersList();
			String curHtml = chapters.get(curHtmlIndex - 1).getChapterSrc();
			loadUrl(curEpubWebView, curHtml, fontSize);
			if (zhPositions.size() == htmlSize
					&& zhTotalPages.size() == htmlSize) {
				pb_read_progress.setProgress(0);
				pb_read_progress.setVisibility(View.GONE);
				int curpage = getCurPageNum();
				sb_read_progress.setMax(zhBookTotalPage);
				sb_read_progress.setProgress(curpage);
				tv_page_progress.setText("Page  " + curpage + "/"
						+ zhBookTotalPage);
			} else {
				// 移除计算未完成前发送的消息
				comHandler.removeMessages(1);
				// 移除加载html任务
				comHandler.removeCallbacks(loadHtmlRunnable);
				comHandler.removeMessages(0);

				zhPositions.clear();
				zhTotalPages.clear();
				zhBookTotalPage = 0;
				page = 0;
				bookPageLoadComplete = false;
				isLastChapter = false;
				curProgress = 1;
				comHandler.sendEmptyMessageDelayed(1, 100);
				tv_bookPageNum.setText("");

			}

			img_menu_change_en.setVisibility(View.VISIBLE);
			img_menu_change_zh.setVisibility(View.GONE);
			if (appContext.isLogin) {

				Message msg = new Message();
				msg.arg1 = 0;
				msg.what = 1;
				readLogHandler.sendMessage(msg);

			}
		} else if (curReadBookType == 1) {
			curReadBookType = 0;

			chapters = bookInfo.getEnChaptersList();
			String curHtml = chapters.get(curHtmlIndex - 1).getChapterSrc();
			loadUrl(curEpubWebView, curHtml, fontSize);
			if (enPositions.size() == htmlSize
					&& enTotalPages.size() == htmlSize) {

				pb_read_progress.setProgress(0);
				pb_read_progress.setVisibility(View.GONE);
				int curpage = getCurPageNum();
				sb_read_progress.setMax(enBookTotalPage);
				sb_read_progress.setProgress(curpage);
				tv_page_progress.setText("Page  " + curpage + "/"
						+ enBookTotalPage);

			} else {
				// 移除计算未完成前发送的消息
				comHandler.removeMessages(1);
				// 移除加载html任务
				comHandler.removeCallbacks(loadHtmlRunnable);
				comHandler.removeMessages(0);
				enPositions.clear();
				enTotalPages.clear();
				enBookTotalPage = 0;
				page = 0;
				bookPageLoadComplete = false;
				isLastChapter = false;
				curProgress = 1;
				comHandler.sendEmptyMessageDelayed(1, 100);
				tv_bookPageNum.setText("");

			}

			img_menu_change_en.setVisibility(View.GONE);
			img_menu_change_zh.setVisibility(View.VISIBLE);
			if (appContext.isLogin) {

				Message msg = new Message();
				msg.arg1 = 1;
				msg.what = 1;
				readLogHandler.sendMessage(msg);

			}
		}
		appContext.setCurReadType(curReadBookType);
	}

	private void initUiView() {
		animView = (ImageView) findViewById(R.id.iv_anim);
		animView.setVisibility(View.GONE);

		tv_bookName = (TextView) findViewById(R.id.tv_bookname);
		read_bookmark = (ImageView) findViewById(R.id.img_read_bookmark);
		tv_bookPageNum = (TextView) findViewById(R.id.tv_bookpagenum);
		params = new LinearLayout.LayoutParams(-1, -1);
		mEpubLinearLayout = (LinearLayout) findViewById(R.id.epubLinearLayout);
		curEpubWebView = new EpubWebView(context, epubHandler);

		viewContainor = (LinearLayout) findViewById(R.id.layout_read);

		paCountWebView = (PageCountWebView) findViewById(R.id.comPageCountWebview);
		paCountWebView.setHandler(comHandler);

		readEndView = findViewById(R.id.read_end_view);
		findViewById(R.id.btn_writereview).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(EpubReadActivity.this,
								ReviewActivity.class);
						intent.putExtra("bookId",
								bookId == 0 ? 53L : bookId);
						startActivityForResult(intent, 12);
					}
				});

		findViewById(R.id.btn_gotobookcity).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(EpubReadActivity.this,
								MainActivity.class));
						finish();
					}
				});
		
		findViewById(R.id.btn_gotobookshelf).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(EpubReadActivity.this,
								MainActivity.class);
						intent.putExtra("from", 1);
						startActivity(intent);
						finish();
					}
				});

		helpView = findViewById(R.id.layout_read_help);

		if (isFirstRead()) {
			helpView.setVisibility(View.VISIBLE);
		}

		waitingDialog = UIHelper.createLoadingDialog(context, "正在加载...");
		waitingDialog.show();
		bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
	}

	private void initTurnPageAnim() {
		switch (curTurnPageStyle) {
		case 1:
			leftOutAnimation = AnimationUtils.loadAnimation(context,
					R.anim.pageturner_left_out);
			rightOutAnimation = AnimationUtils.loadAnimation(context,
					R.anim.pageturner_right_out);

			break;
		case 2:
			leftOutAnimation = AnimationUtils.loadAnimation(context,
					R.anim.pageturner_fade_out);
			rightOutAnimation = AnimationUtils.loadAnimation(context,
					R.anim.pageturner_fade_out);
			break;

		default:
			break;
		}
		if (curTurnPageStyle != 0) {
			leftOutAnimation
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
							if (bookPageLoadComplete)
								tv_bookPageNum.setText(String
										.valueOf(getCurPageNum()));
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							animView.setVisibility(View.GONE);
							animView.setImageBitmap(null);

						}
					});

			rightOutAnimation
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							animView.setVisibility(View.GONE);
							animView.setImageBitmap(null);

						}
					});
		}

	}

	private void initReadSettings() {
		fontSize = preferences.getInt("fontSize", fontSize);

		curSeek = preferences.getInt("Brightness", 80);
		String sql = "select * from download where bookId=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(bookId) });
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			curReadBookType = cursor.getInt(cursor
					.getColumnIndex("curReadBookType"));
			if (curReadBookType == 0) {
				curHtmlIndex = cursor.getInt(cursor
						.getColumnIndex("enReadChapter"));
				if (curHtmlIndex < 0) {
					curHtmlIndex = 0;
				}
				curPage = cursor.getInt(cursor.getColumnIndex("enReadScreenIndex"));
				if (curPage == 0) {
					curPage = 1;
					if (epubKernel.isContainEnBook() && !epubKernel.isContainZhBook())
						curReadBookType = 0;
					else
						curReadBookType = 1;
				}
			} else {
				curHtmlIndex = cursor.getInt(cursor
						.getColumnIndex("zhReadChapter"));
				if (curHtmlIndex < 0) {
					curHtmlIndex = 0;
				}
				curPage = cursor.getInt(cursor
						.getColumnIndex("zhReadScreenIndex"));
				if (curPage == 0) {
					curPage = 1;
					if (epubKernel.isContainEnBook() && !epubKernel.isContainZhBook())
						curReadBookType = 0;
					else
						curReadBookType = 1;
				}
			}
			
			if(changeflag==0){
				curHtmlIndex = changeToChapter;
				curPage = 1;
			}else if(changeflag==1) {
				curPage = changeTopage;
				curHtmlIndex = changeToChapter;
			}else if(changeflag==2){
				curPage = changeTopage;
				curHtmlIndex = changeToChapter;
			}else if(changeflag==4){
				curPage = changeTopage;
				curHtmlIndex = changeToChapter;
			}
		}
		appContext.setCurReadType(curReadBookType);
		if (!cursor.isClosed() && cursor != null) {
			cursor.close();
		}
	}

}
