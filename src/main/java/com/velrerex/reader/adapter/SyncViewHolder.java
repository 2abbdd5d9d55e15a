/*
 * Holds references to the views of one sync-list row and fills them from a book's state or from a
 * download progress value. The constructor looks the views up once from a parent view. Every
 * public update method checks the init flag first, so a holder built from a null parent ignores
 * all calls instead of touching unset fields.
 */
package com.velrerex.reader.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookState;
import com.velrerex.reader.download.DownloadTask;

public class SyncViewHolder {
	
	public static final int KEY_BOOKCOVER=0;
	
	public static final int KEY_BOOKTITLE=1;
	
	public static final int KEY_AUTHOR=2;
	
	public static final int KEY_ISBUY=3;
	
	public static final int KEY_PROGRESS=4;
	
	
	/**
	 * Set only when the constructor gets a non-null parent, and it guards every later view access.
	 */
	private boolean hasInited = false;
	
	public ImageView im_bookCover;   		//图书封面
	public TextView tv_bookTitle; 			//图书中文名称
	public TextView tv_author;        	  	//作者名字	
	public TextView tv_isBuy;				//是否已经购买	
	public Button btn_isDownload;           //下载按钮          
	public TextView tv_divider;             //分隔符
	
	
	/**
	 * Finds each widget by its row layout id; a null parent leaves all fields null and the holder
	 * inert.
	 */
	public SyncViewHolder(View parent)
	 {
		 if(null!=parent){
			
			 im_bookCover= (ImageView) parent.findViewById(R.id.sync_item_bookcover0);
			 
			 tv_bookTitle= (TextView) parent.findViewById(R.id.tv_usersync_booktitle0);
			
			 tv_author= (TextView) parent.findViewById(R.id.tv_usersync_anthor0);
			
			 tv_isBuy= (TextView) parent.findViewById(R.id.tv_usersync_buy0);
			 
			 tv_divider = (TextView) parent.findViewById(R.id.tv_usersync_divider0);
			
			 btn_isDownload= (Button)parent.findViewById(R.id.btn_isDownload0);
			 
			 hasInited=true;
		 }
	 }
	 
	 
	 public void setData(BookState bookState)
	 {
	    
	   if(hasInited)
	   {
		   // Title and author come from the state's Book, while the purchase label is the same
		   // fixed text for every row.
		   Book book = bookState.getBook();
		   
		   tv_bookTitle.setText(book.getTitle());
		   tv_author.setText(book.getAuthor());
		   tv_isBuy.setText("已购买");
		   
		   int mProgress = bookState.getDownloadProgress();
		   
		   if(btn_isDownload!=null&&TextUtils.isEmpty(String.valueOf(mProgress))){
			   btn_isDownload.setText("正在下载");
		   }
		   
	   }
	  }

	public void onPause(){
	 }
	 
	 
	 /**
	  * A progress of 45 goes through the else branch and shows as "45%" on the button.
	  */
	 public void setData(String bookid,int progress)
	 {
    
	  if(hasInited)
	  {				  
		   //读取下载进度
		   if(TextUtils.isEmpty(String.valueOf(progress)))
		   {
			   btn_isDownload.setText("正在下载");
		   }
		   else
		   {
			  
			   btn_isDownload.setText(progress+"%");
		   }
	  
	 }
	 
  } 
   
	/**
	 * INVISIBLE rather than GONE keeps the button's layout space, so the rest of the row does not
	 * shift.
	 */
	public void removeButton(){
		if(hasInited){
			  btn_isDownload.setVisibility(View.INVISIBLE);
		}
	}
    
	/**
	 * Only an interrupted task on an initialized holder calls the pause hook.
	 */
	public void bindTask(DownloadTask task) {
		
		if(hasInited && task.isInterrupt()) {
			onPause();
		}

	}
	
}
