/*
 * Serializable account record: id, email, name, session id, gender code, password string and
 * photo.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public long accountId;
	public String email;
	public String accountName;
	public String sessionId;
	public int gender;
	public String pwd;
	public String photo;

}
