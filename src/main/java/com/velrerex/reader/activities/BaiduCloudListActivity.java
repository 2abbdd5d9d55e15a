/*
 * Lists the e-book files in a Baidu PCS cloud folder. onCreate reads the OAuth token from the
 * "oauth" intent extra and builds the loading dialog and the adapter around the shared infos list.
 * It then starts a worker thread that posts its result to the handler. The handler keeps only txt
 * and epub entries, refills infos in place and notifies the adapter. The adapter's download
 * receiver is registered in onResume and unregistered in onPause, and onDestroy cancels the
 * worker.
 */
package com.velrerex.reader.activities;

import android.app.Dialog;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSActionInfo.PCSListInfoResponse;
import com.velrerex.reader.R;
import com.velrerex.reader.adapter.CloudBookListAdapter;
import com.velrerex.reader.services.ObtainFilesThread;
import com.velrerex.reader.utils.UIHelper;

import java.util.ArrayList;
import java.util.List;

public class BaiduCloudListActivity extends BaseActivity {

	/** 文件下载action常量 */
	public static final String ACTION_DISK_DOWN = "com.velrerex.reader.action.disk_down";

	private ListView mListView;
	private String mbOauth;
	private ObtainFilesThread workThread = null;
	private Dialog dialog = null;

	private TextView tv_filePath = null;

	private CloudBookListAdapter adapter = null;

	/**
	 * The adapter holds this same list, so it is only cleared and refilled and is never reassigned
	 * after init.
	 */
	private List<PCSCommonFileInfo> infos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_input_list_baidu);
		init();
		initViews();

		getCloudFiles();
	}

	private void init() {
		mbOauth = getIntent().getStringExtra("oauth");
		dialog = UIHelper.createLoadingDialog(context, "正在加载...");
		infos = new ArrayList<PCSCommonFileInfo>();
	}

	private void initViews() {
		mListView = (ListView) findViewById(R.id.book_input_baidu_cloud_list);
		tv_filePath = (TextView) findViewById(R.id.tv_input_baidu_cloud_path);
		tv_filePath.setText("/apps/pcstest_oauth/");

		adapter = new CloudBookListAdapter(context, infos, mbOauth);
		mListView.setAdapter(adapter);
	}
	
	/**
	 * Called from onResume and paired with the unregisterReceiver call in onPause, so the receiver
	 * is registered once per resumed period.
	 */
	private void registerReceiver(){
		if(adapter != null){
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_DISK_DOWN);
			registerReceiver(adapter.downloadReceiver, filter);
		}
	}

	/**
	 * 从列表中去掉目录和非txt/epub文件，只保留txt和epub文件
	 */
	private List<PCSCommonFileInfo> getTxtEpub(List<PCSCommonFileInfo> list) {
		// Items to drop are gathered here and removed after the loop, because removing during the
		// for-each would throw ConcurrentModificationException. The list passed in is modified and
		// returned. Example: [a.txt, b.doc, a folder] returns [a.txt].
		List<PCSCommonFileInfo> notTxtEpubFiles = new ArrayList<PCSCommonFileInfo>();
		for (PCSCommonFileInfo info : list) {
			String path = info.path;
			boolean isDir = info.isDir;
			if (isDir) {
				notTxtEpubFiles.add(info);
			} else {
				// Only all-lower or all-upper suffixes match. For example, a.TXT is kept and a.Txt
				// is dropped.
				if (!path.endsWith("txt") && !path.endsWith("TXT")
						&& !path.endsWith("epub") && !path.endsWith("EPUB")) {

					notTxtEpubFiles.add(info);
				}
			}
		}
		list.removeAll(notTxtEpubFiles);
		notTxtEpubFiles.clear();
		return list;
	}

	/**
	 * 用线程获取网盘上电子书文件
	 */

	private void getCloudFiles() {
		// No request is sent without a token or a connection; the user sees a message and the list
		// stays empty.
		if (TextUtils.isEmpty(mbOauth)) {
			UIHelper.showFriendlyMsg(context, "登录信息认证失败！");
		} else if (!UIHelper.isNetAvailable(context)) {
			UIHelper.showFriendlyMsg(context,
					this.getString(R.string.network_not_connected));
		} else {
			if (!dialog.isShowing())
				dialog.show();

			// A new thread is made on each call, and the field keeps it so that onDestroy can
			// cancel it.
			workThread = new ObtainFilesThread(handler, mbOauth);
			workThread.start();
		}
	}

	/**
	 * 处理获取文件列表线程的结果
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed before the switch so it closes for every result code,
			// including the ones that fall to default.
			if (dialog.isShowing())
				dialog.dismiss();
			
			switch (msg.what) {
			case 0:
				// A what of 0 carries the listing in obj, -2 means the listing failed, and any
				// other code is ignored.
				PCSListInfoResponse ret = (PCSListInfoResponse) msg.obj;
				infos.clear();
				infos.addAll(getTxtEpub(ret.list));
				adapter.notifyDataSetChanged();
				break;

			case -2:
				UIHelper.showFriendlyMsg(context, "非常抱歉，暂无法获取文件列表！");
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(adapter != null){
			unregisterReceiver(adapter.downloadReceiver);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		
		// This stays null when getCloudFiles failed its checks, so cancel runs only if a thread
		// was started.
		if (workThread != null) {
			workThread.cancel();
		}
	}

}
