/*
 * Grid adapter for search results. It reuses BookCityFragmentAdapter's cell layout, ViewHolder and
 * binding, but loads covers with the app's own ImageLoader instead of Universal Image Loader.
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.utils.ImageLoader;

import java.util.List;

/**
 * 书城搜索结果表格
 */
public class BookSearchFragmentAdapter extends BaseAdapter {
	private Context mContext;
	private List<Book> items;
	private ImageLoader mImageLoader;

	public BookSearchFragmentAdapter(Context context, List<Book> items) {
		mContext = context;
		this.items = items;
		// One loader is created per adapter instance and is shared by all of its cells.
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
		BookCityFragmentAdapter.ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.fragment_bookgridview_item, null);
			holder = new BookCityFragmentAdapter.ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (BookCityFragmentAdapter.ViewHolder) convertView.getTag();
		}
		Book book = items.get(position);
		// Setting the default cover first keeps a recycled cell from showing the previous book's
		// image while the new one loads.
		holder.im_bookCover.setImageResource(R.drawable.book_default_cover);
		mImageLoader.DisplayImage(book.getBookThumbnailUrl(), holder.im_bookCover, false);
		// bind sets the title (falling back to the English title), the author and the price text
		// exactly as the store grid does.
		holder.bind(mContext, book);
		return convertView;
	}
}
