/*
 * Names the TXT.db database file, its schema version and its markhelper table.
 */
package com.velrerex.reader.database;

public class TXTConstant {
	
	public static final String DATABASE_NAME = "TXT.db";
	public static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "markhelper";
}
