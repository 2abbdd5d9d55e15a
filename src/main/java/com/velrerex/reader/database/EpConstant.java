/*
 * Holds the database file name, schema version, table name and column names of the reader bookmark
 * table as constants, so code that builds SQL uses one spelling of each.
 */
package com.velrerex.reader.database;

/**
 * 常量类
 * 
 * 
 */
public class EpConstant {

	public static final String DATABASE_NAME = "EpubReader.db";// 数据库名称
	public static final int DATABASE_VERSION = 1;// 数据库表版本号
	public static final String TABLE_NAME = "reader";// 表名

	public static final String _ID = "_id";
	public static final String TAB_NAME = "tablename";// 表名
	public static final String CHAPTER = "chapter";// 章节
	public static final String MARK_POSITION = "markposition";// 书签页
	public static final String MARK_CONTENT = "markcontent";// 书签内容
	public static final String MARK_TIME = "marktime";// 书签时间
	public static final String CURRENTNUMBER = "currentnumber";// 当前阅读页码
}
