/*
 * Shows the page named by the "targetSource" intent extra in an embedded WebView, with a back
 * button that finishes the activity. A loading dialog is shown before the load. It is closed when
 * the WebViewClient reports the page finished, or at once if no URL was given. onDestroy clears
 * the layout and destroys the WebView.
 */
package com.velrerex.reader.activities;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.velrerex.reader.R;
import com.velrerex.reader.utils.UIHelper;

public class BannerActivity extends BaseActivity {

	private Dialog waitingDialog;

	private WebView wb_banner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bannerwebview);

		String targetSource = getIntent().getStringExtra("targetSource");
		wb_banner = (WebView) findViewById(R.id.wv_banner);
		// This must run before loadUrl so the client that dismisses the dialog is in place for the
		// first page.
		setWebViewProprties();

		// 标题处返回按钮
		findViewById(R.id.btn_subject_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		waitingDialog = UIHelper.createLoadingDialog(this, "加载中...");

		if (!waitingDialog.isShowing())
			waitingDialog.show();

		// A missing or empty extra skips loading, so the dialog is dismissed here because
		// onPageFinished will never fire.
		if (!TextUtils.isEmpty(targetSource)) {
			wb_banner.loadUrl(targetSource);
		} else {
			waitingDialog.dismiss();
			UIHelper.showFriendlyMsg(this, "载入链接出错！");
		}
	}

	/**
	 * 设置WebView的显示、缩放属性及页面加载回调
	 */
	private void setWebViewProprties() {
		wb_banner.getSettings().setUseWideViewPort(true);
		wb_banner.getSettings().setLoadWithOverviewMode(true);

		// 设置可以支持缩放
		wb_banner.getSettings().setSupportZoom(true);
		// 设置出现缩放工具
		wb_banner.getSettings().setBuiltInZoomControls(true);
		wb_banner.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 使用自己的WebView组件来响应Url加载事件，而不是使用默认浏览器器加载页面
				view.loadUrl(url);
				// Loading the URL in this view and returning true keeps followed links inside this
				// activity.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// onPageFinished can fire once per page or redirect, so the dialog is dismissed
				// only while it is still showing.
				if (waitingDialog.isShowing()) {
					waitingDialog.dismiss();
				}
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		LinearLayout layout = (LinearLayout) findViewById(R.id.banner_webview_layout);
		layout.removeAllViews();
		wb_banner.removeAllViews();
		wb_banner.destroy();

	}
}
