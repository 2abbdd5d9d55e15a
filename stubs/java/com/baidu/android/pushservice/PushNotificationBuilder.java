// Stand-in for the Baidu Push SDK's notification builder base.
package com.baidu.android.pushservice;

public class PushNotificationBuilder {
	public int flags, defaults, statusbarIcon;

	public void setNotificationFlags(int flags) {
		this.flags = flags;
	}

	public void setNotificationDefaults(int defaults) {
		this.defaults = defaults;
	}

	public void setStatusbarIcon(int icon) {
		statusbarIcon = icon;
	}
}
