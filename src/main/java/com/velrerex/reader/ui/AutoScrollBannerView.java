/*
 * Lays out the children side by side, each measured to half the display width, and pages
 * horizontally between positions 0 and childCount-2 so two children show at once. startAutoScroll
 * runs a Handler loop that moves one position every delayTime ms and reverses direction at either
 * end. A touch down stops that loop, and an up or cancel restarts it. Dragging moves content with
 * scrollBy; on release the target comes from fling velocity or the nearest page, snapToScreen
 * starts the Scroller, and computeScroll applies scrollTo on each frame until it finishes.
 */
package com.velrerex.reader.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Scroller;

/**
 * 自动轮播广告条。每个子View占半个屏幕宽度，定时在第一张与倒数第二张之间来回滚动。
 */
public class AutoScrollBannerView extends ViewGroup {
	private static final int STATE_REST = 0;
	private static final int STATE_SCROLLING = 1;
	/**
	 * Compared in pixels per second against the VelocityTracker x velocity when a drag is
	 * released.
	 */
	private static int SNAP_VELOCITY = 600; // 滚动的速度
	private static final String TAG = "AutoScrollBannerView";
	private Scroller scroller; // 负责计算滚动偏移

	/**
	 * Leftmost visible child; snapToScreen clamps it to 0..childCount-2, and it changes only on a
	 * snap, not during a drag.
	 */
	private int curScreen = 0; 
	private int width;	//屏幕的宽度
	private int height;
	// 状态
	private int mState = STATE_REST;
	/**
	 * Holds the scaled edge slop; horizontal movement beyond it switches the intercept state to
	 * scrolling.
	 */
	private int mTouchSlop = 0;  
	private float mLastMotionX = 0;
	private VelocityTracker mTracker = null; 

	
	/**
	 * When set, this ScrollView is told not to intercept on every intercepted event, so horizontal
	 * drags reach this view.
	 */
	private ScrollView mParent;
	public void setmParent(ScrollView mParent) {
		this.mParent = mParent;
	}

	
	private Handler handler = null;
	private int delayTime = 5000;
	/**
	 * true means the loop steps to higher indices; it is flipped only at position 0 and at
	 * childCount-2.
	 */
	private boolean scrollLeft = false;

	public AutoScrollBannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public AutoScrollBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AutoScrollBannerView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Paging uses the display width rather than this view's measured width, so one page is
		// widthPixels/2.
		width = metrics.widthPixels;
		height = metrics.heightPixels;
		mTouchSlop = ViewConfiguration.get(context).getScaledEdgeSlop();
	}

	/**
	 * 开始自动滚动
	 */
	public void startAutoScroll() {
		// Each handled message posts the next one, so the loop runs until stopAutoScroll removes
		// pending message 0.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int nextScreen = curScreen;
				// With 4 children the last position is 2, so the loop visits 0,1,2,1,0,1…; with 2
				// children, next becomes 1 and snapToScreen clamps it back to 0.
				if (curScreen == 0) {
					// 第一条
					scrollLeft = true;
					nextScreen++;
				} else if (curScreen == getChildCount() - 2) {

					// 最后一条
					scrollLeft = false;
					nextScreen--;
				} else if (scrollLeft) {
					// 向左滚
					nextScreen++;
				} else {
					// 向右滚
					nextScreen--;
				}
				snapToScreen(nextScreen);
				sendEmptyMessageDelayed(0, delayTime);
				
				}
		};
		// The first step fires after delayTime, not immediately.
		handler.sendEmptyMessageDelayed(0, delayTime);
	}

	/**
	 * 停止自动滚动
	 */
	public void stopAutoScroll() {
		if (handler != null) {
			handler.removeMessages(0);			
			handler = null;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		
        if(mParent != null){
            // 让父类不拦截touch事件
            mParent.requestDisallowInterceptTouchEvent(true);
        }
		
		if (getChildCount() == 0) {
			// 没有子孩子
			return false;
		}
		
		int action = ev.getAction();
		// Once scrolling, every further move is taken here and sent to onTouchEvent.
		if ((action == MotionEvent.ACTION_MOVE) && (mState != STATE_REST)) {
			// 移动，而且不在休息状态，移动状态
			return true;
		}

		float x = ev.getX();
		switch (action) {
		
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			// If an animation is still running at touch down, the gesture is claimed at once.
			mState = scroller.isFinished() ? STATE_REST : STATE_SCROLLING;
			stopAutoScroll();
			break;
			
		case MotionEvent.ACTION_MOVE:
			int xdiff = (int) Math.abs(mLastMotionX - x);
			if (xdiff > mTouchSlop) {
				mState = STATE_SCROLLING;
			}
			break;
			
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mState = STATE_REST;
			startAutoScroll();
			break;
		}
		return mState != STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 没有孩子就没有必要处理事件
		if (getChildCount() == 0) {
			return false;
		}
		if (mTracker == null) {
			mTracker = VelocityTracker.obtain();
		}
		mTracker.addMovement(event);

		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			mLastMotionX = x;
			stopAutoScroll();
			break;
			
		case MotionEvent.ACTION_MOVE:
			
			// Positive when the finger moves left, which scrolls toward higher indices.
			int detaX = (int) (mLastMotionX - x);
			
			// At position 0 only leftward finger moves are applied. mLastMotionX is left unchanged
			// for ignored moves, so content moves only once the finger passes the point where it
			// was last applied.
			if (curScreen == 0) {
				//滚动到头
				if (detaX > 0) {
					scrollBy(detaX, 0);
					mLastMotionX = x;
				}
			} else if (curScreen == getChildCount() - 2) {
				//滚动到尾
				if (detaX < 0) {
					scrollBy(detaX, 0);
					mLastMotionX = x;
				}
			} else {
				scrollBy(detaX, 0);
				mLastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// 速度单位：像素/秒
			mTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mTracker.getXVelocity();
			// Positive velocity means the finger moved right, so the previous position is chosen.
			// curScreen+1 may equal childCount-1, which snapToScreen clamps to childCount-2.
			if ((velocityX > SNAP_VELOCITY) && (curScreen > 0)) {
				snapToScreen(curScreen - 1);
			} else if ((velocityX < -SNAP_VELOCITY)
					&& (curScreen < (getChildCount() - 1))) {
				snapToScreen(curScreen + 1);
			} else {
				snapToDestination();
			}
			if (mTracker != null) {
				mTracker.recycle();
				mTracker = null;
			}
			startAutoScroll();
			mState = STATE_REST;
			break;
		}
		return true;
	}
	
	

	private void snapToDestination() {
		int scrollX = getScrollX();
		// Rounds to the nearest half-width page: with width 1080, scrollX 800 gives (800+270)/540
		// = 1 and scrollX 830 gives 1100/540 = 2.
		int destScreen = (scrollX + width / 4) / (width / 2);
		snapToScreen(destScreen);
	}

	/**
	 * 设置目标view
	 * 
	 * @param which
	 *            比如 宽度为250；view共有10个
	 *            那么index可以为0 ~8(最后一对的第一个)；
	 */
	private void snapToScreen(int which) {
		curScreen = which;
		if (curScreen > getChildCount() - 2) {
			curScreen = getChildCount() - 2;
		}
		if (curScreen < 0) {
			curScreen = 0;
		}
		// Duration is twice the distance in ms: width 1080 moving from scrollX 540 to position 2
		// gives dx 540 and 1080 ms.
		int dx = curScreen * width / 2 - getScrollX();
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.abs(dx) * 2);
		// The redraw calls computeScroll, which keeps the animation going.
		invalidate();
	}

	// 测量:设置自身想要的大小
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		// 设置父View的宽高
		setMeasuredDimension(w, h);
		// 每个子View宽度为屏幕宽度的一半
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			// Width is exactly half the display width whatever this view's own width; height uses
			// the parent's spec.
			int ww = MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY);
			v.measure(ww, heightMeasureSpec);
		}

	}

	// 摆放子View，从左到右依次排列
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// 负责摆放子View
		int count = getChildCount();
		int left = 0;
		for (int i = 0; i < count; i++) {
			View v = getChildAt(i);
			// Children run on from x = 0 past this view's right edge and are brought into view
			// through scrollX.
			v
					.layout(left, 0, left + v.getMeasuredWidth(), v
							.getMeasuredHeight());
			// 下一个View摆放位置起于 上一个View左边 + 上一个View的宽度;
			left += v.getMeasuredWidth();
		}

	}

	@Override
	public void computeScroll() {
		// Returns false once the scroll has finished, which ends the postInvalidate chain.
		if (scroller.computeScrollOffset()) {
			// true 没有到目的地,动画还可以执行
			int curX = scroller.getCurrX();
			int curY = scroller.getCurrY();
			// 移动
			scrollTo(curX, curY);
			// 提交一次界面的更新;
			postInvalidate();
		}
	}
}
