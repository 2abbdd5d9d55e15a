/*
 * Serializable pair of int arrays, height and startPosition; each setter stores the given array
 * reference as is and each getter returns it, with no copying or length check.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;

public class ChapterPosition implements Serializable {
	private static final long serialVersionUID = 1L;

	private int[] height;

	public void setHeight(int[] height) {
		this.height = height;
	}

	public int[] getHeight() {
		return height;
	}

	private int[] startPosition;

	public void setStartPosition(int[] startPosition) {
		this.startPosition = startPosition;
	}

	public int[] getStartPosition() {
		return startPosition;
	}

}
