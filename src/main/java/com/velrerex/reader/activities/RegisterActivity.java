package com.velrerex.reader.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.utils.StringUtils;
import com.velrerex.reader.utils.UIHelper;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 注册界面Activity
 *
 */
@SuppressLint("HandlerLeak")
public class RegisterActivity extends BaseActivity {

	private EditText et_email, et_user_nickName, et_first_pwd, et_sure_pwd; // 分别是邮箱编辑框、用户昵称编辑框、第一次密码、确认密码编辑框
	private Button btn_sure_register = null;	// 确认注册按钮
	private Dialog waiting_dlg = null;		// 等待注册提示框
	private TextView tv_title; // 标题
	private ImageView img_back; // 返回按钮
	public static final int EMAIL_OR_PASSWORD_LENGTH = 30;
	public static final int NAME_LENGTH = 30;

	/**
	 * 初始化操作
	 */
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_register);

		initViews();
		btn_sure_register.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 获取所有输入框内容
				String email = et_email.getText().toString().trim();
				String nickName = et_user_nickName.getText().toString().trim();
				String pwd = et_first_pwd.getText().toString().trim();
				String surePwd = et_sure_pwd.getText().toString().trim();
				if (TextUtils.isEmpty(email)) {
					UIHelper.showFriendlyMsg(context, "邮箱不能为空");
				} else if (email.length() > EMAIL_OR_PASSWORD_LENGTH) {
					UIHelper.showFriendlyMsg(context, "邮箱过长，请限制在" + EMAIL_OR_PASSWORD_LENGTH + "位以内！");
				} else if (!StringUtils.isEmailAddress(email)) {
					UIHelper.showFriendlyMsg(context, "邮箱不合法，请输入正确邮箱！");
				} else if (TextUtils.isEmpty(nickName)) {
					UIHelper.showFriendlyMsg(context, "昵称不能为空");
				} else if (nickName.length() > NAME_LENGTH) {
					UIHelper.showFriendlyMsg(context, "昵称过长，请限制在20位以内！");
				} else {
					boolean result = StringUtils.isInvalidPassword(pwd);
					if (result) {
						UIHelper.showFriendlyMsg(context, StringUtils.parsePassword(pwd));
					} else if (pwd.length() > EMAIL_OR_PASSWORD_LENGTH) {
						UIHelper.showFriendlyMsg(context, "密码过长，请限制在" + EMAIL_OR_PASSWORD_LENGTH + "位以内！");
					} else if (TextUtils.isEmpty(surePwd)) {
						UIHelper.showFriendlyMsg(context, "请再次确认密码");
					} else if (!pwd.equals(surePwd)) {
						UIHelper.showFriendlyMsg(context, "两次密码输入必须一致");
					} else {
						register(email, nickName, pwd);
					}
				}
			}
		});

	}

	/**
	 * 初始化操作
	 */
	public void initViews() {
		et_email = (EditText) findViewById(R.id.et_user_email);
		et_user_nickName = (EditText) findViewById(R.id.et_nick_name);
		et_first_pwd = (EditText) findViewById(R.id.et_first_pwd);
		et_sure_pwd = (EditText) findViewById(R.id.et_second_pwd);
		btn_sure_register = (Button) findViewById(R.id.btn_sure_register);
		waiting_dlg = UIHelper.createLoadingDialog(context, "注册中...");
		tv_title = (TextView) findViewById(R.id.title_content);
		tv_title.setText(R.string.register_title);
		
		img_back=(ImageView) findViewById(R.id.default_back);
		img_back.setVisibility(View.VISIBLE);
		img_back.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		
		//点击注册界面空白处时隐藏输入法
		LinearLayout consultLayout = (LinearLayout) findViewById(R.id.ll_register);
		consultLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dealwithHiddenInputKeyBoard();
			}
		});
	}
	
	/**
	 * 注册隐藏虚拟键盘的方法
	 */
	private void dealwithHiddenInputKeyBoard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 注册操作
	 * @param email 注册的邮箱
	 * @param nickName 注册的昵称
	 * @param pwd 第一次输入密码
	 */
	private void register(final String email, final String nickName,
			final String pwd) {
		if (!waiting_dlg.isShowing()) {
			waiting_dlg.show();
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (waiting_dlg.isShowing()) {
					waiting_dlg.dismiss();
				}
				switch (msg.what) {
				case 0:
					MobclickAgent.onEvent(context, "android_event_register");
					UIHelper.showFriendlyMsg(context, "注册成功");
					finish();
					break;
				case 8:
					UIHelper.showFriendlyMsg(context, "抱歉,邮箱已经被注册");
					et_email.setText("");
					break;
				case 7:
					UIHelper.showFriendlyMsg(context, "抱歉,昵称已经被注册");
					et_user_nickName.setText("");
					break;
				case -1:
					UIHelper.showFriendlyMsg(context, getString(R.string.socket_exception_error));
					break;
				default:
					break;
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				try {	
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("email", email);
					jsonObject.put("password", StringUtils.MD5(pwd));
					jsonObject.put("nickname", nickName);
					jsonObject.put("deviceType", 3);
					jsonObject.put("deviceToken", appContext.getDeviceToken());
					int resultCode = InternetApi
							.userRegister(InternetApi.readJson(
									"http://www.reader.example:8080/mobileback/AccountService.svc/Register",
									jsonObject,
									null));
					Message msg = handler.obtainMessage();
					msg.what = resultCode;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(-1);
				}
			}
		}.start();
	}

}
