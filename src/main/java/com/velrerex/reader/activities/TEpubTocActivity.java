/*
 * Lists the chapter names of the book held in appContext.thirdBook, and that book's bookmarks read
 * from the third_epub_mark table by the book's path. A radio group switches the list between the
 * two. Tapping an entry reopens ThirdEpubActivity with CLEAR_TOP and SINGLE_TOP and closes this
 * screen. A bookmark row sends flag 1 with its chapter and paragraph ids, and a chapter row sends
 * flag 0 with its list position.
 */
package com.velrerex.reader.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.BookChapter;
import com.velrerex.reader.bean.ThirdBook;
import com.velrerex.reader.database.ThirdEpubDbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 导入的epub的目录与书签，选中后回到ThirdEpubActivity（onNewIntent flag 0/1）
 */
public class TEpubTocActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView listView;
	/**
	 * tocs and marks are the two data sets the adapter can show.
	 */
	private ArrayList<String> tocs = new ArrayList<String>();
	private ArrayList<String> marks = new ArrayList<String>();
	/**
	 * Each entry is {chapter_id, segment_id}. It is filled in the same loop as marks, so index i
	 * of each list describes the same bookmark.
	 */
	private ArrayList<int[]> markPos = new ArrayList<int[]>();
	private boolean showMarks = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third_toc);
		ThirdBook book = appContext.thirdBook;
		for (BookChapter chapter : book.chapters)
			tocs.add(chapter.chapterName);
		SQLiteDatabase db = new ThirdEpubDbHelper(this).getReadableDatabase();
		// Ordering by _id keeps the bookmarks in the order they were inserted.
		Cursor cursor = db.rawQuery("select chapter_id,segment_id,content,addtime from third_epub_mark where bookpath=? order by _id",
				new String[] { book.fileInfo.path });
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		while (cursor.moveToNext()) {
			markPos.add(new int[] { cursor.getInt(0), cursor.getInt(1) });
			// addtime is stored as text holding epoch milliseconds and is shown on a second line
			// as yyyy-MM-dd HH:mm. Text that is not numeric makes Long.parseLong throw.
			marks.add(cursor.getString(2) + "\n" + format.format(new Date(Long.parseLong(cursor.getString(3)))));
		}
		cursor.close();
		db.close();
		listView = (ListView) findViewById(R.id.toc_viewGroup);
		listView.setOnItemClickListener(this);
		showList();
		((RadioGroup) findViewById(R.id.rg_toc)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showMarks = checkedId == R.id.radio_mark;
				showList();
			}
		});
		findViewById(R.id.layout_toc_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showList() {
		// A new adapter is built each time the radio choice changes.
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, showMarks ? marks : tocs));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, ThirdEpubActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (showMarks) {
			intent.putExtra("flag", 1);
			intent.putExtra("chapter", markPos.get(position)[0]);
			intent.putExtra("paragraph", markPos.get(position)[1]);
		} else {
			intent.putExtra("flag", 0);
			// The position equals the index in book.chapters, because tocs was filled in that
			// order.
			intent.putExtra("item", position);
		}
		startActivity(intent);
		finish();
	}
}
