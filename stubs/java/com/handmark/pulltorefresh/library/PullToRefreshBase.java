// Stand-in for handmark's Android-PullToRefresh base: a header above the refreshable view, pulled down at the top to refresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final TextView mHeader;
	private final T mRefreshableView;
	private OnRefreshListener<T> mListener;
	private final int mTouchSlop, mReadyHeight;
	private float mDownX, mDownY;
	private boolean mPulling, mRefreshing;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	/**
	 * No styled attributes are read, so there is no ptrMode and only a pull down from the top
	 * refreshes. The library can also pull from the end.
	 */
	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mReadyHeight = (int) (60 * getResources().getDisplayMetrics().density);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		super.addView(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mRefreshableView = createRefreshableView(context, attrs);
		super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPull();

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		((ViewGroup) mRefreshableView).addView(child, index, params);
	}

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	/**
	 * The header drops to zero height at once, with none of the library's scroll-back animation.
	 */
	public final void onRefreshComplete() {
		mRefreshing = false;
		setHeader(0, null);
	}

	private void setHeader(int height, String text) {
		mHeader.getLayoutParams().height = height;
		mHeader.setText(text);
		mHeader.requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing)
			return false;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
			mPulling = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && isReadyForPull()) {
			float dy = ev.getY() - mDownY;
			mPulling = dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX);
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mPulling)
			return false;
		int h = (int) Math.max(0, (ev.getY() - mDownY) / 2);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			setHeader(h, h >= mReadyHeight ? "松开刷新..." : "下拉刷新...");
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			if (h >= mReadyHeight && ev.getAction() == MotionEvent.ACTION_UP) {
				mRefreshing = true;
				setHeader(mReadyHeight, "正在刷新...");
				if (mListener != null)
					mListener.onRefresh(this);
			} else {
				setHeader(0, null);
			}
			break;
		}
		return true;
	}
}
