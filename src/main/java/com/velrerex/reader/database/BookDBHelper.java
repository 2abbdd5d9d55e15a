/*
 * Creates and upgrades the local SQLite database holding book metadata, users, reviews, bookmarks,
 * per-user reading progress, sync state, downloads, notes, paginated layout data and reading
 * records. The CREATE_* strings are the full schema: onCreate runs all of them on a fresh
 * database, and onUpgrade hands version changes to DBUpgradeUtils. The experiences table takes its
 * table and column names from BookProviderMetaData.ExperiencesTableMetaData, so they match the
 * names the provider side uses.
 */
package com.velrerex.reader.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookDBHelper extends SQLiteOpenHelper {
	private final static String TAG = "BookDBHelper";

	/**
	 * Keyed by (bookId, fontSize), so one book holds a separate row of page totals and chapter and
	 * segment data for each font size it was laid out at. The blob columns store that per-language
	 * data as raw bytes.
	 */
	public static final String CREATE_BOOK_DATA_TABLE = "create table if not exists bookdata("
			+ "bookId integer not null,"
			+ "fontSize integer not null,"
			+ "enBookTotalPage integer,"
			+ "zhBookTotalPage integer,"
			+ "enBookChapterPage blob,"
			+ "zhBookChapterPage blob,"
			+ "enSegmentPosition blob,"
			+ "zhSegmentPosition blob,"
			+ "primary key(bookId,fontSize))";

	public static final String CREATE_BOOK_TABLE = "create table if not exists book("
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
			+ "catalog text,"
			+ "inTime text)";

	public static final String CREATE_USER_TABLE = "create table if not exists user("
			+ "accountId integer primary key,"
			+ "email text,"
			+ "userPwd text,"
			+ "accountName text,"
			+ "sessionId text,"
			+ "inTime text)";

	/**
	 * Reviews and bookmarks link to user and book through foreign keys on accountId and bookId.
	 */
	public static final String CREATE_REVIEWS_TABLE = "create table if not exists reviews("
			+ "reviewId integer primary key,"
			+ "title text,"
			+ "createTime datetime,"
			+ "accountId integer,"
			+ "bookId integer,"
			+ "Type integer,"
			+ "Content text,"
			+ "foreign key(accountId) references user(accountId),"
			+ "foreign key(bookId) references book(bookId))";

	public static final String CREATE_BOOKMARK_TABLE = "create table if not exists bookmarks("
			+ "bookmarkId integer primary key,"
			+ "accountId integer,"
			+ "bookId Integer,"
			+ "chapterId integer,"
			+ "segmentId integer,"
			+ "contentAbstract text,"
			+ "createTime datetime,"
			+ "progress text,"
			+ "foreign key(accountId) references user(accountId),"
			+ "foreign key(bookId) references book(bookId))";

	/**
	 * The composite key (accountId, bookId) allows at most one progress row per user and book,
	 * with the en and zh progress columns kept side by side in that row.
	 */
	public static final String CREATE_RELBOOKUSER_TABLE = "create table if not exists relbookuser("
			+ "accountId integer not null,"
			+ "bookId integer not null,"
			+ "enBookReadProgress text,"
			+ "enReadChapter integer,"
			+ "enReadScreenIndex integer,"
			+ "zhBookReadProgress text,"
			+ "zhReadChapter integer,"
			+ "zhReadScreenIndex integer,"
			+ "readBegintime datetime,"
			+ "curReadBookType integer,"
			+ "primary key (accountId, bookId),"
			+ "foreign key(accountId) references user(accountId),"
			+ "foreign key(bookId) references book(bookId))";

	/**
	 * Same composite key as relbookuser, so each user and book pair has a single sync row.
	 */
	public static final String CREATE_USERSYNC_TABLE = "create table if not exists usersync("
			+ "accountId integer not null,"
			+ "bookId integer not null,"
			+ "readSchedule text,"
			+ "isBuy text,"
			+ "appSupport text,"
			+ "chapterNo integer,"
			+ "paragraphNo integer,"
			+ "timeStamp text,"
			+ "primary key (accountId, bookId),"
			+ "foreign key(accountId) references user(accountId),"
			+ "foreign key(bookId) references book(bookId))";

	/**
	 * bookId alone is the key, so a book has one download row whatever the account. downloadTime
	 * is filled with the local time at insert, and it is the column that
	 * DownLoadTableMetaData.DEFAULT_SORT_ORDER sorts on.
	 */
	public static final String CREATE_DOWNLOAD_TABLE = "create table if not exists download("
			+ "bookId integer primary key not null,"
			+ "isDownload text,"
			+ "completeSize text,"
			+ "totalSize text,"
			+ "bookType integer not null default 0,"
			+ "filePath text,"
			+ "bookThumbnailUrl text,"
			+ "downloadTime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')),"
			+ "curReadBookType integer,"
			+ "zhname text,"
			+ "enname text,"
			+ "downloadType integer NOT NULL DEFAULT 1,"
			+ "enBookReadProgress text,"
			+ "enReadChapter integer,"
			+ "enReadScreenIndex integer,"
			+ "zhBookReadProgress text,"
			+ "zhReadChapter integer,"
			+ "zhReadScreenIndex integer,"
			+ "foreign key(bookId) references book(bookId))";

	/**
	 * NoteID is AUTOINCREMENT, so ids of deleted notes are not reused, and ModifyTime defaults to
	 * the local insert time. Unlike the other tables, this one declares no foreign keys.
	 */
	public static final String CREATE_NOTE_TABLE = "CREATE TABLE IF NOT EXISTS note("
			+ "NoteID INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "BookID INTEGER,"
			+ "AccountID varchar NOT NULL,"
			+ "ChapterID INTEGER,"
			+ "StartParagraphID INTEGER, "
			+ "EndParagraphID INTEGER, "
			+ "SelectString varchar, "
			+ "NoteContent varchar, "
			+ "ModifyTime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')), "
			+ "StartOffset INTEGER, "
			+ "EndOffset INTEGER, "
			+ "LanguageType INTEGER)";

	/**
	 * Expands to "create table if not exists experiences(experienceId integer not null primary
	 * key,accountId integer,startTime varchar,endTime varchar,readingLong integer,language
	 * integer,bookId integer)".
	 */
	public static final String CREATE_READ_EXPERIENCE_TABLE = "create table if not exists "
			+ BookProviderMetaData.ExperiencesTableMetaData.EXPERIENCES_TABLE_NAME
			+ "("
			+ BookProviderMetaData.ExperiencesTableMetaData.EXPERIENCES_EXPERIENCEID
			+ " integer not null primary key,"
			+ BookProviderMetaData.ExperiencesTableMetaData.EXPERIENCES_ACCOUNTID
			+ " integer,"
			+ BookProviderMetaData.ExperiencesTableMetaData.EXPERIENCES_STARTTIME
			+ " varchar,"
			+ BookProviderMetaData.ExperiencesTableMetaData.EXPERIENCES_ENDTIME
			+ " varchar,"
			+ BookProviderMetaData.ExperiencesTableMetaData.EXPERIENCES_READINGLONG
			+ " integer," + BookProviderMetaData.ExperiencesTableMetaData.EXPERIENCES_LANGUAGE
			+ " integer," + BookProviderMetaData.ExperiencesTableMetaData.EXPERIENCES_BOOKID
			+ " integer" + ")";

	/**
	 * Opens book.db with the default cursor factory at schema version 4. On first access,
	 * SQLiteOpenHelper compares this number with the version stored in the file and calls onCreate
	 * or onUpgrade.
	 */
	public BookDBHelper(Context context) {
		super(context, BookProviderMetaData.DATABASE_NAME, null, 4);
	}

	/**
	 * Runs on a database that has no tables yet. Book and user are created before the tables whose
	 * foreign keys name them, and each statement uses "if not exists", so a table already present
	 * is left untouched.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(CREATE_BOOK_TABLE);
		db.execSQL(CREATE_USER_TABLE);
		db.execSQL(CREATE_REVIEWS_TABLE);
		db.execSQL(CREATE_BOOKMARK_TABLE);
		db.execSQL(CREATE_RELBOOKUSER_TABLE);
		db.execSQL(CREATE_USERSYNC_TABLE);
		db.execSQL(CREATE_DOWNLOAD_TABLE);
		db.execSQL(CREATE_NOTE_TABLE);
		db.execSQL(CREATE_BOOK_DATA_TABLE);
		db.execSQL(CREATE_READ_EXPERIENCE_TABLE);
	}

	/**
	 * Only an upgrade to version 4 does anything: it picks the DBUpgradeUtils path that matches a
	 * stored version of 1, 2 or 3. For example, a file at version 2 runs two2Four. Any other
	 * oldVersion, or any other target version, falls through with no schema change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		switch (newVersion) {
		case 4:
			if (oldVersion == 1) {
				DBUpgradeUtils.one2Four(db);
			} else if (oldVersion == 2) {
				DBUpgradeUtils.two2Four(db);
			} else if (oldVersion == 3) {
				DBUpgradeUtils.three2Four(db);
			}

			break;
		default:
			break;
		}
	}

}
