/*
 * Popup menu of icon-and-title entries in a horizontal strip. Entries become child views of the
 * tracks container in the order they are added; tapping one closes the popup and reports its
 * position and action id to the listener. show places the window above or below a rectangle given
 * relative to the anchor view and shows the matching arrow.
 */
package com.velrerex.reader.note.interative;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velrerex.reader.R;

/** 长按选中文字后弹出的图标菜单 */
public class QuickAction {
	private Context context;
	private PopupWindow window;
	private View root;
	private ViewGroup tracks;
	private OnActionItemClickListener listener;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public QuickAction(Context context) {
		this.context = context;
		root = LayoutInflater.from(context).inflate(R.layout.popup_horizontal, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		// Sized to its content; no background is set unless setBackgroundDrawable is called.
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
	}

	public void setBackgroundDrawable(Drawable background) {
		window.setBackgroundDrawable(background);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void addActionItem(ActionItem item) {
		// The position is captured before addView, so the first entry is 0 and the second 1.
		final int pos = tracks.getChildCount();
		final int actionId = item.getActionId();
		View v = LayoutInflater.from(context).inflate(R.layout.action_item_horizontal, tracks, false);
		((ImageView) v.findViewById(R.id.iv_icon)).setImageDrawable(item.getIcon());
		((TextView) v.findViewById(R.id.title)).setText(item.getTitle());
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The window is already closed when the listener runs.
				dismiss();
				if (listener != null)
					listener.onItemClick(QuickAction.this, pos, actionId);
			}
		});
		tracks.addView(v);
	}

	// rect相对于anchor; 上方放得下就显示在上方(下箭头), 否则显示在下方(上箭头)
	public void show(View anchor, Rect rect) {
		int[] loc = new int[2];
		anchor.getLocationOnScreen(loc);
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int h = root.getMeasuredHeight();
		// Shown above when the rectangle's top on screen is lower than the popup's height; anchor
		// at y 100, rect.top 200 and height 150 give 300 > 150, so above.
		boolean above = loc[1] + rect.top > h;
		root.findViewById(R.id.arrow_down).setVisibility(above ? View.VISIBLE : View.GONE);
		root.findViewById(R.id.arrow_up).setVisibility(above ? View.GONE : View.VISIBLE);
		// Measured again because changing which arrow is visible changes the popup's size.
		root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Centred on the rectangle and clamped to 0 on the left.
		int x = Math.max(0, loc[0] + rect.centerX() - root.getMeasuredWidth() / 2);
		// Above, the popup's bottom meets the rectangle's top; below, its top meets the
		// rectangle's bottom.
		int y = above ? loc[1] + rect.top - root.getMeasuredHeight() : loc[1] + rect.bottom;
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		window.dismiss();
	}
}
