/*
 * Manages the signed-in account. It sends an email and password, or a third-party identity, to the
 * remote account service. It keeps the result in the application object's isLogin and user fields
 * and mirrors it in a local "user" table. checkLogin rebuilds the in-memory state from the table,
 * saveLoginInfo inserts or updates a row keyed by accountId, and loginOut clears both. userLogin
 * sends its request on the calling thread, whereas getThirdAccount and relogin start their own
 * threads.
 */
package com.velrerex.reader.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velrerex.reader.activities.LoginActivity;
import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.User;
import com.velrerex.reader.database.BookDBHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUtils {

    private static final String TAG = "UserUtils";

    /**
     * Builds a JSON body with email, password, device token and device type 3, posts it to the
     * Login endpoint and parses the reply. A JSONException while building the body is swallowed
     * and yields null, but any other exception from the request or parsing reaches the caller. On
     * a non-null result the email and password are set from the arguments, overwriting whatever
     * the parser filled in.
     */
    public static User userLogin(String email, String pwd, String deviceToken)
            throws  Exception{
        User user = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", email);
            jsonObject.put("password", pwd);
            jsonObject.put("deviceToken",deviceToken);
            jsonObject.put("deviceType",3);
            String jsonstr = InternetApi.readJson("http://www.reader.example:8080/mobileback/AccountService.svc/Login", jsonObject,
                    null);
            // 解析登录信息
            user = InternetApi.login(jsonstr);
            if (user != null) {
                user.email = email;
                user.pwd = pwd;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    public static void checkLogin(AppContext context){
        SQLiteDatabase db = new BookDBHelper(context).getWritableDatabase();
        // Only the first row is read, and by column position: accountId, email, password, name and
        // session id must sit in columns 0 to 4 of the table, or the fields get mixed up.
        Cursor cursor = db.rawQuery("select * from user",null);
        if(cursor.getCount() == 0){
//            查不到用户信息,则为未登录
            context.isLogin = false;
            context.user = null;
        }else {
            cursor.moveToFirst();
            User user = new User();
            user.accountId = cursor.getLong(0);
            user.email = cursor.getString(1);
            user.pwd = cursor.getString(2);
            user.accountName = cursor.getString(3);
            user.sessionId = cursor.getString(4);
            context.user = user;
            context.isLogin = true;
        }
        cursor.close();
        db.close();
    }
    /**
     * In-memory state is cleared before the delete, so the app counts as logged out even when no
     * row matches the accountId.
     */
    public static void loginOut(Context context,long accountId) {
        AppContext appContext = (AppContext) context.getApplicationContext();
        appContext.isLogin = false;
        appContext.user = null;
        SQLiteDatabase db = new BookDBHelper(context).getWritableDatabase();
        db.delete("user","accountId=?",new String[]{String.valueOf(accountId)});
        if (db.isOpen()) {
            db.close();
        }
    }

    /**
     * Touches only the in-memory state and writes nothing to the user table, so checkLogin cannot
     * restore this login later unless saveLoginInfo is also called.
     */
    public static void saveThirdLoginState(Activity activity,User user){
        AppContext appContext = (AppContext) activity.getApplication();
        appContext.isLogin = true;
        appContext.user = user;
        Log.d(TAG,"appContext : "+appContext.toString());
    }

    /**
     * Reports back through the handler's message codes. what 1 carries the User in obj, what -2
     * means the reply parsed to no user, and what 2 carries the thrown exception in obj. The
     * message is sent from the worker thread and handled on the handler's own looper.
     */
    public  static void getThirdAccount(final Activity activity, final Handler handler,
                                        final String userId, final String userName, final String source){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Obtaining the message before the try lets the success, empty and exception paths
                // all end in the single sendMessage below.
                Message msg = handler.obtainMessage();
                User user = null;
                try {
                    JSONObject o = new JSONObject();
                    o.put("userId", userId);
                    o.put("userName", userName);
                    o.put("source", source);
                    o.put("deviceToken",((AppContext)activity.getApplication()).getDeviceToken());
                    o.put("deviceType",3);
                    String str = InternetApi.readJson("http://www.reader.example:8080/mobileback/AccountService.svc/ThirdPartyLogin", o, null);
                    user = InternetApi.parseThirdAccount(str);
                    if(user !=null){
                        msg.what = 1;
                        msg.obj = user;
                    }else {
                        msg.what = -2;
                    }
                    Log.d(TAG," getThirdAccount str=="+str);
                }catch (Exception e){
                    msg.what = 2;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Looks up the row by accountId first. With no match it inserts every field plus inTime.
     * Otherwise it updates password, name, session id and inTime, leaving the stored email as it
     * was. It closes the cursor and database and returns true after an insert that does not return
     * -1, or after the update.
     */
    public static boolean saveLoginInfo(Context context,User user){
        SQLiteDatabase db = new BookDBHelper(context).getWritableDatabase();
        long accountId = user.accountId;
        Cursor cursor = db.rawQuery("select accountId from user where accountId=?",
                new String[] { String.valueOf(accountId) });
        if (cursor.getCount() == 0) {
            ContentValues values = new ContentValues();
            values.put("accountId", user.accountId);
            values.put("email", user.email);
            values.put("userPwd",user.pwd);
            values.put("accountName",user.accountName);
            values.put("sessionId", user.sessionId);
            // inTime records the save moment as milliseconds since the epoch, refreshed on both
            // insert and update.
            values.put("inTime", System.currentTimeMillis());
            long res = db.insert("user", null, values);
            if(res != -1){
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                db.close();
                return true;
            }
        } else {
            ContentValues values = new ContentValues();
            values.put("userPwd",user.pwd);
            values.put("accountName",user.accountName);
            values.put("sessionId", user.sessionId);
            values.put("inTime", System.currentTimeMillis());
            int res = db.update("user", values, "accountId=?", new String[] { String.valueOf(accountId) });
            if(res !=-1){
                if(!cursor.isClosed()){
                    cursor.close();
                }
                db.close();
               return true;
            }
        }
        return false;
    }

    /**
     * Reads the saved email and password from the private "userlogin" preferences. If either is
     * missing, it opens LoginActivity with the relogin extra set to true and returns. Otherwise a
     * worker thread repeats the password login with the given device token. On success it sets the
     * application's login state and calls saveLoginInfo. Failures are only printed, leaving the
     * earlier state unchanged.
     */
    public void relogin(final Context context, final String deviceToken) {
        SharedPreferences userPreferences = null;
        try {
            userPreferences = context.getSharedPreferences(
                    "userlogin", Context.MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(null, LoginActivity.class);
            context.startActivity(intent);
        }
        final String useremail = userPreferences.getString("useremail",
                null);
        final String userPwd = userPreferences.getString(
                "userPwd", null);
        if (useremail == null || userPwd == null) {
            Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra("relogin", true);
            context.startActivity(intent);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("email", useremail);
                    jsonObject.put("password", userPwd);
                    jsonObject.put("deviceToken", deviceToken);
                    jsonObject.put("deviceType", 3);
                    String jsonstr = InternetApi.readJson(
                            "http://www.reader.example:8080/mobileback/AccountService.svc/Login", jsonObject, null);
                    // 解析登录信息
                    User user = InternetApi.login(jsonstr);
                    if (user != null) {
                        // As in userLogin, the stored credentials replace the parsed email and
                        // password, so the row saved below holds what was sent.
                        user.email = useremail;
                        user.pwd = userPwd;
                        AppContext appContext = (AppContext) context.getApplicationContext();
                        appContext.isLogin = true;
                        appContext.user = user;
                        saveLoginInfo(context, user);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }.start();
    }
}
