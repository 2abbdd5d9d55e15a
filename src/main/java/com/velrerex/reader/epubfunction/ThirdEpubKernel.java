/*
 * Opens an EPUB file on a background thread, reads its table of contents and book details, and
 * later serves the raw stream of one chapter by index. openBook starts the parse. The thread reads
 * META-INF/container.xml to find the package file, reads the manifest from it to find the NCX
 * file, then parses the NCX into ncxList. It unpacks images into a hidden folder next to the book,
 * stores the resulting ThirdBook on AppContext and posts one result to the handler.
 * getChapterStream needs EFile, maniMap, ncxList and chapterBasePath, which only a successful
 * parse fills in, so it should be called after PARSE_EPUB_SUCESS arrives.
 */
package com.velrerex.reader.epubfunction;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.BookChapter;
import com.velrerex.reader.bean.FileInfo;
import com.velrerex.reader.bean.NavMap;
import com.velrerex.reader.bean.ThirdBook;
import com.velrerex.reader.utils.FileHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ThirdEpubKernel {
	protected final String TAG = "ThirdEpubKernel";
	private AppContext appContext = null;
	private FileInfo fileInfo = null;
	private Handler handler = null;
	private ParseEpub parseEpubTask = null;
	/**
	 * The open archive, kept for the kernel's whole life so getChapterStream can read entries
	 * later. closeOpeningBook closes it.
	 */
	public ZipFile EFile = null;
	// epub的定义文件
	private Map<String, String> maniMap = null;
	// epub目录内容对象
	private List<NavMap> ncxList = null;
	/**
	 * The folder prefix inside the archive that chapter src values are relative to. For full_path
	 * "OEBPS/content.opf" and an NCX named "toc.ncx" it becomes "OEBPS/". It is empty when the
	 * package file sits at the archive root.
	 */
	private String chapterBasePath = null;
	
	public static final int PARSE_EPUB_SUCESS = 0;
	public static final int PARSE_EPUB_FAILED = -1;
	
	public ThirdEpubKernel(Context context,FileInfo fileInfo,Handler handler) {
		appContext = (AppContext)context.getApplicationContext();
		this.fileInfo = fileInfo;
		this.handler = handler;
	}
	
	public void openBook() {
		// At most one parse thread per kernel. The field is never reset, so calling this again
		// after cancel does not start a new parse.
		if (parseEpubTask == null) {
			parseEpubTask = new ParseEpub();
			parseEpubTask.start();
		}
	}
	
	public void closeOpeningBook() {
		if (parseEpubTask != null) {
			// Cancel only sets a flag, so a running parse keeps going but no longer posts its
			// result. Errors from closing the archive are ignored.
			parseEpubTask.cancel();
		}
		try {
			if (EFile != null) {
				EFile.close();
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 获取某一章的数据流
	 * @param chapterIndex 章节号
	 * @return InputStream 章节文字流
	 * @throws Exception
	 */
	public InputStream getChapterStream(int chapterIndex) throws Exception{
		InputStream is = null;
		if(chapterIndex >= ncxList.size() || chapterIndex < 0) {
			throw new Exception("chapter index out of error");
		}
		
		if(EFile != null && maniMap != null && ncxList != null)
		{
			// The entry is matched by its name, the chapter base path plus the NCX src. The stream
			// stays null while the archive, manifest or table of contents is not loaded.
			ZipEntry entry = new ZipEntry(chapterBasePath + ncxList.get(chapterIndex).getSrc());
			is = EFile.getInputStream(entry);
		}
		
		return is;
	}
	
	/**
	 * 解析epub的ebook
	 */
	private class ParseEpub extends Thread{
		/**
		 * Volatile, because cancel() runs on the caller's thread while run() reads the flag on
		 * this thread.
		 */
		private volatile boolean isCanceled = false;	
		public ParseEpub() {
		}
		
		public void cancel() {
			this.isCanceled = true;
		}
		
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			super.run();
			Message msg = handler.obtainMessage();
			try {
				long sTime = System.currentTimeMillis();
				String filePath = fileInfo.path;
				File f = new File(filePath);
				//1.判断文件是否存在
				if(!f.exists()) {
					// A missing file is reported with what -2, sent at once. This path skips the
					// cancel check and the shared msg.
					handler.sendEmptyMessage(-2);
					return;
				}
				
				//2.1获取epub解压路径名字
				File tf = new File(filePath);
				String parentPath = tf.getParent() + "/";
				int sPos = filePath.lastIndexOf("/") + 1;
				int ePos = filePath.lastIndexOf(".");
				String filePathPrefix = filePath.substring(sPos, ePos);
				// For "/sdcard/books/a.epub": parentPath is "/sdcard/books/", prefix is "a", and
				// tempDir is "/sdcard/books/.a/".
				String tempDir = parentPath + "." +filePathPrefix + "/";
				//2.2 开启epub文件
				EFile = new ZipFile(filePath);
				
				//3.获取epub的完整路径
				String filePathContainer = "META-INF/container.xml";
				ZipEntry entry = new ZipEntry(filePathContainer);  
				//获取entry的输入流
				InputStream zipInputStream = EFile.getInputStream(entry);
				Map<String, String> containerIn = EpubXmlParser.parseContainer(zipInputStream);
				String full_path = containerIn.get("full_path");
				Log.d(TAG, "full_path==" + full_path);
				
				//4.获取epub的目录文件
				entry = new ZipEntry(full_path);
				zipInputStream = EFile.getInputStream(entry);
				maniMap = EpubXmlParser.parseManifest(zipInputStream);
				String ncxName = maniMap.get("ncx");
				Log.d(TAG, "ncx name==" + ncxName);
				
				//5.ncx文本的全路径
				int pos = full_path.lastIndexOf("/");
				String ncxPath = ncxName;
				if(pos != -1) {
					ncxPath = full_path.substring(0, pos) + "/" + ncxName;
				}
				Log.d(TAG, "ncxPath==" + ncxPath);
				// Removes the NCX name from its full path, which leaves the folder that holds it
				// as the base for chapter paths.
				chapterBasePath = ncxPath.replace(ncxName, "");
				
				//6.获取epub目录树
				entry = new ZipEntry(ncxPath);
				zipInputStream = EFile.getInputStream(entry);
				ncxList = EpubXmlParser.parseNcx(zipInputStream);
				
				// Images are unpacked only when the hidden folder is missing, so later opens reuse
				// the earlier extraction.
				if(!new File(tempDir).exists())
					FileHelper.unzipImg(filePath, parentPath, "." + filePathPrefix);
				
				//7.获取epub章节的路径信息
				ArrayList<BookChapter> chapters = new ArrayList<BookChapter>(ncxList.size());
				int i = 0;
				for(NavMap map:ncxList) {
					BookChapter chapter = new BookChapter();
					chapter.chapterId = i;
					chapter.chapterSrc = "file:///" + tempDir + chapterBasePath + map.getSrc();
					chapter.chapterName = map.getName();
					chapters.add(chapter);
					i++;
				}
				
				//8.parse book info
				entry = new ZipEntry(full_path);
				// A new stream is opened on the package file because the earlier one was consumed
				// by parseManifest.
				zipInputStream = EFile.getInputStream(entry);
				ThirdBook book = EpubXmlParser.parseFileInfo(zipInputStream, new ThirdBook());
				book.chapters = chapters;
				book.fileInfo = fileInfo;
				// The book is published on the application object before the cancel check. A
				// cancelled parse still replaces appContext.thirdBook.
				appContext.thirdBook = book;
				
				msg.what = PARSE_EPUB_SUCESS;	
				Log.d(TAG, "speed time==" + (System.currentTimeMillis()-sTime));
			} catch (Exception e) {
				// Any failure along the way is reported as PARSE_EPUB_FAILED, with the exception
				// attached as obj.
				msg.what = PARSE_EPUB_FAILED;
				msg.obj = e;
			}
			
			if(!isCanceled)
			{
				handler.sendMessage(msg);
			}
		}
	}
}
