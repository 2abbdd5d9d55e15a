/*
 * Sends paged JSON requests to the server's search service and parses the replies, checking the
 * total, the page sizes, the order of book ids and matches by title or author.
 */
package com.velrerex.reader.api;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.velrerex.reader.bean.BookList;
import com.velrerex.server.BookServer;

@RunWith(RobolectricTestRunner.class)
public class BookSearchJobTest {
	private static final String URL = "http://api.reader.example:8080/mobileback/SearchService.svc/SearchBook";

	private static BookList search(String key, int start, int size) throws Exception {
		// type, catalogId and the device fields are sent as fixed values; only the key and paging
		// vary.
		JSONObject o = new JSONObject().put("searchKey", key).put("start", start).put("maximumSize", size).put("type", 0)
				.put("catalogId", 0).put("deviceType", 3).put("deviceToken", "dev1");
		return InternetApi.parseBookJson(InternetApi.readJson(URL, o, null));
	}

	@Test
	public void searchIsFilteredAndPaged() throws Exception {
		BookServer.start();
		// start is 1-based: with six books, start 1 size 4 returns four books and start 5 size 4
		// returns the last two.
		BookList p1 = search("", 1, 4), p2 = search("", 5, 4);
		assertEquals(6, p1.getTotal());
		assertEquals(4, p1.getBooks().size());
		assertEquals(2, p2.getBooks().size());
		assertEquals(53, p1.getBooks().get(0).getBookId());
		assertEquals(58, p2.getBooks().get(1).getBookId());
		// titles in either language and authors are searched
		BookList hit = search("lighthouse", 1, 18);
		assertEquals(1, hit.getTotal());
		assertEquals("灯塔守护人", hit.getBooks().get(0).getTitle());
		assertEquals(57, search("白云", 1, 18).getBooks().get(0).getBookId());
		assertEquals(0, search("不存在的书", 1, 18).getTotal());
	}
}
