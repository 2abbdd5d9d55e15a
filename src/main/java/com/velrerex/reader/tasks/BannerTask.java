/*
 * TaskBase subclass that sends its parameters to the banner list endpoint and turns the JSON reply
 * into a BannerList through InternetApi.parseBannerJson.
 */
package com.velrerex.reader.tasks;

import android.content.Context;

import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.bean.BannerList;

import java.util.HashMap;

public class BannerTask extends TaskBase<BannerList> {

	public BannerTask(Context context, RequestCallBack<BannerList> callBack, HashMap<String, Object> params) {
		super(context, callBack, params, "http://api.reader.example:8080/mobileback/SearchService.svc/GetBannerList");
	}

	@Override
	protected BannerList parse(String json) throws Exception {
		return InternetApi.parseBannerJson(json);
	}
}
