/*
 * SQLiteOpenHelper that creates three tables: recbook and pricebook, which share one column layout
 * for book details keyed by bookId, and banner, keyed by bannerId. Android calls onCreate when the
 * database is first created, and onUpgrade is empty, so raising the version leaves existing tables
 * and rows as they are.
 */
package com.velrerex.reader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookHistoryHelper extends SQLiteOpenHelper {
	private final static String TAG = "BookHistoryHelper";
	/**
	 * Prices, discounts and inTime are text columns; bookId is an integer primary key, so a plain
	 * insert of a second row with the same id fails with a constraint error.
	 */
	private static final String CREATE_REC_BOOK_TABLE = "create table if not exists recbook("
			+ "bookId integer primary key,"
			+ "title text,"
			+ "englishTitle text,"
			+ "author text,"
			+ "bookAbstract text,"
			+ "englishAbstract text,"
			+ "priceRMB text,"
			+ "priceUSD text,"
			+ "bookThumbnailUrl text,"
			+ "publisher text,"
			+ "translator text,"
			+ "readableVersion text,"
			+ "discountType text,"
			+ "discountPriceRMB text,"
			+ "discountPriceUSD text,"
			+ "inTime text)";

	private static final String CREATE_PRICE_BOOK_TABLE = "create table if not exists pricebook("
			+ "bookId integer primary key,"
			+ "title text,"
			+ "englishTitle text,"
			+ "author text,"
			+ "bookAbstract text,"
			+ "englishAbstract text,"
			+ "priceRMB text,"
			+ "priceUSD text,"
			+ "bookThumbnailUrl text,"
			+ "publisher text,"
			+ "translator text,"
			+ "readableVersion text,"
			+ "discountType text,"
			+ "discountPriceRMB text,"
			+ "discountPriceUSD text,"
			+ "inTime text)";

	private static final String CREATE_BANNER_TABLE = "create table if not exists banner("
			+ "bannerId integer primary key,"
			+ "title text,"
			+ "bannerPath text,"
			+ "targetType integer,"
			+ "pagePath text)";

	/**
	 * Name, factory and version go straight to SQLiteOpenHelper; a null name gives an in-memory
	 * database.
	 */
	public BookHistoryHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each statement uses create table if not exists, so running it against an existing table
		// does nothing instead of throwing.
		db.execSQL(CREATE_REC_BOOK_TABLE);
		db.execSQL(CREATE_PRICE_BOOK_TABLE);
		db.execSQL(CREATE_BANNER_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
