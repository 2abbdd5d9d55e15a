/*
 * Searches the text of the book held in AppContext, in English or Chinese reading mode, and lists
 * each match as a short snippet with its page number. onCreate loads that mode's paragraphs,
 * paragraph layout positions and per-chapter page counts, then pre-fills the query from the
 * intent. dealWithSearch scans every paragraph through the recursive isContains, which adds one
 * entry per occurrence to several parallel lists. onItemClick turns the chosen entry into a
 * chapter and an in-chapter page and returns it through setResult, in a form chosen by the "from"
 * extra.
 */
package com.velrerex.reader.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.adapter.SearchListAdapter;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookChapter;
import com.velrerex.reader.bean.ChapterPosition;
import com.velrerex.reader.bean.SearchItemInfo;
import com.velrerex.reader.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索窗口
 */
public class SearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ImageView searchButton; //搜索按钮
	private EditText searchEditText; //搜索词
	private ListView searchList;
	private LinearLayout ll;//整个布局
	private LinearLayout ll2;//想要搜索的内容布局
	private AppContext appContext;
	Animation ani = null;
	private final String TAG = SearchActivity.class.getSimpleName();
	/**
	 * Offset of the match inside each snippet of resultStrings, with one entry per occurrence, in
	 * the same order as resultStrings, pageNums and searchitemlist.
	 */
	private ArrayList<Integer> starts;
	/**
	 * Occurrence count of the current search; static, so every instance of this activity shares
	 * it, and dealWithSearch resets it to 0 each time.
	 */
	private static int numCount = 0;
	private ArrayList<String> resultStrings;
	private int selectedLength;
	/**
	 * Page of each occurrence, counted from the start of the book and 1-based, as passed to the
	 * result list adapter.
	 */
	private ArrayList<Integer> pageNums;
	private Intent intent;
	private SearchListAdapter adapter;
	private String selectedString;
	/**
	 * 0 selects the English content and positions, 1 the Chinese ones; read once in onCreate.
	 */
	private int readType;
	/**
	 * Book text indexed as contentStrings[chapter][paragraph], with chapters 0-based.
	 */
	private String[][] contentStrings;
	/**
	 * Characters kept on each side of a match start when cutting a snippet; set from the screen
	 * width inside isContains.
	 */
	private int enTextNum;
	private int zhTextNum;
	private int screenHeight;
	private List<ChapterPosition> zhPositions = new ArrayList<ChapterPosition>();
	private List<ChapterPosition> enPositions = new ArrayList<ChapterPosition>();
	private List<ChapterPosition> curPositions =new ArrayList<ChapterPosition>();
	private List<Integer> zhTotalPages = new ArrayList<Integer>();
	private List<Integer> enTotalPages = new ArrayList<Integer>();
	private TextView searchResultCount;
	private TextView bookName;
	private int pageNum;
	private String fromflag;
	/**
	 * One SearchItemInfo per occurrence; onItemClick uses the clicked row's position as the index
	 * into this list.
	 */
	private List<SearchItemInfo> searchitemlist = new ArrayList<SearchItemInfo>();
	private ArrayList<Integer> paragraphIds;
	private int paraIndex;
	private int width;
	private ArrayList<Integer> numsArrayList;
	private int constantIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		setContentView(R.layout.activity_hotsearch);
		ani = AnimationUtils.loadAnimation(this,R.anim.appear);
		appContext=(AppContext) getApplication();
		intent = getIntent();
		searchButton=(ImageView) findViewById(R.id.btn_search);
		searchEditText = (EditText) findViewById(R.id.et_content);
		searchList=(ListView) findViewById(R.id.list_hotsearch);
		// Page height is taken as 0.9 of this value in every page calculation below.
		screenHeight = UIHelper.getScreenHeightDip(this);
		searchResultCount = (TextView) findViewById(R.id.tv_search_tv_search_resultcount);
		bookName = (TextView) findViewById(R.id.tv_search_bookname);
		ll = (LinearLayout) findViewById(R.id.hot_search_ll);
		ll2 = (LinearLayout) findViewById(R.id.hot_search_linearlayout);
		ll.setOnClickListener(this);
		searchEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// event may be null for IME actions, so it is checked before reading the key code.
				if (actionId == EditorInfo.IME_ACTION_SEND || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					dealWithSearch();
					handled = true;
				}
				return handled;
			}
		});
		DisplayMetrics dm = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(dm);  
	    // Pixel width selects the snippet half-width in isContains.
	    width = dm.widthPixels;  
		// Any readType other than 0 or 1 leaves contentStrings null, so the activity closes below.
		readType = appContext.getCurReadType();
		// 如果为英文模式
		if (readType == 0) {
			contentStrings = appContext.getEnContentStrings();
			enPositions = appContext.getEnPositions();
			enTotalPages = appContext.getEnTotalPages();
			curPositions = enPositions;
		} else if (readType == 1) {//如果为中文模式
			contentStrings = appContext.getZhContentStrings();
			zhPositions = appContext.getZhPositions();
			zhTotalPages = appContext.getZhTotalPages();
			curPositions = zhPositions;
		}
		// When AppContext has not loaded the content or positions yet, a wait message is shown and
		// the activity finishes.
		if (contentStrings != null && curPositions != null) {
			bookName.setText(appContext.getBookName());
			bookName.setVisibility(View.VISIBLE);
			searchButton.setOnClickListener(this);
			// 从上一层获取传值
			if (intent != null) {
				selectedString = intent.getStringExtra("selectedText");
				fromflag = intent.getStringExtra("from");
			}
			// 对传过来的搜索词进行设定
			searchEditText.setText(selectedString);
			// 对搜索结果集进行实例化
			resultStrings = new ArrayList<String>();
			// These lists are created only on this path, and dealWithSearch clears them.
			pageNums = new ArrayList<Integer>();
		} else {
			UIHelper.showFriendlyMsg(this, "正在加载，请稍后搜索...");
			finish();
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_search:
			// 对搜索结果集进行初始化
			dealWithSearch();
			break;
		case R.id.hot_search_ll:
			// 隐藏输入框
			dealwithHiddenInputKeyBoard();
			break;
		case R.id.hot_search_linearlayout:
			// 隐藏输入框
			dealwithHiddenInputKeyBoard();
			break;
		}
	}
	/**
	 * 处理搜索逻辑
	 */
	private void dealWithSearch() {
		// Clearing or replacing every per-occurrence list first stops indexes from an earlier
		// search mixing with the new one.
		resultStrings.clear();
		pageNums.clear();
		searchitemlist.clear();
		numCount = 0;
		numsArrayList = new ArrayList<Integer>();
		selectedString = searchEditText.getText().toString().trim();
		// A query that is empty after trimming shows a message and leaves the old results in
		// place.
		if (!TextUtils.isEmpty(selectedString)) {
			starts = new ArrayList<Integer>();
			paragraphIds = new ArrayList<Integer>();
			// 遍历一遍要搜索内容的数组得到开始位置
			for (int i = 0; i < contentStrings.length; i++) {
				String[] paragraphStrings = contentStrings[i];
				// Each paragraph is scanned from offset 0 with a 0-based chapter index; isContains
				// recurses on its own to find later occurrences in the same paragraph.
				for (int j = 0; j < paragraphStrings.length; j++) {
					String paragraph = paragraphStrings[j];
					//判断是否包含搜索内容
					isContains(paragraph,i,j,0);
				}
			}
			//用户未搜索到内容
			if (numCount == 0) {
				searchResultCount.setText(R.string.searched_noresult);
				searchResultCount.setVisibility(View.VISIBLE);
			} else {//如果有搜索内容就显示搜索结果总数
				searchList.setVisibility(View.VISIBLE);
				// resultStrings gains one snippet per occurrence, so this count equals numCount.
				searchResultCount.setText("已找到" + resultStrings.size() + "条结果");
				searchResultCount.setVisibility(View.VISIBLE);
			}
			//设置搜索词显示个数
			if (readType == 0) {
				// Length of the query handed to the adapter, capped at 14 characters in English
				// mode and 6 in Chinese; a 20-character English query gives 14.
				if (selectedString.length() > 14) {
					selectedLength = 14;
				} else {
					selectedLength = selectedString.length();
				}
			} else {
				if (selectedString.length() > 6) {
					selectedLength = 6;
				} else {
					selectedLength = selectedString.length();
				}
			}
			//对搜索到的内容进行显示
			adapter = null;
			// A new adapter is built on each search so the list shows the freshly filled lists.
			adapter = new SearchListAdapter(SearchActivity.this,resultStrings, starts, selectedLength, pageNums);
			searchList.setAdapter(adapter);
			searchList.setOnItemClickListener(this);
			//显示搜索结果搜索过渡效果
			ll.startAnimation(ani);
		} else {
			UIHelper.showFriendlyMsg(this, "搜索字段不能为空");
		}
	}
	/**
	 * 判断是否包含要对搜索的内容
	 */
	private boolean isContains(String paragraph,int chapterId,int paragraphId,int from) {
		// Records the first occurrence at or after from, then calls itself from index+1, so every
		// occurrence, overlapping ones included, gets its own entry; "aa" in "aaa" yields offsets
		// 0 and 1. Recursion stops when indexOf returns -1. The method returns true when a match
		// exists at or after from.
		boolean b = false;//是否包含
		if (paragraph.indexOf(selectedString, from) >= 0) {
			//将查询到的一条段落的startOffset等信息添加到searchitemlist中
			SearchItemInfo item = new SearchItemInfo();
			// Stored 1-based; onItemClick subtracts 1 before indexing the position lists.
			item.setChapterId(chapterId+1);
			item.setParagraphId(paragraphId);
			int offset = paragraph.indexOf(selectedString, from);
			item.setStartOffset(offset);
			searchitemlist.add(item);
			int zhGlobalIndex = 0;
			int enGlobalIndex = 0;
			//存放对应的搜索内容开始下标
			int index = paragraph.indexOf(selectedString, from);
			numCount++;
			constantIndex = index;
			numsArrayList.add(index);
			if (readType == 1) {
				// Chinese snippet half-width by pixel width: 4 up to 320, 5 up to 480, 6 above.
				if (width <= 320) {
					zhTextNum = 4;
				} else if (width > 320 && width <= 480) {
					zhTextNum = 5;
				} else if (width > 480 && width <= 640) {
					zhTextNum = 6;
				} else if (width > 640) {
					zhTextNum = 6;
				}
				// Example with zhTextNum 5, index 12 and a 40-character paragraph: 12-5 is at
				// least 0, so starts gets 5; 12+5 is below 39, so the snippet is substring(7,17).
				// The window ends zhTextNum characters after the match start.
				if (index - zhTextNum >= 0) {
					starts.add(zhTextNum);
					if (index + zhTextNum >= paragraph.length() - 1) {
						resultStrings.add(paragraph.substring(index - zhTextNum,paragraph.length()));
					} else {
						resultStrings.add(paragraph.substring(index - zhTextNum,index + zhTextNum));
					}
				} else {
					starts.add(index);
					// For a match near the start, the snippet begins at 0 and starts gets the
					// match offset itself. A paragraph of at most 2*zhTextNum+1 characters is kept
					// whole; with zhTextNum 5 and length 10, 10 is at least 9, so the whole
					// paragraph is used.
					if (2 * zhTextNum >= paragraph.length() - 1) {
						resultStrings.add(paragraph.substring(0, paragraph.length()));
					} else {
						resultStrings.add(paragraph.substring(0, 2 * zhTextNum));
					}
				}
				// startPos and height give the paragraph's laid-out top and height within its
				// chapter, so page1 and page2 are the 0-based pages holding its top and bottom
				// edges.
				int startPos = zhPositions.get(chapterId).getStartPosition()[paragraphId];
				int height = zhPositions.get(chapterId).getHeight()[paragraphId];
				paragraphIds.add(paragraphId);
				int endPos = startPos + height;
				int page1 = (int) (startPos/(screenHeight*0.9));
				int page2 = (int) (endPos/(screenHeight*0.9));
				// Chapters after the first add the page counts of all earlier chapters, making the
				// number book-wide.
				if (chapterId != 0) {
					int totalPage = 0;
					for (int i = 0; i < chapterId; i++) {
						totalPage += zhTotalPages.get(i);
					}
					if (page1 == page2) {
						pageNums.add(page1+1+totalPage);
					} else {
						// When the paragraph crosses a page break, the match's vertical position
						// is estimated from its share of the characters. Example with screenHeight
						// 600 (page 540), startPos 1000, height 200, index 30 and length 100:
						// page1 is 1 and page2 is 2; 0.3*200=60, 1060/540 gives 1, which equals
						// page1, so page 2 plus the earlier chapters is stored.
						if (numCount > 1) {
							int selectedPosition;
							double indexPercent;
							//处理下标产生以下计算方式
							zhGlobalIndex += index;
							indexPercent = zhGlobalIndex/(double)(paragraph.length());
							selectedPosition = (int) (height*indexPercent);
							if ((int) ((selectedPosition+startPos)/(screenHeight*0.9)) == page1) {
								pageNums.add(page1+1+totalPage);
							} else {
								pageNums.add(page2+1+totalPage);
							}
						} else {
							int selectedPosition;
							double indexPercent;
							indexPercent = (double) index/paragraph.length();
							selectedPosition = (int) (height*indexPercent);
							if ((int) ((selectedPosition+startPos)/(screenHeight*0.9)) == page1) {
								pageNums.add(page1+1+totalPage);
							} else {
								pageNums.add(page2+1+totalPage);
							}
						}
					}
				} else {
					if (page1 == page2) {
						pageNums.add(page1+1);
					} else {
						if (numCount > 1) {
							int selectedPosition;
							double indexPercent;
							//处理下标产生以下计算方式
							zhGlobalIndex += index;
							indexPercent = zhGlobalIndex/(double)(paragraph.length());
							selectedPosition = (int) (height*indexPercent);
							if ((int) ((selectedPosition+startPos)/(screenHeight*0.9)) == page1) {
								pageNums.add(page1+1);
							} else {
								pageNums.add(page2+1);
							}
						} else {
							int selectedPosition;
							double indexPercent;
							indexPercent = (double) index/paragraph.length();
							selectedPosition = (int) (height*indexPercent);
							if ((int) ((selectedPosition+startPos)/(screenHeight*0.9)) == page1) {
								pageNums.add(page1+1);
							} else {
								pageNums.add(page2+1);
							}
						}
					}
				}
			} else if (readType == 0) {
				// English snippet half-width by pixel width: 9 up to 320, 11 up to 480, 13 up to
				// 640, 14 above.
				if (width <= 320) {
					enTextNum = 9;
				} else if (width > 320 && width <= 480) {
					enTextNum = 11;
				} else if (width > 480 && width <= 640) {
					enTextNum = 13;
				} else if (width > 640) {
					enTextNum = 14;
				}
				if (index - enTextNum >= 0) {
					starts.add(enTextNum);
					if (index + enTextNum >= paragraph.length() -1) {
						resultStrings.add(paragraph.substring(index - enTextNum,paragraph.length()));
					} else {
						resultStrings.add(paragraph.substring(index - enTextNum,index + enTextNum));
					}
				} else {
					starts.add(index);
					if (2 * enTextNum >= paragraph.length() -1) {
						resultStrings.add(paragraph.substring(0,paragraph.length()));
					} else {
						resultStrings.add(paragraph.substring(0,2 * enTextNum));
					}
				}
				// Same page estimate as the Chinese branch, using the English positions and
				// chapter page counts.
				int startPos = enPositions.get(chapterId).getStartPosition()[paragraphId];
				int height = enPositions.get(chapterId).getHeight()[paragraphId];
				paragraphIds.add(paragraphId);
				int endPos = startPos + height;
				int page1 = (int) (startPos/(screenHeight*0.9));
				int page2 = (int) (endPos/(screenHeight*0.9));
				if (chapterId != 0) {
					int totalPage = 0;
					for (int i = 0; i < chapterId; i++) {
						totalPage += enTotalPages.get(i);
					}
					if (page1 == page2) {
						pageNums.add(page1+1+totalPage);
					} else {
						if (numCount > 1) {
							//处理下标产生以下计算方式
							double indexPercent = (enGlobalIndex+index)/(double)(paragraph.length());
							int selectedPosition = (int) (height*indexPercent);
							if ((int) ((selectedPosition+startPos)/(screenHeight*0.9)) == page1) {
								pageNums.add(page1+1+totalPage);
							} else {
								pageNums.add(page2+1+totalPage);
							}
						} else {
							double indexPercent = (double) index/paragraph.length();
							int selectedPosition = (int) (height*indexPercent);
							if ((int) ((selectedPosition+startPos)/(screenHeight*0.9)) == page1) {
								pageNums.add(page1+totalPage+1);
							}
							else {
								pageNums.add(page2+totalPage+1);
							}
						}
					}
				} else {
					if (page1 == page2) {
						pageNums.add(page1+1);
					} else {
						if (numCount > 1) {
							//处理下标产生以下计算方式
							double indexPercent = (enGlobalIndex+index)/(double)(paragraph.length());
							int selectedPosition = (int) (height*indexPercent);
							if ((int) ((selectedPosition+startPos)/(screenHeight*0.9)) == page1) {
								pageNums.add(page1+1);
							} else {
								pageNums.add(page2+1);
							}
						} else {
							double indexPercent = (double) index/paragraph.length();
							int selectedPosition = (int) (height*indexPercent);
							if ((int) ((selectedPosition+startPos)/(screenHeight*0.9)) == page1) {
								pageNums.add(page1+1);
							}
							else {
								pageNums.add(page2+1);
							}
						}
					}
				}
			}
			// Continues one character past this match. Because this call already found a match,
			// the result is then set to true whatever the recursive call returned.
			b=isContains(paragraph,chapterId,paragraphId,index+1);
			b = true;//包含
		} 
	    return b;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back returns the current book under RESULT_CANCELED, so the caller receives a result
		// intent instead of an empty cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			Book book = appContext.getBookInfo().getBook();
			intent.putExtra("book", book);
			setResult(RESULT_CANCELED,intent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	
	/**
	 * 根据全书页码得到在所在章节内的页码
	 */
	private int getRealPage(int chapterid,int position) {
		int realpage = 0;
		if (readType == 0) {
			List<BookChapter> chapters = appContext.getBookInfo().getEnChaptersList();
			for (int i = 0; i < chapters.size(); i++) {
				if (chapterid>=chapters.get(i).getChapterId()){
					if (chapterid == chapters.get(i).getChapterId()) {
						if (i != 0) {
							realpage = enTotalPages.get(i-1);
							realpage = pageNums.get(position)-realpage;
							break;
						} else{
							realpage = pageNums.get(position);
							break;
						}
					}
				} else{
					continue;
				}
			}
		} else {
			List<BookChapter> chapters = appContext.getBookInfo().getZhChaptersList();
			for (int i = 0; i < chapters.size(); i++) {
				if (chapterid>=chapters.get(i).getChapterId()){
					if (chapterid == chapters.get(i).getChapterId()) {
						if (i != 0) {
							realpage = zhTotalPages.get(i-1);
							realpage = pageNums.get(position)-realpage;
							break;
						}else{
							realpage = pageNums.get(position);
							break;
						}
					}
				}else{
					continue;
				}
			}
		}
		return realpage;
	}
	/**
	 * 隐藏软件键盘
	 */
	private void dealwithHiddenInputKeyBoard() {
		// Hiding needs a window token, so nothing happens when no view has focus; HIDE_NOT_ALWAYS
		// leaves a keyboard that was shown with SHOW_FORCED open.
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();
		if (view != null) {
			inputManager.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 搜索结果条目监听
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Row positions match this list because every occurrence added one entry to it and to the
		// adapter's lists in the same order.
		SearchItemInfo item = searchitemlist.get(position);
		paraIndex = item.getParagraphId();
		int chapterId = item.getChapterId();
		String paragraph = null;
		int index = item.getStartOffset();
		
		// Looks up the paragraph by the 1-based chapterId and the stored paragraph index; only the
		// loop pair that matches assigns it.
		for (int i = 0; i < contentStrings.length; i++) {
			if(i==chapterId-1){
				String[] paragraphStrings = contentStrings[i];
				for (int j = 0; j < paragraphStrings.length; j++) {
					if(j==paraIndex){
						paragraph = paragraphStrings[j];
					}
				}
			}
		}
		
		// Computes the page within the chapter only, unlike the book-wide pageNums, with the same
		// 0.9 screen-height page split.
		if (readType == 1) {
			int startPos = zhPositions.get(chapterId-1).getStartPosition()[this.paraIndex];
			int height = zhPositions.get(chapterId-1).getHeight()[this.paraIndex];
			int endPos = startPos + height;
			int page1 = (int) (startPos/(screenHeight*0.9));
			int page2 = (int) (endPos/(screenHeight*0.9));
			if (page1 == page2) {
				pageNum =page1+1;
			} else {
				double indexPercent = (double) index/paragraph.length();
				int selectedPosition = (int) (height*indexPercent);
				if ((int) ((selectedPosition+startPos)/(screenHeight*0.9)) == page1) {
					pageNum = page1+1;
				}
				else {
					// Uses the page holding the estimated match point rather than page2.
					pageNum =(int) ((selectedPosition+startPos)/(screenHeight*0.9))+1;
				}
			}
		} else if (readType == 0) {
			int startPos = enPositions.get(chapterId-1).getStartPosition()[this.paraIndex];
			int height = enPositions.get(chapterId-1).getHeight()[this.paraIndex];
			int endPos = startPos + height;
			int page1 = (int) (startPos/(screenHeight*0.9));
			int page2 = (int) (endPos/(screenHeight*0.9));
			if (page1 == page2) {
				pageNum = page1+1;
			} else {
				double indexPercent = (double) index/paragraph.length();
				int selectedPosition = (int) (height*indexPercent);
				if ((int) ((selectedPosition+startPos)/(screenHeight*0.9)) == page1) {
					pageNum = page1+1;
				}
				else {
					pageNum = (int) ((selectedPosition+startPos)/(screenHeight*0.9))+1;
				}
			}
		}
		//设置章节号
		if (chapterId>0) {
			chapterId = chapterId-1;
		}
		// An "activity" caller gets RESULT_OK with flag 2, the 0-based chapterId, the book and the
		// in-chapter page. When this activity is embedded, the result goes to its parent.
		if ("activity".equals(fromflag)) {
			Intent intent = new Intent();
			Book book = appContext.getBookInfo().getBook();
			intent.putExtra("flag", 2);
			intent.putExtra("chapterId", chapterId);
			intent.putExtra("book", book);
			intent.putExtra("page", pageNum);
			if (getParent() == null) {
				setResult(Activity.RESULT_OK, intent);
			} else {
				getParent().setResult(Activity.RESULT_OK, intent);
				
			}
			finish();
		} else if ("view".equals(fromflag)) {
			item.setChapterId(chapterId);
			item.setFlag(2);
			item.setPage(pageNum);
			Intent intent = new Intent();
			intent.putExtra("searchitem", item);
			setResult(RESULT_CANCELED,intent);
			finish();
		}
	}
	
}
