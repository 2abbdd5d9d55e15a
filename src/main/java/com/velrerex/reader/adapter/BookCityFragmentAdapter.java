/*
 * Grid adapter for Book items. Each cell shows a cover loaded through Universal Image Loader with
 * the given options, plus the title, author and price. The static priceText and isFree helpers and
 * the ViewHolder have package access, so BookSearchFragmentAdapter and PriceFragmentAdapter format
 * prices and bind cells the same way.
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrerex.reader.R;
import com.velrerex.reader.bean.Book;

import java.util.ArrayList;

/**
 * 书城——推荐分类的图书表格
 */
public class BookCityFragmentAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Book> items;
	private DisplayImageOptions options;
	/**
	 * Created once from the context in the constructor and reused for every new cell.
	 */
	private LayoutInflater inflater;

	public BookCityFragmentAdapter(Context context, ArrayList<Book> items, DisplayImageOptions options) {
		mContext = context;
		this.items = items;
		this.options = options;
		inflater = LayoutInflater.from(context);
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
		// A recycled view already carries its ViewHolder as its tag, so the child lookups happen
		// only when a cell is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.fragment_bookgridview_item, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Book book = items.get(position);
		ImageLoader.getInstance().displayImage(book.getBookThumbnailUrl(), holder.im_bookCover, options);
		holder.bind(mContext, book);
		return convertView;
	}

	/** 价格文字：有折扣价显示折扣价，0为"免费" */
	static String priceText(Context context, Book book) {
		// A non-empty discount price takes priority. For example, price "30" with discount "0"
		// gives "0", which counts as free. If both are empty the result is "".
		String price = TextUtils.isEmpty(book.getDiscountPriceRMB()) ? book.getPriceRMB() : book.getDiscountPriceRMB();
		if (TextUtils.isEmpty(price))
			return "";
		// A price string that does not parse is not treated as free, and is shown after the
		// currency sign.
		return isFree(price) ? "免费" : context.getString(R.string.rmb) + price;
	}

	static boolean isFree(String price) {
		try {
			// The value is compared after parsing, so "0.00" also parses to 0 and counts as free.
			return Float.parseFloat(price) == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** 表格单元 fragment_bookgridview_item，BookSearchFragmentAdapter 同用 */
	static class ViewHolder {
		ImageView im_bookCover;
		TextView tv_name;
		TextView tv_author;
		TextView tv_price;

		ViewHolder(View v) {
			im_bookCover = (ImageView) v.findViewById(R.id.fm_bookcover);
			tv_name = (TextView) v.findViewById(R.id.fm_bookname);
			tv_author = (TextView) v.findViewById(R.id.fm_book_author);
			tv_price = (TextView) v.findViewById(R.id.fm_book_price);
		}

		void bind(Context context, Book book) {
			// Falls back to the English title when the main title is null or empty.
			tv_name.setText(TextUtils.isEmpty(book.getTitle()) ? book.getEnglishTitle() : book.getTitle());
			tv_author.setText(book.getAuthor());
			tv_price.setText(priceText(context, book));
		}
	}
}
