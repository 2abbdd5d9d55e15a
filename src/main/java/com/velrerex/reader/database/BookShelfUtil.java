/*
 * Registers a local TXT or EPUB file as a downloaded book in the "download" table, which it opens
 * through BookDBHelper. Each method opens its own writable database and looks up the exact
 * filePath. It inserts a row only when none exists, then closes the cursor and the database before
 * returning. The EPUB path also reads the container and OPF entries from the zip to get a title
 * and a cover path inside a hidden extraction folder next to the file.
 */
package com.velrerex.reader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.velrerex.reader.bean.FileInfo;
import com.velrerex.reader.bean.ThirdBook;
import com.velrerex.reader.epubfunction.EpubXmlParser;
import com.velrerex.reader.services.Downloader;
import com.velrerex.reader.utils.FileHelper;

import java.io.File;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BookShelfUtil {
	private static final String TAG = "BookShelfUtil";
	/**
	 * Returns true after a successful insert and also when the path is already on the shelf,
	 * because flag stays 0 in that case. Only a failed insert (-1) gives false.
	 */
	public static boolean addTxtToShelf(Context context,String filePath){
		BookDBHelper helper=new BookDBHelper(context);
		SQLiteDatabase db=helper.getWritableDatabase();
		String sql="select filePath from download where filePath=?";
		Cursor cursor=db.rawQuery(sql, new String[]{filePath});
		
		// The title is the file name without its last extension, so "/sdcard/books/abc.txt" gives
		// "abc". A name with no dot makes point_lastindex -1, and substring then throws.
		int lastIndex=filePath.lastIndexOf("/");
		String name_sub=filePath.substring(lastIndex+1);
		int point_lastindex=name_sub.lastIndexOf(".");
		String name= name_sub.substring(0, point_lastindex);
		long flag=0;
		if(cursor.getCount()==0){
			ContentValues values=new ContentValues();
			values.put("bookType", FileInfo.BookType.TXT);
			values.put("zhname",name );
			values.put("isDownload", Downloader.DOWNLOADED);
			// bookId is the String hash of the path, so the same path always maps to the same id.
			values.put("bookId",filePath.hashCode());
			values.put("filePath", filePath);
			flag=db.insert("download", null, values);
		}
		cursor.close();
		db.close();
		return flag!=-1;
	}
	
	/**
	 * Returns false when the file is missing or when any exception is thrown while reading the
	 * zip, parsing or writing. The finally block closes the ZipFile in every case.
	 */
	public static boolean addEpubToShelf(Context context,String filePath)
	{
		ZipFile EFile = null;
		try {
			//00.判断文件是否存在
			if(!new File(filePath).exists())
			{
				return false;
			}
			//01.创建epub解压的目标目录，存放epub解压后的文件目录
			String strTarDir = new File(filePath).getParent()+"/";
			
			// For "/sdcard/b/novel.epub" this gives strTarDir "/sdcard/b/", strLessExtName "novel"
			// and strFileDir "/sdcard/b/.novel/". That dot-prefixed folder is where the cover path
			// below points.
			int nPrePathEndIndex = filePath.lastIndexOf("/")+1;
			int nExtStartIndex = filePath.lastIndexOf(".");
			String strLessExtName = filePath.substring(nPrePathEndIndex,nExtStartIndex);
			String strFileDir = strTarDir+"."+strLessExtName+"/";
			
			//02.初始化ZipFile
			EFile = new ZipFile(filePath);
			
			
			//1.读取container.xml 得到route(full_path) 
			Map<String, String> containMap = EpubXmlParser.parseContainer(EFile.getInputStream(new ZipEntry("META-INF/container.xml")));
			
			//获取的full_path是opf文件的路径
			String full_path = containMap.get("full_path");
			Log.d(TAG, "full_path=="+full_path);
			
			//获取目录，先判断目录是否已经解压
			if(!new File(strFileDir).exists())
			{
				// Extraction runs only when strFileDir does not exist yet, so later calls reuse an
				// earlier extraction.
				FileHelper.unzipImg (filePath, strTarDir, "."+strLessExtName);
			}
			
			Map<String, String> maniMap = EpubXmlParser.parseManifest(EFile.getInputStream(new ZipEntry(full_path)));
			//2.读取manafest 得到封面的路径
			String cover_id = "";
			// "cover" takes priority over "cover-image". With neither key, cover_id stays empty
			// and coverPath becomes the OPF directory plus "/".
			if(maniMap.containsKey("cover"))
			{
				cover_id = maniMap.get("cover");
			}
			else if(maniMap.containsKey("cover-image"))
			{
				cover_id = maniMap.get("cover-image");
			}
			
			//获得封面图片相对于opf所在目录的路径
			int nIdx = full_path.lastIndexOf("/");
			String coverPath = "";
			
			// The cover is resolved against the OPF's directory. full_path "OEBPS/content.opf"
			// with cover_id "img/c.jpg" gives "OEBPS/img/c.jpg", while an OPF at the zip root uses
			// cover_id unchanged.
			if(nIdx !=-1)
			{
				coverPath = full_path.substring(0, nIdx)+"/"+cover_id;
			}
			else
			{
				coverPath = cover_id;
			}
			Log.d(TAG, "coverPath=="+coverPath);
			String coverPathAbs = strFileDir + coverPath;
			Log.d(TAG, "coverPath=="+coverPathAbs);
			
			//获取书本的信息
			ThirdBook thirdBook = EpubXmlParser.parseFileInfo(EFile.getInputStream(new ZipEntry(full_path)), new ThirdBook());
			//3.添加进本地数据库
			BookDBHelper helper=new BookDBHelper(context);
			SQLiteDatabase db=helper.getWritableDatabase();
			String sql="select filePath from download where filePath=?";
			Cursor cursor=db.rawQuery(sql, new String[]{filePath});
			long flag=0;
			// Same duplicate rule as addTxtToShelf: an existing row for this path leaves flag at
			// 0. The method then returns true without updating the stored title or cover.
			if(cursor.getCount()==0){
				ContentValues values=new ContentValues();
				values.put("bookType", FileInfo.BookType.EPUB);
				values.put("zhname",thirdBook.bookName);
				values.put("bookThumbnailUrl",coverPathAbs);
				values.put("isDownload", Downloader.DOWNLOADED);
				values.put("bookId",filePath.hashCode());
				values.put("filePath", filePath);
				flag=db.insert("download", null, values);
			}
			cursor.close();
			db.close();
			
			containMap.clear();
			maniMap.clear();
			return flag!=-1;
			
		} catch (Exception e) 
		{
			return false;
		} finally
		{
			try { if (EFile != null) EFile.close(); } catch (Exception e) { }
		}
	}
}
