// Stand-in for the Baidu Push SDK's PushManager: records the start and the notification builders.
package com.baidu.android.pushservice;

import android.content.Context;
import android.util.SparseArray;

public class PushManager {
	public static final int LOGIN_TYPE_API_KEY = 0;
	public static String apiKey;
	public static boolean started;
	public static final SparseArray<PushNotificationBuilder> builders = new SparseArray<PushNotificationBuilder>();

	/**
	 * Unlike the Baidu SDK, this binds to no push service. It only records the key and marks
	 * started.
	 */
	public static void startWork(Context context, int loginType, String key) {
		apiKey = key;
		started = true;
	}

	public static void setNotificationBuilder(Context context, int id, PushNotificationBuilder builder) {
		builders.put(id, builder);
	}
}
