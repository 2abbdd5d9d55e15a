/*
 * Supplies banner images to an adapter view as an effectively endless loop. getCount reports
 * Integer.MAX_VALUE whenever there are banners, and getView maps each position back onto the list
 * with modulo. Each view reuses a ListItemBean holder stored in its tag and loads the banner image
 * over a default background. Each view also gets a click listener that opens HomePageMore with the
 * SUBJECT type and that banner.
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.velrerex.reader.R;
import com.velrerex.reader.activities.HomePageMore;
import com.velrerex.reader.bean.Banner;
import com.velrerex.reader.bean.ListItemBean;
import com.velrerex.reader.utils.ImageLoader;

import java.util.List;

public class SubjectBannerAdapter extends BaseAdapter {

	private Context mContext;
	private List<Banner> items;
	private LayoutInflater mInflater;
	private ImageLoader imageLoader;

	public SubjectBannerAdapter(Context context, List<Banner> items) {
		mContext = context;
		this.items = items;
		mInflater = LayoutInflater.from(context);
		this.imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {

		// An empty list reports 0, so getView is never called and the modulo never divides by
		// zero.
		return items.isEmpty() ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object getItem(int position) {

		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ListItemBean bean;
		if (view == null) {
			view = mInflater.inflate(R.layout.im_banner_item, null);
			bean = new ListItemBean();
			bean.mImageView = (ImageView) view.findViewById(R.id.imgView);
			view.setTag(bean);
		} else {
			bean = (ListItemBean) view.getTag();
		}
		// Wraps the virtual position onto the real list. With 3 banners, position 7 gives 7 % 3 =
		// 1, the second banner.
		position = position % items.size();
		final Banner banner = items.get(position);
		String bannerUrl = banner.getBannerPath();
		bean.mImageView.setScaleType(ScaleType.FIT_XY);
		bean.mImageView.setBackgroundResource(R.drawable.banner_default);
		imageLoader.DisplayImage(bannerUrl, bean.mImageView, false);
		// The listener is replaced on every bind, so a reused view opens the banner it currently
		// shows.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, HomePageMore.class);
				intent.putExtra("type", HomePageMore.SUBJECT);
				// Passing the Banner as an extra compiles only because Banner is Serializable or
				// Parcelable.
				intent.putExtra("banner", banner);
				mContext.startActivity(intent);
			}
		});
		return view;
	}

}
