/*
 * Lets the user post a text excerpt, a stored note, a book blurb or an achievement image to Sina
 * or Tencent Weibo. onCreate reads the "flag" extra to pick the kind of share and fills selectStr
 * and the preview text; for achievements it also fills path_share and bitmap_share. initViews
 * wires the two share buttons. Each button either starts account binding or shows the loading
 * dialog and hands the composed text to its helper along with handler. The helpers report back
 * through handler's message codes, which dismiss the dialog and show a success dialog or a failure
 * toast. onDestroy recycles the bitmap and deletes the image file.
 */
package com.velrerex.reader.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.NoteBean;
import com.velrerex.reader.database.NoteDatabaseDAO;
import com.velrerex.reader.utils.SinaWeiboHelper;
import com.velrerex.reader.utils.TencentWeiboHelper;
import com.velrerex.reader.utils.UIHelper;
import com.tencent.weibo.sdk.android.api.util.Util;

import java.io.File;

/**
 * 分享界面
 */
public class ShareActivity extends BaseActivity {
    /** 分享心情字符串*/
    public static final int FLAG_STRING_SHARE = 0;
    /** 分享笔记*/
    public static final int FLAG_NOTE_SHARE = 1;
    /** 分享图书*/
    public static final int FLAG_BOOK_SHARE = 2;
    /**分享我的成就*/
    public static final int FLAG_EXPERIENCE_SHARE=3;
    /** 分享内容*/
    private String selectStr = null;
    /** 分享等待操作的dialog*/
    private Dialog dialog = null;
    /** 标记是分享笔记心情还是图书*/
    public int flag = 0;
    /**分享图片存储路径*/
    private String path_share=null;
    /**分享图片操作ImageView*/
    private ImageView iv_share=null;
    /**
     * Decoded from path_share only for achievement shares; it is shown in iv_share, passed as a
     * bitmap to Tencent, and recycled in onDestroy.
     */
    private Bitmap bitmap_share=null;
    private Button btn_share_toSina;
    private Button btn_share_toTencent;
    /**
     * Holds the user's own comment; it is prefilled with the stored note text when a note is
     * shared.
     */
    private EditText et_user_note;

    /**
     * 处理绑定、分享成功和失败的Handler
     * 
     * 0：新浪微博绑定成功；1、5：分享成功；2、6：分享失败；3：腾讯微博绑定成功；4：腾讯微博绑定失败
     */
    private Handler handler = new Handler() {
        // The Handler is built with the no-argument constructor during field initialisation, so
        // messages run on the thread that created the activity and may update views here; codes 1,
        // 2, 5 and 6 dismiss dialog, which initViews creates before any share can start.
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0: {
                // Drops the "(未关联)" suffix that initViews shows while the account is unbound.
                btn_share_toSina.setText("新浪微博");
                UIHelper.showFriendlyMsg(context, "新浪微博绑定成功!");
                break;
            }
            case 1: {
                dialog.dismiss();
                showShareSuccessed();
                break;
            }
            case 2: {
                dialog.dismiss();
                UIHelper.showFriendlyMsg(context, "分享失败!");
                break;
            }
            case 3: {
                btn_share_toTencent.setText("腾讯微博");
                UIHelper.showFriendlyMsg(context, "腾讯微博绑定成功!");
                break;
            }
            case 4: {
                UIHelper.showFriendlyMsg(context, "腾讯微博绑定失败!");
                break;
            }
            case 5: {
                dialog.dismiss();
                showShareSuccessed();
                break;
            }
            case 6: {
                dialog.dismiss();
                UIHelper.showFriendlyMsg(context, "分享失败!");
                break;
            }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Both helpers are initialised before initViews reads their static isSinaNeedAuth and
        // isTencentNeedAuth flags to label the buttons.
        SinaWeiboHelper.initWeibo(this);
        TencentWeiboHelper.init(this);
        initViews();
        // 根据传递过来的标志判断是分享笔记还是图书
        flag = this.getIntent().getIntExtra("flag", FLAG_STRING_SHARE);
        // A missing flag extra falls back to FLAG_STRING_SHARE; a value matching none of the four
        // constants leaves selectStr null and the preview text untouched.
        if (flag == FLAG_STRING_SHARE) {
            selectStr = this.getIntent().getStringExtra("shareStr");
            ((TextView) findViewById(R.id.tv_select_text)).setText("\""
                    + clipSelectText(selectStr) + "\"");
        } else if (flag == FLAG_NOTE_SHARE) {
            NoteDatabaseDAO noteDatabaseDao = new NoteDatabaseDAO(
                    ShareActivity.this);
            // Without a noteID extra, note id 0 is looked up.
            int noteID = this.getIntent().getIntExtra("noteID", 0);
            NoteBean note = noteDatabaseDao.selectNoteByID(noteID);
            selectStr = note.getSelectedString();
            et_user_note.setText(note.getNoteText());
            ((TextView) findViewById(R.id.tv_select_text)).setText("\""
                    + clipSelectText(selectStr) + "\"");
        } else if (flag == FLAG_BOOK_SHARE) {
            // Book text is shown in full, while the string and note cases go through
            // clipSelectText first.
            selectStr = this.getIntent().getStringExtra("shareStr");
            ((TextView) findViewById(R.id.tv_select_text)).setText("\""
                    + selectStr + "\"");
        }else if (flag==FLAG_EXPERIENCE_SHARE) {
            ((TextView) findViewById(R.id.tv_select_text)).setText("分享我的成就");
            //将imageview设置为可见
            iv_share.setVisibility(View.VISIBLE);
            //按图片地址加载并显示图片
            path_share=getIntent().getStringExtra("path");
            // With no path extra the screen closes at once; path_share stays null, so onDestroy
            // has no file to delete.
            if (path_share!=null) {
                try {
                    // If decoding throws, a retry message is shown and the activity finishes; the
                    // hint below is still set in that case.
                    bitmap_share=BitmapFactory.decodeFile(path_share);
                    iv_share.setImageBitmap(bitmap_share);
                } catch (Exception e) {
                    UIHelper.showFriendlyMsg(this, "请重试");
                    finish();
                }
                et_user_note.setHint("分享心情点击录入。。。");
                
            }else {
                finish();
            }
           
        }
        
       
    }

    /**
     * 裁剪选中的心情片段
     * 
     * @param str
     * @return 50个字符以内的字符串
     */
    private String clipSelectText(String str) {
        // Length is measured as GBK bytes divided by two, so a Chinese character counts as one
        // unit and an ASCII letter as half. For example, 60 Chinese characters give 120 bytes, or
        // 60 units, which is over 50, so they become the first 49 characters plus "..". 80 ASCII
        // letters give 40 units and pass unchanged.
        try {
            byte b[] = str.getBytes("gbk");
            if (b.length / 2 > 50) {
                str = str.substring(0, 49) + "..";
                Log.d(TAG, "str==" + str.getBytes("gbk").length / 2);
            }
        } catch (Exception ex) {
            // Any exception, including one from a null str, is only logged, and str is returned as
            // it was at that point.
            ex.printStackTrace();
        }
        return str;
    }

    /**
     * 创建心情字符串模板
     * @param userWriteText
     * @return 心情字符串
     */
    private String connShareText(String userWriteText) {
        // Builds "#book name#clipped selection#爱洋葱笔记#clipped user text" followed by the share_idle
        // string, taking the book name from AppContext. With an empty user comment, the hashtag is
        // followed directly by share_idle.
        AppContext appContext = (AppContext) getApplicationContext();
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        sb.append(appContext.getBookName());
        sb.append("#");
        sb.append(clipSelectText(this.selectStr));
        sb.append("#爱洋葱笔记#");
        // If the user part fails, the text built so far is still returned, without the user text
        // and share_idle.
        try {
            sb.append(clipSelectText(userWriteText));
            sb.append(this.getString(R.string.share_idle));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    
    /**
     * Called from onCreate after setContentView. It creates the loading dialog that handler later
     * dismisses and labels both buttons from the helpers' static auth flags.
     */
    public void initViews() {
        iv_share=(ImageView) findViewById(R.id.iv_share);
        dialog = UIHelper.createLoadingDialog(context, "分享中...");
        et_user_note = (EditText) findViewById(R.id.et_share_userinput_content);
        btn_share_toSina = (Button) findViewById(R.id.btn_share_to_sina);
        btn_share_toTencent = (Button) findViewById(R.id.btn_share_to_tencent);
        // 页面背景点击，隐藏键盘
        ((LinearLayout) findViewById(R.id.ll_share))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dealwithHiddenInputKeyBoard();
                    }
                });
        // 弹出键盘的回车同样隐藏键盘
        et_user_note.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed, so it hides the keyboard instead of reaching the note box.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    dealwithHiddenInputKeyBoard();
                    return true;
                }
                return false;
            }
        });

        // 绑定判断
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
                // With no network only a toast is shown. While the account is unbound, a click
                // starts authorisation and shares nothing, so the user has to click again once
                // bound.
                if (UIHelper.isNetAvailable(context)) {
                    // 新浪未绑定过账户，授权绑定微博账户
                    if (SinaWeiboHelper.isSinaNeedAuth) {
                        SinaWeiboHelper.auth(ShareActivity.this.handler);

                    } else {
                        dialog.show();
                        // 首先判断分享的类是心情还是图书
                        String userWrite = et_user_note.getText().toString()
                                .trim();
                        String string = "";
                        // Book shares use the raw selectStr, then the hashtag, then the user text,
                        // with no clipping and no book name; other kinds go through connShareText.
                        if (flag == FLAG_BOOK_SHARE) {
                            String userString_share = selectStr
                                    + "#爱洋葱笔记#";
                            string = userString_share + userWrite;
                        } else {
                            string = connShareText(userWrite);
                        }
                        // Achievement shares post the user text plus a fixed hashtag and
                        // share_idle, and Sina receives the image by its file path.
                        if (flag==FLAG_EXPERIENCE_SHARE) {
                            String temString="#爱洋葱分享我的成就#"+getString(R.string.share_idle);
                            String sharestr=userWrite+temString;
                            SinaWeiboHelper.sharePic2SinaMBlog(sharestr, handler, path_share);
                        }else {
                            SinaWeiboHelper.share2SinaMBlog(string,
                                    ShareActivity.this.handler);
                        }
                    }
                } else {
                    UIHelper.showFriendlyMsg(context, "休息一下，网络不给力!");
                }
            }
        });
        // Same flow as the Sina button, except that for achievement shares Tencent receives the
        // decoded bitmap_share rather than the file path.
        btn_share_toTencent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (UIHelper.isNetAvailable(context)) {
                    // 腾讯未绑定过账户，授权绑定微博账户
                    if (TencentWeiboHelper.isTencentNeedAuth) {
                        TencentWeiboHelper.auth(ShareActivity.this.handler);
                    } else {
                        dialog.show();
                        String userWrite = et_user_note.getText().toString()
                                .trim();
                       //判断分享的类型是分享心情还是图书
                        String string = "";
                        if (flag == FLAG_BOOK_SHARE) {
                            String userString_share = selectStr
                                    + "#爱洋葱笔记#";
                            string = userString_share + userWrite;
                        } else {
                            string = connShareText(userWrite);
                        }
                       
                      //判断是否是分享个人成就
                        if (flag==FLAG_EXPERIENCE_SHARE) {
                            String temString="#爱洋葱分享我的成就#"+getString(R.string.share_idle);
                            String sharestr=userWrite+temString;
                            TencentWeiboHelper.sharePic2Tencent(handler, sharestr, bitmap_share);
                        }else {
                            TencentWeiboHelper.share2Tencent(
                                    ShareActivity.this.handler, string);
                        }
                    }
                } else {
                    UIHelper.showFriendlyMsg(context, "休息一下，网络不给力!");
                }

            }
        });
        // 返回按钮
        findViewById(R.id.btn_share_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Achievement shares finish without setting a result. Every other kind
                        // returns RESULT_CANCELED with the current book from appContext, as
                        // onKeyDown and the success dialog also do.
                        if (flag != FLAG_EXPERIENCE_SHARE) {
                            Intent intent = new Intent();
                            Book book = appContext.getBookInfo().getBook();
                            intent.putExtra("book", book);
                            ShareActivity.this.setResult(RESULT_CANCELED, intent);
                        }
                        ShareActivity.this.finish();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 100 is treated as Tencent binding: the static auth flag is cleared and
        // the stored ACCESS_TOKEN is used to fetch the account name, which reports through
        // handler. Any other result goes to the Sina SSO handler, when one exists, to complete
        // Sina authorisation.
        if (resultCode == 100) {// 腾讯微博绑定
            TencentWeiboHelper.isTencentNeedAuth = false;
            TencentWeiboHelper.getName(this.handler,
                    Util.getSharePersistent(this, "ACCESS_TOKEN"));
        } else if (SinaWeiboHelper.mSsoHandler != null) {// 新浪微博绑定
            SinaWeiboHelper.mSsoHandler.authorizeCallBack(requestCode,
                    resultCode, data);
        }

    }
    
    /**
     * 分享成功弹出对话框
     */
    protected void showShareSuccessed() {
        // The dialog's button finishes the activity. For non-achievement shares it first sets
        // RESULT_CANCELED with an intent naming EpubReadActivity and carrying the current book.
        UIHelper.createAlertDialog(context, "提示", "分享成功", "确定",
                new UIHelper.AlertDialogIntent() {
                    @Override
                    public void onIntent(AlertDialog dialog) {
                        if (flag != FLAG_EXPERIENCE_SHARE) {
                            Intent intent = new Intent(ShareActivity.this,
                                    EpubReadActivity.class);
                            Book book = appContext.getBookInfo().getBook();
                            intent.putExtra("book", book);
                            setResult(RESULT_CANCELED, intent);
                        }
                        ShareActivity.this.finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bitmap_share is assigned only when an achievement image was decoded, so recycling here
        // frees that image's pixel memory.
        if (bitmap_share!=null) {
            //将bitmap回收
            bitmap_share.recycle();
        }
        
        //删除存储的统计分享图片 
        if (path_share!=null) {
            // The image file at path_share is removed when the screen is destroyed, whether or not
            // the share succeeded.
            File file=new File(path_share);
            if (file.exists()) {
                file.delete();
            }
            
        }
       
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Handles the back key the same way as the back button: it sets the result for
            // non-achievement shares, then finishes. Returning true consumes the event, so the
            // default back handling does not also run.
            if (flag != FLAG_EXPERIENCE_SHARE) {
                Intent intent = new Intent();
                Book book = appContext.getBookInfo().getBook();
                intent.putExtra("book", book);
                ShareActivity.this.setResult(RESULT_CANCELED, intent);
            }
            ShareActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 处理心情编辑页软键盘隐藏问题
     */
    private void dealwithHiddenInputKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // check if no view has focus:
        View view = getCurrentFocus();
        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (view != null) {
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
