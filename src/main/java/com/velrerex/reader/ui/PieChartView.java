/*
 * Draws a two-slice pie of English and Chinese reading counts, with a legend row at the bottom.
 * setPieChartData stores both counts and their sum and invalidates. onDraw converts each count to
 * a share of 360 degrees starting at the top, draws English first and Chinese from where it ended,
 * and pushes the two slices 4 px apart along the English slice's bisector. When both counts are
 * zero it substitutes 1 and 1 so each slice gets half.
 */
package com.velrerex.reader.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PieChartView extends View {
	/**
	 * Stored as floats so the share division in onDraw is not truncated.
	 */
	private float zhReadQty = 0;
	private float enReadQty = 0;

	private static final String COLOR_EN_PIE = "#32949b";
	private static final String COLOR_CH_PIE = "#5fcbd3";
	private static final String COLOR_EXCIRCLE = "#c9c9c9";
	private static final String COLOR_TEXT = "#727272";
	private static final int EXCIRCLE_STROKE_WIDTH = 5;
	private static final int TEXT_SIZE = 20;
	private static final int PIE_MARGIN = 20; // 饼图的边距
	/**
	 * Strip reserved at the bottom for the legend; the pie is centred in the height above it.
	 */
	private static final int BOTTON_HEIGHT = 30;

	private Paint circlePaint = null;
	private Paint excirclePaint = null;
	
	private Paint textPaint = null;
	
	private float sum_pieChart = 0;

	public PieChartView(Context context) {
		super(context);
		
		init();
	}

	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public PieChartView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init();
	}

	private void init() {
		circlePaint = new Paint();
		circlePaint.setAntiAlias(true); // 设置消除锯齿
		
		textPaint = new Paint();
		textPaint.setTextSize(TEXT_SIZE);
		textPaint.setColor(Color.parseColor(COLOR_TEXT));

		excirclePaint = new Paint();
		excirclePaint.setColor(Color.parseColor(COLOR_EXCIRCLE));
		excirclePaint.setAntiAlias(true);
		excirclePaint.setStyle(Paint.Style.STROKE);
		excirclePaint.setStrokeWidth(EXCIRCLE_STROKE_WIDTH);
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		
		float sumAngle = 270, sweepAngle = 0;
		
		int measureWidth = getMeasuredWidth();
		int otherMeasureHeight = getMeasuredHeight() - BOTTON_HEIGHT;
		
		// For 400×330: usable height 300, px 140, py 130, radius 130, centre (200, 150).
		float px = measureWidth / 2 - TEXT_SIZE * 3;
		float py = otherMeasureHeight / 2 - PIE_MARGIN;
		
		float radius = Math.min(px, py);
		
		float cx = measureWidth / 2;
		float cy = otherMeasureHeight / 2;
		
		// Writes back to the fields, so later draws keep 1 and 1 until new data is set.
		if(0 == enReadQty && 0 == zhReadQty) {
			enReadQty = 1;
			zhReadQty = 1;
			
			sum_pieChart = 2;
		}
		
		// With English 3 and Chinese 1, English gets 270 degrees and Chinese 90.
		sweepAngle = enReadQty / sum_pieChart * 360;
		
		// Unit vector toward the middle of the English slice in canvas coordinates. English moves
		// 4 px along it and Chinese 4 px against it; a 180-degree slice gives (1, 0), so they
		// split left and right.
		float temp_cx = (float) Math.cos(Math.toRadians(90 - sweepAngle / 2));
		float temp_cy = (float) Math.sin(Math.toRadians(90 - sweepAngle / 2));
		
		// 两块扇形沿分界线的垂直方向各自错开一点
		float en_cx = cx + 4 * temp_cx;
		float en_cy = cy - 4 * temp_cy;
		
		float zh_cx = cx - 4 * temp_cx;
		float zh_cy = cy + 4 * temp_cy;
		
		RectF oval = new RectF(zh_cx - radius, zh_cy - radius, zh_cx + radius, zh_cy + radius);
		RectF oval2 = new RectF(en_cx - radius, en_cy - radius, en_cx + radius, en_cy + radius);
		
		// 英文阅读
		circlePaint.setColor(Color.parseColor(COLOR_EN_PIE));
		// Filled wedge first, then only the outer arc is outlined, without the radius lines.
		canvas.drawArc(oval2, sumAngle, sweepAngle, true, circlePaint);
		canvas.drawArc(oval2, sumAngle, sweepAngle, false, excirclePaint);
		
		// Chinese starts where English ended, so the two fill the circle.
		sumAngle += sweepAngle;
		
		// 图例
		float left = measureWidth * 3/4 - TEXT_SIZE * 3;
		float right = left + TEXT_SIZE;
		
		float bottom = getMeasuredHeight() - EXCIRCLE_STROKE_WIDTH;
		float top = bottom - TEXT_SIZE;
		
		// circlePaint still holds the English colour here, so the square matches its slice; this
		// must come before the colour changes.
		canvas.drawRect(left, top, right, bottom, circlePaint);
		canvas.drawText("英文阅读", right + TEXT_SIZE, bottom - BOTTON_HEIGHT/15, textPaint);
		
		sweepAngle = zhReadQty / sum_pieChart * 360;
		
		System.out.println("sweepAngle:" + sweepAngle + "sumAngle:" + sumAngle);
		
		// 中文阅读
		circlePaint.setColor(Color.parseColor(COLOR_CH_PIE));
		canvas.drawArc(oval, sumAngle, sweepAngle, true, circlePaint);
		canvas.drawArc(oval, sumAngle, sweepAngle, false, excirclePaint);
		
		left = measureWidth / 4 - TEXT_SIZE * 3;
		right = left + TEXT_SIZE;
		
		bottom = getMeasuredHeight() - EXCIRCLE_STROKE_WIDTH;
		top = bottom - TEXT_SIZE;
		
		canvas.drawRect(left, top, right, bottom, circlePaint);
		canvas.drawText("中文阅读", right + TEXT_SIZE, bottom - BOTTON_HEIGHT/ 15, textPaint);
	}

	public void setPieChartData(int zhData, int enData) {
		zhReadQty = zhData;
		enReadQty = enData;
		
		sum_pieChart = zhData + enData;
		
		invalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measureWidth = measureWidth(widthMeasureSpec);
		int measureHeight = measureHeight(heightMeasureSpec);
		setMeasuredDimension(measureWidth, measureHeight);
	}

	private int measureWidth(int measureWidthSpec) {
		int specMode = MeasureSpec.getMode(measureWidthSpec);
		int specSize = MeasureSpec.getSize(measureWidthSpec);
		// 200 is used only for UNSPECIFIED; AT_MOST and EXACTLY both take the spec size.
		int result = 200;
		if (specMode != MeasureSpec.UNSPECIFIED) {
			result = specSize;
		}
		return result;
	}

	private int measureHeight(int measureHeightSpec) {
		int specMode = MeasureSpec.getMode(measureHeightSpec);
		int specSize = MeasureSpec.getSize(measureHeightSpec);
		int result = 300;
		if (specMode != MeasureSpec.UNSPECIFIED) {
			result = specSize;
		}
		return result;
	}
}
