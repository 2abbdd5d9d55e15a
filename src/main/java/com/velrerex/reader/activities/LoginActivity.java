/*
 * Logs a user in with an email and password, or through Sina or QQ authorization. Network work
 * runs on a background thread, and the results reach the UI thread through a Handler keyed by
 * message code. On success it stores the login, returns a result chosen by the LOGINTYPE extra and
 * closes. Any failure code shows an error whose text depends on whether a third-party login was
 * attempted.
 */
package com.velrerex.reader.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.bean.User;
import com.velrerex.reader.utils.SinaWeiboHelper;
import com.velrerex.reader.utils.StringUtils;
import com.velrerex.reader.utils.TencentWeiboHelper;
import com.velrerex.reader.utils.UIHelper;
import com.velrerex.reader.utils.UserUtils;

import org.json.JSONObject;

/**
 * 登录界面：邮箱密码登录，新浪微博、QQ第三方登录。
 * LOGINTYPE 1 同步购买，2 个人设置，3 书籍详情，4 写读后感，5 阅历，6 阅读时重新登录
 */
@SuppressLint("HandlerLeak")
public class LoginActivity extends BaseActivity implements OnClickListener {

	private EditText et_email, et_pwd;
	private Dialog waiting_dlg;
	private int loginType;
	/**
	 * Chooses the failure message, and whether loginSuccess stores a third-party login or a direct
	 * one.
	 */
	private boolean isThirdLogin;
	private String email, pwd;

	/** 0 新浪授权成功(obj账号名)，1 登录成功(obj User)，2/-2 登录失败，3 QQ授权成功(obj账号名)，4 QQ授权失败，5 取得QQ AppID */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The authorized account name is passed as both name arguments, tagged with the
				// platform.
				UserUtils.getThirdAccount(LoginActivity.this, handler, (String) msg.obj, (String) msg.obj, "sina");
				break;
			case 3:
				UserUtils.getThirdAccount(LoginActivity.this, handler, (String) msg.obj, (String) msg.obj, "qq");
				break;
			// For QQ the AppID is fetched from the server first, and QQ authorization starts only
			// after that.
			case 5:
				TencentWeiboHelper.init(LoginActivity.this);
				TencentWeiboHelper.auth(handler);
				break;
			case 1:
				waiting_dlg.dismiss();
				loginSuccess((User) msg.obj);
				break;
			// Codes 2, -2 and 4 land here, as does any other unlisted code.
			default:
				waiting_dlg.dismiss();
				UIHelper.showFriendlyMsg(context, getString(isThirdLogin ? R.string.thirdlogin_failed : R.string.msg_login_fail));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		loginType = getIntent().getIntExtra("LOGINTYPE", 0);
		((TextView) findViewById(R.id.title_content)).setText(R.string.login_title);
		View back = findViewById(R.id.default_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		et_email = (EditText) findViewById(R.id.et_login_email);
		et_pwd = (EditText) findViewById(R.id.et_login_pwd);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.btn_register).setOnClickListener(this);
		findViewById(R.id.btn_login_sina).setOnClickListener(this);
		findViewById(R.id.btn_login_qq).setOnClickListener(this);
		waiting_dlg = UIHelper.createLoadingDialog(context, "登录中...");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.default_back:
			finish();
			break;
		case R.id.btn_register:
			startActivity(new Intent(context, RegisterActivity.class));
			break;
		case R.id.btn_login:
			email = et_email.getText().toString().trim();
			pwd = et_pwd.getText().toString().trim();
			// The checks run in order: empty email, badly formed email, empty password, then
			// network; the first failure shows its message and stops.
			if (TextUtils.isEmpty(email)) {
				UIHelper.showFriendlyMsg(context, getString(R.string.msg_login_email_null));
			} else if (!StringUtils.isEmailAddress(email)) {
				UIHelper.showFriendlyMsg(context, getString(R.string.msg_login_email_error));
			} else if (TextUtils.isEmpty(pwd)) {
				UIHelper.showFriendlyMsg(context, getString(R.string.msg_login_pwd_null));
			} else if (checkNet()) {
				isThirdLogin = false;
				// Only the MD5 hash of the trimmed password is kept in pwd and sent.
				pwd = StringUtils.MD5(pwd);
				request(null);
			}
			break;
		case R.id.btn_login_sina:
			if (checkNet()) {
				isThirdLogin = true;
				waiting_dlg.show();
				SinaWeiboHelper.initWeibo(this);
				SinaWeiboHelper.auth(handler);
			}
			break;
		case R.id.btn_login_qq:
			if (checkNet()) {
				isThirdLogin = true;
				request("http://www.reader.example:8080/mobileback/AccountService.svc/GetQqAppID");
			}
			break;
		}
	}

	private boolean checkNet() {
		if (!UIHelper.isNetAvailable(context)) {
			UIHelper.showFriendlyMsg(context, "无法连接网络，请稍后再试");
			return false;
		}
		return true;
	}

	/** 在线程中登录(qqUrl为null)或取得QQ的AppID */
	private void request(final String qqUrl) {
		waiting_dlg.show();
		new Thread() {
			@Override
			public void run() {
				// Defaults to code 2, so an exception shows the login failure message.
				Message msg = handler.obtainMessage(2);
				try {
					if (qqUrl == null) {
						msg.obj = UserUtils.userLogin(email, pwd, appContext.getDeviceToken());
						// A null user from userLogin becomes -2 and is also shown as a failure.
						msg.what = msg.obj == null ? -2 : 1;
					} else {
						JSONObject o = new JSONObject();
						o.put("deviceType", 3);
						o.put("deviceToken", appContext.getDeviceToken());
						msg.obj = InternetApi.parseQqAppIDJson(InternetApi.readJson(qqUrl, o, null));
						// An empty AppID becomes 4, a failure; anything else becomes 5, which
						// starts QQ authorization.
						msg.what = TextUtils.isEmpty((String) msg.obj) ? 4 : 5;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void loginSuccess(User user) {
		// A third-party login is saved through UserUtils; a direct login also marks appContext as
		// logged in with this user.
		if (isThirdLogin) {
			UserUtils.saveThirdLoginState(this, user);
		} else {
			appContext.setLogin(true);
			appContext.setUser(user);
		}
		UserUtils.saveLoginInfo(this, user);
		getSharedPreferences("userlogin", MODE_PRIVATE).edit().putString("useremail", user.email)
				.putString("userPwd", user.pwd).putBoolean("isThirdLogin", isThirdLogin).commit();
		UIHelper.showFriendlyMsg(context, getString(R.string.msg_login_success));
		Intent data = new Intent();
		data.putExtra("LOGIN", true);
		// LOGINTYPE 1 opens the sync screen, 4 returns the user with ReviewActivity's result code,
		// 5 returns 200 and every other type returns 0; the screen finishes in every case.
		if (loginType == 1) {
			startActivity(new Intent(context, SyncActivity.class).putExtra("LOGIN", true));
		} else if (loginType == 4) {
			data.putExtra("user", user);
			setResult(ReviewActivity.RESULT_CODE_FROM_LOGIN, data);
		} else {
			setResult(loginType == 5 ? 200 : 0, data);
		}
		finish();
	}
}
