/*
 * Shows notes as list rows with the chapter, time, selected passage and note text from each
 * NoteBean. Each row is inflated once and its four text views are cached in a ViewHolder tag. The
 * selected passage is clipped using the same width bands and limits as the contents list. When
 * curReadType equals 1 the shorter limits apply and the chapter label is Chinese; otherwise the
 * label is English.
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.NoteBean;

import java.util.ArrayList;

/**
 * 展示笔记
 */
public class ShowNoteAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private Context context;
	private ArrayList<NoteBean> beans;
	private int width;
	private int curReadType;

	/**
	 * The list is held by reference. Width and curReadType are set only here, so the clipping
	 * rules stay fixed for the adapter's lifetime.
	 */
	public ShowNoteAdapter(Context context, ArrayList<NoteBean> notes, int curReadType, int width) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		beans = notes;
		this.width = width;
		this.curReadType = curReadType;

	}

	@Override
	public int getCount() {
		return beans.size();
	}

	@Override
	public Object getItem(int position) {
		return beans.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.note_list_item, null);
			holder = new ViewHolder();
			holder.chapterID = (TextView) convertView.findViewById(R.id.note_chapter);
			holder.noteTime = (TextView) convertView.findViewById(R.id.note_time);
			holder.noteSelection = (TextView) convertView.findViewById(R.id.note_Selection);
			holder.noteContent = (TextView) convertView.findViewById(R.id.note_content);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NoteBean bean = beans.get(position);
		String noteSelectionString = bean.getSelectedString();
		if (curReadType != 1) {
			// The bands split the width at 320, 480 and 640 and cover every value. A passage
			// longer than its band's limit is cut to three fewer characters plus dots. For
			// example, at width 600 a 45-character passage shows 36 characters and dots.
			if (width <= 320) {
				if (noteSelectionString.length() > 30) {
					String newString = noteSelectionString.substring(0, 27);
					holder.noteSelection.setText(newString + "...");
				} else {
					holder.noteSelection.setText(noteSelectionString);
				}
			} else if (width > 320 && width <= 480) {
				if (noteSelectionString.length() > 35) {
					String newString = noteSelectionString.substring(0, 32);
					holder.noteSelection.setText(newString + "...");
				} else {
					holder.noteSelection.setText(noteSelectionString);
				}
			} else if (width > 480 && width <= 640) {
				if (noteSelectionString.length() > 39) {
					String newString = noteSelectionString.substring(0, 36);
					holder.noteSelection.setText(newString + "...");
				} else {
					holder.noteSelection.setText(noteSelectionString);
				}
			} else if (width > 640) {
				if (noteSelectionString.length() > 40) {
					String newString = noteSelectionString.substring(0, 37);
					holder.noteSelection.setText(newString + "...");
				} else {
					holder.noteSelection.setText(noteSelectionString);
				}
			}
			holder.chapterID.setText("Chapter:" + bean.getChapterID());
		} else {
			// The limits here are 14, 17, 18 and 19. The two widest bands both cut to 17
			// characters, so at width 700 a 20-character passage shows 17 characters plus dots.
			if (width <= 320) {
				if (noteSelectionString.length() > 14) {
					String newString = noteSelectionString.substring(0, 12);
					holder.noteSelection.setText(newString + "...");
				} else {
					holder.noteSelection.setText(noteSelectionString);
				}
			} else if (width > 320 && width <= 480) {
				if (noteSelectionString.length() > 17) {
					String newString = noteSelectionString.substring(0, 15);
					holder.noteSelection.setText(newString + "...");
				} else {
					holder.noteSelection.setText(noteSelectionString);
				}
			} else if (width > 480 && width <= 640) {
				if (noteSelectionString.length() > 18) {
					String newString = noteSelectionString.substring(0, 17);
					holder.noteSelection.setText(newString + "...");
				} else {
					holder.noteSelection.setText(noteSelectionString);
				}
			} else if (width > 640) {
				if (noteSelectionString.length() > 19) {
					String newString = noteSelectionString.substring(0, 17);
					holder.noteSelection.setText(newString + "...");
				} else {
					holder.noteSelection.setText(noteSelectionString);
				}
			}
			holder.chapterID.setText("章节:" + bean.getChapterID());
		}
		// Time and note text are set in full on every call, so a recycled row never keeps an older
		// entry's values.
		holder.noteTime.setText(bean.getTime());
		holder.noteContent.setText(bean.getNoteText());
		return convertView;
	}

	public class ViewHolder {
		TextView chapterID;
		TextView noteTime;
		TextView noteSelection;
		TextView noteContent;
	}

}
