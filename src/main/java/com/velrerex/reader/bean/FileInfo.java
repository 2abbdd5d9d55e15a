/*
 * Serializable description of one local file, holding its path, name, a time string and an int
 * type, with nested constant groups for book formats and for language codes.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;

public class FileInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public String path;
	public String name;
	public String time;
	public int type;

	public interface BookType {
		/**
		 * 本地书籍格式 0 velrerex 1 epub 2 txt
		 */
		public static final int VELREREX = 0;
		public static final int EPUB = 1;
		public static final int TXT = 2;
	}

	public interface Language {
		/**
		 * 语言 0 English 1简体中文
		 */
		public static final int EN = 0;
		public static final int ZH = 1;

	}
}
