/*
 * Tests the store search screen. An empty query is refused, a query fills the result list, and
 * more results load when the list is dragged to its end. A row opens its book, and an unmatched
 * query leaves only the footer.
 */
package com.velrerex.reader.activities;

import static com.velrerex.reader.StoreTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookSearchJobTest {

	/** a slow drag upwards, the finger held still before it lifts */
	private static void dragUp(View v) {
		long t = SystemClock.uptimeMillis();
		// Each row is {action, y, time offset}. x stays at 100 while y goes from 400 to 50 over
		// 200 ms; the finger then rests at 50 for a second before ACTION_UP at 1300 ms.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 400, 0 }, { MotionEvent.ACTION_MOVE, 300, 100 }, { MotionEvent.ACTION_MOVE, 50, 200 },
				{ MotionEvent.ACTION_MOVE, 50, 1200 }, { MotionEvent.ACTION_UP, 50, 1300 } };
		for (int[] m : moves)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + m[2], m[0], 100, m[1], 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void searchListLoadsMoreAtItsEnd() throws Exception {
		bigCatalogue();
		BookSearchActivity a = Robolectric.buildActivity(BookSearchActivity.class, new Intent()).setup().get();
		EditText key = (EditText) a.findViewById(R.id.et_content);
		View go = a.findViewById(R.id.btn_search);
		ListView list = (ListView) a.findViewById(R.id.lv_search_result);
		go.performClick();
		assertEquals("搜索内容为空，请您重新输入！", toast());
		key.setText("小");
		go.performClick();
		waitFor(() -> list.getAdapter() != null && list.getCount() == 19);
		// Drags at most 30 times, until the last position, the footer, is visible. getCount()
		// includes the footer, so the counts of 19 and 21 include it too.
		for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++)
			dragUp(list);
		waitFor(() -> list.getCount() == 21);
		dragUp(list);
		dragUp(list);
		assertNotNull(text(list, "已加载全部"));
		tap(list, "The Teahouse Cat");
		assertEquals(55, ((Book) shadowOf(a).getNextStartedActivity().getSerializableExtra("book")).getBookId());
		key.setText("xyz");
		go.performClick();
		waitFor(() -> text(a.getWindow().getDecorView(), "没有找到相关书籍") != null);
		assertEquals(1, list.getCount()); // the footer alone
	}
}
