/*
 * Stores, queries, edits and deletes reading notes in the note table of the database opened
 * through BookDBHelper. Every method opens the database and runs one statement. Query methods then
 * copy the cursor rows into NoteBean objects or id lists. Every method closes the database, and
 * any cursor, before returning, so no connection outlives a call. The database field is reassigned
 * on each call and holds only the latest handle. Book, account, chapter and language filters are
 * bound as strings to placeholders rather than joined into the SQL text.
 */
package com.velrerex.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velrerex.reader.bean.NoteBean;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * 笔记本数据库操作类 --NoteDatabaseDAO.java
 */
public class NoteDatabaseDAO {
	/**
	 * Created once per DAO; each method asks it for a fresh database handle.
	 */
	private BookDBHelper dbHelper;
	private SQLiteDatabase database;

	public NoteDatabaseDAO(Context context) {
		dbHelper = new BookDBHelper(context);
	}

	/**
	 * 插入笔记
	 * 
	 * @param note
	 */
	public void addNote(NoteBean note) {
		database = dbHelper.getWritableDatabase();
		String sql = "insert into note "
				+ "(BookID,AccountID,ChapterID,StartParagraphID,EndParagraphID,SelectString,NoteContent,StartOffset,"
				+ "EndOffset,LanguageType)"
				+ "values(?,?,?,?,?,?,?,?,?,?)";
		// These values must follow the column order listed in the SQL above, since placeholders
		// are bound by position; NoteID and ModifyTime are not supplied here.
		Object[] bindArgs = { note.getBookID(), note.getAccountID(),
				note.getChapterID(), note.getStartParagraphId(),
				note.getEndParagraphId(), note.getSelectedString(),
				note.getNoteText(), note.getStartOffset(), note.getEndOffset(),
				note.getLanguageType() };
		database.execSQL(sql, bindArgs);
		if (database.isOpen()) {
			database.close();
		}
	}
	/**
	 * 根据ChapterId，AccountID，BookID，ParagraphId得到一个paragraphId中所有的笔记
	 * 
	 * @param bookID
	 *            书籍ID
	 * @param accountID
	 *            帐号ID
	 * @param chapterID
	 *            章节ID
	 * @param paragraphID
	 *            段落ID
	 * @return
	 */
	public CopyOnWriteArrayList<NoteBean>  selectByParagraphId(long bookID, long accountID,
			int chapterID, int paragraphID, int languageType) {
		// Returns an empty list when nothing matches; only notes whose StartParagraphID equals
		// paragraphID count, so a note that ends in this paragraph but starts earlier is not
		// returned.
		database = dbHelper.getReadableDatabase();
		CopyOnWriteArrayList<NoteBean> notes = new CopyOnWriteArrayList<NoteBean>();
		// Grouping on NoteID yields one row per note id, and rows are sorted by StartOffset
		// ascending, so notes come back in reading order within the paragraph.
		Cursor cursor = database
				.query("note",
						null,
						"BookID=? and AccountID=? and ChapterID=? and StartParagraphID=? and LanguageType=?",
						new String[] { String.valueOf(bookID),
								String.valueOf(accountID),
								String.valueOf(chapterID),
								String.valueOf(paragraphID),
								String.valueOf(languageType) }, "NoteID", null,
						"StartOffset asc");
		while (cursor.moveToNext()) {
			NoteBean note = new NoteBean();
			note.setNoteId(cursor.getInt(cursor.getColumnIndex("NoteID")));
			// AccountID is read as text and parsed as a long; a value that cannot be parsed throws
			// NumberFormatException.
			note.setAccountID(Long.parseLong(cursor.getString(cursor
					.getColumnIndex("AccountID"))));
			note.setBookID(cursor.getInt(cursor.getColumnIndex("BookID")));
			note.setChapterID(cursor.getInt(cursor.getColumnIndex("ChapterID")));
			note.setSelectedString(cursor.getString(cursor
					.getColumnIndex("SelectString")));
			note.setStartOffset(cursor.getInt(cursor
					.getColumnIndex("StartOffset")));
			note.setEndOffset(cursor.getInt(cursor
					.getColumnIndex("EndOffset")));
			note.setLanguageType(cursor.getInt(cursor
					.getColumnIndex("LanguageType")));
			note.setNoteText(cursor.getString(cursor
					.getColumnIndex("NoteContent")));
			note.setStartParagraphId(cursor.getInt(cursor
					.getColumnIndex("StartParagraphID")));
			note.setEndParagraphId(cursor.getInt(cursor
					.getColumnIndex("EndParagraphID")));
			notes.add(note);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		if (database.isOpen()) {
			database.close();
		}
		return notes;
	}
	/**
	 * 根据ChapterId，AccountID，BookID得到一个章节的所有有笔记的paragraphId
	 * 
	 * @param bookID
	 *            书籍ID
	 * @param accountID
	 *            帐号ID
	 * @param chapterID
	 *            章节ID
	 * @return
	 */
	public CopyOnWriteArrayList<Integer> selectByChapterId(long bookID, long accountID,
			int chapterID,int languageType) {
		database = dbHelper.getReadableDatabase();
		// Only StartParagraphID is selected and grouped on, so a paragraph holding several notes
		// appears once: notes starting in paragraphs 3, 3 and 7 give two entries, 3 and 7.
		Cursor cursor = database
				.query("note",
						new String[] { "StartParagraphID" },
						"BookID=? and AccountID=? and ChapterID=? and LanguageType=?",
						new String[] { String.valueOf(bookID),
								String.valueOf(accountID),
								String.valueOf(chapterID), String.valueOf(languageType)}, "StartParagraphID",
						null, "StartOffset Desc");
		CopyOnWriteArrayList<Integer> paragraphIDs = new CopyOnWriteArrayList<Integer>();
		while (cursor.moveToNext()) {
			// Index 0 is the only selected column.
			paragraphIDs.add(cursor.getInt(0));
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		if (database.isOpen()) {
			database.close();
		}
		return paragraphIDs;
	}
	/**
	 * 根据BookID AccountID LanguageType得到笔记信息
	 * 
	 * @param bookID
	 *            书籍ID
	 * @param accountID
	 *            帐号ID
	 * @return
	 */
	public ArrayList<NoteBean> selectAllNote(long bookID, long accountID,int languageType) {
		database = dbHelper.getReadableDatabase();
		// No orderBy is passed, so the list follows whatever order SQLite returns; ModifyTime is
		// copied into the bean here, which the paragraph query does not do.
		Cursor cursor = database.query(
				"note",
				null,
				"BookID=? and AccountID=? and LanguageType=?",
				new String[] { String.valueOf(bookID),
						String.valueOf(accountID), String.valueOf(languageType) }, null, null, null);
		ArrayList<NoteBean> notes = new ArrayList<NoteBean>();
		while (cursor.moveToNext()) {
			NoteBean note = new NoteBean();
			note.setNoteId(cursor.getInt(cursor.getColumnIndex("NoteID")));
			note.setChapterID(cursor.getInt(cursor.getColumnIndex("ChapterID")));
			note.setSelectedString(cursor.getString(cursor
					.getColumnIndex("SelectString")));
			note.setStartOffset(cursor.getInt(cursor
					.getColumnIndex("StartOffset")));
			note.setEndOffset(cursor.getInt(cursor
					.getColumnIndex("EndOffset")));
			note.setLanguageType(cursor.getInt(cursor
					.getColumnIndex("LanguageType")));
			note.setNoteText(cursor.getString(cursor
					.getColumnIndex("NoteContent")));
			note.setStartParagraphId(cursor.getInt(cursor
					.getColumnIndex("StartParagraphID")));
			note.setEndParagraphId(cursor.getInt(cursor
					.getColumnIndex("EndParagraphID")));
			note.setTime(cursor.getString(cursor
					.getColumnIndex("ModifyTime")));
			notes.add(note);
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		if (database.isOpen()) {
			database.close();
		}
		return notes;
	}
	/**
	 * 根据笔记Id得到笔记
	 * 
	 * @param noteID
	 *            笔记的id
	 * @return
	 */
	public NoteBean selectNoteByID(int noteID) {
		database = dbHelper.getReadableDatabase();
		Cursor cursor = database.query("note",
						null,
						"NoteID=?",
						new String[] { String.valueOf(noteID) }, null, null,null);
		// The bean is created before the loop, so an unknown noteID yields a bean with default
		// fields instead of null; if several rows matched, the last row's values would remain.
		NoteBean note = new NoteBean();
		while (cursor.moveToNext()) {
			note.setNoteId(cursor.getInt(cursor.getColumnIndex("NoteID")));
			note.setChapterID(cursor.getInt(cursor.getColumnIndex("ChapterID")));
			note.setSelectedString(cursor.getString(cursor
					.getColumnIndex("SelectString")));
			note.setStartOffset(cursor.getInt(cursor
					.getColumnIndex("StartOffset")));
			note.setEndOffset(cursor.getInt(cursor
					.getColumnIndex("EndOffset")));
			note.setLanguageType(cursor.getInt(cursor
					.getColumnIndex("LanguageType")));
			note.setNoteText(cursor.getString(cursor
					.getColumnIndex("NoteContent")));
			note.setStartParagraphId(cursor.getInt(cursor
					.getColumnIndex("StartParagraphID")));
			note.setEndParagraphId(cursor.getInt(cursor
					.getColumnIndex("EndParagraphID")));
			note.setTime(cursor.getString(cursor
					.getColumnIndex("ModifyTime")));
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		if (database.isOpen()) {
			database.close();
		}
		return note;
	}
	/**
	 * 修改笔记
	 * 
	 * @param noteId
	 *            笔记id
	 * @param noteText
	 *            需要更新的笔记内容
	 */
	public void updateNote(int noteId, String noteText) {
		database = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Only the note text changes; the selected text, offsets and ids stay as stored, and an
		// unknown noteId updates zero rows without error.
		cv.put("NoteContent",noteText);
		database.update("note",cv,"NoteID=?", new String[]{String.valueOf(noteId)}); 
		if (database.isOpen()) {
			database.close();
		}
	}
	/**
	 * 根据note id 删除note
	 * 
	 * @param noteId
	 *            note
	 */
	public void deleteNoteById(int noteId) {
		database = dbHelper.getWritableDatabase();
		// Deleting an id that has no row removes nothing and raises no error.
		database.delete("note","NoteID=?", new String[] { String.valueOf(noteId) });
		if (database.isOpen()) {
			database.close();
		}
	}
}
