/*
 * Opens the mobile Google Translate page in a WebView for the text passed as selectedText. The
 * target language is chosen from the text itself.
 */
package com.velrerex.reader.activities;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrerex.reader.R;

/**
 * 显示选中文字的谷歌翻译页（中文译为英文，其余译为中文）
 */
public class TranslateActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.translate);
		String text = getIntent().getStringExtra("selectedText");
		// Strips every character outside U+4E00–U+9FA5. If any character remains the target is
		// English, otherwise Chinese. For example, "hello" leaves "", so tl is zh-CN.
		String tl = text.replaceAll("[^\\u4e00-\\u9fa5]", "").length() > 0 ? "en" : "zh-CN";
		WebView web = (WebView) findViewById(R.id.web_translate);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient());
		web.loadUrl("https://translate.google.com/m?hl=zh-CN&sl=auto&tl=" + tl + "&q=" + Uri.encode(text));
	}
}
