/*
 * Abstract line-chart base that draws vertical labels with grid lines and integer x labels across
 * a viewport, then has the subclass draw each series clipped to the plot area. The viewport is a
 * start and width on the x axis; setViewPort fixes its largest width. When scaling is enabled,
 * pinches shrink or widen the viewport and one-finger drags shift it, both kept between 0 and that
 * maximum. Subclasses implement drawSeries with the plot bounds and scale values.
 */
package com.velrerex.reader.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 折线图的基类：纵轴标签、网格、横轴标签，可缩放拖动的视窗
 */
public abstract class GraphView extends LinearLayout {
	public static class GraphViewData implements GraphViewDataInterface {
		public final double valueX, valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}

		public double getX() {
			return valueX;
		}

		public double getY() {
			return valueY;
		}
	}

	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	/**
	 * Gestures keep viewportSize between 1 and maxViewport, and viewportStart between 0 and
	 * maxViewport minus viewportSize.
	 */
	private double viewportStart, viewportSize, maxViewport;
	private String[] verLabels;
	private int lineNumber, labelStep;
	private ScaleGestureDetector scaleDetector;
	/**
	 * graphWidth starts at 1 so a drag before the first draw does not divide by zero; onDraw
	 * replaces it.
	 */
	private float lastTouchX, graphWidth = 1;

	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
	}

	public void setViewPort(double start, double size) {
		viewportStart = start;
		// Sets both the current and the largest width, so zooming out stops at the size given
		// here.
		viewportSize = maxViewport = size;
		invalidate();
	}

	/** 可双指缩放、单指拖动 */
	public void setScalable(boolean scalable) {
		scaleDetector = !scalable ? null : new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Dividing by the scale factor narrows the window when fingers spread: factor 2
				// turns size 10 into 5. moveViewport(0) then re-clamps the start against the new
				// size.
				viewportSize = Math.max(1, Math.min(maxViewport, viewportSize / detector.getScaleFactor()));
				moveViewport(0);
				return true;
			}
		});
	}

	private void moveViewport(double dx) {
		// With maxViewport 30, size 10 and start 18, a move of 5 is clamped to a start of 20.
		viewportStart = Math.max(0, Math.min(maxViewport - viewportSize, viewportStart + dx));
		invalidate();
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	/** 纵轴最大值 */
	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
		invalidate();
	}

	/** 纵轴标签的间隔 */
	public void setLabelStep(int labelStep) {
		this.labelStep = labelStep;
	}

	/** 从上到下的纵轴标签：max ... 0，间隔为labelStep */
	public String[] myformatLabel(int max) {
		// Labels step down from max and stop at the last value not below 0; max 10 with step 3
		// gives "10", "7", "4", "1". A labelStep of 0 or less gives only max.
		int n = labelStep > 0 ? max / labelStep : 0;
		String[] labels = new String[n + 1];
		for (int i = 0; i <= n; i++)
			labels[i] = String.valueOf(max - i * labelStep);
		return labels;
	}

	public void setVerticalLabels(String[] labels) {
		verLabels = labels;
		invalidate();
	}

	protected abstract void drawSeries(Canvas canvas, GraphViewDataInterface[] values, float left, float top, float width, float height, double minX, double diffX, double maxY);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scaleDetector == null)
			return super.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && event.getPointerCount() == 1)
			moveViewport((lastTouchX - event.getX()) * viewportSize / graphWidth);
		lastTouchX = event.getX();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float textH = paint.getTextSize(), labelW = paint.measureText("0000");
		// The left margin fits a four-digit label, and the bottom leaves two text heights for the
		// x labels.
		float left = labelW + textH / 2, top = textH, right = getWidth() - textH, bottom = getHeight() - textH * 2;
		graphWidth = Math.max(1, right - left);
		// Labels set through setVerticalLabels take precedence over generated ones.
		String[] labels = verLabels != null ? verLabels : myformatLabel(lineNumber);
		// Both fall back to 1 when unset, so drawSeries never gets a zero divisor.
		double maxY = lineNumber > 0 ? lineNumber : 1, diffX = viewportSize > 0 ? viewportSize : 1;
		paint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i < labels.length; i++) {
			// Labels are spread evenly, first at the top and last at the bottom; a single label
			// sits at the bottom.
			float y = labels.length == 1 ? bottom : top + (bottom - top) * i / (labels.length - 1);
			paint.setColor(Color.LTGRAY);
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(Color.GRAY);
			canvas.drawText(labels[i], left - textH / 4, y + textH / 3, paint);
		}
		paint.setTextAlign(Paint.Align.CENTER);
		// Keeps the x labels to about seven: diffX 20 gives step 4, drawing ceil(start), start+4,
		// and so on.
		int step = (int) Math.max(1, Math.ceil(diffX / 6));
		for (int x = (int) Math.ceil(viewportStart); x <= viewportStart + diffX; x += step)
			canvas.drawText(String.valueOf(x), left + (float) ((x - viewportStart) / diffX) * (right - left), bottom + textH * 1.5f, paint);
		canvas.save();
		canvas.clipRect(left, 0, right, bottom);
		for (GraphViewSeries s : series)
			drawSeries(canvas, s.values, left, top, right - left, bottom - top, viewportStart, diffX, maxY);
		canvas.restore();
	}
}
