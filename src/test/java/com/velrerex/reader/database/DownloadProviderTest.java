/*
 * Runs an insert, an update, a query and a delete on one book row of the download table through
 * the application's ContentResolver.
 */
package com.velrerex.reader.database;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

@RunWith(RobolectricTestRunner.class)
public class DownloadProviderTest {

	@Test
	public void downloadRowRoundTripAsTheSyncAdapterDoesIt() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = BookProviderMetaData.DownLoadTableMetaData.CONTENT_URI;
		ContentValues cv = new ContentValues();
		cv.put("bookId", 7);
		cv.put("zhname", "书");
		cv.put("downloadType", 1);
		cv.put("isDownload", 1);
		cr.insert(uri, cv);

		ContentValues done = new ContentValues();
		done.put("isDownload", 4);
		// Update and delete use the row URI with the book id appended as well as a bookId
		// selection; insert and query use the table URI.
		Uri uri4Book = Uri.withAppendedPath(uri, "7");
		cr.update(uri4Book, done, "bookId=?", new String[] { "7" });

		Cursor c = cr.query(uri, new String[] { "bookId", "isDownload", "zhname" }, "bookId=?", new String[] { "7" }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		// The updated isDownload reads back as 4, while zhname, absent from the update values,
		// keeps its inserted value.
		assertEquals(4, c.getInt(1));
		assertEquals("书", c.getString(2));
		c.close();

		cr.delete(uri4Book, "bookId=?", new String[] { "7" });
		c = cr.query(uri, new String[] { "bookId" }, "bookId=?", new String[] { "7" }, null);
		// After the delete the same query returns no rows.
		assertEquals(0, c.getCount());
		c.close();
	}
}
