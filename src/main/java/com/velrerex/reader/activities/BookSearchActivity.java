/*
 * Searches the online book store by keyword and shows the results as a paged list. startSearch
 * requests the first page (start 1, up to 18 items) through BookListTask and replaces books with
 * it. It also creates a new adapter and adds the load-more footer once. loadMoreResult runs when
 * scrolling stops on the last row; it asks for the next page and appends it to books.
 * totalResultNum, set from the first page's response, tells both paths when everything is loaded.
 * Tapping a row opens the detail screen for that Book, and tapping the page layout hides the
 * keyboard.
 */
package com.velrerex.reader.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.adapter.CategoriesSubAdapter;
import com.velrerex.reader.app.AppException;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookList;
import com.velrerex.reader.tasks.BookListTask;
import com.velrerex.reader.tasks.TaskBase;
import com.velrerex.reader.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 在线书城书籍搜索Activity
 * 
 */
public class BookSearchActivity extends BaseActivity {

	private EditText et_content = null;
	private ListView lv_search_result = null;
	private String input_content = null;

	private TextView tv_result_tips = null;

	private View lv_footer = null;
	private TextView tv_footer_tips = null;
	private ProgressBar pb_footer_progress = null;
	private Dialog waiting_dialog = null;

	/**
	 * Each adapter made in startSearch holds this list, and both search paths change it in place.
	 */
	private List<Book> books = new ArrayList<Book>();
	private CategoriesSubAdapter adapter = null;

	/** 返回搜索结果的总数 */
	private long totalResultNum = 0l;

	/** ListView是否已添加了footer标识 */
	private boolean isListHasFooter = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booksearch);
		initView();
	}

	private void initView() {

		et_content = (EditText) findViewById(R.id.et_content);
		lv_search_result = (ListView) findViewById(R.id.lv_search_result);
		tv_result_tips = (TextView) findViewById(R.id.tv_search_tips);

		// 添加ListView底部的显示
		lv_footer = View.inflate(context, R.layout.lv_loadmore_footer, null);
		tv_footer_tips = (TextView) lv_footer
				.findViewById(R.id.tv_footer_more);
		pb_footer_progress = (ProgressBar) lv_footer
				.findViewById(R.id.pb_footer_progress);

		waiting_dialog = UIHelper.createLoadingDialog(context, "加载中...");

		findViewById(R.id.btn_search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (tv_result_tips.getVisibility() == View.VISIBLE)
							tv_result_tips.setVisibility(View.GONE);
						startSearch();
					}
				});

		lv_search_result.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The progress bar is visible only while a page is loading, so this check stops a
				// second request while one is in flight. Before any search the list is empty:
				// count 0 and last position -1 match, and loadMoreResult returns at its 0 >= 0
				// guard without sending a request.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1
						&& pb_footer_progress.getVisibility() != View.VISIBLE) {
					loadMoreResult();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		lv_search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, BookDetailActivity2.class);
				// The footer was added as not selectable, so clicks reach here only for result
				// rows and position indexes books directly.
				intent.putExtra("book", books.get(position));
				startActivity(intent);
			}
		});
		
		//点击隐藏输入框
		((LinearLayout) findViewById(R.id.hot_booksearch_linearlayouts)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dealwithHiddenInputKeyBoard();
			}
		});
	}

	// 点击搜索后的响应
	private void startSearch() {
		// The keyword is kept so that loadMoreResult pages through the same query even if the text
		// box changes later.
		input_content = et_content.getText().toString();
		if (TextUtils.isEmpty(input_content)) {
			UIHelper.showFriendlyMsg(context, "搜索内容为空，请您重新输入！");
		} else {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("searchKey", input_content);
			params.put("type", 0);
			// start is 1-based, and each page asks for at most maximumSize items.
			params.put("start", 1);
			params.put("maximumSize", 18L);
			params.put("deviceType", 3);
			params.put("deviceToken", appContext.getDeviceToken());
			Log.d(TAG, "params : " + params.toString());

			new BookListTask(context, new TaskBase.RequestCallBack<BookList>() {

				@Override
				public void startRequest() {
					if (!waiting_dialog.isShowing())
						waiting_dialog.show();
				}

				@Override
				public void requestFailed(Exception e) {
					if (waiting_dialog.isShowing())
						waiting_dialog.dismiss();
					if (e instanceof AppException) {
						new AppException.AppExceptionHander().handleMessage(
								context, (AppException) e,
								1);
					} else {
						UIHelper.showFriendlyMsg(context,
								getString(R.string.socket_exception_error));
					}
				}

				@Override
				public void successRequest(BookList result) {
					if (waiting_dialog.isShowing())
						waiting_dialog.dismiss();
					List<Book> data = result.getBooks();
					// When there are no results the old rows are cleared through the previous
					// adapter, if any, and the no-result tip is shown.
					if (data.isEmpty()) {
						books.clear();
						if (adapter != null)
							adapter.notifyDataSetChanged();
						if (tv_result_tips.getVisibility() == View.GONE)
							tv_result_tips.setVisibility(View.VISIBLE);
					} else {
						totalResultNum = result.getTotal();
						books.clear();
						books.addAll(data);

						// A fresh adapter is built for each search, while isListHasFooter ensures
						// the footer view is added only once.
						adapter = new CategoriesSubAdapter(context, books);

						if (!isListHasFooter) {
							lv_search_result.addFooterView(lv_footer, null, false);
							isListHasFooter = true;
						}

						lv_search_result.setAdapter(adapter);

						// Example: if the total is 40 and 18 come back, the footer shows "load
						// more"; if the total is 10 and 10 come back, it shows "all loaded".
						if (data.size() >= totalResultNum) {
							tv_footer_tips.setText("已加载全部");
							pb_footer_progress.setVisibility(View.GONE);
						} else {
							tv_footer_tips.setText("加载更多");
							pb_footer_progress.setVisibility(View.GONE);
						}
					}
				}
			}, params).request();
		}

	}

	// 加载更多结果数据
	private void loadMoreResult() {

		// This guard also stops paging when no search has set a total yet.
		if (books.size() >= totalResultNum) {
			tv_footer_tips.setText("已加载全部");
			pb_footer_progress.setVisibility(View.GONE);
		} else {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("searchKey", input_content);
			params.put("type", 0);
			// Example: with 18 books loaded the next request starts at 19 and asks for up to 18
			// more.
			params.put("start", books.size() + 1);
			params.put("maximumSize", 18L);
			params.put("deviceType", 3);
			params.put("deviceToken", appContext.getDeviceToken());

			new BookListTask(context, new TaskBase.RequestCallBack<BookList>() {

				@Override
				public void startRequest() {
					tv_footer_tips.setText("加载中..");
					pb_footer_progress.setVisibility(View.VISIBLE);
				}

				@Override
				public void requestFailed(Exception e) {
					// Hiding the progress bar again lets the next scroll to the bottom retry the
					// same page.
					tv_footer_tips.setText("加载更多");
					pb_footer_progress.setVisibility(View.GONE);
					if (e instanceof AppException) {
						new AppException.AppExceptionHander().handleMessage(
								context, (AppException) e,
								1);
					} else {
						UIHelper.showFriendlyMsg(context,
								getString(R.string.socket_exception_error));
					}
				}

				@Override
				public void successRequest(BookList result) {
					List<Book> data = result.getBooks();
					books.addAll(data);
					adapter.notifyDataSetChanged();
					// This compares the running total of loaded books with the first response's
					// total, so the footer flips to "all loaded" once every page is in.
					if (books.size() >= totalResultNum) {
						tv_footer_tips.setText("已加载全部");
						pb_footer_progress.setVisibility(View.GONE);
					} else {
						tv_footer_tips.setText("加载更多");
						pb_footer_progress.setVisibility(View.GONE);
					}
				}
			}, params).request();
		}
	}
	
	/**
	 * 点击输入框外部时自动隐藏输入键盘
	 * 
	 * 
	 */
	private void dealwithHiddenInputKeyBoard() {

		InputMethodManager inputManager =
		(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Nothing is hidden when no view has focus, since there is then no window token to pass.
		View view = getCurrentFocus();
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}
}
