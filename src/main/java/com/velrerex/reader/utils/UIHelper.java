/*
 * Small UI helpers: a toast, a loading dialog, two alert dialogs, and network and screen-size
 * queries. The alert builders inflate a one- or two-button layout, fill title and message, show
 * the dialog through showAlert, then bind each button so a tap runs the caller's callback and
 * dismisses the dialog. The loading dialog comes back unshown, leaving show and dismiss to the
 * caller.
 */
package com.velrerex.reader.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.ui.VelreRexToast;

public class UIHelper {

	public interface AlertDialogIntent {
		void onIntent(AlertDialog dialog);
	}

	public static void showFriendlyMsg(Context context, String msg) {
		VelreRexToast.makeText(context, msg).show();
	}

	public static Dialog createLoadingDialog(Context context, String msg) {
		// With no parent given, the inflated root's own layout_ attributes are not applied.
		View v = LayoutInflater.from(context).inflate(R.layout.waiting_loading_view, null);
		((TextView) v.findViewById(R.id.tv_msg_loading_dialog)).setText(msg);
		Dialog dialog = new Dialog(context, R.style.waiting_dialog_style);
		dialog.setContentView(v);
		return dialog;
	}

	public static void createAlertDialog(Context context, String title, String msg, String okText,
			AlertDialogIntent onOk) {
		View v = LayoutInflater.from(context).inflate(R.layout.dlg_alert2, null);
		AlertDialog dialog = showAlert(context, v, R.id.dlg_tv_title2, R.id.dlg_tv_message2, title, msg);
		// onOk must not be null: bind calls it on every tap without a check.
		bind(dialog, (Button) v.findViewById(R.id.dlg_btn_postive2), okText, onOk);
	}

	public static void createAlertDialog(Context context, String title, String msg, String okText,
			String cancelText, AlertDialogIntent onOk, AlertDialogIntent onCancel) {
		View v = LayoutInflater.from(context).inflate(R.layout.dlg_alert, null);
		AlertDialog dialog = showAlert(context, v, R.id.dlg_tv_title, R.id.dlg_tv_message, title, msg);
		bind(dialog, (Button) v.findViewById(R.id.dlg_btn_postive), okText, onOk);
		bind(dialog, (Button) v.findViewById(R.id.dlg_btn_ne), cancelText, onCancel);
	}

	private static AlertDialog showAlert(Context context, View v, int titleId, int msgId, String title, String msg) {
		((TextView) v.findViewById(titleId)).setText(title);
		((TextView) v.findViewById(msgId)).setText(msg);
		AlertDialog dialog = new AlertDialog.Builder(context, R.style.alert_dialog_style).create();
		dialog.setView(v);
		dialog.show();
		return dialog;
	}

	private static void bind(final AlertDialog dialog, Button btn, String text, final AlertDialogIntent intent) {
		btn.setText(text);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback runs before dismiss, so it can still use the dialog while it is
				// showing.
				intent.onIntent(dialog);
				dialog.dismiss();
			}
		});
	}

	public static boolean isNetAvailable(Context context) {
		return NetworkUtils.isNetworkAvailable(context);
	}

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds to the nearest pixel: 7 dp at density 1.5 is 10.5, giving 11.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int getScreenWidthDip(Context context) {
		// Dip sizes truncate: 1080 px at density 2.75 is 392.7, giving 392.
		return (int) (getScreenWidth(context) / context.getResources().getDisplayMetrics().density);
	}

	public static int getScreenHeightDip(Context context) {
		return (int) (getScreenHeight(context) / context.getResources().getDisplayMetrics().density);
	}
}
