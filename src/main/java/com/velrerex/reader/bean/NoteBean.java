/*
 * Plain note record tying a note to a long account id, a long book id and an int chapter id. The
 * selected span is given as start and end paragraph ids plus start and end offsets, followed by an
 * int languageType, the note text, the selected string and a time string. Every field is set
 * through a setter with no checks, so nothing here keeps the start before the end or the offsets
 * within a paragraph. Unlike most beans in this package, it is not Serializable.
 */
package com.velrerex.reader.bean;


public class NoteBean {
	private int noteId;
	private long accountID;
	private long bookID;
	private int chapterID;
	private int startParagraphId;
	private int endParagraphId;
	private int startOffset;
	private int endOffset;
	/**
	 * languageType is a raw int; this class does not map it to the FileInfo.Language values that
	 * EpubXmlParser uses.
	 */
	private int languageType;
	private String noteText;
	private String selectedString;
	private String time;

	public int getNoteId() {
		return noteId;
	}

	public void setNoteId(int noteId) {
		this.noteId = noteId;
	}

	public long getAccountID() {
		return accountID;
	}

	public void setAccountID(long accountID) {
		this.accountID = accountID;
	}

	public long getBookID() {
		return bookID;
	}

	public void setBookID(long bookID) {
		this.bookID = bookID;
	}

	public int getChapterID() {
		return chapterID;
	}

	public void setChapterID(int chapterID) {
		this.chapterID = chapterID;
	}

	public int getStartParagraphId() {
		return startParagraphId;
	}

	public void setStartParagraphId(int startParagraphId) {
		this.startParagraphId = startParagraphId;
	}

	public int getEndParagraphId() {
		return endParagraphId;
	}

	public void setEndParagraphId(int endParagraphId) {
		this.endParagraphId = endParagraphId;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public int getLanguageType() {
		return languageType;
	}

	public void setLanguageType(int languageType) {
		this.languageType = languageType;
	}

	public String getNoteText() {
		return noteText;
	}

	public void setNoteText(String noteText) {
		this.noteText = noteText;
	}

	public String getSelectedString() {
		return selectedString;
	}

	public void setSelectedString(String selectedString) {
		this.selectedString = selectedString;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
