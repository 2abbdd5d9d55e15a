/*
 * Checks for a newer app version. A background thread calls InternetApi.checkVersion and posts the
 * VersionInfo, or null, to a main-looper Handler. The handler compares the result's versionCode
 * with the installed one. If the server version is higher, it shows an update dialog when asked
 * to. Otherwise, only a manual check shows a latest-version message.
 */
package com.velrerex.reader.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.bean.VersionInfo;
import com.velrerex.reader.utils.UIHelper;

/**
 * 应用程序更新：向服务器查询最新版本，与已安装的versionCode比较
 */
public class UpdateManager {

	/**
	 * Created on the first call to getUpdateManager and then shared.
	 */
	private static UpdateManager updateManager;

	public static UpdateManager getUpdateManager() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	/**
	 * @param isShowDialog 有新版本时提示更新
	 * @param isManual 手动检查：已是最新版本时也提示
	 */
	public void checkAppUpdate(final Context context, final boolean isShowDialog, String deviceToken,
			final boolean isManual) {
		// Uses the main looper so the dialog and toast run on the UI thread even though the result
		// comes from the worker thread.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				final VersionInfo info = (VersionInfo) msg.obj;
				// If the package lookup fails, the installed code stays 0, so any server
				// versionCode above 0 counts as newer.
				int curVersionCode = 0;
				try {
					curVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A null result goes to the else branch, so a manual check then reports that the
				// app is already up to date.
				if (info != null && info.getVersionCode() > curVersionCode) {
					if (isShowDialog) {
						UIHelper.createAlertDialog(context, "软件版本更新", "发现新版本 " + info.getVersionName() + "\n"
								+ (info.getUpdateLog() == null ? "" : info.getUpdateLog()), "立即更新", "以后再说",
								new UIHelper.AlertDialogIntent() {
									@Override
									public void onIntent(AlertDialog dialog) {
										// Opens the download URL with whatever app handles
										// ACTION_VIEW for it.
										context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getDownloadUrl())));
									}
								}, new UIHelper.AlertDialogIntent() {
									@Override
									public void onIntent(AlertDialog dialog) {
									}
								});
					}
				} else if (isManual) {
					UIHelper.showFriendlyMsg(context, "您当前已经是最新版本");
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				handler.obtainMessage(0, InternetApi.checkVersion()).sendToTarget();
			}
		}.start();
	}
}
