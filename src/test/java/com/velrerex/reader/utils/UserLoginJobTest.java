/*
 * Logs in to BookServer directly through UserUtils.userLogin with a right and a wrong password,
 * and through relogin using credentials saved in preferences. The relogin test polls the user
 * table until a row appears.
 */
package com.velrerex.reader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.app.AppException;
import com.velrerex.reader.database.BookDBHelper;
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
		// The returned user keeps the MD5 password it was given.
		assertEquals(StringUtils.MD5("123456"), u.pwd);
		try {
			UserUtils.userLogin("reader@velrerex.example", StringUtils.MD5("654321"), "dev1");
			fail("wrong password logged in");
		} catch (AppException e) {
			// A wrong password throws AppException with type 2 instead of returning a user.
			assertEquals(2, e.type);
		}
	}

	@Test
	public void reloginWithTheSavedAccountLogsIn() throws Exception {
		BookServer.start();
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		// relogin reads the email and MD5 password from the userlogin preferences written here.
		app.getSharedPreferences("userlogin", 0).edit().putString("useremail", "reader@velrerex.example")
				.putString("userPwd", StringUtils.MD5("123456")).commit();
		new UserUtils().relogin(app, app.getDeviceToken());
		// Polls up to 100 times at 50 ms until the user table holds one row.
		for (int i = 0; i < 100 && !"1".equals(count(app)); i++)
			Thread.sleep(50);
		assertEquals("1", count(app));
		assertTrue(app.isLogin);
		assertEquals("书虫", app.user.accountName);
	}

	/**
	 * Returns the user table's row count as text, for example "1".
	 */
	static String count(AppContext app) {
		android.database.Cursor c = new BookDBHelper(app).getReadableDatabase().rawQuery("select count(*) from user", null);
		c.moveToFirst();
		String r = c.getString(0);
		c.close();
		return r;
	}
}
