// Stand-in for the Baidu PCS cloud disk client: the disk is the local folder named by system property "velrerex.pcs.dir".
package com.baidu.pcs;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class BaiduPCSClient {
	private String accessToken;

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public static File root() {
		return new File(System.getProperty("velrerex.pcs.dir",
				new File(Environment.getExternalStorageDirectory(), "BaiduPCS").getPath()));
	}

	private BaiduPCSActionInfo.PCSSimplefiedResponse check(File f) {
		BaiduPCSActionInfo.PCSSimplefiedResponse s = new BaiduPCSActionInfo.PCSSimplefiedResponse();
		if (TextUtils.isEmpty(accessToken)) {
			s.errorCode = 110;
			s.message = "Access token invalid or no longer valid";
		} else if (!f.exists()) {
			s.errorCode = 31066;
			s.message = "file does not exist";
		}
		return s;
	}

	/**
	 * The by argument is ignored, so entries always come in File path-name order, reversed for
	 * desc. The PCS list call sorts by the field named in by.
	 */
	public BaiduPCSActionInfo.PCSListInfoResponse list(String path, String by, String order) {
		File dir = new File(root(), path);
		BaiduPCSActionInfo.PCSListInfoResponse ret = new BaiduPCSActionInfo.PCSListInfoResponse();
		ret.status = check(dir);
		File[] files = dir.listFiles();
		if (ret.status.errorCode != 0 || files == null)
			return ret;
		Arrays.sort(files);
		for (File f : files) {
			BaiduPCSActionInfo.PCSCommonFileInfo info = new BaiduPCSActionInfo.PCSCommonFileInfo();
			info.path = (path.endsWith("/") ? path : path + "/") + f.getName();
			info.isDir = f.isDirectory();
			info.size = f.length();
			info.mTime = f.lastModified() / 1000;
			if ("desc".equals(order))
				ret.list.add(0, info);
			else
				ret.list.add(info);
		}
		return ret;
	}

	public BaiduPCSActionInfo.PCSSimplefiedResponse downloadFileFromStream(String source, String target, BaiduPCSStatusListener listener) {
		File src = new File(root(), source);
		BaiduPCSActionInfo.PCSSimplefiedResponse s = check(src);
		if (s.errorCode != 0)
			return s;
		try {
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(target);
			byte[] buf = new byte[8192];
			long done = 0, total = src.length();
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				done += n;
				if (listener != null)
					listener.onProgress(done, total);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			s.errorCode = 31079;
			s.message = e.getMessage();
		}
		return s;
	}
}
