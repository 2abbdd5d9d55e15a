/*
 * Serializable holder for one category entry: an int id, a name, a tag string with its own int
 * tagId, top and clickable flags, and an int color. Every field is read and written through a
 * plain getter or setter with no checks, and starts as zero, null or false until set.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;

public class BookCategory implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private String name;
	private String tag;
	private int tagId;
	private boolean top;
	private boolean clickable;
	private int color;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getTagId() {
		return tagId;
	}

	public void setTagId(int tagId) {
		this.tagId = tagId;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public boolean isClickable() {
		return clickable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
