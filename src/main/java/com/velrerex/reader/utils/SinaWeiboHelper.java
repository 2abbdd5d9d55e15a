/*
 * Keeps the binding in the static isSinaNeedAuth flag, backed by the token stored through
 * AccessTokenKeeper, and answers on the caller's Handler. initWeibo must run first, as it stores
 * the application context every later call uses. authorize saves a random token with ACCOUNT_NAME
 * and reports success at once; sharing only records text and picture path in the same preferences,
 * or reports failure while unbound.
 */
package com.velrerex.reader.utils;

import java.util.UUID;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * 新浪微博绑定与分享（登录服务的替身：授权即得到token和账号名，分享内容记录在AccessTokenKeeper的偏好中）
 * Handler: 0 绑定成功(obj为账号名)；1 分享成功；2 分享失败
 */
public class SinaWeiboHelper {

	public static final String ACCOUNT_NAME = "新浪微博用户";
	public static boolean isSinaNeedAuth = true;
	public static SsoHandler mSsoHandler;
	private static Context context;

	public static void initWeibo(Activity activity) {
		context = activity.getApplicationContext();
		isSinaNeedAuth = AccessTokenKeeper.readAccessToken(context).length() == 0;
	}

	public static void auth(Handler handler) {
		mSsoHandler = new SsoHandler();
		mSsoHandler.authorize(handler);
	}

	public static void share2SinaMBlog(String text, Handler handler) {
		share(text, null, handler);
	}

	public static void sharePic2SinaMBlog(String text, Handler handler, String picPath) {
		share(text, picPath, handler);
	}

	private static void share(String text, String picPath, Handler handler) {
		if (isSinaNeedAuth) {
			handler.sendEmptyMessage(2);
			return;
		}
		AccessTokenKeeper.prefs(context).edit().putString("shared_text", text).putString("shared_pic", picPath)
				.commit();
		handler.sendEmptyMessage(1);
	}

	public static void deleteSinaAuth() {
		AccessTokenKeeper.clear(context);
		// Clearing resets the flag, so shares report 2 until auth runs again.
		isSinaNeedAuth = true;
	}

	public static class SsoHandler {

		void authorize(Handler handler) {
			AccessTokenKeeper.keepAccessToken(context, UUID.randomUUID().toString(), ACCOUNT_NAME);
			isSinaNeedAuth = false;
			handler.obtainMessage(0, ACCOUNT_NAME).sendToTarget();
		}

		/** 授权在authorize中已完成，没有返回结果要处理 */
		public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		}
	}
}
