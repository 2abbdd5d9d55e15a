/*
 * Serializable reading statistics: ranking, reading quantity, Chinese, English and total reading
 * times, and use days, all kept as strings, plus an int array readingHabit. Each field has a plain
 * getter and setter.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;

public class Experience implements Serializable {

	private static final long serialVersionUID = 1L;
	private String ranking;

	private String readingQuantity;

	private String zhReadingTime;

	private String enReadingTime;

	private String totalReadingTime;

	private String useDays;

	/**
	 * The setter keeps the caller's array reference, so the caller and this object share one
	 * array.
	 */
	private int[] readingHabit;

	public String getRanking() {
		return ranking;
	}

	public void setRanking(String ranking) {
		this.ranking = ranking;
	}

	public String getReadingQuantity() {
		return readingQuantity;
	}

	public void setReadingQuantity(String readingQuantity) {
		this.readingQuantity = readingQuantity;
	}

	public String getZhReadingTime() {
		return zhReadingTime;
	}

	public void setZhReadingTime(String zhReadingTime) {
		this.zhReadingTime = zhReadingTime;
	}

	public String getEnReadingTime() {
		return enReadingTime;
	}

	public void setEnReadingTime(String enReadingTime) {
		this.enReadingTime = enReadingTime;
	}

	public String getTotalReadingTime() {
		return totalReadingTime;
	}

	public void setTotalReadingTime(String totalReadingTime) {
		this.totalReadingTime = totalReadingTime;
	}

	public String getUseDays() {
		return useDays;
	}

	public void setUseDays(String useDays) {
		this.useDays = useDays;
	}

	public int[] getReadingHabit() {
		return readingHabit;
	}

	public void setReadingHabit(int[] readingHabit) {
		this.readingHabit = readingHabit;
	}

	/**
	 * Joins labels and values with no separator between entries, so ranking "3" and
	 * readingQuantity "5" start the result as ranking:3readingQuantity:5; unset fields print as
	 * null, the useDays label has no colon, and readingHabit is not included.
	 */
	public String toStrig() {
		return "ranking:" + ranking + "readingQuantity:" + readingQuantity
				+ "zhReadingTime:" + zhReadingTime + "enReadingTime:"
				+ enReadingTime + "totalReadingTime:" + totalReadingTime
				+ "useDays" + useDays;

	}

}
