/*
 * Lists the chapter names of the book being read and returns the tapped chapter's id to the
 * caller. onCreate takes the English and Chinese chapter lists from the application's shared book
 * info and picks one by the curReadBookType extra, 1 for Chinese and 0 for English. It then gives
 * the adapter those names, the type and the screen width. onItemClick looks up the chapter by
 * position in the same list and puts its id, flag 0 and the book into a result intent before
 * finishing.
 */
package com.velrerex.reader.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velrerex.reader.R;
import com.velrerex.reader.adapter.ContentsAdapter;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookChapter;
import com.velrerex.reader.bean.BookInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书籍目录浏览Activity
 */
public class ContentActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private List<BookChapter> enChapters;
	private List<BookChapter> zhChapters;
	//是否拥有中文和英文章节
	private boolean isContainsEn;
	private boolean isContainsZh;
	private Book book;
	private Intent intent = null;
	private String bookId;
	// 用来接收跳转到目录页面的当前读信息
	private int curReadBookType = 0;
	private ArrayList<String> data;
	private AppContext appContext;
	private Map<String, Integer> map;
	private static final String TAG = "CONTENTACTIVITY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.content_list);
		intent = getIntent();
		bookId = intent.getStringExtra("bookId");
		book = (Book) intent.getSerializableExtra("book");
		appContext = (AppContext)getApplication();
		//获取屏幕宽度
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		isContainsEn = appContext.isContainEn();
		isContainsZh = appContext.isContainZh();
		// 用来判断当前在读的是什么书 0为英文书 1为中文书
		curReadBookType = intent.getIntExtra("curReadBookType", -1);

		BookInfo info = appContext.getBookInfo();
		
		// Only the lists the app reports as present are fetched and the other stays null, so the
		// curReadBookType passed in must name a language the book contains.
		if (isContainsEn){
			enChapters = info.getEnChaptersList();
		}
		if (isContainsZh){
			zhChapters = info.getZhChaptersList();
		}		
		//存放章节名字和id的对应关系
		map = new HashMap<String,Integer>();
		//存放章节名字的列表
		data = new ArrayList<String>();
		ListView listView = (ListView) findViewById(R.id.listview);
		// Any type other than 0 or 1, including the -1 default for a missing extra, leaves the
		// list empty.
		if (curReadBookType == 1) {
			for (BookChapter chapter : zhChapters) {
				data.add(chapter.getChapterName());
				map.put(chapter.getChapterName(), chapter.getChapterId());
			}
		} else if (curReadBookType == 0) {
			for (BookChapter chapter : enChapters) {
				data.add(chapter.getChapterName());
				map.put(chapter.getChapterName(), chapter.getChapterId());
			}
		}
		
		//将章节名字列表、当前阅读类型和屏幕宽度交给适配器
		ContentsAdapter adapter = new ContentsAdapter(this,data,curReadBookType,dm.widthPixels);
		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the list chosen by the same type test as in onCreate, so row n maps to
		// chapter n. Type 1 uses zhChapters and every other value uses enChapters.
		int chapterId = (curReadBookType == 1 ? zhChapters : enChapters).get(position).getChapterId();
		Intent intent = new Intent();
		intent.putExtra("flag", 0);
		intent.putExtra("chapterId", chapterId);
		//返回对应的book对象
		intent.putExtra("book", book);
		// 将点击的章节id和图书返回给调用者
		if (getParent() == null) {
			setResult(RESULT_OK, intent);
		} else {
			getParent().setResult(RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
