/*
 * Serializable book record with name, author, description, chapters and FileInfo; language
 * defaults to FileInfo.Language.ZH.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class ThirdBook implements Serializable {
	private static final long serialVersionUID = 1L;

	public String bookName;
	public String author;
	public int language = FileInfo.Language.ZH;
	public String description;
	public ArrayList<BookChapter> chapters;
	public FileInfo fileInfo;

}
