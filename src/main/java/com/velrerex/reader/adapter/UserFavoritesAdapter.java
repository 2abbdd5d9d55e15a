/*
 * Lists purchased books, showing each one's cover, titles, a fixed "已购买" label and, depending on
 * its row in the download table, either reading progress or a download button. Rows are recycled
 * through a ViewHolder kept in the view's tag. Every state branch sets the visibility of the
 * button and both progress views, because a reused row still carries the previous book's state.
 * State codes are compared against Downloader's constants, and each download click creates a new
 * Downloader.
 */
package com.velrerex.reader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookState;
import com.velrerex.reader.services.Downloader;
import com.velrerex.reader.utils.ImageLoader;

import java.util.List;

public class UserFavoritesAdapter extends BaseAdapter {
	private SQLiteDatabase db = null;
	private List<BookState> items = null;
	private ImageLoader imageLoader = null;
	
	private Context context = null;
	public  UserFavoritesAdapter(Context context,List<BookState> items,SQLiteDatabase db){
		
		this.items = items;
		this.context = context;
		this.db = db;
		imageLoader = new ImageLoader(context);
	}
	@Override
	public int getCount() {

			// items must be non-null; a null list throws here.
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
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// Views are inflated and looked up once per new row, then reused through the tag.
		if(convertView==null){
			convertView = View.inflate(context, R.layout.lv_bookcity_syncitem, null);
			holder=new ViewHolder();
			holder.im_bookCover = (ImageView )convertView.findViewById(R.id.iv_usersync_bookcover);
			holder.tv_bookTitle = (TextView)convertView.findViewById(R.id.tv_usersync_booktitle);
			holder.tv_EnglishTitle = (TextView)convertView.findViewById(R.id.tv_usersync_bookentitle);
			holder.tv_isBuy = (TextView)convertView.findViewById(R.id.tv_usersync_buy);
			holder.pb_readProgress = (ProgressBar)convertView.findViewById(R.id.pb_sync_readProgress);
			holder.tv_readProgress = (TextView)convertView.findViewById(R.id.tv_sync_readProgress);
			holder.btn_isDownload = (Button)convertView.findViewById(R.id.btn_isDownload);
			convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder)convertView.getTag();
		}
		
		BookState itemData=items.get(position);
		final Book book = itemData.getBook();
			
		// The default cover is set as the background before DisplayImage, so a reused row does not
		// keep the previous book's background.
		holder.im_bookCover.setBackgroundResource(R.drawable.book_default_cover);
		imageLoader.DisplayImage(book.getBookThumbnailUrl(), holder.im_bookCover,
				false);
		holder.tv_bookTitle.setText(book.getTitle());
		holder.tv_EnglishTitle.setText(book.getEnglishTitle());
		holder.tv_isBuy.setText("已购买");
		
		
		String sql = "select bookId,isDownload from download where bookId=?";
    	
    	
    	Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(book.getBookId())});
    	// If there is no download row, the book is treated as not downloaded, as in the final else
    	// branch.
    	if(cursor.getCount() != 0)
    	{
    		cursor.moveToFirst();
    		int isDownload = Integer.parseInt(cursor.getString(1));
    		if(isDownload == Downloader.DOWNLOADED)
    		{
    			holder.btn_isDownload.setVisibility(View.GONE); 
    			holder.pb_readProgress.setVisibility(View.VISIBLE);
    			holder.tv_readProgress.setVisibility(View.VISIBLE);
    			holder.pb_readProgress.setMax(100);
    			// Example: "0.37" sets the bar to 37 of 100 and the text to "37%". Values of 1 or
    			// more are capped at 100.
    			float readSchedule = Float.parseFloat(itemData.getReadSchedule());
    			if(readSchedule >= 1)
    			{
    				readSchedule = 1;
    			}
    			holder.pb_readProgress.setProgress((int)(100*readSchedule));
    			holder.tv_readProgress.setText((int)(100*readSchedule)+"%");
    		}
    		else if(isDownload == Downloader.DOWNLOADING)
   			{
    			holder. btn_isDownload.setVisibility(View.VISIBLE);
    			holder. pb_readProgress.setVisibility(View.GONE);
    			holder. tv_readProgress.setVisibility(View.GONE);
    			holder. btn_isDownload.setEnabled(false);
    			holder. btn_isDownload.setText("正在下载");
   			}
   			else
   			{
   				holder. btn_isDownload.setVisibility(View.VISIBLE);
   				holder. btn_isDownload.setEnabled(true);
   				holder. btn_isDownload.setText("下载至本地");
   				holder. pb_readProgress.setVisibility(View.GONE);
   				holder. tv_readProgress.setVisibility(View.GONE);
   				holder. btn_isDownload.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The captured book is final, so the listener starts the download for the
						// book this row was bound to.
						new Downloader(book, context, false).startDownload();
					}
				});
   			}
    	}
        
        else
        {
        	holder. btn_isDownload.setVisibility(View.VISIBLE);
        	holder. btn_isDownload.setEnabled(true);
        	holder. btn_isDownload.setText("下载至本地");
        	holder. pb_readProgress.setVisibility(View.GONE);
        	holder. tv_readProgress.setVisibility(View.GONE);
        	holder. btn_isDownload.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new Downloader(book, context, false).startDownload();
				}
			});
        }
    	
    	if(!cursor.isClosed())
    	{
    		cursor.close();
    	} 
    	
		return convertView;
	}
	
	
	/**
	 * Stored in the row's tag, so getView can skip findViewById on reuse.
	 */
	class ViewHolder{
		ImageView im_bookCover; //图书封面
		TextView tv_bookTitle;//图书中文名称
		TextView tv_EnglishTitle;//图书英文名称
		TextView tv_isBuy;	//是否已经购买
		ProgressBar pb_readProgress;//阅读进度
		TextView tv_readProgress;
		Button btn_isDownload;//是否下载
	}

}
