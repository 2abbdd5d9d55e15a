/*
 * Serializable book record used by the store grid, search results, the discount grid and the
 * category lists. The adapters read title with englishTitle as a fallback, priceRMB and
 * discountPriceRMB for price text, and bookThumbnailUrl for covers. type, bookType and filePath
 * are public fields with no accessors. Everything else is private state behind plain getters and
 * setters that do no checks.
 */
package com.velrerex.reader.bean;

import java.io.Serializable;

public class Book implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized copies readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * These three fields are read and written directly, bypassing accessors.
	 */
	public int type;
	public int bookType;
	public String filePath;
	private long bookId;
	/**
	 * The grid adapters show englishTitle when this is null or empty, and CategoriesSubAdapter
	 * shows both titles side by side.
	 */
	private String title;
	private String englishTitle;
	private String author;
	private String translator;
	private String bookAbstract;
	private String englishAbstract;
	/**
	 * Prices are kept as strings. priceText parses them only to test for zero, and a value that
	 * does not parse is shown as it is.
	 */
	private String priceRMB;
	private String priceUSD;
	/**
	 * Passed unchanged to both image loaders as the cover address.
	 */
	private String bookThumbnailUrl;
	private String publisher;
	private String readableVersion;
	private int discountType;
	/**
	 * When non-empty, priceText shows this value instead of priceRMB. PriceFragmentAdapter strikes
	 * through priceRMB only when the two strings differ.
	 */
	private String discountPriceRMB;
	private String discountPriceUSD;
	private int status;
	/**
	 * compeleteSize and totalSize are independent values, and nothing here keeps one within the
	 * other.
	 */
	private long compeleteSize;
	private long totalSize;
	private String readOrDown;
	private int curReadType;
	/**
	 * The two read progress values are separate floats, and the setters enforce no range.
	 */
	private float enBookReadProgress;
	private float zhBookReadProgress;

	public long getBookId() {
		return bookId;
	}

	public void setBookId(long bookId) {
		this.bookId = bookId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getEnglishTitle() {
		return englishTitle;
	}

	public void setEnglishTitle(String englishTitle) {
		this.englishTitle = englishTitle;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getTranslator() {
		return translator;
	}

	public void setTranslator(String translator) {
		this.translator = translator;
	}

	public String getBookAbstract() {
		return bookAbstract;
	}

	public void setBookAbstract(String bookAbstract) {
		this.bookAbstract = bookAbstract;
	}

	public String getEnglishAbstract() {
		return englishAbstract;
	}

	public void setEnglishAbstract(String englishAbstract) {
		this.englishAbstract = englishAbstract;
	}

	public String getPriceRMB() {
		return priceRMB;
	}

	public void setPriceRMB(String priceRMB) {
		this.priceRMB = priceRMB;
	}

	public String getPriceUSD() {
		return priceUSD;
	}

	public void setPriceUSD(String priceUSD) {
		this.priceUSD = priceUSD;
	}

	public String getBookThumbnailUrl() {
		return bookThumbnailUrl;
	}

	public void setBookThumbnailUrl(String bookThumbnailUrl) {
		this.bookThumbnailUrl = bookThumbnailUrl;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getReadableVersion() {
		return readableVersion;
	}

	public void setReadableVersion(String readableVersion) {
		this.readableVersion = readableVersion;
	}

	public int getDiscountType() {
		return discountType;
	}

	public void setDiscountType(int discountType) {
		this.discountType = discountType;
	}

	public String getDiscountPriceRMB() {
		return discountPriceRMB;
	}

	public void setDiscountPriceRMB(String discountPriceRMB) {
		this.discountPriceRMB = discountPriceRMB;
	}

	public String getDiscountPriceUSD() {
		return discountPriceUSD;
	}

	public void setDiscountPriceUSD(String discountPriceUSD) {
		this.discountPriceUSD = discountPriceUSD;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getCompeleteSize() {
		return compeleteSize;
	}

	public void setCompeleteSize(long compeleteSize) {
		this.compeleteSize = compeleteSize;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public String getReadOrDown() {
		return readOrDown;
	}

	public void setReadOrDown(String readOrDown) {
		this.readOrDown = readOrDown;
	}

	public int getCurReadType() {
		return curReadType;
	}

	public void setCurReadType(int curReadType) {
		this.curReadType = curReadType;
	}

	public float getEnBookReadProgress() {
		return enBookReadProgress;
	}

	public void setEnBookReadProgress(float enBookReadProgress) {
		this.enBookReadProgress = enBookReadProgress;
	}

	public float getZhBookReadProgress() {
		return zhBookReadProgress;
	}

	public void setZhBookReadProgress(float zhBookReadProgress) {
		this.zhBookReadProgress = zhBookReadProgress;
	}
}
