/*
 * Holds one GraphView data set; the array is kept as passed, not copied.
 */
package com.velrerex.reader.ui;

/**
 * GraphView的一组数据
 */
public class GraphViewSeries {
	final GraphViewDataInterface[] values;

	public GraphViewSeries(GraphViewDataInterface[] values) {
		this.values = values;
	}
}
