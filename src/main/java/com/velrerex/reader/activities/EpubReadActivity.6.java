package com.velrerex.reader.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.LinearLayout;
import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookChapter;
import com.velrerex.reader.bean.BookInfo;
import com.velrerex.reader.bean.SearchItemInfo;
import com.velrerex.reader.bean.User;
import com.velrerex.reader.database.BookProviderMetaData;
import com.velrerex.reader.epubfunction.EpubKernel;
import com.velrerex.reader.epubfunction.EpubWebView;
import com.velrerex.reader.services.HomeWatcher;
import com.velrerex.reader.services.ScreenObserver;
import com.velrerex.reader.utils.DateUtils;
import com.velrerex.reader.utils.UIHelper;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;

public class EpubReadActivity extends BaseActivity  {

	private SQLiteDatabase db;
	private long bookId;
	private LinearLayout.LayoutParams params;
	private LinearLayout mEpubLinearLayout;
    private Book book;
    private int changeTopage;
    private int changeToChapter;
    private int paragraphId;

    private int changeflag;
    private boolean pressKey;//是不是按了home或者back键
    private Dialog waitingDialog;
    private SharedPreferences readActionPreferences;
    private SharedPreferences.Editor readActioneditor;
    private ScreenObserver mScreenObserver;
    private com.velrerex.reader.services.HomeWatcher.OnHomePressedListener homekeypresslistener;
    private boolean presshomekey;
    private EpubKernel epubKernel = null;
    private BookInfo bookInfo = null;
    private EpubWebView curEpubWebView = null;
    private int curPage = 1;
    private int curHtmlIndex = 0;
    private int htmlSize = 0;
    private int curReadBookType = 1;
    private int fontSize;
    private List<BookChapter> chapters;
    private boolean isHtmlParseComplete;

	private void doSomething( Message msg ) {
		try {
			switch ( msg.what ) {
				case 1:
				case 4: {
					new Thread( new Runnable() {
						
						@Override
						public void run() {
							android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND );
							try {
								JSONObject jsonObject = new JSONObject();
								String startTime = readActionPreferences
										.getString( "startTime", "" );
								int preLanguage = readActionPreferences.getInt(
										"curReadBookType", -1 );
								jsonObject.put( "startTime", startTime );
								Date date = new Date();
								String endTime = getEndTime( date );
								jsonObject.put( "endTime", endTime );
								long readingLong = getPeriod( startTime, date );
								jsonObject.put( "readingLong", readingLong );
								int readlanguage = -1;
								if ( preLanguage == 0 ) {
									readlanguage = 2;
								} else if ( preLanguage == 1 ) {
									readlanguage = 1;
								} else {
									readlanguage = 3;
								}
								jsonObject.put( "language", readlanguage );
								jsonObject.put( "accountId",
										appContext.user.accountId );
								jsonObject.put( "bookId",
										bookId == 0 ? 53 : bookId );
								long readBookId = bookId == 0 ? 53 : bookId;
								jsonObject.put( "linkSource", "" );
								jsonObject.put( "deviceType", 3 );
								jsonObject.put( "deviceToken",
										appContext.getDeviceToken() );
								Log.i( "EpubRead", "jsonObject  1="
										+ jsonObject.toString() );
								if ( !UIHelper.isNetAvailable( context ) ) {
									saveReadExperiencesToLocal(
											appContext.user.accountId,
											startTime, endTime, readingLong,
											readlanguage, readBookId );
									// 清除
									readActioneditor
											.putString( "startTime", DateUtils
													.getCommentDate( "yyyy-MM-dd HH:mm:ss" ) );
									readActioneditor.putInt( "curReadBookType",
											curReadBookType );
									readActioneditor.commit();
								} else {
									String readhistoryjson = InternetApi
											.readJson(
													"http://reader-service.example:8080/mobileback/ExperienceService.svc/SendExperienceData",
													jsonObject,
													InternetApi.globalSession );
									JSONObject ReusltReadhistoryjson = new JSONObject(
											readhistoryjson );
									int errorcode = ReusltReadhistoryjson
											.getInt( "errorCode" );
									if ( errorcode == 0 ) {
										readActioneditor
												.putString(
														"startTime",
														DateUtils
																.getCommentDate( "yyyy-MM-dd HH:mm:ss" ) );
										readActioneditor.putInt(
												"curReadBookType",
												curReadBookType );
										readActioneditor.commit();
									}
								}
							} catch ( Exception e ) {
								e.printStackTrace();
							}
						}
					} ).start();
				}
					break;
				case 5:
				{
					new Thread( new Runnable() {
						
						@Override
						public void run() {
							android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND );
							try {
								JSONObject jsonObject = new JSONObject();
								String startTime = readActionPreferences
										.getString( "startTime", "" );
								int preLanguage = readActionPreferences.getInt(
										"curReadBookType",
										1 );
								jsonObject.put( "startTime", startTime );
								Date date = new Date();
								String endTime = getEndTime( date );
								jsonObject.put( "endTime", endTime );
								long readingLong = getPeriod( startTime, date );
								jsonObject.put( "readingLong", readingLong );
								int readlanguage = -1;
								if ( preLanguage == 0 ) {
									readlanguage = 2;
								} else if ( preLanguage == 1 ) {
									readlanguage = 1;
								} else {
									readlanguage = 3;
								}
								jsonObject.put( "language", readlanguage );
								long bookIdForSave = bookId == 0 ? 53 : bookId;
								jsonObject
										.put( "bookId", bookIdForSave );
								jsonObject.put( "accountId",
										appContext.user.accountId );
								jsonObject.put( "linkSource", "" );
								jsonObject.put( "deviceType", 3 );
								jsonObject.put( "deviceToken",
										appContext.getDeviceToken() );
								if ( !UIHelper.isNetAvailable( context ) ) {
									saveReadExperiencesToLocal(
											appContext.user.accountId,
											startTime, endTime, readingLong,
											readlanguage, bookIdForSave );
								}
								InternetApi.readJson(
										"http://reader-service.example:8080/mobileback/ExperienceService.svc/SendExperienceData", jsonObject,
										InternetApi.globalSession );
							} catch ( Exception e ) {
								e.printStackTrace();
							}
						}
					} ).start();
				}
					break;
				default:
					break;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
	}
	private void dealwithSession() {
		if ( appContext == null ) {
			appContext = ( AppContext ) getApplication();
		}
		try {
			SharedPreferences userPreferences = getSharedPreferences(
					"userlogin", MODE_PRIVATE );
			String useremail = userPreferences.getString( "useremail", null );
			String userPwd = userPreferences.getString( "userPwd", null );
			if ( useremail != null && userPwd != null ) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put( "email", useremail );
				jsonObject.put( "password", userPwd );
				jsonObject.put( "deviceToken", appContext.getDeviceToken() );
				jsonObject.put( "deviceType", 3 );
				String jsonstr = InternetApi.readJson(
						"http://reader-service.example:8080/mobileback/AccountService.svc/Login", jsonObject, null );
				// json解析
				User user = InternetApi.login( jsonstr );
				appContext.user = user;
				appContext.isLogin = true;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )

	{
		if ( requestCode == 5 ) {
			if ( data != null ) {
				switch ( resultCode ) {
					case RESULT_OK:
						changeToNewPosition( data, null );
						break;
					case RESULT_CANCELED:
						break;
					default:
						break;
				}
			}
		} else if ( requestCode == 11 ) {
			recoverReadview();
		} else if ( requestCode == 6 ) {
			if ( data != null ) {
				switch ( resultCode ) {
					case RESULT_OK:
						changeToNewPosition( data, null );
						break;
					
					default:
						break;
				}
			} else {
				recoverReadview();
			}
		} else if ( requestCode == 7 ) {
			if ( data != null ) {
				SearchItemInfo searchitem = ( SearchItemInfo ) data
						.getSerializableExtra( "searchitem" );// 得到新Activity
																// 关闭后返回的数据
				if ( searchitem != null ) {
					changeToNewPosition( null, searchitem );
				} else {
					recoverReadview();
				}
			} else {
				recoverReadview();
			}
		} else if ( requestCode == 8 ) {
			recoverReadview();
		} else if ( requestCode == 9 ) {
			recoverReadview();
		} else if ( requestCode == 10 ) {
			recoverReadview();
		} else if ( requestCode == 12 ) {
			recoverReadview();
		} else if ( requestCode == 13 ) {
			recoverReadview();
		}
	}
	private void recoverReadview() {
		String curChapterPath = chapters.get( ( curHtmlIndex - 1 ) ).getChapterSrc();
		mEpubLinearLayout.removeAllViews();
		mEpubLinearLayout.addView( curEpubWebView, params );
		this.loadUrl( curEpubWebView, curChapterPath, fontSize );
	}
	private void initScreenObserver() {
		mScreenObserver = new ScreenObserver( this );
		mScreenObserver
				.requestScreenStateUpdate( new ScreenObserver.ScreenStateListener() {
					
					@Override
					public void onScreenOn() {
						doSomethingOnScreenOn();
					}
					
					@Override
					public void onScreenOff() {
						doSomethingOnScreenOff();
					}
				} );
	}
	private void initHomeListener() {
		homekeypresslistener = new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                presshomekey = true;
            }

            @Override
            public void onHomeLongPressed() {
            }  
        };
	}
	private void doSomethingOnScreenOn() {
		if ( readActioneditor != null ) {
			readActioneditor.putString( "startTime", DateUtils
					.getCommentDate( "yyyy-MM-dd HH:mm:ss" ) );
			readActioneditor.putInt( "curReadBookType",
					getCurLanguageType() );
			readActioneditor.commit();
		}
	}
	// 屏幕关闭的时候，需要上传阅读记录
	private void doSomethingOnScreenOff() {
		new Thread( new Runnable() { // 子线程用来做耗时工作
					
					@Override
					public void run() {
						android.os.Process
								.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND );
						try {
							JSONObject jsonObject = new JSONObject();
							String startTime = readActionPreferences
									.getString( "startTime", "" );
							int preLanguage = readActionPreferences
									.getInt( "curReadBookType",
											1 );
							jsonObject.put( "startTime", startTime );
							Date date = new Date();
							String endTime = getEndTime( date );
							jsonObject.put( "endTime", endTime );
							long readingLong = getPeriod( startTime, date );
							jsonObject.put( "readingLong", readingLong );
							if ( preLanguage == 0 ) {
								jsonObject.put( "language",
										2 );
							} else if ( preLanguage == 1 ) {
								jsonObject.put( "language",
										1 );
							} else {
								jsonObject.put( "language",
										3 );
							}
							jsonObject.put( "bookId", bookId == 0 ? 53
									: bookId );
							jsonObject.put( "accountId",
									appContext.user.accountId );
							jsonObject.put( "linkSource", "" );
							jsonObject.put( "deviceType", 3 );
							jsonObject.put( "deviceToken",
									appContext.getDeviceToken() );
							InternetApi.readJson(
									"http://reader-service.example:8080/mobileback/ExperienceService.svc/SendExperienceData", jsonObject,
									InternetApi.globalSession );
						} catch ( Exception e ) {
							e.printStackTrace();
						}
					}
				} ).start(); 
	}
	private void changeToNewPosition( Intent data, SearchItemInfo item ) {
		try {
			if ( data != null ) {
				book = ( Book ) data.getSerializableExtra( "book" );
				changeflag = data.getIntExtra( "flag", 1 );
				changeTopage = data.getIntExtra( "page", -1 );
				changeToChapter = data.getIntExtra( "chapterId", 0 );
				paragraphId = data.getIntExtra( "paragraphId", 1 );
			} else if ( item != null ) {
				changeflag = item.getFlag();
				changeTopage = item.getPage();
				changeToChapter = item.getChapterId();
				paragraphId = item.getParagraphId();
			}
			if ( changeflag == 0 ) {
				curHtmlIndex = changeToChapter;
				curPage = 1;
			} else if ( changeflag == 1 ) {
				curPage = changeTopage;
				curHtmlIndex = changeToChapter;
			} else if ( changeflag == 2 ) {
				curPage = changeTopage;
				curHtmlIndex = changeToChapter;
			} else if ( changeflag == 4 ) {
				curPage = changeTopage;
				curHtmlIndex = changeToChapter;
			}
			if ( curReadBookType == 1 ) {
				if ( bookInfo != null ) {
					chapters = bookInfo.getZhChaptersList();
				} else {
					bookInfo = appContext.getBookInfo();
					chapters = bookInfo.getZhChaptersList();
				}
			} else if ( curReadBookType == 0 ) {
				if ( bookInfo != null ) {
					chapters = bookInfo.getEnChaptersList();
				} else {
					bookInfo = appContext.getBookInfo();
					chapters = bookInfo.getEnChaptersList();
				}
			}
			htmlSize = chapters.size();
			if ( htmlSize == 0 ) {
				UIHelper.showFriendlyMsg( context, "打开书籍失败!" );
				finish();
			} else {
				// curHtmlIndex 加载后指向下一章
				String curChapterPath = chapters.get( curHtmlIndex++ ).getChapterSrc();
				mEpubLinearLayout.removeAllViews();
				mEpubLinearLayout.addView( curEpubWebView, params );
				this.loadUrl( curEpubWebView, curChapterPath, fontSize );
				Log.d( TAG, "curHtmlIndex==" + curHtmlIndex );
				if ( waitingDialog != null && waitingDialog.isShowing() ) {
					waitingDialog.dismiss();
				}
			}
		} catch ( Exception e ) {
			finish();
		}
	}
	private long getPeriod( String startTime, Date date ) {
		Date d1 = DateUtils.StringToDate( startTime, "yyyy-MM-dd HH:mm:ss" );
		Calendar calendar = Calendar.getInstance();
		calendar.setTime( d1 );
		long pretimemis = calendar.getTimeInMillis();
		calendar.setTime( date );
		long nowtimemis = calendar.getTimeInMillis();
		return ( nowtimemis - pretimemis ) / 1000;
	}
	/**
	 * 获取阅读当前语言类型
	 */
	private int getCurLanguageType() {
		int readbooktype = -1;
		String sql = "select * from " + "download" + " where " + "bookId" + "=?"; // find语句
		Cursor cursor = db
				.rawQuery( sql, new String[] { String.valueOf( bookId ) } );
		if ( cursor.getCount() != 0 ) {
			cursor.moveToFirst();
			readbooktype = cursor.getInt( cursor.getColumnIndex(
					"curReadBookType" ) );
			if ( readbooktype == 0 ) {
				if ( cursor.getInt( cursor
						.getColumnIndex( "enReadScreenIndex" ) ) == 0 ) {
					if ( epubKernel.isContainEnBook()
							&& !epubKernel.isContainZhBook() ) {
						readbooktype = 0;
					} else {
						readbooktype = 1;
					}
				}
			} else {
				if ( cursor.getInt( cursor
						.getColumnIndex( "zhReadScreenIndex" ) ) == 0 ) {
					if ( epubKernel.isContainEnBook()
							&& !epubKernel.isContainZhBook() ) {
						readbooktype = 0;
					} else {
						readbooktype = 1;
					}
				}
			}
		}
		if ( !cursor.isClosed() && cursor != null ) {
			cursor.close();
		}
		return readbooktype;
	}
	public String getEndTime( Date date ) {
		SimpleDateFormat sdf1 = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
		String time = sdf1.format( date );
		return time;
	}
	//建议话情况下可以采用此做同步操作
	private void doSync(){
		if(UIHelper.isNetAvailable(context)){
			if(isHtmlParseComplete){
				waitingDialog = UIHelper.createLoadingDialog(context, "正在同步...");
				waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						EpubReadActivity.this.finish();
					}
				});
				//同步阅读记录
				uploadReadSchedule(); 
			}
		}else{
			preSaveLocal();
			if(pressKey){
				finish();
			}
		}
	}
	/**
     * 如果用户登录过，就保存阅读记录到本地
     */
	private void preSaveLocal(){
		JSONObject jsonObject = new JSONObject();
		String startTime = readActionPreferences
				.getString( "startTime", "" );
		int preLanguage = readActionPreferences
				.getInt( "curReadBookType",
						1 );
		Date date = new Date();
		String endTime = getEndTime( date );
		long readingLong = getPeriod( startTime, date );
		int readlanguage = -1;
		if ( preLanguage == 0 ) {
			readlanguage = 2;
		} else if ( preLanguage == 1 ) {
			readlanguage = 1;
		} else {
			readlanguage = 3;
		}
		long bookIdForSave = bookId == 0 ? 53
				: bookId;
		if ( appContext.user != null ) {
			saveReadExperiencesToLocal( appContext.user.accountId,
					startTime, endTime, readingLong, readlanguage, bookIdForSave );
		}
	}
	@Override
    protected void onStop() {
		super.onStop();
    }
	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
	}
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}
	/**
	 * 获取屏幕亮度
	 * 
	 * @param activity
	 */
	public static int getScreenBrightness( Activity activity ) {
		int nowBrightnessValue = 0;
		ContentResolver resolver = activity.getContentResolver();
		try {
			nowBrightnessValue = android.provider.Settings.System.getInt(
					resolver, Settings.System.SCREEN_BRIGHTNESS );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return nowBrightnessValue;
	}
	private void saveReadExperiencesToLocal( long accountId,
			String startTime, String endTime, long readingLong, int readlanguage, long readBookId ) {
		try {
			ContentResolver cr = context.getContentResolver();
			Uri uri = BookProviderMetaData.ExperiencesTableMetaData.CONTENT_URI;
			ContentValues cv = new ContentValues();
			cv.put( "accountId", accountId );
			cv.put( "startTime", startTime );
			cv.put( "endTime", endTime );
			cv.put( "readingLong", readingLong );
			cv.put( "language", readlanguage );
			cv.put( "bookId", readBookId );
			cr.insert( uri, cv );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
}
