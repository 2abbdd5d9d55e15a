/*
 * Offers two ways to add books. The cloud-disk entry checks for an OAuth access token stored in
 * private shared preferences. Without one it runs the OAuth flow, saves the returned token and
 * then opens BaiduCloudListActivity with it; otherwise it opens that list directly. The local
 * entry opens the system file picker, and onActivityResult copies a picked .txt or .epub into the
 * books directory and registers it on the shelf.
 */
package com.velrerex.reader.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.oauth.BaiduOAuth;
import com.velrerex.reader.R;
import com.velrerex.reader.database.BookShelfUtil;
import com.velrerex.reader.utils.CommonUtil;
import com.velrerex.reader.utils.FileHelper;
import com.velrerex.reader.utils.UIHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class InputBookActivity extends BaseActivity {

	/**
	 * Access token read from and saved to the "baidu_oauth" key; an empty value means not bound.
	 */
	private String baidu_oauth = null;
	/**
	 * True when no token is stored; decides whether a tap on the cloud entry starts authorization
	 * or opens the file list.
	 */
	private boolean needAuth = true;
	private SharedPreferences preferences ;
	private SharedPreferences.Editor editor ;
	private TextView tv_bCloud_status;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_input);
		init();
		initViews();
	}

	
	private void init() {
		preferences = getSharedPreferences("baidu_cloud_disk_oauth", Context.MODE_PRIVATE);
		editor = preferences.edit();
		
		// A missing key reads as the empty string, which sets needAuth.
		baidu_oauth =preferences.getString("baidu_oauth", "");
		if(TextUtils.isEmpty(baidu_oauth)){
			needAuth = true;
		}else{
			needAuth = false;
		}
	}

	private void initViews() {
		findViewById(R.id.fill_baiducloud).setOnClickListener(new View.OnClickListener() {//点击百度云
			
			@Override
			public void onClick(View v) {
				if(needAuth){
					authBaidu();
				}else{
					if(!TextUtils.isEmpty(baidu_oauth))
					{
						gotoFileList();
					} else {
						needAuth=true;
						tv_bCloud_status.setText("百度云(未绑定)");
						authBaidu();
					}
				}
			}
		});
		
		findViewById(R.id.fill_localbook).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Uses request code 1, but onActivityResult handles any result the same way
				// regardless of code.
				startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 1);
			}
		});
		
		// Looked up after the listeners are set; the cloud listener reads it only on click, by
		// which time it is assigned.
		tv_bCloud_status = (TextView) findViewById(R.id.tv_fillbook_baidu);
		if(needAuth){
			tv_bCloud_status.setText("百度云(未绑定)");
		}else{
			tv_bCloud_status.setText("百度云");
		}
		
	}
	
	private void authBaidu() {
		BaiduOAuth oauthClient = new BaiduOAuth();
		// Requests the basic and netdisk scopes.
		oauthClient.startOAuth(context, "YOUR_BAIDU_API_KEY", new String[]{"basic", "netdisk"}, new BaiduOAuth.OAuthListener() {
			@Override
			public void onException(String msg) {
				UIHelper.showFriendlyMsg(context, getString(R.string.baidu_auth_failed)+msg);
			}
			@Override
			public void onComplete(BaiduOAuth.BaiduOAuthResponse response) {
				// A null response is ignored without any message.
				if(null != response){
					 baidu_oauth = response.getAccessToken();
					 if(TextUtils.isEmpty(baidu_oauth)){
						 UIHelper.showFriendlyMsg(context, getString(R.string.baidu_auth_failed)+"oauth为空！");
					 }else{
						 // The token is persisted before the list opens, so later launches skip
						 // authorization.
						 saveOauth();
						 UIHelper.showFriendlyMsg(context, "绑定成功！");
						 needAuth =false;
						 tv_bCloud_status.setText("百度云");
						 gotoFileList();
					 }
				}
			}
			@Override
			public void onCancel() {
				UIHelper.showFriendlyMsg(context, "取消授权！");
			}
		});
		
	}
	
	private void gotoFileList() {
		Intent intent = new Intent(context, BaiduCloudListActivity.class);
		intent.putExtra("oauth", baidu_oauth);
		startActivity(intent);
	}

	/** 选中的本地txt/epub文件复制到书籍目录并加入书架 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK || data == null)
			return;
		// The fallback name comes from the URI's last segment and is replaced by the provider's
		// display name when the query returns a row.
		String name = data.getData().getLastPathSegment();
		Cursor c = getContentResolver().query(data.getData(), new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
		if (c != null && c.moveToFirst())
			name = c.getString(0);
		if (c != null)
			c.close();
		// Only the part after the last '/' is kept, so the copy lands directly in the books
		// directory.
		String path = CommonUtil.getBooksDir() + name.substring(name.lastIndexOf('/') + 1);
		boolean epub = path.toLowerCase().endsWith(".epub"), added = false;
		// The extension test is case-insensitive; any other type skips the copy and reports
		// failure.
		if (epub || path.toLowerCase().endsWith(".txt")) {
			try {
				new File(CommonUtil.getBooksDir()).mkdirs();
				FileOutputStream out = new FileOutputStream(path);
				try {
					out.write(FileHelper.inputToByte(getContentResolver().openInputStream(data.getData())));
				} finally {
					out.close();
				}
				// The shelf result decides the message below; an IOException leaves added false,
				// so the message reports failure.
				added = epub ? BookShelfUtil.addEpubToShelf(context, path) : BookShelfUtil.addTxtToShelf(context, path);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		UIHelper.showFriendlyMsg(context, "《" + new File(path).getName() + (added ? "》已加入书架" : "》导入失败"));
	}

	private void saveOauth(){
		editor.putString("baidu_oauth", baidu_oauth);
		// commit writes the value synchronously before returning.
		editor.commit();
	}

}
