/*
 * Lets the reader write a note on a selected passage, or change the text of a stored note, saves
 * it through NoteDatabaseDAO, and can share the passage and note through the Sina and Tencent
 * helper classes. The intent's "flag" extra chooses the mode. Add (4) reads the paragraph, offset
 * and text from the intent. Edit (5) loads the note by id. Any other value leaves the save button
 * without a listener. The share helpers report login and send results to one shared Handler as
 * message codes. That Handler updates button labels, closes the loading dialog and ends the screen
 * after a successful share.
 */
package com.velrerex.reader.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class NoteActivity extends BaseActivity {

	private EditText editText;
	private Button btn_share_toSina;
	private Button btn_share_toTencent;
	private String selectStr = null;
	private TextView selectedTextView;// 展示选择的文本内容
	private NoteDatabaseDAO dao;// 注释的数据库访问类
	private int paragraphId;// 选择内容的段落id
	private int mStartOffset;// 开始偏移量
	/**
	 * Exclusive end offset, set to mStartOffset plus the length of the selected text; the merge
	 * logic in add mode widens it along with mStartOffset.
	 */
	private int mEndOffset;
	private ImageView backButton;// 返回按钮
	private TextView title_content;
	private int chapterId;// 章节id
	private long bookId;// 书的id
	/**
	 * Stays 0 when nobody is logged in, so notes written while logged out are stored and looked up
	 * under account 0.
	 */
	private long accountId;// 用户id
	private int languageType;// 语言类型
	private String selectedText;// 选择文本
	private AppContext appContext;// 全局
	/**
	 * Only created in add mode; it collects stored notes that the new selection overlaps, so they
	 * can be deleted after the merged note is saved.
	 */
	private ArrayList<NoteBean> deleteBeans;// 用于将覆盖的注释删除的容器
	private static final int ADD_NOTE = 4;
	private static final int EDIT_NOTE = 5;
	private Dialog dialog = null;
	/**
	 * Held so the anonymous listeners and the Handler can reach this activity as a Context without
	 * writing NoteActivity.this.
	 */
	private Context context = this;
	private int noteID;// 待修改的注释的id

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		Button button = (Button) findViewById(R.id.btn_note_down);
		selectedTextView = (TextView) findViewById(R.id.tv_select_text_note);
		backButton = (ImageView) findViewById(R.id.default_back);
		title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText(getString(R.string.notetip));
		appContext = (AppContext) getApplication();
		editText = (EditText) findViewById(R.id.et_note_userinput_content);
		editText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Consumes every Enter key event, so no line break goes into the note; the key
				// only hides the soft keyboard.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					dealwithHiddenInputKeyBoard();
					return true;
				}
				return false;
			}
		});

		RelativeLayout ll_note = (RelativeLayout) findViewById(R.id.ll_note);
		// A tap anywhere on the root layout also hides the keyboard.
		ll_note.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dealwithHiddenInputKeyBoard();

			}
		});

		boolean isLogin = appContext.isLogin();
		if (isLogin) {
			accountId = appContext.getLoginUser().accountId;
		} else {
			accountId = 0;
		}
		bookId = appContext.getBookInfo().getBook().getBookId();
		chapterId = appContext.getCurrentChapterId();
		languageType = appContext.getCurReadType();
		Log.e(TAG, "mStartOffset=========" + mStartOffset);
		dao = new NoteDatabaseDAO(this);
		int flag = getIntent().getIntExtra("flag", 0);
		// Offsets and paragraph id are only read from the intent in this branch; edit mode leaves
		// them at 0 because it changes only the note text.
		if (flag == ADD_NOTE) {
			deleteBeans = new ArrayList<NoteBean>();
			paragraphId = getIntent().getIntExtra("paragraphId", 0);
			Log.e(TAG, "paragraphId" + paragraphId);
			selectedText = getIntent().getStringExtra("selectedText");
			mStartOffset = getIntent().getIntExtra("startOffset", 0);
			selectStr = selectedText;
			// The end offset comes from the text length, e.g. start 10 with a 10-character
			// selection gives end 20.
			mEndOffset = mStartOffset + selectedText.length();
			selectedTextView.setText(selectedText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String noteContent = editText.getText().toString();
					if (TextUtils.isEmpty(noteContent)) {
						UIHelper.showFriendlyMsg(NoteActivity.this, "批注内容不能为空");
					} else {
						CopyOnWriteArrayList<NoteBean> beans = dao
								.selectByParagraphId(bookId, accountId,
										chapterId, paragraphId, languageType);
						// Stored notes in the same paragraph that the new range touches are merged
						// into one note: the texts and ranges are joined, and the older note texts
						// are put before the new one, separated by newlines.
						if (!beans.isEmpty()) {
							String formerString, middleString, lastString;
							for (final NoteBean note : beans) {
								if (note.getStartParagraphId() == note
										.getStartParagraphId()) {
									// Ranges overlap when each one starts at or before the other
									// one ends, so ranges that only touch at one offset also count
									// as overlapping.
									if (mStartOffset <= note.getEndOffset()
											&& mEndOffset >= note
													.getStartOffset()) {
										deleteBeans.add(note);
										// The new range starts first and the stored note ends
										// later. With a selection of 10..20 and a note of 15..25,
										// the result is the selection's first 10 characters
										// followed by note characters 5..10, which is 15
										// characters covering 10..25.
										if (mStartOffset < note
												.getStartOffset()
												&& mEndOffset < note
														.getEndOffset()) {
											formerString = selectedText
													.substring(
															0,
															note.getStartOffset()
																	- mStartOffset);
											middleString = selectedText
													.substring(
															note.getStartOffset()
																	- mStartOffset,
															mEndOffset
																	- mStartOffset);
											lastString = note
													.getSelectedString()
													.substring(
															mEndOffset
																	- note.getStartOffset(),
															note.getEndOffset()
																	- note.getStartOffset());
											selectedText = String.format("%s%s%s", formerString, middleString, lastString);
										} else if (mStartOffset < note
												.getStartOffset()
												&& mEndOffset >= note
														.getEndOffset()) {
											selectedText = selectedText;
										} else if (mStartOffset >= note
												.getStartOffset()
												&& mEndOffset >= note
														.getEndOffset()) {
											formerString = note
													.getSelectedString()
													.substring(
															0,
															mStartOffset
																	- note.getStartOffset());
											middleString = note
													.getSelectedString()
													.substring(
															mStartOffset
																	- note.getStartOffset(),
															note.getEndOffset()
																	- note.getStartOffset());
											lastString = selectedText
													.substring(
															note.getEndOffset()
																	- mStartOffset,
															mEndOffset
																	- mStartOffset);
											selectedText = String.format("%s%s%s", formerString, middleString, lastString);
										} else {
											selectedText = note.getSelectedString();
										}
										// The start must be updated before the end, because a
										// widened end is measured from the new start. In the
										// 15..30 example the start becomes 10 and the end becomes
										// 10 + 20 = 30.
										mStartOffset = mStartOffset < note
												.getStartOffset() ? mStartOffset
												: note.getStartOffset();
										mEndOffset = mEndOffset > note
												.getEndOffset() ? (mStartOffset + selectedText
												.length()) : note
												.getEndOffset();

										noteContent = String.format("%s\n%s", note.getNoteText(),
												noteContent);
									}
								}
							}
							// The merged note is saved even if no stored note overlapped; in that
							// case it just carries the original range and text.
							NoteBean tmpNote = new NoteBean();
							tmpNote.setBookID(bookId);
							tmpNote.setAccountID(accountId);
							tmpNote.setChapterID(chapterId);
							tmpNote.setStartParagraphId(paragraphId);
							tmpNote.setEndParagraphId(paragraphId);
							tmpNote.setStartOffset(mStartOffset);
							tmpNote.setEndOffset(mEndOffset);
							tmpNote.setLanguageType(languageType);
							tmpNote.setNoteText(noteContent);
							tmpNote.setSelectedString(selectedText);
							dao.addNote(tmpNote);
							// The old notes are deleted only after the merged note is added, so
							// their content is kept in the database at every point.
							if (!deleteBeans.isEmpty()) {
								for (NoteBean noteBean : deleteBeans) {
									dao.deleteNoteById(noteBean.getNoteId());
								}
							}
						} else {
							NoteBean bean = new NoteBean();
							bean.setBookID(bookId);
							bean.setAccountID(accountId);
							bean.setChapterID(chapterId);
							bean.setSelectedString(selectedText);
							bean.setNoteText(noteContent);
							bean.setStartOffset(mStartOffset);
							bean.setEndOffset(mEndOffset);
							bean.setLanguageType(languageType);
							bean.setStartParagraphId(paragraphId);
							bean.setEndParagraphId(paragraphId);
							Log.e(TAG, "chapterID--=====" + chapterId);
							dao.addNote(bean);
						}
						// 返回阅读界面定位
						Intent intent = new Intent(NoteActivity.this,
								EpubReadActivity.class);
						// Save goes back by starting the reader with flag 3 and the current book
						// rather than by setting a result; finish removes this screen from the
						// stack.
						intent.putExtra("flag", 3);
						Book book = appContext.getBookInfo().getBook();
						intent.putExtra("book", book);
						startActivity(intent);
						finish();
					}
				}
			});
		} else if (flag == EDIT_NOTE) {
			noteID = getIntent().getIntExtra("noteID", 0);
			// Edit mode shows the stored selection and text; saving writes only the new note text
			// for this id, and offsets are not touched.
			NoteBean bean = dao.selectNoteByID(noteID);
			selectedTextView.setText(bean.getSelectedString());
			selectStr = bean.getSelectedString();
			editText.setText(bean.getNoteText());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String noteText = editText.getText().toString();
					if (TextUtils.isEmpty(noteText)) {
						UIHelper.showFriendlyMsg(NoteActivity.this, "批注内容不能为空");
					} else {
						dao.updateNote(noteID, noteText);
						// 返回阅读界面定位
						Intent intent = new Intent(NoteActivity.this,
								EpubReadActivity.class);
						intent.putExtra("flag", 3);
						Book book = appContext.getBookInfo().getBook();
						intent.putExtra("book", book);
						startActivity(intent);
						finish();
					}
				}
			});
		}

		initViews();

		SinaWeiboHelper.initWeibo(this);
		TencentWeiboHelper.init(this);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("book", appContext.getBookInfo().getBook());
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		backButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the share text in this order: the book name as a hashtag, the shortened selection, a
	 * fixed hashtag, the shortened note and a trailing string resource. If appending the note part
	 * throws, the text is returned without it.
	 */
	private String connShareText(String userWriteText) {
		AppContext context = (AppContext) getApplicationContext();
		StringBuilder sb = new StringBuilder();
		sb.append("#").append(context.getBookName()).append("#")
				.append(clipSelectText(selectStr));
		sb.append("#爱洋葱笔记#");
		try {
			sb.append(clipSelectText(userWriteText)).append(getString(R.string.share_idle));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	public void initViews() {
		// The loading dialog is created here, so initViews must run before any share click; the
		// Handler closes it on every send result.
		dialog = UIHelper.createLoadingDialog(this, "分享中...");
		btn_share_toSina = (Button) findViewById(R.id.btn_share_to_sina_note);
		btn_share_toTencent = (Button) findViewById(R.id.btn_share_to_tencent_note);
		// The labels show whether each service still needs a login; the Handler resets them after
		// a successful login.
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
				// Clicks need a network. If the service needs a login, the click only starts it
				// and the result comes back to the Handler. Otherwise the loading dialog is shown
				// and the trimmed note is shared.
				if (UIHelper.isNetAvailable(context)) {
					if (SinaWeiboHelper.isSinaNeedAuth) {
						SinaWeiboHelper.auth(handler);
					} else {
						dialog.show();
						String userWrite = editText.getText().toString().trim();
						String content = connShareText(userWrite);
						SinaWeiboHelper.share2SinaMBlog(content, handler);
					}
				} else {
					UIHelper.showFriendlyMsg(context, "休息一下，网络不给力!");
				}
			}
		});
		btn_share_toTencent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (UIHelper.isNetAvailable(context)) {
					if (TencentWeiboHelper.isTencentNeedAuth) {
						TencentWeiboHelper.auth(handler);
					} else {
						dialog.show();
						String userWrite = editText.getText().toString().trim();
						String content = connShareText(userWrite);
						TencentWeiboHelper.share2Tencent(handler, content);
					}
				} else {
					UIHelper.showFriendlyMsg(context, "休息一下，网络不给力!");
				}
			}
		});
	}

	/**
	 * 分享文本根据字数进行长截取
	 * 
	 * @param str
	 *            根据选择的文本
	 * @return 过长时返回截取后的文本+“省略号”，否则返回原文本
	 */
	private String clipSelectText(String str) {
		try {
			// GBK stores CJK characters in two bytes and ASCII in one, so bytes / 2 roughly counts
			// Chinese characters. For example, 60 Chinese characters give 60 and are cut, while 90
			// ASCII letters give 45 and are kept. A string above the limit always has at least 51
			// characters, so substring(0, 49) cannot go out of range.
			if (str.getBytes("gbk").length / 2 > 50) {
				str = str.substring(0, 49) + "..";
				Log.d(TAG, "str==" + str.getBytes("gbk").length / 2);
			}
			return str;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 100 is taken as a finished Tencent login: the login flag is cleared and the
		// account name is fetched with the stored access token. Any other result goes to the Sina
		// SSO handler if one exists.
		if (resultCode == 100) {
			TencentWeiboHelper.isTencentNeedAuth = false;
			TencentWeiboHelper.getName(handler,
					Util.getSharePersistent(this, "ACCESS_TOKEN"));
		} else if (SinaWeiboHelper.mSsoHandler != null) {
			SinaWeiboHelper.mSsoHandler.authorizeCallBack(requestCode,
					resultCode, data);
		}
	}

	/**
	 * Created as a field, so it is bound to the thread that builds the activity. The helpers post
	 * these codes: 0 and 3 are logins, 4 is a failed Tencent login, 1 and 5 are successful sends,
	 * and 2 and 6 are failed sends. Only the send codes close the loading dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 新浪绑定成功
				btn_share_toSina.setText("新浪微博");
				UIHelper.showFriendlyMsg(context, "新浪微博绑定成功!");
				break;
			case 1:// 新浪发送成功
				dialog.dismiss();
				showShareSuccessed();
				break;
			case 2:// 新浪发送失败
				dialog.dismiss();
				UIHelper.showFriendlyMsg(context, "分享失败!");
				break;
			case 3:// 腾讯绑定成功
				btn_share_toTencent.setText("腾讯微博");
				UIHelper.showFriendlyMsg(context, "腾讯微博绑定成功!");
				break;
			case 4:// 腾讯绑定失败
				UIHelper.showFriendlyMsg(context, "腾讯微博绑定失败!");
				break;
			case 5:// 腾讯发送成功
				dialog.dismiss();
				UIHelper.showFriendlyMsg(context, "分享成功!");
				showShareSuccessed();
				break;
			case 6:// 腾讯发送失败
				dialog.dismiss();
				UIHelper.showFriendlyMsg(context, "分享失败!");
				break;
			}
		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The Back key acts like the back image: it returns RESULT_CANCELED with the current book
		// and closes the screen, without saving the note.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("book", appContext.getBookInfo().getBook());
			setResult(RESULT_CANCELED, intent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/** 隐藏输入法软键盘 **/
	private void dealwithHiddenInputKeyBoard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		// Without a focused view there is no window token, so the keyboard is left alone.
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	protected void showShareSuccessed() {
		// Confirming the success dialog closes this screen the same way as Back, with
		// RESULT_CANCELED and the book; the note itself is not saved on this path.
		UIHelper.createAlertDialog(context, "提示", "分享成功", "确定", new UIHelper.AlertDialogIntent() {
			
			@Override
			public void onIntent(AlertDialog dialog) {
				Intent intent = new Intent();
				intent.putExtra("book", appContext.getBookInfo().getBook());
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
	}
}
