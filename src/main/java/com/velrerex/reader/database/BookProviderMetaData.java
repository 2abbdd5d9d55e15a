/*
 * Collects the names shared by the database and its content providers: the database file name, the
 * download and experiences provider authorities, and the table and column names of the download
 * and experiences tables. Each nested class turns its table name into a directory MIME type, an
 * item MIME type, a default sort order and a content URI built from its authority. BookDBHelper
 * reads the experiences column names from here when it builds that table.
 */
package com.velrerex.reader.database;

import android.net.Uri;
import android.provider.BaseColumns;

public class BookProviderMetaData {
	public static final String DATABASE_NAME = "book.db";
	public static final int DATABASE_VERSION = 1;

	public static final String DOWNLOADAUTHORITY = "com.velrerex.reader.database.DownloadProvider";
	public static final String EXPERIENCESAUTHORITY = "com.velrerex.reader.database.ExperiencesProvider";

	public static final String DOWNLOAD_TABLE_NAME = "download";

	public static final String EXPERIENCES_TABLE_NAME = "experiences";

	/**
	 * The private constructor keeps this constants-only class from being instantiated outside
	 * itself.
	 */
	private BookProviderMetaData() {
	}

	/**
	 * Column names matching the download table created in BookDBHelper. Implementing BaseColumns
	 * adds the standard _ID and _COUNT names.
	 */
	public static final class DownLoadTableMetaData implements BaseColumns {
		private DownLoadTableMetaData() {
		}

		public static final String DOWNLOAD_TABLE_NAME = "download";

		public static final String EXPERIENCES_TABLE_NAME = "experiences";

		public static final String DOWNLOAD_BOOKID = "bookId";

		public static final String DOWNLOAD_ISDOWNLOAD = "isDownload";

		public static final String DOWNLOAD_COMPLETESIZE = "completeSize";

		public static final String DOWNLOAD_TOTALSIZE = "totalSize";

		public static final String DOWNLOAD_BOOKTYPE = "bookType";

		public static final String DOWNLOAD_FILEPATH = "filePath";

		public static final String DOWNLOAD_DOWNLOADTIME = "downloadTime";

		public static final String DOWNLOAD_BOOKTHUMBNAILURL = "bookThumbnailUrl";

		// 当前阅读的书籍类型有中文和英文两种
		public static final String DOWNLOAD_CURREADBOOKTYPE = "curReadBookType";

		public static final String DOWNLOAD_ZHNAME = "zhname";

		public static final String DOWNLOAD_ENNAME = "enname";

		// 记录下载状态
		public static final String DOWNLOAD_DOWNLOADTYPE = "downloadType";

		public static final String DOWNLOAD_ENBOOKREADPROGRESS = "enBookReadProgress";

		public static final String DOWNLOAD_ENREADCHAPTER = "enReadChapter";

		public static final String DOWNLOAD_ENREADSCREENINDEX = "enReadScreenIndex";

		public static final String DOWNLOAD_ZHBOOKREADPROGRESS = "zhBookReadProgress";

		public static final String DOWNLOAD_ZHREADCHAPTER = "zhReadChapter";

		public static final String DOWNLOAD_ZHREADSCREENINDEX = "zhReadScreenIndex";

		/**
		 * Directory type for a set of download rows; CONTENT_ITEM_TYPE below is the type for a
		 * single row, as a provider's getType reports them.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + DOWNLOAD_TABLE_NAME;

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ DOWNLOAD_TABLE_NAME;

		/**
		 * Lists the newest downloads first, because downloadTime is set to the local time on
		 * insert.
		 */
		public static final String DEFAULT_SORT_ORDER = DOWNLOAD_DOWNLOADTIME + " DESC";

		public static final Uri CONTENT_URI = Uri.parse("content://" + DOWNLOADAUTHORITY + "/"
				+ DOWNLOAD_TABLE_NAME);
	}

	/**
	 * Names used by BookDBHelper to create the experiences table and by code that reaches that
	 * table through CONTENT_URI.
	 */
	public static final class ExperiencesTableMetaData implements BaseColumns {

		private ExperiencesTableMetaData() {
		}

		public static final String EXPERIENCES_TABLE_NAME = "experiences";

		public static final String EXPERIENCES_EXPERIENCEID = "experienceId";

		public static final String EXPERIENCES_ACCOUNTID = "accountId";

		public static final String EXPERIENCES_STARTTIME = "startTime";

		public static final String EXPERIENCES_ENDTIME = "endTime";

		public static final String EXPERIENCES_READINGLONG = "readingLong";

		public static final String EXPERIENCES_LANGUAGE = "language";

		public static final String EXPERIENCES_BOOKID = "bookId";

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + EXPERIENCES_TABLE_NAME;

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ EXPERIENCES_TABLE_NAME;

		/**
		 * Orders rows by bookId ascending, which keeps the rows of each book together.
		 */
		public static final String DEFAULT_SORT_ORDER = EXPERIENCES_BOOKID + " asc";

		public static final Uri CONTENT_URI = Uri.parse("content://" + EXPERIENCESAUTHORITY + "/"
				+ EXPERIENCES_TABLE_NAME);
	}
}
