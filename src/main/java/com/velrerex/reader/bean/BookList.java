/*
 * Serializable page of Book results. total is a long count kept apart from the books list, which
 * stays null until setBooks is called.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;
import java.util.List;

public class BookList implements Serializable {
	private static final long serialVersionUID = 1L;
	private long total;
	private List<Book> books;

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public List<Book> getBooks() {
		return books;
	}

	public void setBooks(List<Book> books) {
		this.books = books;
	}
}
