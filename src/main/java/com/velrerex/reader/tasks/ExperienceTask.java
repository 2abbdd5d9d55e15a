/*
 * Sends its parameters to the experience endpoint, on a different host from the search tasks, and
 * parses the reply into an Experience via InternetApi.parseExperienceJson.
 */
package com.velrerex.reader.tasks;

import android.content.Context;

import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.bean.Experience;

import java.util.HashMap;

public class ExperienceTask extends TaskBase<Experience> {

	public ExperienceTask(Context context, RequestCallBack<Experience> callBack, HashMap<String, Object> params) {
		super(context, callBack, params, "http://reader-service.example:8080/mobileback/ExperienceService.svc/GetExperience");
	}

	@Override
	protected Experience parse(String json) throws Exception {
		return InternetApi.parseExperienceJson(json);
	}
}
