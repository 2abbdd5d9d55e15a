/*
 * Stream and file helpers: copying an asset into a directory, reading a stream fully into bytes,
 * and extracting a zip into a named folder. Each one goes through copy, which moves data in 8 KB
 * blocks and closes both streams when done or on failure.
 */
package com.velrerex.reader.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import android.content.Context;

public class FileHelper {

	/** 把assets中的文件复制到destDir目录下 */
	public static void copyDataBase(Context context, String destDir, String assetName, String destName)
			throws IOException {
		new File(destDir).mkdirs();
		// The destination directories are created first; an existing file of the same name is
		// overwritten.
		copy(context.getAssets().open(assetName), new FileOutputStream(new File(destDir, destName)));
	}

	public static byte[] inputToByte(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toByteArray();
	}

	/** 把zip解压到parentDir下的folderName目录 */
	public static void unzipImg(String zipPath, String parentDir, String folderName) throws IOException {
		File dir = new File(parentDir, folderName);
		ZipFile zip = new ZipFile(zipPath);
		try {
			for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
				ZipEntry entry = en.nextElement();
				File f = new File(dir, entry.getName());
				// Each entry's canonical path must lie inside the target folder, so a name that
				// climbs out with ".." stops extraction with an IOException and leaves files
				// already written in place; the appended separator stops a sibling such as ".b1x"
				// from passing for ".b1".
				if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
					throw new IOException("zip条目不在解压目录内: " + entry.getName());
				}
				if (entry.isDirectory()) {
					f.mkdirs();
				} else {
					// Parent directories are created here because a zip need not list directory
					// entries before their files.
					f.getParentFile().mkdirs();
					copy(zip.getInputStream(entry), new FileOutputStream(f));
				}
			}
		} finally {
			zip.close();
		}
	}

	static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
