/*
 * Checks InternetApi's parsing rules on fixed JSON without a server: how errorCode values become
 * AppException types, and how a catalogue tree is flattened into a two-column grid list.
 */
package com.velrerex.reader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.velrerex.reader.app.AppException;
import com.velrerex.reader.bean.BannerList;
import com.velrerex.reader.bean.BookCategory;

@RunWith(RobolectricTestRunner.class)
public class InternetApiRulesTest {

	@Test
	public void everyErrorCodeBecomesTheAppExceptionOfItsType() throws Exception {
		// Each pair is an errorCode and the expected exception type; listed codes keep their own
		// number as the type, while an unlisted code such as 42 becomes -1.
		int[][] codes = { { -1, -1 }, { 1, 1 }, { 2, 2 }, { 3, 3 }, { 4, 4 }, { 5, 5 }, { 6, 6 }, { 9, 9 }, { 16, 16 }, { 42, -1 } };
		for (int[] c : codes) {
			try {
				InternetApi.parseBannerJson("{\"errorCode\":" + c[0] + "}");
				fail("errorCode " + c[0] + " passed");
			} catch (AppException e) {
				assertEquals("errorCode " + c[0], c[1], e.type);
			}
		}
		// errorCode 0 parses normally; a banner URL with a space and a plus still parses, and
		// bannerId is read back through getId.
		BannerList ok = InternetApi.parseBannerJson("{\"errorCode\":0,\"bannerList\":[{\"bannerId\":3,\"title\":\"t\","
				+ "\"bannerUrl\":\"http://h/a b+c.png\",\"targetType\":1,\"targetSource\":\"http://h/p\"}]}");
		assertEquals(1, ok.getList().size());
		assertEquals(3, ok.getList().get(0).getId());
	}

	@Test
	public void categoryTreeIsLaidOutInTwoColumns() throws Exception {
		String json = "{\"errorCode\":0,\"catalogTree\":["
				+ "{\"id\":1,\"name\":\"小说\",\"subcatalogs\":[{\"id\":11,\"name\":\"a\"},{\"id\":12,\"name\":\"b\"},{\"id\":13,\"name\":\"c\"}]},"
				+ "{\"id\":2,\"name\":\"科普\",\"subcatalogs\":[{\"id\":21,\"name\":\"d\"},{\"id\":22,\"name\":\"e\"}]}]}";
		List<BookCategory> list = InternetApi.parseCategoryJson(json).categories;
		// Each top takes two cells, three children are padded to four and two stay two, so 2 + 4 +
		// 2 + 2 = 10.
		assertEquals(10, list.size());
		// a label fills a whole row, an odd row is padded with an empty cell that can't be clicked
		assertTrue(list.get(0).isTop() && list.get(1).isTop());
		assertEquals(13, list.get(4).getId());
		assertFalse(list.get(5).isClickable());
		assertEquals(-1, list.get(5).getId());
		assertTrue(list.get(6).isTop());
		assertEquals("科普", list.get(6).getTag());
		assertEquals(22, list.get(9).getId());
		assertTrue(list.get(9).isClickable());
		// the two top catalogues take alternate colours
		assertEquals(1, list.get(2).getColor());
		assertEquals(0, list.get(8).getColor());
	}
}
