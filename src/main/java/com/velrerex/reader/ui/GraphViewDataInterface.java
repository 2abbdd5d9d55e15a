/*
 * Exposes a data point as a pair of double coordinates.
 */
package com.velrerex.reader.ui;

public interface GraphViewDataInterface {
	double getX();
	double getY();
}
