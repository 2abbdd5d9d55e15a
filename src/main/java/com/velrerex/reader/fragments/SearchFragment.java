/*
 * Searches books by the typed title and shows the results in a grid, loading 18 results per page.
 * The search button clears the tip text and runs startSearch, which validates the input and
 * fetches page one with request type 0. On success, startSearch replaces the results and creates a
 * fresh adapter; an empty page shows the tip text instead. The footer button calls loadMoreResult
 * only while fewer results are loaded than the server's total. loadMoreResult appends the next
 * page for the same stored query, and the footer shows an image, a spinner or a final text
 * depending on progress.
 */
package com.velrerex.reader.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.activities.BookDetailActivity2;
import com.velrerex.reader.adapter.BookSearchFragmentAdapter;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.app.AppException;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookList;
import com.velrerex.reader.tasks.BookListTask;
import com.velrerex.reader.tasks.TaskBase;
import com.velrerex.reader.ui.MyGridView;
import com.velrerex.reader.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 类描述：搜索界面
 */
public class SearchFragment extends BaseFragment {

    private final static String TAG = "SearchFragment";
    private EditText input_bookname;
    private ImageView button_booksearch;
    private TextView tv_result_tips;
    /**
     * Loading dialog shown for the duration of a first-page search; it is created in initView and
     * dismissed and dropped in onDestroyView.
     */
    private Dialog waiting_dialog = null;
    /**
     * Recreated in onCreateView, because onDestroyView sets it to null. Both item click listeners
     * index into this list by grid position.
     */
    private List<Book> books = new ArrayList<Book>();
    /**
     * The query used by the last search. loadMoreResult pages with this value, so editing the text
     * box without pressing search keeps paging through the old query.
     */
    private String input_content = null;
    private View loadmorelayout;// 底部加载更多布局
    private ImageView footer_img;// 底部"加载更多"控件
    private ProgressBar footer_pb;// 正在加载进度条
    private TextView footer_tv; // 提示文字
    /**
     * Starts at 0, so before any search the footer click test books.size() < totalResultNum (0 <
     * 0) fails and nothing is requested.
     */
    private long totalResultNum = 0;
    private Activity activity;
    private BookSearchFragmentAdapter adapter = null;
    private MyGridView lv_search_result = null;
    private AppContext appContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (AppContext)getActivity().getApplication();
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        books = new ArrayList<Book>();
        // The Activity saved in onCreate is also used for the loading dialog, toasts and intents
        // in this fragment.
        appContext = (AppContext) activity.getApplication();
        initView(view);
        return view;
    }

    private void initView(View view) {
        input_bookname = (EditText) view.findViewById(R.id.edittext_bookname);
        button_booksearch = (ImageView) view.findViewById(R.id.button_booksearch);
        lv_search_result = ((MyGridView) view.findViewById(R.id.lv_search_result));
        tv_result_tips = (TextView) view.findViewById(R.id.tv_search_tips);
        loadmorelayout = view.findViewById(R.id.loadmorelayout);
        loadmorelayout.setOnClickListener(viewClickListener);
        footer_img = (ImageView) view
                .findViewById(R.id.layout_loadmore_img);
        footer_pb = (ProgressBar) view
                .findViewById(R.id.layout_loadmore_prog);
        footer_tv = (TextView) view
                .findViewById(R.id.layout_loadmore_tv);
        waiting_dialog = UIHelper.createLoadingDialog(activity, "加载中...");

        button_booksearch.setOnClickListener(viewClickListener);
        lv_search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(activity, BookDetailActivity2.class);
                // Opens the detail screen with the full Book object from the current results list.
                intent.putExtra("book", books.get(position));
                startActivity(intent);
            }
        });
    }

    private void startSearch() {
        input_content = input_bookname.getText().toString();
        // Empty input shows a message and sends no request. Whitespace-only input is not empty to
        // TextUtils.isEmpty and is searched as typed.
        if (TextUtils.isEmpty(input_content)) {
            UIHelper.showFriendlyMsg(activity, "搜索内容为空，请您重新输入！");
        } else {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("searchKey", input_content);
            params.put("type", 0);
            params.put("start", 1);
            params.put("maximumSize", 18L);
            params.put("deviceType", 3);
            params.put("deviceToken", appContext.getDeviceToken());
            Log.d(TAG, "params : " + params.toString());
            new BookListTask(activity, new TaskBase.RequestCallBack<BookList>() {
                @Override
                public void startRequest() {
                    // Avoids showing the dialog a second time if a search starts while it is
                    // already visible.
                    if (waiting_dialog != null && !waiting_dialog.isShowing()) {
                        waiting_dialog.show();
                    }
                }

                @Override
                public void requestFailed(Exception e) {
                    // Skips all UI work when the response arrives after the view was destroyed.
                    if (getView() == null) {
                        return;
                    }
                    if (waiting_dialog != null && waiting_dialog.isShowing()) {
                        waiting_dialog.dismiss();
                    }
                    if (e instanceof AppException) {
                        new AppException.AppExceptionHander().handleMessage(activity, (AppException) e, 1);
                    } else {
                        UIHelper.showFriendlyMsg(activity, getString(R.string.socket_exception_error));
                    }
                }

                @Override
                public void successRequest(BookList result) {
                    if (getView() == null) {
                        return;
                    }
                    if (waiting_dialog != null && waiting_dialog.isShowing()) {
                        waiting_dialog.dismiss();
                    }
                    List<Book> data = result.getBooks();
                    // An empty page clears any previous results and shows the tip view without
                    // changing its text, so it keeps whatever text it last had.
                    if (data.isEmpty()) {
                        books.clear();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        if (tv_result_tips.getVisibility() == View.GONE) {
                            tv_result_tips.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Total is only updated from a non-empty first page; for an empty page the
                        // previous totalResultNum is kept.
                        totalResultNum = result.getTotal();
                        // A non-empty page with a reported total of 0 shows the "no book found"
                        // text and leaves the earlier results in the grid.
                        if (totalResultNum == 0) {
                            tv_result_tips.setText(activity.getString(R.string.search_no_book_find));
                            tv_result_tips.setVisibility(View.VISIBLE);
                        } else {
                            tv_result_tips.setVisibility(View.GONE);
                            books.clear();
                            books.addAll(data);
                            // A new adapter is built on every successful search. The load-more
                            // handler notifies whichever adapter was set most recently.
                            adapter = new BookSearchFragmentAdapter(activity, books);
                            lv_search_result.setAdapter(adapter);
                            loadmorelayout.setVisibility(View.VISIBLE);

                            // For example, a total of 10 with 10 books returned shows the final
                            // text right away; a total of 50 leaves the "load more" image visible.
                            if (books.size() >= totalResultNum) {
                                footer_img.setVisibility(View.INVISIBLE);
                                footer_pb.setVisibility(View.INVISIBLE);
                                footer_tv.setVisibility(View.VISIBLE);
                            } else {
                                footer_img.setVisibility(View.VISIBLE);
                                footer_pb.setVisibility(View.INVISIBLE);
                                footer_tv.setVisibility(View.INVISIBLE);
                            }

                            // Replaces the listener set in initView with one that behaves the same
                            // way.
                            lv_search_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    Intent intent = new Intent(activity, BookDetailActivity2.class);
                                    Book book = books.get(position);
                                    intent.putExtra("book", book);
                                    startActivity(intent);
                                }
                            });
                        }

                    }
                }
            }, params).request();
        }
    }

    private View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.loadmorelayout:
                    // Paging is only attempted while results remain, so loadMoreResult's own "all
                    // loaded" branch is not reached from this click.
                    if (books.size() < totalResultNum) {
                        loadMoreResult();
                    }
                    break;
                case R.id.button_booksearch:
                    // Hides any earlier tip text before a new search, so that a success or an
                    // empty result shows it again only when needed.
                    if (tv_result_tips.getVisibility() == View.VISIBLE) {
                        tv_result_tips.setVisibility(View.GONE);
                    }
                    startSearch();
                    break;
            }
        }
    };

    private void loadMoreResult() {

        // Marks the list as fully loaded by setting the footer text and removing the spinner,
        // without making a request.
        if(books.size() >= totalResultNum) {
            footer_tv.setText("已加载全部");
            footer_pb.setVisibility(View.GONE);
        } else {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("searchKey", input_content);
            params.put("type", 0);
            // Start is 1-based and follows the last loaded result. For example, with 18 results
            // loaded it requests from 19, up to 18 more.
            params.put("start", books.size() + 1);
            params.put("maximumSize", 18L);
            params.put("deviceType", 3);
            params.put("deviceToken", appContext.getDeviceToken());
            new BookListTask(activity, new TaskBase.RequestCallBack<BookList>() {
                @Override
                public void startRequest() {
                    footer_img.setVisibility(View.INVISIBLE);
                    // While a page loads, only the spinner is visible in the footer.
                    footer_tv.setVisibility(View.INVISIBLE);
                    footer_pb.setVisibility(View.VISIBLE);
                }

                @Override
                public void requestFailed(Exception e) {
                    if (getView() == null) {
                        return;
                    }
                    footer_img.setVisibility(View.VISIBLE);
                    footer_tv.setVisibility(View.INVISIBLE);
                    footer_pb.setVisibility(View.INVISIBLE);
                    if (e instanceof AppException) {
                        new AppException.AppExceptionHander().handleMessage(activity, (AppException) e, 0);
                    } else {
                        UIHelper.showFriendlyMsg(activity, getString(R.string.socket_exception_error));
                    }
                }

                @Override
                public void successRequest(BookList result) {
                    if (getView() == null) {
                        return;
                    }
                    List<Book> data = result.getBooks();
                    books.addAll(data);
                    // Relies on the adapter created by a successful first search. The footer only
                    // allows this request after such a search has set totalResultNum above 0.
                    adapter.notifyDataSetChanged();
                    if (books.size() >= totalResultNum) {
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the result list and adapter; onCreateView allocates a new list when the view is
        // recreated.
        if (books != null) {
            books.clear();
            books = null;
        }
        if (adapter != null) {
            adapter = null;
        }
        // Dismisses the dialog if it is still showing, so it is not left attached after the view
        // goes away; initView creates a new one.
        if (waiting_dialog != null) {
            if (waiting_dialog.isShowing()) {
                waiting_dialog.dismiss();
            }
            waiting_dialog = null;
        }
        System.gc();
        System.gc();
        Runtime.getRuntime().gc();
    }
}
