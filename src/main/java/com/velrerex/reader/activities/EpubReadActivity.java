package com.velrerex.reader.activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.api.InternetApi;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookChapter;
import com.velrerex.reader.bean.BookInfo;
import com.velrerex.reader.bean.BookSegment;
import com.velrerex.reader.bean.ChapterPosition;
import com.velrerex.reader.database.BookmarkDBHelper;
import com.velrerex.reader.epubfunction.EpubKernel;
import com.velrerex.reader.epubfunction.EpubWebView;
import com.velrerex.reader.epubfunction.PageCountWebView;
import com.velrerex.reader.utils.FileHelper;
import com.velrerex.reader.utils.UIHelper;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

@SuppressWarnings("deprecation")
public class EpubReadActivity extends BaseActivity{

    private ImageView img_menu_change_en;
    private ImageView img_menu_change_zh;
    private ImageView img_menu_search;
    private ImageView light_plus;
    private ImageView light_reduce;
    private SeekBar light_seekBar;
    private RelativeLayout light_seekbar_layout;
    public int mWidth;
    private ImageView menu_mark;
    private ImageView menu_mark_added;
    private RelativeLayout menu_relative;
    private ProgressBar pb_read_progress;
    private RelativeLayout progress_seekbar_layout;
    private ImageView read_bookmark;
    private SeekBar sb_read_progress;
    private TextView tv_bookPageNum;
    private TextView tv_page_progress;
    private Dialog waitingDialog;

    private EpubKernel epubKernel = null;
    private EpubWebView curEpubWebView = null;
    private PageCountWebView paCountWebView = null;
    private int totalPage = 0;

    private int curPage = 1;
    private int curHtmlIndex = 0;
    private int htmlSize = 0;

    private int curReadBookType = 1;

    private boolean menu_open_or_not = false;
    private int curSeek = 0;
    private boolean isThridLogin = false;

    private final int READING_CH = 1;
    private final int READING_EN = 2;
    private final int READING_CH_EN = 3;

    private Intent mIntent;
    private BookmarkDBHelper markDbHelper;
    private Book book;
    private long bookId;

    private boolean syncSuccess = false;
    private boolean pressKey = false;

    private int fontSize = 18;

    private List<BookChapter> chapters = null;
    private List<Integer> enTotalPages = new ArrayList<>();
    private List<Integer> zhTotalPages = new ArrayList<>();
    private List<ChapterPosition> zhPositions = new ArrayList<>();
    private List<ChapterPosition> enPositions = new ArrayList<>();
    private String subContent = null;
    private int curTurnPageStyle = 2;

    private LinearLayout viewContainor = null;
    private View helpView = null;
    private View readEndView;

    private Animation leftOutAnimation;
    private Animation rightOutAnimation;
    private ImageView animView;

    private boolean canDraw = false;
    private String key = null;
    private boolean isPreviewMode = false;
    private boolean presshomekey = false;
    int curParaIndex = 1;

    private EpubHandler epubHandler;


    private GestureDetector.OnGestureListener gdListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (helpView.getVisibility() == View.VISIBLE) {
                helpView.setVisibility(View.GONE);
                return true;
            }

            Log.d(TAG, "\u8fdb\u5ea6\u8fdb\u5ea6\u6761\u6309\u4e0b\uff1a"+ sb_read_progress.isPressed());
            Log.d(TAG, "\u4eae\u5ea6\u8fdb\u5ea6\u6761\u6309\u4e0b\uff1a"+light_seekBar.isPressed() );
            // \u4eae\u5ea6\u6216\u8fdb\u5ea6\u6761\u62d6\u52a8\u4e0d\u54cd\u5e94\u624b\u52bf
            if (menu_open_or_not && !sb_read_progress.isPressed() && !light_seekBar.isPressed()) {
                menu_relative.setVisibility(View.GONE);
                light_seekbar_layout.setVisibility(View.GONE);
                progress_seekbar_layout.setVisibility(View.GONE);
                menu_open_or_not = false;
                return true;
            }else if( menu_open_or_not && sb_read_progress.isPressed() || light_seekBar.isPressed() ){
                return true;
            }

            // \u624b\u52bf\u7ffb\u9875\u533a\u5206\u662f\u5426  \u5728\u6587\u5b57\u9009\u4e2d\u72b6\u6001
            totalPage = curEpubWebView.getTotalPage();

            final boolean isStartSelected = curEpubWebView.getIsSelectionTouch();

            if (!isStartSelected) {

                // 1.\u5de6\u5212
                if (e1.getX() - e2.getX() > 80 && Math.abs(e2.getY() - e1.getY()) < 200) {

                    if (curPage >= totalPage && curHtmlIndex == htmlSize) {
                        readEndPage();
                        return true;
                    }

                    curPage++;

                    if (curTurnPageStyle != 0) {
                        convertViewToBitmap(viewContainor);
                    }

                    if (curPage > totalPage && curHtmlIndex < htmlSize) {
                        curPage = 1;
                        changePage(0);
                    }else {
                        isAddBookMark();
                    }

                    if (curTurnPageStyle != 0) {
                        if (animView.getVisibility() == View.GONE) {
                            animView.setImageBitmap(bitmap);
                            animView.setVisibility(View.VISIBLE);
                        }
                        animView.startAnimation(leftOutAnimation);
                    } else {
                        curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
                        if (bookPageLoadComplete) {
                            tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
                        }
                    }

                }

                // 2.\u53f3\u5212
                else if (e2.getX() - e1.getX() > 80
                        && Math.abs(e2.getY() - e1.getY()) < 200) {

                    if (readEndView.getVisibility() == View.VISIBLE) {
                        closeEndPage();
                        return true;
                    }

                    // \u6bcf\u672c\u4e66\u7684\u7b2c\u4e00\u9875
                    if (curPage <= 1 && curHtmlIndex <= 1) {
                        UIHelper.showFriendlyMsg(context, "\u5df2\u7ecf\u662f\u7b2c\u4e00\u9875");
                        return true;
                    }
                    curPage--;
                    if (curTurnPageStyle != 0) {
                        convertViewToBitmap(viewContainor);
                    }
                    if (curPage <= 0 && curHtmlIndex <= htmlSize) {
                        changePage(1);

                        if (curTurnPageStyle != 0) {
                            if (animView.getVisibility() == View.GONE) {
                                animView.setImageBitmap(bitmap);
                                animView.setVisibility(View.VISIBLE);
                            }
                            animView.startAnimation(rightOutAnimation);
                        }
                        return true;

                    }// end of ( curPage <= 0 && curHtmlIndex <= htmlSize )
                    else {

                        isAddBookMark();

                        if (curTurnPageStyle != 0) {
                            if (animView.getVisibility() == View.GONE) {
                                animView.setImageBitmap(bitmap);
                                animView.setVisibility(View.VISIBLE);
                            }
                            animView.startAnimation(rightOutAnimation);

                            curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
                            if (bookPageLoadComplete) {
                                tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
                            }

                        } else {
                            curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
                            if (bookPageLoadComplete) {
                                tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
                            }
                        }

                    }

                }

                // 3.\u4e0b\u5212\u663e\u793a
                else if (e2.getY() - e1.getY() >= 200 && Math.abs(e1.getX() - e2.getX()) <= 80) {

                    if (readEndView.getVisibility() == View.VISIBLE || menu_open_or_not) {
                        return true;
                    }

                    if (!epubKernel.isContainEnBook() || !epubKernel.isContainZhBook()) {
                        UIHelper.showFriendlyMsg(context, "\u62b1\u6b49\uff0c\u6ca1\u6709\u5bf9\u5e94\u7684\u8bd1\u6587");
                    } else {

                        if(!waitingDialog.isShowing()) {
                            waitingDialog.show();
                        }

                        getParagraphId();
                        changeLanguage();
                    }

                }

                Log.d(TAG, "curPage==" + curPage+ "   curHtmlPage==" + curHtmlIndex);

            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            if (menu_open_or_not) {
                progress_seekbar_layout.setVisibility(View.GONE);
                light_seekbar_layout.setVisibility(View.GONE);
                menu_relative.setVisibility(View.GONE);
                menu_open_or_not = false;
            }

            curEpubWebView.onLongClick(curEpubWebView);
            Log.d(TAG, "readActivityOnLongClick");
        }

        @Override
        public boolean onScroll(MotionEvent e1,
                                MotionEvent e2, float distanceX,
                                float distanceY) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (helpView.getVisibility() == View.VISIBLE) {
                helpView.setVisibility(View.GONE);
                return true;
            }

            float x = e.getX();
            float y = e.getY();

            if (CalcCenter(x, y) == 1) {
                if (menu_open_or_not) {
                    progress_seekbar_layout.setVisibility(View.GONE);
                    light_seekbar_layout.setVisibility(View.GONE);
                    menu_relative.setVisibility(View.GONE);
                    menu_open_or_not = false;
                } else {
                    progress_seekbar_layout.setVisibility(View.GONE);
                    light_seekbar_layout.setVisibility(View.GONE);
                    menu_relative.setVisibility(View.VISIBLE);
                    menu_open_or_not = true;
                }

            }else {
                totalPage = curEpubWebView.getTotalPage();
                boolean isStartSelected = curEpubWebView.getIsSelectionTouch();

                if( !isStartSelected && !menu_open_or_not
                        && helpView.getVisibility() != View.VISIBLE){

                    if (x < mWidth / 2) {
                        // ----\u9650\u5236\u6bcf\u4e00\u672c\u7684\u7b2c\u4e00\u9875
                        if (curPage > 1 || curHtmlIndex > 1) {
                            curPage--;
                            if (curPage<=0 && curHtmlIndex <= htmlSize) {

                                changePage(1);

                            } else {
                                curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
                                if (bookPageLoadComplete) {
                                    tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
                                }
                            }
                        } else {
                            UIHelper.showFriendlyMsg(context, "\u5df2\u7ecf\u662f\u7b2c\u4e00\u9875");
                        }

                    } else {
                        // \u9650\u5236\u6700\u540e\u4e00\u9875
                        if (curPage < totalPage || curHtmlIndex != htmlSize) {
                            curPage++;
                            if (curPage > totalPage && curHtmlIndex < htmlSize) {

                                curPage = 1;
                                changePage(0);
                            }
                            curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
                            if (bookPageLoadComplete) {
                                tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
                            }
                        } else {
                            // \u663e\u793a\u9605\u8bfb\u7ed3\u675f\u9875\u9762
                            readEndPage();
                        }
                    }
                }
            }
            return true;
        }
    };

    private Bitmap bitmap = null;
    private Handler parseHandler = null;

    /**
     * Parses the body of every chapter into segments, then hands the book to epubHandler.
     */
    private Runnable parseRunnable = new Runnable() {

        @Override
        public void run() {
            Log.i(TAG, "\u89e3\u6790\u5f00\u59cb...");
            long startTime = System.currentTimeMillis();
            BookInfo book = appContext.getBookInfo();

            if (epubKernel.isContainEnBook()) {
                List<BookChapter> enChapters = book.getEnChaptersList();
                int size = enChapters.size();
                for (int i = 0; i < size; i++) {
                    BookChapter bookChapter = enChapters.get(i);
                    String chapterPath = bookChapter.getChapterSrc().replace("file:///", "");
                    try {
                        byte[] chapterData;
                        // bookId 0: the file holds Base64 text, otherwise it is decrypted with key
                        if (bookId == 0L) {
                            chapterData = Base64.decode(FileHelper.inputToByte(new FileInputStream(chapterPath)), Base64.DEFAULT);
                        } else {
                            chapterData = FileHelper.inputToByte(EpubKernel.doEncrypt(chapterPath, key));
                        }
                        Document document = Jsoup.parse(new String(chapterData, "UTF-8"));
                        Element bodyElement = document.select("body").get(0);
                        bookChapter.setChapterNo(bodyElement.attr("id"));
                        Elements childElements = bodyElement.children();
                        List<BookSegment> segments = new ArrayList<>();
                        for (Element element : childElements) {
                            BookSegment segment = new BookSegment();
                            segment.setId(element.attr("id"));
                            segment.setText(element.text());
                            segments.add(segment);
                        }
                        bookChapter.setSegmentList(segments);
                        enChapters.set(i, bookChapter);
                    } catch (Exception e) {
                        Log.d(TAG, "\u5f3a\u5236\u9000\u51fa");
                        return;
                    }
                }
                book.setEnChaptersList(enChapters);
            }

            if (epubKernel.isContainZhBook()) {
                List<BookChapter> zhChapters = book.getZhChaptersList();
                int size = zhChapters.size();
                for (int i = 0; i < size; i++) {
                    BookChapter bookChapter = zhChapters.get(i);
                    String chapterPath = bookChapter.getChapterSrc().replace("file:///", "");
                    try {
                        byte[] chapterData;
                        if (bookId == 0L) {
                            chapterData = Base64.decode(FileHelper.inputToByte(new FileInputStream(chapterPath)), Base64.DEFAULT);
                        } else {
                            chapterData = FileHelper.inputToByte(EpubKernel.doEncrypt(chapterPath, key));
                        }
                        Document document = Jsoup.parse(new String(chapterData, "UTF-8"));
                        Element bodyElement = document.select("body").get(0);
                        bookChapter.setChapterNo(bodyElement.attr("id"));
                        Elements childElements = bodyElement.children();
                        List<BookSegment> segments = new ArrayList<>();
                        for (Element element : childElements) {
                            BookSegment segment = new BookSegment();
                            segment.setId(element.attr("id"));
                            segment.setText(element.text());
                            segments.add(segment);
                        }
                        bookChapter.setSegmentList(segments);
                        zhChapters.set(i, bookChapter);
                    } catch (Exception e) {
                        Log.d(TAG, "\u5f3a\u5236\u9000\u51fa");
                        return;
                    }
                }
                book.setZhChaptersList(zhChapters);
            }

            Log.i(TAG, "\u89e3\u6790\u7ed3\u675f...  spend Time==" + (System.currentTimeMillis() - startTime) / 1000.0F);

            if (epubHandler != null) {
                Message msg = new Message();
                msg.obj = book;
                msg.what = 8;
                epubHandler.sendMessage(msg);
                if (appContext.isLogin && !compareDate()) {
                    downReadSchedule();
                }
            }
        }
    };


    private int loadHtmlState = 0;

    /**
     * This runnable set the html path to webview, and called countLoadUrl to
     * count the page
     */

    class LoadHtmlRunnable implements Runnable {

        private PageCountWebView wv = null;
        private String url = null;

        public LoadHtmlRunnable(PageCountWebView wv, String url) {
            this.wv = wv;
            this.url = url;
        }

        @Override
        public void run() {
            countLoadUrl(wv, url, fontSize);
        }
    }

    private boolean isLastChapter = false;
    private boolean bookPageLoadComplete = false;
    private boolean isHtmlParseComplete = false;

    private int curProgress = 1;
    private LoadHtmlRunnable loadHtmlRunnable = null;
    private int page = 0;
    private final Handler comHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:

                    if (page == 0) {

                        if( curReadBookType == 0 ){
                            enBookTotalPage = 0;
                            enTotalPages.clear();
                            enPositions.clear();
                        }else{
                            zhBookTotalPage = 0;
                            zhTotalPages.clear();
                            zhPositions.clear();
                        }

                        pb_read_progress.setMax(htmlSize);
                        pb_read_progress.setProgress(0);
                        pb_read_progress.setVisibility(View.VISIBLE);
                        curProgress = 1;
                        sb_read_progress.setVisibility(View.GONE);
                        tv_page_progress.setText("\u62fc\u547d\u52a0\u8f7d\u4e2d...");
                        tv_bookPageNum.setText("");
                        Log.d(TAG, "count  init!!!");
                    }

                    String nextHtml = chapters.get(page++).getChapterSrc();
                    loadHtmlRunnable = new LoadHtmlRunnable(paCountWebView, nextHtml);
                    comHandler.postDelayed(loadHtmlRunnable, 100);

                    Log.i(TAG, "page==" + page);
                    if (page == htmlSize) {
                        isLastChapter = true;
                    }

                    break;
                case 0:

                    if (curReadBookType != 1) {

                        enBookTotalPage += msg.arg1;
                        enTotalPages.add(msg.arg1);

                        pb_read_progress.setProgress(curProgress++);

                        ChapterPosition ep = new ChapterPosition();

                        ep.setHeight(paCountWebView.getpHeight());
                        ep.setStartPosition(paCountWebView.getStartPosition());

                        enPositions.add(ep);

                        Log.d(TAG, "totalEh==" + enBookTotalPage
                                + "   enPositions.size()==" + enPositions.size()
                                + "   enTotalPages.size()==" + enTotalPages.size()
                                + "   htmlSize==" + htmlSize);

                    } else {

                        Log.d(TAG, "zhTotalPages=== " + zhTotalPages.toString());

                        zhBookTotalPage += msg.arg1;
                        zhTotalPages.add(msg.arg1);

                        pb_read_progress.setProgress(curProgress++);

                        ChapterPosition zp = new ChapterPosition();

                        zp.setHeight(paCountWebView.getpHeight());
                        zp.setStartPosition(paCountWebView.getStartPosition());

                        zhPositions.add(zp);

                        Log.d(TAG, "   zhPositions.size()==" + zhPositions.size()
                                + "   zhTotalPages.size()==" + zhTotalPages.size()
                                + "   htmlSize==" + htmlSize);
                    }

                    if (isLastChapter) {

                        bookPageLoadComplete = true;

                        if (curReadBookType == 1) {

                            Log.d(TAG, "isLastChapter    totalZh==" + zhBookTotalPage
                                    + "   zhPositions.size()==" + zhPositions.size()
                                    + "zhTotalPages==" + zhTotalPages.toString()
                                    + "   zhTotalPages.size()==" + zhTotalPages.size()
                                    + "   htmlSize==" + htmlSize);

                            if (zhPositions.size() != htmlSize || zhTotalPages.size() != htmlSize) {
                                return;
                            }

                            final int progress = getCurPageNum();

                            sb_read_progress.setMax(zhBookTotalPage);
                            sb_read_progress.setProgress(progress);

                            tv_page_progress.setText("Page  " + progress + "/" + zhBookTotalPage);

                            pb_read_progress.setVisibility(View.GONE);
                            sb_read_progress.setVisibility(View.VISIBLE);
                            tv_bookPageNum.setText(String.valueOf(progress));

                        } else {

                            if (enPositions.size() != htmlSize || enTotalPages.size() != htmlSize) {
                                return;
                            }

                            final int progress = getCurPageNum();

                            sb_read_progress.setMax(enBookTotalPage);
                            sb_read_progress.setProgress(progress);

                            tv_page_progress.setText("Page  " + progress + "/" + enBookTotalPage);

                            pb_read_progress.setVisibility(View.GONE);
                            sb_read_progress.setVisibility(View.VISIBLE);
                            tv_bookPageNum.setText(String.valueOf(progress));
                        }

                    } else {

                        comHandler.sendEmptyMessageDelayed(1, 100);
                    }

                    break;

            }
        }
    };


    private int enBookTotalPage = 0;
    private int zhBookTotalPage = 0;

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            curSeek = progress;

            if (curSeek >= 255) {
                light_plus.setEnabled(false);
            } else if (curSeek <= 1) {
                light_reduce.setEnabled(false);
            } else if (curSeek > 1 && curSeek < 255) {
                light_reduce.setEnabled(true);
                light_plus.setEnabled(true);
            }

            Integer tmpInt = seekBar.getProgress();
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            Float temFloat = ((float) tmpInt.intValue()) / 255.0F;
            if ((0.0F < temFloat) && (temFloat <= 1.0F)) {
                lp.screenBrightness = temFloat;
            }
            getWindow().setAttributes(lp);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };

    private boolean isActivityDestory = false;

    private View.OnClickListener btnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.img_menu_search:
                    Intent intent = new Intent(context, SearchActivity.class);
                    intent.putExtra("from", "activity");
                    startActivityForResult(intent, 6);
                    menu_relative.setVisibility(View.INVISIBLE);
                    menu_open_or_not = false;
                    // falls through: the brightness bar is hidden as well

                case R.id.light_seekbar_layout:
                    light_seekbar_layout.setVisibility(View.INVISIBLE);
                    menu_open_or_not = false;
                    break;

                case R.id.img_menu_change_en:
                    if (!epubKernel.isContainEnBook() || !epubKernel.isContainZhBook()) {

                        if (curReadBookType == 0) {
                            img_menu_change_en.setVisibility(View.VISIBLE);
                            img_menu_change_zh.setVisibility(View.GONE);
                        } else {
                            img_menu_change_en.setVisibility(View.GONE);
                            img_menu_change_zh.setVisibility(View.VISIBLE);
                        }

                        UIHelper.showFriendlyMsg(context, "\u62b1\u6b49\uff0c\u6ca1\u6709\u5bf9\u5e94\u7684\u8bd1\u6587");
                    }else {

                        if (curReadBookType == 0) {
                            img_menu_change_en.setVisibility(View.GONE);
                            img_menu_change_zh.setVisibility(View.VISIBLE);
                        } else {
                            img_menu_change_en.setVisibility(View.GONE);
                            img_menu_change_zh.setVisibility(View.VISIBLE);
                        }

                        if(!waitingDialog.isShowing()) {
                            waitingDialog.show();
                        }
                        getParagraphId();
                        changeLanguage();
                    }
                    menu_relative.setVisibility(View.INVISIBLE);
                    menu_open_or_not = false;

                    break;

                case R.id.img_menu_change_zh:
                    if (!epubKernel.isContainEnBook() || !epubKernel.isContainZhBook()) {

                        if (curReadBookType != 0) {
                            img_menu_change_en.setVisibility(View.VISIBLE);
                            img_menu_change_zh.setVisibility(View.GONE);
                        } else {
                            img_menu_change_en.setVisibility(View.GONE);
                            img_menu_change_zh.setVisibility(View.VISIBLE);
                        }

                        UIHelper.showFriendlyMsg(context, "\u62b1\u6b49\uff0c\u6ca1\u6709\u5bf9\u5e94\u7684\u8bd1\u6587");
                    }else {

                        if (curReadBookType == 0) {
                            img_menu_change_en.setVisibility(View.VISIBLE);
                            img_menu_change_zh.setVisibility(View.GONE);
                        } else {
                            img_menu_change_en.setVisibility(View.GONE);
                            img_menu_change_zh.setVisibility(View.VISIBLE);
                        }

                        if(!waitingDialog.isShowing()) {
                            waitingDialog.show();
                        }
                        getParagraphId();
                        changeLanguage();
                    }
                    menu_relative.setVisibility(View.GONE);
                    menu_open_or_not = false;
                    break;

                // 1---->\u76ee\u5f55
                case R.id.img_menu_contents:

                    Intent intent1 = new Intent(EpubReadActivity.this, Menu_chapter_mark.class);
                    intent1.putExtra("curReadBookType", curReadBookType);
                    intent1.putExtra("bookId", bookId);
                    intent1.putExtra("book", book);
                    startActivityForResult(intent1, 5);
                    menu_relative.setVisibility(View.GONE);
                    menu_open_or_not = false;

                    break;

                // 2---->\u5b57\u4f53\u5927\u5c0f
                case R.id.img_menu_textsize:
                    menu_relative.setVisibility(View.GONE);
                    light_seekbar_layout.setVisibility(View.VISIBLE);
                    break;

                // 3--->\u9605\u8bfb\u8fdb\u5ea6
                case R.id.img_menu_progress:
                    menu_relative.setVisibility(View.GONE);
                    progress_seekbar_layout.setVisibility(View.VISIBLE);

                    if (curReadBookType == 0) {
                        if (enTotalPages.size() != htmlSize || enPositions.size() != htmlSize) {
                            sb_read_progress.setProgress(0);
                            sb_read_progress.setVisibility(View.GONE);
                            pb_read_progress.setVisibility(View.VISIBLE);
                            tv_page_progress.setText("\u62fc\u547d\u52a0\u8f7d\u4e2d..");
                            return;
                        }

                        final int progress = getCurPageNum();

                        sb_read_progress.setMax(enBookTotalPage);
                        sb_read_progress.setProgress(progress);

                        tv_page_progress.setText("Page  " + progress + "/" + enBookTotalPage);

                        pb_read_progress.setVisibility(View.GONE);
                        sb_read_progress.setVisibility(View.VISIBLE);
                        tv_bookPageNum.setText(String.valueOf(progress));

                    } else if (curReadBookType == 1) {

                        if (zhTotalPages.size() != htmlSize || zhPositions.size() != htmlSize) {
                            sb_read_progress.setProgress(0);
                            sb_read_progress.setVisibility(View.GONE);
                            pb_read_progress.setVisibility(View.VISIBLE);
                            tv_page_progress.setText("\u62fc\u547d\u52a0\u8f7d\u4e2d..");
                            return;
                        }

                        final int progress = getCurPageNum();

                        sb_read_progress.setMax(zhBookTotalPage);
                        sb_read_progress.setProgress(progress);

                        tv_page_progress.setText("Page  " + progress + "/" + zhBookTotalPage);

                        pb_read_progress.setVisibility(View.GONE);
                        sb_read_progress.setVisibility(View.VISIBLE);
                        tv_bookPageNum.setText(String.valueOf(progress));
                    }

                    break;

                // 4--->\u9605\u8bfb\u8bbe\u7f6e
                case R.id.img_menu_setting:

                    Intent innt = new Intent(context, MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", 1);
                    innt.putExtras(bundle);
                    innt.putExtra("from", 0);
                    startActivityForResult(innt, 11);

                    break;

                case R.id.img_menu_mark:
                    if (isHtmlParseComplete) {
                        read_bookmark.setVisibility(View.VISIBLE);
                        menu_mark.setVisibility(View.GONE);
                        menu_mark_added.setVisibility(View.VISIBLE);
                        getParagraphId();

                        if (curReadBookType == 0) {
                            saveEnContent();
                        } else {
                            saveZhContent();
                        }

                        markDbHelper.AddBookmark((int) book.getBookId(),
                                curHtmlIndex - 1, curParaIndex - 1, curPage,
                                subContent, curReadBookType);
                        menu_relative.setVisibility(View.INVISIBLE);
                        menu_open_or_not = false;
                        Log.d("activity", "epubreadActivity \u6dfb\u52a0\u4e66\u7b7e======"
                                + book.getBookId());
                    } else {
                        UIHelper.showFriendlyMsg(context, "\u8bf7\u7b49\u5f85\u4e66\u7c4d\u8f7d\u5165\u5b8c\u6210...");
                    }

                    break;

                case R.id.img_menu_mark_added:

                    if (isHtmlParseComplete) {
                        read_bookmark.setVisibility(View.GONE);
                        menu_mark.setVisibility(View.VISIBLE);
                        menu_mark_added.setVisibility(View.GONE);
                        getParagraphId();
                        markDbHelper.Delete(curHtmlIndex - 1, curParaIndex - 1,
                                bookId);

                        Log.d(TAG, "curHtmlIndex====" + (curHtmlIndex - 1)
                                + "     curParaIndex====" + (curParaIndex - 1));

                        menu_relative.setVisibility(View.INVISIBLE);
                        menu_open_or_not = false;
                    } else {
                        UIHelper.showFriendlyMsg(context, "\u8bf7\u7b49\u5f85\u4e66\u7c4d\u8f7d\u5165\u5b8c\u6210...");
                    }

                    break;

                // reduce font size
                case R.id.size_reduce:

                    if (fontSize <= 16) {
                        UIHelper.showFriendlyMsg(context, "\u5df2\u8fbe\u5230\u6700\u5c0f\u5b57\u53f7");
                        return;
                    }

                    // \u8bb0\u5f55\u5b57\u4f53\u6539\u53d8\u524d \uff0c\u4f4d\u4e8e\u5c4f\u5e55\u7684 \u6bb5\u843d\u9996\u9875
                    saveBookPage();

                    // change font size
                    fontSize -= 2;

                    // \u8bb0\u5f55\u6bb5\u843d ID
                    getParagraphId();

                    // set new font size
                    loadHtmlState = 5;
                    final String curChapterPath = chapters.get(curHtmlIndex - 1)
                            .getChapterSrc();
                    loadUrl(curEpubWebView, curChapterPath, fontSize);

                    comHandler.removeMessages(1);
                    comHandler.removeCallbacks(loadHtmlRunnable);
                    comHandler.removeMessages(0);

                    if( curReadBookType == 0 ){
                        enBookTotalPage = 0;
                        enPositions.clear();
                        enTotalPages.clear();

                        getBookPage();

                        if( enBookTotalPage == 0 || (enPositions.size() != htmlSize||enTotalPages.size() != htmlSize)){
                            enBookTotalPage = 0;
                            enPositions.clear();
                            enTotalPages.clear();

                            page = 0;
                            bookPageLoadComplete = false;
                            isLastChapter = false;
                            curProgress = 1;
                            comHandler.sendEmptyMessageDelayed(1, 100);
                        }else{

                            pb_read_progress.setProgress(0);
                            pb_read_progress.setVisibility(View.GONE);

                            final int curpage = getCurPageNum();

                            sb_read_progress.setMax(enBookTotalPage);
                            sb_read_progress.setProgress(curpage);
                            tv_page_progress.setText("Page  " + curpage + "/" + enBookTotalPage);
                        }
                    }else{
                        zhBookTotalPage = 0;
                        zhPositions.clear();
                        zhTotalPages.clear();

                        getBookPage();

                        if( zhBookTotalPage == 0 || ( zhPositions.size() != htmlSize || zhTotalPages.size() != htmlSize ) ){
                            zhBookTotalPage = 0;
                            zhPositions.clear();
                            zhTotalPages.clear();

                            page = 0;
                            bookPageLoadComplete = false;
                            isLastChapter = false;
                            curProgress = 1;
                            comHandler.sendEmptyMessageDelayed(1, 100);
                        }else{

                            pb_read_progress.setProgress(0);
                            pb_read_progress.setVisibility(View.GONE);

                            final int curpage = getCurPageNum();

                            sb_read_progress.setMax(zhBookTotalPage);
                            sb_read_progress.setProgress(curpage);
                            tv_page_progress.setText("Page  " + curpage + "/" + zhBookTotalPage);
                        }

                    }

                    break;

                // add font size
                case R.id.size_plus:

                    if (fontSize >= 20) {
                        UIHelper.showFriendlyMsg(context, "\u5df2\u8fbe\u5230\u6700\u5927\u5b57\u53f7");
                        return;
                    }

                    // \u8bb0\u5f55\u5b57\u4f53\u6539\u53d8\u524d \uff0c\u4f4d\u4e8e\u5c4f\u5e55\u7684 \u6bb5\u843d\u9996\u9875
                    saveBookPage();

                    // change font size
                    fontSize += 2;

                    // \u8bb0\u5f55\u6bb5\u843d ID
                    getParagraphId();

                    // set new font size
                    loadHtmlState = 5;
                    final String curChapterPathPlus = chapters.get(curHtmlIndex - 1)
                            .getChapterSrc();
                    loadUrl(curEpubWebView, curChapterPathPlus, fontSize);

                    comHandler.removeMessages(1);
                    comHandler.removeCallbacks(loadHtmlRunnable);
                    comHandler.removeMessages(0);

                    if( curReadBookType == 0 ){
                        enBookTotalPage = 0;
                        enPositions.clear();
                        enTotalPages.clear();

                        getBookPage();

                        if( enBookTotalPage == 0 || (enPositions.size() != htmlSize||enTotalPages.size() != htmlSize)){
                            enBookTotalPage = 0;
                            enPositions.clear();
                            enTotalPages.clear();

                            page = 0;
                            bookPageLoadComplete = false;
                            isLastChapter = false;
                            curProgress = 1;
                            comHandler.sendEmptyMessageDelayed(1, 100);

                        }else{

                            pb_read_progress.setProgress(0);
                            pb_read_progress.setVisibility(View.GONE);

                            final int curpage = getCurPageNum();

                            sb_read_progress.setMax(enBookTotalPage);
                            sb_read_progress.setProgress(curpage);
                            tv_page_progress.setText("Page  " + curpage + "/" + enBookTotalPage);
                        }
                    }else{
                        zhBookTotalPage = 0;
                        zhPositions.clear();
                        zhTotalPages.clear();

                        getBookPage();

                        if( zhBookTotalPage == 0 || ( zhPositions.size() != htmlSize || zhTotalPages.size() != htmlSize ) ){
                            zhBookTotalPage = 0;
                            zhPositions.clear();
                            zhTotalPages.clear();

                            page = 0;
                            bookPageLoadComplete = false;
                            isLastChapter = false;
                            curProgress = 1;
                            comHandler.sendEmptyMessageDelayed(1, 100);
                        }else{

                            pb_read_progress.setProgress(0);
                            pb_read_progress.setVisibility(View.GONE);

                            final int curpage = getCurPageNum();

                            sb_read_progress.setMax(zhBookTotalPage);
                            sb_read_progress.setProgress(curpage);
                            tv_page_progress.setText("Page  " + curpage + "/" + zhBookTotalPage);
                        }
                    }

                    break;

                // reduce the light
                case R.id.light_reduce:
                    curSeek = curSeek - 10;

                    light_plus.setEnabled(true);

                    if (curSeek < 1) {
                        curSeek = 1;
                        light_reduce.setEnabled(false);
                    }

                    light_seekBar.setProgress(curSeek);

                    break;

                // plus the light
                case R.id.light_plus:

                    curSeek = curSeek + 10;

                    light_reduce.setEnabled(true);

                    if (curSeek >= 255) {
                        curSeek = 255;
                        light_plus.setEnabled(false);
                    }

                    light_seekBar.setProgress(curSeek);

                    break;

                default:
                    break;
            }

        }
    };


    /**
     * Broadcast receiver that re-shows the notes of the current chapter.
     **/
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            showCurrentChapterNote();
        }
    };

    private final Handler readLogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    doSomething(msg);
                    break;

                default:
                    break;
            }
        }
    };

    private Handler sessionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private Runnable sessionRunnable = new Runnable() {
        @Override
        public void run() {

            String isSession = InternetApi.globalSession;
            if (isSession == null) {
                // third-party login: log in again; otherwise restore the session and check again later
                if (isThridLogin) {
                    Intent intent = new Intent(EpubReadActivity.this, LoginActivity.class);
                    intent.putExtra("LOGINTYPE", 6);
                    startActivityForResult(intent, 13);
                } else {
                    dealwithSession();
                    sessionHandler.postDelayed(sessionRunnable, 2000);
                }
            }
        }
    };

}
