/*
 * Creates thirdbook.db at version 1 with three tables that all refer to a book by its path. One
 * holds reading position and book metadata, one holds stored page data for each font size, and one
 * holds marks.
 */
package com.velrerex.reader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ThirdEpubDbHelper extends SQLiteOpenHelper{
	private final String TAB_TEPUB_STATUS = "create table third_epub_status" +
			"(booktype integer,bookpath text primary key,bookname text,readchapter integer,readpage integer)";
	/**
	 * The composite key keeps one page-data row per book path and font size, so each font size
	 * keeps its own pagination and page count.
	 */
	private final String TAB_TEPUB_DATA = "create table third_epub_data" +
			"(bookpath text,fontsize integer,pagedata blob,totalpage integer,primary key(bookpath,fontsize))";
	private final String TAB_TEPUB_MARK = "create table third_epub_mark" +
			"(_id integer primary key autoincrement,bookpath text,chapter_id integer,segment_id integer,content text,addtime text)";

	public ThirdEpubDbHelper(Context context) {
		super(context, "thirdbook.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TAB_TEPUB_STATUS);
		db.execSQL(TAB_TEPUB_DATA);
		db.execSQL(TAB_TEPUB_MARK);
	}

	/**
	 * Empty, so a higher version passed to super would run this and leave the existing tables
	 * unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
