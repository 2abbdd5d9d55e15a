/*
 * Robolectric tests of the book detail screen, run against BookServer. detail() opens
 * BookDetailActivity2 for a Book that carries only an id. Each test then waits, using the
 * StoreTestSupport helpers, for the screen to fill in before it checks the texts, the reviews and
 * the buttons.
 */
package com.velrerex.reader.activities;

import static com.velrerex.reader.StoreTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.Book;
import com.velrerex.server.BookServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookDetailJobTest {

	static BookDetailActivity2 detail(long id) {
		Book b = new Book();
		b.setBookId(id);
		return Robolectric.buildActivity(BookDetailActivity2.class, new Intent().putExtra("book", b)).setup().get();
	}

	@Test
	public void bookLoadedByIdWithItsReviews() throws Exception {
		bigCatalogue();
		BookDetailActivity2 d = detail(55);
		View s = d.getWindow().getDecorView();
		// The title and the empty-review text are both awaited before any assertion, since the
		// fixed texts checked below come from the same load.
		waitFor(() -> text(s, "茶馆里的猫") != null && text(s, "暂无书评") != null);
		for (String t : new String[] { "The Teahouse Cat", "陈小雨", "中英双语", "老茶馆里一只爱听故事的猫。\nA cat in an old teahouse who loves to listen to stories.",
				"试读", "下载", "购买 ￥4.0 (原价￥8.0)" })
			assertNotNull(t, text(s, t));

		BookDetailActivity2 d53 = detail(53);
		ViewGroup reviews = (ViewGroup) d53.findViewById(R.id.layout_bookreview);
		// Book 53 first shows 10 review rows. Tapping the more-reviews link raises the count to 12
		// and removes the link from the screen.
		waitFor(() -> reviews.getChildCount() == 10);
		assertNotNull(text(reviews, "温柔的故事"));
		assertNotNull(text(reviews, "书虫"));
		assertNotNull(text(d53.getWindow().getDecorView(), "免费获取"));
		tap(d53.getWindow().getDecorView(), "查看更多书评");
		waitFor(() -> reviews.getChildCount() == 12);
		assertNull(text(d53.getWindow().getDecorView(), "查看更多书评"));
	}

	@Test
	public void withdrawnBookAndFailedRequestSaySo() throws Exception {
		BookServer.start();
		BookDetailActivity2 d = detail(99);
		waitFor(() -> "该书已下架".equals(toast()));
		View s = d.getWindow().getDecorView();
		assertNotNull(text(s, "该书已下架"));
		assertEquals(View.GONE, d.findViewById(R.id.btn_detail_buybook).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.btn_detail_free_buy).getVisibility());
		// With the server stopped, opening book 54 must end in the network-error toast. The server
		// is started again afterwards so that it is running for whatever test comes next.
		BookServer.stop();
		detail(54);
		waitFor(() -> "网络异常，请检查网络后重试".equals(toast()));
		BookServer.start();
	}
}
