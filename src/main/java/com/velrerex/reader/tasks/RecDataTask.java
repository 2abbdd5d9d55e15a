/*
 * Requests recommendations through TaskBase's background call and maps the JSON reply to a
 * RecItemList with InternetApi.parseRecJson, delivered to the callback on the main thread.
 */
package com.velrerex.reader.tasks;

import android.content.Context;

import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.bean.RecItemList;

import java.util.HashMap;

public class RecDataTask extends TaskBase<RecItemList> {

	public RecDataTask(Context context, RequestCallBack<RecItemList> callBack, HashMap<String, Object> params) {
		super(context, callBack, params, "http://api.reader.example:8080/mobileback/SearchService.svc/GetRecommend");
	}

	@Override
	protected RecItemList parse(String json) throws Exception {
		return InternetApi.parseRecJson(json);
	}
}
