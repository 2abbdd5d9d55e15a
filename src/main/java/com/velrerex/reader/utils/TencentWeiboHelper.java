/*
 * Follows the same pattern as SinaWeiboHelper with its own preferences file: init stores the
 * application context that prefs, and so every call, needs, and sets isTencentNeedAuth from
 * whether a token is saved. auth saves a random token with ACCOUNT_NAME and confirms it through
 * getName. Shares record text and a picture description, or report 6 while unbound.
 */
package com.velrerex.reader.utils;

import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;

/**
 * 腾讯微博绑定与分享（登录服务的替身：授权即得到token和账号名，存在"ANDROID_SDK"偏好中，
 * 即Util.getSharePersistent读取的ACCESS_TOKEN、NAME；分享内容记为SHARED_TEXT、SHARED_PIC）
 * Handler: 3 绑定成功(obj为账号名)；4 绑定失败；5 分享成功；6 分享失败
 */
public class TencentWeiboHelper {

	public static final String ACCOUNT_NAME = "腾讯微博用户";
	public static boolean isTencentNeedAuth = true;
	private static Context context;

	private static SharedPreferences prefs() {
		return context.getSharedPreferences("ANDROID_SDK", Context.MODE_PRIVATE);
	}

	public static void init(Activity activity) {
		context = activity.getApplicationContext();
		isTencentNeedAuth = prefs().getString("ACCESS_TOKEN", "").length() == 0;
	}

	public static void auth(Handler handler) {
		String token = UUID.randomUUID().toString();
		prefs().edit().putString("ACCESS_TOKEN", token).putString("NAME", ACCOUNT_NAME).commit();
		isTencentNeedAuth = false;
		getName(handler, token);
	}

	public static void getName(Handler handler, String accessToken) {
		String token = prefs().getString("ACCESS_TOKEN", "");
		// Reports 3 with the stored name only when the saved token is non-empty and equals the one
		// passed in; anything else, including an empty argument, gives 4.
		if (token.length() > 0 && token.equals(accessToken)) {
			handler.obtainMessage(3, prefs().getString("NAME", "")).sendToTarget();
		} else {
			handler.sendEmptyMessage(4);
		}
	}

	public static void share2Tencent(Handler handler, String text) {
		share(handler, text, null);
	}

	public static void sharePic2Tencent(Handler handler, String text, Bitmap pic) {
		// Only the bitmap's size is kept, as a string such as 1080x720; a null bitmap stores null.
		share(handler, text, pic == null ? null : pic.getWidth() + "x" + pic.getHeight());
	}

	private static void share(Handler handler, String text, String pic) {
		if (isTencentNeedAuth) {
			handler.sendEmptyMessage(6);
			return;
		}
		prefs().edit().putString("SHARED_TEXT", text).putString("SHARED_PIC", pic).commit();
		handler.sendEmptyMessage(5);
	}

	public static void deleteTencentAuth() {
		prefs().edit().remove("ACCESS_TOKEN").remove("NAME").commit();
		isTencentNeedAuth = true;
	}
}
