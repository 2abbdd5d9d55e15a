/*
 * Draws a GraphView series as a line and, when drawBackground is set, a translucent fill under it.
 * drawSeries builds both paths in one pass over the points.
 */
package com.velrerex.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * 折线图，可填充折线下方的背景
 */
public class VelreRexLineView extends GraphView {
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG), bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean drawBackground;

	public VelreRexLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		linePaint.setColor(0xFFEE4D22);
		linePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		linePaint.setStyle(Paint.Style.STROKE);
		bgPaint.setColor(0x33EE4D22);
	}

	public void setDrawBackground(boolean drawBackground) {
		this.drawBackground = drawBackground;
		invalidate();
	}

	@Override
	protected void drawSeries(Canvas canvas, GraphViewDataInterface[] values, float left, float top, float width, float height, double minX, double diffX, double maxY) {
		Path line = new Path(), bg = new Path();
		float x = left, bottom = top + height;
		for (int i = 0; i < values.length; i++) {
			// x maps minX..minX+diffX onto left..left+width, and y rises from a zero baseline at
			// the bottom: with height 100 and maxY 50, y 25 lands 50 px above it.
			x = left + (float) ((values[i].getX() - minX) / diffX * width);
			float y = bottom - (float) (values[i].getY() / maxY * height);
			if (i == 0) {
				line.moveTo(x, y);
				// The fill starts at the bottom under the first point, follows the line and closes
				// back down under the last x.
				bg.moveTo(x, bottom);
			} else {
				line.lineTo(x, y);
			}
			bg.lineTo(x, y);
		}
		if (drawBackground && values.length > 0) {
			bg.lineTo(x, bottom);
			bg.close();
			canvas.drawPath(bg, bgPaint);
		}
		canvas.drawPath(line, linePaint);
	}
}
