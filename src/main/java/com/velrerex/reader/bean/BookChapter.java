/*
 * Serializable chapter record. chapterId, chapterSrc and chapterName are public fields with
 * getters only, so callers assign them directly, while chapterNo and the BookSegment list go
 * through setters.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookChapter implements Serializable {
	private static final long serialVersionUID = 1L;
	public int chapterId;
	public String chapterSrc;
	public String chapterName;
	private String chapterNo;
	/**
	 * Created empty, so getSegmentList returns a usable list unless setSegmentList has been given
	 * null.
	 */
	private List<BookSegment> segmentList = new ArrayList<BookSegment>();

	public int getChapterId() {
		return chapterId;
	}

	public String getChapterSrc() {
		return chapterSrc;
	}

	public String getChapterName() {
		return chapterName;
	}

	public String getChapterNo() {
		return chapterNo;
	}

	public void setChapterNo(String chapterNo) {
		this.chapterNo = chapterNo;
	}

	public List<BookSegment> getSegmentList() {
		return segmentList;
	}

	public void setSegmentList(List<BookSegment> segmentList) {
		this.segmentList = segmentList;
	}
}
