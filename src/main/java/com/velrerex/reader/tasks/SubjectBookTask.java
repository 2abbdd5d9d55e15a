/*
 * Fetches the books of a subject through TaskBase and parses the JSON reply into a BookList with
 * InternetApi.parseSubjectBook, whose total and books reach the callback.
 */
package com.velrerex.reader.tasks;

import android.content.Context;

import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.bean.BookList;

import java.util.HashMap;

public class SubjectBookTask extends TaskBase<BookList> {

	public SubjectBookTask(Context context, RequestCallBack<BookList> callBack, HashMap<String, Object> params) {
		super(context, callBack, params, "http://api.reader.example:8080/mobileback/SearchService.svc/GetSubjectBooks");
	}

	@Override
	protected BookList parse(String json) throws Exception {
		return InternetApi.parseSubjectBook(json);
	}
}
