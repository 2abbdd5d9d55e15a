/*
 * Hosts three screens for one book, a contents list, bookmarks and notes, as activities embedded
 * in a TabHost through a LocalActivityManager. onCreate reads the book extras and builds the tab
 * intents, then init adds the tabs and links the radio group to them. Each lifecycle callback is
 * forwarded to the manager so the embedded activities resume, pause and are destroyed together
 * with this one.
 */
package com.velrerex.reader.activities;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.Book;

public class Menu_chapter_mark extends BaseActivity {


	private long bookId=0;//用于查标注
	private Book book;
	private int languageType = 0;
	private TabHost tabHost;
	private Intent contentIntent,markIntent;
	private static final String TAG = "MENU_CHAPTER_MARK";
	private LocalActivityManager mLocalActivityManager;
	private RadioGroup group;
	private ImageView btn_back;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chapter_bookmark);
		btn_back= (ImageView) findViewById(R.id.default_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When this activity is embedded in another, the result is set on the parent,
				// which receives it.
				if (Menu_chapter_mark.this.getParent() == null) {
					Menu_chapter_mark.this.setResult(RESULT_OK, null);
				} else {
					Menu_chapter_mark.this.getParent().setResult(RESULT_OK, null);
				}
				Menu_chapter_mark.this.finish();
			}
		});
		Intent intent = this.getIntent();
		bookId = intent.getLongExtra("bookId", 0);
		book = (Book) intent.getSerializableExtra("book");
		languageType = getIntent().getIntExtra("curReadBookType", 0);
		tabHost = (TabHost)findViewById(R.id.tabhost);
		Log.e(TAG, "oncreate");
		// The manager must get dispatchCreate before the TabHost is set up with it, and setup with
		// the manager is needed for tabs whose content is an Intent.
		mLocalActivityManager = new LocalActivityManager(this, false); // 创建内嵌子Activity的管理类
		mLocalActivityManager.dispatchCreate(savedInstanceState);
		tabHost.setup(); //初始化
		tabHost.setup(mLocalActivityManager); //使用内嵌Activity作为页面内容
		// The bookmark tab is given the book id, and the contents tab the whole Book; each gets
		// languageType under a different key.
		markIntent = new Intent(Menu_chapter_mark.this, BookmarkActivity.class);
		markIntent.putExtra("bookId", this.bookId);
		markIntent.putExtra("languageType", languageType);
		contentIntent = new Intent(Menu_chapter_mark.this, ContentActivity.class);
		contentIntent.putExtra("book", this.book);
		contentIntent.putExtra("curReadBookType", languageType);
		init();
	}

	private void init(){
		tabHost.getTabWidget();
		group=(RadioGroup)findViewById(R.id.menu_main_radio);
		// The first tab added, the contents list, is the one shown at first.
		tabHost.addTab(tabHost.newTabSpec("tabhome").setIndicator("tabhome").setContent(contentIntent));
		tabHost.addTab(tabHost.newTabSpec("tabmid").setIndicator("tabmid").setContent(markIntent));
		tabHost.addTab(tabHost.newTabSpec("tabthird").setIndicator("tabthird").setContent(new Intent(Menu_chapter_mark.this,ShowNoteActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("tabtouch").setIndicator("tabtouch").setContent(new Intent(Menu_chapter_mark.this,ContentActivity.class)));
		// Radio buttons switch tabs by tag; no button in this switch selects "tabtouch".
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_mark:
					tabHost.setCurrentTabByTag("tabmid");
					break;
				case R.id.radio_chapter:
					tabHost.setCurrentTabByTag("tabhome");
					break;
				case R.id.radio_note:
					tabHost.setCurrentTabByTag("tabthird");
					break;

				default:
					break;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLocalActivityManager.dispatchResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing tells the manager whether the embedded activities are pausing for good.
		mLocalActivityManager.dispatchPause(isFinishing());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mLocalActivityManager.dispatchDestroy(isFinishing());
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result for request code 0 is passed back to this activity's caller together
		// with its data.
		if(requestCode==0){
			switch (resultCode) {
			case RESULT_CANCELED:
				setResult(RESULT_CANCELED, data);
			default:
				break;
			}
		}
	}

}
