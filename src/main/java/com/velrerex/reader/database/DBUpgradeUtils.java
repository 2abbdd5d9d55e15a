/*
 * Rebuilds the download table of an SQLite database into a new column layout while keeping its
 * rows. Each method renames download to temp_download, creates the new download, copies the rows
 * across with a positional insert, then drops temp_download. The first two methods also add a
 * bookdata table and replace notes with note. The methods differ in which columns the old download
 * must already hold, and they share no state.
 */
package com.velrerex.reader.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * 数据库升级工具类
 * 
 */
public class DBUpgradeUtils {

	/**
	 * Expects a download table without bookType, filePath or downloadType, and an existing notes
	 * table.
	 */
	public static void one2Four(SQLiteDatabase db) {
		// download表需改变的字段 downloadType,bookType
		// 更改download名称，新建download表，插入数据，删除temp_download,
		// 新建bookdata表
		// 删除notes表,新建note表
		String alterPreTable = "alter table download rename to temp_download";
		// The rename must come first, because while an old download exists the "if not exists"
		// create below is skipped.
		db.execSQL(alterPreTable);
		// The insert below names no target columns, so these eighteen columns are filled in this
		// order. SQLite checks the foreign key only when foreign key enforcement is on.
		String createNewTable = "create table if not exists download("
				+ "bookId integer primary key not null,"
				+ "isDownload text,"
				+ "completeSize text,"
				+ "totalSize text,"
				+ "bookType integer not null default 0,"
				+ "filePath text,"
				+ "bookThumbnailUrl text,"
				+ "downloadTime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')),"
				+ "curReadBookType integer," + "zhname text,"
				+ "enname text," + "downloadType integer NOT NULL DEFAULT 1,"
				+ "enBookReadProgress text," + "enReadChapter integer,"
				+ "enReadScreenIndex integer," + "zhBookReadProgress text,"
				+ "zhReadChapter integer," + "zhReadScreenIndex integer,"
				+ "foreign key(bookId) references book(bookId)" + ")";
		db.execSQL(createNewTable);
		// Values map to the new columns by position: '0' goes to bookType, '' to filePath and '1'
		// to downloadType. INTEGER affinity stores the quoted digits as 0 and 1. downloadTime is
		// copied, so old rows keep their own time instead of the default.
		String copyFromPreTable = "insert into download select "
				+ "bookId,"
				+ "isDownload,"
				+ "completeSize,"
				+ "totalSize,"
				+ "'0',"
				+ "'',"
				+ "bookThumbnailUrl,"
				+ "downloadTime,"
				+ "curReadBookType,"
				+ "zhname,"
				+ "enname,"
				+ "'1',"
				+ "enBookReadProgress,"
				+ "enReadChapter,"
				+ "enReadScreenIndex,"
				+ "zhBookReadProgress,"
				+ "zhReadChapter,"
				+ "zhReadScreenIndex from temp_download";
		db.execSQL(copyFromPreTable);
		String dropPreTable = "drop table temp_download";
		// Runs only after the copy, so the rows already sit in the new download when the temp
		// table goes.
		db.execSQL(dropPreTable);
		// The composite key allows one row per book and font size, so a second insert with the
		// same pair is rejected.
		String createNewBookdataTable = "create table if not exists bookdata("
				+ "bookId integer not null,fontSize integer not null,"
				+ "enBookTotalPage integer,zhBookTotalPage integer,"
				+ "enBookChapterPage blob,zhBookChapterPage blob,"
				+ "enSegmentPosition blob,zhSegmentPosition blob,"
				+ "primary key(bookId,fontSize)" + ")";
		db.execSQL(createNewBookdataTable);

		// There is no "if exists", so execSQL throws when notes is missing, and its rows are not
		// copied into note.
		String dropNote = "drop table notes";
		db.execSQL(dropNote);
		// NoteID comes from AUTOINCREMENT, and ModifyTime takes the local time when no value is
		// given.
		String createNote = "CREATE TABLE IF NOT EXISTS note(NoteID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "BookID INTEGER,"
				+ "AccountID varchar NOT NULL,"
				+ "ChapterID INTEGER,"
				+ "StartParagraphID INTEGER, "
				+ "EndParagraphID INTEGER, "
				+ "SelectString varchar, "
				+ "NoteContent varchar, "
				+ "ModifyTime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')), "
				+ "StartOffset INTEGER, " + "EndOffset INTEGER, "
				+ "LanguageType INTEGER)";
		db.execSQL(createNote);
	}

	/**
	 * Same steps as one2Four, but the old download must already have downloadType, and its values
	 * are kept.
	 */
	public static void two2Four(SQLiteDatabase db) {
		// download表需改变的字段 bookType
		// 更改download名称，新建download表，插入数据，删除temp_download,
		// 新建bookdata表
		// 删除notes表,新建note表
		String alterPreTable = "alter table download rename to temp_download";
		db.execSQL(alterPreTable);
		String createNewTable = "create table if not exists download("
				+ "bookId integer primary key not null,"
				+ "isDownload text,"
				+ "completeSize text,"
				+ "totalSize text,"
				+ "bookType integer not null default 0,"
				+ "filePath text,"
				+ "bookThumbnailUrl text,"
				+ "downloadTime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')),"
				+ "curReadBookType integer," + "zhname text,"
				+ "enname text," + "downloadType integer NOT NULL DEFAULT 1,"
				+ "enBookReadProgress text," + "enReadChapter integer,"
				+ "enReadScreenIndex integer," + "zhBookReadProgress text,"
				+ "zhReadChapter integer," + "zhReadScreenIndex integer,"
				+ "foreign key(bookId) references book(bookId)" + ")";
		db.execSQL(createNewTable);
		// Only bookType ('0') and filePath ('') get constants here. downloadType is read from
		// temp_download, so the insert fails if that column is absent.
		String copyFromPreTable = "insert into download select bookId,isDownload,"
				+ "completeSize,totalSize,'0',"
				+ "'',"
				+ "bookThumbnailUrl,"
				+ "downloadTime,curReadBookType,"
				+ "zhname,enname,downloadType,"
				+ "enBookReadProgress,enReadChapter,"
				+ "enReadScreenIndex,zhBookReadProgress,"
				+ "zhReadChapter,zhReadScreenIndex from temp_download";
		db.execSQL(copyFromPreTable);
		String dropPreTable = "drop table temp_download";
		db.execSQL(dropPreTable);
		String createNewBookdataTable = "create table if not exists bookdata("
				+ "bookId integer not null,fontSize integer not null,"
				+ "enBookTotalPage integer,zhBookTotalPage integer,"
				+ "enBookChapterPage blob,zhBookChapterPage blob,"
				+ "enSegmentPosition blob,zhSegmentPosition blob,"
				+ "primary key(bookId,fontSize)" + ")";
		db.execSQL(createNewBookdataTable);

		String dropNote = "drop table notes";
		db.execSQL(dropNote);
		String createNote = "CREATE TABLE IF NOT EXISTS note(NoteID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "BookID INTEGER,"
				+ "AccountID varchar NOT NULL,"
				+ "ChapterID INTEGER,"
				+ "StartParagraphID INTEGER, "
				+ "EndParagraphID INTEGER, "
				+ "SelectString varchar, "
				+ "NoteContent varchar, "
				+ "ModifyTime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')), "
				+ "StartOffset INTEGER, " + "EndOffset INTEGER, "
				+ "LanguageType INTEGER)";
		db.execSQL(createNote);
	}
	
	/**
	 * Rebuilds download only, with the same copy as two2Four, and does not touch bookdata, notes
	 * or note.
	 */
	public static void three2Four(SQLiteDatabase db){
		String alterPreTable = "alter table download rename to temp_download";
		db.execSQL(alterPreTable);
		String createNewTable = "create table if not exists download("
				+ "bookId integer primary key not null,"
				+ "isDownload text,"
				+ "completeSize text,"
				+ "totalSize text,"
				+ "bookType integer not null default 0,"
				+ "filePath text,"
				+ "bookThumbnailUrl text,"
				+ "downloadTime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')),"
				+ "curReadBookType integer," + "zhname text,"
				+ "enname text," + "downloadType integer NOT NULL DEFAULT 1,"
				+ "enBookReadProgress text," + "enReadChapter integer,"
				+ "enReadScreenIndex integer," + "zhBookReadProgress text,"
				+ "zhReadChapter integer," + "zhReadScreenIndex integer,"
				+ "foreign key(bookId) references book(bookId)" + ")";
		db.execSQL(createNewTable);
		// Same mapping as in two2Four: bookType becomes 0, filePath becomes empty, and every other
		// value is carried over.
		String copyFromPreTable = "insert into download select bookId,isDownload,"
				+ "completeSize,totalSize,'0',"
				+ "'',"
				+ "bookThumbnailUrl,"
				+ "downloadTime,curReadBookType,"
				+ "zhname,enname,downloadType,"
				+ "enBookReadProgress,enReadChapter,"
				+ "enReadScreenIndex,zhBookReadProgress,"
				+ "zhReadChapter,zhReadScreenIndex from temp_download";
		db.execSQL(copyFromPreTable);
		String dropPreTable = "drop table temp_download";
		db.execSQL(dropPreTable);
	}
}
