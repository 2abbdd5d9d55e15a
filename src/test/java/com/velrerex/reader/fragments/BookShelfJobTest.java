/*
 * Drives the main screen's bookshelf tab under Robolectric against a download table that shelf()
 * seeds, and checks ordering, progress labels, which reader each row opens, deletion and tab
 * switching. shelf() writes five rows straight into the database, builds MainActivity, taps the
 * shelf tab and drains the main looper, so each test that calls it starts with the rows on screen.
 * The newest row takes the separate first-book slot and the rest fill the grid from newest to
 * oldest. Started intents, toasts and view text are read through helpers imported from
 * BookDownloadJobTest.
 */
package com.velrerex.reader.fragments;

import static com.velrerex.reader.activities.BookDownloadJobTest.lastToast;
import static com.velrerex.reader.activities.BookDownloadJobTest.next;
import static com.velrerex.reader.activities.BookDownloadJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.activities.EpubReadActivity;
import com.velrerex.reader.activities.MainActivity;
import com.velrerex.reader.activities.Read;
import com.velrerex.reader.activities.ThirdEpubActivity;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.FileInfo;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.reader.database.BookmarkDBHelper;
import com.velrerex.reader.database.MarkHelper;
import com.velrerex.reader.utils.CommonUtil;

@RunWith(RobolectricTestRunner.class)
public class BookShelfJobTest {
	/**
	 * Path of a plain-text book. Its hashCode is also that row's bookId, so the id, the filePath
	 * column, the file on disk and the markhelper row all refer to the same book.
	 */
	String txt = CommonUtil.getBooksDir() + "notes.txt";

	/** The download table as the sample, the downloader and the importers leave it: {bookId, time, isDownload, bookType, downloadType, curReadBookType, en, zh}. */
	Activity shelf() throws Exception {
		SQLiteDatabase db = new BookDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// The time column ends in seconds 01 to 05, so book 53 (05) is newest, followed by 54, 7,
		// the txt book and 0. Rows with bookType 1 get the epub path and all others get the txt
		// path.
		Object[][] rows = { { 0, "01", 4, 0, 1, 0, null, null }, { 53, "05", 4, 0, 2, 1, "0.2", "0.37" }, { 54, "04", 2, 0, 1, 0, null, null },
				{ 7, "03", 4, 1, 1, 0, "1.0", null }, { txt.hashCode(), "02", 4, 2, 1, 1, null, "1" } };
		// zhname becomes 书 plus the id, and the assertions use that to find each row on screen.
		// SQL concatenates the fixed time prefix with each row's seconds.
		for (Object[] r : rows)
			db.execSQL("insert into download(bookId, zhname, downloadTime, isDownload, bookType, downloadType, curReadBookType, enBookReadProgress, zhBookReadProgress, filePath)"
					+ " values(?, ?, '2015-01-01 00:00:' || ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] { r[0], "书" + r[0], r[1], r[2], r[3], r[4], r[5], r[6], r[7], r[3].equals(1) ? "/sd/a.epub" : txt });
		db.close();
		Activity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.radio_bookshelf).performClick();
		// Selecting the tab queues the shelf's loading on the paused main looper. Idling runs that
		// work so the grid is filled before shelf() returns.
		shadowOf(Looper.getMainLooper()).idle();
		return m;
	}

	/**
	 * Joins the name and progress labels of grid child i as name:progress. An empty progress label
	 * leaves a trailing colon, as in 书54:.
	 */
	static String item(GridView g, int i) {
		return ((TextView) g.getChildAt(i).findViewById(R.id.bookshelf_item_name)).getText() + ":"
				+ ((TextView) g.getChildAt(i).findViewById(R.id.bookshelf_item_progress)).getText();
	}

	@Test
	public void shelfShowsTheNewestFirstAndOpensEachBookInItsReader() throws Exception {
		Activity m = shelf();
		// Book 53 has the newest time, so it fills the first-book slot rather than a grid cell.
		// With curReadBookType 1, its zh value 0.37 is used instead of the en value 0.2, which
		// gives 37%.
		assertEquals("书53", text(m, R.id.fragment_bookshelf_firstbook_name));
		assertEquals("已读37%", text(m, R.id.fragment_bookshelf_firstbook_state));
		GridView g = (GridView) m.findViewById(R.id.gridview_bookshelf);
		// Five rows minus the first book leaves four cells, ordered by the seconds 04, 03, 02 and
		// 01.
		assertEquals(4, g.getChildCount());
		// Row 54 is the only one with isDownload 2 instead of 4, and it shows no progress label.
		assertEquals("书54:", item(g, 0));
		// Book 7 uses en 1.0 under curReadBookType 0 and the txt book uses zh 1 under
		// curReadBookType 1. Both display 已读完 (read to the end).
		assertEquals("书7:已读完", item(g, 1));
		assertEquals("书" + txt.hashCode() + ":已读完", item(g, 2));
		// Book 0 has no progress in either language and shows 未读 (unread).
		assertEquals("书0:未读", item(g, 3));
		// The bookType 2 row also writes its name into the txt cover label.
		assertEquals("书" + txt.hashCode(), ((TextView) g.getChildAt(2).findViewById(R.id.tv_bookshelf_txt_name)).getText());
		assertTrue(((ImageView) g.getChildAt(3).findViewById(R.id.bookshelf_item_bookcover)).getDrawable() instanceof BitmapDrawable);

		// Book 53, the only row with downloadType 2, opens in EpubReadActivity with isPreview
		// true.
		m.findViewById(R.id.fragment_bookshelf_firstbook_rl).performClick();
		Intent i = next();
		assertEquals(EpubReadActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(53, ((Book) i.getSerializableExtra("book")).getBookId());
		assertTrue(i.getBooleanExtra("isPreview", false));
		// Tapping the isDownload 2 row leaves no started intent.
		g.performItemClick(g.getChildAt(0), 0, 1);
		assertNull(next());
		// The bookType 1 row goes to ThirdEpubActivity and carries its epub path in a FileInfo.
		g.performItemClick(g.getChildAt(1), 1, 2);
		i = next();
		assertEquals(ThirdEpubActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("/sd/a.epub", ((FileInfo) i.getSerializableExtra("fileInfo")).path);
		// The bookType 2 row goes to Read with the txt path.
		g.performItemClick(g.getChildAt(2), 2, 3);
		i = next();
		assertEquals(Read.class.getName(), i.getComponent().getClassName());
		assertEquals(txt, ((FileInfo) i.getSerializableExtra("fileInfo")).path);
		// Book 0, which has downloadType 1, opens with isPreview false, the opposite of book 53.
		g.performItemClick(g.getChildAt(3), 3, 4);
		i = next();
		assertEquals(0, ((Book) i.getSerializableExtra("book")).getBookId());
		assertFalse(i.getBooleanExtra("isPreview", true));
	}

	@Test
	public void deleteRemovesTheRowsMarksAndFileButNotTheSampleBook() throws Exception {
		// Sets up everything a delete should remove. The txt file and its markhelper row are tied
		// to the book by path. 53.zip and book 53's bookmark, note and bookdata rows are tied to
		// it by id.
		new File(CommonUtil.getBooksDir()).mkdirs();
		new File(txt).createNewFile();
		new File(CommonUtil.getBooksDir() + "53.zip").createNewFile();
		new MarkHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("insert into markhelper(path, word, time) values(?, 'w', 't')", new Object[] { txt });
		new BookmarkDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("insert into bookmark(book_id, chapter) values(53, 1)");
		SQLiteDatabase db = new BookDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL("insert into note(BookID, AccountID) values(53, 'a')");
		db.execSQL("insert into bookdata(bookId, fontSize) values(53, 18)");
		Activity m = shelf();
		GridView g = (GridView) m.findViewById(R.id.gridview_bookshelf);

		// The listener is called directly for grid position 3, which is book 0. The delete button
		// comes from the popup this long-click just opened, so each long-click has to come before
		// its tap.
		g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(3), 3, 4);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bookshelf_long_delete_delete).performClick();
		// Book 0 is refused with 该书不能删除 (this book cannot be deleted) and stays in the table.
		assertEquals("该书不能删除", lastToast());
		g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(2), 2, 3);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bookshelf_long_delete_delete).performClick();
		assertFalse(new File(txt).exists());
		m.findViewById(R.id.fragment_bookshelf_firstbook_rl).performLongClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bookshelf_long_delete_delete).performClick();
		// Deleting book 53 from the first-book slot removes 53.zip from the books folder.
		assertFalse(new File(CommonUtil.getBooksDir() + "53.zip").exists());

		// Book 54, the next newest, moves into the slot with an empty state label, just as its
		// grid label was empty. The grid keeps books 7 and 0.
		assertEquals("书54", text(m, R.id.fragment_bookshelf_firstbook_name));
		assertEquals("", text(m, R.id.fragment_bookshelf_firstbook_state));
		assertEquals(2, g.getAdapter().getCount());
		db = new BookDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		// group_concat reads from a subquery sorted by bookId so the list comes out in a stable
		// order. The result 0,7,54 with counts 0 and 0 shows that book 53's note and bookdata rows
		// were deleted along with it.
		assertEquals("0,7,54 0 0", DatabaseUtils.stringForQuery(db, "select (select group_concat(bookId) from (select bookId from download order by bookId))"
				+ " || ' ' || (select count(*) from note) || ' ' || (select count(*) from bookdata)", null));
		// Book 53's bookmark and the txt book's mark are gone too, leaving both tables empty.
		assertEquals(0, DatabaseUtils.queryNumEntries(new BookmarkDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), "bookmark"));
		assertEquals(0, DatabaseUtils.queryNumEntries(new MarkHelper(RuntimeEnvironment.getApplication()).getReadableDatabase(), "markhelper"));
	}

	@Test
	public void resumedFromTheShelfAndTappedAgainTabsKeepOnePageEachShown() throws Exception {
		// MainActivity starts with a from extra of 1 and goes through pause and resume before any
		// tab is tapped.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("from", 1);
		MainActivity m = Robolectric.buildActivity(MainActivity.class, in).setup().pause().resume().get();
		ViewGroup box = (ViewGroup) m.findViewById(R.id.fragment_container);
		// Each pair is a tab and the child count expected in the container after tapping it. A
		// second tap on the personal tab keeps the count at 2, so a repeated tab adds no page, and
		// the last page added is the one shown.
		int[][] taps = { { R.id.radio_bookshelf, 1 }, { R.id.radio_personal, 2 }, { R.id.radio_personal, 2 } };
		for (int[] t : taps) {
			m.findViewById(t[0]).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(t[1], box.getChildCount());
			assertTrue(box.getChildAt(t[1] - 1).isShown());
		}
		// After two taps on the recommend tab, the first page of its pager must be visible.
		for (int i = 0; i < 2; i++) {
			m.findViewById(R.id.radio_recommend).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(((ViewGroup) m.findViewById(R.id.pager)).getChildAt(0).isShown());
	}

	@Test
	public void theOnlyBookDeletedLeavesAShelfThatTapsSafely() throws Exception {
		// Only book 53 is on the shelf, so it fills the first-book slot and the grid starts empty.
		new BookDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase()
				.execSQL("insert into download(bookId, zhname, downloadTime, isDownload, bookType) values(53, '书53', '2015-01-01', 4, 0)");
		Activity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		m.findViewById(R.id.radio_bookshelf).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View first = m.findViewById(R.id.fragment_bookshelf_firstbook_rl);
		first.performLongClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bookshelf_long_delete_delete).performClick();
		// Deleting the last book produces the toast 书架暂时没有书籍 (no books on the shelf yet).
		assertEquals("书架暂时没有书籍", lastToast());
		// Tapping and long-pressing the now empty slot must not throw and must not start an
		// activity.
		first.performClick();
		first.performLongClick();
		assertNull(next());
	}
}
