/*
 * Pairs a Book with two separate BookChapter lists. Each list starts empty and can be replaced
 * through its setter; unlike most beans here, this class is not Serializable.
 */
package com.velrerex.reader.bean;

import java.util.ArrayList;
import java.util.List;

public class BookInfo {
	private Book book;
	/**
	 * Both lists are created empty, so their getters return a usable list until a setter replaces
	 * it, possibly with null.
	 */
	private List<BookChapter> enChaptersList = new ArrayList<BookChapter>();
	private List<BookChapter> zhChaptersList = new ArrayList<BookChapter>();

	public Book getBook() {
		return book;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public List<BookChapter> getEnChaptersList() {
		return enChaptersList;
	}

	public void setEnChaptersList(List<BookChapter> enChaptersList) {
		this.enChaptersList = enChaptersList;
	}

	public List<BookChapter> getZhChaptersList() {
		return zhChaptersList;
	}

	public void setZhChaptersList(List<BookChapter> zhChaptersList) {
		this.zhChaptersList = zhChaptersList;
	}
}
