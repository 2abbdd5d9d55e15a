/*
 * Shows a flat list of BookCategory objects as rows of two, where row n uses items 2n and 2n+1. A
 * row whose first item is top-level is a label row with its own view type. Other rows show two
 * category cells, and each clickable cell opens CategoryActivity2 with its category. Because every
 * row reads a pair, a list of odd size never shows its last item.
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.activities.CategoryActivity2;
import com.velrerex.reader.bean.BookCategory;

import java.util.List;

/**
 * 分类列表：每行两项，顶级分类为标签行（解析时标签已加两次，子分类补足为偶数）
 */
public class Categories2ListAdapter extends BaseAdapter {
	private Context mContext;
	private List<BookCategory> items;

	public Categories2ListAdapter(Context context, List<BookCategory> items) {
		mContext = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		// Integer division, so 7 items give 3 rows and the last item is dropped.
		return items.size() / 2;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position * 2);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The two view types keep label rows and data rows from being recycled into each other's
		// layout.
		return items.get(position * 2).isTop() ? 0 : 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BookCategory first = items.get(position * 2);
		if (first.isTop()) {
			if (convertView == null)
				convertView = View.inflate(mContext, R.layout.category_label, null);
			((TextView) convertView.findViewById(R.id.tv_category_label)).setText(first.getTag());
			return convertView;
		}
		if (convertView == null)
			convertView = View.inflate(mContext, R.layout.lv_bookcity_categoriesitem, null);
		// Color 1 selects the orange background, and any other value selects blue.
		convertView.setBackgroundResource(first.getColor() == 1 ? R.drawable.category_data_bg_orange
				: R.drawable.category_data_bg_blue);
		bindCell((TextView) convertView.findViewById(R.id.tv_category_item1), first);
		bindCell((TextView) convertView.findViewById(R.id.tv_category_item2), items.get(position * 2 + 1));
		return convertView;
	}

	private void bindCell(TextView tv, final BookCategory category) {
		tv.setText(category.getName());
		// A recycled cell may still carry a listener from an earlier category, so the listener is
		// cleared before returning.
		if (!category.isClickable()) {
			tv.setOnClickListener(null);
			tv.setClickable(false);
			return;
		}
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CategoryActivity2.class);
				intent.putExtra("category", category);
				mContext.startActivity(intent);
			}
		});
	}
}
