/*
 * Serializable pair of a long total and a list of BookReview items. The list is null until setList
 * is called, and total is stored independently of the list's size.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;
import java.util.List;

public class BookReviewList implements Serializable {
	private static final long serialVersionUID = 1L;
	private long total;
	private List<BookReview> list;

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public List<BookReview> getList() {
		return list;
	}

	public void setList(List<BookReview> list) {
		this.list = list;
	}
}
