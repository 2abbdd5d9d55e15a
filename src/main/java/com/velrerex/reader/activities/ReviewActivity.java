/*
 * Lets a user write a book review (title and content) and either upload it to the reading server
 * or share the content to one of two microblog services. onCreate reads the book ID and login
 * state, initialises both share helpers, wires the views, then looks the book up on a background
 * thread, which leaves errorCode and errorMessage for the share buttons to consult. Uploads run on
 * a worker thread and report through a per-call Handler. Share and binding results arrive through
 * the activity-wide handler field. Login and microblog authorisation come back through
 * onActivityResult.
 */
package com.velrerex.reader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velrerex.reader.R;
import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.User;
import com.velrerex.reader.utils.DateUtils;
import com.velrerex.reader.utils.SinaWeiboHelper;
import com.velrerex.reader.utils.TencentWeiboHelper;
import com.velrerex.reader.utils.UIHelper;
import com.tencent.weibo.sdk.android.api.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 写读后感界面
 * 
 * **/
public class ReviewActivity extends BaseActivity {

	/** 编辑读后感标题框 */
	private EditText					et_review_title		= null;
	/** 编辑读后感内容框 */
	private EditText					et_review_content	= null;
	/** 提交按钮 */
	private Button						btn_sendReview		= null;
	/** 登录回调常量 */
	public static final int				RESULT_CODE_FROM_LOGIN	= 191;
	/**
	 * Request code for LoginActivity; onActivityResult takes a user from the returned intent only
	 * when this code comes back together with RESULT_CODE_FROM_LOGIN.
	 */
	public static final int				REQUEST_CODE_TO_LOGIN	= 192;
	/** 登录用户对象 */
	private User						user				= null;
	/** 是否已经登录 */
	private boolean						isLogin				= false;
	/** 从上一个页面传入的图书ID */
	private long						bookId				= 1;
	/** 全局对象 */
	private AppContext					appContext			= null;
	/** 网络请求提示框 */
	private Dialog						dialog				= null;
	private Handler						handler;
	/** 新浪微博分享按钮 */
	private Button						btn_share_toSina;
	/** 腾讯微博分享按钮 */
	private Button						btn_share_toTencent;
	/** 图书对象 */
	private Book						book;
	/** 错误码 */
	private int							errorCode;
	/** 错误信息 */
	private String						errorMessage		= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_review);
		// Built on the main thread and passed to both share helpers and to onActivityResult. Codes
		// 0 and 3 mark a binding done and relabel its button, 1 and 5 close the loading dialog and
		// show the success alert, 2 and 6 close it with a failure toast, and 4 reports a failed
		// binding.
		handler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case 0:// 新浪微博绑定成功
					btn_share_toSina.setText("新浪微博");
					UIHelper.showFriendlyMsg(context, "新浪微博绑定成功!");
					break;
				case 1: // 分享成功
					dialog.dismiss();
					showShareSuccessed();
					break;
				case 2: // 分享失败
					dialog.dismiss();
					UIHelper.showFriendlyMsg(context, "分享失败!");
					break;
				case 3:// 腾讯微博绑定成功
					btn_share_toTencent.setText("腾讯微博");
					UIHelper.showFriendlyMsg(context, "腾讯微博绑定成功!");
					break;
				case 4:
					UIHelper.showFriendlyMsg(context, "腾讯微博绑定失败!");
					break;
				case 5: // 分享成功
					dialog.dismiss();
					showShareSuccessed();
					break;
				case 6: // 分享失败
					dialog.dismiss();
					UIHelper.showFriendlyMsg(context, "分享失败!");
					break;
				}
			}
		};
		appContext = ((AppContext) getApplicationContext());
		// A missing extra yields 1; only -1 skips the book lookup below.
		bookId = getIntent().getLongExtra("bookId", 1);
		isLogin = appContext.isLogin();
		if (isLogin) {
			user = appContext.getLoginUser();
		}
		// 初始化新浪微博
		SinaWeiboHelper.initWeibo(this);
		// 初始化腾讯微博
		TencentWeiboHelper.init(this);
		// 初始化布局
		initViews();
		// initViews has already created the loading dialog that the handlers dismiss. The lookup
		// fills book, errorCode and errorMessage asynchronously, and nothing waits for it.
		if (bookId != -1) {
			getBookInfoById(bookId);
		}
	}

	/**
	 * 检测内容格式问题
	 * 
	 * @return true 没有问题 反之，
	 */
	private boolean checkTextPass() {
		// Returns true only when title and content are non-empty and a User is held. Otherwise it
		// shows a toast, and when text is present but no user, it opens LoginActivity with login
		// type 4 and the typed title and content.
		boolean isPass = false;
		String title = et_review_title.getText().toString();
		String content = et_review_content.getText().toString();
		if (TextUtils.isEmpty(title)) {
			UIHelper.showFriendlyMsg(context, "读后感标题不能为空");
		} else if (TextUtils.isEmpty(content)) {
			UIHelper.showFriendlyMsg(context, "读后感内容不能为空");
		} else {
			// Both cases (flag set but no user, or flag unset) start the same login request, whose
			// answer arrives in onActivityResult.
			if (isLogin) {
				if (null == user) {
					UIHelper.showFriendlyMsg(context, "请您先登录！");
					Intent intent_loginActivity = new Intent(context,
							LoginActivity.class);
					intent_loginActivity.putExtra("LOGINTYPE", 4);
					intent_loginActivity.putExtra("TITLE", title);
					intent_loginActivity.putExtra("CONTENT", content);
					startActivityForResult(intent_loginActivity,
							REQUEST_CODE_TO_LOGIN);
				} else {
					isPass = true;
				}
			} else {
				UIHelper.showFriendlyMsg(context, "请您先登录！");
				Intent intent_loginActivity = new Intent(context,
						LoginActivity.class);
				intent_loginActivity.putExtra("LOGINTYPE", 4);
				intent_loginActivity.putExtra("TITLE", title);
				intent_loginActivity.putExtra("CONTENT", content);
				startActivityForResult(intent_loginActivity,
						REQUEST_CODE_TO_LOGIN);
			}
		}
		return isPass;
	}

	/**
	 * 初始化布局
	 */
	public void initViews() {
		// One loading dialog is shared by both share paths and by uploadReview, each of which
		// dismisses it when its result arrives.
		dialog = UIHelper.createLoadingDialog(context, "分享中...");
		et_review_title = (EditText) findViewById(R.id.et_review_title);
		et_review_content = (EditText) findViewById(R.id.et_review_content);
		et_review_title.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true consumes Enter, so the title gets no line break and focus moves
				// to the content box instead.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					et_review_content.setFocusable(true);
					et_review_content.setFocusableInTouchMode(true);
					et_review_content.requestFocus();
					return true;
				}
				return false;
			}
		});
		et_review_content.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter in the content box hides the keyboard rather than adding a newline.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					dealwithHiddenInputKeyBoard();
					return true;
				} else {
					return false;
				}
			}
		});
		btn_sendReview = (Button) findViewById(R.id.btn_send_review);
		btn_share_toSina = (Button) findViewById(R.id.btn_send_review_to_sina);
		btn_share_toTencent = (Button) findViewById(R.id.btn_send_review_to_tencent);
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll_review);
		ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dealwithHiddenInputKeyBoard();
			}
		});
		// Labels follow the helpers' static auth flags at build time; the handler relabels a
		// button once its binding succeeds.
		if (!SinaWeiboHelper.isSinaNeedAuth) {
			btn_share_toSina.setText("新浪微博");
		} else {
			btn_share_toSina.setText("新浪微博(未关联)");
		}
		if (!TencentWeiboHelper.isTencentNeedAuth) {
			btn_share_toTencent.setText("腾讯微博");
		} else {
			btn_share_toTencent.setText("腾讯微博(未关联)");
		}
		btn_share_toSina.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (UIHelper.isNetAvailable(context)) {
					// Code 17 from the book lookup blocks sharing and shows the message that
					// getErrorCode stored.
					if (errorCode == 17) {
						UIHelper.showFriendlyMsg(context, errorMessage);
						return;
					} else {
						// Without a binding, this tap only starts authorisation with the shared
						// handler; the user taps again after message 0 arrives.
						if (SinaWeiboHelper.isSinaNeedAuth) {
							SinaWeiboHelper.auth(handler);
						} else {
							String userWrite = et_review_content.getText()
									.toString().trim();
							if (TextUtils.isEmpty(userWrite)) {
								UIHelper.showFriendlyMsg(context, "分享内容不能为空!");
							} else {
								if (errorCode == 17) {
									UIHelper.showFriendlyMsg(context,
											errorMessage);
									return;
								}
								// The dialog stays open until the helper posts a result to
								// handler.
								dialog.show();
								// 获取分享内容
								String content = connShareText(userWrite);
								SinaWeiboHelper.share2SinaMBlog(content, handler);
							}
						}
					}
				} else {
					UIHelper.showFriendlyMsg(context, "休息一下，网络不给力!");
				}
			}
		});
		btn_share_toTencent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (UIHelper.isNetAvailable(context)) {
					if (errorCode == 17) {
						UIHelper.showFriendlyMsg(context, errorMessage);
						return;
					} else {
						// For this service the authorisation answer comes back through
						// onActivityResult with result code 100, which clears the flag and fetches
						// the name via the same handler.
						if (TencentWeiboHelper.isTencentNeedAuth) {
							TencentWeiboHelper.auth(handler);
						} else {
							String userWrite = et_review_content.getText()
									.toString().trim();
							if (TextUtils.isEmpty(userWrite)) {
								UIHelper.showFriendlyMsg(context, "分享内容不能为空!");
							} else {
								dialog.show();
								String content = connShareText(userWrite);
								TencentWeiboHelper.share2Tencent(handler,
										content);
							}
						}
					}
				} else {
					UIHelper.showFriendlyMsg(context, "休息一下，网络不给力!");
				}
			}
		});
		btn_sendReview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// checkTextPass tests the untrimmed text, while the values uploaded are trimmed.
				if (checkTextPass()) {
					String title = et_review_title.getText().toString().trim();
					String content = et_review_content.getText().toString()
							.trim();
					uploadReview(title, content);
				}
			}
		});
		findViewById(R.id.btn_review_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Back returns RESULT_OK with an empty intent.
						Intent intent_back = new Intent();
						setResult(Activity.RESULT_OK, intent_back);
						finish();
					}
				});
	}

	/**
	 * 剪切用户写的内容
	 * 
	 * @param str
	 * @return 返回剪切之后的内容
	 */
	private String clipSelectText(String str) {
		// Length is judged as GBK bytes halved. For example, 120 ASCII letters are 120 bytes, 60
		// after halving, so they are cut to 49 letters plus "..". 60 Chinese characters are also
		// 120 bytes and get the same cut. A charset exception leaves the text unchanged.
		try {
			if (str.getBytes("gbk").length / 2 > 50) {
				str = str.substring(0, 49) + "..";
				Log.d(TAG, "str==" + str.getBytes("gbk").length / 2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	/**
	 * 连接要分享的内容
	 * 
	 * **/
	private String connShareText(String userWriteText) {
		// Produces "#书虫读后感#" + clipped text + "#" + the book name held by AppContext + "#" + the
		// share_idle string; the book field fetched here is not used.
		StringBuffer sb = new StringBuffer();
		sb.append("#书虫读后感#")
				.append(clipSelectText(userWriteText))
				.append("#")
				.append(appContext.getBookName())
				.append("#")
				.append(getString(R.string.share_idle));
		return sb.toString();
	}

	/**
	 * 上传读后感信息
	 * 
	 * @param title
	 *            读后感标题
	 * @param content
	 *            读后感内容
	 * **/
	private void uploadReview(final String title, final String content) {
		if (!UIHelper.isNetAvailable(context)) {
			UIHelper.showFriendlyMsg(context, "休息一下，网络不给力");
			return;
		}
		// Checks the AppContext flag, which onActivityResult updates after a successful login.
		if (!appContext.isLogin) {
			UIHelper.showFriendlyMsg(context, "您未登录");
			return;
		}
		// Created per upload on the main thread from the click listener. It dismisses the dialog
		// for every message before acting on its code.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				dialog.dismiss();
				switch (msg.what) {
				case -3:
					UIHelper.showFriendlyMsg(context, errorMessage);
					break;
				case 0:
					UIHelper.showFriendlyMsg(context, "发送成功!");
					// A successful upload finishes with result code 0, not RESULT_OK.
					setResult(0);
					finish();
					break;
				case 1:
					UIHelper.showFriendlyMsg(context, "发送失败!");
					break;
				default:
					break;
				}
			}
		};
		// The shared dialog may already be open from a share, so it is shown only when not
		// visible.
		if (!dialog.isShowing()) {
			dialog.show();
		}
		new Thread() {
			public void run() {
				try {
					JSONObject jsonObject = new JSONObject();
					// Relies on checkTextPass having confirmed a user before uploadReview is
					// called.
					jsonObject.put("accountId", user.accountId);
					// A book ID of 0 is sent as 53.
					jsonObject.put("bookId", bookId == 0l ? 53l : bookId);
					jsonObject.put("deviceType", 3);
					jsonObject.put("deviceToken", appContext.getDeviceToken());
					JSONObject bookReview = new JSONObject();
					bookReview.put("title", title);
					bookReview.put("comment", content);
					bookReview.put("commentTime",
							DateUtils.getCommentDate("yyyy/MM/dd HH:mm:ss"));
					jsonObject.put("bookReview", bookReview);
					Log.d(TAG, "review JSON==" + jsonObject.toString());
					String reviewJson = InternetApi
							.readJson(
									"http://api.reader.example:8080/mobileback/BookReview.svc/UploadBookReview",
									jsonObject, user.sessionId);
					// This local shadows the errorCode field. Code 0 maps to success, 17 to the
					// server's message, and 5 or any other code, including -1 from an unreadable
					// reply, to failure.
					int errorCode = getErrorCode(reviewJson);
					Message msg = handler.obtainMessage();
					if (errorCode == 5) {
						msg.what = 1;
					} else if (errorCode == 0) {
						msg.what = 0;
					} else if(errorCode == 17){
						msg.what = -3;
					} else {
						msg.what = 1;
					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception while building or sending reports failure 1, so the dialog
					// still closes.
					handler.sendEmptyMessage(1);
				}
			};
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 100 is taken as the return from the TencentWeiboHelper authorisation. Every
		// other result goes to the SinaWeiboHelper SSO handler when one exists, and then to the
		// login check below.
		if (resultCode == 100) {
			TencentWeiboHelper.isTencentNeedAuth = false;
			String accessToken = Util.getSharePersistent(this, "ACCESS_TOKEN");
			TencentWeiboHelper.getName(handler, accessToken);
		} else {
			if(SinaWeiboHelper.mSsoHandler != null)
				SinaWeiboHelper.mSsoHandler.authorizeCallBack(requestCode,
					resultCode, data);
		}
		if (requestCode == REQUEST_CODE_TO_LOGIN
				&& resultCode == RESULT_CODE_FROM_LOGIN) {
			// On a successful login, the user is stored both here and in AppContext so later
			// checks pass. The review is not sent automatically; the user taps send again.
			boolean is_login = data.getBooleanExtra("LOGIN", false);
			if (is_login) {
				isLogin = true;
				user = (User) data.getSerializableExtra("user");
				appContext.setLogin(isLogin);
				appContext.setUser(user);
			}
		}
	}
	
	/**
	 * 获取服务器返回的错误码
	 * 
	 * @param serverResponse
	 *            服务器返回的json格式字符串
	 * @return 如果有错误码则返回，没有则返回-1
	 */
	private int getErrorCode(String serverResponse) {
		// Returns -1 when the reply is not JSON or lacks errorCode. errorMessage is replaced only
		// for codes 17 to 20, so any other code keeps the previous message.
		int errorCode = -1;
		try {
			JSONObject json = new JSONObject(serverResponse);
			errorCode = json.getInt("errorCode");
			if (errorCode >= 17 && errorCode <= 20) {
				errorMessage = json.getString("errorMessage");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return errorCode;
	}
	
	/**
	 * 通过图书ID获取图书信息
	 * 
	 * @param bookId
	 *            图书ID
	 * **/
	private void getBookInfoById(final long bookId) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Lowers the priority so the lookup does not compete with the UI thread.
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				Message msg = Message.obtain();
				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("bookId", bookId);
					jsonObject.put("deviceType", 3);
					jsonObject.put("deviceToken", appContext.getDeviceToken());
					String jsonString = InternetApi
							.readJson(
									"http://api.reader.example:8080/mobileback/SearchService.svc/GetBookById",
									jsonObject,
									appContext.isLogin ? appContext.user.sessionId : null);
					// Writes the errorCode field read by the share listeners. The book is parsed
					// only when the code is not 17. No message is posted, so a failure just leaves
					// the fields as they were.
					errorCode = getErrorCode(jsonString);
					if (errorCode != 17) {
						book = InternetApi.parseOneBookJson(jsonString);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		new Thread(runnable).start();
	}
	
	/** 分享成功提示 */
	protected void showShareSuccessed() {
		// Confirming the alert returns RESULT_OK and closes the screen.
		UIHelper.createAlertDialog(context, "提示", "分享成功", "确定",
				new UIHelper.AlertDialogIntent() {

					@Override
					public void onIntent(AlertDialog dialog) {
						Intent intent = new Intent();
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				});
	}
	
	/**
	 * 收起软键盘
	 */
	private void dealwithHiddenInputKeyBoard() {
		InputMethodManager imm = ((InputMethodManager) getApplicationContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE));
		// Uses the focused view's window token, so nothing happens when no view has focus.
		// HIDE_NOT_ALWAYS leaves the keyboard open if the user forced it open.
		View view = context.getCurrentFocus();
		// 强制隐藏输入法键盘
		if (view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
