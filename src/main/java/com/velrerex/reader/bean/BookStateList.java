/*
 * Serializable result wrapper combining an int errorCode, a long total and a list of BookState
 * items. errorCode defaults to 0 and the list to null, and nothing here ties the list to
 * errorCode.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;
import java.util.List;

public class BookStateList implements Serializable {
	private static final long serialVersionUID = 1L;
	private int errorCode;
	private long total;
	private List<BookState> list;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public List<BookState> getList() {
		return list;
	}

	public void setList(List<BookState> list) {
		this.list = list;
	}
}
