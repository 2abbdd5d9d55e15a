/*
 * Pairs a table-of-contents entry name with its src path; EpubXmlParser.parseNcx fills one per
 * distinct file.
 */
package com.velrerex.reader.bean;


public class NavMap {
	private String name;
	private String src;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}
}
