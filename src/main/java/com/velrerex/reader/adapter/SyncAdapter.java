/*
 * Backs a grid of books, building each cell from a BookState and the local download table, and
 * starts downloads through a separate download service. getView reads each book's isDownload value
 * to choose the cell's look: a read percentage, a disabled "downloading" button, or a download
 * button. A click sends an intent to the service and records the book through the content
 * provider. The service reports back by broadcast, and DownloadReceiver finds the matching cell by
 * its bookId tag to show progress, mark the row DOWNLOADED, or clear a failed download. Broadcasts
 * are handled only between setRegisterReceiver and setUnregisterReceiver.
 */
package com.velrerex.reader.adapter;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookState;
import com.velrerex.reader.database.BookProviderMetaData;
import com.velrerex.reader.ui.MyGridView;
import com.velrerex.reader.utils.CommonUtil;
import com.velrerex.reader.utils.ImageLoader;
import com.velrerex.reader.utils.UIHelper;

import java.io.File;
import java.util.List;

/**
 * 
 * 功能描述:
 * 
 * 		实现Gridview及List的adapter逻辑处理
 */
public class SyncAdapter extends BaseAdapter{

	private List<BookState> dataList = null; //所有数据
	private SQLiteDatabase db = null;
	private Context context = null;	
	private int rowCount = 0;
	/**
	 * These two fields record the book and button of the most recent click on a download button in
	 * getView.
	 */
	private long downloadingBookId;
	private Button btn_load;        //用于保存正在下载的bookID对应的button，该buttont有同步进度。
	private ImageLoader mImageLoader = null;
	private DownloadReceiver mDownloadReceiver;
	
	/**
	 * DownloadReceiver searches this grid by tag to find the cell for a broadcast's bookId.
	 */
	private MyGridView gridView;
	
	public SyncAdapter(Context context,MyGridView view,List<BookState> books,SQLiteDatabase db)
	{
		this.dataList = books ;
		this.context = context;	
		this.db = db;
		this.gridView=view;
		// Integer division drops a partial row: 10 books give 3.
		rowCount = books.size()/3;
		mImageLoader = new ImageLoader(context);
	}
	
	/**
	 * These are the values of the isDownload column. getView compares against them,
	 * finishDownloadInfo writes 4, and preStoreDownloadInfo writes 1, the INIT value.
	 */
	public static final int INIT=1;
	public static final int DOWNLOADING=2;
	public static final int PAUSE=3;
	public static final int DOWNLOADED=4;
	
	
	
	
	public Button getBtn_load() {
		return btn_load;
	}

	public void setBtn_load(Button btn_load) {
		this.btn_load = btn_load;
	}

	
	/**
	 * 为外部数据库的同步提供支持
	 * @return 返回当前数据库的所有数据
	 */
	public List<BookState> getItems()
	{
		return  dataList;
	}
	
	/**
	 * 为外部数据库的setItmes提供支持
	 * @param items
	 */
	public void setItems(List<BookState> items)
	{
		this.dataList  = items;
	}
	
	
	/**
	 * 获取Item的数量
	 */
	@Override
	public int getCount() {		
		// A null list counts as empty here, but getItem and getView do not check for null.
		return null==dataList?0:dataList.size();
	}
	
	
	
	/**
	 * 获取当前位置的值
	 */
	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	
	/**
	 * 获取当前位置的id
	 */
	@Override
	public long getItemId(int position) {		
		// The id is the position, so it does not follow a book when setItems replaces the list.
		return position;
	}
	
	/**
	 * 获取显示内容
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
	
		if(convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.lv_sync_syncitem, null);
		}
		
		
		BookState itemData = dataList.get(position);
		
		final long bookId = itemData.getBook().getBookId();
		
		// The tag is the book id as a String. DownloadReceiver calls findViewWithTag with the
		// String bookId extra, which matches by equals, so both sides must stay Strings.
		convertView.setTag(String.valueOf(bookId));
		// A new holder is built on every call because the view's tag holds the book id, not a
		// holder.
		final SyncViewHolder viewHolder = new SyncViewHolder(convertView);
		viewHolder.setData(itemData);
		//获取数据库的数据，并且根据每个位置持有的id所对应的下载状态进行初始化
    	String sql = "select bookId,isDownload from download where bookId=?";
    	
    	
    	Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(bookId)});
    	// If there is no row, the book was never queued, and the else branch below treats it as
    	// not downloaded.
    	if(cursor.getCount() != 0)
    	{
    		cursor.moveToFirst();	
    		// The column is read as text and parsed; a non-numeric value throws
    		// NumberFormatException.
    		int isDownload = Integer.parseInt(cursor.getString(1));
    		//如果isDownload为DOWNLOADED，说明书已经下载完成，隐藏btn_isDownload并显示阅读进度
    		if(DOWNLOADED == isDownload)
    		{
    			viewHolder.btn_isDownload.setVisibility(View.INVISIBLE);
    			
    			// Example: "0.456" shows "已阅读45%". A value of 1.2 is capped at 1 and shows 100%.
    			float readSchedule = Float.parseFloat(itemData.getReadSchedule());
    			
    			if(readSchedule >= 1)
    			{
    				readSchedule = 1;
    			}
    			
    			viewHolder.tv_isBuy.setText("已阅读" + (int)(readSchedule*100) + "%");
    		}
    		else if(DOWNLOADING == isDownload)
   			{
   				//如果状态为正在下载，显示不可点击的btn_isDownload及相应的文本
   				viewHolder.btn_isDownload.setVisibility(View.VISIBLE);
   				viewHolder.btn_isDownload.setEnabled(false);
   				viewHolder.btn_isDownload.setText("正在下载");
   			}
   			else
   			{
   				//如果状态为未下载，显示下载按钮，并初始化下载监听事件
   				viewHolder.btn_isDownload.setVisibility(View.VISIBLE);
   				viewHolder.btn_isDownload.setEnabled(true);
   				viewHolder.btn_isDownload.setText("下载至本地");
   				// A view holds only one click listener, so the DownloadBtnListener set at the end
   				// of getView takes the place of this one. The INIT and PAUSE states also reach
   				// this branch.
   				viewHolder.btn_isDownload.setOnClickListener(new View.OnClickListener(){

   					@Override
   					public void onClick(View v) {
   						//给button添加标签，便于下载的时候能够获得button
   						viewHolder.btn_isDownload.setTag(bookId);
                        // Recording the book and button here lets code outside getView find the
                        // button that started the download.
                        downloadingBookId = bookId; //保存正在下载的bookid
                        
                        setBtn_load(viewHolder.btn_isDownload); //通过bookid可以从下载列表中找到对应的button
                        
                        startDownloadBook(bookId, false, position);
   					}
   					
   				});
   			}
    	}
        
        else
        {
    		//如果状态为未下载，显示下载按钮，并初始化下载监听事件
				viewHolder.btn_isDownload.setVisibility(View.VISIBLE);
				viewHolder.btn_isDownload.setEnabled(true);
				viewHolder.btn_isDownload.setText("下载至本地");
				viewHolder.btn_isDownload.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						//给button添加标签，便于下载的时候能够获得button
						viewHolder.btn_isDownload.setTag(bookId);
                      downloadingBookId = bookId; //保存正在下载的bookid
                      
                      setBtn_load(viewHolder.btn_isDownload); //通过bookid可以从下载列表中找到对应的button
                      
                      startDownloadBook(bookId, false, position);
					}
					
				});
        }
    	
    	// The cursor is closed on every path through getView, including the path with no matching
    	// row.
    	if(!cursor.isClosed())
    	{
    		cursor.close();
    	} 		
		
		//第一个为书籍图片
		mImageLoader.DisplayImage(itemData.getBook().getBookThumbnailUrl(), viewHolder.im_bookCover, false);
				
		//下载按钮的点击最终交由DownloadBtnListener处理
		viewHolder.btn_isDownload.setOnClickListener(new DownloadBtnListener(itemData,viewHolder,position));
	
		return convertView;
	}
	
	/**
     * 下载时暂时保存下载信息 
     * previewMode true为预览，false为正常下载 
     */  
    private void preStoreDownloadInfo(BookState state,boolean previewMode){    
    	
    	 // Looks up the book first, then inserts a new row or updates the existing one. Either
    	 // way, isDownload is left at 1 (INIT).
    	 ContentResolver cr = context.getContentResolver();
         Uri uri = BookProviderMetaData.DownLoadTableMetaData.CONTENT_URI;
    	
    	Book book = state.getBook();
        ContentValues cv = new ContentValues();
        cv.put("bookId", book.getBookId());
       
        //先查找数据，如果数据库存在bookId的记录则可以直接作为更新，否则进行插入。
        String[] projection = {"bookId"};
    	String selection = "bookId=?";
    	String[] selectionArgs = { String.valueOf(book.getBookId()) };
    	String sortOrder = null;
    	Cursor c = cr.query(uri,projection, selection, selectionArgs, sortOrder);
    	// The count is taken and the cursor closed before any write.
    	int count = c.getCount();
    	c.close();
    	//如果为0则插入记录
    	if(count == 0)
    	{
    		cv.put("zhname", book.getTitle());
    		cv.put("enname", book.getEnglishTitle());
    		cv.put("bookThumbnailUrl", book.getBookThumbnailUrl());
    		cv.put("downloadType", previewMode?2:1); //1是正式下载，2是预览下载  
            cv.put("isDownload", 1);
            cv.put("bookThumbnailUrl", book.getBookThumbnailUrl());
            cr.insert(uri, cv);
    	}
    	else
    	{
    		//更新已有记录
    		ContentValues values = new ContentValues();
    		values.put("zhname", book.getTitle());
    		values.put("enname", book.getEnglishTitle());
    		values.put("bookThumbnailUrl", book.getBookThumbnailUrl());
    		values.put("downloadType", previewMode?2:1); //1是正式下载，2是预览下载  
    		values.put("isDownload", 1);
    		
    		// The update addresses the book's row both by an appended path segment and by the
    		// bookId selection.
    		Uri uri4Book =   Uri.withAppendedPath(uri, String.valueOf(book.getBookId()));
    		cr.update(uri4Book, values, "bookId=?", new String[]{String.valueOf(book.getBookId())});
    	}
    	
    }
    
    
    /**
     * Setting isDownload to DOWNLOADED makes the next getView for this book show its read
     * percentage instead of a button. The id arrives as a String from the broadcast.
     */
    private void finishDownloadInfo(String mBookId)
    {
    	ContentValues cv = new ContentValues();
    	
    	Uri uri = BookProviderMetaData.DownLoadTableMetaData.CONTENT_URI;
    	
    	cv.put("bookId", mBookId);
    	cv.put("isDownload", DOWNLOADED);
    	
    	Uri uri4Book =   Uri.withAppendedPath(uri, mBookId);
    	ContentResolver cr = context.getContentResolver();
		cr.update(uri4Book, cv, "bookId=?", new String[]{mBookId});
    }
    
    /**
	 * 下载未完成的任务 
	 * */
	public void startUnCompleteTask(){    
		// Type 2 asks the service to resume unfinished tasks. setPackage limits the intent to this
		// app's own package.
		Intent mIntent = new Intent("com.velrerex.reader.download.IDownloadService").setPackage(context.getPackageName());
		
		mIntent.putExtra("type", 2); 
		context.startService(mIntent);
	}   
    
    /** 
     * 下载书籍 
     */  
    private void startDownloadBook(long mBookId,boolean previewMode,int position){    
    	Intent mIntent =  new Intent("com.velrerex.reader.download.IDownloadService").setPackage(context.getPackageName());
    	// Type 6 queues one book. The bookId (as a String), previewmode and position extras are
    	// the fields the receiver later reads back from the broadcast.
    	mIntent.putExtra("type", 6);   
    	mIntent.putExtra("bookId", String.valueOf(mBookId)); 
    	mIntent.putExtra("previewmode", previewMode);
    	mIntent.putExtra("position", position);
    	context.startService(mIntent);  
    }
    
    
    /**
     * Captures the BookState, holder and position of one cell, so the click acts on the book that
     * cell showed when it was bound.
     */
    private class DownloadBtnListener implements View.OnClickListener
    {

		private BookState state;
		private int position;
		private SyncViewHolder mViewHolder;
		
		public DownloadBtnListener(BookState state, SyncViewHolder viewHolder, int position) {
			super();
			this.state = state;
			this.mViewHolder = viewHolder;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			new Intent("com.velrerex.reader.download.IDownloadService");
			
			// Only a view whose id is R.id.btn_isDownload0 starts a download; clicks from any
			// other id do nothing.
			switch(v.getId())
			{
			//如果通过下载至本地按钮点击，直接加入下载队列
			case R.id.btn_isDownload0:
				
				// The service is started first, and then the download row is stored as INIT.
				startDownloadBook(state.getBook().getBookId(), false, position);
				
				preStoreDownloadInfo(state, false);
				
				//改变button状态及名称
				((Button)v).setText("开始下载");
				break;
			}
		}
    	
    }
	
    
    
    /**
     * Receives the download service's broadcasts and applies them to the database and to the
     * visible cells.
     */
    public class DownloadReceiver extends BroadcastReceiver {


		@Override

		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);
		}

		 

		private void handleIntent(Intent intent) {  
			if(intent == null)  
				return; 
			String action = intent.getAction();  
			// The registered filter matches only this action, so getAction is non-null for
			// broadcasts delivered here.
			if(action.equals("com.velrerex.reader.download")){

				int type = intent.getIntExtra("type", -1);

				int previewmode = intent.getIntExtra("previewmode", 1);
				
				String mBookId=intent.getStringExtra("bookId");
				
				int position=intent.getIntExtra("position", -1);
				
				int what = intent.getIntExtra("what", 1);
				
				// Without a bookId no cell or row can be matched, so the broadcast is dropped.
				if(null==mBookId)
					  return;  

				// Only what == 0 changes anything. When what is 1, which is also the default for a
				// missing extra, both listed types return without work.
				if(what == 0)
				{
					 switch(type)
					 {
						
				         case 0:
				           // The progress value is passed to the holder together with the book id.
				           int bytesread = intent.getIntExtra("progress", 0); 
						   
						   // findViewWithTag returns null when the book's cell is not currently in
						   // the grid, so invalidate is guarded below.
						   View bookCatalogItem=gridView.findViewWithTag(mBookId);
						
						   SyncViewHolder downloadTaskView=new SyncViewHolder(bookCatalogItem);
						   downloadTaskView.setData(mBookId, bytesread);
						   if(bookCatalogItem!=null)bookCatalogItem.invalidate();
						 break;
					 
					     case 1:
					    	
					    	// The database is updated before the cell, so a cell that is off
					    	// screen shows the downloaded state when it is next rebuilt.
					    	finishDownloadInfo(mBookId);
					    	
					    	View bookCatalogItemFinished=gridView.findViewWithTag(mBookId);
					    	SyncViewHolder downloadTaskViewFinished=new SyncViewHolder(bookCatalogItemFinished);
					    	downloadTaskViewFinished.removeButton();
					    	if(bookCatalogItemFinished!=null)bookCatalogItemFinished.invalidate();
							break;
						  	  
						case 9:
							// A missing error_code defaults to 3, the network-loss message. The
							// row and zip are removed so the book shows a download button again.
							int code = intent.getIntExtra("error_code", 3);
							clearDownloadedCache(mBookId);

							handleError(null, code);
							break;  
					 }  
				}
				else if(what == 1)
				{
					switch(type)
					{
       				case 0:
       					break;
       				case 1:
       					break;
				  }  
				}
		}
	}  
		 
		private void handleError(String url, int code) {
			
			// Codes 0 and 3 share one message. Any code not listed here shows nothing.
			switch(code)
			{
			case 0:
			case 3:
				UIHelper.showFriendlyMsg(context, "无法连接网络,下载在网络恢复后继续");
				break;
			case 1: 
				UIHelper.showFriendlyMsg(context, "连接超时，请检查网络后重试，下载在网络恢复后继续");
				break;
			case 2:
				UIHelper.showFriendlyMsg(context, "存储卡空间不足");
				break;  
			}  
		}  
	}  
    
    
	/**
	 * Each call registers a new receiver. setUnregisterReceiver must be called with the same
	 * context afterwards; unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	public void setRegisterReceiver() {
		mDownloadReceiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
	
		filter.addAction("com.velrerex.reader.download");
		context.registerReceiver(mDownloadReceiver, filter);
	}

	public void setUnregisterReceiver() {
		context.unregisterReceiver(mDownloadReceiver);
	}
    
    
    /**
     * Deletes the book's download row if one exists, then deletes its zip at booksDir + id +
     * ".zip". For example, id "42" gives the file 42.zip inside the books directory.
     */
    private void clearDownloadedCache(String mBookId) {
		
		ContentResolver cr = context.getContentResolver();
		
		Uri uri = BookProviderMetaData.DownLoadTableMetaData.CONTENT_URI;
		
		String[] projection = {"bookId"};
    	
    	String selection = "bookId=?";
    	
    	String[] selectionArgs = { mBookId };
	
    	String sortOrder = null;

    	Cursor cursor = cr.query(uri,
    			projection, selection, selectionArgs, sortOrder);
		
    	if(cursor.getCount() != 0)
    	{
    		Uri	uri4Book =   Uri.withAppendedPath(uri, mBookId);
		
    		cr.delete(uri4Book, "bookId=?", new String[]{mBookId});
    		
    	}
    	
    	File file = new File(CommonUtil.getBooksDir()+mBookId+".zip");
    
    	// The file is deleted only when it sits directly in the books directory, so an id that
    	// contains path separators cannot lead to a file elsewhere.
    	if(file.exists() && file.getParentFile().equals(new File(CommonUtil.getBooksDir())))
    	{
    		file.delete();
    	}
    	
    	// The query cursor is closed only after both the row and the file have been handled.
    	if(!cursor.isClosed())cursor.close();
		
	}
}
