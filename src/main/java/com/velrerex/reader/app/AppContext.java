/*
 * Application subclass that holds process-wide state: login flag and user, a third-party book
 * flag, a device token created on first use, a key read from preferences at startup, and the state
 * of the book being read (chapter lists, per-language content, positions, page counts and flags).
 * onCreate sets up the image loader library, loads the stored key from the "secretKey" preferences
 * file, then calls UserUtils.checkLogin. Other components reach this object by casting
 * getApplicationContext(), as EpubKernel and EpubWebView do, and share reading state through plain
 * getters and setters with no synchronisation.
 */
package com.velrerex.reader.app;

import android.app.Application;
import android.content.SharedPreferences;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velrerex.reader.bean.BookInfo;
import com.velrerex.reader.bean.ChapterPosition;
import com.velrerex.reader.bean.ThirdBook;
import com.velrerex.reader.bean.User;
import com.velrerex.reader.utils.UserUtils;

import java.util.List;
import java.util.UUID;

public class AppContext extends Application {
	public boolean isLogin;
	public User user;
	public boolean isThirdEpub;
	public ThirdBook thirdBook;

	private String deviceToken;
	private String key;

	// 当前阅读书籍的共享状态
	private BookInfo bookInfo = new BookInfo();
	private String bookName;
	private int curReadType;// 0英文 1中文
	private int currentChapterId;
	private String[][] enContentStrings;
	private String[][] zhContentStrings;
	private List<ChapterPosition> enPositions;
	private List<ChapterPosition> zhPositions;
	private List<Integer> enTotalPages;
	private List<Integer> zhTotalPages;
	private boolean complete;
	private boolean containEn;
	private boolean containZh;

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// Stays null until something has stored a "secretKey" value; setKey changes only this
		// in-memory copy, not the preference.
		key = getSharedPreferences("secretKey", MODE_PRIVATE).getString("secretKey", null);
		UserUtils.checkLogin(this);
	}

	public String getDeviceToken() {
		// First call reads "deviceToken" from the "device" preferences file and creates a token
		// only if none is stored; later calls return the cached field without touching
		// preferences.
		if (deviceToken == null) {
			SharedPreferences sp = getSharedPreferences("device", MODE_PRIVATE);
			deviceToken = sp.getString("deviceToken", null);
			if (deviceToken == null) {
				// A random UUID has 36 characters including four hyphens, so removing them leaves
				// a 32-character hex token.
				deviceToken = UUID.randomUUID().toString().replace("-", "");
				// commit writes synchronously, so the token is already on disk when it is returned
				// and later launches get the same value.
				sp.edit().putString("deviceToken", deviceToken).commit();
			}
		}
		return deviceToken;
	}

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }

	public User getLoginUser() { return user; }
	public void setUser(User user) { this.user = user; }
	public boolean isLogin() { return isLogin; }
	public void setLogin(boolean isLogin) { this.isLogin = isLogin; }

	public BookInfo getBookInfo() { return bookInfo; }
	public void setBookInfo(BookInfo bookInfo) { this.bookInfo = bookInfo; }
	public String getBookName() { return bookName; }
	public void setBookName(String bookName) { this.bookName = bookName; }
	public int getCurReadType() { return curReadType; }
	public void setCurReadType(int curReadType) { this.curReadType = curReadType; }
	public int getCurrentChapterId() { return currentChapterId; }
	public void setCurrentChapterId(int currentChapterId) { this.currentChapterId = currentChapterId; }
	public String[][] getEnContentStrings() { return enContentStrings; }
	public void setEnContentStrings(String[][] enContentStrings) { this.enContentStrings = enContentStrings; }
	public String[][] getZhContentStrings() { return zhContentStrings; }
	public void setZhContentStrings(String[][] zhContentStrings) { this.zhContentStrings = zhContentStrings; }
	public List<ChapterPosition> getEnPositions() { return enPositions; }
	public void setEnPositions(List<ChapterPosition> enPositions) { this.enPositions = enPositions; }
	public List<ChapterPosition> getZhPositions() { return zhPositions; }
	public void setZhPositions(List<ChapterPosition> zhPositions) { this.zhPositions = zhPositions; }
	public List<Integer> getEnTotalPages() { return enTotalPages; }
	public void setEnTotalPages(List<Integer> enTotalPages) { this.enTotalPages = enTotalPages; }
	public List<Integer> getZhTotalPages() { return zhTotalPages; }
	public void setZhTotalPages(List<Integer> zhTotalPages) { this.zhTotalPages = zhTotalPages; }
	public boolean isComplete() { return complete; }
	public void setComplete(boolean complete) { this.complete = complete; }
	public boolean isContainEn() { return containEn; }
	public void setContainEn(boolean containEn) { this.containEn = containEn; }
	public boolean isContainZh() { return containZh; }
	public void setContainZh(boolean containZh) { this.containZh = containZh; }
}
