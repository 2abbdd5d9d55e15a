package com.velrerex.reader.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.baidu.oauth.BaiduOAuth;
import com.velrerex.reader.R;
import com.velrerex.reader.utils.UIHelper;

public class InputBookActivity extends BaseActivity {

	private String baidu_oauth = null;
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
			}
		});
		
		tv_bCloud_status = (TextView) findViewById(R.id.tv_fillbook_baidu);
		if(needAuth){
			tv_bCloud_status.setText("百度云(未绑定)");
		}else{
			tv_bCloud_status.setText("百度云");
		}
		
	}
	
	private void authBaidu() {
		BaiduOAuth oauthClient = new BaiduOAuth();
		oauthClient.startOAuth(context, "YOUR_BAIDU_API_KEY", new String[]{"basic", "netdisk"}, new BaiduOAuth.OAuthListener() {
			@Override
			public void onException(String msg) {
				UIHelper.showFriendlyMsg(context, getString(R.string.baidu_auth_failed)+msg);
			}
			@Override
			public void onComplete(BaiduOAuth.BaiduOAuthResponse response) {
				if(null != response){
					 baidu_oauth = response.getAccessToken();
					 if(TextUtils.isEmpty(baidu_oauth)){
						 UIHelper.showFriendlyMsg(context, getString(R.string.baidu_auth_failed)+"oauth为空！");
					 }else{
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

	private void saveOauth(){
		editor.putString("baidu_oauth", baidu_oauth);
		editor.commit();
	}

}
