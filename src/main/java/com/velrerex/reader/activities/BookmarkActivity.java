/*
 * Lists the bookmarks saved for one book and language and returns the tapped one to the calling
 * screen as an activity result. onCreate reads the book ID and language from the launching intent,
 * loads matching bookmarks through BookmarkDBHelper and binds them to the list. A tap puts that
 * bookmark's chapter, paragraph and page, plus the open book, into the result and finishes. The
 * helper created in onCreate is closed in onDestroy.
 */
package com.velrerex.reader.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velrerex.reader.R;
import com.velrerex.reader.adapter.BookmarkAdatper;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookmarkInfo;
import com.velrerex.reader.database.BookmarkDBHelper;

import java.util.ArrayList;

/**
 * 阅读界面跳转进入BookmarkActivity查看书签信息
 * 
 */
public class BookmarkActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	// 数据库
	private BookmarkDBHelper dbHelper;
	private SQLiteDatabase db;
	// 读物语种ID
	private int languageType;
	// 书签中的章节ID
	private int chapter;
	// 书签中的页码
	private int curpage;
	
	private int paragraph;
	
	private ArrayList<BookmarkInfo> bookmarkInfos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookmarks);
		// 书籍ID
		long bookId = getIntent().getLongExtra("bookId", 0);
		// Both extras fall back to 0 when the launching intent does not carry them.
		languageType = getIntent().getIntExtra("languageType", 0);
		bookmarkInfos = new ArrayList<BookmarkInfo>();
		dbHelper = new BookmarkDBHelper(this);
		// This replaces the empty list made above; the adapter and onItemClick share it, so list
		// positions map straight to bookmarks.
		bookmarkInfos = dbHelper.selectMarks(bookId, languageType);
		ListView listView = (ListView) findViewById(R.id.listview_bookmarks);
		BookmarkAdatper adpter = new BookmarkAdatper(this, bookmarkInfos);
		listView.setAdapter(adpter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// 由书签跳转到对应页码
		BookmarkInfo info = bookmarkInfos.get(position);
		chapter = info.getChapterId();
		curpage = info.getPage();
		paragraph = info.getParagraphId();
		Intent intent = new Intent();
		intent.putExtra("flag", 1);
		intent.putExtra("chapterId", chapter);
		intent.putExtra("paragraphId", paragraph);
		intent.putExtra("page", curpage);
		// The book comes from the app context, not from the bookmark, so it is the book currently
		// being read.
		Book book = appContext.getBookInfo().getBook();
		intent.putExtra("book", book);
		// When this activity is hosted inside a parent, the result must be set on the parent for
		// the caller to receive it.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, intent);
		} else {
			getParent().setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.e("bookmark", "onkeyDown-------------------------------");
			finish();
		}
		// Back finishes without setting a result, so the caller receives a cancelled result.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHelper.closeDB();
	}
}
