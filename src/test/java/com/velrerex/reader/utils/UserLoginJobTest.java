package com.velrerex.reader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.velrerex.reader.app.AppException;
import com.velrerex.reader.bean.User;
import com.velrerex.server.BookServer;

@RunWith(RobolectricTestRunner.class)
public class UserLoginJobTest {

	@Test
	public void loginWithTheRightAndAWrongPassword() throws Exception {
		BookServer.start();
		User u = UserUtils.userLogin("reader@velrerex.example", StringUtils.MD5("123456"), "dev1");
		assertEquals(1001, u.accountId);
		assertEquals("书虫", u.accountName);
		assertNotNull(u.sessionId);
		assertEquals(StringUtils.MD5("123456"), u.pwd);
		try {
			UserUtils.userLogin("reader@velrerex.example", StringUtils.MD5("654321"), "dev1");
			fail("wrong password logged in");
		} catch (AppException e) {
			assertEquals(2, e.type);
		}
	}
}
