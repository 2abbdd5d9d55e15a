package com.velrerex.reader.ui;

public interface CustomLabelFormatter {
	/**
	 * this formats the x- and y-labels on the graph
	 * @param isValueX 是否为x标签
	 */
	String formatLabel(double value, boolean isValueX);
}
