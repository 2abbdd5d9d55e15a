/*
 * Lists the bookmarks saved for one text file, taken from the markhelper table where path equals
 * the bookpath extra and sorted by byte offset. Tapping one returns to Read with CLEAR_TOP and
 * SINGLE_TOP, so an existing Read instance gets the offset through a new intent, and then this
 * list closes.
 */
package com.velrerex.reader.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velrerex.reader.R;
import com.velrerex.reader.adapter.MarkAdapter;
import com.velrerex.reader.bean.MarkVo;
import com.velrerex.reader.database.MarkHelper;

import java.util.ArrayList;

/**
 * TXT书签列表，点击回到Read的书签位置（onNewIntent的FLAG_INTENT_CONTENT）
 */
public class TxtBookmarkActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ArrayList<MarkVo> marks = new ArrayList<MarkVo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookmarks);
		SQLiteDatabase db = new MarkHelper(this).getReadableDatabase();
		Cursor cur = db.query("markhelper", new String[] { "begin", "word", "time" }, "path = ?",
				new String[] { getIntent().getStringExtra("bookpath") }, null, null, "begin");
		// The rows are copied into MarkVo objects before the cursor and database are closed, so
		// the adapter needs no open database.
		while (cur.moveToNext()) {
			MarkVo mark = new MarkVo();
			mark.setBegin(cur.getInt(0));
			mark.setText(cur.getString(1));
			mark.setTime(cur.getString(2));
			marks.add(mark);
		}
		cur.close();
		db.close();
		ListView listView = (ListView) findViewById(R.id.listview_bookmarks);
		listView.setAdapter(new MarkAdapter(this, marks, listView));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, Read.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("flag", Read.FLAG_INTENT_CONTENT);
		intent.putExtra("begin", (int) marks.get(position).getBegin());
		startActivity(intent);
		finish();
	}
}
