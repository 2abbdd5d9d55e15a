/*
 * Shows the splash screen and picks the next screen after two seconds. The first launch clears the
 * first-run flag, copies a bundled book archive, records it as downloaded, adds a home-screen
 * shortcut and opens the guide. Later launches start a state-refresh task on a background thread,
 * unless the saved login is a third-party one, and then open the main screen. Every onStart also
 * starts the push service and registers a custom notification layout.
 */
package com.velrerex.reader.activities;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.baidu.android.pushservice.CustomPushNotificationBuilder;
import com.baidu.android.pushservice.PushManager;
import com.velrerex.reader.R;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.reader.push.PushUtils;
import com.velrerex.reader.services.Downloader;
import com.velrerex.reader.tasks.StateRereshTask;
import com.velrerex.reader.utils.CommonUtil;
import com.velrerex.reader.utils.FileHelper;
import com.velrerex.reader.utils.UIHelper;

import java.io.IOException;

public class SplashActivity extends BaseActivity {

	private SharedPreferences sp = null;
	private SharedPreferences.Editor editor = null;
	private boolean isFirstIn = true;
	private SharedPreferences loginPreference;
	private boolean isThridLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		final long bookId = getIntent().getLongExtra("bookId", 0);
		sp = getSharedPreferences("isfirstin", 0);
		editor = sp.edit();
		// The first-run flag lives in the "isfirstin" preferences file and defaults to true when
		// it is absent.
		isFirstIn = sp.getBoolean("isfirstin", true);
		long firstInTime = sp.getLong("firstInTime", 0);
		Log.d(TAG, "firstInTime==" + firstInTime);
		
		// The flag is cleared at once, so a launch cut short before the delayed step still counts
		// as a returning launch next time.
		if (isFirstIn) {
			editor.putBoolean("isfirstin", false);
			editor.commit();
		} else {
			loginPreference = context.getSharedPreferences("userlogin", 0);
			isThridLogin = loginPreference.getBoolean("isThirdLogin", false);

			if (!isThridLogin) {
				StateRereshTask refreshTask = new StateRereshTask(this,
						appContext);
				new Thread(refreshTask).start();
			}

		}
		// A first-launch time of 0 means none has been stored yet, so the time is written only
		// once.
		if (firstInTime == 0) {
			editor.putLong("firstInTime", System.currentTimeMillis());
			editor.commit();
		}

		// The Handler is created on the main thread, so the runnable runs there after 2000 ms and
		// may start activities.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {

				if (isFirstIn) {
					firstIn();
				} else {

					boolean netAvailable = UIHelper.isNetAvailable(context);
					// Both branches open MainActivity; only the network-available one forwards
					// bookId, which is 0 when the launching intent had none.
					if (netAvailable) {
						Intent intent = new Intent(context, MainActivity.class);
						Log.d(TAG, "bookid==" + bookId);
						intent.putExtra("bookId", bookId);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.activity_in,
								R.anim.activity_out);
					} else {
						startActivity(new Intent(context, MainActivity.class));
						finish();
						overridePendingTransition(R.anim.activity_in,
								R.anim.activity_out);

					}
				}
			}
		}, 2000);
	}

	/**
	 * On IOException the download row is skipped, yet the shortcut and guide steps still run; the
	 * database is closed in every case.
	 */
	private void firstIn() {
		BookDBHelper dbHelper = new BookDBHelper(context);
		SQLiteDatabase db = null;
		db = dbHelper.getWritableDatabase();
		try {
			FileHelper.copyDataBase(context, CommonUtil.getBooksDir(),
					"0.zip", "0.zip");
			ContentValues cv = new ContentValues();
			// The bundled book uses ID 0 and is marked downloaded so it needs no download.
			cv.put("bookId", 0);
			cv.put("zhname", "小王子");
			cv.put("enname", "The Little Prince");
			cv.put("bookThumbnailUrl", "0Image");
			cv.put("isDownload", Downloader.DOWNLOADED);
			db.insert("download", null, cv);

		} catch (IOException e) {
			UIHelper.showFriendlyMsg(context, "SD卡不可用");
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
		addShortcut();
		startActivity(new Intent(context, GuideActivity.class));
		finish();
		overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
	}

	@Override
	protected void onStart() {
		super.onStart();
		startNotification();
	}

	/**
	 * Starts push work with the "api_key" meta-data value and registers the custom builder under
	 * ID 1, with auto-cancel, default sound and vibration.
	 */
	private void startNotification() {
		// 以apikey的方式登录，一般放在主Activity的onCreate中。
		PushManager.startWork(this, 0,
				PushUtils.getMetaValue(this, "api_key"));

		// 指定定制的 Notification Layout
		CustomPushNotificationBuilder cBuilder = new CustomPushNotificationBuilder(
				R.layout.customer_notitfication_layout,
				R.id.icon,
				R.id.title,
				R.id.text);
		cBuilder.setNotificationFlags(Notification.FLAG_AUTO_CANCEL);
		// 指定Notification的默认声音和震动
		cBuilder.setNotificationDefaults(Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE);
		// 指定最顶层状态栏小图标
		cBuilder.setStatusbarIcon(R.drawable.ic_launcher);
		// 指定下拉状态栏时显示的通知图标
		cBuilder.setLayoutDrawable(R.drawable.ic_launcher);
		PushManager.setNotificationBuilder(this, 1, cBuilder);
	}

	/**
	 * Broadcasts a shortcut request that launches SplashActivity by class, without checking for an
	 * existing shortcut and without the launcher category.
	 */
	private void installShortcut() {
		Log.i("CreateShortcutActivity", "onclick to create shortcut");
		Intent shortcutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT"); // 创建Shortcut的Action
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				getString(R.string.app_name)); // 设置标题
		shortcutIntent.putExtra("duplicate", false); // 不允许重复创建

		// 指定当该快捷方式被启动时，应该发生何种动作
		Intent intent = new Intent(Intent.ACTION_MAIN); // 设置快捷方式启动Activity的动作
		intent.setClass(getApplicationContext(), SplashActivity.class);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent); // 设置启动对象

		// 指定该快捷方式的图标
		Intent.ShortcutIconResource iconRef = Intent.ShortcutIconResource.fromContext(this,
				R.drawable.ic_launcher);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRef); // 设置启动图标
		sendBroadcast(shortcutIntent); // 发送广播。Launcher响应到广播后，就会创建一个快捷方式。
	}

	private void addShortcut() {
		// com.android.launcher.permission.INSTALL_SHORTCUT
		if (!hasShortcut()) {
			Intent shortcut = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");

			// 快捷方式的标题
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					getString(R.string.app_name));
			shortcut.putExtra("duplicate", false); // 不允许重复创建

			// 快捷方式的图标
			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource
					.fromContext(this, R.drawable.ic_launcher);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
			// The shortcut target is built from the package name plus the activity's local class
			// name, which resolves to this splash activity.
			ComponentName comp = new ComponentName(this.getPackageName(),
					this.getPackageName() + "." + this.getLocalClassName());
			Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
			sendBroadcast(shortcut);

		}
	}

	//查询字段中是否含有当前应用信息
	private boolean hasShortcut() {
		// Queries the launcher favorites provider for rows titled with the trimmed app name; a
		// null cursor counts as no shortcut.
		boolean isInstallShortcut = false;
		final ContentResolver cr = getContentResolver();
		final String AUTHORITY = "com.android.launcher.settings";
		final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/favorites?notify=true");
		Cursor c = cr.query(CONTENT_URI, new String[] {
				"title", "iconResource" }, "title=?",
				new String[] { getString(R.string.app_name).trim() }, null);

		// 如果查询出来的数据不为空，则说明创建过了
		if (c != null && c.getCount() > 0) {
			isInstallShortcut = true;
		}
		if (c != null) {
			c.close();
		}
		return isInstallShortcut;
	}

}
