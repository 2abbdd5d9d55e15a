/*
 * Requests the catalog tree endpoint through TaskBase and parses the JSON reply into a
 * CategoriesList with InternetApi.parseCategoryJson; the result or the failure reaches the
 * callback on the main thread.
 */
package com.velrerex.reader.tasks;

import android.content.Context;

import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.bean.CategoriesList;

import java.util.HashMap;

public class CategoriesTask extends TaskBase<CategoriesList> {

	public CategoriesTask(Context context, RequestCallBack<CategoriesList> callBack, HashMap<String, Object> params) {
		super(context, callBack, params, "http://api.reader.example:8080/mobileback/SearchService.svc/GetCatalogTree");
	}

	@Override
	protected CategoriesList parse(String json) throws Exception {
		return InternetApi.parseCategoryJson(json);
	}
}
