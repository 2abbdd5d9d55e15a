// Stand-in for the Baidu Push SDK's custom-layout notification builder.
package com.baidu.android.pushservice;

public class CustomPushNotificationBuilder extends PushNotificationBuilder {
	public final int layoutId, iconId, titleId, textId;
	public int layoutDrawable;

	public CustomPushNotificationBuilder(int layoutId, int iconId, int titleId, int textId) {
		this.layoutId = layoutId;
		this.iconId = iconId;
		this.titleId = titleId;
		this.textId = textId;
	}

	/**
	 * This only stores the id, while the SDK builder applies it to the notification's layout.
	 */
	public void setLayoutDrawable(int drawable) {
		layoutDrawable = drawable;
	}
}
