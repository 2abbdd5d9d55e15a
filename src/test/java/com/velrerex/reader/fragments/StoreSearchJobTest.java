/*
 * Tests the store search page opened from the title bar's someview. It covers the empty-key toast,
 * an 18-result first page that pages to 20, opening a result and the empty-result message. It also
 * checks that destroying the activity while a search is still pending does not crash.
 */
package com.velrerex.reader.fragments;

import static com.velrerex.reader.StoreTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.velrerex.reader.R;
import com.velrerex.reader.activities.BookDetailActivity2;
import com.velrerex.reader.activities.MainActivity;
import com.velrerex.reader.bean.Book;
import com.velrerex.server.BookServer;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StoreSearchJobTest {

	@Test
	public void searchFromTheTitleBarPagesAndSaysWhenNothingMatches() throws Exception {
		bigCatalogue();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.someview).performClick();
		View s = m.findViewById(R.id.fragment_container);
		// The search page is placed inside fragment_container, so its views are looked up there
		// once it appears.
		waitFor(() -> s.findViewById(R.id.edittext_bookname) != null);
		EditText key = (EditText) s.findViewById(R.id.edittext_bookname);
		View go = s.findViewById(R.id.button_booksearch), footer = s.findViewById(R.id.loadmorelayout);
		GridView grid = (GridView) s.findViewById(R.id.lv_search_result);
		go.performClick();
		// Searching with no key produces the toast 搜索内容为空，请您重新输入！.
		assertEquals("搜索内容为空，请您重新输入！", toast());
		key.setText("小");
		go.performClick();
		// 小 matches 陈小雨 but not 林海. There are 18 results on the first page and 20, with 已加载全部,
		// after one footer tap.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 18);
		assertNotNull(text(grid, "陈小雨"));
		assertNull(text(grid, "林海"));
		footer.performClick();
		waitFor(() -> grid.getAdapter().getCount() == 20 && text(footer, "已加载全部") != null);
		tap(grid, "小王子");
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(BookDetailActivity2.class.getName(), i.getComponent().getClassName());
		// Tapping 小王子 sends book id 53 to the detail screen.
		assertEquals(53, ((Book) i.getSerializableExtra("book")).getBookId());
		key.setText("xyz");
		go.performClick();
		// A key with no match shows the empty message and leaves the grid with 0 items.
		waitFor(() -> text(s, "没有找到相关书籍") != null);
		assertEquals(0, grid.getAdapter().getCount());
	}

	@Test
	public void leavingWhileASearchRunsDoesNotCrash() throws Exception {
		BookServer.start();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().findViewById(R.id.someview).performClick();
		View s = c.get().findViewById(R.id.fragment_container);
		waitFor(() -> s.findViewById(R.id.edittext_bookname) != null);
		// Waits before holdServer so earlier requests finish and only the search is held.
		settle();
		((EditText) s.findViewById(R.id.edittext_bookname)).setText("小");
		Socket hold = holdServer();
		s.findViewById(R.id.button_booksearch).performClick();
		// The activity is destroyed while the search is held, and releasing it afterwards must not
		// throw.
		c.pause().stop().destroy();
		release(hold);
		settle();
	}
}
