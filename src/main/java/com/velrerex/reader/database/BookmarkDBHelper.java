/*
 * Manages the "Bookmarks" SQLite database, which holds a per-book reading-position table "reader"
 * and a "bookmark" table keyed by book, chapter, paragraph and language type. The constructor
 * opens a writable handle into the shared db field. AddBookmark, isAdded, getData, selectMarks and
 * isMARK query through that field directly, while queryLoadingdata, Delete and deleteAll reassign
 * it from getWritableDatabase first. Adding and deleting bookmarks tell the user the outcome
 * through UIHelper messages from string resources. The chapter, paragraph and page fields are
 * filled by queryLoadingdata and exposed through getters and setters.
 */
package com.velrerex.reader.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.BookmarkInfo;
import com.velrerex.reader.utils.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookmarkDBHelper extends SQLiteOpenHelper {

	// 阅读进度
	private int chapter = 0;// 章
	private int paragraph = 0;// 段
	private int page = 0;// 页
	/**
	 * bookId is read and written only through its getter and setter in this class.
	 */
	private int bookId = 0;
	SQLiteDatabase db;
	ArrayList<Map<String, Object>> mData;
	Context context;

	public BookmarkDBHelper(Context context) {
		// onCreate runs only when the database file is first created. Because the version stays 1
		// and onUpgrade is empty, schema edits there do not reach a database that already exists.
		super(context, "Bookmarks", null, 1);
		db = getWritableDatabase();
		this.context = context;

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "create table reader" + "(_id integer primary key autoincrement,"
				+ "   book_id integer,"
				+ "   currentnumber int,"
				+ "  chapter int,"
				+ "  paragraph int,"
				+ "  page int)";
		db.execSQL(sql);

		// marktime defaults to the local time of insertion, so AddBookmark never sets it. chapter
		// and paragraph are declared VARCHAR but are written and compared as ints.
		String sqlmark = "CREATE TABLE IF NOT EXISTS bookmark ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "book_id INTEGER," 
				+ "marktime timestamp not null default (datetime('now','localtime')),"
				+ "chapter VARCHAR," 
				+ "paragraph VARCHAR," 
				+ "page INTEGER,"
				+ "markcontent VARCHAR,"
				+ "lang_type INTEGER"
				+ ")";
		db.execSQL(sqlmark);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/***
	 * 获取阅读进度
	 */
	public int[] queryLoadingdata(int book_id) {
		// Returns {chapter, paragraph} from the first reader row of the book, or {0, 0} when it
		// has none. page is read into its field but not returned, and with no row the fields keep
		// their earlier values.
		int[] array = new int[2];
		db = getWritableDatabase();
		String sql = "book_id=?";
		Cursor cursor = db.query("reader", null, sql, new String[] { String.valueOf(book_id) }, null, null, null);
		cursor.moveToFirst();
		if (cursor.getCount() != 0) {
			chapter = cursor.getInt(cursor.getColumnIndex("chapter"));
			paragraph = cursor.getInt(cursor.getColumnIndex("paragraph"));
			page = cursor.getInt(cursor.getColumnIndex("page"));
			array[0] = chapter;
			array[1] = paragraph;
			Log.v("dddd", "paragraph=" + paragraph);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}

		return array;

	}

	/**
	 * 删除书签
	 */
	public void Delete(int chapterId, int paragraphId, long bookId) {
		// Removes every bookmark at this chapter and paragraph of the book, whatever its
		// lang_type. It then shows the deletion message even when no row matched.
		db = getWritableDatabase();// 获取SQLite数据库

		String sqlDelMark = "chapter=? and paragraph=? and book_id=?";

		db.delete("bookmark", sqlDelMark, new String[] { String.valueOf(chapterId), String.valueOf(paragraphId),
				String.valueOf(bookId) });

		UIHelper.showFriendlyMsg(context, context.getResources().getString(R.string.bookmarkdel));
	}

	/**
	 * 批量删除
	 * @param bookId 书籍Id
	 */

	public void deleteAll(long bookId) {
		db = getWritableDatabase();

		String sqlDelMark = "book_id=?";

		db.delete("bookmark", sqlDelMark, new String[] { String.valueOf(bookId) });

	}

	/**
	 * 添加书签 用自选取方法添加
	 */
	public void AddBookmark(int book_id, int chapter, int paragraph, int page,
			String makercontent, int lang_type) {

		// Scans every bookmark of every book rather than filtering in SQL. A row equal on chapter,
		// paragraph, book_id and lang_type counts as a duplicate: the method shows the "exists"
		// message and returns without inserting.
		Cursor cur = db.query(true, "bookmark", null, null, null, null, null,
				null, null);// 查询所有书签
		if (cur.getCount() != 0) {

			while (cur.moveToNext()) {
				int paragraph_id = cur.getInt(cur.getColumnIndex("paragraph"));// 判断当前标签是否在数据库里
				int chapter_id = cur.getInt(cur.getColumnIndex("chapter"));// 判断当前标签是否在数据库里
				// getInt reads book_id as an int and then widens it to long for the comparison
				// below.
				long book_id_id = cur.getInt(cur.getColumnIndex("book_id"));
				int lang_type_id = cur.getInt(cur.getColumnIndex("lang_type"));
				Log.e("bookmarkDBHelper", "query chapter =====" + chapter_id);
				Log.e("bookmarkDBHelper", "query bookId =====" + book_id_id);
				Log.e("bookmarkDBHelper", "query paragraph_id =====" + paragraph_id);
				Log.e("bookmarkDBHelper", " chapter=====" + chapter);
				Log.e("bookmarkDBHelper", " paragraph=====" + paragraph);
				Log.e("bookmarkDBHelper", "bookId=====" + book_id);
				if (chapter == chapter_id && paragraph == paragraph_id
						&& book_id == book_id_id && lang_type == lang_type_id) {
					UIHelper.showFriendlyMsg(context, context.getResources()
							.getString(R.string.bookmarkexist));

					if (!cur.isClosed()) {
						cur.close();
					}
					return;

				}
			}
		}
		if (!cur.isClosed()) {
			cur.close();
		}
		ContentValues cv = new ContentValues();
		cv.put("chapter", chapter);
		cv.put("paragraph", paragraph);
		cv.put("book_id", book_id);
		cv.put("page", page);
		cv.put("markcontent", makercontent);
		cv.put("lang_type", lang_type);
		// "book_id" is the nullColumnHack argument of insert, which matters only if cv were empty.
		db.insert("bookmark", "book_id", cv);

		UIHelper.showFriendlyMsg(context, context.getResources().getString(R.string.bookmarkaddok));

	}

	/**
	 * 查看书签是否存在
	 */
	public boolean isAdded(int chapter, int paragraph, long book_id,
			int lang_type) {
		// Uses the same four-column identity as the duplicate check in AddBookmark, and is true as
		// soon as one matching row exists.
		String queryId = "chapter=? and paragraph=? and book_id=? and lang_type=?";

		Cursor cur = db.query(true, "bookmark", null, queryId, new String[] {
				String.valueOf(chapter), String.valueOf(paragraph),
				String.valueOf(book_id), String.valueOf(lang_type) }, null,
				null, null, null);
		if (cur.moveToNext()) {
			if (!cur.isClosed()) {
				cur.close();
			}
			return true;
		} else {
			if (!cur.isClosed()) {
				cur.close();
			}
			return false;

		}

	}

	/**
	 * 获取数据库中的存取的数据
	 */
	public ArrayList<Map<String, Object>> getData(ContentResolver mResolver) {

		// Every bookmark of every book is returned as string values keyed by column name, and
		// mData is replaced on each call.
		Cursor cursor = db.query(false, "bookmark", null, null, null, null,
				null, null, null);
		mData = new ArrayList<Map<String, Object>>();
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			// 使用Key-Value的方式进行数据的封装
			map.put("book_id", cursor.getString(cursor.getColumnIndex("book_id")));
			map.put("chapter", cursor.getString(cursor.getColumnIndex("chapter")));
			map.put("marktime", cursor.getString(cursor.getColumnIndex("marktime")));
			map.put("paragraph", cursor.getString(cursor.getColumnIndex("paragraph")));
			map.put("page", cursor.getString(cursor.getColumnIndex("page")));
			mData.add(map);

		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return mData;
	}
	
	/**
	 * 根据书籍Id和语言类型加载书签数据
	 */
	public ArrayList<BookmarkInfo> selectMarks(long bookId, int languageType) {
		String sql = "SELECT * FROM bookmark WHERE book_id=? and lang_type=?";
		Log.e("bookmarkActivity", "bookId=========" + String.valueOf(bookId)
				+ "languageType=====" + String.valueOf(languageType));
		// Columns are read by position, which follows the bookmark schema order: 2 marktime, 3
		// chapter, 4 paragraph, 5 page, 6 markcontent.
		Cursor cursor = db.rawQuery(sql, new String[] {
				String.valueOf(bookId), String.valueOf(languageType) });
		ArrayList<BookmarkInfo> bookmarkInfos = new ArrayList<BookmarkInfo>();
		while (cursor.moveToNext()) {

			BookmarkInfo bean = new BookmarkInfo();
			bean.setMarkTime(cursor.getString(2));
			bean.setPage(cursor.getInt(5));
			bean.setMarkContent(cursor.getString(6));
			bean.setChapterId(cursor.getInt(3));
			bean.setParagraphId(cursor.getInt(4));
			bookmarkInfos.add(bean);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return bookmarkInfos;
	}

	/**
	 * 关闭数据库
	 */
	public void closeDB() {
		// The isOpen check makes a second call do nothing. The field still holds the closed
		// handle, which the methods that skip getWritableDatabase go on using.
		if (db.isOpen()) {
			db.close();
		}

	}

	/**
	 * 是否有存取书签，用来对是否跳转用
	 * 
	 * @return true:有存取书签 false:无存取书签
	 */
	public boolean isMARK() {
		// True when the bookmark table has a row for any book, not just the current one.
		boolean isHasData = false;
		Cursor cursor = db.query(false, "bookmark", null, null, null, null,
				null, null, null);
		if (cursor.getCount() != 0) {
			isHasData = true;

		}
		cursor.close();
		return isHasData;
	}

	public int getChapter() {
		return chapter;
	}

	public void setChapter(int chapter) {
		this.chapter = chapter;
	}

	public int getParagraph() {
		return paragraph;
	}

	public void setParagraph(int paragraph) {
		this.paragraph = paragraph;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getBookId() {
		return bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

}
