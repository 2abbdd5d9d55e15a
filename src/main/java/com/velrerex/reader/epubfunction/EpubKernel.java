/*
 * Unpacks a book zip from the books directory into a hidden folder beside it and builds chapter
 * lists for up to two EPUBs inside, under zh/ and en/. startParseTask does the work on a new
 * thread, stores the resulting BookInfo in AppContext, and sends the caller's Handler message 0
 * when at least one language has chapters, otherwise 6, and also 6 on any exception. The language
 * flags mean something only after that message. cleanSDCache removes the extracted folder, and
 * decrypt opens a chapter file as a decrypting stream.
 */
package com.velrerex.reader.epubfunction;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.BookChapter;
import com.velrerex.reader.bean.BookInfo;
import com.velrerex.reader.bean.NavMap;
import com.velrerex.reader.utils.CommonUtil;
import com.velrerex.reader.utils.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * 书籍zip(zh/、en/ 两个解开的epub)的解压与解析, 章节文件按设备密钥解密
 */
public class EpubKernel {
	private static final String TAG = "EpubKernel";
	private AppContext appContext;
	private Handler handler;
	private String zipPath;
	private String folder;
	/**
	 * Volatile because the parse thread writes these flags and the caller's thread reads them.
	 */
	private volatile boolean containEn = false;
	private volatile boolean containZh = false;

	public EpubKernel(Context context, String zipFileName, Handler handler) {
		appContext = (AppContext) context.getApplicationContext();
		this.handler = handler;
		zipPath = CommonUtil.getBooksDir() + zipFileName;
		// The folder name is the zip name with ".zip" removed and a leading dot added, so
		// "b12.zip" extracts into ".b12" under the books directory.
		folder = "." + zipFileName.replace(".zip", "");
	}

	public void startParseTask() {
		new Thread() {
			@Override
			public void run() {
				try {
					String dir = CommonUtil.getBooksDir() + folder + "/";
					FileHelper.unzipImg(zipPath, CommonUtil.getBooksDir(), folder);
					BookInfo info = new BookInfo();
					// A language is read only when its container.xml exists; otherwise its chapter
					// list stays as a fresh BookInfo leaves it.
					if (new File(dir + "zh/META-INF/container.xml").exists())
						info.setZhChaptersList(readEpub(dir + "zh/"));
					if (new File(dir + "en/META-INF/container.xml").exists())
						info.setEnChaptersList(readEpub(dir + "en/"));
					containZh = !info.getZhChaptersList().isEmpty();
					containEn = !info.getEnChaptersList().isEmpty();
					// The info is stored before the message is sent, so the handler can read it
					// from AppContext.
					appContext.setBookInfo(info);
					handler.sendEmptyMessage(containZh || containEn ? 0 : 6);
				} catch (Exception e) {
					Log.e(TAG, "open book failed", e);
					handler.sendEmptyMessage(6);
				}
			}
		}.start();
	}

	// 按spine顺序取章节, 章节名取自ncx
	private List<BookChapter> readEpub(String base) throws Exception {
		// The container's full_path names the OPF file relative to the book root; opfDir keeps its
		// directory with the trailing slash, so "OEBPS/content.opf" gives base + "OEBPS/", and an
		// OPF at the root gives base itself because lastIndexOf returns -1.
		String opf = EpubXmlParser.parseContainer(new FileInputStream(base + "META-INF/container.xml")).get("full_path");
		String opfDir = base + opf.substring(0, opf.lastIndexOf('/') + 1);
		Map<String, String> manifest = EpubXmlParser.parseManifest(new FileInputStream(base + opf));
		// Maps each NCX entry's src to its title; a chapter's name is found by exact match on its
		// manifest href, so a spine item with no matching NCX entry gets a null name.
		Map<String, String> names = new HashMap<String, String>();
		for (NavMap nav : EpubXmlParser.parseNcx(new FileInputStream(opfDir + manifest.get("ncx"))))
			names.put(nav.getSrc(), nav.getName());
		List<BookChapter> chapters = new ArrayList<BookChapter>();
		for (String idref : EpubXmlParser.parseSpine(new FileInputStream(base + opf))) {
			BookChapter chapter = new BookChapter();
			// Chapter ids are spine positions counted from 0.
			chapter.chapterId = chapters.size();
			chapter.chapterSrc = "file:///" + opfDir + manifest.get(idref);
			chapter.chapterName = names.get(manifest.get(idref));
			chapters.add(chapter);
		}
		return chapters;
	}

	public boolean isContainEnBook() {
		return containEn;
	}

	public boolean isContainZhBook() {
		return containZh;
	}

	// 删除解压出来的文件, zip保留
	public void cleanSDCache() {
		delete(new File(CommonUtil.getBooksDir() + folder));
	}

	/**
	 * Deletes depth first, because a directory can only be removed once it is empty; listFiles
	 * returns null for a plain file, so the recursion stops there.
	 */
	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null)
			for (File c : files)
				delete(c);
		f.delete();
	}

	// 解密章节文件: AES/ECB/PKCS5Padding, 密钥为设备密钥字符串的MD5
	public static InputStream decrypt(String path, String key) throws Exception {
		// The AES key is the 16-byte MD5 digest of the key string's UTF-8 bytes, which gives
		// AES-128. The stream decrypts as it is read, and closing it closes the file.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE,
				new SecretKeySpec(MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")), "AES"));
		return new CipherInputStream(new FileInputStream(path), cipher);
	}
}
