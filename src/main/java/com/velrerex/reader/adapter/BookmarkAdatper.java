/*
 * List adapter for BookmarkInfo entries. Each row shows a shortened excerpt, the mark time cut to
 * 16 characters, and the page number as "第N页".
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.BookmarkInfo;

import java.util.ArrayList;

/**
 * 书签列表
 */
public class BookmarkAdatper extends BaseAdapter {
	private Context mContext;
	private ArrayList<BookmarkInfo> list;

	public BookmarkAdatper(Context context, ArrayList<BookmarkInfo> list) {
		mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// There is no holder, so the three TextViews are looked up on every call.
		if (convertView == null)
			convertView = View.inflate(mContext, R.layout.bookmarklist_item, null);
		BookmarkInfo info = list.get(position);
		String content = info.getMarkContent() == null ? "" : info.getMarkContent();
		// Only text longer than 18 characters is cut, to its first 16 characters plus "...". An
		// excerpt of 17 or 18 characters is shown whole.
		if (content.length() > 18)
			content = content.substring(0, 16) + "...";
		String time = info.getMarkTime() == null ? "" : info.getMarkTime();
		// Keeps only the first 16 characters. For example, a 19-character value loses its last 3.
		// A null time shows as empty.
		if (time.length() > 16)
			time = time.substring(0, 16);
		((TextView) convertView.findViewById(R.id.tv_bookmark_content)).setText(content);
		((TextView) convertView.findViewById(R.id.tv_bookmark_time)).setText(time);
		((TextView) convertView.findViewById(R.id.tv_bookmark_page)).setText("第" + info.getPage() + "页");
		return convertView;
	}
}
