/*
 * Tests the 特价 (special price) tab: a first page of 18 books with struck-through old prices,
 * paging to 30 with a footer tap, and opening a book's detail. It also checks that showing the tab
 * again before its list arrives adds the list only once.
 */
package com.velrerex.reader.fragments;

import static com.velrerex.reader.StoreTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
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

@RunWith(RobolectricTestRunner.class)
public class PriceJobTest {

	@Test
	public void discountedAndFreeBooksPageToTheEnd() throws Exception {
		bigCatalogue();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap(m.getWindow().getDecorView(), "特价");
		View tab = m.findViewById(R.id.price_layout_parent), footer = m.findViewById(R.id.loadmorelayout);
		waitFor(() -> text(tab, "茶馆里的猫") != null);
		GridView grid = (GridView) ((android.view.ViewGroup) tab).getChildAt(0);
		assertEquals(18, grid.getAdapter().getCount());
		// The old price ￥8.0 is drawn with the strike-through paint flag.
		assertTrue((text(tab, "￥8.0").getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertNotNull(text(tab, "￥4.0"));
		assertNotNull(text(tab, "免费"));
		assertNotNull(text(tab, "￥15.0"));
		// 小王子 is not on this tab's list.
		assertNull(text(tab, "小王子"));
		footer.performClick();
		waitFor(() -> grid.getAdapter().getCount() == 30 && text(footer, "已加载全部") != null);
		tap(tab, "山那边");
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(BookDetailActivity2.class.getName(), i.getComponent().getClassName());
		Book b = (Book) i.getSerializableExtra("book");
		// The detail intent carries id 58 but no title in its Book.
		assertEquals(58, b.getBookId());
		assertNull(b.getTitle());
	}

	@Test
	public void tabShownAgainBeforeItsListArrivesShowsTheListOnce() throws Exception {
		BookServer.start();
		Socket hold = holdServer();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Shows the price tab, switches to 推荐 and comes back, all before the held response is
		// released.
		for (String tab : new String[] { "特价", "推荐", "特价" })
			tap(m.getWindow().getDecorView(), tab);
		release(hold);
		settle();
		android.view.ViewGroup list = (android.view.ViewGroup) m.findViewById(R.id.price_layout_parent);
		assertNotNull(text(list, "茶馆里的猫"));
		// A single child means the list was added once even though the tab was shown twice.
		assertEquals(1, list.getChildCount());
	}
}
