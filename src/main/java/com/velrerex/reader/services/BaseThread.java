/*
 * Thread base with a volatile cancel flag that subclasses can poll; cancel() only sets the flag.
 */
package com.velrerex.reader.services;

public class BaseThread extends Thread {

	protected volatile boolean isCancel = false;

	public void cancel() {
		isCancel = true;
	}
}
