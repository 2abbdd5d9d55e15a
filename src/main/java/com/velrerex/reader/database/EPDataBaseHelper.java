/*
 * Keeps one saved reading position and a flat list of bookmarks in the database named by
 * EpConstant, with no per-book key. updatapage writes the single "reader" row, and
 * queryLoadingdata reads it back into the Chapter and currentnumber fields. Bookmarks live in the
 * table literally named "tablename". They are added with a formatted timestamp after a
 * chapter-plus-position duplicate scan, listed as string maps, and deleted by _id. The constructor
 * opens the writable handle stored in db, which AddBookmark, getData and isMARK use directly.
 */
package com.velrerex.reader.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class EPDataBaseHelper extends SQLiteOpenHelper {

	private int Chapter = 0;// 章

	private int currentnumber = 0;

	SQLiteDatabase db;
	ArrayList<Map<String, Object>> mData;
	Context context;

	public EPDataBaseHelper(Context context) {
		super(context, EpConstant.DATABASE_NAME, null, EpConstant.DATABASE_VERSION);
		db = getWritableDatabase();
		this.context = context;

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The reader table has no book column, so every book shares the same saved chapter and
		// position.
		String sql = "create table reader" + "(_id integer primary key autoincrement,"
				+ "   currentnumber int,"
				 + "  chapter int)";
		db.execSQL(sql);

		// _id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert, and Delete can address
		// rows by that id passed as a string.
		String sqlmark = "CREATE TABLE IF NOT EXISTS tablename ("
				+ "_id INTEGER PRIMARY KEY," 
				+ "marktime VARCHAR," 
				+ "chapter VARCHAR," 
				+ "markposition VARCHAR," 
				+ "markcontent VARCHAR" + ")";
		db.execSQL(sqlmark);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	
	/***
	 * 获取阅读进度
	 * 
	 * @return 章节
	 */
	public int queryLoadingdata() {
		// Reads the first reader row. With an empty table, Chapter and currentnumber keep their
		// earlier values (0 on a new instance), and that Chapter is returned.
		db = getWritableDatabase();
		Cursor cursor = db.query("reader", null, null, null, null, null, null);
		cursor.moveToFirst();
		if (cursor.getCount() != 0) {
			Chapter=cursor.getInt(cursor.getColumnIndex("chapter"));
			currentnumber = cursor.getInt(cursor.getColumnIndex("currentnumber"));
			Log.v("dddd", "Chapter=" + Chapter);
		}
		cursor.close();
		return Chapter;

	}

	
	/**
	 * 删除书签
	 */
	public void Delete(String  ID) {
		db = getWritableDatabase();// 获取SQLite数据库
		db.delete("tablename", "_id = ?", new String[]{ID});
	}

	
	/**
	 * 保存进度
	 * @param Chapter 章节
	 * @param m_mbBufBegin 当前位置
	 */
	
	public void updatapage(int Chapter, int m_mbBufBegin) {
		SQLiteDatabase db = getWritableDatabase();// 获取SQLite数据库
		ContentValues values = new ContentValues();
		// The cursor only shows whether a row exists. An empty table gets the first row inserted;
		// otherwise an update with a null where clause overwrites all rows, which keeps the table
		// at one row.
		Cursor encodcursor = db.query("reader", null, null, null, null, null,
				null);
		if (encodcursor.getCount() == 0) {
			values.put("chapter", Chapter);
			values.put("currentnumber", m_mbBufBegin);
			Log.v("currr", "curr=" + m_mbBufBegin);
			db.insert("reader", null, values);
		} else {
			values.put("chapter", Chapter);
			values.put("currentnumber", m_mbBufBegin);
			Log.v("currr", "curr=" + m_mbBufBegin);
			db.update("reader", values, null, null);
		}
		encodcursor.close();
	}

	
	
	/**
	 * 添加书签 用自选取方法添加
	 */
	public void AddBookmark(int M_mbBufBegin, String markcontent,int Chapter) {
		// A bookmark is a duplicate when markposition and chapter both match a saved row; for
		// example, position 1200 in chapter 3 is rejected if already saved. A duplicate shows a
		// toast and returns without inserting.
		Cursor cur = db.query(true, "tablename", null, null, null, null, null,
				null, null);// 查询所有书签
		Date currentTime = new Date();
		// marktime is stored as text in "yyyy/MM/dd HH:mm:ss" form, in the device's default time
		// zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String dateString = formatter.format(currentTime);

		if (cur.getCount() != 0) {

			while (cur.moveToNext()) {
				int Position_id = cur.getInt(cur
						.getColumnIndex("markposition"));// 判断当前标签是否在数据库里
				int chapter_id = cur.getInt(cur
						.getColumnIndex("chapter"));// 判断当前标签是否在数据库里
				if (M_mbBufBegin == Position_id&&Chapter==chapter_id) {
					Toast.makeText(context, "书签已存在", Toast.LENGTH_LONG).show();
					cur.close();
					return;
				}
			}
		}
		ContentValues cv = new ContentValues();
		cv.put("marktime", dateString);
		cv.put("chapter", Chapter);
		cv.put("markposition", M_mbBufBegin);
		cv.put("markcontent", markcontent);
		db.insert("tablename", "markposition", cv);

		Toast.makeText(context, "添加成功", Toast.LENGTH_LONG).show();

		cur.close();
		Log.e("bookmark", "存入书签的值");
		Log.e("bookmark", "CurrentSectionIndex=" + Chapter);
		Log.e("bookmark", "EPO.getM_mbBufBegin()=" + M_mbBufBegin);

	}


	/**
	 * 获取数据库中的存取的数据
	 */
	public ArrayList<Map<String, Object>> getData(ContentResolver mResolver) {

		// Each row becomes a map of string values keyed by column name, including _id so callers
		// can pass it back to Delete.
		Cursor cursor = db.query(false, "tablename", null, null, null, null,
				null, null, null);
		mData = new ArrayList<Map<String, Object>>();
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			// 使用Key-Value的方式进行数据的封装
			map.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
			map.put("chapter", cursor.getString(cursor.getColumnIndex("chapter")));
			map.put("marktime",cursor.getString(cursor.getColumnIndex("marktime")));
			map.put("markposition", cursor.getString(cursor.getColumnIndex("markposition")));
			map.put("markcontent", cursor.getString(cursor.getColumnIndex("markcontent")));
			mData.add(map);

		}

		cursor.close();
		return mData;
	}

	/**
	 * 是否有存取书签，用来对是否跳转用
	 * 
	 * @return true:有存取书签 false:无存取书签
	 */
	public boolean isMARK() {
		boolean isHasData = false;
		// True when any bookmark exists, since the table is not scoped by book.
		Cursor cursor = db.query(false, "tablename", null, null, null, null,
				null, null, null);
		if (cursor.getCount() != 0) {
			isHasData = true;

		}
		cursor.close();
		return isHasData;
	}

	public int getChapter() {
		return Chapter;
	}

	public void setChapter(int chapter) {
		Chapter = chapter;
	}

	public int getCurrentnumber() {
		return currentnumber;
	}

	public void setCurrentnumber(int currentnumber) {
		this.currentnumber = currentnumber;
	}

}
