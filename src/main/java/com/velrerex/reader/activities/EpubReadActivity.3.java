package com.velrerex.reader.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.velrerex.reader.R;
import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookChapter;
import com.velrerex.reader.bean.BookInfo;
import com.velrerex.reader.bean.BookSegment;
import com.velrerex.reader.bean.ChapterPosition;
import com.velrerex.reader.epubfunction.EpubKernel;
import com.velrerex.reader.epubfunction.EpubWebView;
import com.velrerex.reader.services.HomeWatcher;
import com.velrerex.reader.utils.DateUtils;
import com.velrerex.reader.utils.UIHelper;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * epub阅读界面
 * 
 */
public class EpubReadActivity extends BaseActivity {
    private Book book;
    private long bookId;
    private SQLiteDatabase db;
    private HomeWatcher mHomeWatcher;
    private Dialog waitingDialog;
    private GestureDetector gd = null;
    private EpubKernel epubKernel = null;
    private BookInfo bookInfo = null;
    /**
     * 阅读界面
     */
    private EpubWebView curEpubWebView = null;
    /**
     * 页码
     */
    private int curPage = 1; 
    /**
     * htmlIndex
     */
    private int curHtmlIndex = 0;
    /**
     * htmlSize
     */
    private int htmlSize = 0;

    /**
     * 当前阅读的语种：0 英文，1 中文
     */
    private int curReadBookType = 1;

    private RelativeLayout menu_relative;
    private RelativeLayout light_seekbar_layout;
    private RelativeLayout progress_seekbar_layout;
    private boolean menu_open_or_not = false;
    private int curSeek = 0;// 当前亮度

    private SharedPreferences.Editor editor;

    private View readEndView;// 读过后的结束界面

    private float enReadProgress;
    
    /**
     * 中文阅读进度
     */
    private float zhReadProgress;
    private boolean syncSuccess;// 是否同步成功
    private boolean pressKey;// 是否按下了按键
    private boolean presshomekey;
    /**
     * epub字体大小
     */
    private int fontSize;

    private List<BookChapter> chapters; 
    
    private List<Integer> enTotalPages; // 英文每章的页数
    private List<Integer> zhTotalPages; // 中文每章的页数
    private List<ChapterPosition> zhPositions; //中文段落对应的页面
    private List<ChapterPosition> enPositions;//英文段落对应的页面

    private boolean isPreviewMode;// 是否预览模式

    int curParaIndex;

    private View helpView;
    
    private Bitmap bitmap;

    private Handler parseHandler;
    private Runnable parseRunnable;
    private final Handler readLogHandler;

    private void saveReadSettings() {
        editor.putInt("Brightness", curSeek); // 需要存储选中的亮度
        editor.putInt("fontSize", fontSize);
        editor.putInt("readBookType", curReadBookType);

        editor.commit();

        if(curReadBookType == 0){
        	if(enTotalPages.size() == htmlSize && enBookTotalPage!=0 && enPositions.size() == htmlSize){
        		enReadProgress = (float)getCurPageNum()/(float)enBookTotalPage;
        		Log.d(TAG, "enReadProgress======================"+enReadProgress);
        	}
        	ContentValues values = new ContentValues();
        	values.put("curReadBookType", 0);
        	values.put("enReadChapter", curHtmlIndex-1); 
        	values.put("enReadScreenIndex", curPage);
        	values.put("downloadTime", DateUtils.getCommentDate("yyyy-MM-dd HH:mm:ss"));
        	values.put("enBookReadProgress", String.valueOf(enReadProgress));
        	db.update("download", values, "bookId=?", new String[]{String.valueOf(bookId)});
        }else{
        	if(zhTotalPages.size() == htmlSize &&zhBookTotalPage != 0){
        		zhReadProgress = (float) getCurPageNum()/ (float)zhBookTotalPage;
        		Log.d(TAG, "zhReadProgress======================"+zhReadProgress);
        	}
        	ContentValues values = new ContentValues();
        	values.put("curReadBookType", 1);
        	values.put("zhReadChapter", curHtmlIndex-1); 
        	values.put("zhReadScreenIndex", curPage);
        	values.put("downloadTime", DateUtils.getCommentDate("yyyy-MM-dd HH:mm:ss"));
        	values.put("zhBookReadProgress", String.valueOf(zhReadProgress));
        	db.update("download", values, "bookId=?", new String[]{String.valueOf(bookId)});
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        curEpubWebView.removeSelectionDragLayer();
        appContext.setComplete(isHtmlParseComplete);
        appContext.setContainEn(epubKernel.isContainEnBook());
        appContext.setContainZh(epubKernel.isContainZhBook());
        appContext.setCurReadType(curReadBookType);
        appContext.setCurrentChapterId(curHtmlIndex);
        if(curReadBookType == 0){
        	appContext.setBookName(book.getEnglishTitle());
        }else {
        	appContext.setBookName(book.getTitle());
		}
       
        saveReadSettings(); // 整理保存设置acyivity关闭，设置就变化了
        saveBookPage();//保存书籍经过本次上次阅读产生的数据
        unRegisterNoteReceiver();
        
        if(enPositions.size() == htmlSize && enTotalPages.size() == htmlSize){
        	appContext.setEnPositions(enPositions);
        }
        if(zhPositions.size() == htmlSize && zhTotalPages.size() == htmlSize){
        	appContext.setZhPositions(zhPositions);
        }
        if (!pressKey&&!syncSuccess) {
            doSync();

        }
        syncSuccess = false;
        pressKey = false;
        mHomeWatcher.setOnHomePressedListener(null);
        mHomeWatcher.stopWatch();
    }

    private boolean compareDate() {
        String str = "select downloadTime from download where bookId=?";
        Cursor localCursor = db.rawQuery(str, new String[] { String.valueOf(bookId) });
        localCursor.moveToFirst();
        String localDate = localCursor.getString(0);
        localCursor.close();

        String str1 = "select timeStamp from usersync where bookId=? and accountId=?";
        Cursor serverCursor = db.rawQuery(str1, new String[] { String.valueOf(bookId),
                String.valueOf(appContext.user.accountId) });
        if (serverCursor.getCount() == 0) {
            Log.d(TAG, "没有收藏该书..");
            serverCursor.close();
            return true;
        } else {
            serverCursor.moveToFirst();
            String serverDate = serverCursor.getString(0);
            Log.d(TAG, "localDate==" + localDate + "   serverDate==" + serverDate);
            serverCursor.close();
            if (TextUtils.isEmpty(localDate)) {
                if (TextUtils.isEmpty(serverDate)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (TextUtils.isEmpty(serverDate)) {
                    return true;
                } else {
                    Date local = DateUtils.StringToDate(localDate, "yyyy-MM-dd HH:mm:ss");
                    Date server = DateUtils.StringToDate(serverDate, "yyyy/MM/dd HH:mm:ss");
                    if (local.getTime() >= server.getTime()) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gd.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        pressKey = true; // 按下了按键

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && menu_open_or_not) { // 菜单打开的情况下，关闭菜单
            menu_relative.setVisibility(View.GONE);
            light_seekbar_layout.setVisibility(View.GONE);
            progress_seekbar_layout.setVisibility(View.GONE);

            menu_open_or_not = false;

        } else if (keyCode == KeyEvent.KEYCODE_BACK && helpView.getVisibility() == View.VISIBLE) {
            helpView.setVisibility(View.GONE); // 关闭帮忙提示
        } else if (keyCode == KeyEvent.KEYCODE_BACK && readEndView.getVisibility() == View.VISIBLE) {
            closeEndPage();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) { // 点击手机的返回键
            presshomekey = false;
            doSync();

        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    private void closeEndPage() {
        Animation menu_hide_animation = AnimationUtils
                .loadAnimation(context, R.anim.push_right_out);
        menu_hide_animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                readEndView.setVisibility(View.GONE);
            }
        });
        readEndView.startAnimation(menu_hide_animation);
    }

    private void readEndPage() {
        if (readEndView.getVisibility() == View.GONE) {
            Animation menu_show_animation = AnimationUtils.loadAnimation(context,
                    R.anim.push_right_in);
            readEndView.setVisibility(View.VISIBLE);
            readEndView.startAnimation(menu_show_animation);
        }
    }
    
	public void convertViewToBitmap(View view){ 
		 Canvas bitmapHolder = new Canvas(bitmap); 
         view.draw(bitmapHolder); 
	 } 

    private void changePage(int num) { // 1表示往前翻页等等，0表示往后翻页
    	
         if(num == 0){
        	 if(curHtmlIndex < htmlSize){
        		 String nextHtml= chapters.get(curHtmlIndex++).getChapterSrc();
        		 loadUrl(curEpubWebView, nextHtml, fontSize);
        		 
        		 selectNoteAndDrawUnderlineForChange();
        		 
        	 }
         }else if(num == 1){
        	 if((curHtmlIndex - 2) >= 0){
        		 loadHtmlState = 2;
        		 curHtmlIndex -= 2;
        		
        		 String preHtml = chapters.get(curHtmlIndex++).getChapterSrc();
        		 loadUrl(curEpubWebView, preHtml, fontSize);
        		 
        		 selectNoteAndDrawUnderlineForChange();
        	 }
         }
         Log.d(TAG, "curHtmlIndex==="+curHtmlIndex); 	
    }
    
    private void parseHtml(){
		if(!isHtmlParseComplete){
			HandlerThread   thread = new   HandlerThread( "parseThread" );  
	         thread.start();
	        if(parseHandler == null){
	        	parseHandler= new Handler(thread.getLooper());
	        }
			parseHandler.post(parseRunnable);
		}
    	
    }
    
    private int loadHtmlState;//章节加载状态：2 表示向前翻章，3 表示按同步进度定位
    
    private boolean isHtmlParseComplete; //判断章节是否分页完成，true：完成；false：未完成
    private int enBookTotalPage;//英文书总页数
    private int zhBookTotalPage;//中文书总页数
	/**
	 * 下载同步进度
	 */
	public void downReadSchedule() {
		
		if(!appContext.isLogin || db==null || !db.isOpen() || isPreviewMode){
			return;
		}
		
        String str = "select chapterNo,paragraphNo from usersync where bookId=? and accountId=?";
        Cursor cursor = db.rawQuery(str, new String[] {String.valueOf(bookId), String.valueOf(appContext.user.accountId)});
        if(cursor.getCount() == 0){
        	
        }else{
        	cursor.moveToFirst();
		 final int chapterNo = cursor.getInt(0);
		 final int paragraphNo = cursor.getInt(1);
		 Log.i(TAG, "chapterNo=="+chapterNo+"   paragraphNo=="+paragraphNo);
		UIHelper.createAlertDialog(context, "提醒", "是否同步历史进度？", "确定", "取消", new UIHelper.AlertDialogIntent() {
			@Override
			public void onIntent(AlertDialog dialog) {
				dialog.dismiss();
				List<BookChapter> chapters;
				// 按当前语种取章节
				if (curReadBookType == 1) {
					chapters = bookInfo.getZhChaptersList();
				} else {
					chapters = bookInfo.getEnChaptersList();
				}
				if(chapterNo == 0 && paragraphNo == 0){ //第一章的第一段
					loadUrl(curEpubWebView, chapters.get(0).getChapterSrc(), fontSize);
					curHtmlIndex = 1;
					curPage = 1;
				}else{
					for(BookChapter b :chapters){
						if(Integer.parseInt(b.getChapterNo()) == chapterNo){
							List<BookSegment> seg = b.getSegmentList();
							int initSeg = Integer.parseInt(seg.get(0).getId());
							for(BookSegment bs : seg){
								int segid = Integer.parseInt(bs.getId());
								
								if(segid==paragraphNo){
									curParaIndex = Integer.parseInt(bs.getId()) - initSeg+1;
									curHtmlIndex = b.getChapterId()+1;
									loadHtmlState = 3;
									loadUrl(curEpubWebView, chapters.get(b.getChapterId()).getChapterSrc(), fontSize);
								}
							}
						}
					}
				}
			}
		}, new UIHelper.AlertDialogIntent() {
			@Override
			public void onIntent(AlertDialog dialog) {
				dialog.dismiss();
			}
		});

		}
		if(!cursor.isClosed()){  //关闭游标
			cursor.close();
		}
	
	
}
	/**
	 * 上传同步进度
	 */
	public void uploadReadSchedule() {
		// 网络不可用或者不登录
		if (!UIHelper.isNetAvailable(context)) {
			finish();
		} else if(!appContext.isLogin && pressKey){
			finish();
		}else{
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {

					if (waitingDialog != null && waitingDialog.isShowing()) {
						waitingDialog.dismiss();
					}
					switch (msg.what) {
					case -1:
						// http请求错误
						if (appContext.isLogin) {
							UIHelper.showFriendlyMsg(context, getString(R.string.socket_exception_error));
						}
						if(pressKey){
						    finish();
						}
						break;
					case 0:
						if(pressKey || presshomekey){
							readLogHandler.sendEmptyMessage(5);
							syncSuccess = true;
							presshomekey = false;
							finish();
						}
						break;
					}
				}
			};

			if (waitingDialog != null && !waitingDialog.isShowing()) {
				waitingDialog.show();
			}

			BookChapter chapter;
			if (curReadBookType == 1) {
				chapter = bookInfo.getZhChaptersList().get(curHtmlIndex - 1);
			} else {
				chapter = bookInfo.getEnChaptersList().get(curHtmlIndex - 1);
			}
			final String chapterNo = chapter.getChapterNo();
			getParagraphId();
			if (curParaIndex > chapter.getSegmentList().size()) {
				curParaIndex = chapter.getSegmentList().size();
			}
			final String segmentNo = chapter.getSegmentList().get(curParaIndex - 1).getId();
			Log.d(TAG, "chapterNo==" + chapterNo + "   paraNo==" + segmentNo);

			double readProgress=0;
			if(curReadBookType == 0){
				readProgress = (double)getCurPageNum()/ (double)enBookTotalPage;
			}else{
				readProgress = (double)getCurPageNum() / (double)zhBookTotalPage;
			}
			final double d1 = readProgress;
			new Thread() {
				public void run() {
					try {
						JSONObject jsonObject = new JSONObject();
						JSONArray jsonArray = new JSONArray();
						JSONObject jsonBook = new JSONObject();
						jsonObject.put("accountId", appContext.user.accountId);
						jsonBook.put("bookId", bookId==0?53:bookId);
						jsonBook.put("chapterNo", chapterNo);
						jsonBook.put("paragraphNo", segmentNo);
						jsonBook.put("readSchedule", d1);
						jsonBook.put("timestamp", DateUtils.getCommentDate("yyyy/MM/dd HH:mm:ss"));
						jsonArray.put(jsonBook);
						jsonObject.put("bookList", jsonArray);
						jsonObject.put("deviceType", 3);
						jsonObject.put("deviceToken", appContext.getDeviceToken());

						String urlStr = "http://reader.example:8080/mobileback/Congradient.svc/UplodadUserInfo";
						String result = InternetApi.readJson(urlStr, jsonObject, InternetApi.globalSession);
						final int errorCode = InternetApi.parseUploadScheduleJson(result);
						if (errorCode == 0) {
							handler.sendEmptyMessage(0);
						} else {
							handler.sendEmptyMessage(-1);
							Log.d(TAG, "上传用户阅读信息失败");
						}

					} catch (Exception e) {
						handler.sendEmptyMessage(-1);
					}
				};
			}.start();

		}
	}
    
    private void saveBookPage(){
    	
    	//先读出数据，进行比较，存在要存的数据，则不进行覆盖操作
    	String saveSql = "select bookId,enBookTotalPage,zhBookTotalPage from bookdata where bookId=? and fontSize=?";
    	Cursor cursor = db.rawQuery(saveSql, new String[] {String.valueOf(bookId), String.valueOf(fontSize)});
    	if(cursor.getCount() == 0){
    		if(!cursor.isClosed()){  //关闭游标
    			cursor.close();
    		}
    		ContentValues initialValues = new ContentValues();
        	initialValues.put("bookId", bookId);
    		initialValues.put("fontSize", fontSize);
    		
    		db.insert("bookdata", null, initialValues);
    		cursor = db.rawQuery(saveSql, new String[] {String.valueOf(bookId), String.valueOf(fontSize)});
    	}
    	
    	cursor.moveToFirst();
		int enTotalPage = cursor.getInt(1);
		int zhTotalPage = cursor.getInt(2);
		
		if(!cursor.isClosed()){  //关闭游标
			cursor.close();
		}
		
		//数据为空的情况
		if(zhTotalPage == 0 && zhBookTotalPage != 0 && zhTotalPages.size()==htmlSize && zhPositions.size()==htmlSize){
			ContentValues values = new ContentValues();
			values.put("zhBookTotalPage", zhBookTotalPage);
			Log.d(TAG, "savePage  zhtotalpages=="+zhTotalPages.toString());
			try {
				ByteArrayOutputStream baos= new ByteArrayOutputStream();
				ObjectOutputStream oos= new ObjectOutputStream(baos);
				oos.writeObject(zhTotalPages);
				oos.flush();
				baos.flush();
				values.put("zhBookChapterPage", baos.toByteArray());
				oos.close();
				baos.close();
				
				baos= new ByteArrayOutputStream();
				oos= new ObjectOutputStream(baos);
				oos.writeObject(zhPositions);
				oos.flush();
				baos.flush();
				values.put("zhSegmentPosition", baos.toByteArray());
				oos.close();
				baos.close();
			} catch (Exception e) {
				return;
			}
			db.update("bookdata",values, "bookId=? and fontSize=?", new String[] {String.valueOf(bookId),String.valueOf(fontSize)});
			
		}
		if(enTotalPage == 0 && enBookTotalPage != 0 && enTotalPages.size()==htmlSize && enPositions.size()==htmlSize){
			ContentValues values = new ContentValues();
			values.put("enBookTotalPage", enBookTotalPage);
			try {
				ByteArrayOutputStream baos= new ByteArrayOutputStream();
				ObjectOutputStream oos= new ObjectOutputStream(baos);
				oos.writeObject(enTotalPages);
				oos.flush();
				baos.flush();
				values.put("enBookChapterPage", baos.toByteArray());
				oos.close();
				baos.close();
				
				baos= new ByteArrayOutputStream();
				oos= new ObjectOutputStream(baos);
				oos.writeObject(enPositions);
				oos.flush();
				baos.flush();
				values.put("enSegmentPosition", baos.toByteArray());
				oos.close();
				baos.close();
			} catch (Exception e) {
				return;
			}
			db.update("bookdata",values,"bookId=? and fontSize=?", new String[] {String.valueOf(bookId),String.valueOf(fontSize)});
			
		}
		if(!cursor.isClosed()){  //关闭游标
			cursor.close();
		}
		
    }
}
