/*
 * One QuickAction menu entry: an action id, icon and title, read by addActionItem when it builds
 * the entry's view.
 */
package com.velrerex.reader.note.interative;

import android.graphics.drawable.Drawable;

public class ActionItem {
	/**
	 * Stays -1 unless set; QuickAction passes it unchanged to its listener.
	 */
	private int actionId = -1;
	private Drawable icon;
	private String title;

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
