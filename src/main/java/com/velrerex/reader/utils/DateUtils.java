/*
 * Formats the current time, or parses a string, with a caller-given pattern in the default locale;
 * a string that cannot be parsed yields the current time.
 */
package com.velrerex.reader.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static String getCommentDate(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/** 解析失败时返回当前时间 */
	public static Date StringToDate(String date, String pattern) {
		try {
			return new SimpleDateFormat(pattern).parse(date);
		} catch (ParseException e) {
			return new Date();
		}
	}
}
