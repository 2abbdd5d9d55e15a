// Stand-in for the Baidu PCS SDK's result types (cloud disk file listing).
package com.baidu.pcs;

import java.util.ArrayList;
import java.util.List;

public class BaiduPCSActionInfo {
	public static class PCSSimplefiedResponse {
		public int errorCode;
		public String message;
	}

	public static class PCSCommonFileInfo {
		public String path;
		public boolean isDir;
		public long size;
		public long mTime;
	}

	public static class PCSListInfoResponse {
		public PCSSimplefiedResponse status = new PCSSimplefiedResponse();
		public List<PCSCommonFileInfo> list = new ArrayList<PCSCommonFileInfo>();
	}
}
