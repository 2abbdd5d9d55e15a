/*
 * Shows the locally stored books as a shelf: the most recently downloaded book sits in a header
 * panel and the rest fill a grid. init() reloads every row of the download table into the shared
 * books list when the view is created, on resume and after a delete tap. Both the header and
 * BookshelfAdapter read that list, with the adapter offset by one so it skips the header book.
 * Tapping a book re-reads its row and, once it is downloaded, opens the reader that matches its
 * stored book type. A long press offers deletion, which removes the book's database records and
 * its file; the handle db is opened in init, shared by the click handlers and deleteInfo, and
 * closed in onDestroy.
 */
package com.velrerex.reader.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.activities.EpubReadActivity;
import com.velrerex.reader.activities.Read;
import com.velrerex.reader.activities.ThirdEpubActivity;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.FileInfo;
import com.velrerex.reader.bean.ListItemBean;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.reader.database.BookmarkDBHelper;
import com.velrerex.reader.database.MarkHelper;
import com.velrerex.reader.download.TextUtils;
import com.velrerex.reader.services.Downloader;
import com.velrerex.reader.ui.MyGridView;
import com.velrerex.reader.utils.CommonUtil;
import com.velrerex.reader.utils.ImageLoader;
import com.velrerex.reader.utils.MathUtil;
import com.velrerex.reader.utils.StringUtils;
import com.velrerex.reader.utils.UIHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookShelfFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private Context context;
	/**
	 * Shelf contents in download-time order, newest first; index 0 is drawn in the header panel
	 * and indexes 1..size-1 are drawn in the grid.
	 */
	private ArrayList<Book> books = new ArrayList<Book>();
	private BookshelfAdapter mAdapter;
	private MyGridView gv = null;

	private RelativeLayout rl = null;
	private TextView tv_name = null;
	private TextView tv_name_en = null;
	private TextView tv_state = null;
	private TextView tv_author_en;
	private TextView tv_author_zh;
	private ImageView iv_cover = null;

    private ImageLoader mImageLoader = null;

	/**
	 * Opened afresh by each init() call and reused by the click handlers and deleteInfo, so those
	 * handlers rely on init() having run first.
	 */
	private SQLiteDatabase db;
	private BookDBHelper dbHelper;
	private View popView;
	private AppContext appContext;

	private int verticalMinDistance = 20;
	private int minVelocity = 0;
	private int rowCount = 0;

	private Map<Integer, String> tests = new HashMap<Integer, String>();
	// 书籍id对应的阅读状态控件
	private Map<Long, TextView> bookStates = new HashMap<Long, TextView>();

	/**
	 * Turns a broadcast progress percentage into the status text of the grid cell registered for
	 * that book id; for example progress 37 shows "已读37%", 100 or more shows the finished label,
	 * and 0 or less shows the unread label.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int progress = intent.getIntExtra("progress", 0);
			long bookId = intent.getLongExtra("bookId", 0L);
			TextView tView = bookStates.get(bookId);
			if (progress >= 100) {
				tView.setText("已读完");
			} else if (progress <= 0) {
				tView.setText("未读");
			} else {
				tView.setText("已读" + progress + "%");
			}
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for inflating popups, loading assets and building intents after the fragment is
		// created.
		context = getActivity();
		appContext = (AppContext) getActivity().getApplication();
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_bookshelf, container,false);
        mImageLoader = new ImageLoader(context);

        dbHelper = new BookDBHelper(getActivity());
		// 书籍列表
		gv = (MyGridView) v.findViewById(R.id.gridview_bookshelf);

		// 第一本书
		rl = (RelativeLayout) v.findViewById(R.id.fragment_bookshelf_firstbook_rl);
		iv_cover = (ImageView) v.findViewById(R.id.fragment_bookshelf_firstbook_cover);
		tv_name = (TextView) v.findViewById(R.id.fragment_bookshelf_firstbook_name);
		tv_name_en = (TextView) v.findViewById(R.id.fragment_bookshelf_firstbook_name_en);
		tv_state = (TextView) v.findViewById(R.id.fragment_bookshelf_firstbook_state);

        // Loads the shelf as soon as the header and grid views are found, because init() writes
        // straight into them.
        init();

		return v;
	}

	/**
	 * Closes the database that the last init() opened, so that no query can run after the fragment
	 * is gone.
	 */
	@Override
	public void onDestroy() {
		// 关闭数据库链接
		if (db.isOpen()) {
			db.close();
			db = null;
		}
		super.onDestroy();
	}

	/**
	 * 绑定数据
	 */

	private void init() {

        // init() runs again on resume and after each delete tap, so the list is emptied first to
        // avoid adding the same rows twice.
        if(books!=null && books.size()!=0){
            books.clear();
        }

		// Sorted by downloadTime descending, which makes the newest download index 0 and therefore
		// the header book.
		db = dbHelper.getReadableDatabase();
		// 查询download表中的所有记录，按下载时间倒序
		Cursor cursor = db.query("download", null, null, null, null, null, "downloadTime desc");

		// 将书籍加入到书籍集合

		while (cursor.moveToNext()) {
			// Builds one Book per download row, copying the ids, titles, cover URL, sizes,
			// download flag, file path and book type.
			Book book = new Book();
			book.setBookId(cursor.getInt(cursor.getColumnIndex("bookId")));
			book.setTitle(cursor.getString(cursor.getColumnIndex("zhname")));
			book.setEnglishTitle(cursor.getString(cursor.getColumnIndex("enname")));
			book.setBookThumbnailUrl(cursor.getString(cursor.getColumnIndex("bookThumbnailUrl")));
			book.setCompeleteSize(cursor.getLong(cursor.getColumnIndex("completeSize")));
			book.setTotalSize(cursor.getLong(cursor.getColumnIndex("totalSize")));
			book.setReadOrDown(cursor.getString(cursor.getColumnIndex("isDownload")));
			book.filePath = cursor.getString(cursor.getColumnIndex("filePath"));
			book.bookType = cursor.getInt(cursor.getColumnIndex("bookType"));
			
			String enBookReadProgress = cursor.getString(cursor.getColumnIndex("enBookReadProgress"));
			String zhBookReadProgress = cursor.getString(cursor.getColumnIndex("zhBookReadProgress"));
			
			// Only the progress for the current reading type is parsed (0 means the English
			// progress, anything else the Chinese one), and an empty stored string counts as 0.0,
			// so the other progress keeps the Book default.
			int curReadType = cursor.getInt(cursor.getColumnIndex("curReadBookType"));
			book.setCurReadType(curReadType);
			if(curReadType == 0){
				if(TextUtils.isEmpty(enBookReadProgress)){
					book.setEnBookReadProgress(0.0f);
				}else{
					book.setEnBookReadProgress(Float.parseFloat(cursor.getString(cursor.getColumnIndex("enBookReadProgress"))));
				}
			}else{
				if(TextUtils.isEmpty(zhBookReadProgress)){
					book.setZhBookReadProgress(0.0f);
				}else{
					book.setZhBookReadProgress(Float.parseFloat(cursor.getString(cursor.getColumnIndex("zhBookReadProgress"))));
				}
			}
			books.add(book);
		}

		if (!cursor.isClosed()) {
			cursor.close();
		}
		// With no rows the header listeners are removed, so taps on an empty header do nothing,
		// and no adapter is set.
		if (books.isEmpty()) {
			UIHelper.showFriendlyMsg(context,"书架暂时没有书籍");
			rl.setOnClickListener(null);
			rl.setOnLongClickListener(null);
		} else {

			// The header always shows the first, newest book; the grid adapter starts from index
			// 1.
			Book book = books.get(0);
			String bookUrl = book.getBookThumbnailUrl();
            // The cover is set in layers: the default picture first, then the loader's image for
            // the URL, then an asset picture for id 0, then a decoded local file for EPUB books,
            // and each later step can replace the earlier one.
            iv_cover.setImageResource(R.drawable.book_default_cover);
            iv_cover.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageLoader.DisplayImage(bookUrl, iv_cover, false);

			// Book id 0 uses a bundled asset image for its cover, and the delete handlers refuse
			// to remove this id.
			if (book.getBookId() == 0) {
				try {

					Bitmap bitmap = BitmapFactory.decodeStream(context.getAssets().open("0Image"));
					iv_cover.setImageBitmap(bitmap);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// For EPUB books the thumbnail URL is a local file path, decoded with options from
			// MathUtil so a large cover can be scaled; if decoding throws, any bitmap already made
			// is recycled and the earlier cover stays.
			if(book.bookType == FileInfo.BookType.EPUB ){
				if(!TextUtils.isEmpty(bookUrl)){
					File file = new File(bookUrl);
					if (file.exists()) {
						Bitmap eBitmap = null;
						try{
							 BitmapFactory.Options options = MathUtil.findBetterOptions(new File(bookUrl));  
							 eBitmap = BitmapFactory.decodeFile(bookUrl, options);
							 iv_cover.setImageBitmap(eBitmap);
						}catch(Exception e){
							if(eBitmap!=null){
								eBitmap.recycle();
							}
						}
						
					}
				}
			}
			tv_name.setText(book.getTitle());
			tv_name_en.setText(book.getEnglishTitle());
			tv_state.setText("");
			// Status text appears only when isDownload parses to Downloader.DOWNLOADED; otherwise
			// the label stays empty.
			if (Integer.parseInt(book.getReadOrDown()) == Downloader.DOWNLOADED) {
				// Both progress values at 0.0 show the unread label; otherwise the current type
				// decides which fraction is shown, where 1.0 or more means finished.
				if(book.getEnBookReadProgress() == 0.0f && book.getZhBookReadProgress() == 0.0f){
					tv_state.setText("未读");
				}else if(book.getCurReadType() == 0){
					float tempprogress = book.getEnBookReadProgress();
					if (tempprogress >= 1.0f) {
						tv_state.setText("已读完");
					} else {
						// The fraction is scaled to a whole percent by truncation, so 0.456
						// becomes 45 and shows "已读45%".
						tv_state.setText("已读" + (int)(book.getEnBookReadProgress() * 100) + "%");
						tv_state.setText("已读" + (int) (tempprogress * 100) + "%");
					}
				}else if(book.getZhBookReadProgress() >= 1.0f){
					tv_state.setText("已读完");
				}else{
					tv_state.setText("已读" + (int)(book.getZhBookReadProgress() * 100) + "%");
				}
			}

			/** 设置书籍长按事件 */
			rl.setOnLongClickListener(new View.OnLongClickListener() {
				// Always 0, so this menu always acts on the header book; the first branch below is
				// taken only when the header book is the sole book on the shelf.
				int bookIndex = 0;
				private int bookId;
				
				@Override
				public boolean onLongClick(View v) {
					popView = ((Activity)context).getLayoutInflater().inflate(R.layout.bookmarkshelf_long_delete, null);
					Button delete = (Button) popView.findViewById(R.id.bookshelf_long_delete_delete);
					Button cancel = (Button) popView.findViewById(R.id.bookshelf_long_delete_cancel);
					delete.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							 // 删除数据库中的记录
							if(bookIndex ==books.size()-1){
								// A value of 0 marks the book that cannot be deleted; any other id
								// has its records removed through deleteInfo before the file is
								// deleted.
								bookId = (int) books.get(bookIndex).getBookId();
								if (bookId == 0) {
									UIHelper.showFriendlyMsg(context,"该书不能删除");
								} else {
									deleteInfo(bookId);
									String saveDir = null;
									// A TXT book lives at its own filePath and has its markhelper
									// rows removed by path, while other types are stored as
									// <booksDir><id>.zip.
									if (books.get(bookIndex).bookType == FileInfo.BookType.TXT) {
										saveDir =  books.get(bookIndex).filePath;
										MarkHelper markHelper = new MarkHelper(context);
										SQLiteDatabase db = markHelper.getWritableDatabase();
										db.delete("markhelper", "path=?", new String[] { books.get(bookIndex).filePath });
										db.close();
									}else{
										saveDir = CommonUtil.getBooksDir() + String.valueOf(bookId) + ".zip";
									}
									// The list entry is removed before init() runs, although
									// init() clears and reloads the list from the database anyway.
									books.remove(books.size() - 1);
									File file = new File(saveDir);
									if (file.exists()) {
										file.delete();
									}
								}
							}else{
								bookId = (int) books.get(bookIndex).getBookId();
								if (bookId == 0) {
									UIHelper.showFriendlyMsg(context,"该书不能删除");
									
								} else {
									deleteInfo(bookId);
									String saveDir = null;
									if (books.get(bookIndex).bookType == FileInfo.BookType.TXT) {
										saveDir =  books.get(bookIndex).filePath;
										MarkHelper markHelper = new MarkHelper(context);
										SQLiteDatabase db = markHelper.getWritableDatabase();
										db.delete("markhelper", "path=?", new String[] { books.get(bookIndex).filePath });
										db.close();
									}else{
										saveDir = CommonUtil.getBooksDir() + String.valueOf(bookId) + ".zip";
									}
									books.remove(bookIndex);
									File file = new File(saveDir);
									if (file.exists()) {
										file.delete();
									}
								}
							}
							 
							// Rebuilds the header, the grid and its adapter from the database
							// after the delete, so the next newest book moves into the header.
							init();
							 popView.setVisibility(View.GONE);
						}
					});
					cancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							 popView.setVisibility(View.GONE);
						}
					});

					// The popup is full width and anchored at the bottom of the screen; both
					// buttons hide its content view by setting popView to GONE.
					PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					popupWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
					return true;
				}
			});

			// 设置书籍点击事件
			rl.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Reads index 0 when tapped, not when the listener was set, so it follows
					// whatever list the latest init() loaded.
					Book book = books.get(0);

					String sql = "select isDownload,downloadType,bookType,filePath from download where bookId=?";

					// The row is fetched again by id so the launch uses the stored download state,
					// type and path rather than the cached Book.
					Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(book.getBookId()) });

					// Column 0 is isDownload, 1 is downloadType, 2 is bookType and 3 is filePath,
					// following the select list; a book that is not downloaded opens nothing.
					if (cursor.moveToFirst() && Integer.parseInt(cursor.getString(0)) == Downloader.DOWNLOADED) {
						
						// EPUB opens ThirdEpubActivity and TXT opens Read, each given a FileInfo
						// built from the stored path; VELREREX opens EpubReadActivity with the
						// whole Book.
						if(cursor.getInt(2) == FileInfo.BookType.EPUB){
							FileInfo fileInfo = new FileInfo();
							fileInfo.path = cursor.getString(3);
							fileInfo.type = FileInfo.BookType.EPUB;
										
							Intent in = new Intent(context, ThirdEpubActivity.class);
							in.putExtra("fileInfo", fileInfo);
							startActivity(in);
						}else if(cursor.getInt(2) == FileInfo.BookType.TXT){
							FileInfo fileInfo = new FileInfo();
							fileInfo.path = cursor.getString(3);
							fileInfo.type = FileInfo.BookType.TXT;
										
							Intent intent = new Intent(context, Read.class);
							intent.putExtra("fileInfo", fileInfo);
							startActivity(intent);
						}else if(cursor.getInt(2) == FileInfo.BookType.VELREREX){
							Intent intent = new Intent(context, EpubReadActivity.class);
							intent.putExtra("book", book);
							// Preview mode is on for every downloadType except 1.
							intent.putExtra("isPreview", cursor.getInt(1) == 1 ? false : true);

							startActivity(intent);
						}					
				

					}
					if (!cursor.isClosed()) {
						cursor.close();
					}
				}
			});

			mAdapter = new BookshelfAdapter(context, books);
			gv.setAdapter(mAdapter);
			gv.setOnItemClickListener(this);
			ItemOnLongClick();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// 第一本书单独显示，列表从第二本开始
		Book book = books.get(position + 1);

		// Same lookup and dispatch as the header tap, with the grid position shifted by one to
		// reach the list index, so grid cell 0 is books[1].
		String sql = "select isDownload,downloadType,bookType,filePath from download where bookId=?";

		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(book.getBookId()) });

		// Nothing is launched unless the stored download flag equals Downloader.DOWNLOADED.
		if (cursor.moveToFirst() && Integer.parseInt(cursor.getString(0)) == Downloader.DOWNLOADED) {
			if(cursor.getInt(2) == FileInfo.BookType.EPUB){
				FileInfo fileInfo = new FileInfo();
				fileInfo.path = cursor.getString(3);
				fileInfo.type = FileInfo.BookType.EPUB;
							
				Intent in = new Intent(context, ThirdEpubActivity.class);
				in.putExtra("fileInfo", fileInfo);
				startActivity(in);
			}else if(cursor.getInt(2) == FileInfo.BookType.TXT){
				FileInfo fileInfo = new FileInfo();
				fileInfo.path = cursor.getString(3);
				fileInfo.type = FileInfo.BookType.TXT;
							
				Intent intent = new Intent(context, Read.class);
				intent.putExtra("fileInfo", fileInfo);
				startActivity(intent);
			}else if(cursor.getInt(2) == FileInfo.BookType.VELREREX){
				Intent intent = new Intent(context, EpubReadActivity.class);
				intent.putExtra("book", book);
				// Preview is requested unless downloadType is 1, the same rule as the header tap.
				intent.putExtra("isPreview", cursor.getInt(1) != 1);

				startActivity(intent);
			}					
	

		}
		if (!cursor.isClosed()) {
			cursor.close();
		}

	}
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so progress saved by a reader activity shows when the user
		// returns.
		init();
	}
	/**
	 * 删除逻辑
	 * 
	 * @param bookId
	 */
	private void deleteInfo(long bookId) {
		// 删除download中记录
		db.delete("download", "bookId=?", new String[] { String.valueOf(bookId) });
		// 删除bookdata中记录
		db.delete("bookdata", "bookId=?", new String[] { String.valueOf(bookId) });
		// 删除笔记
		db.delete("note", "BookID=?", new String[] { String.valueOf(bookId) });

		// 删除书签
		BookmarkDBHelper helper = new BookmarkDBHelper(context);
		// Bookmarks sit in the database behind BookmarkDBHelper, separate from the download,
		// bookdata and note rows removed above through db.
		helper.deleteAll(bookId);
		helper.closeDB();
	}

	/**
	 * Feeds the grid from the shared books list while skipping index 0, which is shown in the
	 * header.
	 */
	class BookshelfAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<Book> items;
		private ImageLoader mImageLoader;

		public BookshelfAdapter(Context context, ArrayList<Book> items) {
			this.items = items;
			inflater = LayoutInflater.from(context);
			mImageLoader = new ImageLoader(context);
			// Integer division of the grid item count by 3; for example 8 books give 7 grid items
			// and a rowCount of 2.
			rowCount = (items.size() - 1) / 3;
		}

		@Override
		public int getCount() {
			// One fewer than the list size, because the header book is not in the grid.
			return items.size() - 1;
		}

		@Override
		public Object getItem(int position) {
			// Grid position p maps to list index p + 1.
			return items.get(position + 1);
		}

		@Override
		public long getItemId(int position) {
			// The id is the list index of the book, not its book id.
			return position + 1;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// When a cell view is reused, this fresh bean is replaced by the one saved in the
			// view's tag.
			ListItemBean bean = new ListItemBean();
			Book book = items.get(position + 1);
			// Child views are looked up only when a new cell is inflated, then kept in the tag for
			// reuse.
			if (view == null) {
				view = inflater.inflate(R.layout.f_bookshelf_list_item, null);

				bean.zhBookName = (TextView) view.findViewById(R.id.bookshelf_item_name);
				bean.mImageView = (ImageView) view.findViewById(R.id.bookshelf_item_bookcover);
				bean.bookState = (TextView) view.findViewById(R.id.bookshelf_item_progress);
				
				bean.bookId = items.get(position + 1).getBookId();
				long bookId = book.getBookId();
				tests.put(Integer.parseInt(String.valueOf(bookId)), "aaaaa");
				
				// A book id keeps the first status TextView registered for it; later cells for
				// that id do not replace it, and the download receiver updates that stored view.
				if(!bookStates.containsKey(bookId)){
					bookStates.put(bookId, bean.bookState);
				}

				view.setTag(bean);

			} else {
				bean = (ListItemBean) view.getTag();

			}
			String bookUrl = book.getBookThumbnailUrl();

            // The cover follows the same layering as the header: the default picture, then the
            // loader, then the id 0 asset, then the local EPUB file.
            bean.mImageView.setImageResource(R.drawable.book_default_cover);
            bean.mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageLoader.DisplayImage(bookUrl, bean.mImageView, false);
			// The text overlay is hidden on every bind so a reused cell from a TXT book does not
			// show a stale title.
			view.findViewById(R.id.tv_bookshelf_txt_name).setVisibility(View.GONE);

			if (book.getBookId() == 0) {
				try {
					Bitmap bitmap = BitmapFactory.decodeStream(context.getAssets().open("0Image"));
					
					bean.mImageView.setImageBitmap(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(book.bookType == FileInfo.BookType.EPUB){
				if(!TextUtils.isEmpty(bookUrl) ){
					File file = new File(bookUrl);
					if (file.exists()) {
						Bitmap eBitmap = null;
						try{
							 BitmapFactory.Options options = MathUtil.findBetterOptions(new File(bookUrl));  
							 eBitmap = BitmapFactory.decodeFile(bookUrl, options);
							 bean.mImageView.setImageBitmap(eBitmap);
						}catch(Exception e){
							if(eBitmap!=null){
								eBitmap.recycle();
							}
						}
						
					}
				}
			}else if( book.bookType == FileInfo.BookType.TXT){
				//本地txt
				try {
					// TXT books get a bundled generic cover from the assets, with the title drawn
					// on the overlay text view.
					Bitmap bitmap = BitmapFactory.decodeStream(context.getAssets().open("txt"));
					bean.mImageView.setImageBitmap(bitmap);
					TextView tv_name = (TextView) view.findViewById(R.id.tv_bookshelf_txt_name);
					tv_name.setVisibility(View.VISIBLE);
					tv_name.setText(book.getTitle());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}

			// Falls back to the English title when the Chinese title is empty.
			if (StringUtils.isEmpty(book.getTitle())) {
				bean.zhBookName.setText(book.getEnglishTitle());
			} else {
				bean.zhBookName.setText(book.getTitle());
			}
			
			bean.bookState.setText("");
			// Uses the same status rules as the header: an empty label unless downloaded, unread
			// at zero progress, finished at 1.0 or more, and otherwise a truncated percentage.
			if (Integer.parseInt(book.getReadOrDown()) == Downloader.DOWNLOADED) {
				if(book.getEnBookReadProgress() == 0.0f && book.getZhBookReadProgress() == 0.0f){
					bean.bookState.setText("未读");
				}else if(book.getCurReadType() == 0){
					
					float tempprogress = book.getEnBookReadProgress();
					if (tempprogress >= 1.0f) {
						bean.bookState.setText("已读完");
					} else {
						bean.bookState.setText("已读" + (int)(book.getEnBookReadProgress() * 100) + "%");
						bean.bookState.setText("已读" + (int) (tempprogress * 100) + "%");
					}
				}else if(book.getZhBookReadProgress() >= 1.0f){
					bean.bookState.setText("已读完");
				}else{
					bean.bookState.setText("已读" + (int)(book.getZhBookReadProgress() * 100) + "%");
				}
			}
			
			
			return view;
		}
	}

	/**
	 * Builds an opaque RGB_565 grey copy by weighting each pixel's red, green and blue by 0.3,
	 * 0.59 and 0.11 and writing the result into all three channels.
	 */
	public Bitmap convertGreyImg(Bitmap img) {
		int width = img.getWidth(); // 获取位图的宽
		int height = img.getHeight(); // 获取位图的高
		int[] pixels = new int[width * height]; // 通过位图的大小创建像素点数组	
		img.getPixels(pixels, 0, width, 0, 0, width, height);
		// A fixed full alpha replaces each source alpha, so every output pixel is opaque.
		int alpha = 0xFF << 24;
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int grey = pixels[width * i + j];
				int red = ((grey & 0x00FF0000) >> 16);
				int green = ((grey & 0x0000FF00) >> 8);
				int blue = (grey & 0x000000FF);
				// Example: pixel 0xFF804020 has red 128, green 64 and blue 32, giving 38.4 + 37.76
				// + 3.52 = 79.68, truncated to 79 (0x4F), so the pixel becomes 0xFF4F4F4F.
				grey = (int) ((float) red * 0.3 + (float) green * 0.59 + (float) blue * 0.11);
				grey = alpha | (grey << 16) | (grey << 8) | grey;	
				pixels[width * i + j] = grey;
			}
		}
		// The output has the source dimensions; pixels are written row by row with a stride equal
		// to the width.
		Bitmap result = Bitmap.createBitmap(width, height,
				Bitmap.Config.RGB_565);
		result.setPixels(pixels, 0, width, 0, 0, width, height);
		return result;
	}

	/**
	 * Draws the source bitmap through a colour-matrix filter onto a new RGB_565 bitmap of the same
	 * size.
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal) {
		int height = bmpOriginal.getHeight();
		int width = bmpOriginal.getWidth();

		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// A saturation of 1.0 leaves colours unchanged, so the drawn copy differs from the source
		// only in pixel format.
		cm.setSaturation(1.0f);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

    /**
     * Installs the grid's long-press delete menu; init() calls it each time it sets a new adapter.
     */
    private void ItemOnLongClick() {

        gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            private int bookId;
            private int bookIndex;

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {


                // Grid positions are offset by one from the list, so grid cell 0 deletes books[1].
                bookIndex = position + 1;

                // The id is captured when the menu opens; the delete branch for any index other
                // than the last reads it again from the list.
                bookId = (int) books.get(bookIndex).getBookId();

                popView = ((Activity) context).getLayoutInflater().inflate(R.layout.bookmarkshelf_long_delete, null);
                Button delete = (Button) popView.findViewById(R.id.bookshelf_long_delete_delete);
                Button cancel = (Button) popView.findViewById(R.id.bookshelf_long_delete_cancel);

                delete.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // 删除数据库中的记录
                        if(bookIndex == books.size()-1){
                            if (bookId == 0) {
                                UIHelper.showFriendlyMsg(context, "该书不能删除");
                            } else {
                                deleteInfo(bookId);

                                String saveDir = null;
                                if (books.get(bookIndex).bookType == FileInfo.BookType.TXT) {
                                    saveDir = books.get(bookIndex).filePath;
                                    MarkHelper markHelper = new MarkHelper(context);
                                    SQLiteDatabase db = markHelper.getWritableDatabase();
                                    db.delete("markhelper", "path=?", new String[]{books.get(bookIndex).filePath});
                                    db.close();
                                } else {
                                    saveDir = CommonUtil.getBooksDir() + String.valueOf(bookId) + ".zip";
                                }

                                // In this branch bookIndex is the last index, so removing size - 1
                                // removes the same book.
                                books.remove(books.size() - 1);

                                File file = new File(saveDir);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }else{
                            // The id is re-read because the list may have been reloaded since the
                            // menu opened.
                            bookId = (int) books.get(bookIndex).getBookId();
                            if (bookId == 0) {
                                UIHelper.showFriendlyMsg(context, "该书不能删除");
                            } else {
                                deleteInfo(bookId);

                                String saveDir = null;
                                if (books.get(bookIndex).bookType == FileInfo.BookType.TXT) {
                                    saveDir = books.get(bookIndex).filePath;
                                    MarkHelper markHelper = new MarkHelper(context);
                                    SQLiteDatabase db = markHelper.getWritableDatabase();
                                    db.delete("markhelper", "path=?", new String[]{books.get(bookIndex).filePath});
                                    db.close();
                                }else {
                                    saveDir = CommonUtil.getBooksDir() + String.valueOf(bookId) + ".zip";
                                }

                                books.remove(bookIndex);
                                File file = new File(saveDir);
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                        }


                        // Refreshes the current adapter at once when it still has items; init()
                        // then replaces the list and the adapter from the database.
                        mAdapter = (BookshelfAdapter) gv.getAdapter();
                        if (!mAdapter.isEmpty()) {

                            mAdapter.notifyDataSetChanged();
                        }

                        // Reloads the shelf so the header and the grid match the database after
                        // the delete.
                        init();

                        popView.setVisibility(View.GONE);

                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        popView.setVisibility(View.GONE);
                    }
                });

                PopupWindow popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
                return true;

            }
        });
    }

	
}
