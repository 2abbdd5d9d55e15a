/*
 * Screen for linking and unlinking two weibo accounts, each shown as a label that holds either the
 * stored account name or a prompt to bind. Tapping a row either starts authorization through the
 * matching helper or, when already bound, asks for confirmation and removes the stored
 * authorization. Authorization results arrive through onActivityResult and the handler field,
 * which update the labels. The helpers' static need-auth flags are the shared state that decides
 * which branch each label and click takes.
 */
package com.velrerex.reader.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.utils.AccessTokenKeeper;
import com.velrerex.reader.utils.SinaWeiboHelper;
import com.velrerex.reader.utils.TencentWeiboHelper;
import com.velrerex.reader.utils.UIHelper;
import com.tencent.weibo.sdk.android.api.util.Util;

/**
 * 乐享绑定页面绑定新浪微博绑定页面
 */
public class ShareRelativeActivity extends BaseActivity {
    private TextView tv_sina_weibo_account;
    private TextView tv_tencent_weibo_account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_relative);

        // Both helpers are set up before initViews, which reads their isSinaNeedAuth and
        // isTencentNeedAuth flags to choose each label's text.
        SinaWeiboHelper.initWeibo(this);
        TencentWeiboHelper.init(this);

        initViews();
    }

    public void initViews() {
        tv_sina_weibo_account = (TextView) findViewById(R.id.tv_sina_weibo_account);
        tv_tencent_weibo_account = (TextView) findViewById(R.id.tv_sina_tencent_account);
        // When no authorization is needed, the label shows the name kept by AccessTokenKeeper.
        // Otherwise it shows the bind prompt.
        if (!SinaWeiboHelper.isSinaNeedAuth) {
            tv_sina_weibo_account.setText(AccessTokenKeeper
                    .getName(context));

        } else {
            tv_sina_weibo_account.setText("绑定新浪微博");
        }
        // The Tencent account name is read from the shared persistent value under the key "NAME".
        if (!TencentWeiboHelper.isTencentNeedAuth) {
            tv_tencent_weibo_account.setText(Util.getSharePersistent(context,
                    "NAME"));
        } else {
            tv_tencent_weibo_account.setText("绑定腾讯微博");
        }
        // 返回按钮
        findViewById(R.id.btn_share_back).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ShareRelativeActivity.this.finish();
                    }
                });

        // The row toggles by state. An unbound account starts authorization and hands over the
        // handler, whose case 0 later shows the account name. A bound account opens a
        // confirm/cancel dialog before unbinding.
        findViewById(R.id.layout_relative_sina).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (SinaWeiboHelper.isSinaNeedAuth) {
                            SinaWeiboHelper
                                    .auth(ShareRelativeActivity.this.handler);
                        } else {
                            UIHelper.createAlertDialog(
                                    ShareRelativeActivity.this.context, "提醒",
                                    "是否解除绑定？", "确定", "取消",
                                    new UIHelper.AlertDialogIntent() {

                                        @Override
                                        public void onIntent(AlertDialog dialog) {
                                            // The stored authorization is deleted and the label is
                                            // reset to the bind prompt before the dialog closes.
                                            SinaWeiboHelper.deleteSinaAuth();
                                            tv_sina_weibo_account
                                                    .setText("绑定新浪微博");
                                            dialog.dismiss();
                                        }
                                    }, new UIHelper.AlertDialogIntent() {

                                        @Override
                                        public void onIntent(AlertDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    });
                        }
                    }
                });

        // This follows the same toggle as the Sina row, with case 3 of the handler reporting a
        // successful bind.
        findViewById(R.id.layout_relative_tencent).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (TencentWeiboHelper.isTencentNeedAuth) {
                            TencentWeiboHelper.auth(ShareRelativeActivity.this.handler);
                        } else {
                            UIHelper.createAlertDialog(
                                    ShareRelativeActivity.this.context, "提醒",
                                    "是否解除绑定？", "确定", "取消",
                                    new UIHelper.AlertDialogIntent() {

                                        @Override
                                        public void onIntent(AlertDialog dialog) {
                                            TencentWeiboHelper.deleteTencentAuth();
                                            tv_tencent_weibo_account
                                                    .setText("绑定腾讯微博");
                                            dialog.dismiss();
                                        }
                                    }, new UIHelper.AlertDialogIntent() {

                                        @Override
                                        public void onIntent(AlertDialog dialog) {
                                            dialog.dismiss();
                                        }
                                    });
                        }

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of 100 is taken as a finished Tencent bind. The flag is cleared and the
        // account name is then requested with the stored "ACCESS_TOKEN", and the reply comes
        // through the handler. Because of this branch, a result with code 100 is never forwarded
        // to the Sina SSO handler.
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
     * The no-argument Handler attaches to the looper of the thread that constructs the activity,
     * so handleMessage can touch the views directly.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Codes 0 and 3 carry the account name as a String in msg.obj for the Sina and Tencent
            // labels. Code 4 only reports a Tencent failure. Any other code is ignored.
            switch (msg.what) {
            case 0: {
                tv_sina_weibo_account.setText((String) msg.obj);
                UIHelper.showFriendlyMsg(context, "新浪微博绑定成功!");
                break;
            }
            case 3: {
                tv_tencent_weibo_account.setText((String) msg.obj);
                UIHelper.showFriendlyMsg(context, "腾讯微博绑定成功!");
                break;
            }
            case 4: {
                UIHelper.showFriendlyMsg(context, "腾讯微博绑定失败!");
                break;
            }
            }
        }
    };
}
