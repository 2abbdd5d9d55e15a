/*
 * Binds Book items to price list rows showing the cover, both titles, the author and the prices.
 * Every call inflates a new row and looks up its views, ignoring the recycled view passed in. The
 * cover starts as a default image, then an ImageLoader created with the adapter is given the
 * thumbnail URL and the same ImageView. A zero discount price hides the list price and shows a
 * free label. Otherwise the list price is struck through next to the discount price.
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.utils.ImageLoader;

import java.util.List;

public class PriceListAdapter extends BaseAdapter {
	private final String TAG = "PriceListAdapter";
	private Context mContext = null;
	private List<Book> items;
	private ImageLoader mImageLoader;

	public PriceListAdapter(Context context, List<Book> items) {
		this.mContext = context;
		this.items = items;
		this.mImageLoader = new ImageLoader(context);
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
	public View getView(int position, View view, ViewGroup parent) {
		View itemView = View.inflate(mContext, R.layout.lv_bookcity_priceitem, null);
		ImageView im_bookCover = (ImageView) itemView.findViewById(R.id.lv_rec_im_bookcover);
		TextView tv_bookName = (TextView) itemView.findViewById(R.id.lv_rec_tv_book_zh_name);
		TextView tv_bookEnName = (TextView) itemView.findViewById(R.id.lv_rec_tv_en_book_name);
		TextView tv_bookAuthor = (TextView) itemView.findViewById(R.id.lv_rec_tv_book_author);
		TextView tv_bookPrice = (TextView) itemView.findViewById(R.id.lv_price_tv_book_price);
		TextView tv_discountPrice = (TextView) itemView.findViewById(R.id.lv_price_tv_book_discount_price);
		Book item = items.get(position);
		String url = item.getBookThumbnailUrl();
		// The placeholder is set before the loader call, so anything DisplayImage sets lands over
		// it.
		im_bookCover.setImageResource(R.drawable.book_default_cover);
		im_bookCover.setScaleType(ScaleType.FIT_XY);
		mImageLoader.DisplayImage(url, im_bookCover, false);
		tv_bookName.setText(item.getTitle());
		tv_bookEnName.setText(item.getEnglishTitle());
		tv_bookAuthor.setText(item.getAuthor());
		// The discount price is stored as text and parsed here, so it must be numeric. Values such
		// as 0 or 0.00 parse to zero and take the free branch.
		float discountPrice = Float.parseFloat(item.getDiscountPriceRMB());
		if (discountPrice == 0) {
			tv_bookPrice.setVisibility(View.GONE);
			tv_discountPrice.setText("免费");
		} else {
			tv_bookPrice.setVisibility(View.VISIBLE);
			// setFlags replaces the paint's flags with only the strike-through flag; it does not
			// add to them.
			tv_bookPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			tv_bookPrice.setText("￥" + item.getPriceRMB());
			tv_discountPrice.setText("￥" + item.getDiscountPriceRMB());
		}
		return itemView;
	}

	class ViewHolder {
		ImageView im_bookCover;
		TextView tv_bookName;
		TextView tv_bookEnName;
		TextView tv_bookAuthor;
		TextView tv_bookPrice;
		TextView tv_discountPrice;
	}

}
