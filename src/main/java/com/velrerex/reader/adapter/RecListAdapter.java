/*
 * Binds a list of Book objects to list rows, one row per book. getView reuses recycled rows
 * through a ViewHolder kept in the view's tag, then fills in the cover, title, author and price
 * fields. Covers come from an ImageLoader that the adapter creates itself. The list is held by
 * reference, so its current size drives getCount.
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
 * 书城——Home-更多页
 */
public class RecListAdapter extends BaseAdapter {
	
	private static final String TAG = "RecListAdapter";
	private ImageLoader mImageLoader = null;
	private Context mContext = null; 
	private LayoutInflater inflater = null;
	/**
	 * Held by reference, so changes to the caller's list show up in getCount and getView.
	 */
	private List<Book> items;

	public RecListAdapter(Context context,List<Book> items) {
		mContext = context;
		this.items = items;
		mImageLoader = new ImageLoader(context);
		inflater = LayoutInflater.from(mContext);

	}

	@Override
	public int getCount() {
		return items.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		 ViewHolder holder =null;
		// A new row is inflated only when no recycled view is passed in; otherwise the holder
		// saved in the tag avoids repeated findViewById lookups.
		if(convertView==null){		
			convertView=inflater.inflate(R.layout.lv_bookcity_recommenditem, null);
			holder=new ViewHolder();
			holder.im_bookCover=(ImageView)convertView.findViewById(R.id.home_more_item_bookcover);
			holder.divider=(TextView) convertView.findViewById(R.id.home_more_item_divider);
			holder.tv_name=(TextView)convertView.findViewById(R.id.home_more_item_bookname);
			holder.tv_author=(TextView)convertView.findViewById(R.id.home_more_item_author);
			holder.tv_price=(TextView)convertView.findViewById(R.id.home_more_item_price);
			holder.tv_oldPrice = (TextView) convertView.findViewById(R.id.home_more_item_old_price);
			convertView.setTag(holder);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		Book book=items.get(position);
		// A book whose id is -1 skips all binding, so its row keeps whatever the recycled view
		// last showed.
		if(book.getBookId()!=-1){
			// The default cover is set before the async load so a reused row never briefly shows
			// the previous book's cover.
			holder.im_bookCover.setImageResource(R.drawable.book_default_cover);
			mImageLoader.DisplayImage(book.getBookThumbnailUrl(), holder.im_bookCover, false);			
			// The title falls back to the English title, then to an empty string. The explicit
			// empty text clears a value left over from row reuse.
			if(!TextUtils.isEmpty(book.getTitle())){
				holder.tv_name.setText(book.getTitle());
			}else {
				if (!TextUtils.isEmpty(book.getEnglishTitle())) {
					holder.tv_name.setText(book.getEnglishTitle());
				} else {
					holder.tv_name.setText("");
				}
			}
			if(!TextUtils.isEmpty(book.getAuthor())){
				holder.tv_author.setText(book.getAuthor());
			}else{
				holder.tv_author.setText("");
			}
			String newPrice = book.getDiscountPriceRMB(); 
			String oldPrice = book.getPriceRMB();
			String rmb = mContext.getResources().getString(R.string.rmb);
			// The old price is cleared up front so only the discount branch can fill it.
			holder.tv_oldPrice.setText("");
			// A discount shows only when the discount price is non-empty and differs as text from
			// the list price. For example, "9.9" against "19.9" shows the rmb prefix plus 9.9,
			// with 19.9 struck through.
			if(!TextUtils.isEmpty(newPrice)&&!newPrice.equals(oldPrice)){
				// Only the exact string "0.0" is shown as 免费.
				if ("0.0".equals(newPrice)) {
					holder.tv_price.setText("免费");
				} else {
					holder.tv_price.setText(rmb + newPrice);
				}
				if(!TextUtils.isEmpty(oldPrice)){
					holder.tv_oldPrice.setText(rmb + oldPrice);
					holder.tv_oldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				}else{
					holder.tv_oldPrice.setText("");
				}
			}else if(!TextUtils.isEmpty(oldPrice)){
				holder.tv_price.setText(rmb + oldPrice);
			}else{
				holder.tv_price.setText("");
			}
		}
		return convertView;
	}
	static class ViewHolder{
		ImageView im_bookCover;
		TextView divider;
		TextView tv_name;
		TextView tv_author;
		TextView tv_price;
		TextView tv_oldPrice;
	}
}
