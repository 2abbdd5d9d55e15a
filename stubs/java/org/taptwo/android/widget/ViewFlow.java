// Stand-in for taptwo's ViewFlow (the fork with side buffer and auto-flow timer): its adapter's views one screen at a time.
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.Scroller;

public class ViewFlow extends AdapterView<Adapter> {
	private static final int SNAP_VELOCITY = 600;
	private Adapter mAdapter;
	private int mFirst, mCurrent, mSideBuffer;
	private final Scroller mScroller;
	private VelocityTracker mTracker;
	private float mDownX, mDownY, mLastX;
	private boolean mDragging, mAuto;
	private final int mTouchSlop;
	private FlowIndicator mIndicator;
	private ScrollView mParent;
	private long timeSpan = 3000;
	private final Handler mTimer = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			snapTo(mCurrent + 1);
			sendEmptyMessageDelayed(0, timeSpan);
		}
	};
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			removeAllViewsInLayout();
			setSelection(mCurrent);
		}
	};

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setmParent(ScrollView parent) {
		mParent = parent;
	}

	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
		if (mIndicator != null)
			mIndicator.setViewFlow(this);
	}

	public int getViewsCount() {
		return mSideBuffer;
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		mIndicator = indicator;
		indicator.setViewFlow(this);
		indicator.onSwitched(getSelectedView(), mCurrent);
	}

	public void startAutoFlowTimer() {
		mAuto = true;
		mTimer.removeMessages(0);
		mTimer.sendEmptyMessageDelayed(0, timeSpan);
	}

	public void stopAutoFlowTimer() {
		mAuto = false;
		mTimer.removeMessages(0);
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (adapter != null)
			adapter.registerDataSetObserver(mObserver);
		removeAllViewsInLayout();
		setSelection(0);
	}

	@Override
	public View getSelectedView() {
		return getChildAt(mCurrent - mFirst);
	}

	@Override
	public void setSelection(int position) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		mCurrent = Math.max(0, Math.min(position, count - 1));
		mScroller.forceFinished(true);
		fill();
		scrollTo((mCurrent - mFirst) * getWidth(), 0);
	}

	/** keeps the views of the shown position and its neighbours as children */
	private void fill() {
		SparseArray<View> old = new SparseArray<View>();
		for (int i = 0; i < getChildCount(); i++)
			old.put(mFirst + i, getChildAt(i));
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// The window is at most mCurrent-1 to mCurrent+1, whatever setmSideBuffer set; taptwo's
		// ViewFlow keeps mSideBuffer views on each side of the shown one.
		mFirst = Math.max(0, mCurrent - 1);
		for (int p = mFirst; p < count && p <= mCurrent + 1; p++) {
			View v = old.get(p);
			if (v == null)
				v = mAdapter.getView(p, null, this);
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			addViewInLayout(v, -1, lp != null ? lp : new ViewGroup.LayoutParams(-1, -1), true);
		}
		requestLayout();
		if (mIndicator != null)
			mIndicator.onSwitched(getSelectedView(), mCurrent);
	}

	private void snapTo(int position) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (position < 0 || position >= count)
			position = mCurrent;
		computeScroll();
		int w = getWidth(), oldFirst = mFirst, x = getScrollX();
		mCurrent = position;
		fill();
		x += (oldFirst - mFirst) * w;
		int endX = (mCurrent - mFirst) * w;
		mScroller.startScroll(x, 0, endX - x, 0, Math.min(Math.abs(endX - x) * 2, 800));
		scrollTo(x, 0);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec), h = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
			h = Math.max(h, v.getMeasuredHeight());
		}
		setMeasuredDimension(w, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * w, 0, (i + 1) * w, getChildAt(i).getMeasuredHeight());
		if (mScroller.isFinished())
			scrollTo((mCurrent - mFirst) * w, 0);
	}

	private boolean startDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
			mDragging = true;
			mLastX = ev.getX();
			if (mParent != null)
				mParent.requestDisallowInterceptTouchEvent(true);
		}
		return mDragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = !mScroller.isFinished();
			mTimer.removeMessages(0);
			break;
		case MotionEvent.ACTION_MOVE:
			return startDrag(ev);
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mAuto)
				startAutoFlowTimer();
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0)
			return false;
		if (mTracker == null)
			mTracker = VelocityTracker.obtain();
		mTracker.addMovement(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mTimer.removeMessages(0);
			break;
		case MotionEvent.ACTION_MOVE:
			if (startDrag(ev)) {
				int max = (getChildCount() - 1) * getWidth();
				scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (mLastX - ev.getX()))), 0);
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTracker.computeCurrentVelocity(1000);
			float vx = mTracker.getXVelocity();
			int w = Math.max(1, getWidth());
			int target = mFirst + Math.round(getScrollX() / (float) w);
			if (vx > SNAP_VELOCITY)
				target = mCurrent - 1;
			else if (vx < -SNAP_VELOCITY)
				target = mCurrent + 1;
			snapTo(target);
			mTracker.recycle();
			mTracker = null;
			mDragging = false;
			if (mAuto)
				startAutoFlowTimer();
			break;
		}
		return true;
	}
}
