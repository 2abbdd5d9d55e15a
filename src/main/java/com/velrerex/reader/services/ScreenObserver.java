/*
 * Reports screen-on and screen-off events to one listener. requestScreenStateUpdate stores the
 * listener, registers for both screen broadcasts, and reports the current state from PowerManager
 * at once, so the listener does not wait for the next change. stopScreenStateUpdate unregisters
 * only when registered.
 */
package com.velrerex.reader.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

/** 监听屏幕点亮和关闭 */
public class ScreenObserver {

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();
	}

	private Context mContext;
	private ScreenStateListener mListener;
	private boolean registered;
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// mListener is assigned before registration in requestScreenStateUpdate, so it is set
			// whenever this receiver runs, provided the listener passed in was non-null.
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				mListener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				mListener.onScreenOff();
			}
		}
	};

	public ScreenObserver(Context context) {
		mContext = context;
	}

	/** 注册监听，并立即报告当前屏幕状态 */
	public void requestScreenStateUpdate(ScreenStateListener listener) {
		mListener = listener;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mContext.registerReceiver(mReceiver, filter);
		registered = true;
		if (((PowerManager) mContext.getSystemService(Context.POWER_SERVICE)).isScreenOn()) {
			mListener.onScreenOn();
		} else {
			mListener.onScreenOff();
		}
	}

	public void stopScreenStateUpdate() {
		if (registered) {
			mContext.unregisterReceiver(mReceiver);
			registered = false;
		}
	}
}
