// Stand-in for the Tencent Weibo SDK's Util: the token and account name kept in the "ANDROID_SDK" preferences.
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;

public class Util {
	public static String getSharePersistent(Context context, String key) {
		return context.getSharedPreferences("ANDROID_SDK", Context.MODE_PRIVATE).getString(key, "");
	}
}
