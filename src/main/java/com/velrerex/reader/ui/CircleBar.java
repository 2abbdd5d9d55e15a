/*
 * Draws a square progress ring with a percentage in the middle. setPercent stores the target text
 * and sweep angle, and startCustomAnimation runs BarAnimation over 2000 ms, which grows the drawn
 * sweep and the shown count from zero to those targets and asks for redraws. onMeasure derives the
 * stroke width and three concentric rectangles from the width. onDraw draws two dashed guide
 * circles, the arc from the top (counterclockwise when setTurnOver(true)), and the centred "N%"
 * text. setPercent must be called before the animation, or the old target is shown.
 */
package com.velrerex.reader.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.velrerex.reader.R;

/**
 * 
 * 动画显示的加载状态
 * 
 * 
 */
public class CircleBar extends View {
	private Paint textPaint;
	private Paint mColorWheelPaint; // 画笔1
	private int wheelColor = 0x0FF00000;
	private int whiteColor = Color.WHITE;
	private float mSweepAngle; // 数值比例对应的角度
	private float mColorWheelRadius, mRadiusIn, mRadiusOut;
	/**
	 * Replaced in onMeasure by a twelfth of the size; 10 applies only until the first measure.
	 */
	private float circleStrokeWidth = 10.0f;
	private RectF mColorWheelRectangle = new RectF();
	private RectF mColorWheelRectangleOut = new RectF();
	private RectF mColorWheelRectangleIn = new RectF();
	private String mText;
	/**
	 * Sweep currently drawn; mSweepAngle is the target it animates toward.
	 */
	private float mSweepAnglePer = 0.0f;
	private int mTextSize = 40;
	BarAnimation anim;
	private int mCount;
	private Paint dashPaint;
	private float dash = 2.0f; // 外接虚线的dash大小
	/**
	 * When true the arc is drawn backward from the top, ending at -90 degrees.
	 */
	private boolean isTurnOver = false;// 是否顺时针还是逆时针

	public CircleBar(Context context) {
		super(context);
		init(context, null, 0);
	}

	public CircleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);

	}

	public CircleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	private void init(Context context, AttributeSet attrs, int defStyle) {
		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.PercentCircle);
		// Gives 0 when the attribute is absent, and onMeasure then uses a quarter of the size.
		mTextSize = (int) a.getDimension(R.styleable.PercentCircle_circleTextSize, 0);
		wheelColor = a.getColor(R.styleable.PercentCircle_circleColor, 0x0FF00000);
		dash = context.getResources().getDimension(R.dimen.circleBar_dash);

		// 色轮画笔1
		mColorWheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mColorWheelPaint.setColor(wheelColor);
		mColorWheelPaint.setStyle(Paint.Style.STROKE);
		mColorWheelPaint.setStrokeWidth(circleStrokeWidth);

		// 圆的虚线边框
		PathEffect pe = new DashPathEffect(new float[] { dash, dash, dash, dash },
				1);
		dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		dashPaint.setColor(Color.parseColor("#7f7f7f"));
		dashPaint.setStyle(Paint.Style.STROKE);
		dashPaint.setStrokeWidth(1);
		// Dashes and gaps are each `dash` long, read from a dimension resource.
		dashPaint.setPathEffect(pe);

		// 中间文字,也就是百分比
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		textPaint.setColor(Color.parseColor("#515151"));
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setTextSize(mTextSize);
		mText = "0";

		mSweepAngle = 0;

		anim = new BarAnimation();
		anim.setDuration(2000);

		a.recycle();
	}

	public void setTurnOver(boolean turnOver) {
		isTurnOver = turnOver;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawArc(mColorWheelRectangleIn, -90, 360, false, dashPaint);
		canvas.drawArc(mColorWheelRectangleOut, -90, 360, false, dashPaint);
		if (isTurnOver) {
			canvas.drawArc(mColorWheelRectangle, -90 - mSweepAnglePer,
					mSweepAnglePer, false, mColorWheelPaint);
		} else {
			canvas.drawArc(mColorWheelRectangle, -90, mSweepAnglePer, false,
					mColorWheelPaint);
		}
		// 绘制文字 矩阵
		Rect bounds = new Rect();
		// Uses the animated mCount, so the number counts up with the arc.
		String textstr = mCount + "%";
		textPaint.getTextBounds(textstr, 0, textstr.length(), bounds);
		// Centres the text horizontally by measured width and vertically by half the glyph bounds
		// height.
		canvas.drawText(textstr + "",
				mColorWheelRectangle.centerX() - textPaint.measureText(textstr)
						/ 2, mColorWheelRectangle.centerY() + bounds.height()
						/ 2, textPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The result is discarded; the view is squared from the width alone.
		getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		final int chosenDimension = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		setMeasuredDimension(chosenDimension, chosenDimension);

		// For width 240: stroke 20, ring rect 20..220 (stroke spans 10..30), inner dashed rect
		// 29..211, outer 11..229. Both dashed circles sit 1 px inside the ring's edges, all
		// centred at 120.
		circleStrokeWidth = chosenDimension / 12;
		float mLeftAlign = circleStrokeWidth * 3 / 2 - 1;
		float mRightAlign = circleStrokeWidth / 2 + 1;
		mColorWheelRadius = chosenDimension - circleStrokeWidth;
		mRadiusOut = chosenDimension - mRightAlign;
		mRadiusIn = chosenDimension - mLeftAlign;
		mColorWheelRectangle.set(circleStrokeWidth, circleStrokeWidth,
				mColorWheelRadius, mColorWheelRadius);
		mColorWheelRectangleIn.set(mLeftAlign, mLeftAlign, mRadiusIn,
				mRadiusIn);
		mColorWheelRectangleOut.set(mRightAlign, mRightAlign, mRadiusOut,
				mRadiusOut);

		textPaint.setTextSize(mTextSize > 0 ? mTextSize : chosenDimension / 4);
		mColorWheelPaint.setStrokeWidth(circleStrokeWidth);
	}

	public void startCustomAnimation() {
		this.startAnimation(anim);
	}

	/**
	 * 传递进来的是百分比
	 * 
	 * @param data 百分比
	 */
	public void setPercent(int data) {

		mText = data + "";
		// Integer arithmetic: 33 gives 11880/100 = 118 degrees.
		mSweepAngle = data * 360 / 100;
	}

	public class BarAnimation extends Animation {

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation t) {
			super.applyTransformation(interpolatedTime, t);

			// The final frame uses the exact targets; halfway through with 50 the count shows 25.
			if (interpolatedTime < 1.0f) {
				mSweepAnglePer = mSweepAngle * interpolatedTime;
				mCount = (int) (Float.parseFloat(mText) * interpolatedTime);
			} else {
				mSweepAnglePer = mSweepAngle;
				mCount = Integer.parseInt(mText);
			}
			postInvalidate();

		}

	}

}
