package com.velrerex.reader.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.BookChapter;
import com.velrerex.reader.bean.BookSegment;
import com.velrerex.reader.bean.NoteBean;
import com.velrerex.reader.database.BookmarkDBHelper;
import com.velrerex.reader.database.NoteDatabaseDAO;
import com.velrerex.reader.epubfunction.EpubKernel;
import com.velrerex.reader.epubfunction.EpubWebView;
import com.velrerex.reader.epubfunction.PageCountWebView;
import com.velrerex.reader.services.ScreenObserver;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EpubReadActivity extends BaseActivity {
	private EpubKernel epubKernel = null;

	private List<Integer> enTotalPages;
	private List<Integer> zhTotalPages;
	private boolean canDraw;

	private TextView tv_bookPageNum;
	private ArrayList<Integer> notePara;
	/** 网页加载的Layou（对应html文本） */
	private LinearLayout mEpubLinearLayout;
	/** 中英文文本网页webview */
	private EpubWebView curEpubWebView = null;
	private PageCountWebView paCountWebView = null;
	private int page;
	/** 中英文文本网页webview 当前阅读到的页数 */
	private int curPage = 1;
	/** 当前章节html的索引 */
	private int curHtmlIndex = 0;
	private int htmlSize = 0;
	private int curReadBookType = 1;//中文：1  英文 0
	private int fontSize;

	private long bookId;
	private NoteDatabaseDAO dao;
	private SQLiteDatabase db;
	private BookmarkDBHelper markDbHelper;
	private ScreenObserver mScreenObserver;

	int curParaIndex;
	private List<BookChapter> chapters;
	private Dialog waitingDialog;
	private Handler parseHandler;
	private Runnable parseRunnable;
	private int loadHtmlState;
	private boolean isHtmlParseComplete;
	private LoadHtmlRunnable loadHtmlRunnable;
	private final Handler comHandler;
	/** 广播提示 */
	private BroadcastReceiver mReceiver;

	private boolean isActivityDestory;
	private String paragraphText;
	private Bitmap bitmap;

	private final Handler readLogHandler;

	@Override
	protected void onNewIntent(Intent intent) {
		curEpubWebView.removeSelectionDragLayer();

		int flag = intent.getIntExtra("flag", 0);
		if (flag == 0) {
			curHtmlIndex = intent.getIntExtra("item", 0);
			mEpubLinearLayout.removeAllViews();
			curParaIndex = 1;
			curPage = 1;
			waitingDialog.show();
			initData();
			selectNoteAndDrawUnderlineForChange();
		} else if (flag == 1) {
			curHtmlIndex = intent.getIntExtra("chapter", 0);
			Log.d("curChapter", "curHtmlIndex=" + curHtmlIndex + "curPage="
					+ curPage);
			mEpubLinearLayout.removeAllViews();
			loadHtmlState = 1;
			curParaIndex = intent.getIntExtra("paragraph", 1);
			waitingDialog.show();
			initData();
			selectNoteAndDrawUnderlineForChange();
		} else if (flag == 2) {// seekBar
			int page = intent.getIntExtra("page", 0);
			if (curReadBookType == 1) {// 中文跳转
				int p = 0;
				for (int i = 0; i < zhTotalPages.size(); i++) {
					p += zhTotalPages.get(i);
					if (p >= page) {
						String curHtml = chapters.get(i).getChapterSrc();
						curHtmlIndex = i + 1;
						curPage = zhTotalPages.get(i) - (p - page);
						loadUrl(curEpubWebView, curHtml, fontSize);
						loadHtmlState = 0;
						if (zhTotalPages.size() == htmlSize)
							tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
						Log.d(TAG, "SeekBar Stop  curPage==" + curPage
								+ "     curHtmlIndex==" + i);
						break;
					}
				}
			} else {// 英文跳转
				int p = 0;
				for (int i = 0; i < enTotalPages.size(); i++) {
					p += enTotalPages.get(i);
					if (p >= page) {
						String curHtml = chapters.get(i).getChapterSrc();
						curPage = enTotalPages.get(i) - (p - page);
						curHtmlIndex = i + 1;
						curPage = enTotalPages.get(i) - (p - page);
						loadHtmlState = 0;
						loadUrl(curEpubWebView, curHtml, fontSize);
						if (enTotalPages.size() == htmlSize)
							tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
						break;
					}
				}
			}
			selectNoteAndDrawUnderlineForChange();
		} else if (flag == 3) {// note change
			long accountId = 0;
			if (!appContext.isLogin) {
				accountId = 0;
			} else {
				accountId = appContext.user.accountId;
			}

			Log.d(TAG, "bookID= " + bookId + "accountID===" + accountId
					+ "curhtmlINdex ====" + curHtmlIndex + "curRead==="
					+ curReadBookType);
			CopyOnWriteArrayList<Integer> count = dao.selectByChapterId(
					bookId, accountId, curHtmlIndex, curReadBookType);
			Log.d(TAG, "chapterCount====" + count);
			for (int i = 0; i < count.size(); i++) {
				if (isHtmlParseComplete) {
					notePara = new ArrayList<Integer>();
					CopyOnWriteArrayList<NoteBean> beans = dao
							.selectByParagraphId(bookId, accountId,
									curHtmlIndex, count.get(i), curReadBookType);
					for (NoteBean noteBean : beans) {
						notePara.add(noteBean.getStartParagraphId());
						if (curReadBookType == 0) {// 英文
							List<BookChapter> enChapter = appContext
									.getBookInfo().getEnChaptersList();
							for (BookChapter enBookChapter : enChapter) {
								boolean isBreak = false;
								List<BookSegment> enSegments = enBookChapter
										.getSegmentList();
								for (BookSegment enSegment : enSegments) {
									if (Integer.parseInt(enSegment.getId()) == noteBean
											.getStartParagraphId()) {
										paragraphText = enSegment.getText();
										isBreak = true;
										break;
									}
								}
								if (isBreak)
									break;
							}
						} else {
							List<BookChapter> zhChapter = appContext
									.getBookInfo().getZhChaptersList();
							for (BookChapter chapter : zhChapter) {
								boolean isBreak = false;
								List<BookSegment> segments = chapter
										.getSegmentList();
								for (BookSegment segment : segments) {
									if (Integer.parseInt(segment.getId()) == noteBean
											.getStartParagraphId()) {
										paragraphText = segment.getText();
										isBreak = true;
										break;
									}
								}
								if (isBreak)
									break;
							}
						}
					}
					String pString = addUnderLineToHTML(paragraphText, beans,
							new NoteBean());
					Log.d(TAG, "pString ====" + pString);
					for (int paraId : notePara) {
						String string = String.format(
								"javascript:replaceParagraphText('%s','%s');",
								paraId, pString);
						curEpubWebView.loadUrl(string);
					}
				}
			}
		} else if (flag == 4) {
			Log.d(TAG, "before Cha====" + curHtmlIndex);
			Log.d(TAG, "before   paraNum==" + curPage);

			int chapterIndex = intent.getIntExtra("chaIndex", 0);
			int pageNum = intent.getIntExtra("paraNum", 0);
			mEpubLinearLayout.removeAllViews();
			curHtmlIndex = chapterIndex - 1;
			curPage = pageNum;
			Log.d(TAG, "after Cha====" + curHtmlIndex);
			Log.d(TAG, "after   paraNum==" + curPage);
			waitingDialog.show();
			initData();
			selectNoteAndDrawUnderlineForChange();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActivityDestory = true;
		if ((db != null) && (db.isOpen())) {
			db.close();
			db = null;
		}
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		if (comHandler != null) {
			comHandler.removeMessages(1);
			comHandler.removeCallbacks(loadHtmlRunnable);
			comHandler.removeMessages(0);
		}
		if (parseHandler != null) {
			parseHandler.removeCallbacks(parseRunnable);
		}
		if (epubKernel != null) {
			epubKernel.cleanSDCache();
		}
		if (markDbHelper != null) {
			markDbHelper.closeDB();
		}
		mEpubLinearLayout.removeAllViews();
		curEpubWebView.removeAllViews();
		curEpubWebView.destroy();
		LinearLayout layout = (LinearLayout) findViewById(R.id.pagecount_layout);
		layout.removeAllViews();
		paCountWebView.removeAllViews();
		paCountWebView.destroy();
		if (readLogHandler != null)
			readLogHandler.removeMessages(5);
		if (waitingDialog.isShowing())
			waitingDialog.dismiss();
		waitingDialog = null;
		mScreenObserver.stopScreenStateUpdate();
		System.gc();
		System.gc();
	}

	private String addUnderLineToHTML(String pString,
			CopyOnWriteArrayList<NoteBean> cursors, NoteBean lastPoint) {
		String newString = pString;
		if (cursors.size() == 0) {
			return pString;
		} else {
			NoteBean cursor = cursors.get(0);

			cursors.remove(0);
			int length = cursor.getStartOffset() - lastPoint.getEndOffset();
			int range = cursor.getEndOffset() - lastPoint.getEndOffset();
			String oldString = pString.substring(0, length);
			String newInsert = pString.substring(length, range);
			String tm = pString.substring(range, pString.length());
			if (cursors.size() > 0) {
				tm = addUnderLineToHTML(tm, cursors, cursor);
			}

			if (tm.contains("\n")) {
				int index = tm.indexOf("\n");
				tm = tm.substring(0, index);
				tm += "\\n";
			}
			newString = String
					.format("%s<span style=\\'border-bottom:2px solid #FF4500;\\' id=\\'%d\\'>%s</span>%s",
							oldString, cursor.getNoteId(), newInsert, tm);
		}
		return newString;
	}

	// ---------注册和解注册广播
	private void registerNoteReceiver() {
		IntentFilter filter = new IntentFilter(
				"com.velrerex.reader.CONTENT_COMPLETE");
		registerReceiver(mReceiver, filter);
	}

	private void unRegisterNoteReceiver() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	private void showCurrentChapterNote() {
		if (isHtmlParseComplete) {
			long accountId = 0;
			if (!appContext.isLogin) {
				accountId = 0;
			} else {
				accountId = appContext.user.accountId;
			}

			Log.d(TAG, "bookID= " + bookId + "accountID===" + accountId
					+ "curhtmlINdex ====" + curHtmlIndex + "curRead==="
					+ curReadBookType);
			
			CopyOnWriteArrayList<Integer> count = dao.selectByChapterId(
					bookId, accountId, curHtmlIndex, curReadBookType);
			Log.d(TAG, "chapterCount====" + count);
			for (int i = 0; i < count.size(); i++) {
				notePara = new ArrayList<Integer>();
				CopyOnWriteArrayList<NoteBean> beans = dao.selectByParagraphId(
						bookId, accountId, curHtmlIndex, count.get(i),
						curReadBookType);
				for (NoteBean noteBean : beans) {
					
					// 高亮显示多个笔记
					CopyOnWriteArrayList<NoteBean> tmpBeans = new CopyOnWriteArrayList<NoteBean>();
					for (NoteBean bean : beans) {
						tmpBeans.add(bean);
					}
					
					notePara.add(noteBean.getStartParagraphId());
					if (curReadBookType == 0) {// 英文
						List<BookChapter> enChapter = appContext.getBookInfo()
								.getEnChaptersList();
						for (BookChapter enBookChapter : enChapter) {
							boolean isBreak = false;
							List<BookSegment> enSegments = enBookChapter
									.getSegmentList();
							for (BookSegment enSegment : enSegments) {
								if (Integer.parseInt(enSegment.getId()) == noteBean
										.getStartParagraphId()) {
									paragraphText = enSegment.getText();
									isBreak = true;
									break;
								}
							}
							if (isBreak)
								break;
						}
					} else {
						List<BookChapter> zhChapter = appContext.getBookInfo()
								.getZhChaptersList();
						for (BookChapter chapter : zhChapter) {
							boolean isBreak = false;
							List<BookSegment> segments = chapter
									.getSegmentList();
							for (BookSegment segment : segments) {
								if (Integer.parseInt(segment.getId()) == noteBean
										.getStartParagraphId()) {
									paragraphText = segment.getText();
									isBreak = true;
									break;
								}
							}
							if (isBreak)
								break;
						}
					}

					String pString = addUnderLineToHTML(paragraphText, tmpBeans,
							new NoteBean());
					String string = String.format(
							"javascript:replaceParagraphText('%s','%s');",
							noteBean.getStartParagraphId(), pString);
					curEpubWebView.loadUrl(string);
				}
			}

		}
	}

	private void selectNoteAndDrawUnderlineForChange() {
		int countNum = 0;
		long accountId = 0;
		if (!appContext.isLogin) {
			accountId = 0;
		} else {
			accountId = appContext.user.accountId;
		}

		Log.d(TAG, "bookID= " + bookId + "accountID===" + accountId
				+ "curhtmlINdex ====" + curHtmlIndex + "curRead==="
				+ curReadBookType);
		CopyOnWriteArrayList<Integer> count = dao.selectByChapterId(bookId,
				accountId, curHtmlIndex, curReadBookType);
		Log.d(TAG, "chapterCount====" + count);
		int paragraphId = 0;
		for (int i = 0; i < count.size(); i++) {
			if (isHtmlParseComplete) {
				notePara = new ArrayList<Integer>();
				CopyOnWriteArrayList<NoteBean> beans = dao.selectByParagraphId(
						bookId, accountId, curHtmlIndex, count.get(i),
						curReadBookType);
				if (beans.size() > 0) {
					for (NoteBean noteBean : beans) {
						notePara.add(noteBean.getStartParagraphId());
						paragraphId = noteBean.getStartParagraphId();

						if (curReadBookType == 0) {// 英文
							List<BookChapter> enChapter = appContext
									.getBookInfo().getEnChaptersList();
							for (BookChapter enBookChapter : enChapter) {
								boolean isBreak = false;
								List<BookSegment> enSegments = enBookChapter
										.getSegmentList();
								for (BookSegment enSegment : enSegments) {
									if (Integer.parseInt(enSegment.getId()) == noteBean
											.getStartParagraphId()) {
										paragraphText = enSegment.getText();
										isBreak = true;
										break;
									}
								}
								if (isBreak)
									break;
							}
						} else {
							List<BookChapter> zhChapter = appContext
									.getBookInfo().getZhChaptersList();
							for (BookChapter chapter : zhChapter) {
								boolean isBreak = false;
								List<BookSegment> segments = chapter
										.getSegmentList();
								for (BookSegment segment : segments) {
									if (Integer.parseInt(segment.getId()) == noteBean
											.getStartParagraphId()) {
										paragraphText = segment.getText();
										isBreak = true;
										break;
									}
								}
								if (isBreak)
									break;
							}
						}
					}

					if (canDraw) {
						countNum++;
						if (countNum <= 1) {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							try {
								Thread.sleep(150);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						do {
							Log.d(TAG,
									"before isFinished ============="
											+ curEpubWebView.isFinished());
						} while (!curEpubWebView.isFinished());
						Log.d(TAG, "after isFinished=========="
								+ curEpubWebView.isFinished());

						String pString = addUnderLineToHTML(paragraphText, beans,
								new NoteBean());
						String string = String.format(
								"javascript:replaceParagraphText('%s','%s');",
								paragraphId, pString);
						curEpubWebView.loadUrl(string);

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				}
			}
		}
	}

	private void reloadWebview(int paragraphID) {
		final int paraID = paragraphID;

		long accountId = 0;
		if (!appContext.isLogin) {
			accountId = 0;
		} else {
			accountId = appContext.user.accountId;
		}

		notePara = new ArrayList<Integer>();
		CopyOnWriteArrayList<NoteBean> beans = dao.selectByParagraphId(bookId,
				accountId, curHtmlIndex, paragraphID, curReadBookType);
		if (beans.size() == 0) {
			if (isHtmlParseComplete) {
				if (curReadBookType == 0) {// 英文
					List<BookChapter> enChapter = appContext.getBookInfo()
							.getEnChaptersList();
					for (BookChapter enBookChapter : enChapter) {
						boolean isBreak = false;
						List<BookSegment> enSegments = enBookChapter
								.getSegmentList();
						for (BookSegment enSegment : enSegments) {
							if (Integer.parseInt(enSegment.getId()) == paraID) {
								paragraphText = enSegment.getText();
								isBreak = true;
								break;
							}
						}
						if (isBreak)
							break;
					}
				} else {
					List<BookChapter> zhChapter = appContext.getBookInfo()
							.getZhChaptersList();
					for (BookChapter chapter : zhChapter) {
						boolean isBreak = false;
						List<BookSegment> segments = chapter.getSegmentList();
						for (BookSegment segment : segments) {
							if (Integer.parseInt(segment.getId()) == paraID) {
								paragraphText = segment.getText();
								isBreak = true;
								break;
							}
						}
						if (isBreak)
							break;
					}
				}
				Log.d(TAG, "paraID====" + paragraphID + "paraText===="
						+ paragraphText);
				String string = String.format(
						"javascript:replaceParagraphText('%s','%s');",
						String.valueOf(paragraphID), paragraphText);
				curEpubWebView.loadUrl(string);
			}
			} else {
				if (isHtmlParseComplete) {
					for (NoteBean noteBean : beans) {
						notePara.add(noteBean.getStartParagraphId());

						if (curReadBookType == 0) {// 英文
							List<BookChapter> enChapter = appContext
									.getBookInfo().getEnChaptersList();
							for (BookChapter enBookChapter : enChapter) {
								boolean isBreak = false;
								List<BookSegment> enSegments = enBookChapter
										.getSegmentList();
								for (BookSegment enSegment : enSegments) {
									if (Integer.parseInt(enSegment.getId()) == noteBean
											.getStartParagraphId()) {
										paragraphText = enSegment.getText();
										isBreak = true;
										break;
									}
								}
								if (isBreak)
									break;
							}
						} else {
							List<BookChapter> zhChapter = appContext
									.getBookInfo().getZhChaptersList();
							for (BookChapter chapter : zhChapter) {
								boolean isBreak = false;
								List<BookSegment> segments = chapter
										.getSegmentList();
								for (BookSegment segment : segments) {
									if (Integer.parseInt(segment.getId()) == noteBean
											.getStartParagraphId()) {
										paragraphText = segment.getText();
										isBreak = true;
										break;
									}
								}
								if (isBreak)
									break;
							}
						}
					}
					String pString = addUnderLineToHTML(paragraphText, beans,
							new NoteBean());

					Log.d(TAG, "paraID====" + paragraphID + "paraText===="
							+ paragraphText);
					String string = String.format(
							"javascript:replaceParagraphText('%s','%s');",
							String.valueOf(paragraphID), pString);
					curEpubWebView.loadUrl(string);
				}
			}

	}

}
