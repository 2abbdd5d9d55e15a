/*
 * Downloads one book's zip archive on a worker thread and keeps its status in the local "download"
 * table. startDownload starts DownloadTask only in preview mode or when a user is logged in. The
 * task first fetches an encryption key if none is cached, then posts a JSON request and branches
 * on the response's Content-Type. A JSON body is handled as an error, while a zip body is streamed
 * to disk and progress is broadcast under DOWNLOAD_ACTION. The worker thread, the Runnables it
 * posts to the main looper and the helper methods share the book, the database handle,
 * downloadState and errorMessage; every failure path ends in downloadFailed.
 */
package com.velrerex.reader.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.User;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.reader.utils.CommonUtil;
import com.velrerex.reader.utils.UIHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Downloader {

    private static final String TAG = "Downloader";

    /**
     * State codes kept in downloadState and written by saveCompleteSize into the isDownload
     * column.
     */
    public static final int INIT = 1;// 初始化
    public static final int DOWNLOADING = 2;// 下载中
    public static final int PAUSE = 3;// 暂停
    public static final int DOWNLOADED = 4;// 下载完成

    private Book book;
    private Context context;

    private SQLiteDatabase db;

    private AppContext appContext;
    private User user;
    public static final String DOWNLOAD_ACTION = "com.velrerex.reader.DOWNLOAD_PROGRESS";

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private BookDBHelper dbHelper;
    /**
     * Taken from AppContext at construction; getEnctryKey asks the server for a new key only while
     * this is empty.
     */
    public String key = null;// 密钥

    /**
     * Written on the download thread as the task moves from INIT to DOWNLOADING to DOWNLOADED, and
     * read by saveCompleteSize each time a row is written.
     */
    private int downloadState = INIT;
    private boolean isPreviewMode = false;
    /**
     * Set only by ifUnderCarriage; when non-null, downloadFailed shows this server text instead of
     * the generic failure message.
     */
    private String errorMessage = null;

    /**
     * Opens one writable database handle, which is closed and set to null when the download
     * completes or fails.
     */
    public Downloader(Book book, Context context, boolean isPreviewMode) {
        this.book = book;
        this.context = context;
        this.isPreviewMode = isPreviewMode;
        appContext = (AppContext) context.getApplicationContext();
        user = appContext.getLoginUser();
        dbHelper = new BookDBHelper(context);
        db = dbHelper.getWritableDatabase();
        preferences = context.getSharedPreferences("secretKey",
                Context.MODE_PRIVATE);
        editor = preferences.edit();
        key = appContext.getKey();
    }

    public void startDownload() {
        // A full download sends the user's sessionId as a cookie, so it needs a logged-in user; a
        // preview request sends no cookie.
        if (isPreviewMode || user != null) {
            new DownloadTask().start();
        } else {
            UIHelper.showFriendlyMsg(context, book.getTitle() + " 下载失败!");
        }
    }

    class DownloadTask extends Thread {

        @Override
        public void run() {
            // Gives this worker thread its own Looper; the completion and failure messages are
            // still posted to the main looper explicitly.
            Looper.prepare();
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            long completeSize = 0; // 已完成大小
            HttpPost httpPost = null;
            // The archive path is the books directory plus the book id plus ".zip", e.g. bookId 42
            // gives "<booksDir>42.zip".
            String filePathName = CommonUtil.getBooksDir() + book.getBookId()
                    + ".zip";
            File file = new File(filePathName);
            File dir = new File(CommonUtil.getBooksDir());
            try {
                // 获得密钥
                getEnctryKey();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Any earlier archive is deleted, so every download starts again from an empty
                // file with no resume.
                if (file.exists()) {
                    file.delete();
                }
                file.createNewFile();
                HttpClient httpClient = new DefaultHttpClient();
                String urlPath = "http://www.books-service.example:8080/mobileback/Download.svc/DownloadBook";// 下载地址
                httpPost = new HttpPost(urlPath);
                JSONObject jsonObject = new JSONObject();
                String deviceToken = appContext.getDeviceToken();
                jsonObject.put("sourceId", book.getBookId());
                // 2 marks a preview and 1 a full download; the same values go into the
                // downloadType column and the broadcast extra.
                jsonObject.put("type", isPreviewMode ? 2 : 1);
                jsonObject.put("deviceType", 3);
                jsonObject.put("deviceToken", deviceToken);
                String jsonStr = jsonObject.toString();
                if (!isPreviewMode) {
                    httpPost.setHeader("Cookie", "JSESSIONID=" + user.sessionId);
                }
                httpPost.setEntity(new StringEntity(jsonStr, "UTF-8"));

                downloadState = DOWNLOADING;
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == 200) {

                    String contentType = httpResponse.getFirstHeader("Content-Type").toString();
                    // A JSON body means the server sent an error instead of the file. If it is an
                    // under-carriage code, the thrown exception reaches the catch, which calls
                    // downloadFailed with errorMessage already set; otherwise downloadFailed is
                    // called directly.
                    if (contentType.contains("json")) {
                        String resultStr = EntityUtils.toString(httpResponse.getEntity());
                        if (ifUnderCarriage(resultStr)) {
                            throw new Exception();
                        }
                        downloadFailed(file);
                        return;
                    } else if (contentType.contains("zip")) {
                        UIHelper.showFriendlyMsg(context, book.getTitle() + " 开始下载!");
                        HttpEntity httpEntity = httpResponse.getEntity();
                        long fileSize = httpEntity.getContentLength(); // 获得文件的长度 Content-Length
                        InputStream is = httpEntity.getContent();
                        byte[] data = new byte[1024];
                        int progress = 0;
                        int preProgress = 0;
                        int len = 0; // 每次写到缓冲区大小
                        // Writes the row with state DOWNLOADING before any byte is saved.
                        saveCompleteSize();
                        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                        while ((len = is.read(data)) != -1) {
                            completeSize += len; // 把每一次的写的累加,计算当前完成了多少
                            // The long product is taken before dividing so the percentage is not
                            // truncated early, e.g. 51200 of 204800 bytes gives 5120000 / 204800 =
                            // 25.
                            progress = (int) (completeSize * 100 / fileSize); // 计算完成多少百分比
                            bos.write(data, 0, len);

                            // Broadcasts only once the percentage has grown by at least 2 since
                            // the last broadcast, e.g. moving from 3 to 7 sends a single broadcast
                            // carrying 7.
                            if (progress - preProgress >= 2) { // 每超过2%时,广播下载进度
                                preProgress = progress;
                                downloadState = DOWNLOADING;
                                Intent intent = new Intent();
                                intent.setAction(DOWNLOAD_ACTION);
                                intent.putExtra("what", 0);
                                intent.putExtra("Book", book);
                                intent.putExtra("downloadType", (isPreviewMode ? 2 : 1));
                                intent.putExtra("bookId", book.getBookId());
                                intent.putExtra("progress", progress);
                                context.sendBroadcast(intent);
                                Log.d(TAG, "progress==" + progress);
                                saveCompleteSize();
                            }
                            // Completion is detected when the byte count equals the
                            // Content-Length, not at end of stream; the row is updated to
                            // DOWNLOADED before the database is closed.
                            if (completeSize == fileSize) {
                                bos.flush();
                                downloadState = DOWNLOADED;
                                progress = 100;
                                Intent intent = new Intent();
                                intent.setAction(DOWNLOAD_ACTION);
                                intent.putExtra("what", 0);
                                intent.putExtra("Book", book);
                                intent.putExtra("downloadType", (isPreviewMode ? 2 : 1));
                                intent.putExtra("bookId", book.getBookId());
                                intent.putExtra("progress", progress);
                                Log.d(TAG, "progress==" + progress);
                                saveCompleteSize();
                                // Must come after the final saveCompleteSize, which still needs
                                // the database.
                                if (db != null && db.isOpen()) {
                                    db.close();
                                    db = null;
                                }
                                context.sendBroadcast(intent);
                                // The completion message is posted to the main looper so it is
                                // shown on the UI thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        UIHelper.showFriendlyMsg(context, book.getTitle() + " 下载完成!");
                                    }
                                });
                            }
                        }
                        bos.flush();
                        bos.close();
                        is.close();
                    }
                } else {
                    downloadFailed(file);
                }
            } catch (Exception e) {
                downloadFailed(file);
            } finally {
                // Aborting the request releases the connection on every path, including the early
                // return after a JSON error.
                if (httpPost != null && !httpPost.isAborted()) {
                    httpPost.abort();
                }
            }
        }
    }

    /**
     * 从数据库和磁盘中清除已下载的书籍记录与文件
     */
    private void clearDownloadedCache(File file) {
        // Removes the row only if the query finds one, then deletes the partial archive; the
        // cursor is closed afterwards.
        long bookId = book.getBookId();
        Cursor c = db.rawQuery(
                "select bookId from download where bookId=?",
                new String[]{String.valueOf(bookId)});
        if (c.getCount() != 0) {
            db.delete("download", "bookId=?",
                    new String[]{String.valueOf(bookId)});
        }
        if (file.exists()) {
            file.delete();
        }
        if (!c.isClosed()) {
            c.close();
        }
    }

    /**
     * Despite its name, it writes no sizes: it stores title, English title, thumbnail URL,
     * download type and downloadState, updating an existing row for the book id or inserting one
     * that includes the bookId.
     */
    private void saveCompleteSize() {
        Cursor c = db.query("download", new String[]{"bookId",
                        "completeSize", "totalSize"}, "bookId=?",
                new String[]{String.valueOf(book.getBookId())}, null, null, null);
        if (c.getCount() != 0) {
            ContentValues values = new ContentValues();
            values.put("zhname", book.getTitle());
            values.put("enname", book.getEnglishTitle());
            values.put("bookThumbnailUrl", book.getBookThumbnailUrl());
            values.put("downloadType", isPreviewMode ? 2 : 1);
            values.put("isDownload", downloadState);
            db.update("download", values, "bookId=?",
                    new String[]{String.valueOf(book.getBookId())});
        } else {
            ContentValues values = new ContentValues();
            values.put("bookId", book.getBookId());
            values.put("zhname", book.getTitle());
            values.put("enname", book.getEnglishTitle());
            values.put("bookThumbnailUrl", book.getBookThumbnailUrl());
            values.put("downloadType", isPreviewMode ? 2 : 1);
            values.put("isDownload", downloadState);
            db.insert("download", null, values);
        }
        if (!c.isClosed()) {
            c.close();
        }
    }

    /**
     * what=1 marks an error for receivers of DOWNLOAD_ACTION, whereas progress broadcasts use
     * what=0.
     */
    private void sendErrorBroadcast() {
        Intent errorIntent = new Intent(DOWNLOAD_ACTION);
        errorIntent.putExtra("what", 1);
        errorIntent.putExtra("bookId", book.getBookId());
        errorIntent.putExtra("message", "download error");
        context.sendBroadcast(errorIntent);
    }

    /**
     * The message Runnable reads errorMessage when it runs on the main thread.
     * clearDownloadedCache must run before the database is closed, since it queries and deletes
     * through db.
     */
    private void downloadFailed(File file) {
        Log.e(TAG, "下载书籍失败!!");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (errorMessage == null) {
                    UIHelper.showFriendlyMsg(context, "下载失败!");
                } else {
                    UIHelper.showFriendlyMsg(context, errorMessage);
                }
            }
        });
        clearDownloadedCache(file);
        sendErrorBroadcast();
        if (db != null && db.isOpen()) {
            db.close();
            db = null;
        }
    }

    /**
     * 获得密钥
     */
    private void getEnctryKey() throws Exception {
        // A key is requested only when the network is available and none is cached.
        if (UIHelper.isNetAvailable(context)
                && TextUtils.isEmpty(key)) {// 判断网络状态，可以连接网络
            JSONObject jso = new JSONObject();
            jso.put("deviceToken", appContext.getDeviceToken());
            // 添加deviceType字段
            jso.put("deviceType", 3);
            // The session id is sent only when the application reports a logged-in user.
            String jsonStr = InternetApi.readJson("http://www.books-service.example:8080/mobileback/EncryptKey/SecretKey", jso, (appContext.isLogin ? appContext.user.sessionId : null));
            key = InternetApi.getEncryptKey(jsonStr);
            // The key is stored in the "secretKey" preferences and in AppContext, so later
            // Downloader instances read it at construction and skip this request.
            if (key != null) {
                editor.putString("secretKey", key);
                editor.commit();
                appContext.setKey(key);
            }
        }
    }

    /**
     * 检查书籍是否下架
     */
    private boolean ifUnderCarriage(String jsonStr) {
        boolean underCarriage = false;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // getInt throws JSONException when errorCode is missing; the catch below then leaves
            // underCarriage false.
            int errorCode = jsonObject.getInt("errorCode");
            // Only error codes 17 through 20 inclusive count as under carriage and supply
            // errorMessage.
            if (errorCode >= 17 && errorCode <= 20) {
                errorMessage = jsonObject.getString("errorMessage");
                underCarriage = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return underCarriage;
    }
}
