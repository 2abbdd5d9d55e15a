/*
 * Shows bookmark entries as list rows with each MarkVo's text and time. Text longer than 18
 * characters is clipped to 16 characters plus three dots. Each row view is inflated once and keeps
 * a BookmarkBean as its tag, which holds its two text views.
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.BookmarkBean;
import com.velrerex.reader.bean.MarkVo;

import java.util.ArrayList;

public class MarkAdapter extends BaseAdapter {
	private ArrayList<MarkVo> list = null;
	private Context mContext;

	public MarkAdapter(Context c, ArrayList<MarkVo> list, ListView markList) {
		this.mContext = c;
		this.list = list;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// A new BookmarkBean is made on every call, but when the row is recycled it is replaced by
		// the tag.
		BookmarkBean bean = new BookmarkBean();
		if (convertView == null) {
			view = inflater.inflate(R.layout.bookmark_list_item, null);
			bean.mark_time = (TextView) view.findViewById(R.id.tv_bookmark_time);
			bean.mark_content = (TextView) view.findViewById(R.id.tv_bookmark_content);
			view.setTag(bean);
		} else {
			bean = (BookmarkBean) view.getTag();
		}
		MarkVo mark = list.get(position);
		String markWord = mark.getText();
		if(markWord.length()>18) {
			String newString = markWord.substring(0,16);
			bean.mark_content.setText(newString + "...");
		} else {
			bean.mark_content.setText(markWord);
		}
		String markTime = mark.getTime();
		// The time string must hold at least 16 characters, or substring throws.
		markTime = markTime.substring(0, 16);
		bean.mark_time.setText(markTime);
		return view;
	}

	@Override
	public int getCount() {
		return list.size();
	}

}
