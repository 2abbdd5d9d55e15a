/*
 * Builds the bookstore home screen: a top banner carousel plus a stack of recommendation sections,
 * filled by two network requests made in getRecData. The first load runs when the fragment first
 * becomes visible, and later loads come from pull-to-refresh. The init flag tells the callbacks
 * which case they are in, so they know whether to end the refresh animation and clear old
 * sections. inflateViews turns each recommendation item into a view appended to mParent, either an
 * auto-scrolling subject banner or a titled book grid. onDestroyView releases view-bound state and
 * resets firstLoaded, so a recreated view loads again.
 */
package com.velrerex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.velrerex.reader.R;
import com.velrerex.reader.activities.BookDetailActivity2;
import com.velrerex.reader.activities.HomePageMore;
import com.velrerex.reader.adapter.BannerImageAdapter;
import com.velrerex.reader.adapter.BookCityFragmentAdapter;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.app.AppException;
import com.velrerex.reader.bean.Banner;
import com.velrerex.reader.bean.BannerList;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.RecItemBean;
import com.velrerex.reader.bean.RecItemList;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.reader.tasks.BannerTask;
import com.velrerex.reader.tasks.RecDataTask;
import com.velrerex.reader.tasks.TaskBase;
import com.velrerex.reader.ui.AutoScrollBannerView;
import com.velrerex.reader.ui.MyGridView;
import com.velrerex.reader.utils.ImageLoader;
import com.velrerex.reader.utils.UIHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.taptwo.android.widget.CircleFlowIndicator;
import org.taptwo.android.widget.ViewFlow;

/**
 * 书城主界面
 */
public class BookCityFragment extends BaseFragment {
	private Context mContext;
	private AppContext appContext;
	/**
	 * The recommendation items of the last successful load. They are cleared and refilled on each
	 * success and cleared in onDestroyView.
	 */
	private ArrayList<RecItemBean> items = new ArrayList<RecItemBean>();
	private ViewFlow banners;
	private CircleFlowIndicator indicator = null;
	private PullToRefreshScrollView refreshScrollView;
	private ScrollView recScrollView = null;
	private LinearLayout mParent = null;
	private BookCityFragmentAdapter adapter;
	private ImageLoader imageLoader = null;
	/**
	 * Opened in onCreateView and closed in onDestroyView, so it lives only as long as the view.
	 */
	private SQLiteDatabase db = null;
  
    /**
     * Guards the initial load. It is set before the first request so repeated visibility changes
     * do not fire more requests. It is reset after an initial-load failure or after the view is
     * destroyed, so the next time the fragment becomes visible it tries again.
     */
    private boolean firstLoaded = false;
 	DisplayImageOptions options;

	public BookCityFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		appContext = (AppContext) getActivity().getApplication();
		  // Cover options used by every grid adapter: the default cover for loading, empty URI and
		  // failure, with no memory or disk cache. RGB_565 stores 2 bytes per pixel instead of 4
		  // for ARGB_8888.
		  options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.book_default_cover)
				.showImageForEmptyUri(R.drawable.book_default_cover)
				.showImageOnFail(R.drawable.book_default_cover)
				.cacheInMemory(false).cacheOnDisk(false).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshScrollView.setFocusable(true);
		refreshScrollView.setFocusableInTouchMode(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The image loader and database are created per view, matching the release in
		// onDestroyView.
		imageLoader = new ImageLoader(mContext);
		db = new BookDBHelper(mContext).getWritableDatabase();
		View view = inflater.inflate(R.layout.fragment_bookcity, container, false);
		mParent = (LinearLayout)view.findViewById(R.id.layout_parent);
		banners = (ViewFlow) view.findViewById(R.id.banner);
		indicator = (CircleFlowIndicator) view.findViewById(R.id.viewflowindic);
		refreshScrollView = (PullToRefreshScrollView) view
				.findViewById(R.id.pull_refresh_scrollview);
		recScrollView = refreshScrollView.getRefreshableView();
		banners.setmParent(recScrollView);
   		// A pull refresh passes init=false, so the callbacks end the refresh indicator and remove
   		// the previously inflated sections.
   		refreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				getRecData(false); 
			}
		});
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		 // The cleanup here pairs with onCreateView. A later view creation rebuilds the loader and
		 // database, and the next visibility reloads the data.
		 items.clear();
		if(adapter != null) adapter = null;
		imageLoader = null;
		firstLoaded = false;
		if(db != null) {
			db.close();
			db = null;
		}
	    System.gc();
	    System.gc();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#setUserVisibleHint(boolean)
	 * 
	 * getUserVisibleHint()可以用来获取设置的值。
	 * 这些方法滑fragment移动到从用户可见或者从用户可见到不可见值的变化
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// Only the first time the fragment becomes visible triggers a load. Later visibility
			// changes do nothing until firstLoaded is reset.
			if (!firstLoaded) {
				firstLoaded = true;
				getRecData(true);
			}
		}
	}

	/**
	 * 获取推荐的数据
	 */
	private void getRecData(final boolean init) {
		// Both requests share this parameter map: the device token and deviceType 3.
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("deviceToken", appContext.getDeviceToken());
		params.put("deviceType", 3);
		//轮播banner
		new BannerTask(mContext,new TaskBase.RequestCallBack<BannerList>() {
			@Override
			public void startRequest() {}
			@Override
			public void requestFailed(Exception e) {
				// Responses that arrive after the view is gone are dropped, since the view fields
				// would refer to torn-down widgets.
				if (getView() == null)
					return;
				// An AppException goes to its own handler, and any other error shows the generic
				// socket error text.
				if(e instanceof AppException){
					new AppException.AppExceptionHander().handleMessage(mContext,(AppException)e,1);
				}else{
					UIHelper.showFriendlyMsg(mContext, getString(R.string.socket_exception_error));
				}
			}

			@Override
			public void successRequest(BannerList result) {
				if (getView() == null)
					return;
				List<Banner> banner_items = result.getList();
				BannerImageAdapter adapter = new BannerImageAdapter(mContext, banner_items);
				banners.setAdapter(adapter);
				// The adapter, side buffer, indicator and selection are set even for an empty
				// list. The auto-flow timer is started only when there are banners, and it is
				// stopped first so each load restarts it once.
				banners.setmSideBuffer(banner_items.size()); 
				banners.setFlowIndicator(indicator);
					banners.setSelection(3000); 
				if(banner_items.isEmpty())
					return;
				banners.stopAutoFlowTimer();
				banners.startAutoFlowTimer(); 
			}
		},params).request();
        //图书城推荐数据
		new RecDataTask(mContext, new TaskBase.RequestCallBack<RecItemList>() {
			@Override
			public void startRequest() {
			}
			@Override
			public void requestFailed(Exception e) {
				if (getView() == null)
					return;
				 // On refresh, a failure still ends the indicator and clears the old sections,
				 // which leaves the page empty. On the initial load, resetting firstLoaded lets
				 // the next visibility retry.
				 if (!init) {
					refreshScrollView.onRefreshComplete();
					mParent.removeAllViews();
				} else {
					firstLoaded = false;
				}
				if(e instanceof AppException){
					new AppException.AppExceptionHander().handleMessage(mContext,(AppException)e,1);
				}else{
					UIHelper.showFriendlyMsg(mContext, getString(R.string.socket_exception_error));
				}
			}
			@Override
			public void successRequest(RecItemList result) {
				if (getView() == null)
					return;
				firstLoaded = true;
				// On the initial load mParent is not cleared, because nothing has been inflated
				// yet. On refresh the old sections are removed before the new ones are added.
				if (!init) {
					refreshScrollView.onRefreshComplete();                                              
					mParent.removeAllViews();
				}
				items.clear();
				items.addAll(result.recItemBeans);
				inflateViews();
			}
		}, params).request();
	}
	/**
	 * 刷新全部数据
	 */
	private void inflateViews(){
		// Walks the items in order and appends one view per item to mParent. Type 1 builds a
		// banner strip, type 2 builds a category grid, and any other type adds nothing.
		int itemSize = items.size();
		for (int i = 0; i < itemSize; i++) {
			final RecItemBean bean =items.get(i);
			if (bean.type == 1) {//轮播banner
				final AutoScrollBannerView banners = (AutoScrollBannerView) View.inflate(mContext, R.layout.layout_subject_banner,null);
				banners.setmParent(recScrollView);
				ArrayList<Banner> bannerList = bean.subjects;
				for (final Banner banner : bannerList) {
					ImageView im = new ImageView(mContext);
					im.setBackgroundResource(R.color.white);
					im.setPadding(4, 0, 4, 0);
					im.setScaleType(ImageView.ScaleType.FIT_XY);
					// A placeholder is shown until the image loader replaces it with the
					// downloaded banner.
					im.setImageResource(R.drawable.banner_default);
					imageLoader.DisplayImage(banner.getBannerPath(), im, false);
					im.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(mContext, HomePageMore.class);
							intent.putExtra("type", HomePageMore.SUBJECT);
							intent.putExtra("banner", banner);
							BookCityFragment.this.startActivity(intent);
						}
					});
					banners.addView(im);
				}
				
				// Auto-scrolling starts only with more than two images, for example three banners
				// scroll and two stay still.
				if (bannerList.size() > 2)
					banners.startAutoScroll();
				// Each banner strip is as wide as the screen and 120dp tall, converted to pixels.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UIHelper.getScreenWidth(mContext),UIHelper.dip2px(mContext, 120));
				mParent.addView(banners, lp);
			} else if (bean.type == 2) {//某一分类的图书排行
				View subject_view = View.inflate(mContext, R.layout.bookcity_item ,null);
				TextView tv_subjectName = (TextView) subject_view.findViewById(R.id.subject_name);
				TextView tv_loadMore = (TextView) subject_view.findViewById(R.id.subject_loadmore);
				LinearLayout parent_books = (LinearLayout) subject_view.findViewById(R.id.subject_list_parent);
				tv_subjectName.setText(bean.name);
				// The field is overwritten for each type 2 item, so afterwards it holds only the
				// last section's adapter.
				adapter = new BookCityFragmentAdapter(mContext,bean.books,options);
				MyGridView gridview = (MyGridView) View.inflate(mContext, R.layout.fragment_bookgridview, null);
				gridview.setAdapter(adapter);
				gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent(mContext, BookDetailActivity2.class);
						// The clicked position indexes bean.books, the same list the adapter
						// displays, so the right book is passed on.
						Book book = bean.books.get(position);
						intent.putExtra("book", book);
						startActivity(intent);
					}
				});
				parent_books.addView(gridview);
				tv_loadMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, HomePageMore.class);
						intent.putExtra("type", HomePageMore.RECOMMEND);
						// The "more" link opens HomePageMore in RECOMMEND mode with the whole
						// section item.
						intent.putExtra("bean", bean);
						startActivity(intent);
					}
				});
				mParent.addView(subject_view);
			}
		}
	}
	
}
