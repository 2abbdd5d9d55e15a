/*
 * Displays a text book one screen at a time and saves the reading position, bookmarks and page
 * layout between sessions. BookPageFactory lays out and draws each page into one shared
 * screen-sized bitmap, and PageWidget shows that bitmap. The position is the current page's start
 * offset (begin) plus a 1-based page number, saved to SharedPreferences under keys that begin with
 * the book path. The factory counts pages on a background thread and reports back through
 * mHandler. The result is cached in a pageinfo table keyed by path and font size, and bookmarks
 * are rows in a markhelper table. Taps and flings turn pages or toggle the menu, and a text
 * selection opens a share/translate popup.
 */
package com.velrerex.reader.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerex.reader.R;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.FileInfo;
import com.velrerex.reader.database.MarkHelper;
import com.velrerex.reader.epubfunction.BitmapUtil;
import com.velrerex.reader.note.interative.ActionItem;
import com.velrerex.reader.note.interative.QuickAction;
import com.velrerex.reader.utils.UIHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Most state lives in fields shared by the gesture listener, the click and seek listeners, and
 * mHandler, and all of them run on the UI thread. Page counting runs on worker threads and reaches
 * this state only through handler messages.
 */
public class Read extends BaseActivity implements OnSeekBarChangeListener {
	private final String TAG = "Read2";
	/**
	 * Start offset of the page on screen, taken from the factory's buffer begin after each layout.
	 * It is saved as bookPath + "begin" and is stored in every bookmark row.
	 */
	private int begin = 0;
	/**
	 * Text of the current page's first line, refreshed after every layout. It is saved as the word
	 * column when a bookmark is added.
	 */
	private String word = "";
	/**
	 * Loaded from bookPath + "count" with a default of 1.
	 */
	protected long count = 1;
	private Context mContext = this;
	private BookPageFactory pagefactory;
	private PageWidget mPageWidget;
	private FileInfo fileInfo;
	private String bookPath;
	int screenWidth;
	int screenHeight;
	/**
	 * The single ARGB_8888 page bitmap, passed to PageWidget as both of its bitmaps. Each onDraw
	 * overwrites the visible page in place.
	 */
	private Bitmap mCurPageBitmap;
	/**
	 * Static canvas over mCurPageBitmap. Every pagefactory.onDraw call in this class draws through
	 * it.
	 */
	public static Canvas mCurPageCanvas;
	private String bookName;
	/**
	 * Zero until a page count is known, either from the pageinfo cache or from a paging-completed
	 * message.
	 */
	private int totalPage;
	private ProgressBar pb_read_progress;
	private SeekBar sb_read_progress;
	private TextView tv_page_progress;
	private RelativeLayout progress_seekbar_layout;
	private RelativeLayout menu_relative;
	private LinearLayout menu_layout;
	private Animation leftOutAnimation;
	private Animation rightOutAnimation;
	private boolean isMenuShow = false;
	private ImageView menu_mark;
	private ImageView menu_mark_added;
	private ImageView menu_contents;
	private ImageView menu_textsize;
	private ImageView menu_progress;
	private ImageView menu_setting;

	private ImageView img_menu_change_zh;
	private ImageView img_menu_change_en;
	private ImageView img_menu_search;

	private GestureDetector gd = null;
	/**
	 * True once the page count and page map are known. It gates clamping curPage to totalPage, the
	 * per-page bookmark lookup, the progress seek bar and savePageInfo.
	 */
	private boolean isDone = false;
	private LayoutParams lp;
	/**
	 * RGB_565 snapshot of viewContainor. animView shows it and animates it away while the new page
	 * is drawn underneath.
	 */
	private Bitmap bitmap = null;
	private ImageView animView;
	private LinearLayout viewContainor = null;
	private ImageView light_plus;
	private ImageView light_reduce;
	private SeekBar light_seekBar;
	private RelativeLayout light_seekbar_layout;
	/**
	 * Brightness from 0 to 255, stored under "light", which is not a per-book key.
	 */
	private int light;
	/**
	 * Font size in pixels, stored under "size". It is also half of the pageinfo cache key, so each
	 * size has its own page map.
	 */
	private int size;
	private int defaultSize;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * Position of the brightness seek bar. The plus and minus buttons move it in steps of 10
	 * within 1..255.
	 */
	private int curSeek;
	/**
	 * Start offsets of every bookmark of this book. markInit rebuilds it after each add or delete.
	 */
	private ArrayList<Integer> marks;
	/**
	 * True only when getPageInfo has just loaded a cached page map for the current size.
	 */
	private boolean hasInfo = false;

	/**
	 * Message codes that mHandler handles for the factory. The value 6 is also the "flag" extra
	 * that onNewIntent treats as a jump to a bookmark.
	 */
	static final int FLAG_INTENT_CONTENT = 6;
	static final int FLAG_LOADING_CONTENT = 7;
	static final int FLAG_DO_PAGING = 8;
	static final int FLAG_DATA_PAGING_COMPLETED = 9;
	static final int FLAG_DATA_PAGING_ONLY_POSITION = 10;
	protected int jumpPage;

	private boolean isDone_ch = false;

	private QuickAction mContextMenu;

	private int curReadBookType;

	/**
	 * Values are 0 (forward turns without animation), 1 (slide) and 2 (fade). onCreate overwrites
	 * this field from the read_settings preferences, where the default is 1.
	 */
	public int curPageTurnStyle = 2;// 默认翻页动画为渐变动画

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters. The page bitmap and canvas must exist before the factory and widget
		// draw, the database must be open before markInit and getPageInfo, and menuInit must run
		// before the totalPage branch touches its views.
		super.onCreate(savedInstanceState);

		screenWidth = UIHelper.getScreenWidth(mContext);
		screenHeight = UIHelper.getScreenHeight(mContext);

		// Full-screen bitmap. The factory draws each page here, and both page slots of the widget
		// point at it.
		mCurPageBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
				Bitmap.Config.ARGB_8888);
		mCurPageCanvas = new Canvas(mCurPageBitmap);

		pageMap = new HashMap<Integer, Integer>();

		gd = new GestureDetector(mContext, mGestureListener);

		// The factory receives mHandler so its worker threads can post paging progress and results
		// back to the UI thread.
		pagefactory = new BookPageFactory(screenWidth, screenHeight, mHandler,
				mContext);

		mPageWidget = new PageWidget(Read.this, screenWidth, screenHeight,
				pagefactory);

		Log.e("Read2", "readActivity+++ screenWidth=====" + screenWidth);

		setContentView(R.layout.read);

		LinearLayout rlayout = (LinearLayout) findViewById(R.id.epubLinearLayout_txt);
		rlayout.addView(mPageWidget);

		// Every saved key, bookmark row and pageinfo row is identified by bookPath.
		fileInfo = (FileInfo) getIntent().getSerializableExtra("fileInfo");
		bookPath = fileInfo.path;

		mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);

		sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
		editor = sp.edit();

		// The 17dp default font size is used only when no "size" preference exists.
		defaultSize = UIHelper.dip2px(mContext, 17);
		getSize();
		getLight();
		count = sp.getLong(bookPath + "count", 1);
		lp = getWindow().getAttributes();

		// Maps 0..255 to the window's 0..1 brightness with a floor of 0.01. For example, the
		// default 127 gives about 0.498, and 0 gives 0.01.
		lp.screenBrightness = light / 255f < 0.01f ? 0.01f : light / 255f;
		getWindow().setAttributes(lp);
		// 绘制背景
		Bitmap bitmap = BitmapUtil.createColorBitmap(screenWidth, screenHeight,
				getResources().getColor(R.color.read_bg_color));
		pagefactory.setBgBitmap(bitmap);
		pagefactory.setM_textColor(Color.BLACK);

		// Resumes at the saved start offset, or 0 for a book never opened.
		begin = sp.getInt(bookPath + "begin", 0);
		Log.e("Read2", "begin==============" + begin);

		curPage = sp.getInt(bookPath + "page", 1);
		// Last path segment. For example, "/sdcard/books/a.txt" gives "a.txt", which is drawn with
		// each page.
		bookName = bookPath.substring(bookPath.lastIndexOf("/") + 1);

		// On an IO failure the code only logs and shows a toast. The activity stays open with
		// whatever the factory holds.
		try {
			pagefactory.openbook(bookPath, begin);
			pagefactory.setM_fontSize(size);
			pagefactory.onDraw(mCurPageCanvas, bookName, String.valueOf(curPage));
			word = pagefactory.getFirstLineText();
		} catch (IOException e) {
			Log.e("Read2", "打开电子书失败", e);
			Toast.makeText(this, "打开电子书失败", Toast.LENGTH_SHORT).show();
		}

		markhelper = new MarkHelper(this);
		db = markhelper.getWritableDatabase();
		
		
		// Local preferences object that shadows the sp field. Only the page-turn style is read
		// from it.
		SharedPreferences sp = getSharedPreferences("read_settings",
				Activity.MODE_PRIVATE);
		curPageTurnStyle = sp.getInt("turnPageStyle", 1);

		markInit();
		// Can set totalPage, pageMap, hasInfo and isDone from the cache, or close the activity
		// when the stored map cannot be read.
		getPageInfo();
		menuInit();

		// With no cached count, paging starts in the background and mHandler finishes the setup
		// later. Otherwise the cached count is shown at once and the page is redrawn in finished
		// mode.
		if (totalPage <= 0) {
			computePage();
		} else {
			menu_relative.setVisibility(View.INVISIBLE);
			tv_page_progress.setText(String.valueOf(totalPage));
			sb_read_progress.setProgress(0);
			progress_seekbar_layout.setVisibility(View.GONE);
			sb_read_progress.setVisibility(View.VISIBLE);
			isDone = true;
			pagefactory.setState(isDone);
			pagefactory.onDraw(mCurPageCanvas, bookName,
					String.valueOf(curPage));
			mPageWidget.postInvalidate();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the position a final time before the factory is released.
		editor.putInt(bookPath + "begin", begin).commit();
		editor.putInt(bookPath + "page", curPage).commit();
		// Tells the factory to cancel and to stop before dropping the reference, so that later
		// handler messages see a null factory.
		pagefactory.setIsCan(false);
		pagefactory.setCancel(true);
		pagefactory = null;
		if (mPageWidget != null) {
			mPageWidget.destorySelectHandle();
		}
		mPageWidget = null;
		if (db.isOpen()) {
			db.close();
		}
		
		finish();
	}

	private void getLight() {
		// Also seeds curSeek, which menuInit uses as the brightness seek bar's starting position.
		curSeek = light = sp.getInt("light", 127);
	}

	private void getSize() {
		size = sp.getInt("size", defaultSize);
	}

	/**
	 * Handles seekBar2 as brightness and seekBar4 as a percentage jump. For seekBar4, percent 50
	 * with 200 pages gives 50 * 200 / 100 = 100, clamped to 0..totalPage, and begin becomes
	 * pageMap.get(100).
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
								  boolean fromUser) {

		switch (seekBar.getId()) {
			case R.id.seekBar2:
				light = seekBar2.getProgress();
				setLight();
				// This scale divides progress by 10, unlike the /255 used elsewhere, and has a
				// floor of 0.01. For example, progress 5 gives 0.5.
				lp.screenBrightness = light / 10.0f < 0.01f ? 0.01f : light / 10.0f;
				getWindow().setAttributes(lp);
				break;
			case R.id.seekBar4:
				totalPage = pagefactory.getTotalPage();
				Log.e("Read2", "taotalPage________________" + totalPage);
				int s = seekBar4.getProgress();
				int page = s * totalPage;
				int newPage = page / 100;
				if (newPage >= totalPage) {
					newPage = totalPage;
				}
				if (newPage <= 0) {
					newPage = 0;
				}
				markEdit4.setText(String.valueOf(newPage));
				begin = pageMap.get(newPage);
				editor.putInt(bookPath + "begin", begin).commit();
				editor.putInt(bookPath + "page", curPage).commit();
				pagefactory.setM_mbBufBegin(begin);
				pagefactory.setM_mbBufEnd(begin);
				// At 100 percent the code steps back with prePage and then uses the factory's
				// buffer end as the new begin.
				if (s == 100) {
					try {
						pagefactory.prePage();
						pagefactory.getM_mbBufBegin();
						begin = pagefactory.getM_mbBufEnd();
						pagefactory.setM_mbBufBegin(begin);
						pagefactory.setM_mbBufBegin(begin);
					} catch (IOException e) {
						Log.e("Read2", "onProgressChanged seekBar4-> IOException error", e);
					}
				}
				postInvalidateUI();
				break;
		}

	}

	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Exceptions are caught and logged, so a failed write leaves the old stored value.
	 */
	private void setLight() {
		try {

			light = seekBar2.getProgress();

			editor.putInt("light", light);
			editor.commit();
		} catch (Exception e) {
			Log.e("Read2", "setLight-> Exception error", e);
		}
	}

	/**
	 * Saves the size globally, not per book, so every book opens at the last chosen size.
	 */
	private void setSize() {
		try {
			editor.putInt("size", size);
			editor.commit();
		} catch (Exception e) {
			Log.e("Read2", "setSize-> Exception error", e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The cache is written only after paging has finished, so a partial page map is never
		// stored.
		if (isDone) {
			savePageInfo();
		}
		((AppContext)getApplication()).setBookName(bookName);
	}

	public void postInvalidateUI() {
		// Callers first move the factory's buffer begin and end. Then currentPage re-lays that
		// page, begin and word are read back, and the page is drawn into the shared canvas. Any
		// running turn animation is stopped first.
		mPageWidget.abortAnimation();
		try {
			pagefactory.currentPage();
			begin = pagefactory.getM_mbBufBegin();
			word = pagefactory.getFirstLineText();
		} catch (IOException e1) {
			Log.e("Read2", "postInvalidateUI->IOException error", e1);
		}
		pagefactory.onDraw(mCurPageCanvas, bookName, String.valueOf(curPage));
		mPageWidget.postInvalidate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Animations are reloaded on every resume and chosen by the current curPageTurnStyle.
		initAnimation();
		editor.putInt(bookPath + "begin", begin).commit();
		editor.putInt(bookPath + "page", curPage).commit();

	}

	/* 触屏监听 */
	private OnGestureListener mGestureListener = new OnGestureListener() {
		// Priority order: an active selection is cleared first, then a tap in the centre toggles
		// the menu, then a tap on the left or right half turns the page.
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d(TAG, "--clearSelection onSingleTapUp--isSelection :: "
					+ mPageWidget.isSelection);
			if (mPageWidget.isSelection) {
				if (isContextMenu) {
					mContextMenu.dismiss();

					isContextMenu = false;
				}

				mPageWidget.clearSelection();
				return true;
			}
			float x = e.getX();
			float y = e.getY();
			// The centre zone is the middle 40% on both axes. On a 1080-pixel-wide screen, x must
			// be strictly between 324 and 756.
			if (CalcCenter(x, y) == 1) {

				if (isMenuShow) {

					progress_seekbar_layout.setVisibility(View.GONE);
					light_seekbar_layout.setVisibility(View.GONE);
					menu_relative.setVisibility(View.GONE);

					isMenuShow = false;
				} else {
					progress_seekbar_layout.setVisibility(View.GONE);
					light_seekbar_layout.setVisibility(View.GONE);

					menu_relative.setVisibility(View.VISIBLE);
					isMenuShow = true;
				}

				return true;
			}
			if (e.getY() > screenHeight) {
				return false;
			}

			// While the menu is showing, a tap outside the centre only saves the position and
			// forwards the event.
			if (!isMenuShow) {

				if (x < screenWidth / 2) {
					try {
						// curPage is lowered before prePage and kept at or above 1. isfirstPage is
						// checked only after the move.
						curPage--;
						if (curPage <= 1) {
							curPage = 1;
						}
						pagefactory.prePage();
						begin = pagefactory.getM_mbBufBegin();
						word = pagefactory.getFirstLineText();
					} catch (IOException e1) {
						Log.e("Read2", "onTouch->prePage error", e1);
					}
					if (pagefactory.isfirstPage()) {
						UIHelper.showFriendlyMsg(mContext, "当前是第一页");
						curPage = 1;
						return false;
					}

					// The snapshot is taken before onDraw, so it still shows the old page. It is
					// retaken only once animView is GONE again, and the animation's end listener
					// hides it.
					if (animView.getVisibility() == View.GONE) {
						convertViewToBitmap(viewContainor);
						animView.setImageBitmap(bitmap);
						animView.setVisibility(View.VISIBLE);
					}
					animView.startAnimation(rightOutAnimation);

					pagefactory.onDraw(mCurPageCanvas, bookName,
							String.valueOf(curPage));

					// Looks for the first bookmark whose offset lies in this page's range [begin,
					// bufferEnd - 1]. For example, with begin 1000 and buffer end 1800, a mark at
					// 1500 matches. A match draws the mark, shows the filled icon and records its
					// offset in markIndex for deletion.
					if (isDone) {
						for (int i = 0; i < marks.size(); i++) {
							if (marks.get(i) >= begin
									&& marks.get(i) <= pagefactory
									.getM_mbBufEnd() - 1) {
								menu_mark_added.setVisibility(View.VISIBLE);
								pagefactory.drawMark();
								menu_mark.setVisibility(View.GONE);
								markIndex = marks.get(i);

								break;
							} else {
								menu_mark_added.setVisibility(View.GONE);
								menu_mark.setVisibility(View.VISIBLE);
							}
						}
					}

				} else {

					try {
						curPage++;

						// The clamp applies only once paging is done, because totalPage is unknown
						// before that.
						if (isDone && curPage >= totalPage) {
							curPage = totalPage;
						}

						pagefactory.nextPage();
						Log.e("Read2", "nextPage===========");
						begin = pagefactory.getM_mbBufBegin();
						word = pagefactory.getFirstLineText();
					} catch (IOException e1) {
						Log.e("Read2", "onTouch->nextPage error", e1);
					}

					// At the end of the book, the page number snaps to totalPage and no animation
					// starts.
					if (pagefactory.islastPage()) {
						UIHelper.showFriendlyMsg(mContext, "已经是最后一页了");
						curPage = totalPage;
						return false;
					}

					if (animView.getVisibility() == View.GONE) {
						convertViewToBitmap(viewContainor);
						animView.setImageBitmap(bitmap);
						animView.setVisibility(View.VISIBLE);
					}
					animView.startAnimation(leftOutAnimation);

					pagefactory.onDraw(mCurPageCanvas, bookName,
							String.valueOf(curPage));

					if (isDone) {
						for (int i = 0; i < marks.size(); i++) {
							if (marks.get(i) >= begin
									&& marks.get(i) <= pagefactory
									.getM_mbBufEnd() - 1) {
								pagefactory.drawMark();
								menu_mark_added.setVisibility(View.VISIBLE);
								menu_mark.setVisibility(View.GONE);
								markIndex = marks.get(i);

								break;
							} else {
								menu_mark_added.setVisibility(View.GONE);
								menu_mark.setVisibility(View.VISIBLE);
							}
						}
					}

				}

			}

			// Every tap that gets this far saves the position and then passes the event to
			// PageWidget.
			editor.putInt(bookPath + "begin", begin).commit();
			editor.putInt(bookPath + "page", curPage).commit();
			return mPageWidget.doTouchEvent(e);
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
								float distanceX, float distanceY) {

			Log.d(TAG, "onScroll!!");
			// While text is selected, dragging extends the selection instead of scrolling.
			if (mPageWidget.isSelection) {
				mPageWidget.handleMoveEvent(e2);
			}

			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {

			Log.d(TAG, "--onFling--");
			if (!mPageWidget.isSelection) {
				if (!isMenuShow) {
					// A forward fling needs more than 80 pixels of leftward travel and less than
					// 200 pixels of vertical drift. For example, a drag from x 600 to x 450 moves
					// 150 pixels and turns forward.
					if (e1.getX() - e2.getX() > 80
							&& Math.abs(e2.getY() - e1.getY()) < 200) {
						try {

							curPage++;

							if (isDone && curPage >= totalPage) {
								curPage = totalPage;
							}

							pagefactory.nextPage();
							Log.e("Read2", "nextPage===========");
							begin = pagefactory.getM_mbBufBegin();
							word = pagefactory.getFirstLineText();
						} catch (IOException e11) {
							Log.e("Read2", "onTouch->nextPage error", e11);
						}

						if (pagefactory.islastPage()) {
							UIHelper.showFriendlyMsg(mContext, "已经是最后一页了");
							curPage = totalPage;
							return false;
						}
						// With turn style 0, forward flings skip the snapshot animation. Backward
						// flings animate in every style.
						if (curPageTurnStyle != 0) {
							if (animView.getVisibility() == View.GONE) {
								convertViewToBitmap(viewContainor);
								animView.setImageBitmap(bitmap);
								animView.setVisibility(View.VISIBLE);
							}
							animView.startAnimation(leftOutAnimation);
						}
						pagefactory.onDraw(mCurPageCanvas, bookName,
								String.valueOf(curPage));

						if (isDone) {
							for (int i = 0; i < marks.size(); i++) {
								if (marks.get(i) >= begin
										&& marks.get(i) <= pagefactory
										.getM_mbBufEnd() - 1) {
									menu_mark_added.setVisibility(View.VISIBLE);
									pagefactory.drawMark();
									menu_mark.setVisibility(View.GONE);
									markIndex = marks.get(i);

									break;
								} else {
									menu_mark_added.setVisibility(View.GONE);
									menu_mark.setVisibility(View.VISIBLE);
								}
							}
						}
					} else if (e2.getX() - e1.getX() > 80
							&& Math.abs(e2.getY() - e1.getY()) < 200) {
						try {

							curPage--;
							if (curPage <= 1) {
								curPage = 1;
							}
							pagefactory.prePage();
							begin = pagefactory.getM_mbBufBegin();
							word = pagefactory.getFirstLineText();
						} catch (IOException e11) {
							Log.e("Read2", "onTouch->prePage error", e11);
						}
						if (pagefactory.isfirstPage()) {
							UIHelper.showFriendlyMsg(mContext, "当前是第一页");
							curPage = 1;
							return false;
						}

						if (animView.getVisibility() == View.GONE) {
							convertViewToBitmap(viewContainor);
							animView.setImageBitmap(bitmap);
							animView.setVisibility(View.VISIBLE);
						}
						animView.startAnimation(rightOutAnimation);

						pagefactory.onDraw(mCurPageCanvas, bookName,
								String.valueOf(curPage));

						if (isDone) {
							for (int i = 0; i < marks.size(); i++) {
								if (marks.get(i) >= begin
										&& marks.get(i) <= pagefactory
										.getM_mbBufEnd() - 1) {
									menu_mark_added.setVisibility(View.VISIBLE);
									pagefactory.drawMark();
									menu_mark.setVisibility(View.GONE);
									markIndex = marks.get(i);

									break;
								} else {
									menu_mark_added.setVisibility(View.GONE);
									menu_mark.setVisibility(View.VISIBLE);
								}
							}

						}

					}
				}

				editor.putInt(bookPath + "begin", begin).commit();
				editor.putInt(bookPath + "page", curPage).commit();
				return mPageWidget.doTouchEvent(e2);
			}
			// During a selection the fling is consumed without turning the page.
			return true;
		}

		public boolean onDown(MotionEvent e) {
			Log.d(TAG, "onDown!!");
			if (mPageWidget.isSelection) {
				// When a selection exists, a new touch grabs a selection handle instead of
				// starting a page gesture.
				mPageWidget.handleDownEvent(e);
			}

			return false;

		}

		public void onShowPress(MotionEvent e) {

		}

		public void onLongPress(MotionEvent e) {
			Log.d(TAG, "onLongPress!!");
			// Long presses are ignored while the menu is open.
			if (isMenuShow) {
				return;
			}
			if (mPageWidget.isSelection) {
				mPageWidget.clearSelection();
				mContextMenu.dismiss();

				isContextMenu = false;
			}
			
			int x = (int)e.getX();
			int y = (int)e.getY();
			
			// Word coordinates must be computed before doLongPressed so the widget can find the
			// word under the press point.
			pagefactory.computeWordCoor();
			
			mPageWidget.doLongPressed(x, y);

		}

	};

	/**
	 * Returns 1 only when the point lies strictly inside the centre rectangle spanning 30% to 70%
	 * of each dimension, and 0 otherwise.
	 */
	private int CalcCenter(float ewidth, float eheight) {
		float LeastLeftX = screenWidth * 0.3f;
		float MaxrigthX = screenWidth * 0.7f;
		float LeastHeightY = screenHeight * 0.3f;
		float MaxHeightY = screenHeight * 0.7f;
		return (ewidth > LeastLeftX && ewidth < MaxrigthX
				&& eheight > LeastHeightY && eheight < MaxHeightY) ? 1 : 0;
	}

	private void menuInit() {
		menu_layout = (LinearLayout) findViewById(R.id.menu_view_txt);
		viewContainor = (LinearLayout) findViewById(R.id.layout_read_txt);
		// Allocated once here and reused by every snapshot, with the same size as the screen.
		bitmap = Bitmap.createBitmap(screenWidth, screenHeight,
				Config.RGB_565);
		animView = (ImageView) findViewById(R.id.iv_anim_txt);
		animView.setVisibility(View.GONE);

		View view = View.inflate(this, R.layout.menu, null);
		
		menu_layout.addView(view);
		
		
		View previewTips = view.findViewById(R.id.preview_tips);
		previewTips.setBackgroundColor(Color.argb(127, 66, 33, 11));

		menu_contents = (ImageView) view.findViewById(R.id.img_menu_contents);
		menu_textsize = (ImageView) view.findViewById(R.id.img_menu_textsize);
		menu_progress = (ImageView) view.findViewById(R.id.img_menu_progress);
		menu_setting = (ImageView) view.findViewById(R.id.img_menu_setting);
		menu_mark = (ImageView) view.findViewById(R.id.img_menu_mark);
		// This icon is looked up in the activity layout, not in the inflated menu view.
		menu_mark_added = (ImageView) findViewById(R.id.img_menu_mark_added);

		img_menu_change_en = (ImageView) view
				.findViewById(R.id.img_menu_change_en);
		img_menu_change_zh = (ImageView) view
				.findViewById(R.id.img_menu_change_zh);

		// curReadBookType 0 shows the zh icon, and any other value shows the en icon.
		if( curReadBookType == 0 ){			
			img_menu_change_en.setVisibility(View.GONE);
			img_menu_change_zh.setVisibility(View.VISIBLE);
		}else{
			img_menu_change_zh.setVisibility(View.GONE);
			img_menu_change_en.setVisibility(View.VISIBLE);
		}
		
		img_menu_search = (ImageView) view.findViewById(R.id.img_menu_search);
		
		menu_contents.setOnClickListener(btnClickListener);
		menu_textsize.setOnClickListener(btnClickListener);
		menu_progress.setOnClickListener(btnClickListener);
		menu_setting.setOnClickListener(btnClickListener);
		menu_mark.setOnClickListener(btnClickListener);
		menu_mark_added.setOnClickListener(btnClickListener);
		img_menu_change_en.setOnClickListener(btnClickListener);
		img_menu_change_zh.setOnClickListener(btnClickListener);
		img_menu_search.setOnClickListener(btnClickListener);
		

		light_seekbar_layout = (RelativeLayout) findViewById(R.id.light_seekbar_layout);
		progress_seekbar_layout = (RelativeLayout) findViewById(R.id.read_progress_layout);
		menu_relative = (RelativeLayout) findViewById(R.id.menu_Relative);
		light_plus = (ImageView) findViewById(R.id.light_plus);
		light_reduce = (ImageView) findViewById(R.id.light_reduce);
		light_seekBar = (SeekBar) findViewById(R.id.light_progress);

		// The range 0..255 matches seekListener, which divides by 255 to get the window
		// brightness.
		light_seekBar.setMax(255);
		light_seekBar.setOnSeekBarChangeListener(seekListener);
		light_seekBar.setProgress(curSeek);

		sb_read_progress = (SeekBar) findViewById(R.id.seekbar_read_progress);
		pb_read_progress = (ProgressBar) findViewById(R.id.pb_read_progress);
		tv_page_progress = (TextView) findViewById(R.id.page_progress);

		sb_read_progress
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Jumps to a page on release. pageMap keys are 0-based page indexes and
						// values are start offsets, so page n uses key n - 1. For example,
						// progress 5 gives begin = pageMap.get(4) and curPage 5.
						int seekProgress = seekBar.getProgress();

						if (!hasInfo) {
							// Without a cached map, the map is fetched from the factory at release
							// time.
							pageMap = pagefactory.getPageMap();
						}

						// Values outside the range snap to the last page, using the last map
						// entry, or to page 1, using key 0.
						if (seekProgress >= totalPage) {
							seekProgress = totalPage;
							tv_page_progress.setText("Page  " + totalPage + "/"
									+ totalPage);
							begin = pageMap.get(pageMap.size() - 1);
						} else if (seekProgress <= 0) {
							seekProgress = 1;
							seekBar.setProgress(1);
							tv_page_progress.setText("Page  " + seekProgress
									+ "/" + totalPage);
							begin = pageMap.get(0);
						} else {
							tv_page_progress.setText("Page  " + seekProgress
									+ "/" + totalPage);
							begin = pageMap.get(seekProgress - 1);
						}

						editor.putInt(bookPath + "begin", begin).commit();
						editor.putInt(bookPath + "page", curPage).commit();
						pagefactory.setM_mbBufBegin(begin);
						pagefactory.setM_mbBufEnd(begin);
						try {
							// For the last page the code steps back with prePage and takes the
							// factory's buffer end as begin.
							if (seekProgress == totalPage) {

								pagefactory.prePage();
								pagefactory.getM_mbBufBegin();
								begin = pagefactory.getM_mbBufEnd();
								pagefactory.setM_mbBufBegin(begin);
								pagefactory.setM_mbBufBegin(begin);

							}
						} catch (IOException e) {
							Log.e("Read2", "onProgressChanged seekBar4-> IOException error", e);
						}

						curPage = seekProgress;
						postInvalidateUI();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int progress, boolean fromUser) {
					}
				});

		light_seekbar_layout.setOnClickListener(btnClickListener);
		light_plus.setOnClickListener(btnClickListener);
		light_reduce.setOnClickListener(btnClickListener);
		findViewById(R.id.size_plus).setOnClickListener(btnClickListener);
		findViewById(R.id.size_reduce).setOnClickListener(btnClickListener);
	}

	private OnClickListener btnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				// Opens the bookmark list for this book. A chosen bookmark returns through
				// onNewIntent.
				case R.id.img_menu_contents:

					Intent intent = new Intent(Read.this, TxtBookmarkActivity.class);
					intent.putExtra("bookpath", bookPath);
					startActivity(intent);
					break;
				case R.id.img_menu_textsize:

					// Swaps the main menu for the panel that holds the brightness and font-size
					// controls.
					menu_relative.setVisibility(View.GONE);
					light_seekbar_layout.setVisibility(View.VISIBLE);

					break;
				case R.id.img_menu_progress:

					menu_relative.setVisibility(View.GONE);
					progress_seekbar_layout.setVisibility(View.VISIBLE);
					Log.e("Read2", "totalPage______progress=====" + totalPage);
					// Before paging is done there is no page map to seek with, so an
					// indeterminate-looking progress bar is shown instead.
					if (isDone) {
						sb_read_progress.setMax(totalPage);
						sb_read_progress.setProgress(curPage);
						tv_page_progress.setText("Page  " + curPage + "/"
								+ totalPage);
						pb_read_progress.setVisibility(View.GONE);
						sb_read_progress.setVisibility(View.VISIBLE);
					} else {
						sb_read_progress.setProgress(0);

						sb_read_progress.setVisibility(View.GONE);
						pb_read_progress.setVisibility(View.VISIBLE);
					}

					break;
				case R.id.img_menu_mark:
					try {
						// Stores path, begin, first-line text and a "yyyy-MM-dd HH:mm ss"
						// timestamp. An SQLException is reported to the user as a duplicate, and
						// markInit reloads the list in every case.
						SimpleDateFormat sf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm ss");
						String time = sf.format(new Date());
						db.execSQL(
								"insert into markhelper (path ,begin,word,time) values (?,?,?,?)",
								new String[]{bookPath, begin + "", word,
										time});

						Log.e(TAG, "begin============" + begin);
						Toast.makeText(Read.this, "书签添加成功", Toast.LENGTH_SHORT)
								.show();

						pagefactory.drawMark();
						markIndex = begin;
						menu_mark.setVisibility(View.GONE);
						menu_mark_added.setVisibility(View.VISIBLE);
						menu_relative.setVisibility(View.INVISIBLE);
						isMenuShow = false;
					} catch (SQLException e) {
						Toast.makeText(Read.this, "该书签已存在", Toast.LENGTH_SHORT)
								.show();
					} catch (Exception e) {
						Toast.makeText(Read.this, "添加书签失败", Toast.LENGTH_SHORT)
								.show();
					}
					markInit();
					break;
				case R.id.img_menu_mark_added:
					// Deletes the row whose offset is markIndex, which is the mark found on this
					// page or the bookmark just jumped to.
					db.delete("markhelper", "path=? and begin =?",
							new String[]{bookPath, String.valueOf(markIndex)});

					menu_mark.setVisibility(View.VISIBLE);
					menu_mark_added.setVisibility(View.GONE);
					pagefactory.clearMark();

					postInvalidateUI();
					markInit();
					break;

				case R.id.light_seekbar_layout:

					light_seekbar_layout.setVisibility(View.INVISIBLE);

					isMenuShow = false;
					break;

				case R.id.light_plus:

					// Steps up by 10 and clamps at 255. For example, 250 becomes 260 and then 255,
					// and the plus button is disabled. setProgress triggers seekListener, which
					// applies and saves the brightness.
					curSeek = curSeek + 10;
					light_reduce.setEnabled(true);

					if (curSeek >= 255) {
						curSeek = 255;
						light_plus.setEnabled(false);
					}
					light_seekBar.setProgress(curSeek);

					break;

				case R.id.light_reduce:

					// Steps down by 10 with a floor of 1, which also disables the minus button.
					curSeek = curSeek - 10;
					light_plus.setEnabled(true);

					if (curSeek < 1) {
						curSeek = 1;
						light_reduce.setEnabled(false);
					}
					light_seekBar.setProgress(curSeek);

					break;
				case R.id.size_plus:
					// The maximum is 19dp with 2dp steps, so the default 17dp reaches the limit
					// after one step.
					if (size >= UIHelper.dip2px(mContext, 19)) {
						UIHelper.showFriendlyMsg(mContext, "已达到最大字号");
						return;
					}
					size = size + UIHelper.dip2px(mContext, 2);
					setSize();
					// The cache lookup uses the new size. On a hit, any background paging is
					// stopped and the cached map is used directly.
					hasInfo = false;
					getPageInfo();
					if (hasInfo) {
						pagefactory.setSendMsg(false);
						pagefactory.setIsCan(false);
						pagefactory.setCancel(true);
						menu_relative.setVisibility(View.INVISIBLE);
						tv_page_progress.setText(String.valueOf(totalPage));
						sb_read_progress.setProgress(0);
						progress_seekbar_layout.setVisibility(View.GONE);
						sb_read_progress.setVisibility(View.VISIBLE);
						isDone = true;
						pagefactory.setState(isDone);
						// Finds the page interval that holds begin, and the last entry covers
						// everything after it. For example, with {0:0, 1:900, 2:1800} and begin
						// 1000, i = 1 matches and gives curPage 2.
						for (int i = 0; i < pageMap.size(); i++) {
							if (i < pageMap.size() - 1) {
								if (begin >= pageMap.get(i)
										&& begin < pageMap.get(i + 1)) {
									curPage = i + 1;
								}
							} else {
								if (begin >= pageMap.get(i)) {
									curPage = i + 1;
								}
							}
						}
						pagefactory.setM_fontSize(size);
						pagefactory.setM_mbBufBegin(begin);
						pagefactory.setM_mbBufEnd(begin);
						postInvalidateUI();

					} else {
						// On a cache miss the same offset is redrawn at the new size. If earlier
						// paging had finished, changeSize reruns it on a worker thread; otherwise
						// the running job is cancelled. isDone stays false until a handler message
						// reports completion.
						pagefactory.setM_fontSize(size);
						pagefactory.setM_mbBufBegin(begin);
						pagefactory.setM_mbBufEnd(begin);
						postInvalidateUI();
						if (isDone) {
							new Thread() {

								@Override
								public void run() {
									pagefactory.changeSize();
								}

							}.start();

							pagefactory.setIsCan(true);
							pagefactory.setCancel(false);
						} else {
							pagefactory.setCancel(true);
							pagefactory.setIsCan(false);
						}
						isDone = false;
					}
					break;
				case R.id.size_reduce:
					// The minimum is 15dp, reached from 17dp after one 2dp step down.
					if (size <= UIHelper.dip2px(mContext, 15)) {
						UIHelper.showFriendlyMsg(mContext, "已达到最小字号");
						return;
					}
					size = size - UIHelper.dip2px(mContext, 2);
					setSize();
					hasInfo = false;
					getPageInfo();
					if (hasInfo) {
						// Unlike size_plus, the running paging job is stopped here only when it
						// has not finished.
						if (!isDone) {
							pagefactory.setSendMsg(false);
							pagefactory.setIsCan(false);
							pagefactory.setCancel(true);
						}
						menu_relative.setVisibility(View.INVISIBLE);
						tv_page_progress.setText(String.valueOf(totalPage));
						sb_read_progress.setProgress(0);
						progress_seekbar_layout.setVisibility(View.GONE);
						sb_read_progress.setVisibility(View.VISIBLE);
						isDone = true;
						pagefactory.setState(isDone);
						for (int i = 0; i < pageMap.size(); i++) {
							if (i < pageMap.size() - 1) {
								if (begin >= pageMap.get(i)
										&& begin < pageMap.get(i + 1)) {
									curPage = i + 1;
								}
							} else {
								if (begin >= pageMap.get(i)) {
									curPage = i + 1;
								}
							}
						}
						pagefactory.setM_fontSize(size);
						pagefactory.setM_mbBufBegin(begin);
						pagefactory.setM_mbBufEnd(begin);
						postInvalidateUI();

					} else {
						pagefactory.setM_fontSize(size);
						pagefactory.setM_mbBufBegin(begin);
						pagefactory.setM_mbBufEnd(begin);
						postInvalidateUI();
						if (isDone) {
							new Thread() {

								@Override
								public void run() {
									pagefactory.changeSize();
								}

							}.start();

							pagefactory.setIsCan(true);
							pagefactory.setCancel(false);
						} else {
							pagefactory.setCancel(true);
							pagefactory.setIsCan(false);
						}
						isDone = false;
					}
					break;
			}
		}

	};

	private SeekBar seekBar4;
	private TextView markEdit4;
	private SeekBar seekBar2;

	/**
	 * 0-based page index mapped to the start offset of that page for the current font size. It is
	 * loaded from the cache or from the factory.
	 */
	private HashMap<Integer, Integer> pageMap;

	private MarkHelper markhelper;
	/**
	 * 1-based number of the page on screen, saved as bookPath + "page".
	 */
	private int curPage = 1;

	private SQLiteDatabase db;

	/**
	 * Offset of the bookmark tied to the current page, used as the delete key for the filled mark
	 * icon.
	 */
	private int markIndex;
	/**
	 * Brightness bar listener. It also handles progress set from code by the plus and minus
	 * buttons.
	 */
	private OnSeekBarChangeListener seekListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			curSeek = progress;

			// At the ends only the button pointing past the limit is disabled. Values strictly
			// between 1 and 255 enable both buttons.
			if (curSeek >= 255) {
				light_plus.setEnabled(false);
			} else if (curSeek <= 1) {
				light_reduce.setEnabled(false);
			} else if (curSeek > 1 && curSeek < 255) {
				light_reduce.setEnabled(true);
				light_plus.setEnabled(true);
			}

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// For example, 127 / 255 gives about 0.498. A progress of 0 gives 0.0, which falls
			// outside (0, 1], so the window keeps its previous brightness.
			float brightness = seekBar.getProgress() / 255f;

			if (0.0 < brightness && brightness <= 1.0) {
				lp.screenBrightness = brightness;

			}
			getWindow().setAttributes(lp);
			editor.putInt("light", curSeek).commit();
		}
	};

	private boolean isContextMenu = false;

	public boolean onTouchEvent(MotionEvent event) {

		// Every touch goes to the gesture detector first. The selection popup is handled on
		// finger-up afterwards.
		gd.onTouchEvent(event);

		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Only a lift that ends with a non-empty selection shows the share/translate menu.
			if (mPageWidget.isSelection
					&& !TextUtils.isEmpty(mPageWidget.selectionStr)) {
				Log.i(TAG, "selection str==" + mPageWidget.selectionStr);

				showThirdContextMenu(computePopShowRect());
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Builds a 30-pixel-tall strip, inset 30 pixels from each side. The selection spans from the
	 * bottom of the upper handle to the top of the lower handle.
	 */
	private Rect computePopShowRect() {
		Rect rect = new Rect();

		Rect upRect = mPageWidget.handleUp_Rect;
		Rect dnRect = mPageWidget.handleDn_Rect;

		int top = upRect.bottom;
		int bottom = dnRect.top;

		// With a 1920-pixel screen the threshold is 384. A gap taller than that puts the strip
		// inside the gap; otherwise a selection starting in the top fifth puts it below, and
		// anything else puts it above.
		if (bottom - top > screenHeight / 5) {
			// show in center!!
			Log.d(TAG, "show window in center!!");
			rect.top = top;
			rect.bottom = top + 30;
			rect.left = 30;
			rect.right = screenWidth - 30;
		} else if (top < screenHeight / 5) {
			// show in bottom!!
			Log.d(TAG, "show window in bottom!!");
			rect.top = bottom;
			rect.left = 30;
			rect.right = screenWidth - 30;
			rect.bottom = bottom + 30;

		} else {
			// show in top!!
			Log.d(TAG, "show window in top!!");
			rect.top = top - 30;
			rect.left = 30;
			rect.right = screenWidth - 30;
			rect.bottom = top;
		}

		return rect;
	}

	private void showThirdContextMenu(Rect displayRect) {
		// An empty or inverted rectangle shows nothing. Any open menu is dismissed before a new
		// one is built, so at most one is tracked.
		if (displayRect.right > displayRect.left) {
			if (isContextMenu) {
				mContextMenu.dismiss();
				isContextMenu = false;
			}
			ActionItem buttonOne = new ActionItem();
			buttonOne.setActionId(1);
			buttonOne.setIcon(getResources().getDrawable(
					R.drawable.third_long_share));
			buttonOne.setTitle("分享");

			ActionItem buttonTwo = new ActionItem();
			buttonTwo.setActionId(2);
			buttonTwo.setIcon(getResources().getDrawable(
					R.drawable.long_translate));
			buttonTwo.setTitle("翻译");

			mContextMenu = new QuickAction(mContext);
			mContextMenu.setBackgroundDrawable(null);
			mContextMenu.addActionItem(buttonOne);
			mContextMenu.addActionItem(buttonTwo);
			mContextMenu
					.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

						@Override
						public void onItemClick(QuickAction source, int pos,
												int actionId) {

							// The selection highlight is cleared before either action runs.
							if (mPageWidget.isSelection) {
								mPageWidget.clearSelection();
							}

							switch (actionId) {
								case 1:
									Log.d(TAG, "share selection str");
									// Action 1 sends the selected text to ShareActivity with flag
									// 0, and action 2 sends it to TranslateActivity. An empty
									// selection shows a message and closes the menu.
									if (!TextUtils.isEmpty(mPageWidget.selectionStr)) {
										Intent intent = new Intent(context,
												ShareActivity.class);
										intent.putExtra("shareStr",
												mPageWidget.selectionStr);
										intent.putExtra("flag", 0);
										context.startActivity(intent);
									} else {
										UIHelper.showFriendlyMsg(mContext,
												"选取内容为空，请重新选取！");
										mContextMenu.dismiss();
									}
									break;

								case 2:
									Log.d(TAG, "long_translate selection str");
									if (!TextUtils.isEmpty(mPageWidget.selectionStr)) {
										Intent intent = new Intent(context, TranslateActivity.class);
										intent.putExtra("selectedText", mPageWidget.selectionStr);
										context.startActivity(intent);
									} else {
										UIHelper.showFriendlyMsg(mContext,
												"选取内容为空，请重新选取！");
										mContextMenu.dismiss();
									}
									break;
							}

						}

					});

			mContextMenu.show(mPageWidget, displayRect);
			isContextMenu = true;
		}

	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Only the value 6 is handled, and it jumps to the bookmark offset in the "begin" extra.
		// Other flags are ignored.
		switch (intent.getIntExtra("flag", 0)) {
			case FLAG_INTENT_CONTENT:
				markIndex = begin = intent.getIntExtra("begin", 0);
				pagefactory.setM_mbBufBegin(begin);
				pagefactory.setM_mbBufEnd(begin);
				if (isDone) {
					// Finds the page whose interval holds the offset. A missing next key means the
					// last page, which covers the rest of the book. For example, {0:0, 1:900} with
					// begin 950 gives page 2.
					for (int i = 0; i < pageMap.size(); i++) {
						int a = pageMap.get(i);
						Integer next = pageMap.get(i + 1);
						if (begin >= a && (next == null || begin < next)) {
							curPage = i + 1;
							markInit();
							break;
						}
					}
				}
				postInvalidateUI();
				menu_relative.setVisibility(View.INVISIBLE);
				// The target is a bookmark, so the mark is drawn and the filled icon is shown
				// without a scan.
				pagefactory.drawMark();
				menu_mark_added.setVisibility(View.VISIBLE);
				menu_mark.setVisibility(View.GONE);

				break;

			default:
				break;
		}
	}

	private void markInit() {
		// Replaces the list with the begin column of every markhelper row for this path.
		marks = new ArrayList<Integer>();

		String col[] = {"begin", "word", "time"};
		Cursor cur = db.query("markhelper", col, "path = ?",
				new String[]{bookPath}, null, null, null);
		while (cur.moveToNext()) {
			int begin = cur.getInt(cur.getColumnIndex("begin"));
			marks.add(begin);
		}

		if (!cur.isClosed()) {
			cur.close();
		}
	}

	private void initAnimation() {
		// Style 2 fades in both directions. Style 1 and every other value slide left for forward
		// turns and right for backward turns.
		switch (curPageTurnStyle) {
			case 1:
				leftOutAnimation = AnimationUtils.loadAnimation(mContext,
						R.anim.pageturner_left_out);
				rightOutAnimation = AnimationUtils.loadAnimation(mContext,
						R.anim.pageturner_right_out);
				break;

			case 2:
				leftOutAnimation = AnimationUtils.loadAnimation(mContext,
						R.anim.pageturner_fade_out);
				rightOutAnimation = AnimationUtils.loadAnimation(mContext,
						R.anim.pageturner_fade_out);
				break;
			default:
		leftOutAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.pageturner_left_out);
		rightOutAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.pageturner_right_out);
		}

		leftOutAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				Log.e("Read2", "left========");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding the overlay and dropping its bitmap lets the next turn take a fresh
				// snapshot, because the turn code checks for GONE.
				animView.setVisibility(View.GONE);
				animView.setImageBitmap(null);

			}
		});

		rightOutAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				Log.e("Read2", "right========");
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

	public void convertViewToBitmap(View view) {
		// Draws the view into the reused RGB_565 bitmap, so no new bitmap is allocated per page
		// turn.
		Canvas cas = new Canvas(bitmap);
		view.draw(cas);
	}

	private void savePageInfo() {

		// First makes sure a row exists for this path and size, inserting one with only the key
		// columns.
		String sql = "SELECT bookpath,totalpage from pageinfo where bookpath=? and fontsize=?";
		Cursor cursor = db.rawQuery(sql,
				new String[]{bookPath, String.valueOf(size)});

		if (cursor.getCount() == 0) {
			if (!cursor.isClosed()) {
				cursor.close();
			}
			ContentValues values = new ContentValues();
			values.put("bookpath", bookPath);
			values.put("fontsize", size);
			db.insert("pageinfo", null, values);
			cursor = db.rawQuery(sql,
					new String[]{bookPath, String.valueOf(size)});
		}

		cursor.moveToNext();
		// Column 1 is totalpage. It reads 0 for a freshly inserted row.
		int totalpage = cursor.getInt(1);
		if( !cursor.isClosed() ){
			cursor.close();
		}
		
		
		// Writes only when the stored count is 0, so an existing cached layout is never
		// overwritten. The page map is stored as a Java-serialized blob, and a serialization error
		// returns without writing.
		if (totalpage == 0) {
			ContentValues values = new ContentValues();
			values.put("totalpage", totalPage);
			Log.e("Read2", "savePage  totalPage==" + totalPage);

			try {
				ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
				ObjectOutputStream oos1 = new ObjectOutputStream(baos1);
				oos1.writeObject(pageMap);
				oos1.flush();
				baos1.flush();
				byte[] buf1 = baos1.toByteArray();
				values.put("pagemap", buf1);
				oos1.close();
				baos1.close();

			} catch (Exception e) {
				return;
			}

			db.update("pageinfo", values, "bookpath=? and fontsize=?",
					new String[]{bookPath, String.valueOf(size)});

		}
		if (!cursor.isClosed()) {
			cursor.close();
		}

	}

	@SuppressWarnings("unchecked")
	private void getPageInfo() {
		Cursor cursor = db.query("pageinfo",
				new String[]{"totalpage", "pagemap"},
				"bookpath=? and fontsize=?",
				new String[]{bookPath, String.valueOf(size)}, null, null, null);

		if (cursor.getCount() == 0) {
			cursor.close();
			return;
		}

		cursor.moveToFirst();

		totalPage = cursor.getInt(0);

		// A nonzero count means the map blob is there to deserialize. Success marks both the cache
		// hit and finished paging, and failure closes the activity.
		if (totalPage != 0) {
			byte[] map = cursor.getBlob(1);
			try {
				ByteArrayInputStream bais1 = new ByteArrayInputStream(map);
				ObjectInputStream ois1 = new ObjectInputStream(bais1);

				pageMap = (HashMap<Integer, Integer>) ois1.readObject();

				bais1.close();
				ois1.close();
				Log.d(TAG, "getBookPage  pagemap==" + pageMap.toString());

				hasInfo = true;
				isDone = true;
			} catch (Exception e) {
				Log.e(TAG, "获取坐标错误");
				cursor.close();
				UIHelper.showFriendlyMsg(mContext, "打开书籍失败!");
				finish();
				return;
			}
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}
	}

	private void computePage_ch() {
		// Reruns paging on a worker thread after a layout change. The factory reports progress and
		// results through mHandler.
		new Thread() {
			@Override
			public void run() {

				pagefactory.changeSize();
			}
		}.start();
		pagefactory.setIsCan(true);
		pagefactory.setCancel(false);

	}

	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
				// Code 0 jumps to the offset in arg1. Code 1 re-lays the page at the current
				// begin.
				case 0:
					int first = msg.arg1;

					begin = first;

					pagefactory.setM_mbBufBegin(begin);
					pagefactory.setM_mbBufEnd(begin);
					postInvalidateUI();

					break;

				case 1:
					pagefactory.setM_mbBufBegin(begin);
					pagefactory.setM_mbBufEnd(begin);
					postInvalidateUI();
					break;
				// Repaging after a size change has finished: arg1 is the page count and arg2 the
				// current page. The cache is saved, but the page is not redrawn here.
				case FLAG_INTENT_CONTENT:
					totalPage = msg.arg1;
					int newPageNum_ch = msg.arg2;

					tv_page_progress.setText(String.valueOf(totalPage));
					sb_read_progress.setProgress(0);
					progress_seekbar_layout.setVisibility(View.GONE);
					sb_read_progress.setVisibility(View.VISIBLE);

					curPage = newPageNum_ch;
					isDone = true;

					pageMap = pagefactory.getPageMap();
					savePageInfo();
					break;
				case FLAG_LOADING_CONTENT:
					// Falls through on purpose. The total from arg1 becomes the progress bar's
					// maximum, and the shared code below shows it at 0.
					int totalSize = msg.arg1;
					pb_read_progress.setMax(totalSize);
				case FLAG_DO_PAGING:
					// For FLAG_DO_PAGING, arg1 is the completed amount. Coming from
					// FLAG_LOADING_CONTENT it starts at 0.
					int completed = msg.what == FLAG_DO_PAGING ? msg.arg1 : 0;
					tv_page_progress.setText("正在分页");
					sb_read_progress.setProgress(0);
					sb_read_progress.setVisibility(View.GONE);
					pb_read_progress.setVisibility(View.VISIBLE);
					pb_read_progress.setProgress(completed);
					break;
				case FLAG_DATA_PAGING_COMPLETED:
					// First paging run finished: arg1 is the page count and arg2 the current page.
					// The page is redrawn with its number, and the map is fetched and cached.
					totalPage = msg.arg1;

					int newPageNum = msg.arg2;
					Log.e(TAG, "handler--------complete----totalPage==="
							+ totalPage);
					tv_page_progress.setText(String.valueOf(totalPage));
					sb_read_progress.setProgress(0);
					progress_seekbar_layout.setVisibility(View.GONE);
					sb_read_progress.setVisibility(View.VISIBLE);

					curPage = newPageNum;
					isDone = true;
					pagefactory.onDraw(mCurPageCanvas, bookName,
							String.valueOf(curPage));
					mPageWidget.postInvalidate();

					pageMap = pagefactory.getPageMap();
					savePageInfo();
					break;
				case FLAG_DATA_PAGING_ONLY_POSITION:
					// The factory is null after onDestroy, so a late message starts no new work.
					if (pagefactory != null) {
						computePage_ch();
					}
					break;

				default:
					break;
			}

		}
	};

	private void computePage() {

		// Counts pages off the UI thread. Progress and completion arrive through mHandler as
		// FLAG_LOADING_CONTENT, FLAG_DO_PAGING and FLAG_DATA_PAGING_COMPLETED messages.
		new Thread() {
			@Override
			public void run() {
				pagefactory.computePage();
			}
		}.start();

	}

}
