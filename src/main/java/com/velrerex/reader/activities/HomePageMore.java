/*
 * Shows the books of one album or one recommendation group in a grid, ten at a time. onCreate
 * reads the launch intent for the id and title; getBookList then fetches the first page, creates
 * the adapter around the returned list and stores the server's total. Each tap on the footer calls
 * loadMoreBooks, which appends the next page to that same list. The footer's three views encode
 * the paging state: image visible means more can be loaded, progress visible means a page is
 * loading, text visible means everything is loaded.
 */
package com.velrerex.reader.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.adapter.RecListAdapter;
import com.velrerex.reader.app.AppException;
import com.velrerex.reader.bean.Banner;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookList;
import com.velrerex.reader.bean.RecItemBean;
import com.velrerex.reader.tasks.SubjectBookTask;
import com.velrerex.reader.tasks.TaskBase;
import com.velrerex.reader.ui.MyGridView;
import com.velrerex.reader.utils.UIHelper;

import java.util.HashMap;
import java.util.List;

/**
 *  推荐 和专辑 的查看更多.
 */
public class HomePageMore extends BaseActivity {

	private MyGridView gv;// GridView
	private Dialog pb;//进度条
	/**
	 * Only one of banner and bean is filled, chosen by the type extra.
	 */
	private Banner banner = null;//接受经专辑的实体类
	private RecListAdapter adapter = null;//适配器
	/**
	 * Read from the "type" intent extra and compared with SUBJECT and RECOMMEND; any other value,
	 * including a missing extra (0), calls finish.
	 */
	private int type = 1; //type 类型 区分的是推荐 和 专辑 .
	/**
	 * Sent as the "id" parameter of every page request.
	 */
	private long id = 0;//进入详情的id
	private TextView tv_title;
	private ImageView img_title;
	private ImageView footer_img;//自定义尾部的图片
	private ProgressBar footer_pb;//自定义尾部的 进度条
	private TextView footer_tv;//尾部的底层
	private FrameLayout fl_footer;//自定义尾部的盛放
	private RecItemBean bean;//点击进入的信息
	/**
	 * Created from the first page's result and extended in place by later pages; grid positions
	 * index into it directly on item click.
	 */
	private List<Book> books;//获取的书本的集合
	/**
	 * Total the server reports; paging stops once books.size() reaches it.
	 */
	protected long cateTotalNum;//书籍总数
	public static final int SUBJECT=1;
	public static final int RECOMMEND=2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog is created before getBookList, whose callbacks show and dismiss it.
		pb = UIHelper.createLoadingDialog(context, "加载中...");
		setContentView(R.layout.activity_homepage_more);
		initView();
		// Runs after initView, so id has already been read from the intent.
		getBookList();
	}

	private void initView() {
		gv = (MyGridView) findViewById(R.id.gv_home_more);
		tv_title = (TextView) findViewById(R.id.title_content);
		img_title = (ImageView) findViewById(R.id.default_back);
		img_title.setImageResource(R.drawable.btn_back);
		img_title.setVisibility(View.VISIBLE);
		footer_pb = (ProgressBar) findViewById(R.id.layout_loadmore_prog);
		footer_tv = (TextView) findViewById(R.id.layout_loadmore_tv);
		footer_img = (ImageView) findViewById(R.id.layout_loadmore_img);
		fl_footer = (FrameLayout) findViewById(R.id.homepage_more_footer);
	
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(context,BookDetailActivity2.class);
				// Book behind the tapped cell, handed to the detail screen as the "book" extra.
				intent.putExtra("book", books.get(position));
				startActivity(intent);
			}
		});
		fl_footer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadMoreBooks();
			}
		});
		
		img_title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		type = getIntent().getIntExtra("type", 0);
		if (type == SUBJECT) {//表明是 专辑
			// The banner must be present for this type; its id and title drive the request and the
			// header.
			banner=(Banner) getIntent().getSerializableExtra("banner");
			id = banner.getId();
			tv_title.setText(banner.getTitle());
		}else if (type==RECOMMEND) {//表明是推荐
			bean=(RecItemBean) getIntent().getSerializableExtra("bean");
			if (bean == null) {
				finish();
			}else {
				tv_title.setText(bean.name);
				id = bean.id;
			}
		}else {
			finish();
		}
		
	}

	

	/**
	 * 获取分页数据
	 */
	private void loadMoreBooks() {
		if (books == null) {//第一页还没有加载成功
			return;
		}
		// All books are already shown, so the footer switches to its finished text and no request
		// is sent.
		if(books.size() >= cateTotalNum){
			footer_img.setVisibility(View.INVISIBLE);
			footer_pb.setVisibility(View.INVISIBLE);
			footer_tv.setVisibility(View.VISIBLE);
			return;
		}else {
			HashMap<String, Object>params = new HashMap<String, Object>();
			params.put("deviceToken", appContext.getDeviceToken());
			params.put("deviceType", 3);
			params.put("id", id);
			params.put("rows", 10);
			// start is 1-based and continues after the loaded books. With 10 loaded it asks for
			// books 11-20; with a total of 25 the next tap fetches 21-25, after which the footer
			// shows the finished text.
			params.put("start", books.size()+1);
			new SubjectBookTask(context, new TaskBase.RequestCallBack<BookList>() {
				
				@Override
				public void startRequest() {
					footer_img.setVisibility(View.INVISIBLE);
					footer_tv.setVisibility(View.INVISIBLE);
					footer_pb.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void successRequest(BookList result) {
					List<Book> returnBooks = result.getBooks();
					// Appends to the list the grid reads from, then notifies the adapter so the
					// new cells appear without rebuilding the grid.
					books.addAll(returnBooks);
					adapter.notifyDataSetChanged();
					if (books.size()>=cateTotalNum) {//数据已经加载完毕
						footer_img.setVisibility(View.INVISIBLE);//图片不可见
						footer_tv.setVisibility(View.VISIBLE);//文字可见 显示 已经全部加载完毕
						footer_pb.setVisibility(View.INVISIBLE);//进度不可见
					} else {
						footer_img.setVisibility(View.VISIBLE);//图片可见
						footer_tv.setVisibility(View.INVISIBLE);//文字不可见，显示的是 查看更多
						footer_pb.setVisibility(View.INVISIBLE);//进度不可见
					}
				}
				
				@Override
				public void requestFailed(Exception e) {
					// The "more" image is restored first so a later tap can retry.
					footer_img.setVisibility(View.VISIBLE);
					footer_tv.setVisibility(View.INVISIBLE);
					footer_pb.setVisibility(View.INVISIBLE);
					if(e instanceof AppException){
						AppException appException = (AppException) e;
						// Treated as end of data, so no error message is shown.
						if (appException.type == 9) {//已经加载完毕
							footer_img.setVisibility(View.INVISIBLE);
							footer_pb.setVisibility(View.INVISIBLE);
							footer_tv.setVisibility(View.VISIBLE);
							return;
						}
						new AppException.AppExceptionHander().handleMessage(context,
								(AppException) e, 0);
					} else {
						UIHelper.showFriendlyMsg(context,
								getString(R.string.socket_exception_error));
					}
				}
			},params).request();
		}
	}

	/**
	 * 获取书籍列表
	 */
	private void getBookList() {
		HashMap<String, Object>params = new HashMap<String, Object>();
		params.put("deviceToken", appContext.getDeviceToken());
		params.put("deviceType", 3);
		params.put("id", id);
		params.put("rows", 10);
		// The first page always starts at 1 with 10 rows.
		params.put("start", 1);
		new SubjectBookTask(context, new TaskBase.RequestCallBack<BookList>() {
			
			@Override
			public void startRequest() {
				if (!pb.isShowing()) {
					pb.show();
				}
				return;
			}
			
			@Override
			public void successRequest(BookList result) {
				if (pb.isShowing()) {
					pb.dismiss();
				}
				
				books = result.getBooks();
				// books is assigned just before this, so the null check in loadMoreBooks also
				// ensures the adapter exists before any later page is appended.
				adapter = new RecListAdapter(context, books);
				gv.setAdapter(adapter);
				cateTotalNum=result.getTotal();//书籍总数
				if (books.size()>=cateTotalNum) {//数据已经加载完毕
					footer_img.setVisibility(View.INVISIBLE);//图片不可见
					footer_tv.setVisibility(View.VISIBLE);//文字可见 显示 已经全部加载完毕
					footer_pb.setVisibility(View.INVISIBLE);//进度不可见
				} else {
					footer_img.setVisibility(View.VISIBLE);//图片可见
					footer_tv.setVisibility(View.INVISIBLE);//文字不可见，显示的是 查看更多
					footer_pb.setVisibility(View.INVISIBLE);//进度不可见
				}
			}
			
			@Override
			public void requestFailed(Exception e) {
				if (pb.isShowing()) {
					pb.dismiss();
				}
				if(e instanceof AppException){
					new AppException.AppExceptionHander().handleMessage(context,
							(AppException) e, 0);
				} else {
					UIHelper.showFriendlyMsg(context,
							getString(R.string.socket_exception_error));
				}
			}
		},params).request();
	}
}
