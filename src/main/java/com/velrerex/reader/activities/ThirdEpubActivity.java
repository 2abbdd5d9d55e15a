/*
 * Shows an EPUB book one horizontal page at a time in an EpubWebView and keeps reading position,
 * bookmarks, pagination and display settings across sessions. onCreate reads saved settings and
 * cached page counts, then asks ThirdEpubKernel to open the book; the main handler reacts to its
 * parse result and to the web view's load signal (message 3), placing the view on the right page.
 * A second PageCountWebView measures chapters one after another through cutPageHandler and
 * cutRunnable, filling chapterPages and totalPage for the page number and progress bar. Swipes,
 * taps and menu buttons change curChapterIndex, curPage and fontSize, and onPause writes them back
 * to SharedPreferences and the SQLite tables.
 */
package com.velrerex.reader.activities;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.BookChapter;
import com.velrerex.reader.bean.FileInfo;
import com.velrerex.reader.bean.ThirdBook;
import com.velrerex.reader.database.ThirdEpubDbHelper;
import com.velrerex.reader.epubfunction.EpubCss;
import com.velrerex.reader.epubfunction.EpubWebView;
import com.velrerex.reader.epubfunction.PageCountWebView;
import com.velrerex.reader.epubfunction.ThirdEpubKernel;
import com.velrerex.reader.utils.FileHelper;
import com.velrerex.reader.utils.UIHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ThirdEpubActivity extends BaseActivity{

	
	/**
	 * Opened writable in init and closed in onDestroy; holds reading position (third_epub_status),
	 * bookmarks (third_epub_mark) and cached pagination per font size (third_epub_data).
	 */
	private SQLiteDatabase Tepub_db;
	private EpubWebView curWebView = null;
	private PageCountWebView pageWebView = null;
	private Context context=this;
	private LinearLayout mLayout=null;
	private ThirdBook thirdBook=null;
	private List<BookChapter> chapters=null;
	private FileInfo info;
	private int chapterSize=0;
	/**
	 * After a chapter loads this is its 1-based number, because every load reads
	 * chapters.get(curChapterIndex++); the database and bookmarks store curChapterIndex - 1 as the
	 * 0-based index.
	 */
	private int curChapterIndex=0;
	private ThirdEpubKernel thirdKernel = null;
	private AppContext appContext = null;
	private Dialog waitingDialog =null;
	private GestureDetector gd = null;
	private int verticalMinDistance =20; // 最小距离
	/**
	 * Zero makes any fling speed count, so only the distance test in onFling decides a page turn.
	 */
	private int minVelocity = 0;
	private int screenWidth;
	private int screenHeight;
	/**
	 * 1-based page inside the current chapter; the web view is scrolled to (curPage - 1) *
	 * screenWidth, so page 3 on a 1080 px screen sits at x = 2160.
	 */
	private int curPage = 1;
	/**
	 * Page count of the loaded chapter as reported by curWebView.getTotalPage(); refreshed on
	 * load, on fling and in getParagraphId.
	 */
	private int curChapterPage = 0;
	private int fontSize = 18;
	/**
	 * Brightness value on the 1..255 scale of light_seekBar, stored under "Brightness" with a
	 * default of 80.
	 */
	private int curSeek;
	/**
	 * Tells handler message 3 where to land after a chapter load: 0 keeps curPage, 1 goes to the
	 * page of paragraph curParaIndex + 1, 2 goes to the last page, 5 goes to the page of
	 * curParaIndex; it is reset to 0 after use.
	 */
	private int loadHtmlState = 0;
	private int curTurnPageStyle = 2;
	/**
	 * Screen-sized RGB_565 snapshot reused for every animated page turn; recycled in onDestroy.
	 */
	private Bitmap bitmap =null;
	private LinearLayout parentView=null;
	/**
	 * Sum of all chapter page counts, built up by cutPageHandler or read from the third_epub_data
	 * cache; 0 means no pagination is known yet.
	 */
	private int totalPage = 0;
	/**
	 * Next chapter index the page-count pass will measure; cutRunnable reads
	 * chapters.get(cutCurIndex++), so after the last chapter it equals chapterSize.
	 */
	private int cutCurIndex=0;
	private SeekBar light_seekBar;
	private RelativeLayout light_seekbar_layout;
	private RelativeLayout progress_seekbar_layout;
	private ImageView light_plus;
	private ImageView light_reduce;
	private ImageView menu_mark;
	private ImageView menu_mark_added;
	private TextView tv_bookName;
	private TextView tv_bookPageNum;
	private ImageView read_bookmark;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private LinearLayout menu_layout;
	private RelativeLayout menu_relative;
	private ImageView menu_contents;
	private ImageView menu_textsize;
	private ImageView menu_progress;
	private ImageView menu_setting;
	
	/**
	 * True while the main menu or one of its seek bar panels is shown; taps, long presses and
	 * flings use it to close the menu instead of turning pages.
	 */
	private boolean  menu_open_or_not = false;
	private ImageView img_menu_change_en;
	private ImageView img_menu_change_zh;
	private ImageView img_menu_search;
	
	private SeekBar sb_read_progress;
	private ProgressBar pb_read_progress;
	private TextView tv_page_progress;
	/**
	 * Page count of each chapter in book order; pagination is complete only when its size equals
	 * chapterSize, and every page-number display checks that first.
	 */
	private ArrayList<Integer> chapterPages;

	private ImageView turnPageView;
	/**
	 * 1-based paragraph index inside the current chapter, set by getParagraphId; bookmarks store
	 * it as segment_id = curParaIndex - 1.
	 */
	private int curParaIndex = 1;
	
    private final static int NEXT_PAGE = 0x00;
    private final static int PRE_PAGE = 0x01;


    //*******************************ANIMATION************************************
    
    private Animation rightOutAnimation;  
    private Animation leftOutAnimation;
    
    //**************************************<Menu.>****************************************
    private View.OnClickListener btnClickListener=new View.OnClickListener() {		
		// One listener serves all menu icons and the brightness and font-size buttons, dispatching
		// on the view id.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_menu_contents:
				Intent intent_toc = new Intent(ThirdEpubActivity.this,TEpubTocActivity.class);
	              startActivity(intent_toc);
	              menu_relative.setVisibility(View.GONE);
	              menu_open_or_not = false;					
				break;
			case R.id.img_menu_textsize:
				menu_relative.setVisibility(View.GONE); 
				light_seekbar_layout.setVisibility(View.VISIBLE);
				break;
			case R.id.img_menu_progress:
				menu_relative.setVisibility(View.GONE);
				progress_seekbar_layout.setVisibility(View.VISIBLE);
				menu_open_or_not = true;
				// The reading-progress slider works in whole-book pages, so it is only usable once
				// every chapter has a page count; until then a spinning bar stands in for it.
				if (chapterPages.size()==chapterSize) {
					int progress =  getCurPageNum();
					sb_read_progress.setMax(totalPage);
					sb_read_progress.setProgress(progress);
					tv_page_progress.setText("Page  " + progress+"/"+totalPage);
					pb_read_progress.setVisibility(View.GONE);
					sb_read_progress.setVisibility(View.VISIBLE);
					tv_bookPageNum.setText(String.valueOf(progress));//设置页码							
				}else {
					sb_read_progress.setProgress(0);
					sb_read_progress.setVisibility(View.GONE);
					pb_read_progress.setVisibility(View.VISIBLE);
					tv_page_progress.setText("正在断章..");
				}
				break;
			case R.id.img_menu_mark:
				//添加书签
				getParagraphId();
				curWebView.getCurParaContent(curParaIndex);
				// The insert runs 150 ms after getCurParaContent(curParaIndex) is called and reads
				// curWebView.curParaContent at that point, so that call has this interval to fill
				// the field.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (addBookMark()) {
							menu_mark.setVisibility(View.GONE);
							menu_mark_added.setVisibility(View.VISIBLE);
							read_bookmark.setVisibility(View.VISIBLE);
							UIHelper.showFriendlyMsg(context, "添加书签成功！");
						}else{
							menu_mark.setVisibility(View.VISIBLE);
							menu_mark_added.setVisibility(View.GONE);
							read_bookmark.setVisibility(View.GONE);
							UIHelper.showFriendlyMsg(context, "添加书签失败！");
						}
					}
				}, 150);
				menu_relative.setVisibility(View.INVISIBLE);
				menu_open_or_not = false;
				break;
			case R.id.img_menu_mark_added:
				//删除书签
				if (removeBookMark()) {
					menu_mark.setVisibility(View.VISIBLE);
					menu_mark_added.setVisibility(View.GONE);
					read_bookmark.setVisibility(View.GONE);
					UIHelper.showFriendlyMsg(context, "移除书签成功！");
				}else{
					menu_mark.setVisibility(View.GONE);
					menu_mark_added.setVisibility(View.VISIBLE);
					read_bookmark.setVisibility(View.VISIBLE);
					UIHelper.showFriendlyMsg(context, "移除书签失败！");
				}
				menu_relative.setVisibility(View.INVISIBLE);
				menu_open_or_not = false;
				break;
			case R.id.light_seekbar_layout:
				light_seekbar_layout.setVisibility(View.INVISIBLE);
				menu_open_or_not = false;
				break;
			case R.id.size_reduce:
                // Font size moves in steps of 2 between 16 and 20, so from the default 18 only 16
                // and 20 are reachable.
                if (fontSize<=16) {
                        UIHelper.showFriendlyMsg(context, "已达到最小字号");
				}else {
					reduceFontSize();
				}
				break;
			case R.id.size_plus:
				  if (fontSize>=20) {
	                      UIHelper.showFriendlyMsg(context, "已达到最大字号");
					}else {
						addFontSize();
					}
					break;
			case R.id.light_reduce:
				// Steps of 10 clamped to 1..255; at either end the matching button is disabled and
				// the other re-enabled, e.g. 5 minus 10 becomes 1 and turns off the minus button.
				curSeek-=10;
				light_plus.setEnabled(true);
				if (curSeek<1) {
					curSeek=1;
					light_reduce.setEnabled(false);
				}
				light_seekBar.setProgress(curSeek);
				break;
			case R.id.light_plus:
				curSeek+=10;
				light_reduce.setEnabled(true);
				if (curSeek>=255) {
					curSeek=255;
					light_plus.setEnabled(false);
				}
				light_seekBar.setProgress(curSeek);
				break;
			default:
				break;
			}
		}
	};
	private SeekBar.OnSeekBarChangeListener seekListener=new SeekBar.OnSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Also fires for setProgress from code and from the plus and minus buttons, so every
			// brightness change goes through here.
			curSeek = progress;
			if (curSeek>=255) {
				light_plus.setEnabled(false);
			}else if (curSeek<=1) {
				light_reduce.setEnabled(false);
			}else if (curSeek>1&&curSeek<255) {
				light_reduce.setEnabled(true);
				light_plus.setEnabled(true);
			}
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Maps 1..255 onto the window's 0..1 brightness scale, e.g. 80 / 255 ≈ 0.31; a value
            // of 0 fails the range test and leaves the current brightness unchanged.
            float brightness = seekBar.getProgress() / 255f;
            if (0 < brightness && brightness <= 1) {
                    lp.screenBrightness = brightness;
            }
            getWindow().setAttributes(lp);
		}

	};

	/**
	 * Receives results from the ThirdEpubKernel and the EpubWebView, both given this handler: a
	 * missing file, a failed or successful parse, and message 3 after a chapter finishes loading.
	 */
	private final Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Missing file: the loading dialog from initViews is closed before the activity
			// finishes.
			case -2:
				UIHelper.showFriendlyMsg(context, "文件不存在！");
				if (waitingDialog.isShowing()) {
					waitingDialog.dismiss();
				}
				finish();
				break;
			case ThirdEpubKernel.PARSE_EPUB_FAILED:
				UIHelper.showFriendlyMsg(context, "格式不支持！");
				if (waitingDialog.isShowing()) {
					waitingDialog.dismiss();
				}
				// The kernel is closed here because onDestroy only closes it through the same call
				// and the book never opened properly.
				thirdKernel.closeOpeningBook();
				finish();
				break;
			case ThirdEpubKernel.PARSE_EPUB_SUCESS:
				//书籍打开完成
				thirdBook = appContext.thirdBook;
				loadChapter();
				initProgressBar();
				// Pagination is only computed when initChapterPage found no cached entry for this
				// book and font size.
				if (totalPage==0&&chapterPages.isEmpty()) {
					startCutPage();
				}
				break;
			case 3:
				//章节加载完成
				curChapterPage = curWebView.getTotalPage();
				// The page is chosen only now because paragraph positions and page counts are
				// known only after the chapter has loaded.
				switch (loadHtmlState) {
				case 0:
					Log.i(TAG, "load Html init!!!");
					break;
				case 1:
					curPage = getPargraphPage(curParaIndex+1);
					break;
				case 2:
					curPage = curWebView.getTotalPage();
					break;
				case 5:
					curPage = getPargraphPage(curParaIndex);
					break;
				default:
					break;
				}
				isAddedBookMark();
				loadHtmlState = 0;
				// Every load ends here, so this scroll is what finally shows the chosen page,
				// whatever other code scrolled earlier.
				curWebView.scrollTo((curPage - 1) * screenWidth, 0);
				tv_bookName.setText(thirdBook.bookName);
				if (chapterPages.size()==chapterSize) {
					tv_bookPageNum.setText(String.valueOf(getCurPageNum()));//设置页码
				}
				if (waitingDialog.isShowing()) {
					waitingDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_reader);
		// Order matters: menuInit must create light_seekBar before initReadStatus sets it, and
		// initReadStatus must read fontSize before initChapterPage looks up the cache for that
		// size.
		init();
		initViews();
		menuInit(); // 菜单
		initReadStatus();
		initChapterPage();//初始化分页信息
		openBook();
	}
	

	

	/**
	 * 初始化类资源
	 */
	private void init() {
		// Reads the screen size and opens the settings and database before any view uses them;
		// info is the FileInfo passed in the "fileInfo" extra.
		appContext = (AppContext)getApplication();
		gd = new GestureDetector(context,new PagerListener());
		screenWidth  = UIHelper.getScreenWidth(context);
		screenHeight = UIHelper.getScreenHeight(context);
		preferences = context.getSharedPreferences("read_settings", Context.MODE_PRIVATE);
		editor = preferences.edit();
		ThirdEpubDbHelper dbHelper=new ThirdEpubDbHelper(context);
		Tepub_db=dbHelper.getWritableDatabase();
		// Allocated once here so page turns can draw into it without new allocations.
		bitmap =  Bitmap.createBitmap(screenWidth, screenHeight,Bitmap.Config.RGB_565);
		info = (FileInfo) getIntent().getSerializableExtra("fileInfo");
		appContext.isThirdEpub = true;
	}

	/**
	 * Draws the view's current look into the shared bitmap, giving the old page that the turn
	 * animation slides or fades away.
	 */
	public void convertViewToBitmap(View view) {
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
	}

	/**
	 * 初始化界面控件
	 */
	private void initViews() {
		// The reading web view reports to handler and the measuring web view reports to
		// cutPageHandler, which keeps display loads and page counting apart.
		if (curWebView==null) {
			curWebView = new EpubWebView(context,handler);
		}
		if (pageWebView==null) {
			pageWebView = new PageCountWebView(context,cutPageHandler);
		}
		parentView = (LinearLayout) findViewById(R.id.layout_read);
		mLayout = (LinearLayout) findViewById(R.id.epubLinearLayout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		mLayout.addView(curWebView, params);
        turnPageView = (ImageView) findViewById(R.id.iv_anim);
        turnPageView.setVisibility(View.GONE);
		tv_bookName = (TextView) findViewById(R.id.tv_bookname);
		read_bookmark =  (ImageView) findViewById(R.id.img_read_bookmark);
		tv_bookPageNum = (TextView) findViewById(R.id.tv_bookpagenum);
		// Not cancelable, so the user can't dismiss it before the first chapter arrives; message 3
		// or an error message closes it.
		waitingDialog =UIHelper.createLoadingDialog(context, "正在加载...");
		waitingDialog.setCancelable(false);
		waitingDialog.show();
	}
	
	private void openBook() {
		// Parsing result comes back to handler as PARSE_EPUB_SUCESS, PARSE_EPUB_FAILED or -2.
		thirdKernel = new ThirdEpubKernel(context,info,handler);
		thirdKernel.openBook();
	}

	/**
	 * 加载指定章节
	 */
	private void loadChapter() {
		chapters = thirdBook.chapters;
		chapterSize = chapters.size();
		if (chapterPages==null) {
			chapterPages = new ArrayList<Integer>(chapterSize);
		}
		// curChapterIndex holds the 0-based index to load here (from the database, an intent or 0)
		// and leaves this line as the 1-based number passed to loadUrl.
		BookChapter chapter = chapters.get(curChapterIndex++);
		loadUrl(curWebView,chapter.getChapterSrc(), fontSize,curChapterIndex);
	}
	
	/**
	 * Restores font size and brightness from preferences and the saved chapter and page from
	 * third_epub_status; a negative chapter becomes 0 and a page below 1 becomes 1.
	 */
	private void initReadStatus() {
    	Cursor cursor;
    	fontSize = preferences.getInt("fontSize", fontSize);
    	curSeek = preferences.getInt("Brightness", 80);
    	light_seekBar.setProgress(curSeek);
    	if (Tepub_db!=null&&Tepub_db.isOpen()) {
			String sql = "select bookpath,readchapter,readpage from third_epub_status where bookpath=?";
			cursor = Tepub_db.rawQuery(sql,new String[]{info.path});
			int counts = cursor.getCount();
			if (counts!=0) {
				cursor.moveToFirst();
				curChapterIndex = cursor.getInt(1);
				curPage = cursor.getInt(2);
				if (curChapterIndex<0) {
					curChapterIndex = 0;
				} 
				if (curPage<1) {
					curPage =1;
				}
			}
			cursor.close();
		}
	}
	/**
	 * 存储阅读状态
	 */
	private void saveReadStatus(){
		editor.putInt("Brightness", curSeek);
		editor.putInt("fontSize", fontSize);
		editor.commit();
		// Stores one row per book path: updates it when present, inserts it otherwise, with
		// readchapter as the 0-based chapter index.
		if (Tepub_db!=null&&Tepub_db.isOpen()) {
			String sql = "select bookpath from third_epub_status where bookpath=?";
			Cursor cursor = Tepub_db.rawQuery(sql,new String[]{thirdBook.fileInfo.path});
			int counts = cursor.getCount();
			if (counts!=0) {
				ContentValues values = new ContentValues();
				values.put("readchapter", curChapterIndex-1);
				values.put("readpage", curPage);
				Tepub_db.update("third_epub_status", values,"bookpath=?", new String[]{thirdBook.fileInfo.path});
			}else {
				ContentValues values = new ContentValues();
				values.put("booktype", 0);
				values.put("bookpath", thirdBook.fileInfo.path);
				values.put("bookname", thirdBook.bookName);
				values.put("readchapter", curChapterIndex-1);
				values.put("readpage", curPage);
				Tepub_db.insert("third_epub_status", null,values);
			}
			cursor.close();
		}
	}
	

	
	/**
	 * The page-turn style is re-read on every resume so a change made on another screen applies at
	 * once; 2 (fade) is the default.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		curTurnPageStyle = preferences.getInt("turnPageStyle", 2);
		initTurnPageAnim();
	}
	
	
	private void menuInit(){
		menu_layout = (LinearLayout)findViewById(R.id.menu_view);
		View view = View.inflate(this, R.layout.menu, null);
		menu_layout.addView(view);
		//菜单初始控件
		menu_contents = (ImageView) view.findViewById(R.id.img_menu_contents);
		menu_textsize = (ImageView) view.findViewById(R.id.img_menu_textsize);
		menu_progress = (ImageView) view.findViewById(R.id.img_menu_progress);
		menu_setting = (ImageView)view.findViewById(R.id.img_menu_setting);
		menu_mark = (ImageView)view.findViewById(R.id.img_menu_mark);
		menu_mark_added = (ImageView) findViewById(R.id.img_menu_mark_added);		
		img_menu_change_en = (ImageView) view.findViewById(R.id.img_menu_change_en);
		img_menu_change_zh = (ImageView) view.findViewById(R.id.img_menu_change_zh);
		img_menu_search = (ImageView) view.findViewById(R.id.img_menu_search);
		img_menu_search.setVisibility(View.INVISIBLE);
		img_menu_change_en.setVisibility(View.INVISIBLE);
		img_menu_change_zh.setVisibility(View.INVISIBLE);
		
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
		light_reduce = (ImageView)findViewById(R.id.light_reduce);
		light_seekBar = (SeekBar) findViewById(R.id.light_progress);
		light_seekBar.setMax(255);
		light_seekBar.setOnSeekBarChangeListener(seekListener);
		// Sets the initial position before initReadStatus loads the saved value, which it then
		// applies with setProgress.
		light_seekBar.setProgress(curSeek);
		//调节阅读进度
		sb_read_progress=(SeekBar) findViewById(R.id.seekbar_read_progress);
		pb_read_progress=(ProgressBar) findViewById(R.id.pb_read_progress);
		tv_page_progress=(TextView) findViewById(R.id.page_progress);
		sb_read_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				waitingDialog.show();
				// Runs when the finger lifts, jumping straight to the chosen page of the whole
				// book; position 0 is treated as page 1.
				int seekProgress=seekBar.getProgress();
				if (seekProgress ==0) {
					seekProgress =1;
					seekBar.setProgress(1);
				}
				tv_page_progress.setText("Page  " + seekProgress+"/"+totalPage);
				int num =0;
				// Walks the running sum of chapter page counts until it reaches the chosen page;
				// e.g. counts [10, 12, 8] and page 15 stop at i = 1 (sum 22).
				for (int i = 0; i < chapterSize; i++) {
					num+=chapterPages.get(i);
					if (num<seekProgress) {
						continue;
					}else {
						BookChapter chapter = chapters.get(i);
						String chapterHtml = chapter.getChapterSrc();
						curChapterIndex = i + 1;
						// Page inside the chapter is the chapter count minus the overshoot: 12 -
						// (22 - 15) = 5, the fifth page after the 10 pages of chapter one.
						curPage = chapterPages.get(i)- (num -seekProgress);
						loadUrl(curWebView,chapterHtml,fontSize,curChapterIndex);
						loadHtmlState = 0;
						if (chapterPages.size()==chapterSize) {
							tv_bookPageNum.setText(String.valueOf(getCurPageNum()));//设置页码
						}
						break;
					}
				}				
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
			}
		});
		
		light_seekbar_layout.setOnClickListener(btnClickListener);
        light_plus.setOnClickListener(btnClickListener);
        light_reduce.setOnClickListener(btnClickListener);
        findViewById(R.id.size_plus).setOnClickListener(btnClickListener);
        findViewById(R.id.size_reduce).setOnClickListener(btnClickListener);

	}
	
	/**
	 * Whole-book page number: pages of all earlier chapters plus curPage, e.g. counts [10, 12, 8],
	 * chapter 3, page 4 gives 10 + 12 + 4 = 26; it returns 1 before any chapter is loaded or
	 * measured.
	 */
	public int getCurPageNum(){
		int num=0;
		if (curChapterIndex<1||chapterPages.isEmpty()) {
			return 1;
		}else {
			for (int i = 0; i<curChapterIndex-1; i++) {
				num+=chapterPages.get(i);
			}
			return num+curPage;
		}
	}
	
	/**
	 * 添加书签至数据库
	 */
	private boolean addBookMark() {
			// Bookmark key is book path plus 0-based chapter and paragraph indexes, matching the
			// queries in removeBookMark and isAddedBookMark.
			ContentValues values = new ContentValues();
			values.put("bookpath", info.path);
			values.put("chapter_id", curChapterIndex - 1);
			values.put("segment_id", curParaIndex - 1);
			values.put("content", curWebView.curParaContent);
			values.put("addtime", System.currentTimeMillis());
			// SQLiteDatabase.insert returns -1 on error, so this reports whether a row was
			// written.
			return Tepub_db.insert("third_epub_mark", null, values) != -1;
	}
	
	private boolean  removeBookMark(){
		// Deletes every bookmark for the current paragraph; true when at least one row was
		// removed.
		int result = Tepub_db.delete("third_epub_mark",
				"bookpath=? and chapter_id=? and segment_id=?",
				new String[] { info.path,
						String.valueOf(curChapterIndex - 1),
						String.valueOf(curParaIndex - 1) });
		return result!=0;
	}
	
	/**
	 * 判断某页是否已添加书签
	 */
	private void isAddedBookMark(){
		// Recomputes curParaIndex from the current page so the bookmark icons reflect the
		// paragraph now on screen.
		getParagraphId();
		String sql = "select bookpath from third_epub_mark where bookpath=? and chapter_id=? and segment_id=?";
		Cursor cursor = Tepub_db.rawQuery(sql,new String[]{info.path,String.valueOf(curChapterIndex-1),String.valueOf(curParaIndex-1)});
		int count = cursor.getCount();
		cursor.close();
		if (count!=0) {
			read_bookmark.setVisibility(View.VISIBLE);
			menu_mark_added.setVisibility(View.VISIBLE);
			menu_mark.setVisibility(View.GONE);
		}else{
			read_bookmark.setVisibility(View.GONE);
			menu_mark_added.setVisibility(View.GONE);
			menu_mark.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Finds the first paragraph on page curPage from web view data: a per-page paragraph count
	 * map, each paragraph's end position and the scroll height. If the map doesn't have one entry
	 * per page, or is empty, paragraph 1 is used.
	 */
	private void getParagraphId(){
		curChapterPage = curWebView.getTotalPage();
		Map<Integer, Integer> map = curWebView.getParaMap();
		if (map.size() == curChapterPage&&map.size()!=0) {
			int[] endToPosition = curWebView.getEndPosition();
			Log.d(TAG, "map==" + map.toString());
			int scrollHeight = curWebView.getScrollHeight();
			int endTop = endToPosition[endToPosition.length - 1];
			// Last page of a multi-page chapter: if the last paragraph ends within the scroll
			// height, counting works as for middle pages; otherwise the last paragraph is taken.
			if (curPage == curChapterPage && curChapterPage != 1) {
				if (endTop <= scrollHeight) {
					int tag = 0;
					for (int i = 1; i < curPage; i++) {
						if (map.containsKey(i))
							tag += map.get(i);
					}
					int end = endToPosition[tag - 1];
					if (end>scrollHeight){
						curParaIndex = tag;
					}else {
						curParaIndex = tag +1;
					}
					
				} else {
					curParaIndex = endToPosition.length;
				}
			} else if (curPage != 1) {
				// tag counts the paragraphs on pages before this one; if paragraph tag still ends
				// past the scroll height it runs onto this page and is the first one, otherwise
				// paragraph tag + 1 starts here.
				int tag = 0;
				for (int i = 1; i < curPage; i++) {
					tag += map.get(i);
				}
				int end = endToPosition[tag - 1];
				if (end>scrollHeight) {
					curParaIndex = tag;
				} else {
					curParaIndex = tag + 1;
				}
			} else {
				curParaIndex = 1;
			}

			Log.d(TAG, "curParaIndex==" + curParaIndex);
		} else {
			curParaIndex = 1;
		}
	}
	
	/**
	 * Looks up the page of a 1-based paragraph in the web view's per-paragraph page array;
	 * paragraph 1 is always page 1.
	 */
	public int getPargraphPage(int parId) {
		int ret = 1;
		if (parId==1) {
			ret =1;
		}else {
			int[] pages = curWebView.getParaPageArray();
			Log.e(TAG, "tags===========" + pages.toString());
			ret = pages[parId-1];
			Log.d(TAG, "该段在第" + ret + "页");
		}
		return ret;
	}
	
	/**
	 * 从数据库初始化分页信息
	 */
	private void initChapterPage() {
		// Cache lookup keyed by book path and font size; with select * the code relies on column 2
		// holding the serialized page list and column 3 the total.
		String sql1 = "select * from third_epub_data where bookpath=? and fontsize=?";
		if (Tepub_db!=null&&Tepub_db.isOpen()) {
			Cursor cursor = Tepub_db.rawQuery(sql1,
					new String[] { info.path, String.valueOf(fontSize) });
			if (cursor.getCount() != 0) {
				ByteArrayInputStream in = null;
				ObjectInputStream ins = null;
				try {
					cursor.moveToFirst();
					totalPage = cursor.getInt(3);
					byte[] buf = cursor.getBlob(2);
					in = new ByteArrayInputStream(buf);
					ins = new ObjectInputStream(in);
					chapterPages = (ArrayList<Integer>) ins.readObject();
				} catch (Exception e) {
					Log.e(TAG, "读取分页信息失败");
				}finally{
				try {
					in.close();
					ins.close();
				} catch (Exception e2) {
				}
			}
			}
			cursor.close();		
		}
	}
	/**
	 * 将当前书籍每页信息存储到数据库
	 */
	private void saveChapterPage(){
		// Writes only complete pagination and only when no row exists for this book and font size,
		// so an existing cached row is never replaced.
		if (chapterPages.size()==chapterSize) {
			String sql1 = "select bookpath,fontsize from third_epub_data where bookpath=? and fontsize=?";
			Cursor cursor = Tepub_db.rawQuery(sql1, new String[]{thirdBook.fileInfo.path,String.valueOf(fontSize)});
			ByteArrayOutputStream bos=null;
			ObjectOutputStream dos =null;
			if (cursor.getCount()==0) {
				try {
					bos = new ByteArrayOutputStream();
					dos = new ObjectOutputStream(bos);
					dos.writeObject(chapterPages);
					dos.flush();
					bos.flush();
					ContentValues values = new ContentValues();
					values.put("bookpath", thirdBook.fileInfo.path);
					values.put("fontsize", fontSize);
					values.put("totalpage", totalPage);
					values.put("pagedata", bos.toByteArray());		
					Tepub_db.insert("third_epub_data", null, values);
				} catch (Exception e) {
					Log.e(TAG, "序列化失败");
				}finally {
					try {
						bos.close();
						dos.close();
					} catch (Exception e2) {
						
					}
				}
			}
			cursor.close();		
		}
	}	
	/**
	 * 放大字体
	 */
	private void addFontSize(){ 	 
		// Current pagination is cached under the old size first, so switching back later can reuse
		// it without recounting.
		saveChapterPage(); //将当前分页数据存储到数据库
	    fontSize += 2;  	
	    // The paragraph is captured before reloading, and loadHtmlState 5 lets message 3 return to
	    // the page holding that paragraph at the new size.
	    getParagraphId();
	    loadHtmlState = 5;
	    String curChapterPath = chapters.get(curChapterIndex-1).getChapterSrc();
	    loadUrl(curWebView,curChapterPath, fontSize, curChapterIndex);
        // Stops any page-count pass still running for the old size before the counts are reset.
        cutPageHandler.removeCallbacks(cutRunnable);
        cutPageHandler.removeMessages(0);
        totalPage = 0;
        chapterPages.clear();
        initChapterPage();
        // Uses cached pagination for the new size when complete; otherwise the whole book is
        // measured again.
        if (totalPage==0||chapterPages.size()!=chapterSize) {
        	 initProgressBar();
     	    startCutPage();
        }else {
        	 cutPageComplete();
        }
	}
	/**
	 * 缩小字体
	 */
	private void reduceFontSize(){
		// Mirror of addFontSize with the size lowered by 2.
		saveChapterPage(); //将当前分页数据存储到数据库
	    fontSize -= 2;
	    getParagraphId();
 	    loadHtmlState = 5;
	    String curChapterPath = chapters.get(curChapterIndex-1).getChapterSrc();
	    loadUrl(curWebView,curChapterPath, fontSize, curChapterIndex);
        cutPageHandler.removeCallbacks(cutRunnable);
        cutPageHandler.removeMessages(0);
        totalPage = 0;
        chapterPages.clear();
        initChapterPage();
        if (totalPage==0||chapterPages.size()!=chapterSize) {
        	 initProgressBar();
     	    startCutPage();
        }else {
        	 cutPageComplete();
        }
	}
	/**
	 * Style 1 slides the old page out, style 2 fades it in both directions; style 0 turns pages by
	 * scrolling only.
	 */
	private void initTurnPageAnim()
	{  
        switch (curTurnPageStyle){
        case 1:
            leftOutAnimation = AnimationUtils.loadAnimation(context, R.anim.pageturner_left_out);  
            rightOutAnimation =AnimationUtils.loadAnimation(context, R.anim.pageturner_right_out);
            break;
        case 2:
            leftOutAnimation = AnimationUtils.loadAnimation(context, R.anim.pageturner_fade_out);
            rightOutAnimation =AnimationUtils.loadAnimation(context, R.anim.pageturner_fade_out);  
            break;
        default:
            break;
        }
        if(curTurnPageStyle!=0){
            leftOutAnimation.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation animation) {
                    // Forward turns scroll the web view as the snapshot starts leaving, so the new
                    // page is already underneath it.
                    curWebView.scrollTo((curPage - 1) * screenWidth, 0);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The overlay is hidden and its bitmap released once the old page has left the
                    // screen.
                    turnPageView.setVisibility(View.GONE);
                    turnPageView.setImageBitmap(null);
                }});
            rightOutAnimation.setAnimationListener(new Animation.AnimationListener(){
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    turnPageView.setVisibility(View.GONE);
                    turnPageView.setImageBitmap(null);
                }});
        }
	}
	
	public void loadUrl(EpubWebView webView, String chapterHtml,int fontSize,int chapterIndex)
	{
	    // Page box for the CSS is 90% of the screen height and the full width, in dip.
	    int screenH = (int) (UIHelper.getScreenHeightDip(context)*0.9);
	    int screenW = UIHelper.getScreenWidthDip(context);
		try {
	        String cssStyle = EpubCss.getZhCss(screenW,screenH,10,fontSize);
			// chapterIndex is 1-based, the kernel stream index 0-based.
			InputStream is = thirdKernel.getChapterStream(chapterIndex - 1);
			byte[] chapterData = FileHelper.inputToByte(is);
			String chapterStr = new String(chapterData,"UTF-8");
			// Style and scripts are inserted just before </head>; a chapter without that tag gives
			// -1 here, substring throws, and the catch closes the activity.
			int headIndex = chapterStr.indexOf("</head>");	
			String header = chapterStr.substring(0, headIndex);
			StringBuilder content = new StringBuilder();
			content.append(header);
			content.append("<style type='text/css'>");
			content.append(cssStyle);
			content.append("</style>\n");
			content.append("<script src='file:///android_asset/android.selection.js'></script>\n");
			content.append("<script src='file:///android_asset/jquery.js'></script>\n");
			content.append("<script src='file:///android_asset/rangy-core.js'></script>\n");
			content.append("<script src='file:///android_asset/rangy-serializer.js'></script>\n");
			content.append("<script src='file:///android_asset/getShareStrJS.js'></script>\n");
			content.append(chapterStr.substring(headIndex, chapterStr.length()));
			String html = content.toString();
			// All div tags are dropped from the page before loading.
			html = html.replace("<div>", "");
			html = html.replace("</div>", "");
			webView.loadUrl(chapterHtml,html);
			} catch (Exception e) {
				UIHelper.showFriendlyMsg(context, "打开书籍失败!");
				finish();
			} 
	}
	
	//加载指定章节进行分页计算
    public void countLoadUrl(PageCountWebView webView, String chapterHtml,int fontSize,int chapterIndex){
        // Builds the same page styling as loadUrl, with no scripts, for the hidden measuring view;
        // the identical CSS is what lets its page counts match the visible pages. Failures are
        // ignored, so no error is shown for that chapter.
        int screenH = (int) (UIHelper.getScreenHeightDip(context)*0.9);
        int screenW = UIHelper.getScreenWidthDip(context);
        try {
            String cssStyle = EpubCss.getZhCss(screenW,screenH,10,fontSize);
            InputStream is = thirdKernel.getChapterStream(chapterIndex - 1);
            byte[] chapterData = FileHelper.inputToByte(is);
            String chapterStr = new String(chapterData,"UTF-8");
            int headIndex = chapterStr.indexOf("</head>");    
            String header = chapterStr.substring(0, headIndex);
            StringBuilder content = new StringBuilder();
            content.append(header);
            content.append("\n<style type='text/css'>\n");
            content.append(cssStyle);
            content.append("\n </style>\n");
            content.append(chapterStr.substring(headIndex, chapterStr.length()));
            String html = content.toString();
            webView.loadUrl(chapterHtml,html,fontSize);
        } catch (Exception e) {
        }        
    }
	
    
	//通过比较x,y轴来判断中心区域
	private int CalcCenter(float ewidth/*x轴取值*/, float eheight/*y轴取值*/)
	{
		// True only for the middle 40% of the screen in both directions, e.g. on a 1080 px wide
		// screen x must be between 324 and 756.
		float LeastLeftX = screenWidth * 0.3f;
		float	MaxrigthX = screenWidth * 0.7f;
		float LeastHeightY = screenHeight * 0.3f;
		float MaxHeightY=screenHeight * 0.7f;
		if ((ewidth>LeastLeftX && ewidth <MaxrigthX) && (eheight > LeastHeightY && eheight < MaxHeightY))
		{
			return 1;	
		}else {
			return 0;
		}		

	}
	
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to the gesture detector first and is then dispatched normally, so the
		// web view still gets taps and selection touches.
		gd.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Both directions reload a whole chapter; on return, message 3 picks the page from
	 * loadHtmlState.
	 */
	private void changePage(int num){
		if (num==NEXT_PAGE&&curChapterIndex<chapterSize) {
			curWebView.clearView();
			// curChapterIndex is the 1-based number of the current chapter, which is also the
			// 0-based index of the next one.
			String nextHtml = chapters.get(curChapterIndex++).getChapterSrc();
			loadUrl(curWebView,nextHtml,fontSize,curChapterIndex);
		}else if (num==PRE_PAGE&&curChapterIndex-2>=0) {
			// Going back subtracts 2 and the ++ below adds 1, so chapter 3 becomes chapter 2;
			// state 2 lands on its last page.
			curChapterIndex = curChapterIndex-2;
			curWebView.clearView();
			loadHtmlState = 2;
			String preHtml = chapters.get(curChapterIndex++).getChapterSrc();
			loadUrl(curWebView,preHtml,fontSize,curChapterIndex);
		}
	}
	/**
     * 初始化断章进度条
     */
    private void initProgressBar(){
    	// Shows chapter-by-chapter counting progress in place of the page slider while pagination
    	// runs.
    	pb_read_progress.setVisibility(View.VISIBLE);
    	sb_read_progress.setVisibility(View.GONE);
        pb_read_progress.setMax(chapterSize);
        pb_read_progress.setProgress(0);
        sb_read_progress.setProgress(0);
    }
    
    
    /**
     * Switches the progress panel to the page slider once every chapter has a count.
     */
    private void cutPageComplete(){
			int pageNum = getCurPageNum();
			tv_bookPageNum.setText(String.valueOf(pageNum));//设置页码
			pb_read_progress.setVisibility(View.GONE);
			sb_read_progress.setVisibility(View.VISIBLE);
			sb_read_progress.setMax(totalPage);
			sb_read_progress.setProgress(getCurPageNum());
			tv_page_progress.setText("Page  " + pageNum+"/"+totalPage);
    }
    
	/**
	 * Requires a parsed book with chapters; clears any earlier result and pending steps so two
	 * passes never run together.
	 */
	private void startCutPage(){
		if (chapterSize>0&&thirdBook!=null&&thirdKernel!=null) {
			initProgressBar();
			cutCurIndex=0;		
	        chapterPages.clear();
	        totalPage = 0;
	        tv_bookPageNum.setText("");
	        cutPageHandler.removeCallbacks(cutRunnable);
	        cutPageHandler.removeMessages(0);
	        cutPageHandler.post(cutRunnable);	
		}

	}
	
    /**
     * Loads one chapter into the measuring view; its count comes back to cutPageHandler as message
     * 0, which starts the next step.
     */
    private Runnable cutRunnable = new Runnable() {
        @Override
        public void run() {
      	  BookChapter chapter = chapters.get(cutCurIndex++);
      	  countLoadUrl(pageWebView,chapter.getChapterSrc(),fontSize,cutCurIndex);
          }
       };
    
    /**
     * Each message 0 carries one chapter's page count in arg1, so counts arrive in chapter order,
     * one after another.
     */
    private Handler cutPageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (chapterPages!=null) {
                switch (msg.what) {
                case 0:
                	// While chapters remain, the next one is measured 100 ms later, giving the UI
                	// thread room between loads.
                	if(cutCurIndex<chapterSize){
                		totalPage+=msg.arg1;
                        Log.d(TAG,(cutCurIndex-1)+"章节"+"   totalPage==" + totalPage);
                        cutPageHandler.postDelayed(cutRunnable, 100);                  		
                	}else if (cutCurIndex==chapterSize) {
                		totalPage+=msg.arg1;
                        Log.d(TAG, "compute  pages over  totalPage==" + totalPage);  
                	}
                    pb_read_progress.setProgress(cutCurIndex);
                	// Appending in arrival order keeps chapterPages.get(i) aligned with
                	// chapters.get(i).
                	chapterPages.add(msg.arg1);	
                	if (chapterPages.size()==chapterSize) {
                		cutPageComplete();
                	}           
                    break;
                default:
                    break;
                }    
            } 
        }
    };
    
    
	@Override
	protected void onNewIntent(Intent intent) {
		// Flag 0 opens a chapter at its start; flag 1 opens a chapter and, through loadHtmlState
		// 1, moves to the page of the given paragraph. The dialog is closed by message 3.
		int flag = intent.getIntExtra("flag",-1);
		if(flag==0){
			curChapterIndex = intent.getIntExtra("item",0);
			curParaIndex = 1;
			curPage = 1;
			waitingDialog.show(); 
			loadChapter();
		}else if (flag==1) {
			curChapterIndex = intent.getIntExtra("chapter",0);
			loadHtmlState = 1;
			curParaIndex = intent.getIntExtra("paragraph",1);
			waitingDialog.show();
			loadChapter();
		}	
	}
	@Override
	protected void onPause() {
		super.onPause();
	    // Nothing is saved before the book has parsed, since thirdBook is still null.
	    curWebView.removeSelectionDragLayer();
	    if (thirdBook == null) return;
	    saveReadStatus();
	    saveChapterPage();
	    appContext.setBookName(thirdBook.bookName);
	}
	

	/**
	 * Drops the book from the shared AppContext so other screens no longer see a third-party EPUB
	 * as open.
	 */
	private void clearData(){
		if (chapterPages!=null) {
			chapterPages.clear();
			chapterPages = null;
		}
		appContext.thirdBook = null;
		appContext.isThirdEpub = false;
		System.gc();
	}
	
	
	@Override
	protected void onDestroy() {
		// Pending page-count steps are removed after the measuring view is destroyed, so no later
		// step runs against it.
		super.onDestroy();	

		if (Tepub_db!=null) {
			Tepub_db.close();
			Tepub_db = null;
		}
		mLayout.removeAllViews();
		curWebView.removeAllViews();
		curWebView.destroy();
		curWebView = null;
		
        ((LinearLayout)findViewById(R.id.pagecount_layout)).removeAllViews();
        pageWebView.removeAllViews();
        pageWebView.destroy();
        pageWebView = null; 
        //remove handler
		cutPageHandler.removeCallbacks(cutRunnable);
		cutPageHandler.removeMessages(0);
		if (thirdKernel != null) {
			thirdKernel.closeOpeningBook();
		}
        
		clearData();
		if (bitmap!=null&&!bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		System.gc();
	}


/**
 * Turns gestures into reader actions: a center tap toggles the menu, a long press starts selection
 * and a horizontal fling turns pages.
 */
private class PagerListener implements GestureDetector.OnGestureListener {
		
		@Override
		public boolean onDown(MotionEvent arg0) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) { // 用户(轻触触摸屏，尚未松开或拖动)一次单击up时触发
	    	Log.d(TAG, "onSingleTapUp ");
		     float x = e.getX();
		     float y = e.getY();
	    	// Taps outside the center region return false and leave the event to other handlers.
	    	if (CalcCenter(x,y)==1) {
	    		if (menu_open_or_not) {
					progress_seekbar_layout.setVisibility(View.GONE);
					light_seekbar_layout.setVisibility(View.GONE);
	    			menu_relative.setVisibility(View.GONE);
	    			menu_open_or_not = false;
				}else {
					progress_seekbar_layout.setVisibility(View.GONE);
					light_seekbar_layout.setVisibility(View.GONE);
	    			menu_relative.setVisibility(View.VISIBLE);
	    			menu_open_or_not = true;
				}
				return true;
			}
			return false;
		}
			
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// The menu is closed first so selection starts on a clear page.
			if(menu_open_or_not){
				progress_seekbar_layout.setVisibility(View.GONE);
				light_seekbar_layout.setVisibility(View.GONE);
    			menu_relative.setVisibility(View.GONE);
    			menu_open_or_not = false;
			}
		    curWebView.onLongClick(curWebView);
		    Log.e(TAG, "readActivityOnLongClick");
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {	
			// While the menu is open a fling only closes it, unless a slider is being dragged, and
			// never turns a page.
			if (menu_open_or_not) {
				if (!sb_read_progress.isPressed()&&!light_seekBar.isPressed()) {
					menu_relative.setVisibility(View.GONE);
					light_seekbar_layout.setVisibility(View.GONE);
					progress_seekbar_layout.setVisibility(View.GONE);
					menu_open_or_not = false;
				}
				return true;
			}else {
				// Flings are ignored during text selection so dragging a selection doesn't turn
				// the page.
				curChapterPage = curWebView.getTotalPage();
				boolean isStartSelected = curWebView.getIsSelectionTouch();
				if (isStartSelected) {
					return false;
				}else {
			    if (e1.getX() - e2.getX() > verticalMinDistance&& Math.abs(velocityX) > minVelocity) { // Fling left 向左滑动
			    	// The last page is the final page of the final chapter; a swipe there only
			    	// shows a message.
			    	if (curPage >= curChapterPage && curChapterIndex == chapterSize) {
			    		UIHelper.showFriendlyMsg(context, "已经是最后一页了");
			    		return true;
					}
					
					curPage += 1;
			    	if (curTurnPageStyle!=0) {
			    		convertViewToBitmap(parentView);		
					}
					// Moving past the chapter's last page loads the next chapter at page 1.
					if (curPage>curChapterPage&&curChapterIndex<chapterSize) {
						curPage = 1;
				    	changePage(NEXT_PAGE);
					}else {
			    		isAddedBookMark();
					}

			    	
				    // With an animation the old-page snapshot is laid over the view and animated
				    // out while the listener scrolls underneath; without one the view just
				    // scrolls.
				    if (curTurnPageStyle!=0) {
						if(turnPageView.getVisibility() == View.GONE){
				    		turnPageView.setImageBitmap(bitmap);
				    		turnPageView.setVisibility(View.VISIBLE);
				    	}
						turnPageView.startAnimation(leftOutAnimation);
					}else {
			    		curWebView.scrollTo((curPage - 1) * screenWidth, 0);
					}
			    	if (chapterPages.size()==chapterSize) {
				    	tv_bookPageNum.setText(String.valueOf(getCurPageNum()));//设置页码
					} 	
				} else if ((e2.getX() - e1.getX() > verticalMinDistance&& Math.abs(velocityX) > minVelocity)) { // Fling right 向右滑动
			            // The first page is page 1 of chapter 1.
			            if (curPage<=1&&curChapterIndex<=1) {
			            	UIHelper.showFriendlyMsg(context, "已经是第一页");
			            	return true;
						}
			            
			            curPage-=1;
				    	if (curTurnPageStyle!=0) {
							convertViewToBitmap(parentView);

						}
						// Going before page 1 loads the previous chapter; returning here skips the
						// page-number update, which message 3 does after the load.
						if (curPage<=0&&curChapterIndex<=chapterSize) {
							changePage(PRE_PAGE);
							if (curTurnPageStyle!=0) {
					    		if(turnPageView.getVisibility() == View.GONE){
					    			turnPageView.setImageBitmap(bitmap);
						    		turnPageView.setVisibility(View.VISIBLE);
						    	}
								turnPageView.startAnimation(rightOutAnimation);
							}
							return true;
						}else{
				    		isAddedBookMark();
				    		if (curTurnPageStyle!=0) {
					    		if(turnPageView.getVisibility() == View.GONE){
					    			turnPageView.setImageBitmap(bitmap);
						    		turnPageView.setVisibility(View.VISIBLE);
						    	}
								// The backward animation listener doesn't scroll, so the scroll
								// follows right after the snapshot starts leaving.
								turnPageView.startAnimation(rightOutAnimation);
					    		curWebView.scrollTo((curPage - 1) * screenWidth, 0);
							}else {
								 curWebView.scrollTo((curPage - 1) * screenWidth, 0);
							}
						
				    	}
				       
				    	if (chapterPages.size()==chapterSize) {
				    		tv_bookPageNum.setText(String.valueOf(getCurPageNum()));//设置页码
						}				          
			    }
			   }
			}
			return false;
		}
     }


}
