/*
 * Builds a TaskBase request from the given context, callback and params against one fixed
 * endpoint, and parse turns the reply text into a BookStateList through
 * InternetApi.parseFavoriteJson.
 */
package com.velrerex.reader.tasks;

import android.content.Context;

import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.bean.BookStateList;

import java.util.HashMap;

public class UserFavoritesTask extends TaskBase<BookStateList> {

	public UserFavoritesTask(Context context, RequestCallBack<BookStateList> callBack, HashMap<String, Object> params) {
		super(context, callBack, params, "http://reader.example:8080/mobileback/Congradient.svc/GetUserInfo");
	}

	@Override
	protected BookStateList parse(String json) throws Exception {
		return InternetApi.parseFavoriteJson(json);
	}
}
