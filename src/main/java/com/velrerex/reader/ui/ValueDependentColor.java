package com.velrerex.reader.ui;

public interface ValueDependentColor {
	/**
	 * implement this to change the color of the bars dependent on the data-value 
	 * @param data is the data object
	 * @return the color
	 */
	int get(GraphViewDataInterface data);
}
