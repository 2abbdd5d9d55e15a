/*
 * Shows the logged-in user's synced favorite books in a grid. It fetches them page by page through
 * UserFavoritesTask and mirrors each page into the local "usersync" table. Loading is driven by
 * loadingHandler: a LOADALL message fetches the first page of up to 18 items. Each page that still
 * leaves the list short of the server total posts LOADMORE for the next page. bookState_list holds
 * every fetched state, and checkBookState derives the filtered views by matching it against the
 * local "download" table. refresh_flag records which view the grid shows, so item clicks, the sync
 * button and restarts all act on that same list.
 */
package com.velrerex.reader.activities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.velrerex.reader.R;
import com.velrerex.reader.adapter.SyncAdapter;
import com.velrerex.reader.app.AppException;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookState;
import com.velrerex.reader.bean.BookStateList;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.reader.database.BookProviderMetaData;
import com.velrerex.reader.tasks.TaskBase;
import com.velrerex.reader.tasks.UserFavoritesTask;
import com.velrerex.reader.ui.MyGridView;
import com.velrerex.reader.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SyncActivity extends BaseActivity {

	private View view_userSync_title=null;
	/**返回*/
	private ImageButton btn_sync_back;
	/**选择图书状态*/
	private Button btn_show_pop;
	/**数据库*/
	private SQLiteDatabase db;
	/**下拉图标*/
	private ImageView  im_down_drop;
	/**滚动加载总个数*/
	private long totalSyncNum=0;
	private long loadedCount=0;
	/**同步到的所有书籍*/
	private List<BookState> bookState_list=new ArrayList<BookState>();
	/**未下载的书籍*/
	private List<BookState> undownloadList;
	/**保存已下载的书籍*/
	private List<BookState> downloadedList = new ArrayList<BookState>();
	/**适配器*/
	private SyncAdapter syncAdapter;
	/**刷新标记*/
	private int refresh_flag=0;
	/**
	 * When true, reaching the server total on a later page shows the success message and stops the
	 * spinner; when false, that page only resets the flag to true.
	 */
	private boolean showSuccess=true;
	
	/**
	 * Message codes dispatched by loadingHandler: LOADALL fetches from the first item, LOADMORE
	 * fetches the page after the items already loaded.
	 */
	private static final int LOADALL=0;
	private static final int LOADMORE=1;
	
	/**表格*/
	private MyGridView grid_view;
	/**同步按钮*/
	private ImageButton btn_sync_sync=null;
	/**旋转动画*/
	private Animation anim=null;
	private boolean isLoaded=false;
	/**getAllSyncData的返回值*/
	boolean syncBusy=false;
	/**pop视图*/
	private PopupWindow pop=null;

	
	/**
	 * Created with no looper argument while the activity is constructed, so it is bound to the
	 * main looper. Posted loads therefore run on the UI thread after the current callback or
	 * lifecycle method returns.
	 */
	private Handler loadingHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADALL:
				getAllSyncData();
				break;
			case LOADMORE:
				loadMoreSyncData();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync);

		initView();
		initListener();
		// When logged out nothing is fetched; the grid stays empty until onNewIntent, onRestart or
		// the sync button starts a load.
		if (appContext.isLogin) {
			initData();
		}
	}
	
	/**
	 * 发送消息加载全部数据
	 */
	private void LoadAllSyncData(){
		// Queued instead of calling getAllSyncData directly, so the first request starts only
		// after onCreate has finished.
		Message msg=new Message();
		msg.what=LOADALL;
		loadingHandler.sendMessage(msg);
	}
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		LoadAllSyncData();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Besides emptying the three lists, the adapter's receiver is unregistered; it is
		// registered each time checkBookState or a first page creates the adapter.
		if (bookState_list!=null) {
			bookState_list.clear();
		}
		if (undownloadList!=null) {
			undownloadList.clear();
		}
		if (downloadedList!=null) {
			downloadedList.clear();
		}
		if (syncAdapter!=null) {
			syncAdapter.setUnregisterReceiver();
			syncAdapter=null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once logged out, the in-memory list is emptied and every usersync row is deleted (a null
		// where clause matches all rows, for every account).
		if (!appContext.isLogin){
			if (!bookState_list.isEmpty()) {
				bookState_list.clear();
				if (syncAdapter!=null) {
					syncAdapter.notifyDataSetChanged();
				}
			}
			db.delete("usersync", null, null);
		}
	}
	

	
	@Override
	protected void onPause() {
		super.onPause();

	}
	

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// The two extras are checked independently, so an intent carrying both LOGIN and refresh
    	// set to true triggers two full loads.
    	if (intent.getBooleanExtra("LOGIN", false)) {
    		if (appContext.isLogin) {
    			initData();
			}
		}
    	if (intent.getBooleanExtra("refresh", false)) {
			if (appContext.isLogin) {
				initData();
			}
		}
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		// Mode 0 reloads everything from the server; modes 1 and 2 only rebuild the filtered list
		// from memory against the download table, whose rows may have changed while the activity
		// was stopped.
		if (refresh_flag==0) {
			if (appContext.isLogin) {
				initData();
			}
		}
		else if(refresh_flag==1){
			checkBookState(1);
		}
		else if (refresh_flag==2) {
			checkBookState(2);
		}
	}
	
	
	/** 初始化监听器*/
	private void initListener() {

		btn_sync_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn_show_pop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPop(v);
			}
		});
		
		grid_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 当前显示的列表
				List<BookState> shownList=bookState_list;
				// The position must index the same list the adapter currently shows, which
				// refresh_flag selects.
				if (refresh_flag==1) {
					shownList=undownloadList;
				}
				else if (refresh_flag==2) {
					shownList=downloadedList;
				}
				Book book=shownList.get(position).getBook();
				String sql = "select bookId,isDownload from download where bookId=?";
				Cursor cursor = db.rawQuery(sql, new String[]{
						String.valueOf(book.getBookId()) });
				
				// With a download row: DOWNLOADED opens the reader, DOWNLOADING shows a wait
				// message, any other state opens the detail page. With no row the detail page
				// opens.
				if (cursor.getCount()!=0) {
					cursor.moveToFirst();
					// isDownload is read as text and parsed, so a non-numeric value throws
					// NumberFormatException.
					int isDownload = Integer.parseInt(cursor.getString(1));
					if (isDownload==SyncAdapter.DOWNLOADED) {
						Intent intent = new Intent(context,
								EpubReadActivity.class);
						intent.putExtra("book", book);
						intent.putExtra("isPreview", false);
						startActivity(intent);
					}else if (isDownload==SyncAdapter.DOWNLOADING) {
						UIHelper.showFriendlyMsg(context, "\u56fe\u4e66\u4e0b\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019");
					}else {
						Intent intent = new Intent(context,
								BookDetailActivity2.class);
						// Chooses the book by refresh_flag, the same rule used for shownList
						// above.
						if (refresh_flag==0) {
							intent.putExtra("book",bookState_list.get(position).getBook());
						}
						else if (refresh_flag==1) {
							intent.putExtra("book",undownloadList.get(position).getBook());
						}
						else if (refresh_flag==2) {
							intent.putExtra("book",downloadedList.get(position).getBook());
						}
						startActivity(intent);
					}
					
				}else {
					Intent intent = new Intent(context,
							BookDetailActivity2.class);
					if (refresh_flag==0) {
						intent.putExtra("book",bookState_list.get(position).getBook());
					}
					else if (refresh_flag==1) {
						intent.putExtra("book",undownloadList.get(position).getBook());
					}
					else if (refresh_flag==2) {
						intent.putExtra("book",downloadedList.get(position).getBook());
					}
					startActivity(intent);
				}
				
				
				// Runs after every branch, so the cursor is closed whichever screen was started.
				if (!cursor.isClosed()) {
					cursor.close();
				}

			}
		});
		
		btn_sync_sync.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (appContext.isLogin) {
					// When logged in, the button repeats the action for the current view, the same
					// mapping onRestart uses.
					if (refresh_flag==0) {
						initData();
					}
					else if(refresh_flag==1){
						checkBookState(1);
					}
					else if (refresh_flag==2) {
						checkBookState(2);
					}
				}
				else {
					// Logged out: the grid is emptied before redirecting, so no earlier user's
					// books stay visible.
					bookState_list.clear();
					if (syncAdapter!=null) {
						syncAdapter.notifyDataSetChanged();
					}
					UIHelper.showFriendlyMsg(context, "\u8bf7\u60a8\u5148\u767b\u5f55!");
					skipToLogin();
				}
				
			}
		});
	}
	

	/** 初始化视图*/
	private void initView() {
		// One writable database is opened here and shared by every query in this activity and by
		// each SyncAdapter it creates.
		db = new BookDBHelper(context).getWritableDatabase();
		btn_sync_back = (ImageButton) findViewById(R.id.btn_sync_back);
		btn_show_pop = (Button) findViewById(R.id.btn_syc_show_pop);
		im_down_drop = (ImageView) findViewById(R.id.img_syc_down_drop);
		view_userSync_title=findViewById(R.id.layout_sync_nac);
		grid_view = (MyGridView) findViewById(R.id.sync_grid_view);
		// A linear interpolator keeps the rotation at a constant speed while a sync is in
		// progress; the spinner is stopped with clearAnimation on completion or failure.
		anim = AnimationUtils.loadAnimation(context, R.anim.rotate);  
        LinearInterpolator lir = new LinearInterpolator();   
        anim.setInterpolator(lir);
        btn_sync_sync=(ImageButton)findViewById(R.id.btn_sync_sync);
	}

	/**检查图书状态，并显示*/
	private void checkBookState(int i) {
		// Every download row is read once; modes 1 and 2 walk it with moveToNext, which starts
		// before the first row.
		String sql = "select bookId,isDownload from download";
		Cursor cursor = db.rawQuery(sql, null);

		switch (i) {
		/**全部*/
		case 0:
			// Mode 0 shows bookState_list itself, so later appends appear after
			// notifyDataSetChanged.
			refresh_flag=0;
			if (syncAdapter==null) {
				syncAdapter = new SyncAdapter(this, grid_view,bookState_list,db);
				syncAdapter.setRegisterReceiver();
				grid_view.setAdapter(syncAdapter);
			}
			else {
				syncAdapter.setItems(bookState_list);
				syncAdapter.notifyDataSetChanged();
			}
			break;
			
		/**未下载*/
		case 1:
			refresh_flag=1;
			// templist holds one clone per item at the same index as bookState_list. Any item
			// whose download row is DOWNLOADED is set to null, then removeNullListItem compacts
			// it. Example: [A,B,C] with B downloaded gives [A',null,C'], then [A',C'].
			undownloadList=new ArrayList<BookState>();
			undownloadList.clear();
			List<BookState> templist=new ArrayList<BookState>();
			for (int j = 0; j < bookState_list.size(); j++) {
				try {
					BookState bstate = (BookState)bookState_list.get(j).clone();
					templist.add(bstate);
				} catch (CloneNotSupportedException e1) {
					e1.printStackTrace();
				}
				
			}
			if (cursor.getCount()!=0) {
				while (cursor.moveToNext()) {
					for (int j = 0; j < bookState_list.size(); j++) {
						try {
							BookState state=(BookState)bookState_list.get(j).clone();
							Book book = state.getBook();
							if (cursor.getInt(cursor.getColumnIndex("bookId"))==book.getBookId()) {
								if (cursor.getInt(cursor.getColumnIndex("isDownload"))==SyncAdapter.DOWNLOADED) {//去掉已经下载的
									templist.set(j, null);
								}
							}		
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
						
					}
				}
			}
			// A new adapter is built on the full list, but it is switched to the filtered list
			// right below.
			if (syncAdapter==null) {
				syncAdapter = new SyncAdapter(this, grid_view,bookState_list,db);
				syncAdapter.setRegisterReceiver();
				grid_view.setAdapter(syncAdapter);
			}
			undownloadList=removeNullListItem(templist);
			syncAdapter.setItems(undownloadList);
			syncAdapter.notifyDataSetChanged();
			break;
			
		/**已下载*/	
		case 2:
			refresh_flag=2;
			// The list is rebuilt on each call and ordered by download rows, not by sync order. A
			// bookId present in two DOWNLOADED rows would be added twice.
			downloadedList.clear();
			if (cursor.getCount()!=0) {
				while (cursor.moveToNext()) {
					for (BookState bookState : bookState_list) {
						if (cursor.getInt(cursor.getColumnIndex("bookId"))==bookState.getBook().getBookId()
								&& cursor.getInt(cursor.getColumnIndex("isDownload"))==SyncAdapter.DOWNLOADED) {
							downloadedList.add(bookState);
						}
					}
				}
			}
			if (syncAdapter==null) {
				// Unlike modes 0 and 1, a new adapter here starts on downloadedList directly.
				syncAdapter = new SyncAdapter(this, grid_view,downloadedList,db);
				syncAdapter.setRegisterReceiver();
				grid_view.setAdapter(syncAdapter);
			}
			syncAdapter.setItems(downloadedList);
			syncAdapter.notifyDataSetChanged();
			break;

		default:
			break;
		}
		if (cursor!=null&&!cursor.isClosed()) {
			cursor.close();
		}
		
	}
	
	/**
	 * 保存同步书籍信息
	 * @param list
	 */
	private void saveUserSync(List<BookState> list){
		// Upsert keyed by (bookId, accountId): a matching row gets its reading fields updated,
		// otherwise a new row is inserted. Only the books in the given page are touched.
		if (!list.isEmpty()) {
			for (BookState bookState : list) {
				long bookId = bookState.getBook().getBookId();
				int chapterNo = bookState.getChapterNo();
				int paragraphNo = bookState.getParagraphNo();
				String appSupport= bookState.getAppSupport();
				boolean isBuy = bookState.isBuy();
				String readSchedule= bookState.getReadSchedule();
				String timestamp=bookState.getTimestamp();
				
				String sql = "select bookId,accountId from usersync where bookId=? and accountId=?";
				Cursor cursor = db.rawQuery(sql,new String[] {
						String.valueOf(bookId),
						String.valueOf(appContext.user.accountId) });
				
				
				if (cursor.getCount()!=0) {
					ContentValues values = new ContentValues();
					values.put("chapterNo", chapterNo);
					values.put("paragraphNo", paragraphNo);
					values.put("appSupport", appSupport);
					values.put("isBuy", isBuy);
					values.put("readSchedule", readSchedule);
					values.put("timestamp", timestamp);
					db.update("usersync", values, "bookId=? and accountId=?", new String[] {
							String.valueOf(bookId),
							String.valueOf(appContext.user.accountId) });
				}else {
					ContentValues values = new ContentValues();
					values.put("bookId", bookId);
					values.put("accountId", Long.valueOf(appContext.user.accountId));
					values.put("chapterNo", chapterNo);
					values.put("paragraphNo", paragraphNo);
					values.put("appSupport", appSupport);
					values.put("isBuy", isBuy);
					values.put("readSchedule", readSchedule);
					values.put("timestamp", timestamp);
					db.insert("usersync", null, values);
				}
				
				if (!cursor.isClosed()) {
					cursor.close();
				}

			}
		}
		
	}
	
	/**
	 * 显示pop
	 */
	public void showPop(View v) {

		// The list view and its click listener are built on each call, while the PopupWindow below
		// is only created on the first call.
		ListView pop_lv = (ListView) View.inflate(context, R.layout.pop_sync,
				null);
		List<String> list = new ArrayList<String>();
		list.add("\u5168\u90e8\u56fe\u4e66");
		list.add("\u672a\u4e0b\u8f7d");
		list.add("\u5df2\u4e0b\u8f7d");

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				R.layout.pop_sync_item, R.id.tv_pop_sync_item, list);
		pop_lv.setAdapter(adapter);

		pop_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tapped position maps directly to the checkBookState mode: 0 all books, 1 not
				// downloaded, 2 downloaded. The button shows that item's label.
				switch (position) {
				case 0:
					Log.i(TAG, "\u5168\u90e8\u56fe\u4e66");
					btn_show_pop.setText("\u5168\u90e8\u56fe\u4e66");
					checkBookState(0);
					break;
				case 1:
					Log.i(TAG, "\u672a\u4e0b\u8f7d");
					btn_show_pop.setText("\u672a\u4e0b\u8f7d");
					checkBookState(1);
					break;
				case 2:
					Log.i(TAG, "\u5df2\u4e0b\u8f7d");
					btn_show_pop.setText("\u5df2\u4e0b\u8f7d");
					checkBookState(2);
					break;
				default:
					break;
				}
				if (pop != null && pop.isShowing()) {
					pop.dismiss();
					im_down_drop.setBackgroundResource(R.drawable.ic_down_drop);
				}
			}
		});
		// A focusable popup with outside touch enabled and a non-null background can be closed by
		// tapping outside it. The dismiss listener then restores the down arrow.
		if (pop == null) {
			pop = new PopupWindow(pop_lv, UIHelper.getScreenWidth(context),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			pop.setFocusable(true);
			pop.setOutsideTouchable(true);
			pop.setBackgroundDrawable(new BitmapDrawable(getResources()));
			pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					im_down_drop.setBackgroundResource(R.drawable.ic_down_drop);
				}
			});
		}
		// 获取状态栏高度
		Rect frame = new Rect();
		// The visible frame's top is the status bar height. Adding it to the title bar's bottom
		// places the popup just under the title in screen coordinates. Example: status bar 50 and
		// title bottom 96 give y = 146.
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int state_height = frame.top;
		Log.i(TAG, "\u72b6\u6001\u680f\u9ad8\u5ea6===" + state_height);
		// 弹出位置=标题栏底部+状态栏高度
		int y = view_userSync_title.getBottom() + state_height;
		// 弹出窗口
		pop.showAtLocation(v, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y);
		// The arrow icon flips up while the popup is open; both dismissal paths set it back.
		im_down_drop.setBackgroundResource(R.drawable.ic_down_up);
	}
	
	/**开始旋转*/
	private void startAnim(){
		if (anim!=null) {
			btn_sync_sync.startAnimation(anim);
		}
	}
	
	/**
	 * 获取所有同步数据
	 */
	private boolean getAllSyncData(){
		// The spinner starts before the request and is cleared on failure or once every item has
		// been loaded.
		startAnim();
		HashMap<String, Object> params=new HashMap<String, Object>();
		params.put("accountId", appContext.user.accountId);
		// start is a 1-based item position; each page asks for at most 18 items.
		params.put("start", 1);
		params.put("maximumSize",18L);
		params.put("deviceToken", appContext.getDeviceToken());
		params.put("deviceType", 3);
		
		TaskBase<BookStateList> taskBase=new UserFavoritesTask(context, new TaskBase.RequestCallBack<BookStateList>() {

			@Override
			public void startRequest() {
			}

			@Override
			public void requestFailed(Exception e) {
				btn_sync_sync.clearAnimation();
				if (e instanceof AppException) {
					new AppException.AppExceptionHander().handleMessage(context,(AppException)e,1);
				} else {
					UIHelper.showFriendlyMsg(context,getString(R.string.socket_exception_error));
				}
			}

			@Override
			public void successRequest(BookStateList result) {
				// A non-empty first page replaces the whole list and records the server total.
				// Example with total 40: 18 items loaded, LOADMORE fetches from 19, then from 37,
				// and stops at 40.
				List<BookState> states=result.getList();
				if (!states.isEmpty()) {
					totalSyncNum=result.getTotal();
					bookState_list.clear();
					bookState_list.addAll(states);
					loadedCount=bookState_list.size();
					if (syncAdapter==null) {
						syncAdapter=new SyncAdapter(SyncActivity.this, grid_view, bookState_list,db);
						syncAdapter.setRegisterReceiver();
						grid_view.setAdapter(syncAdapter);
					}
					else {
						syncAdapter.setItems(bookState_list);
						syncAdapter.notifyDataSetChanged();
					}
					if (bookState_list.size()>=totalSyncNum) {
						btn_sync_sync.clearAnimation();
						UIHelper.showFriendlyMsg(context, "\u540c\u6b65\u6210\u529f\uff01");
					}
					else {
						Message msg=new Message();
						msg.what=LOADMORE;
						loadingHandler.sendMessage(msg);
					}
					// Only this page is written to usersync; later pages are saved by
					// loadMoreSyncData.
					saveUserSync(states);
				}
				else {
					// An empty first page clears the grid and deletes every usersync row.
					syncBusy=false;
					UIHelper.showFriendlyMsg(context, "\u4f60\u6ca1\u6709\u6536\u85cf\u56fe\u4e66\uff01");
					if (!bookState_list.isEmpty()) {
						bookState_list.clear();
						if (syncAdapter!=null) {
							syncAdapter.notifyDataSetChanged();
						}
					}
					db.delete("usersync", null, null);
				}
				
				// Runs for both outcomes, so the current filtered view is rebuilt from the new
				// list and the grid keeps showing the mode the user chose.
				checkBookState(refresh_flag);
			}

		},params);
		taskBase.request();
		return syncBusy;
	}

	/**
	 * 加载更多同步数据
	 */
	private void loadMoreSyncData() {
		// Guard for a LOADMORE that arrives after the total has already been reached: it only
		// stops the spinner.
		if (bookState_list.size() >= totalSyncNum) {
			btn_sync_sync.clearAnimation();
		} else {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("accountId", appContext.user.accountId);
			// The next page starts right after the loaded items; with 18 loaded, start is 19.
			params.put("start", bookState_list.size() + 1);
			params.put("maximumSize", 18L);
			params.put("deviceToken", appContext.getDeviceToken());
			params.put("deviceType", 3);
			TaskBase<BookStateList> taskBase = new UserFavoritesTask(context,
					new TaskBase.RequestCallBack<BookStateList>() {

						@Override
						public void startRequest() {
						}

						@Override
						public void requestFailed(Exception e) {
							btn_sync_sync.clearAnimation();
							if (e instanceof AppException) {
								new AppException.AppExceptionHander().handleMessage(context,
										(AppException) e,
										1);
							} else {
								UIHelper.showFriendlyMsg(context,
										getString(R.string.socket_exception_error));
							}
						}

						@Override
						public void successRequest(BookStateList result) {
							List<BookState> states = result.getList();
							// Pages are appended in arrival order. Handler messages are processed
							// one at a time, and each page is requested only after the previous
							// one succeeded.
							bookState_list.addAll(states);
							loadedCount = bookState_list.size();
							// Relies on the adapter created when the first page arrived, since
							// LOADMORE is only posted after that page.
							syncAdapter.setItems(bookState_list);
							syncAdapter.notifyDataSetChanged();
							if (bookState_list.size() >= totalSyncNum) {
								if(showSuccess){
									UIHelper.showFriendlyMsg(context, "\u540c\u6b65\u6210\u529f\uff01");
									btn_sync_sync.clearAnimation();
								}
								else {
									showSuccess=true;
								}
							} else {
								Message msg = new Message();
								msg.what = LOADMORE;
								loadingHandler.sendMessage(msg);
							}
							saveUserSync(states);
						}
					}, params);
			taskBase.request();
		}
	}
	
	/**
	 * 去除list里面的null
	 * @param templist
	 * @return
	 */
	private List<BookState> removeNullListItem(List<BookState> templist){
		// Keeps the relative order of the non-null items, so the filtered view follows the sync
		// order.
		List<BookState> result=new ArrayList<BookState>();
		for (int i = 0; i < templist.size(); i++) {
			if (templist.get(i)!=null) {
				result.add(templist.get(i));
			}
		}
		return result;
	}
	
	private void skipToLogin() {
		Intent intent = new Intent(context, LoginActivity.class);
		// LOGINTYPE 1 is passed to the login screen.
		intent.putExtra("LOGINTYPE", 1);
		startActivity(intent);
	}
	
	/**
	 * Looks up the book's row through the download content provider. If one exists, it refreshes
	 * that row's Chinese and English titles and thumbnail URL from the synced Book.
	 */
	private void syncReadSchedule(BookState bookState){
		
      //需要同步的图书
		Book book= bookState.getBook();        
		bookState.getBook().getBookId();		
		ContentResolver cr = context.getContentResolver();

		Uri uri = BookProviderMetaData.DownLoadTableMetaData.CONTENT_URI;

		ContentValues cv = new ContentValues();
		cv.put("bookId", book.getBookId() );

		String[] projection = new String[] { "bookId" };

		String selection = "bookId=?";
		String[] selectionArgs = new String[] { String.valueOf(book.getBookId()) };
		String sortOrder = null;

		Cursor c = cr.query(uri, projection, selection, selectionArgs,
				sortOrder); // 查询记录

		// Only exactly one matching row is updated; zero or several rows leave the table
		// unchanged.
		if (c.getCount() == 1) {
			ContentValues values = new ContentValues();

			values.put("zhname", book.getTitle());
			values.put("enname", book.getEnglishTitle());
			values.put("bookThumbnailUrl",book.getBookThumbnailUrl());
			

			// The update uses a URI with the book id appended, plus the same bookId selection used
			// for the query.
			Uri updateUri = Uri.withAppendedPath(uri, String.valueOf(book.getBookId()));
			cr.update(updateUri, values, selection,selectionArgs);
			
		}
	}
	
}
