/*
 * Plain holder for a mark: its text, a time kept as a String, and a long begin value. Not
 * Serializable.
 */
package com.velrerex.reader.bean;


public class MarkVo {
	private String text;
	private String time;
	private long begin;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getBegin() {
		return begin;
	}

	public void setBegin(long begin) {
		this.begin = begin;
	}
}
