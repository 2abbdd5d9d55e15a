/*
 * Shows a list of strings as list rows, clipping each one to fit. Each row is inflated once and
 * its text view is kept in a ViewHolder tag, so recycled rows skip the lookup. The length limit
 * depends on two values fixed at construction. One is the width, split into bands at 320, 480 and
 * 640. The other is whether curReadType equals 1, which selects shorter limits.
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrerex.reader.R;

import java.util.ArrayList;

public class ContentsAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private Context context;
	private ArrayList<String> contents;
	private int width;
	private int curReadType;
	
	/**
	 * Holds the caller's list by reference, not a copy. Width and curReadType are set only here.
	 */
	public ContentsAdapter(Context context,
			ArrayList<String> contents,int curReadType,int width) {
		this.context = context;
		this.contents = contents;
		layoutInflater = LayoutInflater.from(context);
		this.width = width;
		this.curReadType = curReadType;
	}

	@Override
	public int getCount() {
		return contents.size();
	}

	@Override
	public Object getItem(int position) {
		return contents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so one is inflated and gets a
		// holder as its tag. Otherwise the holder stored earlier is read back.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.contents_list_item,
					null);
			holder = new ViewHolder();
			holder.contentsDetail = (TextView) convertView
					.findViewById(R.id.tv_contents_detail);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String detail = contents.get(position);
		// A string longer than its band's limit is cut to three fewer characters plus three dots,
		// so the result is exactly the limit. For example, at width 400 a 36-character entry shows
		// 32 characters and dots, 35 in all.
		if(curReadType != 1) {
			if(width  <= 320) {
			if(detail.length()>30) {
				String newString = detail.substring(0,27);
				holder.contentsDetail.setText(newString + "...");
			} else {
				holder.contentsDetail.setText(detail);
			}
			} else if (width >320 && width <= 480) {
				if(detail.length()>35) {
					String newString = detail.substring(0,32);
					holder.contentsDetail.setText(newString + "...");
				} else {
					holder.contentsDetail.setText(detail);
				}
			} else if (width >480 && width <= 640) {
				if(detail.length()>39) {
					String newString = detail.substring(0,36);
					holder.contentsDetail.setText(newString + "...");
				} else {
					holder.contentsDetail.setText(detail);
				}
			} else if (width>640){
				if(detail.length()>40) {
					String newString = detail.substring(0,37);
					holder.contentsDetail.setText(newString + "...");
				} else {
					holder.contentsDetail.setText(detail);
				}
			} 
		}
		else {
			// Here a 15-character entry at width 300 becomes 12 characters plus dots. Above 640
			// the cut stays at 17, as in the band below.
			if(width  <= 320) {
				if(detail.length()>14) {
					String newString = detail.substring(0,12);
					holder.contentsDetail.setText(newString + "...");
				} else {
					holder.contentsDetail.setText(detail);
				}
				} else if (width >320 && width <= 480) {
					if(detail.length()>17) {
						String newString = detail.substring(0,15);
						holder.contentsDetail.setText(newString + "...");
					} else {
						holder.contentsDetail.setText(detail);
					}
				} else if (width >480 && width <= 640) {
					if(detail.length()>18) {
						String newString = detail.substring(0,17);
						holder.contentsDetail.setText(newString + "...");
					} else {
						holder.contentsDetail.setText(detail);
					}
				} else if (width>640){
					if(detail.length()>19) {
						String newString = detail.substring(0,17);
						holder.contentsDetail.setText(newString + "...");
					} else {
						holder.contentsDetail.setText(detail);
					}
				} 
		}
		return convertView;
	}

	public class ViewHolder {
		TextView contentsDetail;
	}
}
