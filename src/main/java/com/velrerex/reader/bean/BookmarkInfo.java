/*
 * Plain record of one bookmark: chapter, paragraph and page numbers, the marked content and a mark
 * time string, kept in public fields with matching getters and setters.
 */
package com.velrerex.reader.bean;

public class BookmarkInfo {
	/**
	 * The three position fields start at 0 until set.
	 */
	public int chapterId=0;
	public int paragraphId=0;
	public int page=0;
	public String markContent;
	public String markTime;

	public String getMarkTime() {
		return markTime;
	}

	public void setMarkTime(String markTime) {
		this.markTime = markTime;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getMarkContent() {
		return markContent;
	}

	public void setMarkContent(String markContent) {
		this.markContent = markContent;
	}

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

}
