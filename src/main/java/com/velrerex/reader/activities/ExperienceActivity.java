/*
 * Shows the signed-in user's reading statistics. onCreate finds the views, wires the back and
 * share buttons, then sends one ExperienceTask request. That request's success callback fills the
 * counters, splits reading time into Chinese and English percentages for the two CircleBars, and
 * feeds 24 hourly values into the GraphView, scaled by getMaxLabel. The loading dialog is shown by
 * the task's start callback and dismissed by either outcome. Sharing renders the scrolling
 * LinearLayout to a PNG through getBitmapByView and passes its path to ShareActivity with flag 3.
 */
package com.velrerex.reader.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.app.AppException;
import com.velrerex.reader.bean.Experience;
import com.velrerex.reader.tasks.ExperienceTask;
import com.velrerex.reader.tasks.TaskBase;
import com.velrerex.reader.ui.CircleBar;
import com.velrerex.reader.ui.GraphView;
import com.velrerex.reader.ui.GraphViewSeries;
import com.velrerex.reader.ui.VelreRexLineView;
import com.velrerex.reader.utils.FileCache;
import com.velrerex.reader.utils.UIHelper;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ExperienceActivity extends BaseActivity {
	private LinearLayout ll = null;
	private CircleBar circleBar_ch, circleBar_en;
	private GraphView graphView;
	private ImageView img_back; // 返回按钮.
	private ImageButton experience_btn_back;//返回按钮
	private TextView experience_books_tv, experience_days_tv,//各种统计
			experience_hours_tv, experience_percent_tv;
	private TextView tv_title;
	private Button experience_share_btn;//分享按钮
	/**
	 * Supplies the directory the share image is written to; it is created in onCreate, before any
	 * click can need it.
	 */
	FileCache fc = null;
	private Dialog dlg_loading = null; // 加载提示框
	protected final Context context = this;
	/**
	 * Both stay 0 until a successful response arrives, and also when both reading times are 0.
	 */
	private int percent_ch = 0, percent_en = 0;//中英文比例的数值
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fc = new FileCache(this);
		setContentView(R.layout.activity_experience);
		// initView must run first: the listeners and the request callbacks use the views and the
		// loading dialog it assigns.
		initView();
		initListener();
		initData();
	}
	/**
	 * 分享按钮的监听
	 * @param v
	 */
	protected void shareClick(View v) {
		String url = null;
		try {
			// Any failure rendering or saving the picture lands here and the share screen is not
			// opened; a zero-height layout also fails, because a bitmap cannot be created with
			// height 0.
			url = getBitmapByView(ll);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Intent mIntent = new Intent(this, ShareActivity.class);
		mIntent.putExtra("flag", 3);//分享个人阅历 
		mIntent.putExtra("path", url);//把图片的绝对路径传过去
		startActivity(mIntent);
	}
	private void initView() {

		ll = (LinearLayout) findViewById(R.id.act_experience_scrollv_ll);
		img_back = (ImageView) findViewById(R.id.default_back);
		img_back.setVisibility(View.VISIBLE);
		tv_title = (TextView) findViewById(R.id.title_content);
		tv_title.setText("个人阅历");
		experience_share_btn = (Button) findViewById(R.id.act_experience_share_btn);
		graphView = (GraphView) findViewById(R.id.act_readhistory_linechart);
		circleBar_ch = (CircleBar) findViewById(R.id.act_experience_circlebar_ch);
		circleBar_en = (CircleBar) findViewById(R.id.act_experience_circlebar_en);
		experience_percent_tv = (TextView) findViewById(R.id.act_experience_tv_percent);
		experience_books_tv = (TextView) findViewById(R.id.act_experience_tv_books);
		experience_hours_tv = (TextView) findViewById(R.id.act_experience_tv_hours);
		experience_days_tv = (TextView) findViewById(R.id.act_experience_tv_days);
		dlg_loading = UIHelper.createLoadingDialog(context, "加载中");
	}
	private void initListener() {
		img_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		experience_share_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareClick(v);
			}
		});
	}
	private void initData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		// The request carries deviceType 3, the device token and the current account id, so
		// appContext.user must already be set when this screen opens.
		params.put("deviceType", 3);
		params.put("deviceToken", appContext.getDeviceToken());
		params.put("accountId", appContext.user.accountId);
		new ExperienceTask(context, new TaskBase.RequestCallBack<Experience>() {
			@Override
			public void startRequest() {
				if (!dlg_loading.isShowing()) {
					dlg_loading.show();
				}
			}
			@Override
			public void requestFailed(Exception e) {
				if (dlg_loading.isShowing()) {
					dlg_loading.dismiss();
					Log.d(TAG, "requestFailed");
				}
				if (e instanceof AppException) {
					new AppException.AppExceptionHander().handleMessage(context,
							(AppException) e, 1);
				} else {
					UIHelper.showFriendlyMsg(context,
							getString(R.string.socket_exception_error));
					Log.d(TAG, "AppException  requestFailed");
				}
			}
			/** 成功之后的回调 */
			@Override
			public void successRequest(Experience result) {
				try {
					if (dlg_loading.isShowing()) {
						dlg_loading.dismiss();
					}
					String ranking = result.getRanking();//排名
					String readingQuantity = result.getReadingQuantity();//读了多少本书
					String zhReadingTime = result.getZhReadingTime();//中文阅读的时间
					String enReadingTime = result.getEnReadingTime();//英文阅读的时间
					String totalReadingTime = result.getTotalReadingTime();//共阅读了多少时间
					String useDays = result.getUseDays();//阅读的天数
					int[] mData = result.getReadingHabit();//阅读的数据
					float rank = Float.parseFloat(ranking);
					// 10000 * rank / 100 equals rank * 100, truncated: a ranking of "0.856" gives
					// 85.6 and shows "85%".
					int ran = (int) (10000 * rank / 100);//排名的百分比 
					//把数字填充到textview上
					experience_hours_tv.setText(new StringBuilder().append(
							totalReadingTime).toString());
					experience_days_tv.setText(new StringBuilder()
							.append(useDays).toString());
					experience_percent_tv.setText(new StringBuilder(String
							.valueOf(ran)).append("%")
							.toString());
					experience_books_tv.setText(new StringBuilder().append(
							readingQuantity).toString());
					//换算成百分制
					int zhTime = Integer.parseInt(zhReadingTime);//中文时间
					int enTime = Integer.parseInt(enReadingTime);//英文时间
					// Integer percentages: 30 Chinese and 70 English give 30 and 70; 1 and 2 give
					// 100 / 3 = 33 and 67. Since the English value is 100 minus the Chinese one,
					// the two add to 100 unless both times are 0.
					percent_ch = zhTime + enTime == 0 ? 0 : (zhTime * 100) / (zhTime + enTime);//中文比例
					percent_en = zhTime + enTime == 0 ? 0 : 100 - percent_ch;//英文比例
					//设置圈圈动态显示
					circleBar_ch.setPercent(percent_ch);
					circleBar_en.setPercent(percent_en);
					circleBar_ch.setTurnOver(true);
					//自定义 线形图包含的类
					int linenumber = getMaxLabel(mData);
					int labelStep = linenumber / 5;
					// 几下的都是为了把数据绘制出来
					GraphView.GraphViewData[] data = new GraphView.GraphViewData[24];
					int temp = 0;
					// The response must hold at least 24 hourly values; a shorter array throws
					// here, and the catch below then skips adding the series, so no line is drawn.
					for (int i = 0; i < 24; i++) {
						temp = mData[i];//把每个小时的时间都拿出来
						data[i] = new GraphView.GraphViewData(i, temp);//把小时 和小时对应的阅读时间都展示出来
					}
					GraphViewSeries exampleSeries = new GraphViewSeries(
							data);
					((VelreRexLineView) graphView)
							.setDrawBackground(true);
					graphView.setScalable(true);
					// The viewport spans hours 0 through 23, matching the x values built above.
					graphView.setViewPort(0, 23);
					graphView.addSeries(exampleSeries);
					graphView.setLineNumber(linenumber);
					graphView.setLabelStep(labelStep);
					String datas[]=graphView.myformatLabel(linenumber);
					Log.d("zuo", "graphvie :"+datas);
					graphView.setVerticalLabels(datas);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, params).request();//请求数据
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Replays both circle animations each time the activity becomes visible.
		circleBar_ch.startCustomAnimation();//圈圈动态展示
		circleBar_en.startCustomAnimation();		
	}

	/**
	 * Sums the heights of every child except the last and makes an ARGB_8888 bitmap of the
	 * layout's width and that height. It then draws the whole layout into it, so anything below
	 * that height is cut off. The PNG is named from the current time to the second and saved in
	 * the share directory, and its full path is returned. A failure is logged and rethrown
	 * unchecked.
	 */
	public String getBitmapByView(LinearLayout ll) {
		String url = null;
		int h = 0;
		for (int i = 0; i < ll.getChildCount() - 1; i++) {
			h += ll.getChildAt(i).getHeight();
		}
		// 创建对应大小的bitmap
		Bitmap bitmap = Bitmap.createBitmap(ll.getWidth(), h,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		ll.draw(canvas);
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddhhmmss");
			String time = sdf.format(new Date());
			url = fc.getSharePicDir() + time + ".png";
			FileOutputStream fout = new FileOutputStream(url);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
			fout.close();
		} catch (Exception e) {
			Log.e("Exception", e.getMessage());
			throw new RuntimeException(e);
		}
		return url;
	}
	/**
	 * 把秒换算成小时（向上取整）
	 * 
	 * @param second
	 *            秒数
	 * @return
	 */
	private String convertSecondToHour(int second) {
		// Rounds up to whole hours with a minimum of 1: 0 or 100 seconds give "1", 3600 gives "1",
		// 3601 gives "2", and a negative value gives null.
		int hour = second / 3600;
		String s = null;
		if (second < 0) {// 如果参数小于0，直接返回NULL
			s = null;
		} else if (hour < 1) {// 如果小于1个小时的话，就直接按一小时来算
			s = String.valueOf(1);
		} else {
			if (second % 3600 != 0) {
				hour = hour + 1;
				s = String.valueOf(hour);
			} else {
				s = String.valueOf(hour);
			}
		}
		return s;
	}

	/**
	 * Returns 0 when no value is positive, 5 for a peak from 1 to 5, and otherwise the peak
	 * rounded up to a multiple of 5: 20 stays 20, 23 becomes 25. The array must be non-empty,
	 * since data[0] is read first.
	 */
	private int getMaxLabel(int[] data) {
		int maxNum = data[0];
		for (int i = 1; i < data.length; i++) {
			if (data[i] > maxNum) {
				maxNum = data[i];
			}
		}
		if (maxNum>0&&maxNum <= 5) {
			maxNum = 5;
		} else if (maxNum > 5) {

			if (maxNum % 5 != 0) {
				int mod = maxNum % 5;
				// For 23: mod is 3, so 23 + 5 - 3 = 25.
				int superNum = maxNum + 5 - mod;
				maxNum = superNum;
			}
		} else {
			maxNum = 0;
		}
		return maxNum;
	}
}
