/*
 * Carries an order id, its sign string and an int error code.
 */
package com.velrerex.reader.bean;

public class BookOrder {
	public String orderId;
	public String sign;
	public int errorCode;
}
