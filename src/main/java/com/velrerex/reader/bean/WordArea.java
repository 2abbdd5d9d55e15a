/*
 * Holds a char array, start and length ints, and bounding coordinates.
 */
package com.velrerex.reader.bean;

public class WordArea {
	public char[] data;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public int start;
	public int length;
}
