/*
 * Serializable wrapper for a list of BookCategory objects, null until assigned.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;
import java.util.List;

public class CategoriesList implements Serializable{
	private static final long serialVersionUID = 1L;
	public List <BookCategory> categories=null;

}
