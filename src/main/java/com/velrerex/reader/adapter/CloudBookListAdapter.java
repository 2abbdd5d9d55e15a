/*
 * Lists Baidu PCS e-book files and downloads them on demand. A button click marks the path at 0
 * percent and starts a background thread. The thread streams the file into the books directory,
 * reports progress as ACTION_DISK_DOWN broadcasts, and adds the finished file to the shelf as epub
 * or txt. Once downloadReceiver is registered for that action, it writes each reported value into
 * progresses and refreshes the list. Each getView then rebuilds the button state from that map.
 * Values run 0–99 while downloading, 100 when the book is shelved and -1 on failure.
 */
package com.velrerex.reader.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.pcs.BaiduPCSActionInfo.PCSCommonFileInfo;
import com.baidu.pcs.BaiduPCSClient;
import com.baidu.pcs.BaiduPCSStatusListener;
import com.velrerex.reader.R;
import com.velrerex.reader.activities.BaiduCloudListActivity;
import com.velrerex.reader.database.BookShelfUtil;
import com.velrerex.reader.utils.CommonUtil;
import com.velrerex.reader.utils.UIHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 百度网盘电子书列表：下载到本地并加入书架，进度(-1失败,100完成)以ACTION_DISK_DOWN广播
 */
public class CloudBookListAdapter extends BaseAdapter {
	private Context mContext;
	private List<PCSCommonFileInfo> items;
	private String oauth;
	/**
	 * The last known progress for each remote path. A missing key means the file has not been
	 * downloaded in this adapter's lifetime.
	 */
	private Map<String, Integer> progresses = new HashMap<String, Integer>();

	/**
	 * When registered without a handler, this runs on the main thread. The download thread
	 * therefore never touches progresses or the list directly; it only sends broadcasts.
	 */
	public BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String path = intent.getStringExtra("path");
			int progress = intent.getIntExtra("progress", 0);
			progresses.put(path, progress);
			notifyDataSetChanged();
			if (progress == 100) {
				UIHelper.showFriendlyMsg(mContext, "《" + getName(path) + "》已加入书架");
			} else if (progress < 0) {
				UIHelper.showFriendlyMsg(mContext, "《" + getName(path) + "》下载失败");
			}
		}
	};

	public CloudBookListAdapter(Context context, List<PCSCommonFileInfo> items, String oauth) {
		mContext = context;
		this.items = items;
		this.oauth = oauth;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static String getName(String path) {
		// With no '/', lastIndexOf returns -1 and the whole path is kept.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = View.inflate(mContext, R.layout.item_baiducloud_list, null);
		final PCSCommonFileInfo info = items.get(position);
		((TextView) convertView.findViewById(R.id.tv_baiducloud_input_bookname)).setText(getName(info.path));
		((TextView) convertView.findViewById(R.id.tv_baiducloud_input_book_size))
				.setText(Formatter.formatFileSize(mContext, info.size));
		Button btn = (Button) convertView.findViewById(R.id.btn_download_baiducloud);
		Integer progress = progresses.get(info.path);
		// null shows 下载 and a negative value shows 重新下载, both with the button enabled. 0–99 shows
		// the percentage and 100 shows 已下载, both with the button disabled.
		if (progress == null || progress < 0) {
			btn.setText(progress == null ? "下载" : "重新下载");
			btn.setEnabled(true);
		} else {
			btn.setText(progress == 100 ? "已下载" : progress + "%");
			btn.setEnabled(false);
		}
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting 0 before starting the thread makes the redrawn row show 0% with its
				// button disabled.
				progresses.put(info.path, 0);
				notifyDataSetChanged();
				download(info.path);
			}
		});
		return convertView;
	}

	private void sendProgress(String path, int progress) {
		Intent intent = new Intent(BaiduCloudListActivity.ACTION_DISK_DOWN);
		intent.putExtra("path", path);
		intent.putExtra("progress", progress);
		mContext.sendBroadcast(intent);
	}

	/** 在线程中下载文件，完成后加入书架 */
	private void download(final String path) {
		new Thread() {
			public void run() {
				File dir = new File(CommonUtil.getBooksDir());
				if (!dir.exists())
					dir.mkdirs();
				String target = CommonUtil.getBooksDir() + CloudBookListAdapter.getName(path);
				BaiduPCSClient client = new BaiduPCSClient();
				client.setAccessToken(oauth);
				int result = client.downloadFileFromStream(path, target, new BaiduPCSStatusListener() {
					int last = 0;

					@Override
					public void onProgress(long bytes, long total) {
						// Progress is scaled to 0–99 so that 100 is sent only after shelving. For
						// example, 512 of 1024 bytes gives 512*99/1024 = 49. A total of 0 gives 0.
						int p = total > 0 ? (int) (bytes * 99 / total) : 0;
						// Only increases are broadcast, so a download sends at most 99 progress
						// messages, and 0 itself is never sent.
						if (p > last) {
							last = p;
							sendProgress(path, p);
						}
					}
				}).errorCode;
				boolean added = false;
				// An errorCode of 0 is taken as success. Any other code skips shelving and is
				// reported as -1.
				if (result == 0) {
					// The extension check ignores case, and every file not ending in .epub is
					// added as txt.
					added = target.toLowerCase().endsWith(".epub") ? BookShelfUtil.addEpubToShelf(mContext, target)
							: BookShelfUtil.addTxtToShelf(mContext, target);
				}
				// A failure to add the book to the shelf is also reported as -1.
				sendProgress(path, added ? 100 : -1);
			}
		}.start();
	}
}
