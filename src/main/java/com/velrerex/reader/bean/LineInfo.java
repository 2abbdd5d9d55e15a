/*
 * One laid-out text line: its bounding coordinates, content and word areas.
 */
package com.velrerex.reader.bean;

import java.util.ArrayList;

public class LineInfo {
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public ArrayList<WordArea> wordAreas;
	public String content;

}
