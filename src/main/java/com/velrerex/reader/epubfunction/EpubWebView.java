/*
 * WebView that shows one chapter laid out in columns and serves as the reading surface. Layout
 * figures come back asynchronously: after a page load or padding change the view calls the page's
 * epubMetrics script, which answers through the EpubJS bridge; metrics() turns the reply into
 * totalPage, position arrays and paraMap, sets finished, then sends the requested message to the
 * handler. Touches go to page functions as CSS-pixel coordinates; the page answers with selected
 * or noteTouched, which show drag handles and a QuickAction menu on the UI thread. Menu choices
 * start activities for result, or delete a note and tell the handler.
 */
package com.velrerex.reader.epubfunction;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.velrerex.reader.R;
import com.velrerex.reader.activities.NoteActivity;
import com.velrerex.reader.activities.SearchActivity;
import com.velrerex.reader.activities.ShareActivity;
import com.velrerex.reader.activities.TranslateActivity;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.database.NoteDatabaseDAO;
import com.velrerex.reader.note.interative.ActionItem;
import com.velrerex.reader.note.interative.QuickAction;
import com.velrerex.reader.utils.UIHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 阅读页: 分栏排版的章节, 页数和段落位置由页面脚本(android.selection.js)回传; 长按选词、笔记下划线菜单
 */
@SuppressWarnings("deprecation")
@SuppressLint("SetJavaScriptEnabled")
public class EpubWebView extends WebView implements View.OnLongClickListener {
	/**
	 * Set by the paraContent bridge callback in reply to getCurParaContent; the reply is
	 * asynchronous, so reading this field straight after that call may still give the previous
	 * text.
	 */
	public String curParaContent;
	private Context context;
	private Handler handler;
	private float density;
	private int pageWidth;
	/**
	 * False from a load or offset request until metrics() arrives; volatile because the bridge
	 * thread sets it and other threads poll it.
	 */
	private volatile boolean finished = false;
	private int totalPage = 0;
	private int scrollHeight = 0;
	/**
	 * These three arrays are parsed from comma lists in metrics() and stay empty until the first
	 * reply.
	 */
	private int[] startPosition = new int[0];
	private int[] endPosition = new int[0];
	private int[] paraPageArray = new int[0];
	/**
	 * Page number, 1 to totalPage, mapped to how many paragraphs end on that page.
	 */
	private Map<Integer, Integer> paraMap = new HashMap<Integer, Integer>();
	// 选词状态
	private volatile boolean selectionMode = false;
	private volatile boolean noteTouch = false;
	private boolean longPressed = false;
	private boolean dragging = false;
	private float lastX, lastY;
	private String selectedText;
	private int selParaId, selStartOffset, noteId;
	private View dragLayer;
	private ImageView startHandle, endHandle;
	private QuickAction quickAction;

	public EpubWebView(Context context, Handler handler) {
		super(context);
		this.context = context;
		this.handler = handler;
		density = getResources().getDisplayMetrics().density;
		// Screen width in dp, passed to the page as the column width and used as the divisor for
		// the page count.
		pageWidth = UIHelper.getScreenWidthDip(context);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new JsBridge(), "EpubJS");
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Every finished load is measured and answered with message 3.
				js("epubMetrics(" + pageWidth + ",3)");
			}
		});
	}

	private void js(String script) {
		// Calls the superclass loadUrl, because this class adds its own two-argument loadUrl; each
		// script runs as a javascript: URL.
		super.loadUrl("javascript:" + script);
	}

	/** 以url所在目录为基准路径加载章节html, 测量完成后发消息3 */
	public void loadUrl(String url, String html) {
		finished = false;
		endSelectionMode();
		loadDataWithBaseURL(url.substring(0, url.lastIndexOf('/') + 1), html, "text/html", "UTF-8", null);
	}

	/** 正文前空出offset(css px)使段落从页首开始, 重新测量后发消息4 */
	public void addCssOffset(int offset) {
		finished = false;
		// Padding and re-measuring run in one script, so the metrics already reflect the new
		// offset.
		js("document.body.style.paddingTop='" + offset + "px';epubMetrics(" + pageWidth + ",4)");
	}

	public void getCurParaContent(int paraIndex) {
		js("epubParaText(" + paraIndex + ")");
	}

	public int getTotalPage() {
		return totalPage;
	}

	public boolean getIsSelectionTouch() {
		return selectionMode || noteTouch;
	}

	public Map<Integer, Integer> getParaMap() {
		return paraMap;
	}

	public int[] getStartPosition() {
		return startPosition;
	}

	public int[] getEndPosition() {
		return endPosition;
	}

	public int getScrollHeight() {
		return scrollHeight;
	}

	public int[] getParaPageArray() {
		return paraPageArray;
	}

	public boolean isFinished() {
		return finished;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Stored in CSS pixels because onLongClick gets no event and reuses these last
		// coordinates.
		lastX = ev.getX() / density;
		lastY = ev.getY() / density;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// A touch while a note menu is open closes it; when not selecting, the page is asked
			// whether a note lies under the finger and answers through noteTouched.
			if (noteTouch)
				endSelectionMode();
			if (!selectionMode)
				js("epubNoteAt(" + lastX + "," + lastY + ")");
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			// The lift that ends a long press only clears the flag, keeping the selection it
			// started; a later tap's lift while selecting ends the selection.
			if (longPressed)
				longPressed = false;
			else if (selectionMode)
				endSelectionMode();
		}
		// Returns true without passing the event to WebView's own touch handling.
		return true;
	}

	@Override
	public boolean onLongClick(View v) {
		if (!selectionMode) {
			// Marks the press so the following ACTION_UP does not end the selection this request
			// starts.
			longPressed = true;
			js("epubSelectAt(" + lastX + "," + lastY + ")");
		}
		return true;
	}

	public void endSelectionMode() {
		selectionMode = false;
		noteTouch = false;
		js("window.getSelection().removeAllRanges()");
		removeSelectionDragLayer();
		if (quickAction != null)
			quickAction.dismiss();
	}

	public void removeSelectionDragLayer() {
		if (dragLayer != null && dragLayer.getParent() != null)
			removeView(dragLayer);
	}

	/**
	 * An empty string gives an empty array rather than going through split; "3,7,12" gives {3, 7,
	 * 12}, and a non-numeric item throws NumberFormatException.
	 */
	private static int[] ints(String s) {
		if (s.length() == 0)
			return new int[0];
		String[] a = s.split(",");
		int[] r = new int[a.length];
		for (int i = 0; i < a.length; i++)
			r[i] = Integer.parseInt(a[i]);
		return r;
	}

	// 选中后: 拖动手柄 + 菜单(css px坐标)
	private void showSelection(float l, float t, float b1, float r, float b2) {
		// Arguments are CSS pixels scaled by density: l and b1 place the start handle, r and b2
		// the end handle, and l, t, r, b2 bound the menu rectangle.
		selectionMode = true;
		if (dragLayer == null) {
			dragLayer = LayoutInflater.from(context).inflate(R.layout.selection_drag_layer, null);
			startHandle = (ImageView) dragLayer.findViewById(R.id.startHandle);
			endHandle = (ImageView) dragLayer.findViewById(R.id.endHandle);
			startHandle.setImageResource(R.drawable.select_up);
			endHandle.setImageResource(R.drawable.select_down);
			startHandle.setOnTouchListener(handleTouch);
			endHandle.setOnTouchListener(handleTouch);
		}
		if (dragLayer.getParent() == null)
			addView(dragLayer, new AbsoluteLayout.LayoutParams(getWidth(), getHeight(), getScrollX(), 0));
		// Each handle is centred horizontally on its selection edge.
		startHandle.setX(l * density - startHandle.getWidth() / 2);
		startHandle.setY(b1 * density);
		endHandle.setX(r * density - endHandle.getWidth() / 2);
		endHandle.setY(b2 * density);
		// No menu while a handle is dragged; handleTouch clears dragging on release, so a selected
		// callback arriving after that shows it again.
		if (!dragging)
			showMenu(new Rect((int) (l * density), (int) (t * density), (int) (r * density), (int) (b2 * density)), false);
	}

	private View.OnTouchListener handleTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			int[] loc = new int[2];
			getLocationOnScreen(loc);
			// Raw screen coordinates are made view-relative and converted to CSS pixels, minus the
			// handle height so the point lies above the handle; with density 2, raw y 500, view
			// top 100 and handle height 40, y is 180.
			float x = (ev.getRawX() - loc[0]) / density;
			float y = (ev.getRawY() - loc[1] - v.getHeight()) / density;
			// True on down and move, false only on release.
			dragging = ev.getAction() != MotionEvent.ACTION_UP;
			if (quickAction != null)
				quickAction.dismiss();
			js("epubSetHandle(" + (v == startHandle) + "," + x + "," + y + ")");
			return true;
		}
	};

	private void addItem(int actionId, int icon, String title) {
		ActionItem item = new ActionItem();
		item.setActionId(actionId);
		item.setIcon(getResources().getDrawable(icon));
		item.setTitle(title);
		quickAction.addActionItem(item);
	}

	private void showMenu(Rect rect, boolean note) {
		if (quickAction != null)
			quickAction.dismiss();
		quickAction = new QuickAction(context);
		// Third-party books get only share and translate, with a different share icon.
		boolean third = ((AppContext) context.getApplicationContext()).isThirdEpub;
		if (note) {
			addItem(5, R.drawable.menu_long_edit, "编辑");
			addItem(6, R.drawable.long_share_to_weibo, "分享");
			addItem(7, R.drawable.menu_long_delete, "删除");
		} else if (third) {
			addItem(2, R.drawable.third_long_share, "分享");
			addItem(3, R.drawable.long_translate, "翻译");
		} else {
			addItem(1, R.drawable.long_note, "笔记");
			addItem(2, R.drawable.long_share_to_weibo, "分享");
			addItem(3, R.drawable.long_translate, "翻译");
			addItem(4, R.drawable.long_search_up, "搜索");
		}
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				onAction(actionId);
			}
		});
		quickAction.show(this, rect);
	}

	private void onAction(int actionId) {
		Activity activity = (Activity) context;
		Intent intent = new Intent();
		// Request 8 is the default and applies to the NoteActivity cases 1 and 5.
		int request = 8;
		switch (actionId) {
		case 1:
			intent.setClass(context, NoteActivity.class);
			intent.putExtra("flag", 4);
			intent.putExtra("paragraphId", selParaId);
			intent.putExtra("selectedText", selectedText);
			intent.putExtra("startOffset", selStartOffset);
			break;
		case 2:
			intent.setClass(context, ShareActivity.class);
			intent.putExtra("flag", 0);
			intent.putExtra("shareStr", selectedText);
			request = 9;
			break;
		case 3:
			intent.setClass(context, TranslateActivity.class);
			intent.putExtra("selectedText", selectedText);
			request = 10;
			break;
		case 4:
			intent.setClass(context, SearchActivity.class);
			intent.putExtra("from", "view");
			intent.putExtra("selectedText", selectedText);
			request = 7;
			break;
		case 5:
			intent.setClass(context, NoteActivity.class);
			intent.putExtra("flag", 5);
			intent.putExtra("noteID", noteId);
			break;
		case 6:
			intent.setClass(context, ShareActivity.class);
			intent.putExtra("flag", 1);
			intent.putExtra("noteID", noteId);
			request = 9;
			break;
		case 7:
			NoteDatabaseDAO dao = new NoteDatabaseDAO(context);
			// The paragraph id is read before the note is deleted, then sent as arg1 of message
			// 16; this case returns without starting an activity.
			int paraId = dao.selectNoteByID(noteId).getStartParagraphId();
			dao.deleteNoteById(noteId);
			endSelectionMode();
			Message msg = handler.obtainMessage(16);
			msg.arg1 = paraId;
			handler.sendMessage(msg);
			return;
		}
		// Selection is ended before the activity starts, so handles and menu are gone on return.
		endSelectionMode();
		activity.startActivityForResult(intent, request);
	}

	// 页面脚本回调(非UI线程)
	private class JsBridge {
		@JavascriptInterface
		public void metrics(int width, int height, String starts, String ends, String pages, String endPages, int what) {
			scrollHeight = height;
			// Pages are the content width divided by the column width, rounded up and at least 1;
			// width 1125 with pageWidth 360 gives ceil(3.125) = 4, and width 0 gives 1.
			totalPage = Math.max(1, (int) Math.ceil((double) width / pageWidth));
			startPosition = ints(starts);
			endPosition = ints(ends);
			paraPageArray = ints(pages);
			Map<Integer, Integer> map = new HashMap<Integer, Integer>();
			// Every page starts at 0, so pages with no paragraph end still appear; end pages
			// outside 1 to totalPage are ignored. With totalPage 3 and endPages "1,1,3" the map is
			// {1:2, 2:0, 3:1}.
			for (int i = 1; i <= totalPage; i++)
				map.put(i, 0);
			for (int p : ints(endPages))
				if (map.containsKey(p))
					map.put(p, map.get(p) + 1);
			// Filled in a local map and then swapped in, so readers never see a half-built map.
			paraMap = map;
			// Set after all other fields; this volatile write makes them visible to a thread that
			// then reads finished as true.
			finished = true;
			handler.sendEmptyMessage(what);
		}

		@JavascriptInterface
		public void selected(final String text, int paraId, int startOffset, final float left, final float top,
				final float bottom1, final float right, final float bottom2) {
			// Stored on the bridge thread and read later by onAction on the UI thread.
			selectedText = text;
			selParaId = paraId;
			selStartOffset = startOffset;
			post(new Runnable() {
				@Override
				public void run() {
					showSelection(left, top, bottom1, right, bottom2);
				}
			});
		}

		@JavascriptInterface
		public void noteTouched(int id, final float left, final float top, final float right, final float bottom) {
			noteId = id;
			// Set at once, so getIsSelectionTouch reports true before the menu appears.
			noteTouch = true;
			post(new Runnable() {
				@Override
				public void run() {
					showMenu(new Rect((int) (left * density), (int) (top * density), (int) (right * density),
							(int) (bottom * density)), true);
				}
			});
		}

		@JavascriptInterface
		public void paraContent(String text) {
			curParaContent = text;
		}
	}
}
