/*
 * Holds the fields of one payment result; isSignOk starts false.
 */
package com.velrerex.reader.bean;

public class AlipayResult {
	public String resultStatus;
	public String resultContent;
	public String memo;
	public String statusCode;
	public boolean isSignOk = false;
}
