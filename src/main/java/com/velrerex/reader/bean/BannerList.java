/*
 * Serializable holder for a list of Banner items together with a long total and an int error code,
 * each private field read and written through its own getter and setter.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;
import java.util.List;

public class BannerList implements Serializable{
	private int errorCode;
	private long total;
	private List<Banner> list;

	public void setList(List<Banner> list) {
		this.list = list;
	}

	public List<Banner> getList() {
		return list;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getTotal() {
		return total;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

}
