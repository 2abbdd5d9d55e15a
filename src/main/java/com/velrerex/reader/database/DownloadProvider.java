/*
 * Content provider that exposes one table of the book database through URIs. A single path segment
 * addresses the whole table, and a second segment selects rows by a key column. The no-arg
 * constructor binds it to the download table keyed by bookId, and subclasses pass other table
 * metadata through the protected constructor to reuse every operation. onCreate builds the
 * BookDBHelper that query, insert, update and delete share, and where() turns an item URI into a
 * quoted key filter ANDed with any caller selection.
 */
package com.velrerex.reader.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.velrerex.reader.database.BookProviderMetaData.DownLoadTableMetaData;

/** book.db 的 download 表；content://authority/download[/bookId] */
public class DownloadProvider extends ContentProvider {
	private final String table;
	/**
	 * Column that where() compares against the last path segment of an item URI.
	 */
	private final String keyColumn;// 路径末段对应的列
	private final String defaultSort;
	private final String dirType;
	private final String itemType;
	private BookDBHelper dbHelper;

	public DownloadProvider() {
		this(DownLoadTableMetaData.DOWNLOAD_TABLE_NAME, DownLoadTableMetaData.DOWNLOAD_BOOKID,
				DownLoadTableMetaData.DEFAULT_SORT_ORDER, DownLoadTableMetaData.CONTENT_TYPE,
				DownLoadTableMetaData.CONTENT_ITEM_TYPE);
	}

	protected DownloadProvider(String table, String keyColumn, String defaultSort, String dirType, String itemType) {
		this.table = table;
		this.keyColumn = keyColumn;
		this.defaultSort = defaultSort;
		this.dirType = dirType;
		this.itemType = itemType;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new BookDBHelper(getContext());
		return true;
	}

	/**
	 * With fewer than two segments, as in .../download, the caller's selection passes through
	 * unchanged. For .../download/42 it becomes keyColumn='42', and a caller selection s yields
	 * keyColumn='42' AND (s), where the parentheses keep an OR inside s from bypassing the key
	 * filter.
	 */
	private String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2)
			return selection;
		// sqlEscapeString wraps the segment in single quotes and doubles any quote inside it, so
		// the key is compared as a string literal.
		String w = keyColumn + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
		return TextUtils.isEmpty(selection) ? w : w + " AND (" + selection + ")";
	}

	@Override
	public String getType(Uri uri) {
		// Uses the same segment count as where(): the dir type for a table URI, the item type when
		// a key is appended.
		return uri.getPathSegments().size() < 2 ? dirType : itemType;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A null or empty sortOrder falls back to the table's default sort.
		return dbHelper.getReadableDatabase().query(table, projection, where(uri, selection), selectionArgs,
				null, null, TextUtils.isEmpty(sortOrder) ? defaultSort : sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Insert ignores any key in the URI. On success it appends the new row id, not the key
		// column value, to the given URI; a negative id from insert yields null.
		long id = dbHelper.getWritableDatabase().insert(table, null, values);
		return id < 0 ? null : Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().update(table, values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().delete(table, where(uri, selection), selectionArgs);
	}
}
