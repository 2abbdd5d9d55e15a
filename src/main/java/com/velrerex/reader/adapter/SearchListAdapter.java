/*
 * Lists search hits, each row showing a snippet with the match in red and the hit's page number.
 * The lists passed in are matched by position: strings holds the snippets, starts the match
 * offsets and pageNums the pages. The single length value is the match length for every row. Rows
 * are inflated once and reuse a ViewHolder tag.
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrerex.reader.R;

import java.util.ArrayList;

public class SearchListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private ArrayList<String> strings;
	private ArrayList<Integer> starts;
	private int length;
	private ArrayList<Integer> pageNums;

	public SearchListAdapter(Context context, ArrayList<String> strings,
			ArrayList<Integer> starts, int length, ArrayList<Integer> pageNums) {
		this.strings = strings;
		mInflater = LayoutInflater.from(context);
		this.starts = starts;
		this.length = length;
		this.pageNums = pageNums;
	}

	@Override
	public int getCount() {
		return strings.size();
	}

	@Override
	public Object getItem(int position) {
		return strings.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.e("adpater", "String 大小" + strings.size());
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.searchlistitem, null);
			holder = new ViewHolder();
			holder.content = (TextView) convertView
					.findViewById(R.id.search_content);
			holder.searchPage = (TextView) convertView
					.findViewById(R.id.search_page);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String searchText = strings.get(position);
		// Three dots follow the snippet. The red span runs from the start offset up to, but not
		// including, start plus length. With start 5 and length 3, characters 5 to 7 turn red. The
		// end must not pass the snippet length plus three, or setSpan throws.
		SpannableString ss = new SpannableString(searchText + "...");
		ss.setSpan(new ForegroundColorSpan(Color.RED),
				starts.get(position).intValue(),
				starts.get(position).intValue() + length,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		holder.content.setText(ss);
		holder.searchPage.setText("Page" + String.valueOf(pageNums.get(position)));
		holder.searchPage.setVisibility(View.VISIBLE);
		return convertView;
	}

	public class ViewHolder {
		TextView content;
		TextView searchPage;
	}
}
