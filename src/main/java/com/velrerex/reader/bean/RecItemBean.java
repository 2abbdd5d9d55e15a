/*
 * Serializable recommendation entry with type defaulting to 1, id 0, and null books, subjects and
 * name.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class RecItemBean implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public int type = 1;
	public int id = 0;
	public ArrayList<Book> books = null;
	public ArrayList<Banner> subjects = null;
	public String name = null;
}
