/*
 * Runs the app's main screen: a title bar over either a three-tab ViewPager or a container that
 * holds the bookshelf, personal and search fragments, switched by bottom radio buttons and a
 * search icon. Each switch hides the current fragment (controlMenuB), updates indexPage and the
 * title bar (controlMenuE), then shows or adds the new fragment (repalaceFragment). That order
 * matters because the hide step reads indexPage before it is changed. The intent's "from" extra
 * can open a given page at startup and on every resume. A "bookId" extra opens that book's detail
 * screen after one second, and an update check runs when the network is available.
 */
package com.velrerex.reader.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.app.UpdateManager;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.fragments.BaseFragment;
import com.velrerex.reader.fragments.BookCityFragment;
import com.velrerex.reader.fragments.BookShelfFragment;
import com.velrerex.reader.fragments.CategoryFragment;
import com.velrerex.reader.fragments.PersonalFragment;
import com.velrerex.reader.fragments.PriceFragment;
import com.velrerex.reader.fragments.SearchFragment;
import com.velrerex.reader.ui.PagerSlidingTabStrip;
import com.velrerex.reader.utils.NetworkUtils;
import com.velrerex.reader.utils.UIHelper;

import java.util.List;

public class MainActivity extends BaseActivity {

	/**
	 * Index of the page now on screen, using the RECOMMEND to SEARCH constants below; controlMenuB
	 * hides the page it names, so it must still hold the old page when that runs.
	 */
	private int indexPage = 0;
	public int bottom_flag = 0;
	private ImageView default_back;
	private TextView title;
	private ImageView img_search;
	private LinearLayout bookcity_main_layout;
	private RelativeLayout fragment_container;
	private RadioGroup rg_tabss;
	// fragment管理器
	private FragmentManager fragmentManager;
	// fragment管理对象
	private FragmentTransaction beginTransaction;
	//书城全局变量
	private BookCityFragment bookcityFragment;
	private BookShelfFragment bookShelfFragment;
	private PersonalFragment personalFragment;
	private RadioButton radioRecommend;
	private RadioButton radioBookshelf;
	private RadioButton radioPersonal;
	private BtnClickListener btnClickListener;
	// tab page 全局变量
	private PriceFragment priceFragment;
	private CategoryFragment categoryFragment;
	private ViewPager pager;
	List<Fragment> list_f;
	private PagerSlidingTabStrip tabs;

	private DisplayMetrics dm;

	private RelativeLayout titleLayout;

	/**
	 * Set to null when the user returns to the recommend page, so the next search adds a new
	 * SearchFragment.
	 */
	private SearchFragment searchFragment;

	// 启动来源（intent的"from"），-1表示未指定
	private int restartMode = -1;

	/**
	 * These values are both indexes for indexPage and values of the "from" extra; REBACK is not
	 * matched by any switch in this class.
	 */
	private static final int RECOMMEND = 0;
	private static final int BOOKSHELF = 1;
	private static final int PERSONAL = 2;
	private static final int SEARCH = 3;
	private static final int REBACK = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		dm = getResources().getDisplayMetrics();

		// Read before initViews, because initViews may jump to the page that "from" names.
		restartMode = getIntent().getIntExtra("from", -1);
		initViews();
		viewAddListener();
		noNetwork();
		autoUpgrade();
	}

	// 初始化fragement
	private void initViews() {


		dm = getResources().getDisplayMetrics();

		titleLayout = (RelativeLayout) findViewById(R.id.fm_title);
		titleLayout.setBackgroundColor(getResources().getColor(
				R.color.title_bg));
		pager = (ViewPager) findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		rg_tabss = (RadioGroup)findViewById(R.id.rg_tabss);
		bookcity_main_layout = (LinearLayout) findViewById(R.id.bookcity_main_layout);
		fragment_container = (RelativeLayout) findViewById(R.id.fragment_container);
		radioRecommend = (RadioButton) findViewById(R.id.radio_recommend);
		radioBookshelf = (RadioButton) findViewById(R.id.radio_bookshelf);
		radioPersonal = (RadioButton) findViewById(R.id.radio_personal);
		title = (TextView) findViewById(R.id.title_content);
		default_back = (ImageView) findViewById(R.id.default_back);
		TextPaint tp = title.getPaint();
		tp.setFakeBoldText(true);
		img_search = (ImageView) findViewById(R.id.someview);
		img_search.setImageResource(R.drawable.search);
		img_search.setVisibility(View.VISIBLE);

		title.setText(getString(R.string.bookcity));
		radioRecommend.setChecked(true);
		radioBookshelf.setChecked(false);
		radioPersonal.setChecked(false);

		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		// With three pages, a limit of two keeps every page alive, whichever tab is showing.
		pager.setOffscreenPageLimit(2);
		tabs.setViewPager(pager);

		setTabsValue();

		fragmentManager = getSupportFragmentManager(); // 初始化fragment管理器
		beginTransaction = fragmentManager.beginTransaction(); // 获得一个fragment管理事务
		// -1 means no "from" extra, so the activity stays on the recommend page set up above.
		if (restartMode != -1) {
			goToDesignatedFragment(restartMode);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// "from" is read again and applied on each resume, so coming back to this activity returns
		// to that page.
		restartMode=getIntent().getIntExtra("from", -1);
		goToDesignatedFragment(restartMode);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sizes are converted from dp/sp to pixels using the screen density; at density 2.0 the 1 dp
	 * underline is 2 px, while the 0 dp indicator height gives 0 px at any density.
	 */
	private void setTabsValue() {
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);
		// 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);
		// 设置Tab底部线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, dm));
		// 设置Tab Indicator的高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 0, dm));
		// 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, dm));
		// 设置Tab Indicator的颜色
		tabs.setIndicatorColor(Color.parseColor("#ee4d22"));

		tabs.setTabBackground(Color.TRANSPARENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		return true;
	}

	@Override
	protected void onRestart() {

		super.onRestart();
	}

	/**
	 * Static, so a pending "press again to exit" state is shared by every instance of this
	 * activity.
	 */
	private static boolean isExit=false;

	/**
	 * Receives the delayed message posted in onBackPressed and ends the two-second window for a
	 * second back press.
	 */
	private Handler exitHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			isExit=false;
		};
	};

	@Override
	public void onBackPressed() {

		// When started with "from" = 0, back returns result code 11 and closes at once. Otherwise
		// the first press only warns and arms isExit, and a second press within 2000 ms finishes.
		if(!isExit){
			if (restartMode == RECOMMEND) {
				setResult(11);
				this.finish();

			} else {
				isExit=true;
				UIHelper.showFriendlyMsg(this, "再按一次退出应用程序!");
				exitHandler.sendEmptyMessageDelayed(0,2000);
			}
		}else{
			this.finish();
			super.onBackPressed();
		}
	}

	@Override
	public void recreate() {
		super.recreate();
	}

	/**
	 * "from" = 0 opens the personal page with the tab bar hidden and the back arrow shown; "from"
	 * = 1 opens the bookshelf; any other value changes nothing.
	 */
	private void goToDesignatedFragment(int restartMode) {
		if (restartMode == RECOMMEND) {
			controlMenuB();
			indexPage = PERSONAL;
			controlMenuE();
			repalaceFragment();
			rg_tabss.setVisibility(View.INVISIBLE);
			default_back.setVisibility(View.VISIBLE);
		} else if (restartMode == BOOKSHELF) {
			controlMenuB();
			indexPage = BOOKSHELF;
			controlMenuE();
			repalaceFragment();
		}
	}

	/**
	 * Without a network, startup goes straight to the bookshelf page and checks its radio button.
	 */
	private void noNetwork() {
		if (!NetworkUtils.isNetworkAvailable(MainActivity.this)) {
			controlMenuB();
			indexPage = BOOKSHELF;
			controlMenuE();
			repalaceFragment();
			radioBookshelf.setChecked(true);
		}
	}

	protected void viewAddListener() {
		btnClickListener = new BtnClickListener();
		radioRecommend.setOnClickListener(btnClickListener);
		radioBookshelf.setOnClickListener(btnClickListener);
		radioPersonal.setOnClickListener(btnClickListener);
		img_search.setOnClickListener(btnClickListener);
		default_back.setOnClickListener(btnClickListener);
	}

	// 控制菜单：隐藏当前页面
	private void controlMenuB() {
		// Starts a new transaction each time; it commits only when the current page's fragment
		// exists, so it leaves nothing open for the next step.
		fragmentManager = getSupportFragmentManager(); // 初始化fragment管理器
		beginTransaction = fragmentManager.beginTransaction(); // 获得一个fragment管理事务
		// Re-enables the radio button of the page being left.
		switch (indexPage) {
		// 如果是第一个就是书城
		case RECOMMEND:
			radioRecommend.setEnabled(true);
			if (bookcityFragment != null) {
				beginTransaction.hide(bookcityFragment);
				beginTransaction.commit();
			}
			break;
		case BOOKSHELF:
			radioBookshelf.setEnabled(true);
			if (bookShelfFragment != null) {
				beginTransaction.hide(bookShelfFragment);
				beginTransaction.commit();
			}
			break;
		case PERSONAL:
			radioPersonal.setEnabled(true);
			if (personalFragment != null) {
				beginTransaction.hide(personalFragment);
				beginTransaction.commit();
			}
			break;
		case SEARCH:
			if (searchFragment != null) {
				beginTransaction.hide(searchFragment);
				beginTransaction.commit();
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Sets the title text, search icon, back arrow and title background for the page that
	 * indexPage now names.
	 */
	private void controlMenuE() {
		switch (indexPage) {
		case RECOMMEND:
			title.setText(getString(R.string.bookcity));
			default_back.setVisibility(View.INVISIBLE);
			img_search.setVisibility(View.VISIBLE);
			bookcity_main_layout.setVisibility(View.VISIBLE);
			titleLayout.setBackgroundColor(getResources().getColor(
					R.color.title_bg));
			break;
		case BOOKSHELF:
			title.setText(getString(R.string.bookcity_bookshelf));
			img_search.setVisibility(View.INVISIBLE);

			titleLayout.setBackgroundResource(R.drawable.ic_title_bg);
			break;
		case PERSONAL:
			title.setText(getString(R.string.personal));
			img_search.setVisibility(View.INVISIBLE);
			titleLayout.setBackgroundResource(R.drawable.ic_title_bg);
			break;
		case SEARCH:
			title.setText("");
			img_search.setVisibility(View.INVISIBLE);
			default_back.setImageResource(R.drawable.btn_back);
			default_back.setVisibility(View.VISIBLE);
			titleLayout.setBackgroundResource(R.drawable.ic_title_bg);
			break;

		default:
			break;
		}
	}

	// 选中之后替代掉之前的fragment

	private void repalaceFragment() {
		// Starts its own transaction and commits it at the end, whatever the branch.
		fragmentManager = getSupportFragmentManager(); // 初始化fragment管理器
		beginTransaction = fragmentManager.beginTransaction(); // 获得一个fragment管理事务

		switch (indexPage) {
		case RECOMMEND:
			// bookcityFragment is created by the pager adapter, not here, so this branch can only
			// show it; when it is null the pager is rebuilt, and only if pager itself is null.
			if (bookcityFragment != null) {
				beginTransaction.show(bookcityFragment);
			} else {
				if (pager == null) {

					pager = (ViewPager) findViewById(R.id.pager);
					tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
					pager.setAdapter(new MyPagerAdapter(
							getSupportFragmentManager()));
					pager.setOffscreenPageLimit(2);
					pager.invalidate();
					tabs.setViewPager(pager);
					setTabsValue();
				}
			}
			if (searchFragment != null) {
				searchFragment = null;
			}
			break;
		case BOOKSHELF:
			// Bookshelf, personal and search fragments are created once on first visit, added to
			// fragment_container, and shown again later.
			if (bookShelfFragment != null) {

				beginTransaction.show(bookShelfFragment);
			} else {
				bookShelfFragment = new BookShelfFragment();
				beginTransaction.add(R.id.fragment_container, bookShelfFragment);
			}
			break;
		case PERSONAL:
			if (personalFragment != null) {
				beginTransaction.show(personalFragment);
			} else {
				personalFragment = new PersonalFragment();
				beginTransaction.add(R.id.fragment_container, personalFragment);
			}

			break;
		case SEARCH:
			// A search fragment that exists but is not hidden is replaced by a newly added one.
			if (searchFragment != null && searchFragment.isHidden()) {
				beginTransaction.show(searchFragment);
			} else {
				searchFragment = new SearchFragment();
				beginTransaction.add(R.id.fragment_container, searchFragment);
			}

			break;

		default:
			break;
		}
		beginTransaction.commit();
	}
	
	private void autoUpgrade() {
		// A bookId of 0, the default when the extra is absent, means no book should be opened.
		final long bookId = getIntent().getLongExtra("bookId", 0);
		if (bookId != 0) {
			// 延迟一秒打开书籍详情
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Only the id is set on the Book passed to the detail screen.
					Intent intent = new Intent(context, BookDetailActivity2.class);
					Book book = new Book();
					book.setBookId(bookId);
					intent.putExtra("book", book);
					startActivity(intent);
				}
			}, 1000);
		}
		// The update check is skipped with no network.
		if(UIHelper.isNetAvailable(this)){
			UpdateManager updateManager = UpdateManager.getUpdateManager();
			// 检查软件更新
			updateManager.checkAppUpdate(this, true, appContext.getDeviceToken(), false);
		}
		
	}

	private class BtnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.radio_recommend:
				// Each branch hides first and then changes indexPage; swapping these steps would
				// hide the new page instead of the old one.
				controlMenuB();
				indexPage = RECOMMEND;
				controlMenuE();
				repalaceFragment();
				break;
			case R.id.radio_bookshelf:
				controlMenuB();
				indexPage = BOOKSHELF;
				controlMenuE();
				repalaceFragment();

				break;
			case R.id.radio_personal:
				controlMenuB();
				indexPage = PERSONAL;
				controlMenuE();
				repalaceFragment();
				break;
			case R.id.default_back:
				// When "from" was 0, the back arrow closes the activity with result code 11.
				// Otherwise it returns to the recommend page and unlocks the radio buttons.
				if (restartMode == RECOMMEND) {
					default_back.setVisibility(View.INVISIBLE);
					setResult(11);
					MainActivity.this.finish();

				} else {
					controlMenuB();
					indexPage = RECOMMEND;

					controlMenuE();
					repalaceFragment();
					radioRecommend.setChecked(true);
					radioRecommend.setClickable(true);
					radioBookshelf.setClickable(true);
					radioPersonal.setClickable(true);
				}
				break;
			// Opening search checks the recommend button and makes all three radio buttons
			// unclickable until the back arrow restores them.
			case R.id.someview:
				controlMenuB();
				indexPage = SEARCH;
				controlMenuE();
				repalaceFragment();
				radioRecommend.setChecked(true);
				radioRecommend.setClickable(false);
				radioBookshelf.setClickable(false);
				radioPersonal.setClickable(false);
				break;

			}
		}

	}

	// ViewPager适配器
	public class MyPagerAdapter extends
			FragmentPagerAdapter implements
			PagerSlidingTabStrip.IconPagerAdapter {
		/**
		 * The number of titles sets getCount, and so the pager has three pages.
		 */
		private final String[] titles = { "推荐", "特价", "分类" };


		protected final int[] ICONS = {
				R.drawable.tab_recommend,
				R.drawable.tab_price,
				R.drawable.tab_category
		};
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Fragments are kept in the activity's fields, so controlMenuB and repalaceFragment
			// act on the same bookcityFragment the pager shows. Positions other than 0 to 2 return
			// null, but getCount never allows them.
			BaseFragment frag = null;
			switch (position) {
			case 0:
				if (bookcityFragment == null) {
					bookcityFragment = new BookCityFragment();
				}
				frag = bookcityFragment;
				break;
			case 1:
				if (priceFragment == null) {
					priceFragment = new PriceFragment();
				}
				frag = priceFragment;
				break;
			case 2:
				if (categoryFragment == null) {
					categoryFragment = new CategoryFragment();
				}
				frag = categoryFragment;
				break;
			default:
				break;
			}
			return frag;

		}
		@Override
		public int getIconResId(int index) {
			// The modulo wraps the index into the icon array; for example, index 4 gives 4 % 3 =
			// 1, the price icon.
			return ICONS[index % ICONS.length];
		}
	}

}
