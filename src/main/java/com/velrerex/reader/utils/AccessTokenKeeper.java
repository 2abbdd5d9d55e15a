/*
 * Stores one token and account name in a private SharedPreferences file and reads or clears them,
 * giving an empty string when nothing is saved. prefs is package-visible, and SinaWeiboHelper
 * writes its shared text and picture into the same file through it.
 */
package com.velrerex.reader.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** 保存新浪微博授权得到的token和账号名 */
public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_NAME = "name";

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static void keepAccessToken(Context context, String token, String name) {
		prefs(context).edit().putString(KEY_TOKEN, token).putString(KEY_NAME, name).commit();
	}

	public static String readAccessToken(Context context) {
		return prefs(context).getString(KEY_TOKEN, "");
	}

	public static String getName(Context context) {
		return prefs(context).getString(KEY_NAME, "");
	}

	public static void clear(Context context) {
		prefs(context).edit().remove(KEY_TOKEN).remove(KEY_NAME).commit();
	}
}
