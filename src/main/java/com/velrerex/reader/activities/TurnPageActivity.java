/*
 * Lets the user pick a page-turn style, stored as turnPageStyle in the read_settings preferences
 * with a default of 2. The three ImageViews in marks are indexed by style number, and showStyle
 * shows the selected image only on the one that matches the saved or clicked value. A click on any
 * other registered view, which here is the back button, finishes the activity.
 */
package com.velrerex.reader.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.velrerex.reader.R;

/**
 * 选择翻页效果：0 无，1 滑出，2 渐隐（read_settings/turnPageStyle）
 */
public class TurnPageActivity extends BaseActivity implements View.OnClickListener {
	private SharedPreferences preferences;
	/**
	 * Indexes 0, 1 and 2 match the style values 0, 1 and 2 that onClick writes.
	 */
	private ImageView[] marks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_turnpage);
		preferences = getSharedPreferences("read_settings", Context.MODE_PRIVATE);
		marks = new ImageView[] { (ImageView) findViewById(R.id.im_btn_turnpage_none),
				(ImageView) findViewById(R.id.im_btn_turnpage_slide_out),
				(ImageView) findViewById(R.id.im_btn_turnpage_fade_out) };
		findViewById(R.id.btn_turnpage_back).setOnClickListener(this);
		findViewById(R.id.layout_none).setOnClickListener(this);
		findViewById(R.id.layout_slide_out).setOnClickListener(this);
		findViewById(R.id.layout_fade_out).setOnClickListener(this);
		showStyle(preferences.getInt("turnPageStyle", 2));
	}

	private void showStyle(int style) {
		for (int i = 0; i < marks.length; i++) {
			// A stored value outside 0–2 leaves every mark blank.
			if (i == style)
				marks[i].setImageResource(R.drawable.turnpage_selected);
			else
				marks[i].setImageDrawable(null);
		}
	}

	@Override
	public void onClick(View v) {
		int style;
		switch (v.getId()) {
		case R.id.layout_none:
			style = 0;
			break;
		case R.id.layout_slide_out:
			style = 1;
			break;
		case R.id.layout_fade_out:
			style = 2;
			break;
		default:
			finish();
			return;
		}
		// commit writes the value synchronously before the mark is redrawn.
		preferences.edit().putInt("turnPageStyle", style).commit();
		showStyle(style);
	}
}
