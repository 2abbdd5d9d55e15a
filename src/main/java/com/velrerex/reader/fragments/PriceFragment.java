/*
 * Shows a lazily loaded grid of books (request type 2) that pages through the server list 18 at a
 * time. The first time the fragment becomes visible, initData starts getData, which fetches page
 * one. On success, getData records the server's total, builds the grid and its adapter, and
 * inserts the grid into mParent. Tapping the footer runs loadMoreResult, which requests the next
 * page starting after the last loaded book and appends it. The footer switches between a "load
 * more" image, a spinner and a final text by comparing the loaded count with that total.
 */
package com.velrerex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.activities.BookDetailActivity2;
import com.velrerex.reader.adapter.PriceFragmentAdapter;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.app.AppException;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookList;
import com.velrerex.reader.bean.RecItemBean;
import com.velrerex.reader.tasks.BookListTask;
import com.velrerex.reader.tasks.TaskBase;
import com.velrerex.reader.ui.MyGridView;
import com.velrerex.reader.utils.UIHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 类描述：价格碎片
 */
public class PriceFragment extends BaseFragment {

    private ArrayList<RecItemBean> items = new ArrayList<RecItemBean>();
    private Context mContext;
    private AppContext appContext;
    private View view;
    private LinearLayout mParent;
    private View loadmorelayout;// 底部加载更多布局
    private ImageView footer_img;// 底部"加载更多"控件
    private ProgressBar footer_pb;// 正在加载进度条
    private TextView footer_tv; // 提示文字
    private MyGridView gridview;
    /**
     * Null until initData runs and null again after onDestroyView. Both the grid adapter and the
     * item click handler read this list, and later pages are appended to it in place.
     */
    private List<Book> price_items = null;
    private PriceFragmentAdapter priceAdapter;
    /**
     * Total number of books reported by the first-page response; it stays 0 until that response
     * arrives and is what every "all loaded" check compares against.
     */
    private long totalPriceNum;
    /**
     * Guards the one-time first load. It is set before the request, cleared when that request
     * fails, and cleared again when the view is destroyed.
     */
    private boolean firstLoaded = false;

    DisplayImageOptions options;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        appContext = (AppContext) getActivity().getApplication();
        // Every load state uses the default cover. Covers are cached on disk but not in memory,
        // and RGB_565 stores 2 bytes per pixel instead of the 4 used by ARGB_8888, which halves
        // bitmap memory.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.book_default_cover) // resource or drawable
                .showImageForEmptyUri(R.drawable.book_default_cover) // resource or drawable
                .showImageOnFail(R.drawable.book_default_cover) // resource or drawable
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_pricebook, container, false);
        initView(view);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only when the page first becomes visible and no load has succeeded or is in
        // flight, so swiping back and forth does not refetch.
        if (isVisibleToUser && !firstLoaded) {
            initData();
        }
    }

    /**
     * 控件初始化
     *
     * @param view
     */
    private void initView(View view) {

        mParent = (LinearLayout) view
                .findViewById(R.id.price_layout_parent);

        loadmorelayout = view.findViewById(R.id.loadmorelayout);
        loadmorelayout.setOnClickListener(viewClickListener);
        footer_img = (ImageView) view
                .findViewById(R.id.layout_loadmore_img);
        footer_pb = (ProgressBar) view
                .findViewById(R.id.layout_loadmore_prog);
        footer_tv = (TextView) view
                .findViewById(R.id.layout_loadmore_tv);
    }

    /**
     * 数据初始化
     */
    private void initData() {

        // Set before the asynchronous request so that another visibility hint arriving while it
        // runs does not start a second first-page load.
        firstLoaded = true;
        price_items = new ArrayList<Book>();

        getData();
    }

    /**
     * 加载更多点击事件
     */
    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.loadmorelayout:
                    loadMoreResult();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 加载更多数据
     */
    private void loadMoreResult() {

        // Nothing is left to fetch: the footer stays visible, shows its text and hides the
        // spinner, and no request is made.
        if (price_items.size() >= totalPriceNum) {
            loadmorelayout.setVisibility(View.VISIBLE);
            footer_tv.setVisibility(View.VISIBLE);
            footer_pb.setVisibility(View.GONE);
        } else {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // Start is 1-based and continues after the last loaded item. For example, after a
            // first page of 18 books the next request asks for start 19, up to 18 more.
            params.put("start", price_items.size() + 1);
            params.put("maximumSize", 18L);
            params.put("type", 2);
            params.put("deviceToken", appContext.getDeviceToken());
            params.put("deviceType", 3);
            new BookListTask(mContext, new TaskBase.RequestCallBack<BookList>() {
                @Override
                public void startRequest() {
                    footer_img.setVisibility(View.INVISIBLE);
                    footer_pb.setVisibility(View.VISIBLE);
                }

                @Override
                public void requestFailed(Exception e) {
                    // The response can arrive after the view is gone; returning early keeps the
                    // handler from touching footer widgets of a destroyed view.
                    if (getView() == null) {
                        return;
                    }
                    footer_img.setVisibility(View.VISIBLE);
                    footer_tv.setVisibility(View.INVISIBLE);
                    footer_pb.setVisibility(View.INVISIBLE);
                    // AppException errors go to its own handler; any other exception shows the
                    // generic network-error message.
                    if (e instanceof AppException) {
                        new AppException.AppExceptionHander().handleMessage(mContext, (AppException) e, 0);
                    } else {
                        UIHelper.showFriendlyMsg(mContext, getString(R.string.socket_exception_error));
                    }
                }

                @Override
                public void successRequest(BookList result) {
                    if (getView() == null) {
                        return;
                    }
                    List<Book> priceMoreBooks = result.getBooks();
                    // Appends to the same list given to the adapter, then notifies the adapter so
                    // the grid redraws with the new rows.
                    price_items.addAll(priceMoreBooks);
                    priceAdapter.notifyDataSetChanged();

                    // For example, with a total of 40, the pages bring the count to 18, then 36,
                    // then 40; only at 40 does the footer switch to its final text.
                    if (price_items.size() >= totalPriceNum) {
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

    private void getData() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("start", 1);
        params.put("maximumSize", 18L);
        params.put("type", 2);
        params.put("deviceToken", appContext.getDeviceToken());
        params.put("deviceType", 3);
        new BookListTask(mContext, new TaskBase.RequestCallBack<BookList>() {
            @Override
            public void startRequest() {
            }

            @Override
            public void requestFailed(Exception e) {
                if (getView() == null) {
                    return;
                }
                // Clearing the flag lets the next time the page becomes visible retry the first
                // load.
                firstLoaded = false;
                if (e instanceof AppException) {
                    new AppException.AppExceptionHander().handleMessage(mContext, (AppException) e, 1);
                } else {
                    UIHelper.showFriendlyMsg(mContext, getString(R.string.socket_exception_error));
                }
            }

            @Override
            public void successRequest(BookList result) {
                if (getView() == null) {
                    return;
                }
                List<Book> priceBooks = result.getBooks();

                // Replaces rather than appends, so the list holds exactly the first page before
                // paging continues from it.
                price_items.clear();
                price_items.addAll(priceBooks);

                // The total from the first page is the only one stored; load-more responses never
                // update it.
                totalPriceNum = result.getTotal();
                // The grid and its adapter are created only here, on a successful first load, and
                // the grid is added beneath mParent. Because of this, loadMoreResult relies on
                // priceAdapter having been set by this call.
                gridview = (MyGridView) View.inflate(mContext, R.layout.fragment_bookgridview, null);
                priceAdapter = new PriceFragmentAdapter(mContext, price_items, options);
                gridview.setAdapter(priceAdapter);
                mParent.addView(gridview);
                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The detail screen receives a new Book that carries only the tapped
                        // book's id, not the full list entry.
                        Book book = new Book();
                        book.setBookId(price_items.get(position).getBookId());
                        Intent intent = new Intent(mContext, BookDetailActivity2.class);
                        intent.putExtra("book", book);
                        startActivity(intent);
                    }
                });
                // Here priceBooks and price_items have the same size, because the list was just
                // cleared and refilled.
                if (priceBooks.size() >= totalPriceNum) {
                    footer_img.setVisibility(View.INVISIBLE);
                    footer_pb.setVisibility(View.INVISIBLE);
                    footer_tv.setVisibility(View.VISIBLE);
                } else {
                    footer_img.setVisibility(View.VISIBLE);
                    footer_pb.setVisibility(View.INVISIBLE);
                    footer_tv.setVisibility(View.INVISIBLE);
                }
            }
        }, params).request();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Empties the lists and drops the adapter, and resets firstLoaded so that a recreated view
        // loads its data again when shown.
        if (items != null) {
            items.clear();
        }
        if (price_items != null) {
            price_items.clear();
            price_items = null;
        }
        if (priceAdapter != null) {
            priceAdapter = null;
        }
        firstLoaded = false;
        System.gc();
        System.gc();
        Runtime.getRuntime().gc();
    }
}
