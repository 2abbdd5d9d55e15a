/*
 * Creates the database schema on first open: one table whose columns are path, begin (an integer
 * defaulting to 0), word and time, and a pageinfo table storing font size, total pages and a page
 * map blob per book path.
 */
package com.velrerex.reader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MarkHelper extends SQLiteOpenHelper{
	
	/**
	 * Used only as the first column name in the CREATE TABLE statement.
	 */
	private String PATH = "path";
	
	public MarkHelper(Context context) {
		super(context, TXTConstant.DATABASE_NAME, null,
				TXTConstant.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i("TAG", "markhelper");
		String TABLE_CREATE = "CREATE TABLE "
			    + TXTConstant.TABLE_NAME + " ( "
			    + PATH + " text not null, "
			    + "begin int not null default 0, "
			    + "word text not null "
			    + ", "
				+ "time text not null);";
		
		String PAGEINFO_TABLE_CREATE="CREATE TABLE IF NOT EXISTS pageinfo("
				+ "bookpath TEXT, "
				+ "fontsize INTEGER, "
				+ "totalpage INTEGER, "
				+ "pagemap BLOB"+")";
		
		db.execSQL(TABLE_CREATE);
		db.execSQL(PAGEINFO_TABLE_CREATE);
	}

	/**
	 * Left empty, so raising DATABASE_VERSION runs no schema changes on existing databases.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
