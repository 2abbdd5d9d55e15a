/*
 * Loads one chapter's HTML into a WebView and measures it. When the page finishes, injected
 * JavaScript reports the document's scroll size and the offsets of each body child through the
 * JSInterface bridge. The page count is the scroll width divided by the screen width in dip,
 * rounded up. isLoadComplete is then set, and a message with what 0 and arg1 set to the page count
 * goes to the handler, so a handler must be supplied before a load finishes. Touch input is
 * swallowed so the content cannot be dragged.
 */
package com.velrerex.reader.epubfunction;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velrerex.reader.utils.UIHelper;

public class PageCountWebView extends WebView {

	private static final String TAG = "PageCountWebView";
	/**
	 * Last URL given to loadUrl; only its directory is used, as the base for relative links in the
	 * chapter data.
	 */
	private String epubHtmlFileUrl = "";
	// 该文件所在目录
	private String basedir = "";
	/**
	 * The scroll size and totalPage are refreshed by the bridge after each load.
	 */
	private int scrollWidth = 0;
	private int scrollHeight = 0;
	private int totalPage = 0;

	/**
	 * Parallel arrays indexed by body child: top offset and height, replaced whole after each
	 * load.
	 */
	private int[] startPosition;
	private int[] pHeight;
	private Context context;
	private Handler handler;
	// 该章节是否加载完毕
	private boolean isLoadComplete = false;

	private byte[] lock_loadUrl = new byte[1];

	public PageCountWebView(Context context, Handler handler) {
		super(context);
		setEpubProperties();
		this.context = context;
		this.handler = handler;

	}

	public PageCountWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEpubProperties();
		this.context = context;
		this.setBackgroundColor(0);
		setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
	}

	public PageCountWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Runs js in the current page as a javascript: URL; values come back only through the bridge
	 * methods.
	 */
	public void execJavaScript(String js) {
		super.loadUrl("javascript:" + js);
	}

	public int[] getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int[] startPosition) {
		this.startPosition = startPosition;
	}

	public int[] getpHeight() {
		return pHeight;
	}

	public void setpHeight(int[] pHeight) {
		this.pHeight = pHeight;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public int getScrollWidth() {
		return scrollWidth;
	}

	public void setScrollHeight(int scrollHeight) {
		this.scrollHeight = scrollHeight;
	}

	public int getScrollHeight() {
		return scrollHeight;
	}

	public void setScrollWidth(int scrollWidth) {
		this.scrollWidth = scrollWidth;
	}

	public boolean isLoadComplete() {
		return isLoadComplete;
	}

	/**
	 * 以url所在目录为基准路径加载html数据
	 */
	public void loadUrl(final String url, final String data, final int fontSize) {
		if (!epubHtmlFileUrl.equals(url)) {
			epubHtmlFileUrl = url;

		}
		synchronized (lock_loadUrl) {
			// For "a/b/ch1.html" basedir is "a/b/"; with no slash lastIndexOf gives -1 and basedir
			// is empty.
			basedir = epubHtmlFileUrl.substring(0,
					epubHtmlFileUrl.lastIndexOf("/") + 1);
			// The data is loaded as UTF-8 HTML with basedir as base, so images and links in it
			// resolve against the chapter's folder.
			super.loadDataWithBaseURL(basedir, data, "text/html", "UTF-8", null);
		}
	}

	/**
	 * 设置webview的各种属性
	 */
	private void setEpubProperties() {
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		// The name must match the object the script in onPageFinished calls.
		this.addJavascriptInterface(new JavaScriptInterface(), "JSInterface");
		this.setWebChromeClient(new EpubWebChromeClient());
		setWebViewClient(new EpubWebviewClient());
		//禁止拖动，把这个touch事件拦截了
		this.setOnTouchListener(new View.OnTouchListener() {  
			public boolean onTouch(View v, MotionEvent event) {  
				return true;  
			}  
		}); 
	}

	private class EpubWebviewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Reset so isLoadComplete stays false until the script for this page reports back.
			isLoadComplete = false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			/**
			 * 当加载完文件，获取一些关于该文档的信息，js是把这类信息通过js接口传给java。 首先设置该文档的宽、高。其次获得文档中每一个段落的起始位置，也就是
			 * startPosision数组(这是一个相对于文档的起始位置，想要得到文档中，当前显示页面内 ，index元素，index可以为0)。
			 * 在获得每一个段落有多高，也就是pHeight
			 * 数组(index元素为该段落在html文档中的高度)，我们用段落的起始位置+高度的方式就可以得到该段落文字是否完全显示在一个页面中 判断当前显示页面是否有这一段，最后调用
			 * setCompleteInterface.
			 */
			String statementJS = "var scrollWidth = document.documentElement.scrollWidth;"
					+ "var scrollHeight=document.documentElement.scrollHeight;"
					+ "JSInterface.setScrollWidth(scrollWidth,scrollHeight);"
					+ "var startPositionArray=new Array();"
					+ "var pHeightArray=new Array();"
					+ "var pEles=document.body.children;"
					+ "for(var i=0;i<pEles.length;i++){"
					+ "var element=pEles[i];"
					+ "startPositionArray[i]=element.offsetTop;"
					+ "pHeightArray[i]=element.offsetHeight;"
					+ "}"
					+ "JSInterface.setParagraphPosition(startPositionArray,pHeightArray);"
					+ "JSInterface.setCompleteInterface();";
			// The calls run in order: sizes, then paragraph arrays, then completion, so totalPage
			// is set before the message is built.
			execJavaScript(statementJS);
		}
	}

	private class EpubWebChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.d(TAG, "consoleMessage=" + consoleMessage.message());
			return super.onConsoleMessage(consoleMessage);
		}

	}

	private class JavaScriptInterface {

		@JavascriptInterface
		public void setScrollWidth(int scrollWidth, int scrollHeight) {
			PageCountWebView.this.scrollWidth = scrollWidth;
			PageCountWebView.this.scrollHeight = scrollHeight;
			// Example: a scroll width of 1440 with a screen width of 360 dip gives 4 pages; 1441
			// gives 5.
			totalPage = (int) Math.ceil((double) scrollWidth
					/ UIHelper.getScreenWidthDip(context));
		}

		@JavascriptInterface
		public void setParagraphPosition(int[] startPosition, int[] pHeight) {
			// Stored as passed; index i holds the i-th body child's offsetTop and offsetHeight.
			PageCountWebView.this.startPosition = startPosition;
			PageCountWebView.this.pHeight = pHeight;
			Log.d(TAG, "startPositionLength==" + startPosition.length);
		}

		@JavascriptInterface
		public void setCompleteInterface() {
			isLoadComplete = true;
			// Bridge calls arrive off the UI thread, so the result is handed on through the
			// handler's message queue.
			Message msg = handler.obtainMessage();
			msg.arg1 = totalPage;
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}

}
