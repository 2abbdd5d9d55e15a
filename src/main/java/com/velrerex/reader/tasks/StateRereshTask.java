/*
 * Runnable that logs in again with the email and password of the app's current user. If the login
 * returns a user, it replaces the stored user, marks the app as logged in, and saves the new login
 * info. It starts no thread itself, so the caller chooses where it runs.
 */
package com.velrerex.reader.tasks;

import android.content.Context;
import android.util.Log;

import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.User;
import com.velrerex.reader.utils.UserUtils;

/**
 * 启动时用保存的账号重新登录,刷新会话
 */
public class StateRereshTask implements Runnable {

	private static final String TAG = "StateRereshTask";
	private Context context;
	private AppContext appContext;

	public StateRereshTask(Context context, AppContext appContext) {
		this.context = context;
		this.appContext = appContext;
	}

	@Override
	public void run() {
		User saved = appContext.user;
		// Without a stored user, email or password there is nothing to log in with, so it returns
		// without changing any state.
		if (saved == null || saved.email == null || saved.pwd == null) {
			return;
		}
		try {
			User user = UserUtils.userLogin(saved.email, saved.pwd, appContext.getDeviceToken());
			// A null result or an exception leaves the previous user and isLogin unchanged;
			// exceptions are only logged.
			if (user != null) {
				appContext.user = user;
				appContext.isLogin = true;
				UserUtils.saveLoginInfo(context, user);
			}
		} catch (Exception e) {
			Log.e(TAG, "relogin failed", e);
		}
	}
}
