/*
 * List adapter for the books in a category. Each row shows a cover loaded through the app's
 * ImageLoader plus the Chinese and English titles. Child views are found once per inflated row and
 * kept in a ViewHolder tag so recycled rows can reuse them.
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.utils.ImageLoader;

import java.util.List;

/**
 * 分类图书列表（子分类、分类内搜索）
 */
public class CategoriesSubAdapter extends BaseAdapter {
	private Context mContext;
	private List<Book> items;
	private ImageLoader mImageLoader;

	public CategoriesSubAdapter(Context context, List<Book> items) {
		mContext = context;
		this.items = items;
		mImageLoader = new ImageLoader(context);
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.lv_sub_categoriesitem, null);
			holder = new ViewHolder();
			holder.im_bookCover = (ImageView) convertView.findViewById(R.id.category_item_bookcover);
			holder.tv_zhName = (TextView) convertView.findViewById(R.id.category_item_zhName);
			holder.tv_enName = (TextView) convertView.findViewById(R.id.category_item_enName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Book book = items.get(position);
		// Setting the default cover first keeps a recycled row from showing the previous book's
		// cover while loading.
		holder.im_bookCover.setImageResource(R.drawable.book_default_cover);
		mImageLoader.DisplayImage(book.getBookThumbnailUrl(), holder.im_bookCover, false);
		// There is no fallback between titles here, unlike the grid adapters, so an empty Chinese
		// title leaves that line blank.
		holder.tv_zhName.setText(book.getTitle());
		holder.tv_enName.setText(book.getEnglishTitle());
		return convertView;
	}

	/**
	 * Holds the three child views of lv_sub_categoriesitem.
	 */
	static class ViewHolder {
		ImageView im_bookCover;
		TextView tv_zhName;
		TextView tv_enName;
	}
}
