/*
 * Lists the reading notes saved for the current book, account and reading language, and turns a
 * tapped note into a page number that is returned as the activity result. onCreate reads the
 * reading state cached in the application object and loads the notes from the note database.
 * onItemClick finds the paragraph that holds the note's start, estimates its page from the stored
 * paragraph positions, and puts the book, chapter and page into the result before finishing. Both
 * methods share the paragraph text and position lists picked for the active language, so
 * onItemClick relies on onCreate having filled them.
 */
package com.velrerex.reader.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.velrerex.reader.R;
import com.velrerex.reader.adapter.ShowNoteAdapter;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookChapter;
import com.velrerex.reader.bean.BookSegment;
import com.velrerex.reader.bean.ChapterPosition;
import com.velrerex.reader.bean.NoteBean;
import com.velrerex.reader.database.NoteDatabaseDAO;
import com.velrerex.reader.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的笔记
 */
public class ShowNoteActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private AppContext appContext;
	private ArrayList<NoteBean> beans;
	private NoteDatabaseDAO dao;
	/**
	 * Screen height from UIHelper, in the same units as the stored paragraph positions; one page
	 * spans 0.9 of it.
	 */
	private int screenHeight;
	private int curReadType;
	private long accountID;
	private String[][] contentStrings;
	private List<ChapterPosition> zhPositions = new ArrayList<ChapterPosition>();
	private List<ChapterPosition> enPositions = new ArrayList<ChapterPosition>();
	private List<ChapterPosition> curPositions = new ArrayList<ChapterPosition>();
	private int pageNum;
	/**
	 * Index of the note's paragraph inside its chapter; as a field it keeps its previous value
	 * when a later search finds no match.
	 */
	private int paraIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shownote_activity);
		
		appContext = (AppContext) getApplication();
		boolean isComplete = appContext.isComplete();
		// While loading is incomplete only a message is shown, and the list gets no adapter or
		// listeners, so no item click can follow.
		if ((!isComplete && contentStrings == null) || curPositions == null) {
			UIHelper.showFriendlyMsg(this, "正在加载，请稍后搜索...");
		} else {
			screenHeight = UIHelper.getScreenHeightDip(this);
			long bookID = appContext.getBookInfo().getBook().getBookId();
			if (appContext.isLogin) {
				// Guests use account 0, so their notes are stored and queried under that ID.
				accountID = appContext.getLoginUser().accountId;
			} else {
				accountID = 0;
			}
			curReadType = appContext.getCurReadType();
			// 0 = English, 1 = Chinese
			if (curReadType == 0) {
				contentStrings = appContext.getEnContentStrings();
				enPositions = appContext.getEnPositions();
				curPositions = enPositions;
			} else if (curReadType == 1) {
				contentStrings = appContext.getZhContentStrings();
				zhPositions = appContext.getZhPositions();
				curPositions = zhPositions;
			}
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			ListView listView = (ListView) findViewById(R.id.listview_shownote);

			dao = new NoteDatabaseDAO(this);
			// The list position of a row is used directly as an index into this list in
			// onItemClick.
			beans = dao.selectAllNote(bookID, accountID, curReadType);

			ShowNoteAdapter adapter = new ShowNoteAdapter(this, beans,
					curReadType, dm.widthPixels);

			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves the long press unconsumed, so it has no effect here.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		NoteBean bean = beans.get(position);
		int chapterId = bean.getChapterID();
		int startParagraphId = bean.getStartParagraphId();
		String string = null;
		if (curReadType == 0) {
			@SuppressWarnings("unchecked")
			ArrayList<BookChapter> enChapters = (ArrayList<BookChapter>) appContext
					.getBookInfo().getEnChaptersList();
			// Every chapter is scanned and paraIndex ends as the index of the last matching
			// segment within its chapter.
			for (int i = 0; i < enChapters.size(); i++) {
				BookChapter bookChapter = enChapters.get(i);
				@SuppressWarnings("unchecked")
				ArrayList<BookSegment> segments = (ArrayList<BookSegment>) bookChapter
						.getSegmentList();
				for (int j = 0; j < segments.size(); j++) {
					BookSegment segment = segments.get(j);
					if (Integer.parseInt(segment.getId()) == startParagraphId) {
						paraIndex = j;
					}
				}
			}
		} else {
			@SuppressWarnings("unchecked")
			ArrayList<BookChapter> zhChapters = (ArrayList<BookChapter>) appContext
					.getBookInfo().getZhChaptersList();
			for (int i = 0; i < zhChapters.size(); i++) {
				BookChapter bookChapter = zhChapters.get(i);
				@SuppressWarnings("unchecked")
				ArrayList<BookSegment> segments = (ArrayList<BookSegment>) bookChapter
						.getSegmentList();
				for (int j = 0; j < segments.size(); j++) {
					BookSegment segment = segments.get(j);
					if (Integer.parseInt(segment.getId()) == startParagraphId) {
						paraIndex = j;
						// This break ends only the inner loop, so a match in a later chapter still
						// replaces paraIndex.
						break;
					}
				}
			}
		}

		int index = bean.getStartOffset();

		// chapterId is 1-based, so the note text is contentStrings[chapterId - 1][paraIndex]; it
		// stays null when either index is out of range.
		for (int i = 0; i < contentStrings.length; i++) {
			if (i == chapterId - 1) {
				String[] p = contentStrings[i];
				for (int j = 0; j < p.length; j++) {
					if (j == paraIndex) {
						string = p[j];
					}
				}
			}
		}

		if (curReadType == 1) {
			int startPos = zhPositions.get(chapterId - 1).getStartPosition()[paraIndex];
			int height = zhPositions.get(chapterId - 1).getHeight()[paraIndex];
			int endPos = startPos + height;
			// Example: screenHeight 800 gives pages 720 tall; startPos 1000 and height 500 give
			// page1 = 1 and page2 = 2, so the paragraph spans a page break.
			int page1 = (int) (startPos / (screenHeight * 0.9));
			int page2 = (int) (endPos / (screenHeight * 0.9));
			if (page1 == page2) {
				pageNum = page1 + 1;
			} else {
				int selectedPosition;
				// The note's character offset, as a share of the paragraph length, places it
				// within the paragraph height; offset 30 of 100 characters and height 500 give
				// 150, and 1150 / 720 = 1 gives pageNum 2.
				double d = (double) index / string.length();
				selectedPosition = (int) (d * height);
				if ((int) ((selectedPosition + startPos) / (screenHeight * 0.9)) == page1) {
					pageNum = page1 + 1;
				} else {
					pageNum = (int) ((selectedPosition + startPos) / (screenHeight * 0.9)) + 1;
				}
			}
		} else if (curReadType == 0) {
			int startPos = enPositions.get(chapterId - 1).getStartPosition()[paraIndex];
			int height = enPositions.get(chapterId - 1).getHeight()[paraIndex];
			int endPos = startPos + height;
			int page1 = (int) (startPos / (screenHeight * 0.9));
			int page2 = (int) (endPos / (screenHeight * 0.9));
			if (page1 == page2) {
				pageNum = page1 + 1;
			} else {
				int selectedPosition;
				double d = (double) index / string.length();
				selectedPosition = (int) (d * height);
				if ((int) ((selectedPosition + startPos) / (screenHeight * 0.9)) == page1) {
					pageNum = page1 + 1;
				} else {
					pageNum = (int) ((selectedPosition + startPos) / (screenHeight * 0.9)) + 1;
				}
			}
		}

		Intent intent = new Intent();
		Book book = appContext.getBookInfo().getBook();
		intent.putExtra("book", book);
		intent.putExtra("flag", 4);
		intent.putExtra("page", pageNum);
		// Chapter 0 is sent unchanged; any other chapter is turned 0-based before the extra is
		// written again under the same key.
		if (chapterId == 0) {
			intent.putExtra("chapterId", chapterId);
		} else {
			chapterId = chapterId - 1;
		}
		intent.putExtra("chapterId", chapterId);
		// When the activity is hosted inside a parent activity, the result goes to the parent.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK, intent);
		} else {
			getParent().setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}

}
