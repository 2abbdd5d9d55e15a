/*
 * Serializable, cloneable record of one user's state for a Book: the book itself, a reading
 * schedule string, whether it was bought, chapter and paragraph numbers, a timestamp string and an
 * int download progress. Each private field has a plain getter and setter pair.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;

public class BookState implements Serializable,Cloneable {
	/**
	 * Java serialization compares this value on reading, so changing it makes previously
	 * serialized instances fail to load.
	 */
	private static final long serialVersionUID = 1L;
	

	private int bookStateId;
	private Book book;
	private String readSchedule;
	private boolean isBuy;//该用户是否购买该书本
	private String appSupport;
	private int chapterNo;
	private int paragraphNo;
	private String timestamp;
	private int downloadProgress;

	
	public int getBookStateId() {
		return bookStateId;
	}

	public void setBookStateId(int bookStateId) {
		this.bookStateId = bookStateId;
	}

	public boolean isBuy() {
		return isBuy;
	}

	public void setBuy(boolean buy) {
		this.isBuy = buy;
	}

	public String getReadSchedule() {
		return readSchedule;
	}

	public void setReadSchedule(String readSchedule) {
		this.readSchedule = readSchedule;
	}

	public String getAppSupport() {
		return appSupport;
	}

	public void setAppSupport(String appSupport) {
		this.appSupport = appSupport;
	}

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public int getChapterNo() {
		return chapterNo;
	}

	public void setChapterNo(int chapterNo) {
		this.chapterNo = chapterNo;
	}

	public int getParagraphNo() {
		return paragraphNo;
	}

	public void setParagraphNo(int paragraphNo) {
		this.paragraphNo = paragraphNo;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public int getDownloadProgress() {
		return downloadProgress;
	}

	public void setDownloadProgress(int downloadProgress) {
		this.downloadProgress = downloadProgress;
	}

	/**
	 * Uses Object.clone, which is a shallow copy: the copy shares the same Book instance, so
	 * changes made through either copy's book show in both, while the ints, boolean and String
	 * references are copied as values.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	 

}
