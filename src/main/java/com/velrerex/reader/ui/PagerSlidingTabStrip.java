/*
 * Draws a scrolling row of tabs for a ViewPager, one TextView per page, with a sliding indicator
 * bar, a full-width underline and dividers. setViewPager must come first: it installs the page
 * listener and calls notifyDataSetChanged, which reads the pager's adapter to build the tabs.
 * While the pager scrolls, the listener records the position and offset that onDraw uses to slide
 * the indicator, and keeps the active tab in view. Page selection and several setters rerun
 * updateTabStyles to restyle every tab.
 */
package com.velrerex.reader.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrerex.reader.R;

/**
 * ViewPager的标签栏：图标+标题，选中的标签高亮，下方有指示条
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	public interface IconPagerAdapter {
		int getIconResId(int position);
	}

	private final LinearLayout tabsContainer;
	private ViewPager pager;
	/**
	 * currentPosition and currentPositionOffset follow the pager's scroll for the indicator,
	 * selectedPosition picks the highlighted tab, and lastScrollX skips repeating the same
	 * scrollTo.
	 */
	private int tabCount, currentPosition, selectedPosition, lastScrollX;
	private float currentPositionOffset;
	private final Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG), dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int indicatorColor, underlineColor, dividerColor, tabBackgroundResId;
	private boolean shouldExpand, textAllCaps;
	private int scrollOffset, indicatorHeight, underlineHeight, dividerPadding, tabPadding;
	private int tabTextSize, tabTextColor = 0xFF666666;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Lets the container stretch to the full width when the tabs are narrower, which
		// shouldExpand's equal weights need.
		setFillViewport(true);
		// Without this a ViewGroup skips onDraw, so the indicator, underline and dividers would
		// never be drawn.
		setWillNotDraw(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
		indicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, 0xFF666666);
		underlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, 0x1A000000);
		dividerColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, 0x1A000000);
		indicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, dp(8));
		underlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, dp(2));
		dividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, dp(12));
		tabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, dp(24));
		scrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, dp(52));
		tabBackgroundResId = a.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, 0);
		shouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, false);
		textAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, true);
		a.recycle();
		// Text size is fixed at 12sp, converted to pixels here and applied later with
		// COMPLEX_UNIT_PX.
		tabTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		dividerPaint.setStrokeWidth(dp(1));
	}

	private int dp(int v) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// This replaces any page change listener set earlier on the pager.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPosition = position;
				currentPositionOffset = positionOffset;
				View tab = tabsContainer.getChildAt(position);
				// The strip follows the page offset: 0.5 of the way past a 200 px tab scrolls to
				// 100 px past that tab's left edge, before scrollToChild subtracts scrollOffset.
				scrollToChild(position, tab == null ? 0 : (int) (positionOffset * tab.getWidth()));
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				selectedPosition = position;
				updateTabStyles();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// When scrolling settles, the strip snaps to the current item with no offset, in
				// case the last onPageScrolled left it partway.
				if (state == ViewPager.SCROLL_STATE_IDLE)
					scrollToChild(PagerSlidingTabStrip.this.pager.getCurrentItem(), 0);
			}
		});
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		tabCount = pager.getAdapter().getCount();
		for (int i = 0; i < tabCount; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			CharSequence title = pager.getAdapter().getPageTitle(i);
			tab.setText(title == null ? null : textAllCaps ? title.toString().toUpperCase() : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			if (pager.getAdapter() instanceof IconPagerAdapter) {
				tab.setCompoundDrawablesWithIntrinsicBounds(((IconPagerAdapter) pager.getAdapter()).getIconResId(i), 0, 0, 0);
				tab.setCompoundDrawablePadding(dp(4));
			}
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab);
		}
		// Both positions are reset so the highlight and indicator match the pager before any
		// scroll event arrives.
		currentPosition = selectedPosition = pager.getCurrentItem();
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setBackgroundResource(tabBackgroundResId);
			tab.setPadding(tabPadding, 0, tabPadding, 0);
			// With shouldExpand each tab gets width 0 and weight 1, so all share the container
			// width equally; otherwise each wraps its text.
			tab.setLayoutParams(shouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
			tab.setSelected(i == selectedPosition);
			tab.setTextColor(i == selectedPosition ? indicatorColor : tabTextColor);
		}
	}

	private void scrollToChild(int position, int offset) {
		View tab = tabsContainer.getChildAt(position);
		if (tab == null)
			return;
		// Puts the tab's left edge plus offset scrollOffset px from the strip's left; only the
		// first tab at offset 0 skips the shift, so the strip can rest at 0. E.g. left 300 with
		// scrollOffset 78 scrolls to 222.
		int newScrollX = tab.getLeft() + offset;
		if (position > 0 || offset > 0)
			newScrollX -= scrollOffset;
		if (newScrollX != lastScrollX) {
			lastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (tabCount == 0)
			return;
		int height = getHeight();
		View current = tabsContainer.getChildAt(currentPosition);
		float left = current.getLeft(), right = current.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		// Both edges move linearly toward the next tab: offset 0.25 from a tab at 0..100 toward
		// one at 100..300 gives 25..150.
		if (currentPositionOffset > 0f && next != null) {
			left += currentPositionOffset * (next.getLeft() - left);
			right += currentPositionOffset * (next.getRight() - right);
		}
		rectPaint.setColor(indicatorColor);
		canvas.drawRect(left, height - indicatorHeight, right, height, rectPaint);
		rectPaint.setColor(underlineColor);
		// The underline spans the whole container, not only the visible part, because drawing
		// happens in scrolled content coordinates.
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);
		dividerPaint.setColor(dividerColor);
		for (int i = 0; i < tabCount - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			// Each tab but the last gets a divider at its right edge, inset by dividerPadding top
			// and bottom.
			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
		}
	}

	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		updateTabStyles();
	}

	public void setDividerColor(int color) {
		dividerColor = color;
		invalidate();
	}

	public void setUnderlineHeight(int px) {
		underlineHeight = px;
		invalidate();
	}

	public void setIndicatorHeight(int px) {
		indicatorHeight = px;
		invalidate();
	}

	public void setTextSize(int px) {
		tabTextSize = px;
		updateTabStyles();
	}

	public void setIndicatorColor(int color) {
		indicatorColor = color;
		// The indicator colour is also the selected tab's text colour, so both a restyle and a
		// redraw are needed.
		updateTabStyles();
		invalidate();
	}

	public void setTabBackground(int resId) {
		tabBackgroundResId = resId;
		updateTabStyles();
	}
}
