/*
 * Grid adapter for discounted books. Each cell shows the cover loaded through Universal Image
 * Loader and the title with an English fallback. It also shows the regular price struck through
 * when it differs from the discount, and the current price from BookCityFragmentAdapter.priceText,
 * so free items read 免费.
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrerex.reader.R;
import com.velrerex.reader.bean.Book;

import java.util.List;

/**
 * 特价书表格：原价划线，折扣价，0为"免费"
 */
public class PriceFragmentAdapter extends BaseAdapter {
	private Context mContext;
	private List<Book> items;
	private DisplayImageOptions options;

	public PriceFragmentAdapter(Context context, List<Book> items, DisplayImageOptions options) {
		mContext = context;
		this.items = items;
		this.options = options;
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
			convertView = View.inflate(mContext, R.layout.fragment_pricebook_gridview_item, null);
			holder = new ViewHolder();
			holder.im_bookCover = (ImageView) convertView.findViewById(R.id.fm_bookcover);
			holder.tv_name = (TextView) convertView.findViewById(R.id.fm_bookname);
			holder.tv_oldPrice = (TextView) convertView.findViewById(R.id.fm_original_book_price);
			holder.tv_price = (TextView) convertView.findViewById(R.id.fm_discount_book_price);
			// The strike-through flag is set once when the cell is created, and recycled cells
			// keep it.
			holder.tv_oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Book book = items.get(position);
		ImageLoader.getInstance().displayImage(book.getBookThumbnailUrl(), holder.im_bookCover, options);
		holder.tv_name.setText(TextUtils.isEmpty(book.getTitle()) ? book.getEnglishTitle() : book.getTitle());
		String oldPrice = book.getPriceRMB();
		// The old price is shown only when both price strings are non-empty and not equal. Because
		// strings are compared, "30" and "30.00" count as different and both prices are shown.
		if (!TextUtils.isEmpty(oldPrice) && !TextUtils.isEmpty(book.getDiscountPriceRMB())
				&& !oldPrice.equals(book.getDiscountPriceRMB())) {
			holder.tv_oldPrice.setVisibility(View.VISIBLE);
			holder.tv_oldPrice.setText(mContext.getString(R.string.rmb) + oldPrice);
		} else {
			// GONE removes the view from the layout. This branch also hides it in a recycled cell
			// that showed it before.
			holder.tv_oldPrice.setVisibility(View.GONE);
		}
		// priceText prefers the discount when one is present, so this field shows the discount
		// while tv_oldPrice shows priceRMB.
		holder.tv_price.setText(BookCityFragmentAdapter.priceText(mContext, book));
		return convertView;
	}

	static class ViewHolder {
		ImageView im_bookCover;
		TextView tv_name;
		TextView tv_oldPrice;
		TextView tv_price;
	}
}
