/*
 * Settings screen that shows the login state, an auto-sync toggle and the app version, and sends
 * taps on its rows to other screens. onCreate wires every control. The sync toggle only flips an
 * in-memory flag and its icon, and onPause writes that flag to the "read_settings" preferences
 * through saveSettings. Login, experience and back actions start other activities or end this one,
 * and login results come back through onActivityResult or onNewIntent, which refresh the name and
 * login labels from appContext. Redeeming a code posts JSON on a worker thread and returns to the
 * UI thread with runOnUiThread for each message or dialog it shows.
 */
package com.velrerex.reader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.app.UpdateManager;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.reader.utils.UIHelper;
import com.velrerex.reader.utils.UserUtils;
import com.umeng.fb.FeedbackAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置界面,主要进行设置用户的登录与注销,设置TurnPageActivity,ShareRelativeActivity,UpdateManager
 * .getUpdateManager(),ExperienceActivity,FeedbackAgent
 * 
 * @see BaseActivity,<br>
 *      {@link LoginActivity}<br>
 *      {@link BookDetailActivity2}<br>
 *      
 */
public class SettingActivity extends BaseActivity {
    /**
     * Compared against the "from" extra by the back button; CATEGORY and PRICE select the branch
     * that leaves this screen open.
     */
    public static final String CATEGORY = "category";
    public static final String PRICE = "price";
    public final static String BOOKSHELF = "bookshelf";
    
    /**
     * 登录/注销
     */
    private TextView login_tv = null;
    private LinearLayout login_ll = null;
    /**
     * Opened writable in onCreate and closed in onDestroy, which also sets it to null after
     * closing.
     */
    private SQLiteDatabase db = null;
    /**
     * 用户名
     */
    private TextView tv_userName = null;
    /**
     * 版本号
     */
    private TextView version;
    /**
     * 进入时是什么界面
     */
    private String from;
    /**
     * 自动同步阅读
     */
    private ImageButton im_btn_auto_sync_progress = null;
    /**
     * SharedPreferences
     */
    private SharedPreferences preferences = null;
    /**
     * Editor
     */
    private SharedPreferences.Editor editor = null;
    /**
     * 是否自动同步
     */
    private boolean isAutoSync = false;
    /**
     * 兑换码内容
     */
    private EditText editText_con;
    /**
     * Holds the parsed redemption reply. The worker thread writes it, and the jump dialog reads it
     * later to get bookId, so it must outlive the thread's run.
     */
    private JSONObject jo;
    private String review_title,review_content;
    private FeedbackAgent agent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);
        db = new BookDBHelper(context).getWritableDatabase();
        preferences = getSharedPreferences("read_settings", Activity.MODE_PRIVATE);
        editor = preferences.edit();
        // The default is true, so a first launch with no saved value shows sync as on.
        isAutoSync = preferences.getBoolean("isAutoSync", true);
        
        Intent mIntent = this.getIntent();
        // getStringExtra returns null when the extra is absent, so from may stay null; the back
        // handler tests for null before each equals.
        if (mIntent != null)
            from = mIntent.getStringExtra("from");
        
        tv_userName = (TextView) findViewById(R.id.tv_user_name);
        version = (TextView) findViewById(R.id.version);
        // getAppVersionName returns "" when the lookup fails, so the label still appears, with an
        // empty version.
        version.setText("检查新版本（当前版本为"+getAppVersionName(this)+"）");
        
        im_btn_auto_sync_progress = (ImageButton) findViewById(R.id.im_btn_auto_sync_read);
        if (isAutoSync)
            im_btn_auto_sync_progress.setBackgroundResource(R.drawable.ic_btn_sync_open);
        else
            im_btn_auto_sync_progress.setBackgroundResource(R.drawable.ic_btn_sync_off);
        
        // A click changes only the field and the icon. Nothing is stored until onPause calls
        // saveSettings.
        im_btn_auto_sync_progress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isAutoSync){
                    im_btn_auto_sync_progress.setBackgroundResource(R.drawable.ic_btn_sync_off);
                    isAutoSync = false;
                }
                else{
                	im_btn_auto_sync_progress.setBackgroundResource(R.drawable.ic_btn_sync_open);
                	isAutoSync = true;
                }
            }
        });
        
        login_tv = (TextView) findViewById(R.id.tv_login_out);
        login_ll = (LinearLayout) findViewById(R.id.ll_setting_login);
        if (appContext.isLogin) {
            tv_userName.setText(appContext.user.accountName);
            login_tv.setText("点击注销");
        } else {
            tv_userName.setText("点击登录");
            login_tv.setText("");
        }
        login_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appContext.isLogin) {
                    UIHelper.createAlertDialog(context, "提示", "是否确定注销", "确定", "取消",
                            new UIHelper.AlertDialogIntent() {
                                @Override
                                public void onIntent(AlertDialog alertDialog) {
                                    // Logging out starts no activity, so the labels are reset here
                                    // instead of in onActivityResult.
                                    UserUtils.loginOut(context, appContext.user.accountId);
                                    UIHelper.showFriendlyMsg(SettingActivity.this, "注销成功");
                                    tv_userName.setText("点击登录");
                                    login_tv.setText("");
                                }
                            }, new UIHelper.AlertDialogIntent() {
                                @Override
                                public void onIntent(AlertDialog alertDialog) {
                                    return;
                                }
                            });
                } else {
                    // Request code 0 with LOGINTYPE 2; onActivityResult refreshes the labels when
                    // the result code is also 0.
                    Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
                    intent.putExtra("LOGINTYPE", 2);
                    startActivityForResult(intent, 0);
                }
            }
        });
        
        ImageButton setting_back;
        setting_back = (ImageButton) findViewById(R.id.btn_settings_back);
        setting_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When opened from EpubReadActivity, the current book from appContext is returned
				// as the result with code 0 before finishing.
				if(from!=null&&from.equals("EpubReadActivity")){
					Intent intent=new Intent();
					Book book=appContext.getBookInfo().getBook();
					intent.putExtra("book", book);
					setResult(0, intent);
					finish();
					
				}else if((from!=null&&(from.equals(CATEGORY) || from.equals(PRICE)))){
					// 从分类或价格页进入时不做处理
				}else if(from!=null&&from.equals(BOOKSHELF)){
					finish();
				}else {
					finish();
				}
			}
		});
        
        findViewById(R.id.layout_turnpager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, TurnPageActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_relative_weibo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, ShareRelativeActivity.class));
            }
        });
        findViewById(R.id.settings_relative_checkVersion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The update check runs only when UIHelper reports a network; otherwise a message
            	// is shown.
            	if(UIHelper.isNetAvailable(SettingActivity.this)){
            		UpdateManager updateManager = UpdateManager.getUpdateManager();
            		updateManager.checkAppUpdate(SettingActivity.this, true, appContext.getDeviceToken(), true);
            	}else{
            		UIHelper.showFriendlyMsg(SettingActivity.this, "无法连接网络，请稍后再试");
            	}
            }
        });
        
        findViewById(R.id.fl_convertion_num).setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
        		// A new EditText is made on each tap and kept in the field, so the worker thread
        		// reads the text typed into this dialog.
        		editText_con=new EditText(SettingActivity.this);
        		editText_con.setHint(R.string.edit_vonvertion_num);
        		builder.setView(editText_con).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Two gates run in order: network first, then login. The request is sent
						// only when both pass.
						if (UIHelper.isNetAvailable(SettingActivity.this)) {
							if (appContext.isLogin) {
								// Android does not allow network calls on the main thread, so the
								// request runs on its own thread, and every UI change below goes
								// through runOnUiThread.
								new Thread() {
									@Override
									public void run() {
										super.run();
										String result;
										try {
											JSONObject object = new JSONObject();
											// The body looks like
											// {"deviceType":3,"deviceToken":...,"excode":<typed
											// text>} and is sent with the logged-in user's
											// sessionId.
											object.put("deviceType", 3);
											object.put("deviceToken", appContext.getDeviceToken());
											object.put("excode", editText_con.getText().toString());
											result = InternetApi.readJson(
													"http://api.reader.example:8080/mobileback/ExchangeCode/Exchange", object,
													appContext.user.sessionId);
											// A null or empty reply gets the generic failure
											// message.
											if (!TextUtils.isEmpty(result)) {
												jo = new JSONObject(result);
												int errorCode = jo.getInt("errorCode");
												// errorCode 0 is success, and 13 and 15 each show
												// their own message. Any other code falls to the
												// generic failure. A reply without errorCode throws
												// JSONException, which is only printed, so no
												// message appears.
												if (errorCode == 0) {
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															UIHelper.showFriendlyMsg(SettingActivity.this, "兑换成功");
															AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
															builder.setTitle("兑换成功,是否跳转").setPositiveButton("确定", new DialogInterface.OnClickListener() {
																
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	try {
																		Book book = new Book();
																		// bookId is read from the saved reply only when the
																		// user confirms. The Book passed to
																		// BookDetailActivity2 carries only that id.
																		book.setBookId(jo.getInt("bookId"));
																		Intent intent = new Intent(SettingActivity.this,BookDetailActivity2.class);
																		intent.putExtra("book", book);
																		startActivity(intent);
																	} catch (JSONException e) {
																		e.printStackTrace();
																	}
																	
																}
															}).setNegativeButton("取消", null).show();
														}
													});
												} else if (errorCode == 13) {
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															UIHelper.showFriendlyMsg(SettingActivity.this, "兑换码已使用");
														}
													});

												} else if (errorCode == 15) {
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															UIHelper.showFriendlyMsg(SettingActivity.this, "兑换码不存在");
														}
													});

												} else {
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															UIHelper.showFriendlyMsg(SettingActivity.this, "兑换失败");
														}
													});

												}
											} else {
												runOnUiThread(new Runnable() {

													@Override
													public void run() {
														UIHelper.showFriendlyMsg(SettingActivity.this, "兑换失败");
													}
												});

											}
										} catch (JSONException e) {
											e.printStackTrace();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}.start();
							} else {
								// This branch runs in the dialog's click handler, which is already
								// on the UI thread.
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										UIHelper.showFriendlyMsg(SettingActivity.this, "请先登录");
									}
								});
							}
						} else {
							UIHelper.showFriendlyMsg(SettingActivity.this, "无法连接网络，请稍后再试");
						}

					
					}
				}).setNegativeButton("取消", null).show();
        	}
        });
        
        findViewById(R.id.settings_check_experience).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(UIHelper.isNetAvailable(SettingActivity.this)){
            		// When not logged in, LoginActivity opens with LOGINTYPE 5 and request code
            		// 100. After a successful login, onActivityResult opens ExperienceActivity.
            		if(appContext.isLogin){
                    	startActivity(new Intent(SettingActivity.this, ExperienceActivity.class));
                    }else{
                    	Intent intent_login=new Intent(SettingActivity.this,LoginActivity.class);
                    	intent_login.putExtra("LOGINTYPE", 5);
                    	startActivityForResult(intent_login, 100);
                    	UIHelper.showFriendlyMsg(SettingActivity.this, "登陆后即可查看阅历");
                    }
            	}else{
            		 UIHelper.showFriendlyMsg(SettingActivity.this, "无法连接网络，请稍后再试");
            	}
            	
            }
        });
        
        findViewById(R.id.settings_user_reply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(UIHelper.isNetAvailable(SettingActivity.this)){
    				// A new FeedbackAgent is made on each tap and kept in the field before its
    				// feedback screen opens.
    				agent = new FeedbackAgent(SettingActivity.this);
    				agent.startFeedbackActivity();
    			}else{
            		UIHelper.showFriendlyMsg(SettingActivity.this, "无法连接网络，请稍后再试");
            	}
            	
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Request 100 with result 200 and LOGIN true refreshes the labels, opens
    	// ExperienceActivity and closes settings. Request 0 with result 0 only refreshes the
    	// labels. Any other pair is ignored.
    	if (requestCode == 100 && resultCode == 200) {
			if (data.getBooleanExtra("LOGIN", false)) {
				if (appContext.isLogin) {
					login_tv.setText("点击注销");
					tv_userName.setText(appContext.user.accountName);
				} else {
					login_tv.setText("");
					tv_userName.setText("点击登录");
				}
				// finish after startActivity means going back from ExperienceActivity skips this
				// screen.
				startActivity(new Intent(SettingActivity.this,ExperienceActivity.class));
				finish();
			}
		}else if (requestCode == 0 && resultCode == 0) {
    		if (appContext.isLogin) {
				login_tv.setText("点击注销");
				tv_userName.setText(appContext.user.accountName);
			} else {
				login_tv.setText("");
				tv_userName.setText("点击登录");
			}
    	}
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // The toggle is saved on every pause, so leaving the screen by any route keeps the last
        // choice.
        saveSettings();
    }
    
    public void saveSettings() {
        editor.putBoolean("isAutoSync", isAutoSync);
        // commit writes synchronously and returns whether it succeeded; that result is not checked
        // here.
        editor.commit();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Refreshes only when the new intent carries LOGIN true; otherwise the labels stay as they
        // are.
        boolean islogin = intent.getBooleanExtra("LOGIN", false);
        if (islogin) {
            if (appContext.isLogin) {
                tv_userName.setText(appContext.user.accountName);
                login_tv.setText("点击注销");
            } else {
                tv_userName.setText("点击登录");
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isOpen check, together with nulling the field, keeps this from closing the database
        // twice.
        if((db != null) && db.isOpen()) {
            db.close();
            db = null;
        }
    }
    
    /**
     * 得到app版本,通过Context
     * @param context
     */
    public String getAppVersionName(Context context){
    	String versionName = "";
        try{
            // ---get the package info---  
            PackageManager pm = context.getPackageManager();  
            // Looks up this app's own package with flags 0. Any exception, such as
            // NameNotFoundException, is logged, and "" is returned.
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);  
            versionName = pi.versionName;  
            // A null or empty versionName becomes "", so callers always get a non-null string.
            if (versionName == null || versionName.length() <= 0) {  
                versionName = "";
            }  
        }catch (Exception e) {  
            e.printStackTrace();
            Log.e("VersionInfo", "Exception", e);  
        }
        return versionName;
    }
}
