/*
 * Serializable search result position made of five ints: chapterId, paragraphId and startOffset,
 * plus flag and page, whose meaning is set by the callers. Every field defaults to 0, so an unset
 * item points at chapter 0, paragraph 0, offset 0.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;

public class SearchItemInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private int chapterId;
	private int paragraphId;
	private int startOffset;
	private int flag;
	private int page;

	public int getChapterId() {
		return chapterId;
	}

	public void setChapterId(int chapterId) {
		this.chapterId = chapterId;
	}

	public int getParagraphId() {
		return paragraphId;
	}

	public void setParagraphId(int paragraphId) {
		this.paragraphId = paragraphId;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
