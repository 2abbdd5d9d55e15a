/*
 * Builds the personal settings screen: it shows whether a user is logged in (account name, avatar,
 * login/logout button label) and the app's version name, and sends taps on each row to another
 * screen, a dialog or a network request. Login state comes from the shared AppContext fields
 * isLogin and user. It is applied in initData when the view is created, again on every onResume,
 * and after LoginActivity returns through onActivityResult with request codes 0 or 100. The
 * redeem-code dialog sends the code on a worker thread and posts each outcome back with
 * runOnUiThread, keeping the parsed reply in jo for the later jump to the book. A writable
 * database is opened in initData and closed in onDestroy.
 */
package com.velrerex.reader.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.activities.BookDetailActivity2;
import com.velrerex.reader.activities.ExperienceActivity;
import com.velrerex.reader.activities.LoginActivity;
import com.velrerex.reader.activities.ShareRelativeActivity;
import com.velrerex.reader.activities.SyncActivity;
import com.velrerex.reader.activities.TurnPageActivity;
import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.app.UpdateManager;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.reader.ui.CircleImageView;
import com.velrerex.reader.utils.ImageLoader;
import com.velrerex.reader.utils.UIHelper;
import com.velrerex.reader.utils.UserUtils;
import com.umeng.fb.FeedbackAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the click listener for the login/logout button and every settings row; onClick
 * dispatches on the view id.
 */
public class PersonalFragment extends BaseFragment implements View.OnClickListener {

    private TextView current_versioninfo_textview;
    private RelativeLayout see_experience_relativelayout;
    private RelativeLayout advice_reply_relativelayout;
    private RelativeLayout sync_purchased_relativelayout;
    private RelativeLayout check_version_relativelayout;
    private ImageView icon_default_user_bg;

    private TextView tv_user_name;
    private RelativeLayout exchange_book_relativelayout;
    private RelativeLayout turn_page_relativelayout;
    private RelativeLayout share_link_relativelayout;

    private Button btn_logout;
    /**
     * Application object that holds the login flag and current user; assigned in onCreate and
     * again in onCreateView.
     */
    private AppContext appContext;
    /**
     * Host activity captured in onCreate; every handler uses it for context, string resources and
     * runOnUiThread.
     */
    private Activity activity;
    /**
     * Opened lazily in initData and closed and cleared in onDestroy; no other method here reads
     * it.
     */
    private SQLiteDatabase db = null;
    /**
     * Created in initView before userIsLogin can ask it to load the avatar URL; cleared in
     * onDestroy.
     */
    private ImageLoader imageLoader = null;
    private CircleImageView imview_user_head;
    /**
     * Created anew on each feedback tap and kept only until onDestroy.
     */
    private FeedbackAgent agent;
    /**
     * Last parsed reply from the redeem request, written on the worker thread and read again later
     * by the "go to book" button to get bookId.
     */
    private JSONObject jo;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both are captured before any view exists, so onCreateView and the handlers can rely on
        // activity being set.
        appContext = ((AppContext) getActivity().getApplication());
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_self_settings, container, false);
        appContext = ((AppContext) activity.getApplication());
        // initView must run before initData, because initData calls userIsLogin, which writes into
        // the views that initView looks up.
        initView(view);
        initData();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null and isOpen checks skip a database that was never opened or is already closed;
        // clearing the field lets a later initData open a fresh one.
        if (db != null && db.isOpen()) {
            db.close();
            db = null;
        }
        imageLoader = null;
        agent = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs,
                          Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the name, button label and avatar each time the fragment comes to the
        // foreground, for example after a LoginActivity that was started without asking for a
        // result.
        userIsLogin();
        // Also reacts to a LOGIN flag on the host activity's launch intent; this repeats the name
        // and label update from userIsLogin but leaves the avatar alone.
        if (activity != null && activity.getIntent().getBooleanExtra("LOGIN", false)) {
            if (appContext.isLogin) {
                tv_user_name.setText(appContext.user.accountName);
                btn_logout.setText(activity.getString(R.string.setting_ligin_out));
            } else {
                tv_user_name.setText("");
                btn_logout.setText(activity.getString(R.string.setting_login));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Looks up the views and wires eight clickable views to this fragment's onClick; the version
     * text and default-avatar background are looked up but take no clicks.
     */
    private void initView(View view) {
        imageLoader = new ImageLoader(activity);
        imview_user_head = (CircleImageView) view.findViewById(R.id.img_user_head);
        tv_user_name = (TextView) view.findViewById(R.id.tex_user_name);
        btn_logout = (Button) view.findViewById(R.id.btn_login_out);
        btn_logout.setOnClickListener(this);

        exchange_book_relativelayout = (RelativeLayout) view.findViewById(R.id.exchange_book_relativelayout);
        exchange_book_relativelayout.setOnClickListener(this);

        turn_page_relativelayout = (RelativeLayout) view.findViewById(R.id.turn_page_relativelayout);
        turn_page_relativelayout.setOnClickListener(this);

        share_link_relativelayout = (RelativeLayout) view.findViewById(R.id.share_link_relativelayout);
        share_link_relativelayout.setOnClickListener(this);

        check_version_relativelayout = (RelativeLayout) view.findViewById(R.id.check_version_relativelayout);
        check_version_relativelayout.setOnClickListener(this);

        see_experience_relativelayout = (RelativeLayout) view.findViewById(R.id.see_experience_relativelayout);
        see_experience_relativelayout.setOnClickListener(this);

        advice_reply_relativelayout = (RelativeLayout) view.findViewById(R.id.advice_reply_relativelayout);
        advice_reply_relativelayout.setOnClickListener(this);

        sync_purchased_relativelayout = (RelativeLayout) view.findViewById(R.id.sync_purchased_relativelayout);
        sync_purchased_relativelayout.setOnClickListener(this);


        current_versioninfo_textview = (TextView) view.findViewById(R.id.current_versioninfo_textview);
        icon_default_user_bg = (ImageView) view.findViewById(R.id.icon_default_user_bg);
    }

    private void initData() {
        if (db == null) {
            // The null check keeps a repeated onCreateView on the same instance from opening a
            // second database.
            db = new BookDBHelper(getActivity()).getWritableDatabase();
        }
        userIsLogin();
        // The version name is concatenated after a run of leading spaces; when getAppVersionName
        // fails, the label shows with no version after it.
        current_versioninfo_textview.setText("      (当前版本为" + getAppVersionName(activity) + ")");
    }

    /**
     * When logged in, sets the account name and logout label, resets the avatar to the default
     * icon and, if the user has a photo URL, loads it and swaps the default background for the
     * head image. When logged out, only the name and label change; the avatar's visibility is left
     * as it was, since the logout dialog already hides it.
     */
    private void userIsLogin() {
        if (appContext.isLogin) {
            tv_user_name.setText(appContext.user.accountName);
            btn_logout.setText(activity.getString(R.string.setting_ligin_out));
            // Setting the default icon first means a user without a photo shows that icon rather
            // than whatever image the view held before.
            imview_user_head.setImageResource(R.drawable.default_user_icon);
            if (appContext.getLoginUser().photo != null) {
                imview_user_head.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageLoader.DisplayImage(appContext.getLoginUser().photo, imview_user_head, false);
                imview_user_head.setVisibility(View.VISIBLE);
                icon_default_user_bg.setVisibility(View.INVISIBLE);
            }
        } else {
            tv_user_name.setText("");
            btn_logout.setText(activity.getString(R.string.setting_login));
        }
    }

    /**
     * Handles results from LoginActivity started by this fragment. Request 100 comes from
     * dealwithExperience: result 200 ends in ExperienceActivity and result 300 in SyncActivity,
     * each only when the returned data carries LOGIN=true. Request 0 comes from
     * dealwithUserLogout, and result 0 there refreshes name, label and avatar.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 登录后直接打开阅历页面
        if (requestCode == 100 && resultCode == 200) {

            // Without the LOGIN flag nothing happens: the labels are not updated and
            // ExperienceActivity is not opened.
            if (data.getBooleanExtra("LOGIN", false)) {
                if (appContext.isLogin) {
                    btn_logout.setText(activity.getString(R.string.setting_ligin_out));
                    tv_user_name.setText(appContext.user.accountName);
                } else {
                    btn_logout.setText(activity.getString(R.string.setting_login));
                    tv_user_name.setText("");
                }
                startActivity(new Intent(activity, ExperienceActivity.class));
            }
        } else if (requestCode == 0) {
            // Result code 0 equals Activity.RESULT_CANCELED, so this branch also runs when the
            // user backs out of login; it re-reads isLogin, so the labels match the real state
            // either way.
            if (resultCode == 0) {
                if (appContext.isLogin) {
                    btn_logout.setText(activity.getString(R.string.setting_ligin_out));
                    tv_user_name.setText(appContext.user.accountName);
                    // Same avatar step as userIsLogin, but without first resetting to the default
                    // icon.
                    if (appContext.getLoginUser().photo != null) {
                        imview_user_head.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageLoader.DisplayImage(appContext.getLoginUser().photo, imview_user_head, false);
                        icon_default_user_bg.setVisibility(View.INVISIBLE);
                        imview_user_head.setVisibility(View.VISIBLE);
                    }

                } else {
                    btn_logout.setText(activity.getString(R.string.setting_login));
                    tv_user_name.setText("");
                }
            }
        }// 登录后直接打开同步购买的页面
        else if (requestCode == 100 && resultCode == 300) {

            // Mirrors the result-200 branch above, but ends in SyncActivity instead of
            // ExperienceActivity.
            if (data.getBooleanExtra("LOGIN", false)) {
                if (appContext.isLogin) {
                    btn_logout.setText(activity.getString(R.string.setting_ligin_out));
                    tv_user_name.setText(appContext.user.accountName);
                } else {
                    btn_logout.setText(activity.getString(R.string.setting_login));
                    tv_user_name.setText("");
                }
                startActivity(new Intent(activity, SyncActivity.class));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each case calls exactly one handler; any other id falls to the empty default and is
        // ignored.
        switch (v.getId()) {
            case R.id.btn_login_out: {
                dealwithUserLogout();
            }
            break;
            case R.id.turn_page_relativelayout: {
                dealwithTurnPageStyle();
            }
            break;

            case R.id.share_link_relativelayout: {
                dealwithShareLink();
            }
            break;

            case R.id.check_version_relativelayout: {
                checkVersion();

            }
            break;

            case R.id.exchange_book_relativelayout: {
                dealwithExchangeBook();
            }
            break;

            case R.id.see_experience_relativelayout: {
                dealwithExperience();
            }
            break;

            case R.id.advice_reply_relativelayout: {
                dealwithAdviceReply();
            }
            break;
            case R.id.sync_purchased_relativelayout: {
                dealwithSyncPurchased();
            }
            break;
            default: {

            }
        }
    }

    // 检查版本更新
    private void checkVersion() {
        // The update check runs only when the network is reachable, passing the device token from
        // AppContext; otherwise the user is asked to try again later.
        if (UIHelper.isNetAvailable(activity)) {
            UpdateManager updateManager = UpdateManager.getUpdateManager();
            updateManager.checkAppUpdate(activity, true, appContext.getDeviceToken(), true);
        } else {
            UIHelper.showFriendlyMsg(activity, "无法连接网络，请稍后再试");
        }
    }

    // 打开兑换书本dialog
    private void dealwithExchangeBook() {
        // The bundle is empty, and innerCreateDialog never reads it.
        Bundle bundle = new Bundle();
        innerCreateDialog(activity, bundle).show();
    }

    // 处理注销事件
    private void dealwithUserLogout() {
        // One button serves both roles: logged out, it opens LoginActivity with LOGINTYPE 2 for
        // request code 0, whose result onActivityResult handles; logged in, it asks for
        // confirmation first.
        if (!appContext.isLogin) {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("LOGINTYPE", 2);
            startActivityForResult(intent, 0);
        } else {
            logoutDialog(activity, null).show();
        }
    }

    // 注销dialog
    private Dialog logoutDialog(Context context, Bundle bundle) {
        // The back key dismisses the dialog, but a tap outside it does not.
        final Dialog dialog = new Dialog(context, R.style.TransparentDialog);
        View view = LayoutInflater.from(context).inflate(
                R.layout.activity_self_settings_user_logout, null);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Confirm logs out through UserUtils with the current accountId, then resets the views
        // directly: the name is cleared, the button reads login again, the default background is
        // shown and the head image hidden.
        dialog.findViewById(R.id.button_certain).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                UserUtils.loginOut(activity, appContext.user.accountId);
                UIHelper.showFriendlyMsg(activity, "注销成功");
                tv_user_name.setText("");
                btn_logout.setText(activity.getString(R.string.setting_login));
                icon_default_user_bg.setVisibility(View.VISIBLE);
                imview_user_head.setVisibility(View.INVISIBLE);
                dialog.dismiss();
            }
        });
        return dialog;
    }

    // 兑换书本dialog
    public Dialog innerCreateDialog(Context context, Bundle bundle) {
        // Built like the logout dialog, but the confirm button never dismisses it; only cancel or
        // the back key close it.
        final Dialog dialog = new Dialog(context, R.style.TransparentDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.exchange_code, null);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        final EditText edit_exchange_code = (EditText) dialog.findViewById(R.id.edit_exchange_code);

        dialog.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // 确定兑换书本
        dialog.findViewById(R.id.button_certain).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Network and login are checked on the main thread before any request. The
                // not-logged-in message is already on the main thread, so runOnUiThread runs it at
                // once.
                if (UIHelper.isNetAvailable(activity)) {
                    if (appContext.isLogin) {
                        // The request runs on a plain background thread, and every message it
                        // produces is posted back through runOnUiThread because views may only be
                        // touched on the main thread.
                        new Thread() {
                            public void run() {
                                super.run();
                                try {
                                    // The body carries deviceType 3, the device token and the
                                    // typed code; the session id travels separately as the third
                                    // argument to readJson.
                                    JSONObject json = new JSONObject();
                                    json.put("deviceType", 3);
                                    json.put("deviceToken", appContext.getDeviceToken());
                                    // The code is read from the EditText at send time on the
                                    // worker thread; an empty field is sent as an empty string.
                                    json.put("excode", edit_exchange_code.getText().toString());
                                    String result = InternetApi.readJson(
                                            "http://www.bookapp.example:8080/mobileback/ExchangeCode/Exchange",
                                            json, appContext.user.sessionId);
                                    // A null or empty reply counts as a failure, since
                                    // TextUtils.isEmpty is true for both.
                                    if (!TextUtils.isEmpty(result)) {
                                        jo = new JSONObject(result);
                                        // errorCode 0 means success, 13 an already used code, 15
                                        // an unknown code, and any other value a generic failure.
                                        // A reply without errorCode throws JSONException, caught
                                        // below, so no message is shown.
                                        int errorCode = jo.getInt("errorCode");
                                        if (errorCode == 0) {
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    UIHelper.showFriendlyMsg(activity, "兑换成功");
                                                    // On success the user is asked whether to open the
                                                    // book; the positive button reads bookId from the
                                                    // same jo, and if it is missing the JSONException is
                                                    // only logged and nothing opens.
                                                    new AlertDialog.Builder(activity).setTitle("兑换成功,是否跳转")
                                                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    try {
                                                                        // The Book carries only its id and goes to
                                                                        // BookDetailActivity2 as the "book" extra.
                                                                        Book book = new Book();
                                                                        book.setBookId(jo.getInt("bookId"));
                                                                        Intent intent = new Intent(activity, BookDetailActivity2.class);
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
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    UIHelper.showFriendlyMsg(activity, "兑换码已使用");
                                                }
                                            });
                                        } else if (errorCode == 15) {
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    UIHelper.showFriendlyMsg(activity, "兑换码不存在");
                                                }
                                            });
                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                public void run() {
                                                    UIHelper.showFriendlyMsg(activity, "兑换失败");
                                                }
                                            });
                                        }
                                    } else {
                                        activity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                UIHelper.showFriendlyMsg(activity, "兑换失败");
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
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                UIHelper.showFriendlyMsg(activity, "请先登录");
                            }
                        });
                    }
                } else {
                    UIHelper.showFriendlyMsg(activity, "无法连接网络，请稍后再试");
                }
            }
        });
        return dialog;
    }

    /**
     * Logged-out users go to LoginActivity with LOGINTYPE 5 for request code 100, so a later
     * result 200 with LOGIN=true opens ExperienceActivity in onActivityResult.
     */
    private void dealwithExperience() {
        if (UIHelper.isNetAvailable(activity)) {
            if (appContext.isLogin) {
                startActivity(new Intent(activity, ExperienceActivity.class));
            } else {//跳转登陆界面
                Intent intent_login = new Intent(activity, LoginActivity.class);
                intent_login.putExtra("LOGINTYPE", 5);
                startActivityForResult(intent_login, 100);
                UIHelper.showFriendlyMsg(activity, "登陆后即可查看阅历");
            }
        } else {
            UIHelper.showFriendlyMsg(activity, "无法连接网络，请稍后再试");
        }
    }

    private void dealwithAdviceReply() {
        if (UIHelper.isNetAvailable(activity)) {
            // A new agent is made on every tap and opens the feedback screen straight away.
            agent = new FeedbackAgent(activity);
            agent.startFeedbackActivity();
        } else {
            UIHelper.showFriendlyMsg(activity, "无法连接网络，请稍后再试");
        }
    }

    private void dealwithSyncPurchased() {
        // Here login starts with plain startActivity and LOGINTYPE 1, so no result comes back: the
        // user taps the row again after logging in, and onResume refreshes the labels.
        if (!appContext.isLogin) {
            UIHelper.showFriendlyMsg(activity, "请您先登录!");
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("LOGINTYPE", 1);
            startActivity(intent);
        } else {
            startActivity(new Intent(activity, SyncActivity.class));
        }
    }

    /**
     * Opens the page-turn style screen; no login or network check is needed.
     */
    private void dealwithTurnPageStyle() {
        Intent intent = new Intent(activity, TurnPageActivity.class);
        startActivity(intent);
    }

    private void dealwithShareLink() {
        startActivity(new Intent(activity, ShareRelativeActivity.class));
    }

    // 获取当前程序的版本名
    public String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            // Returning "" here also turns a null versionName into an empty string, so the
            // caller's concatenation never prints "null".
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VersionInfo", "Exception", e);
        }
        return versionName;
    }
}
