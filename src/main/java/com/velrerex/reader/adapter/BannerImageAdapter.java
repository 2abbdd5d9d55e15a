/*
 * Adds click handling on top of SubjectBannerAdapter's banner views: type 1 opens the web page
 * screen and type 2 opens a book's detail screen. Other types get no listener here.
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.velrerex.reader.activities.BannerActivity;
import com.velrerex.reader.activities.BookDetailActivity2;
import com.velrerex.reader.bean.Banner;
import com.velrerex.reader.bean.Book;

import java.util.List;

/**
 * 书城顶部轮播banner（无限循环）: targetType 1 网页, 2 图书(targetSource为bookId), 其它为专题（SubjectBannerAdapter的点击）
 */
public class BannerImageAdapter extends SubjectBannerAdapter {

	private Context mContext;
	private List<Banner> items;

	public BannerImageAdapter(Context context, List<Banner> items) {
		super(context, items);
		mContext = context;
		this.items = items;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		view = super.getView(position, view, parent);
		// Positions run past the list for endless scrolling, so they wrap around; e.g. position 7
		// with 3 banners uses banner 1.
		final Banner banner = items.get(position % items.size());
		if (banner.getTargetType() == 1 || banner.getTargetType() == 2) {
			view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					if (banner.getTargetType() == 1) {
						intent = new Intent(mContext, BannerActivity.class);
						intent.putExtra("targetSource", banner.getPagePath());
					} else {
						Book book = new Book();
						// The Book holds only the id parsed from pagePath; the detail screen loads
						// the rest from the server.
						book.setBookId(Long.parseLong(banner.getPagePath().trim()));
						intent = new Intent(mContext, BookDetailActivity2.class);
						intent.putExtra("book", book);
					}
					mContext.startActivity(intent);
				}
			});
		}
		return view;
	}

}
