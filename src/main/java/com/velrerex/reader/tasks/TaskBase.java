/*
 * Base for one-shot network requests: a subclass supplies the endpoint and parse(), and request()
 * runs the call. request() calls startRequest on the calling thread, builds a JSONObject from
 * params and reads the session id. A new thread then fetches and parses the reply and posts either
 * successRequest or requestFailed to the main looper.
 */
package com.velrerex.reader.tasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.app.AppContext;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 网络请求任务:在后台线程提交参数,在UI线程回调结果
 */
public abstract class TaskBase<T> {

	public interface RequestCallBack<T> {
		void startRequest();

		void requestFailed(Exception e);

		void successRequest(T result);
	}

	protected Context context;
	protected AppContext appContext;
	private RequestCallBack<T> callBack;
	private HashMap<String, Object> params;
	private String url;

	public TaskBase(Context context, RequestCallBack<T> callBack, HashMap<String, Object> params, String url) {
		this.context = context;
		// The application context must be an AppContext, or this cast throws ClassCastException.
		this.appContext = (AppContext) context.getApplicationContext();
		this.callBack = callBack;
		this.params = params;
		this.url = url;
	}

	/** 解析服务器返回的json */
	protected abstract T parse(String json) throws Exception;

	public void request() {
		callBack.startRequest();
		final JSONObject json = new JSONObject(params);
		// The session id is read before the thread starts and sent only when logged in; otherwise
		// null is passed.
		final String sessionId = appContext.isLogin ? appContext.user.sessionId : null;
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					// parse runs on the background thread, so its exceptions also reach
					// requestFailed on the main thread.
					final T result = parse(InternetApi.readJson(url, json, sessionId));
					handler.post(new Runnable() {
						public void run() {
							callBack.successRequest(result);
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						public void run() {
							callBack.requestFailed(e);
						}
					});
				}
			}
		}.start();
	}
}
