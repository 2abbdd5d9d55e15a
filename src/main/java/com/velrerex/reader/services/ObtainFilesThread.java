/*
 * Fetches the name-sorted file list of a fixed Baidu PCS folder on a background thread and reports
 * it to the Handler: what 0 with the response, or -2 on failure.
 */
package com.velrerex.reader.services;

import android.os.Handler;
import android.os.Message;

import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;

public class ObtainFilesThread extends BaseThread {
	private Handler handler = null;
	private String baidu_oauth = null;
	public ObtainFilesThread(Handler handler, String baidu_oauth) {
		this.handler = handler;
		this.baidu_oauth = baidu_oauth;
	}
	public void run() {
		super.run();
		Message msg = handler.obtainMessage();
		BaiduPCSClient api = new BaiduPCSClient();
		api.setAccessToken(baidu_oauth);
		BaiduPCSActionInfo.PCSListInfoResponse ret = api.list("/apps/pcstest_oauth", 
				"name", "asc");
		// A null response and a nonzero errorCode both yield -2, so the handler cannot tell them
		// apart.
		if(ret != null){
			if(ret.status.errorCode == 0){
				msg.what = 0;
				msg.obj = ret;
			}else{
				msg.what = -2;//请求文件列表失败
			}
		}else{
			msg.what = -2;//请求文件列表失败
		}
		// Once cancelled, no message is sent at all.
		if(!isCancel)
			handler.sendMessage(msg);
	}
}
