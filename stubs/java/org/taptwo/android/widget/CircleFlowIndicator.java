// Stand-in for taptwo ViewFlow's CircleFlowIndicator: one dot per item, the shown one filled in the active colour.
package org.taptwo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velrerex.reader.R;

public class CircleFlowIndicator extends View implements FlowIndicator {
	private final Paint mActive = new Paint(Paint.ANTI_ALIAS_FLAG), mInactive = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;
	private ViewFlow mViewFlow;
	private int mCurrent;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleFlowIndicator);
		mActive.setColor(a.getColor(R.styleable.CircleFlowIndicator_activeColor, 0xFFFFFFFF));
		mInactive.setColor(a.getColor(R.styleable.CircleFlowIndicator_inactiveColor, 0x44FFFFFF));
		mRadius = a.getDimension(R.styleable.CircleFlowIndicator_radius, 4 * getResources().getDisplayMetrics().density);
		a.recycle();
	}

	public void setViewFlow(ViewFlow view) {
		mViewFlow = view;
		requestLayout();
		invalidate();
	}

	/**
	 * The active dot moves only when a switch is reported, not while the flow is dragged, unlike
	 * taptwo's indicator, which also follows the scroll through onScrolled.
	 */
	public void onSwitched(View view, int position) {
		mCurrent = position;
		invalidate();
	}

	private int count() {
		return mViewFlow == null ? 0 : mViewFlow.getViewsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) (count() * 3 * mRadius) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize((int) (2 * mRadius) + 1 + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = count();
		float x = getPaddingLeft() + 1.5f * mRadius, y = getPaddingTop() + mRadius;
		for (int i = 0; i < count; i++, x += 3 * mRadius)
			canvas.drawCircle(x, y, mRadius, i == mCurrent % count ? mActive : mInactive);
	}
}
