/*
 * Shows the books of the category passed in the launch intent in a grid, 18 at a time, and lets
 * the user search within that category through a popup input box. onCreate reads the category,
 * wires the views and listeners, then requests the first page. A tap on the footer requests the
 * next page of whichever list is showing, chosen by gwState. Category paging and search paging
 * share the one gw_items list and adapter, so a new search replaces the grid contents and later
 * footer taps page through the search results. The footer's three views act as a state display:
 * the image means more pages exist, the progress bar means a page is loading, and the text means
 * everything is loaded.
 */
package com.velrerex.reader.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.adapter.CategoriesSubAdapter;
import com.velrerex.reader.app.AppException;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookCategory;
import com.velrerex.reader.bean.BookList;
import com.velrerex.reader.download.TextUtils;
import com.velrerex.reader.tasks.BookListTask;
import com.velrerex.reader.tasks.TaskBase;
import com.velrerex.reader.ui.MyGridView;
import com.velrerex.reader.utils.UIHelper;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CategoryActivity2 extends BaseActivity {

	private ImageView btnBack = null;// 返回按钮
	private ImageView btnOpenSearch = null;// 打开搜索按钮
	private ImageView btnSearch = null;// 执行搜索
	private TextView tvSearchResult = null;//搜索结果显示
	private TextView tvCatagoryName = null;//分类名称
	private MyGridView gv = null;
	/**
	 * Backing list shared by the adapter and the item click handler. A first page clears and
	 * refills it, and load-more appends to it, so a grid position is always the index of the same
	 * book here.
	 */
	private List<Book> gw_items = new ArrayList<Book>();

	private EditText actvSearch = null;// 搜索框

	// 适配器
	private CategoriesSubAdapter lvSubAdapter = null;
	// 搜索标签
	private String searchKey = null;
	
	//标识当前显示搜索结果还是分类结果
	private int gwState = 0;// gridview的显示状态
	/**
	 * INIT selects category paging and SEARSH selects search paging. gwState becomes SEARSH after
	 * the first successful search, and no shown code sets it back to INIT.
	 */
	private static final int INIT = 0;
	private static final int SEARSH = 1;

	// 记录搜索结果的总记录数
	private long searchTotalNum = 0;
	// 分类下书籍总数
	private long cateTotalNum = 0;
	/**
	 * Read from the "category" intent extra. Its id scopes every request, searches included, and
	 * its name fills the title bar, so the extra must be present before initViews runs.
	 */
	private BookCategory catagory = null;
	// 布局中的footer
	private ImageView footer_img;
	private ProgressBar footer_pb;
	private TextView footer_tv;
	/**
	 * Clickable footer container. A tap loads the next page unless footer_pb is visible.
	 */
	private FrameLayout fl_footer;

	// 加载对话框
	private Dialog waitingDialog = null;
	private View back_layout;//标题布局
	private View search_layout;//搜索布局
	private boolean search_open = false;//searsh_layout是否打开
	private PopupWindow searchPop = null;//打开搜索输入框的pop对象

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_catagory2);
		catagory = (BookCategory) getIntent().getSerializableExtra("category");
		initViews();
		getBookList();
	}

	// 按钮点击监听器
	private View.OnClickListener btn_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.default_back:
				finish();
				break;
				//根据显示状态加载更多分类图书或更多搜索图书
			case R.id.layout_loadmore_layout:
				// A visible progress bar means a page request is in flight, so a second tap is
				// ignored. Without this check the same start offset would be requested twice and
				// duplicate books appended.
				if (footer_pb.getVisibility() == View.VISIBLE)//正在加载
					break;
				if(gwState == INIT){
					loadMoreCateBook();
				}else if (gwState == SEARSH){
					loadMoreSearchBook();
				}
				break;
			case R.id.btn_search:
				searchBook();
				break;
			case R.id.someview:
				// Hides the no-results hint before the search popup is reopened.
				if (tvSearchResult.getVisibility() == View.VISIBLE){
					tvSearchResult.setVisibility(View.GONE);
				}
				showPop(v);
				break;
			default:
				break;
			}
		}

	};
	
	/**
	 * 输入框的弹出框显示
	 */
	public void showPop(View anchor_view) {
		
		// Inflates a fresh layout and PopupWindow on each open and rebinds btnSearch and
		// actvSearch, so searchBook reads the text box of the popup currently showing.
		View v = CategoryActivity2.this.getLayoutInflater().inflate(
				R.layout.layout_search, null);
		btnSearch = (ImageView) v.findViewById(R.id.btn_search);
		actvSearch = (EditText) v.findViewById(R.id.et_content);
		btnSearch.setOnClickListener(btn_listener);
		searchPop = new PopupWindow(v, LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		searchPop.setFocusable(true);
		searchPop.setOutsideTouchable(true);
		// A background drawable is set so that outside touches and the back key can dismiss this
		// focusable popup; on older platform versions it is not dismissed without one.
		searchPop.setBackgroundDrawable(new BitmapDrawable());
		
		//获取状态栏高度
		Rect frame = new Rect();
	    // frame.top of the visible display frame is the status bar height, for example 50 px.
	    // Passing it as the y offset with Gravity.TOP places the popup just below the status bar
	    // instead of under it.
	    getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
	    int state_height = frame.top;
		searchPop.showAtLocation(anchor_view, Gravity.TOP, 0, state_height);
	}

	// 初始化控件
	private void initViews() {
		footer_img = (ImageView) findViewById(R.id.layout_loadmore_img);// 布局中的footer
		footer_pb = (ProgressBar) findViewById(R.id.layout_loadmore_prog);// 布局中的footer
		footer_tv = (TextView) findViewById(R.id.layout_loadmore_tv);// 布局中的footer
		fl_footer = (FrameLayout) findViewById(R.id.layout_loadmore_layout);// 布局中的footer
		search_layout = findViewById(R.id.flayout_search);
		btnOpenSearch = (ImageView) findViewById(R.id.someview);
		btnBack = (ImageView)findViewById(R.id.default_back);
		btnOpenSearch.setImageResource(R.drawable.search);
		btnOpenSearch.setVisibility(View.VISIBLE);
		btnBack.setImageResource(R.drawable.btn_back);
		btnBack.setVisibility(View.VISIBLE);
		tvSearchResult = (TextView) findViewById(R.id.tv_search_tips2);//搜索结果提示
		gv = (MyGridView) findViewById(R.id.gv_sub_categoty);
		tvCatagoryName = (TextView) findViewById(R.id.title_content);//标题栏
		gv.setOnItemClickListener(itemClickListener);

		fl_footer.setOnClickListener(btn_listener);
		btnOpenSearch.setOnClickListener(btn_listener);
		btnBack.setOnClickListener(btn_listener);

		// Needs catagory to be set already, which is why onCreate reads the extra before calling
		// initViews.
		tvCatagoryName.setText(catagory.getName());

		HashMap<String, String> hm = new HashMap<String, String>();
		hm.put("catagory", catagory.getName());
		// Records an analytics event tagged with the category name.
		MobclickAgent.onEvent(this, "android_event_catagory", hm);

		// context and appContext come from BaseActivity; the same dialog instance is reused for
		// the first category page and for each new search.
		waitingDialog = UIHelper.createLoadingDialog(context, "加载中...");
	}
	
	/**
	 * 跳转到BookDetailActivity2
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int postion,
				long id) {
			Intent intent = new Intent(context, BookDetailActivity2.class);
			// postion indexes gw_items directly, because the adapter was built on this same list.
			intent.putExtra("book", gw_items.get(postion));
			startActivity(intent);
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// When search_open is set, the key restores the title bar, hides the search layout and is
		// consumed; otherwise default key handling applies.
		if (search_open){
			back_layout.setVisibility(View.VISIBLE);
			search_layout.setVisibility(View.GONE);
			search_open = false;
			return true;
		}else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * 加载分类图书数据
	 */
	private void getBookList() {
		// Requests the first category page. start is 1-based and maximumSize asks for 18 books per
		// page. type, deviceType and the device token match the other requests.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("catalogId", this.catagory.getId());
		params.put("type", 0);
		params.put("start", 1);
		params.put("maximumSize", 18L);
		params.put("deviceType", 3);
		params.put("deviceToken", appContext.getDeviceToken());
		new BookListTask(context, new TaskBase.RequestCallBack<BookList>() {

			@Override
			public void startRequest() {
				if (!waitingDialog.isShowing())
					waitingDialog.show();
			}

			@Override
			public void requestFailed(Exception e) {
				if (waitingDialog.isShowing())
					waitingDialog.dismiss();
				if (e instanceof AppException)
					new AppException.AppExceptionHander().handleMessage(context,
							(AppException) e, 0);
				else
					UIHelper.showFriendlyMsg(context,
							getString(R.string.socket_exception_error));
			}

			@Override
			public void successRequest(BookList result) {
				if (waitingDialog.isShowing())
					waitingDialog.dismiss();

				List<Book> cateBookList = result.getBooks();
				// An empty first page only shows a message. cateTotalNum stays 0 and no adapter is
				// created, a case searchBook handles by creating the adapter itself.
				if (cateBookList.isEmpty()) {
					UIHelper.showFriendlyMsg(context, "当前分类还没有书籍!");
				} else {
					cateTotalNum = result.getTotal();
					gw_items.clear();
					gw_items.addAll(cateBookList);
					lvSubAdapter = new CategoriesSubAdapter(context, gw_items);
					gv.setAdapter(lvSubAdapter);
					// Example: with a total of 40 and a first page of 18, 18 < 40, so the image
					// shows that more can be loaded. With a total of 12 and 12 returned, 12 >= 12,
					// so the "all loaded" text shows.
					if (gw_items.size() >= cateTotalNum) {
						footer_img.setVisibility(View.INVISIBLE);
						footer_pb.setVisibility(View.INVISIBLE);
						footer_tv.setVisibility(View.VISIBLE);

					} else {
						footer_img.setVisibility(View.VISIBLE);
						footer_pb.setVisibility(View.INVISIBLE);
						footer_tv.setVisibility(View.INVISIBLE);
					}
				}
			}

		}, params).request();
	}

	/**
	 * 加载更多搜索的图书数据
	 */
	private void loadMoreSearchBook() {
		// When every result counted by searchTotalNum is already listed, no request is sent and
		// the footer switches to the end text.
		if (gw_items.size() >= searchTotalNum) {
			footer_img.setVisibility(View.INVISIBLE);
			footer_pb.setVisibility(View.INVISIBLE);
			footer_tv.setVisibility(View.VISIBLE);
		} else {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("searchKey", searchKey);
			// start is the 1-based index of the next book: with 36 books listed, start is 37.
			params.put("start", gw_items.size()+1);
			params.put("maximumSize", 18L);
			params.put("type", 0);
			params.put("catalogId", catagory.getId());
			params.put("deviceType", 3);
			params.put("deviceToken", appContext.getDeviceToken());
			new BookListTask(context, new TaskBase.RequestCallBack<BookList>() {

				@Override
				public void startRequest() {
					// The progress bar shown here is what the click handler checks to block
					// repeated taps.
					footer_img.setVisibility(View.INVISIBLE);
					footer_tv.setVisibility(View.INVISIBLE);
					footer_pb.setVisibility(View.VISIBLE);
				}

				@Override
				public void requestFailed(Exception e) {
					// On failure the image comes back, so another tap retries the same start.
					footer_img.setVisibility(View.VISIBLE);
					footer_tv.setVisibility(View.INVISIBLE);
					footer_pb.setVisibility(View.INVISIBLE);
					if (e instanceof AppException)
						new AppException.AppExceptionHander().handleMessage(context,
								(AppException) e,
								0);
					else
						UIHelper.showFriendlyMsg(context,
								getString(R.string.socket_exception_error));
				}

				@Override
				public void successRequest(BookList result) {
					List<Book> list = result.getBooks();
					// Appends in place to the list the adapter holds, then notifies it.
					// lvSubAdapter exists here because a successful search creates it before
					// gwState turns SEARSH.
					gw_items.addAll(list);
					lvSubAdapter.notifyDataSetChanged();

					if (gw_items.size() >= searchTotalNum) {
						footer_img.setVisibility(View.INVISIBLE);
						footer_tv.setVisibility(View.VISIBLE);
						footer_pb.setVisibility(View.INVISIBLE);
					} else {
						footer_img.setVisibility(View.VISIBLE);
						footer_tv.setVisibility(View.INVISIBLE);
						footer_pb.setVisibility(View.INVISIBLE);
					}
				}
			}, params).request();
		}
	}
	
	/**
	 * 加载更多分类图书数据
	 */
	private void loadMoreCateBook() {
		// If the first page was empty or failed, cateTotalNum is still 0, so this guard shows the
		// end text and sends nothing. This keeps lvSubAdapter from being used before it exists.
		if (gw_items.size() >= cateTotalNum) {
			footer_img.setVisibility(View.INVISIBLE);
			footer_pb.setVisibility(View.INVISIBLE);
			footer_tv.setVisibility(View.VISIBLE);
		} else {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("catalogId", catagory.getId());
			params.put("type", 0);
			// start为下一条要加载数据的序号
			params.put("start", gw_items.size()+1);
			params.put("maximumSize", 18L);
			params.put("deviceType", 3);
			params.put("deviceToken", appContext.getDeviceToken());
			new BookListTask(context, new TaskBase.RequestCallBack<BookList>() {

				@Override
				public void startRequest() {
					footer_img.setVisibility(View.INVISIBLE);
					footer_tv.setVisibility(View.INVISIBLE);
					footer_pb.setVisibility(View.VISIBLE);
				}

				@Override
				public void requestFailed(Exception e) {
					footer_img.setVisibility(View.VISIBLE);
					footer_tv.setVisibility(View.INVISIBLE);
					footer_pb.setVisibility(View.INVISIBLE);
					if (e instanceof AppException)
						new AppException.AppExceptionHander().handleMessage(context,
								(AppException) e,
								0);
					else
						UIHelper.showFriendlyMsg(context,
								getString(R.string.socket_exception_error));
				}

				@Override
				public void successRequest(BookList result) {
					List<Book> cateBookList = result.getBooks();
					gw_items.addAll(cateBookList);
					lvSubAdapter.notifyDataSetChanged();

					// Example with a total of 40: the lists grow 18, 36, 40, and after the third
					// page 40 >= 40 switches the footer to the end text.
					if (gw_items.size() >= cateTotalNum) {
						footer_img.setVisibility(View.INVISIBLE);
						footer_tv.setVisibility(View.VISIBLE);
						footer_pb.setVisibility(View.INVISIBLE);
					} else {
						footer_img.setVisibility(View.VISIBLE);
						footer_tv.setVisibility(View.INVISIBLE);
						footer_pb.setVisibility(View.INVISIBLE);
					}
				}
			}, params).request();
		}
	}

	/**
	 * 搜索方法
	 */
	private void searchBook() {
		// The trimmed text becomes searchKey, which loadMoreSearchBook reuses for later pages, so
		// each new search replaces it.
		this.searchKey = actvSearch.getText().toString().trim();
		if (TextUtils.isEmpty(searchKey)) {
			UIHelper.showFriendlyMsg(context, "搜索内容不能为空");
		} else {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("searchKey", searchKey);
			params.put("start", 1);
			params.put("maximumSize", 18L);
			params.put("type", 0);
			params.put("catalogId", catagory.getId());
			params.put("deviceType", 3);
			params.put("deviceToken", appContext.getDeviceToken());
			new BookListTask(context, new TaskBase.RequestCallBack<BookList>() {
				@Override
				public void startRequest() {
					// The popup closes once the request starts, leaving the loading dialog in
					// front.
					if (searchPop.isShowing()){
						searchPop.dismiss();
					}
					if (!waitingDialog.isShowing())
						waitingDialog.show();
				}

				@Override
				public void requestFailed(Exception e) {
					if (waitingDialog.isShowing())
						waitingDialog.dismiss();
					if (e instanceof AppException)
						new AppException.AppExceptionHander().handleMessage(context,
								(AppException) e,
								0);
					else
						UIHelper.showFriendlyMsg(context,
								getString(R.string.socket_exception_error));
				}

				@Override
				public void successRequest(BookList result) {
					if (waitingDialog.isShowing())
						waitingDialog.dismiss();
					// From here on, footer taps page through search results instead of the
					// category.
					gwState = SEARSH;
					List<Book> books = result.getBooks();
					searchTotalNum = result.getTotal();
					// Replaces the grid contents with the first page of results. Category books
					// loaded earlier are dropped and are not restored by any shown code.
					gw_items.clear();
					gw_items.addAll(books);
					// 分类列表为空时还没有创建适配器
					if (lvSubAdapter == null) {
						lvSubAdapter = new CategoriesSubAdapter(context, gw_items);
						gv.setAdapter(lvSubAdapter);
					} else {
						lvSubAdapter.notifyDataSetChanged();
					}
					// A total of zero hides all three footer views and shows the no-results text.
					// That text is hidden again when the search button reopens the popup.
					if (searchTotalNum == 0){
						//显示搜索结果为0的提示
						footer_img.setVisibility(View.INVISIBLE);
						footer_tv.setVisibility(View.INVISIBLE);
						footer_pb.setVisibility(View.INVISIBLE);
						tvSearchResult.setVisibility(View.VISIBLE);
					}else{
						if (gw_items.size() >= searchTotalNum) {
							footer_img.setVisibility(View.INVISIBLE);
							footer_pb.setVisibility(View.INVISIBLE);
							footer_tv.setVisibility(View.VISIBLE);
						} else {
							footer_img.setVisibility(View.VISIBLE);
							footer_pb.setVisibility(View.INVISIBLE);
							footer_tv.setVisibility(View.INVISIBLE);
						}						
					}

				}

			}, params).request();
		}
	}

}
