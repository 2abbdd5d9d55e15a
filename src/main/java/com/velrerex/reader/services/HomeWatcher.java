/*
 * Turns close-system-dialogs broadcasts into home-key callbacks. startWatch registers the receiver
 * on the given context, the receiver maps the reason extra to a listener call, and stopWatch
 * unregisters it. The registered flag makes repeated start or stop calls do nothing.
 */
package com.velrerex.reader.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** 监听Home键（系统发出的ACTION_CLOSE_SYSTEM_DIALOGS广播） */
public class HomeWatcher {

	public interface OnHomePressedListener {
		void onHomePressed();

		void onHomeLongPressed();
	}

	private Context mContext;
	private OnHomePressedListener mListener;
	private boolean registered;
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra("reason");
			// Broadcasts that arrive with no listener or no reason are ignored. A reason of
			// "homekey" is reported as a press and "recentapps" as a long press; any other reason
			// is dropped.
			if (mListener == null || reason == null) {
				return;
			}
			if (reason.equals("homekey")) {
				mListener.onHomePressed();
			} else if (reason.equals("recentapps")) {
				mListener.onHomeLongPressed();
			}
		}
	};

	public HomeWatcher(Context context) {
		mContext = context;
	}

	public void setOnHomePressedListener(OnHomePressedListener listener) {
		mListener = listener;
	}

	public void startWatch() {
		if (!registered) {
			mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			registered = true;
		}
	}

	public void stopWatch() {
		if (registered) {
			mContext.unregisterReceiver(mReceiver);
			registered = false;
		}
	}
}
