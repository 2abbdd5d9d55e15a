/*
 * Serializable class with no fields beyond its serialVersionUID.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;

public class BookCategory2 implements Serializable {
	private static final long serialVersionUID = 1L;
}
