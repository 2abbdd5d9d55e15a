/*
 * Holds the two TextView widgets of one bookmark row, time and content, reachable both as public
 * fields and through getters and setters.
 */
package com.velrerex.reader.bean;

import android.widget.TextView;

public class BookmarkBean {
	public TextView mark_time;
	public TextView mark_content;

	public TextView getMark_time() {
		return mark_time;
	}

	public void setMark_time(TextView mark_time) {
		this.mark_time = mark_time;
	}

	public TextView getMark_content() {
		return mark_content;
	}

	public void setMark_content(TextView mark_content) {
		this.mark_content = mark_content;
	}

}
