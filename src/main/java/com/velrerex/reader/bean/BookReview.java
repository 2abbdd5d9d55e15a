/*
 * Serializable record for one review: a long id plus reviewer, comment, commentTime, title and
 * photoPath strings, each with a plain getter and setter. commentTime is held as a String, so any
 * date parsing or ordering is left to the caller. Every field starts as null or zero.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;

public class BookReview implements Serializable {
	private static final long serialVersionUID = 1L;
	private long bookReviewId;
	private String reviewer;
	private String comment;
	private String commentTime;
	private String title;
	private String photoPath;

	public long getBookReviewId() {
		return bookReviewId;
	}

	public void setBookReviewId(long bookReviewId) {
		this.bookReviewId = bookReviewId;
	}

	public String getReviewer() {
		return reviewer;
	}

	public void setReviewer(String reviewer) {
		this.reviewer = reviewer;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCommentTime() {
		return commentTime;
	}

	public void setCommentTime(String commentTime) {
		this.commentTime = commentTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}
}
