/*
 * Shows three guide pages in a ViewPager through an inline adapter. The view with id jump on the
 * third page opens MainActivity and finishes this activity, so pressing back from the main screen
 * does not return here.
 */
package com.velrerex.reader.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.velrerex.reader.R;

/**
 * 首次运行的引导页，最后一页的按钮进入主界面
 */
public class GuideActivity extends BaseActivity {

	/**
	 * The three page views are inflated once in onCreate, and the adapter hands out these same
	 * instances instead of inflating a view per position.
	 */
	private View[] pages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		pages = new View[] { View.inflate(this, R.layout.vpager_guide_one, null),
				View.inflate(this, R.layout.vpager_guide_two, null),
				View.inflate(this, R.layout.vpager_guide_three, null) };
		pages[2].findViewById(R.id.jump).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, MainActivity.class));
				finish();
			}
		});
		((ViewPager) findViewById(R.id.viewpager)).setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so an identity
				// comparison is enough here.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Removing the view detaches it from the pager, so instantiateItem can add the
				// same instance again later without it still having a parent.
				container.removeView((View) object);
			}
		});
	}
}
