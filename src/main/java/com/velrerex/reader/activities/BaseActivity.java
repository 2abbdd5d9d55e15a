/*
 * Base for the app's activities. Before calling super.onCreate it stores the activity itself in
 * context and the application, cast to AppContext, in appContext, so subclasses can use both from
 * the start of their own onCreate.
 */
package com.velrerex.reader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.velrerex.reader.app.AppContext;

public class BaseActivity extends FragmentActivity {
	protected Activity context;
	protected AppContext appContext;
	protected String TAG = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		appContext = (AppContext) getApplication();
		super.onCreate(savedInstanceState);
	}
}
