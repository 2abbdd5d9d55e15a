/*
 * Exercises the category tab and CategoryActivity2 under Robolectric after bigCatalogue(), using
 * StoreTestSupport's tap, text, follow, waitFor, toast and server-holding helpers. The first test
 * walks from the category tree into one category's books, pages through them, searches inside the
 * category and opens a book. The second checks that leaving and returning while the categories are
 * still loading leaves no dialog showing.
 */
package com.velrerex.reader.fragments;

import static com.velrerex.reader.StoreTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.umeng.analytics.MobclickAgent;
import com.velrerex.reader.R;
import com.velrerex.reader.activities.BookDetailActivity2;
import com.velrerex.reader.activities.CategoryActivity2;
import com.velrerex.reader.activities.MainActivity;
import com.velrerex.reader.bean.Book;
import com.velrerex.server.BookServer;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CategoryJobTest {

	/**
	 * Opens the in-category search popup from someview, fills in the key and presses search. The
	 * popup is taken as the latest one shown and must be visible.
	 */
	private static void search(CategoryActivity2 c, String key) {
		c.findViewById(R.id.someview).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		((EditText) pop.getContentView().findViewById(R.id.et_content)).setText(key);
		pop.getContentView().findViewById(R.id.btn_search).performClick();
	}

	@Test
	public void catalogueTreeToItsBooksAndSearchInside() throws Exception {
		bigCatalogue();
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		tap(m.getWindow().getDecorView(), "分类");
		View tree = m.findViewById(R.id.fragment_lv_category);
		waitFor(() -> text(tree, "散文") != null);
		assertNotNull(text(tree, "文学"));
		// 小说 and 童话 share one parent view in the tree.
		assertSame(text(tree, "小说").getParent(), text(tree, "童话").getParent());
		tap(tree, "散文");
		CategoryActivity2 c = follow(m, CategoryActivity2.class);
		View screen = c.getWindow().getDecorView(), footer = c.findViewById(R.id.layout_loadmore_layout);
		assertNotNull(text(screen, "散文"));
		// Opening 散文 records a MobclickAgent event named after that category.
		assertTrue(MobclickAgent.events.contains("android_event_catagory{catagory=散文}"));
		GridView grid = (GridView) c.findViewById(R.id.gv_sub_categoty);
		// The first page holds 18 books and no 已加载全部 (all loaded) label. One footer tap raises the
		// count to 20 and brings up the label, so 20 is the whole category.
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 18);
		assertNull(text(footer, "已加载全部"));
		footer.performClick();
		waitFor(() -> grid.getAdapter().getCount() == 20 && text(footer, "已加载全部") != null);

		// Searching cat gives 10 results that fit on one page. Searching e gives 18 and needs
		// another footer tap to reach 20.
		search(c, "cat");
		waitFor(() -> grid.getAdapter().getCount() == 10 && text(footer, "已加载全部") != null);
		assertNull(text(screen, "雨中的城市"));
		search(c, "e");
		waitFor(() -> grid.getAdapter().getCount() == 18 && text(footer, "已加载全部") == null);
		footer.performClick();
		waitFor(() -> grid.getAdapter().getCount() == 20 && text(footer, "已加载全部") != null);
		tap(screen, "茶馆里的猫");
		Intent i = shadowOf(c).getNextStartedActivity();
		assertEquals(BookDetailActivity2.class.getName(), i.getComponent().getClassName());
		assertEquals("茶馆里的猫", ((Book) i.getSerializableExtra("book")).getTitle());
		// An empty key produces the toast 搜索内容不能为空 (search cannot be empty).
		search(c, "");
		assertEquals("搜索内容不能为空", toast());
		search(c, "xyz");
		waitFor(() -> text(screen, "没有找到相关书籍") != null);

		// The 诗歌 category has no books, which is reported as a toast.
		tap(tree, "诗歌");
		follow(m, CategoryActivity2.class);
		waitFor(() -> "当前分类还没有书籍!".equals(toast()));
	}

	@Test
	public void steppingAwayAndBackWhileTheCategoriesLoadLeavesNoLoadingDialog() throws Exception {
		BookServer.start();
		Socket hold = holdServer();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The pause, stop, restart and resume all run between holdServer and release, while the
		// category list is still being fetched. Afterwards the tree must still fill and no shown
		// dialog may remain showing.
		c.pause().stop().restart().resume();
		release(hold);
		settle();
		assertNotNull(text(c.get().findViewById(R.id.fragment_lv_category), "散文"));
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
	}
}
