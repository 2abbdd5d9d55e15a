// Stand-in for Umeng user feedback: counts the feedback screens asked for.
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

public class FeedbackAgent {
	public static int started;
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		started++;
		Toast.makeText(context, "意见反馈", Toast.LENGTH_SHORT).show();
	}
}
