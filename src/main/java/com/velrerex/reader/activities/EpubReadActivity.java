/*
 * Runs the bilingual EPUB reading screen. An EpubKernel unpacks the book and reports to
 * EpubHandler, which restores the saved position and loads the current chapter into an EpubWebView
 * laid out as side-by-side pages. It also starts a background Jsoup pass that splits every chapter
 * into paragraph segments. A hidden PageCountWebView is fed one chapter at a time through
 * comHandler to count pages per chapter; those counts, cached per font size in the bookdata table,
 * turn a chapter and page into a book-wide page number for the progress bar. Gestures, taps and
 * menu buttons move curPage and curHtmlIndex, switch between the English and Chinese chapter
 * lists, and change font size or brightness. Position, page counts and reading time are saved to
 * SQLite, shared preferences and the app context on pause, and uploaded to web services when a
 * login session exists.
 */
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
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.animation.AnimationUtils;
import com.velrerex.reader.app.AppContext;
import com.velrerex.reader.database.BookDBHelper;
import com.velrerex.reader.database.NoteDatabaseDAO;
import com.velrerex.reader.services.HomeWatcher;
import com.velrerex.reader.utils.DateUtils;
import java.util.Map;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.graphics.Canvas;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;
import android.graphics.Color;
import com.velrerex.reader.epubfunction.EpubCss;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import android.content.IntentFilter;
import com.velrerex.reader.bean.NoteBean;
import com.velrerex.reader.services.ScreenObserver;
import java.util.concurrent.CopyOnWriteArrayList;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.Settings;
import com.velrerex.reader.bean.SearchItemInfo;
import com.velrerex.reader.bean.User;
import com.velrerex.reader.database.BookProviderMetaData;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The reading position is held in two fields. curHtmlIndex is the 1-based number of the chapter on
 * screen once a load has run, and curPage is the 1-based page inside it. The web view shows page n
 * by scrolling to (n - 1) * mWidth, so page 3 on a 1080-pixel-wide screen sits at x = 2160.
 */
@SuppressWarnings("deprecation")
public class EpubReadActivity extends BaseActivity{

    private ImageView img_menu_change_en;
    private ImageView img_menu_change_zh;
    private ImageView img_menu_search;
    private ImageView light_plus;
    private ImageView light_reduce;
    private SeekBar light_seekBar;
    private RelativeLayout light_seekbar_layout;
    /**
     * Screen width in pixels, which is also the width of one page, so every page turn scrolls by a
     * multiple of it.
     */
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
    private PageCountWebView pageCountWebView = null;
    /**
     * Page count of the chapter now in curEpubWebView. It is read again from the view before each
     * comparison with curPage, because a relayout or chapter load changes it.
     */
    private int totalPage = 0;

    /**
     * 1-based page within the current chapter. During a turn it can briefly pass totalPage or fall
     * to 0, and that is the signal to load the next or previous chapter.
     */
    private int curPage = 1;
    /**
     * Chapter pointer. Loading code reads chapters.get(curHtmlIndex++), so before a load it is the
     * 0-based index to open and afterwards it is the 1-based number of the chapter shown. Code
     * that needs the list entry for the chapter on screen uses curHtmlIndex - 1.
     */
    private int curHtmlIndex = 0;
    /**
     * Number of chapters in the active language list. The per-chapter page-count lists are only
     * trusted once they hold exactly this many entries.
     */
    private int htmlSize = 0;

    /**
     * 0 means the English chapter list is being read and 1 the Chinese one. getCurLanguageType can
     * also yield -1 when the book has no download row.
     */
    private int curReadBookType = 1;

    /**
     * True while the bottom menu is shown. Taps and flings close the menu before they are allowed
     * to turn pages.
     */
    private boolean menu_open_or_not = false;
    /**
     * Brightness value on the 1 to 255 scale used by light_seekBar.
     */
    private int curSeek = 0;
    private boolean isThridLogin = false;

    /**
     * Language codes sent with reading-time records. uploadReadExperience maps stored type 1 to 1,
     * type 0 to 2 and anything else to 3, which are the numbers held here.
     */
    private final int READING_CH = 1;
    private final int READING_EN = 2;
    private final int READING_CH_EN = 3;

    private Intent mIntent;
    private BookmarkDBHelper markDbHelper;
    private Book book;
    private long bookId;

    /**
     * syncSuccess and pressKey stop onPause from syncing a second time after a back-key sync or a
     * successful upload; onPause clears both afterwards.
     */
    private boolean syncSuccess = false;
    private boolean pressKey = false;

    /**
     * Font size passed to the chapter CSS. The menu keeps it between 16 and 20 in steps of 2, and
     * every cached page count is stored under the size it was measured at.
     */
    private int fontSize = 18;

    /**
     * Chapter list for the current language; it is swapped whenever the language changes.
     */
    private List<BookChapter> chapters = null;
    /**
     * Per-chapter page counts and paragraph positions reported from PageCountWebView, one pair of
     * lists per language. getCurPageNum sums the counts of the chapters before the current one.
     */
    private List<Integer> enTotalPages = new ArrayList<>();
    private List<Integer> zhTotalPages = new ArrayList<>();
    private List<ChapterPosition> zhPositions = new ArrayList<>();
    private List<ChapterPosition> enPositions = new ArrayList<>();
    /**
     * Short excerpt of the paragraph at the reading position. saveEnContent or saveZhContent
     * builds it, and it is stored with each new bookmark.
     */
    private String subContent = null;
    /**
     * Page-turn animation style, read from preferences in onResume: 0 is none, 1 slide and 2 fade.
     */
    private int curTurnPageStyle = 2;

    private LinearLayout viewContainor = null;
    private View helpView = null;
    private View readEndView;

    /**
     * Animations played on animView. animView holds a bitmap snapshot of the old page, so the web
     * view can jump to the new page underneath it.
     */
    private Animation leftOutAnimation;
    private Animation rightOutAnimation;
    private ImageView animView;

    /**
     * Gate for the delayed underline drawing in selectNoteAndDrawUnderlineForChange.
     */
    private boolean canDraw = false;
    /**
     * Key from the app context, passed to EpubKernel.decrypt whenever bookId is not 0.
     */
    private String key = null;
    private boolean isPreviewMode = false;
    /**
     * Set by the home-key listener, so that a successful sync on leaving also finishes the
     * activity.
     */
    private boolean presshomekey = false;
    /**
     * 1-based paragraph number within the current chapter. getParagraphId computes it from the
     * page on screen, and it is used to keep the place across relayouts and to store bookmarks.
     */
    int curParaIndex = 1;

    private EpubHandler epubHandler;


    /**
     * Gesture handling fed from dispatchTouchEvent, so it sees every touch before the child views
     * do. Flings turn pages or switch language; single taps open the menu in the centre region or
     * turn pages on the left and right halves.
     */
    private GestureDetector.OnGestureListener gdListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // A visible help overlay swallows the first fling and is closed by it.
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

            // While the web view is in text-selection mode, swipes are left to the selection and
            // no page turns.
            final boolean isStartSelected = curEpubWebView.getIsSelectionTouch();

            if (!isStartSelected) {

                // 1.\u5de6\u5212
                if (e1.getX() - e2.getX() > 80 && Math.abs(e2.getY() - e1.getY()) < 200) {

                    // A left swipe needs more than 80 pixels of horizontal travel and under 200 of
                    // vertical travel. On the last page of the last chapter it opens the
                    // end-of-book view instead of advancing.
                    if (curPage >= totalPage && curHtmlIndex == htmlSize) {
                        readEndPage();
                        return true;
                    }

                    // Advance first, then check whether the new value runs past this chapter.
                    curPage++;

                    // The snapshot is taken before the scroll or chapter load, so animView can
                    // show the old page while it animates away.
                    if (curTurnPageStyle != 0) {
                        convertViewToBitmap(viewContainor);
                    }

                    // Past the last page of a chapter that is not the last one: reset to page 1
                    // and load the next chapter. EpubHandler applies the page once the new chapter
                    // has been laid out.
                    if (curPage > totalPage && curHtmlIndex < htmlSize) {
                        curPage = 1;
                        changePage(0);
                    }else {
                        isAddBookMark();
                    }

                    // With animation, the scroll happens in leftOutAnimation's onAnimationStart
                    // listener; without animation it happens right here.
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

                    // A right swipe first dismisses the end-of-book view if it is showing, and
                    // does nothing else.
                    if (readEndView.getVisibility() == View.VISIBLE) {
                        closeEndPage();
                        return true;
                    }

                    // \u6bcf\u672c\u4e66\u7684\u7b2c\u4e00\u9875
                    if (curPage <= 1 && curHtmlIndex <= 1) {
                        UIHelper.showFriendlyMsg(context, "\u5df2\u7ecf\u662f\u7b2c\u4e00\u9875");
                        return true;
                    }
                    // Stepping back from page 1 gives 0. changePage(1) answers that by loading the
                    // previous chapter with loadHtmlState 2, so the chapter opens on its last
                    // page.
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

                        // Still inside the chapter: update the bookmark icon, then scroll.
                        // rightOutAnimation has no scrolling listener, so both branches below
                        // scroll here.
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

                    // A downward swipe of at least 200 pixels with no more than 80 sideways
                    // switches language, unless the end view or the menu is open.
                    if (readEndView.getVisibility() == View.VISIBLE || menu_open_or_not) {
                        return true;
                    }

                    // Switching needs both language editions; with only one, a message is shown
                    // instead.
                    if (!epubKernel.isContainEnBook() || !epubKernel.isContainZhBook()) {
                        UIHelper.showFriendlyMsg(context, "\u62b1\u6b49\uff0c\u6ca1\u6709\u5bf9\u5e94\u7684\u8bd1\u6587");
                    } else {

                        if(!waitingDialog.isShowing()) {
                            waitingDialog.show();
                        }

                        // getParagraphId must run before changeLanguage, so that curParaIndex
                        // reflects the page still on screen. The new language's chapter is then
                        // aligned to that paragraph.
                        getParagraphId();
                        changeLanguage();
                    }

                }

                Log.d(TAG, "curPage==" + curPage+ "   curHtmlPage==" + curHtmlIndex);

            }

            // Returning false marks flings that matched no case as unconsumed.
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

            // A long press closes the menu and hands over to the web view's own long-click
            // handling for text selection.
            curEpubWebView.onLongClick(curEpubWebView);
            Log.d(TAG, "readActivityOnLongClick");
        }

        @Override
        public boolean onScroll(MotionEvent e1,
                                MotionEvent e2, float distanceX,
                                float distanceY) {
            // Scrolls are consumed here; page movement comes only from flings and taps.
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

            // CalcCenter returns 1 for the middle box of the screen, and a tap there toggles the
            // menu. The two seek-bar panels are hidden on either toggle.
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

                // Edge taps turn pages only when nothing else is active: no selection, no menu and
                // no help overlay.
                if( !isStartSelected && !menu_open_or_not
                        && helpView.getVisibility() != View.VISIBLE){

                    // The left half goes back one page. Example: on chapter 3 page 1, curPage
                    // becomes 0 and changePage(1) loads chapter 2 on its last page.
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
                            // The right half advances. When curPage passes totalPage and more
                            // chapters follow, the next chapter is loaded at page 1. On the last
                            // page of the last chapter the end view opens instead.
                            curPage++;
                            if (curPage > totalPage && curHtmlIndex < htmlSize) {

                                curPage = 1;
                                changePage(0);
                            }
                            // This scroll also runs after changePage(0); with curPage reset to 1
                            // it targets x = 0.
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

    /**
     * Screen-sized RGB_565 snapshot buffer, created in initUiView and reused by
     * convertViewToBitmap for each animated turn. It is recycled in onDestroy.
     */
    private Bitmap bitmap = null;
    /**
     * Handler on the HandlerThread started by parseHtml, so parseRunnable runs off the UI thread.
     * It is created once and then reused.
     */
    private Handler parseHandler = null;

    /**
     * Parses the body of every chapter into segments, then hands the book to epubHandler.
     */
    private Runnable parseRunnable = new Runnable() {

        @Override
        public void run() {
            // book is the shared BookInfo from the app context. Its chapter objects are filled in
            // place, and the same object is later sent to epubHandler.
            Log.i(TAG, "\u89e3\u6790\u5f00\u59cb...");
            long startTime = System.currentTimeMillis();
            BookInfo book = appContext.getBookInfo();

            if (epubKernel.isContainEnBook()) {
                List<BookChapter> enChapters = book.getEnChaptersList();
                int size = enChapters.size();
                for (int i = 0; i < size; i++) {
                    BookChapter bookChapter = enChapters.get(i);
                    // Chapter sources are file URLs; stripping the scheme leaves the path that is
                    // opened from disk.
                    String chapterPath = bookChapter.getChapterSrc().replace("file:///", "");
                    try {
                        byte[] chapterData;
                        // bookId 0: the file holds Base64 text, otherwise it is decrypted with key
                        if (bookId == 0L) {
                            chapterData = Base64.decode(FileHelper.inputToByte(new FileInputStream(chapterPath)), Base64.DEFAULT);
                        } else {
                            chapterData = FileHelper.inputToByte(EpubKernel.decrypt(chapterPath, key));
                        }
                        // Only the direct children of body become segments, each keeping its id
                        // attribute and its flattened text. getParagraphId, bookmarks and notes
                        // all count paragraphs in this order.
                        Document document = Jsoup.parse(new String(chapterData, "UTF-8"));
                        Element bodyElement = document.select("body").get(0);
                        // The body id becomes the chapter number that is used when matching synced
                        // reading positions.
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
                        // Any read or parse failure ends the whole pass without the completion
                        // message. isHtmlParseComplete then stays false, and bookmark, note and
                        // sync features keep waiting.
                        Log.d(TAG, "\u5f3a\u5236\u9000\u51fa");
                        return;
                    }
                }
                book.setEnChaptersList(enChapters);
            }

            // The Chinese list goes through exactly the same steps as the English one.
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
                            chapterData = FileHelper.inputToByte(EpubKernel.decrypt(chapterPath, key));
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

            // Message 8 marks the parse as finished. If a logged-in reader's server timestamp is
            // newer than the local one, compareDate returns false and the server position is
            // offered. downReadSchedule shows a dialog, so it is posted to the UI thread.
            if (epubHandler != null) {
                Message msg = new Message();
                msg.obj = book;
                msg.what = 8;
                epubHandler.sendMessage(msg);
                if (appContext.isLogin && !compareDate()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            downReadSchedule();
                        }
                    });
                }
            }
        }
    };


    /**
     * Tells EpubHandler's case 3 how to choose curPage once a chapter is laid out. 0 keeps curPage
     * in range, 1 uses the page of paragraph curParaIndex + 1, 2 the last page, and 3 and 5 the
     * page of paragraph curParaIndex. 4 applies a CSS offset for a language switch. It is reset to
     * 0 after each use.
     */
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
            // Kept as a named object so that comHandler.removeCallbacks can cancel a count load
            // that has not started yet.
            countLoadUrl(wv, url, fontSize);
        }
    }

    /**
     * Set once the request for the last chapter has been posted, so the next count result ends the
     * pass.
     */
    private boolean isLastChapter = false;
    /**
     * True when book-wide page numbers can be shown; page turns update tv_bookPageNum only while
     * it is set.
     */
    private boolean bookPageLoadComplete = false;
    /**
     * Set by EpubHandler case 8 after parseRunnable succeeds. Bookmarks, notes and sync depend on
     * the segment lists it guarantees.
     */
    private boolean isHtmlParseComplete = false;

    /**
     * Value for the counting progress bar, which counts finished chapters against htmlSize.
     */
    private int curProgress = 1;
    private LoadHtmlRunnable loadHtmlRunnable = null;
    /**
     * 0-based index of the next chapter to send to pageCountWebView; 0 means a fresh pass.
     */
    private int page = 0;
    /**
     * Drives the page count one chapter at a time on the UI thread. The handler is given to
     * pageCountWebView. Message 1 posts the next chapter into that view, and message 0 carries a
     * chapter's page count in arg1 together with the view's current positions. Counting one
     * chapter at a time keeps entry i of the lists tied to chapter i.
     */
    private final Handler comHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 1:

                    // At the start of a pass the current language's totals are cleared and the
                    // progress widgets switch to the loading state.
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

                    // The load is delayed by 100 ms and can still be cancelled through
                    // loadHtmlRunnable.
                    String nextHtml = chapters.get(page++).getChapterSrc();
                    loadHtmlRunnable = new LoadHtmlRunnable(pageCountWebView, nextHtml);
                    comHandler.postDelayed(loadHtmlRunnable, 100);

                    Log.i(TAG, "page==" + page);
                    // Example: with htmlSize 12, the request for chapter index 11 raises page to
                    // 12 and flags the last chapter.
                    if (page == htmlSize) {
                        isLastChapter = true;
                    }

                    break;
                case 0:

                    // Results are filed under the language being read; any value other than 1
                    // counts as English here.
                    if (curReadBookType != 1) {

                        enBookTotalPage += msg.arg1;
                        enTotalPages.add(msg.arg1);

                        pb_read_progress.setProgress(curProgress++);

                        ChapterPosition ep = new ChapterPosition();

                        // The view's paragraph height and start positions are stored with the
                        // count, so a later session can reuse them from the database.
                        ep.setHeight(pageCountWebView.getpHeight());
                        ep.setStartPosition(pageCountWebView.getStartPosition());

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

                        zp.setHeight(pageCountWebView.getpHeight());
                        zp.setStartPosition(pageCountWebView.getStartPosition());

                        zhPositions.add(zp);

                        Log.d(TAG, "   zhPositions.size()==" + zhPositions.size()
                                + "   zhTotalPages.size()==" + zhTotalPages.size()
                                + "   htmlSize==" + htmlSize);
                    }

                    // After the last chapter's result the pass ends; otherwise the next chapter is
                    // requested after 100 ms.
                    if (isLastChapter) {

                        bookPageLoadComplete = true;

                        if (curReadBookType == 1) {

                            Log.d(TAG, "isLastChapter    totalZh==" + zhBookTotalPage
                                    + "   zhPositions.size()==" + zhPositions.size()
                                    + "zhTotalPages==" + zhTotalPages.toString()
                                    + "   zhTotalPages.size()==" + zhTotalPages.size()
                                    + "   htmlSize==" + htmlSize);

                            // If a pass was interrupted and restarted, a list may not match
                            // htmlSize. In that case nothing is shown and the progress widgets
                            // stay in the loading state.
                            if (zhPositions.size() != htmlSize || zhTotalPages.size() != htmlSize) {
                                return;
                            }

                            // Example: counts [5, 8, 3] with chapter 2 page 4 open give page 9 of
                            // 16.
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


    /**
     * Sum of the per-chapter page counts for each language, used as the maximum of the seek bar.
     */
    private int enBookTotalPage = 0;
    private int zhBookTotalPage = 0;

    /**
     * Brightness bar listener. It maps progress 1 to 255 onto the window's screenBrightness from 0
     * to 1, and enables or disables the plus and minus buttons at the ends.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            curSeek = progress;

            // At 255 the plus button is disabled and at 1 or below the minus button; in between
            // both are enabled.
            if (curSeek >= 255) {
                light_plus.setEnabled(false);
            } else if (curSeek <= 1) {
                light_reduce.setEnabled(false);
            } else if (curSeek > 1 && curSeek < 255) {
                light_reduce.setEnabled(true);
                light_plus.setEnabled(true);
            }

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            // Example: progress 128 gives about 0.50. A value of 0 leaves screenBrightness as it
            // was, because 0 is outside the accepted range.
            float brightness = seekBar.getProgress() / 255.0F;
            if ((0.0F < brightness) && (brightness <= 1.0F)) {
                lp.screenBrightness = brightness;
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

    /**
     * Set in onDestroy so that a late parse result from the background thread is ignored.
     */
    private boolean isActivityDestory = false;

    /**
     * Shared click handler for the menu icons and the brightness and font-size panels, dispatched
     * on view id.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                // Opens the search screen; its result returns through onActivityResult with
                // request code 6.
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

                // When both editions exist, either language button switches language. Otherwise
                // the button only restores the icon that matches the current language and shows a
                // message.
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

                    // The contents screen receives the current language and book; a chosen
                    // position comes back with request code 5.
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
                    // The progress panel shows the book-wide page when both count lists are
                    // complete for the current language; otherwise it keeps the loading indicator.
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

                    // Settings open in MainActivity. Returning with request code 11 reloads the
                    // chapter, so new settings apply.
                    Intent innt = new Intent(context, MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", 1);
                    innt.putExtras(bundle);
                    innt.putExtra("from", 0);
                    startActivityForResult(innt, 11);

                    break;

                case R.id.img_menu_mark:
                    // Adding a bookmark needs the parsed segments for its excerpt. It is stored
                    // with the 0-based chapter and paragraph indexes, the page and the language.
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
                        // Deletion uses the same 0-based chapter and paragraph pair the bookmark
                        // was added with, so the position is recomputed first.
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

                    // 16 is the smallest allowed size. With a step of 2 and a maximum of 20, the
                    // only sizes are 16, 18 and 20.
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
                    // saveBookPage runs before the size changes because bookdata rows are keyed by
                    // font size; saving afterwards would file the old counts under the new size.
                    // The reload uses state 5, so EpubHandler moves to the page that holds
                    // curParaIndex.
                    final String curChapterPath = chapters.get(curHtmlIndex - 1)
                            .getChapterSrc();
                    loadUrl(curEpubWebView, curChapterPath, fontSize);

                    // Any pass in progress measured the old size, so its queued messages and
                    // pending load are dropped.
                    comHandler.removeMessages(1);
                    comHandler.removeCallbacks(loadHtmlRunnable);
                    comHandler.removeMessages(0);

                    if( curReadBookType == 0 ){
                        enBookTotalPage = 0;
                        enPositions.clear();
                        enTotalPages.clear();

                        // getBookPage tries the cache for the new size. Without a complete entry,
                        // a fresh pass starts from chapter 0.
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

                            // With cached counts, the seek bar shows the new total at once.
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

                    // 20 is the largest size; the remaining steps mirror the reduce branch.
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
                    // Minus steps brightness down by 10, stopping at 1. setProgress then triggers
                    // seekListener, which applies the value to the window.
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

                    // Plus steps brightness up by 10, stopping at 255.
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

    /**
     * Routes reading-time uploads by message what. uploadReadExperience acts only on 1, 4 and 5;
     * for the other codes listed here its switch does nothing.
     */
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
                    uploadReadExperience(msg);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Created on the UI thread; its only job is to delay the next session check.
     */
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

    /**
     * Runs on a worker thread started from onResume and checks for a server session. Without
     * third-party login it keeps logging in again and re-checking every 2 seconds until
     * InternetApi.globalSession is set.
     */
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
                    sessionHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(sessionRunnable).start();
                        }
                    }, 2000);
                }
            }
        }
    };


	private LinearLayout mEpubLinearLayout;
	private BookInfo bookInfo = null;
	private GestureDetector gd = null;
	/**
	 * Layout params used each time the reading web view is added to mEpubLinearLayout.
	 */
	private LinearLayout.LayoutParams params;
	public int mHeight;
	/**
	 * The read_settings preferences hold font size, brightness, turn style and the first-read
	 * flag.
	 */
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private TextView tv_bookName;
	/**
	 * The read_actions preferences hold startTime and the language in use at that time, which mark
	 * the start of the reading period to upload.
	 */
	private SharedPreferences readActionPreferences;
	private SharedPreferences.Editor readActioneditor;
	private SharedPreferences loginPreference;
	/**
	 * Note database access. Notes are looked up by book, account, current curHtmlIndex and
	 * language.
	 */
	private NoteDatabaseDAO dao;
	private SQLiteDatabase db;
	private BookDBHelper dbHelper;

	/**
	 * Jump request from the launching intent. Flag 0 opens changeToChapter at page 1, and flags 1,
	 * 2 and 4 open changeToChapter at changeTopage. initReadSettings applies the request only when
	 * the book has a download row.
	 */
	private int changeflag;
	private int changeTopage;
	private int changeToChapter;
	private int paragraphId;

	/**
	 * Created in each onResume and stopped in onPause.
	 */
	private HomeWatcher mHomeWatcher;
	private HomeWatcher.OnHomePressedListener homekeypresslistener;

	/**
	 * Order matters here. db and epubKernel must exist before menuInit, because getCurLanguageType
	 * reads the download table and asks the kernel which editions exist. fontSize must be read
	 * before getBookPage, because cached counts are looked up by size.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (AppContext) getApplication();
		appContext.isThirdEpub = false;
		preferences = context.getSharedPreferences("read_settings",
				Context.MODE_PRIVATE);
		uploadUnUploadExperiences(); // 上传以前退出阅读还没有上传的阅读体验数据

		// The starting brightness comes from the system setting, on the same 0 to 255 scale as
		// light_seekBar. initReadSettings later replaces it with the saved value.
		curSeek = getScreenBrightness(context); // 取得当前系统亮度
		System.out.println(getWindow().getAttributes().screenBrightness + "|"
				+ curSeek);

		editor = preferences.edit();
		dbHelper = new BookDBHelper(context);
		db = dbHelper.getWritableDatabase();
		mIntent = getIntent();
		if (mIntent != null) {
			book = (Book) getIntent().getSerializableExtra("book");
			// Defaults when the intent has no jump: no flag (-1), page 1, no chapter (-1),
			// paragraph 1.
			changeflag = mIntent.getIntExtra("flag", -1);
			changeTopage = mIntent.getIntExtra("page", 1);
			changeToChapter = mIntent.getIntExtra("chapterId", -1);
			paragraphId = mIntent.getIntExtra("paragraphId", 1);
		}
		isPreviewMode = getIntent().getBooleanExtra("isPreview", false);
		epubHandler = new EpubHandler();
		markDbHelper = new BookmarkDBHelper(context);
		// Without a book extra, the book comes from the app context and bookId stays 0, which
		// selects Base64 reading instead of decryption.
		if (book == null) {
			book = appContext.getBookInfo().getBook();
		} else {
			bookId = book.getBookId();
		}
		key = appContext.getKey();
		// The detector is fed from dispatchTouchEvent rather than from a view listener.
		gd = new GestureDetector(context, gdListener);
		mWidth = UIHelper.getScreenWidth(context);
		mHeight = UIHelper.getScreenHeight(context);
		dao = new NoteDatabaseDAO(this);

		setContentView(R.layout.epub_reader);

		// 初如化Epub引擎-----
		epubKernel = new EpubKernel(context, bookId + ".zip", epubHandler);

		// 启动解析
		epubKernel.startParseTask();
		// Listeners for screen on and off and for the home key feed the reading-time records.
		initScreenObserver();
		initHomeListener();
		initUiView();
		menuInit();
		fontSize = preferences.getInt("fontSize", fontSize);
		getBookPage();

		readActionPreferences = context.getSharedPreferences("read_actions",
				Context.MODE_PRIVATE);
		readActioneditor = readActionPreferences.edit();

		loginPreference = context.getSharedPreferences("userlogin",
				Context.MODE_PRIVATE);
		isThridLogin = loginPreference.getBoolean("isThirdLogin", false);
	}

	/**
	 * Returns true only while the stored flag is still unset, and stores false at that point, so
	 * the help overlay appears once.
	 */
	private boolean isFirstRead() {
		boolean isFirst = preferences.getBoolean("isFirstRead", true);
		if (isFirst) {
			editor.putBoolean("isFirstRead", false);
			editor.commit();
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The turn style is reloaded here because the settings screen can change it while this
		// activity is paused.
		curTurnPageStyle = preferences.getInt("turnPageStyle", 2);
		initTurnPageAnim();

		// 注册便笺的receiver
		registerNoteReceiver();

		// 记录页面打开时间
		readActioneditor.putString("startTime",
				DateUtils.getCommentDate("yyyy-MM-dd HH:mm:ss"));
		readActioneditor.putInt("curReadBookType", getCurLanguageType());
		readActioneditor.commit();

		// 记录阅读时间DB会话的session
		new Thread(sessionRunnable).start();

		// A new watcher is created each time and stopped again in onPause.
		mHomeWatcher = new HomeWatcher(this);
		mHomeWatcher.setOnHomePressedListener(homekeypresslistener);
		mHomeWatcher.startWatch();
	}

	/**
	 * 检查书签是否添加
	 * 
	 */
	private void isAddBookMark() {
		// Recomputes the paragraph on screen, then shows or hides the bookmark icons depending on
		// whether a bookmark exists at that 0-based chapter and paragraph for this language.
		getParagraphId();
		if (markDbHelper.isAdded(curHtmlIndex - 1, curParaIndex - 1, bookId,
				curReadBookType)) {
			read_bookmark.setVisibility(View.VISIBLE);
			menu_mark_added.setVisibility(View.VISIBLE);
			menu_mark.setVisibility(View.GONE);
		} else {
			read_bookmark.setVisibility(View.GONE);
			menu_mark_added.setVisibility(View.GONE);
			menu_mark.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化html数据
	 */
	private void initData() {
		// Picks the chapter list for the current language, loads the chapter at the 0-based
		// curHtmlIndex and leaves curHtmlIndex 1-based. Example: a restored value of 4 opens the
		// fifth chapter and becomes 5.
		if (curReadBookType == 1) {
			if (bookInfo != null) {
				chapters = bookInfo.getZhChaptersList();
			} else {
				bookInfo = appContext.getBookInfo();
				chapters = bookInfo.getZhChaptersList();
			}
		} else {
			if (bookInfo != null) {
				chapters = bookInfo.getEnChaptersList();
			} else {
				bookInfo = appContext.getBookInfo();
				chapters = bookInfo.getEnChaptersList();

			}
		}

		htmlSize = chapters.size();
		// An empty list means the book cannot be shown, so the activity finishes.
		if (htmlSize == 0) {
			UIHelper.showFriendlyMsg(context, "打开书籍失败!");
			finish();
		} else {
			String curChapterPath = chapters.get(curHtmlIndex++)
					.getChapterSrc();
			// The web view is added here. Callers that run this again remove all views first,
			// because a view can have only one parent.
			mEpubLinearLayout.addView(curEpubWebView, params);
			loadUrl(curEpubWebView, curChapterPath, fontSize);
			Log.d(TAG, "curHtmlIndex==" + curHtmlIndex);
		}
	}

	// 获得段落所在的页
	public int getPargraphPage(int parId) {
		// Maps a 1-based paragraph number to the page the web view reports for it. Paragraph 1 is
		// always page 1, and numbers past the end of the array use the last entry. Example: with
		// pages [1, 1, 2, 3], paragraph 3 gives 2 and paragraph 9 gives 3.
		int paraPage = 1;
		if (parId == 1) {
			return 1;
		}
		int pages[] = curEpubWebView.getParaPageArray();
		if (parId - 1 >= pages.length) {
			paraPage = pages[pages.length - 1];
		} else
			paraPage = pages[parId - 1];

		Log.d(TAG, "该段在第" + paraPage + "页");
		return paraPage;
	}

	// 获取startPosion与当前页段落距离的数
	private int measureOffset(int curIndex) {
		// Returns the distance between the web view's scroll height and the start of paragraph
		// curIndex. It is 0 for the first paragraph and for indexes below 1. The language switch
		// passes it to addCssOffset.
		if (curIndex < 1) {
			return 0;
		}
		int[] startToPosition = curEpubWebView.getStartPosition();
		int scrollHeight = curEpubWebView.getScrollHeight();
		int startPosition = startToPosition[curIndex - 1];
		int margin = 0;
		if (curIndex == 1) {
			margin = 0;
		} else {
			margin = (scrollHeight - startPosition);
		}
		Log.d(TAG, "margin==" + margin);
		return margin;
	}

	// 获取paragraphid和定位的数据
	private void getParagraphId() {
		// Finds the first paragraph of the current page. paraMap gives how many paragraphs each
		// page holds. Summing the pages before curPage gives sum, and the end position of
		// paragraph sum decides the result: if that paragraph still runs onto this page it is
		// curParaIndex, otherwise sum + 1 is.
		totalPage = curEpubWebView.getTotalPage();

		Map<Integer, Integer> map = curEpubWebView.getParaMap();
		// If the map does not cover every page, or is empty, the position falls back to paragraph
		// 1.
		if (map.size() != totalPage || map.size() == 0) {
			curParaIndex = 1;
		} else {
			int[] endToPosition = curEpubWebView.getEndPosition();
			int scrollHeight = curEpubWebView.getScrollHeight();
			int endTop = 0;
			if (endToPosition.length > 0)
				endTop = endToPosition[endToPosition.length - 1];
			else if (endToPosition.length == 0)
				return;
			int sum = 0;
			// The last page is handled separately. If the final paragraph ends beyond the scroll
			// height, curParaIndex becomes the paragraph count.
			if (curPage == totalPage && totalPage != 1) {
				/**
				 * 处理最后一页
				 */

				if (endTop <= scrollHeight) {
					for (int i = 1; i < curPage; i++) {
						if (map.containsKey(i)) {
							sum = sum + map.get(i);
						}
					}
					int preEndTop = endToPosition[sum - 1];
					if (preEndTop > scrollHeight) {
						curParaIndex = sum;
					} else
						curParaIndex = sum + 1;
				} else
					curParaIndex = endToPosition.length;
			} else {
				/**
				 * 处理中间页
				 */
				if (curPage != 1) {
					// Example: pages 1 and 2 hold 3 and 4 paragraphs and curPage is 3, so sum is
					// 7. If paragraph 7 ends past the scroll height it is the first on page 3;
					// otherwise paragraph 8 is.
					for (int i = 1; i < curPage; i++) {
						if (map.containsKey(i)) {
							sum = sum + map.get(i);
						}
					}
					// sum is 0 when the earlier pages are missing from the map, and then the first
					// paragraph is used.
					if (sum != 0) {
						int preEndTop = endToPosition[sum - 1];
						if (preEndTop > scrollHeight) {
							curParaIndex = sum;
						} else
							curParaIndex = sum + 1;
					} else
						curParaIndex = sum + 1;
				} else
					curParaIndex = 1;
			}
			Log.d(TAG, "curParaIndex==" + curParaIndex);

		}

	}

	/**
	 * Swaps the chapter list to the other language and reloads the same chapter index with
	 * loadHtmlState 4, so the new text is aligned to the paragraph found by getParagraphId. Counts
	 * for the target language are reused when complete; otherwise any running pass is cancelled
	 * and a new pass starts for that language.
	 */
	public void changeLanguage() {
		loadHtmlState = 4;
		bookInfo = appContext.getBookInfo();
		if (curReadBookType == 0) {
			curReadBookType = 1;
			chapters = bookInfo.getZhChaptersList();
			String curHtml = chapters.get(curHtmlIndex - 1).getChapterSrc();
			loadUrl(curEpubWebView, curHtml, fontSize);
			if (zhPositions.size() == htmlSize
					&& zhTotalPages.size() == htmlSize) {
				pb_read_progress.setProgress(0);
				pb_read_progress.setVisibility(View.GONE);
				int curpage = getCurPageNum();
				sb_read_progress.setMax(zhBookTotalPage);
				sb_read_progress.setProgress(curpage);
				tv_page_progress.setText("Page  " + curpage + "/"
						+ zhBookTotalPage);
			} else {
				// 移除计算未完成前发送的消息
				comHandler.removeMessages(1);
				// 移除加载html任务
				comHandler.removeCallbacks(loadHtmlRunnable);
				comHandler.removeMessages(0);

				zhPositions.clear();
				zhTotalPages.clear();
				zhBookTotalPage = 0;
				page = 0;
				bookPageLoadComplete = false;
				isLastChapter = false;
				curProgress = 1;
				comHandler.sendEmptyMessageDelayed(1, 100);
				tv_bookPageNum.setText("");

			}

			img_menu_change_en.setVisibility(View.VISIBLE);
			img_menu_change_zh.setVisibility(View.GONE);
			// Logged-in readers send message 1 to readLogHandler. It uploads the reading time
			// recorded so far, tagged with the language stored at its start.
			if (appContext.isLogin) {

				Message msg = new Message();
				msg.arg1 = 0;
				msg.what = 1;
				readLogHandler.sendMessage(msg);

			}
		} else if (curReadBookType == 1) {
			curReadBookType = 0;

			chapters = bookInfo.getEnChaptersList();
			String curHtml = chapters.get(curHtmlIndex - 1).getChapterSrc();
			loadUrl(curEpubWebView, curHtml, fontSize);
			if (enPositions.size() == htmlSize
					&& enTotalPages.size() == htmlSize) {

				pb_read_progress.setProgress(0);
				pb_read_progress.setVisibility(View.GONE);
				int curpage = getCurPageNum();
				sb_read_progress.setMax(enBookTotalPage);
				sb_read_progress.setProgress(curpage);
				tv_page_progress.setText("Page  " + curpage + "/"
						+ enBookTotalPage);

			} else {
				// 移除计算未完成前发送的消息
				comHandler.removeMessages(1);
				// 移除加载html任务
				comHandler.removeCallbacks(loadHtmlRunnable);
				comHandler.removeMessages(0);
				enPositions.clear();
				enTotalPages.clear();
				enBookTotalPage = 0;
				page = 0;
				bookPageLoadComplete = false;
				isLastChapter = false;
				curProgress = 1;
				comHandler.sendEmptyMessageDelayed(1, 100);
				tv_bookPageNum.setText("");

			}

			img_menu_change_en.setVisibility(View.GONE);
			img_menu_change_zh.setVisibility(View.VISIBLE);
			if (appContext.isLogin) {

				Message msg = new Message();
				msg.arg1 = 1;
				msg.what = 1;
				readLogHandler.sendMessage(msg);

			}
		}
		// The app context keeps the language for other screens.
		appContext.setCurReadType(curReadBookType);
	}

	/**
	 * Looks up the views and wires the end-of-book buttons. The snapshot bitmap is sized to the
	 * screen in pixels, so convertViewToBitmap can capture the whole reading container.
	 */
	private void initUiView() {
		animView = (ImageView) findViewById(R.id.iv_anim);
		animView.setVisibility(View.GONE);

		tv_bookName = (TextView) findViewById(R.id.tv_bookname);
		read_bookmark = (ImageView) findViewById(R.id.img_read_bookmark);
		tv_bookPageNum = (TextView) findViewById(R.id.tv_bookpagenum);
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		mEpubLinearLayout = (LinearLayout) findViewById(R.id.epubLinearLayout);
		curEpubWebView = new EpubWebView(context, epubHandler);

		viewContainor = (LinearLayout) findViewById(R.id.layout_read);

		pageCountWebView = (PageCountWebView) findViewById(R.id.comPageCountWebview);
		// The counting web view reports its results to comHandler.
		pageCountWebView.setHandler(comHandler);

		readEndView = findViewById(R.id.read_end_view);
		findViewById(R.id.btn_writereview).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(EpubReadActivity.this,
								ReviewActivity.class);
						// A bookId of 0 is sent as 53 here, as in every server call in this class.
						intent.putExtra("bookId",
								bookId == 0 ? 53L : bookId);
						startActivityForResult(intent, 12);
					}
				});

		findViewById(R.id.btn_gotobookcity).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(EpubReadActivity.this,
								MainActivity.class));
						finish();
					}
				});
		
		findViewById(R.id.btn_gotobookshelf).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(EpubReadActivity.this,
								MainActivity.class);
						intent.putExtra("from", 1);
						startActivity(intent);
						finish();
					}
				});

		helpView = findViewById(R.id.layout_read_help);

		if (isFirstRead()) {
			helpView.setVisibility(View.VISIBLE);
		}

		waitingDialog = UIHelper.createLoadingDialog(context, "正在加载...");
		// The loading dialog stays up until EpubHandler has laid out the first chapter.
		waitingDialog.show();
		bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
	}

	/**
	 * Loads the animation pair for style 1 (slide) or style 2 (fade) and attaches listeners; style
	 * 0 uses no animation. The left animation scrolls the web view as it starts, so forward turns
	 * rely on it for the scroll. Both animations hide and clear animView when they end.
	 */
	private void initTurnPageAnim() {
		switch (curTurnPageStyle) {
		case 1:
			leftOutAnimation = AnimationUtils.loadAnimation(context,
					R.anim.pageturner_left_out);
			rightOutAnimation = AnimationUtils.loadAnimation(context,
					R.anim.pageturner_right_out);

			break;
		case 2:
			leftOutAnimation = AnimationUtils.loadAnimation(context,
					R.anim.pageturner_fade_out);
			rightOutAnimation = AnimationUtils.loadAnimation(context,
					R.anim.pageturner_fade_out);
			break;

		default:
			break;
		}
		if (curTurnPageStyle != 0) {
			leftOutAnimation
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
							if (bookPageLoadComplete)
								tv_bookPageNum.setText(String
										.valueOf(getCurPageNum()));
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							animView.setVisibility(View.GONE);
							animView.setImageBitmap(null);

						}
					});

			rightOutAnimation
					.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							animView.setVisibility(View.GONE);
							animView.setImageBitmap(null);

						}
					});
		}

	}

	/**
	 * Restores brightness and font size from preferences and the reading position from the
	 * download row. Stored chapter values are the 0-based index of the chapter that was shown,
	 * which initData then opens.
	 */
	private void initReadSettings() {
		fontSize = preferences.getInt("fontSize", fontSize);

		curSeek = preferences.getInt("Brightness", 80);
		light_seekBar.setProgress(curSeek);
		String sql = "select * from download where bookId=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(bookId) });
		// Without a download row the defaults stay: first chapter, page 1, and the intent's jump
		// is not applied.
		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			curReadBookType = cursor.getInt(cursor
					.getColumnIndex("curReadBookType"));
			if (curReadBookType == 0) {
				curHtmlIndex = cursor.getInt(cursor
						.getColumnIndex("enReadChapter"));
				if (curHtmlIndex < 0) {
					curHtmlIndex = 0;
				}
				curPage = cursor.getInt(cursor.getColumnIndex("enReadScreenIndex"));
				// A saved page of 0 means no position was saved for this language. Reading then
				// starts at page 1 of the available edition, English only when there is no Chinese
				// one.
				if (curPage == 0) {
					curPage = 1;
					if (epubKernel.isContainEnBook() && !epubKernel.isContainZhBook())
						curReadBookType = 0;
					else
						curReadBookType = 1;
				}
			} else {
				curHtmlIndex = cursor.getInt(cursor
						.getColumnIndex("zhReadChapter"));
				if (curHtmlIndex < 0) {
					curHtmlIndex = 0;
				}
				curPage = cursor.getInt(cursor
						.getColumnIndex("zhReadScreenIndex"));
				if (curPage == 0) {
					curPage = 1;
					if (epubKernel.isContainEnBook() && !epubKernel.isContainZhBook())
						curReadBookType = 0;
					else
						curReadBookType = 1;
				}
			}
			
			// Jump requests from the intent override the stored position.
			if(changeflag==0){
				curHtmlIndex = changeToChapter;
				curPage = 1;
			}else if(changeflag==1) {
				curPage = changeTopage;
				curHtmlIndex = changeToChapter;
			}else if(changeflag==2){
				curPage = changeTopage;
				curHtmlIndex = changeToChapter;
			}else if(changeflag==4){
				curPage = changeTopage;
				curHtmlIndex = changeToChapter;
			}
		}
		appContext.setCurReadType(curReadBookType);
		if (!cursor.isClosed() && cursor != null) {
			cursor.close();
		}
	}


    /**
     * Last English progress fraction. It is kept between calls, so an incomplete count does not
     * reset it to 0.
     */
    private float enReadProgress;
    
    /**
     * 中文阅读进度
     */
    private float zhReadProgress;

    /**
     * Writes preferences and the download row for the current language. Progress is the page
     * divided by the total, only when the counts are complete; for example page 30 of 120 gives
     * 0.25. Otherwise the last computed value is kept. The chapter is saved 0-based, and
     * downloadTime is refreshed, which compareDate later reads as the local timestamp.
     */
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

    /**
     * Publishes state to the app context for other screens, saves the position and counts, and
     * syncs unless a back-key sync has already run.
     */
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
        
        // Positions are only shared when they cover every chapter.
        if(enPositions.size() == htmlSize && enTotalPages.size() == htmlSize){
        	appContext.setEnPositions(enPositions);
        }
        if(zhPositions.size() == htmlSize && zhTotalPages.size() == htmlSize){
        	appContext.setZhPositions(zhPositions);
        }
        // A back-key press already ran doSync, and a successful upload sets syncSuccess, so either
        // one skips a second sync here.
        if (!pressKey&&!syncSuccess) {
            doSync();

        }
        syncSuccess = false;
        pressKey = false;
        mHomeWatcher.setOnHomePressedListener(null);
        mHomeWatcher.stopWatch();
    }

    /**
     * Returns true when the local position is at least as recent as the server one, when the
     * server has no record for this book and account, or when neither side has a time. Returns
     * false when only the server has a time or when its time is later. The two stores use
     * different date patterns: dashes locally and slashes for the server.
     */
    private boolean compareDate() {
        String str = "select downloadTime from download where bookId=?";
        Cursor localCursor = db.rawQuery(str, new String[] { String.valueOf(bookId) });
        localCursor.moveToFirst();
        String localDate = localCursor.getString(0);
        localCursor.close();

        String str1 = "select timeStamp from usersync where bookId=? and accountId=?";
        Cursor serverCursor = db.rawQuery(str1, new String[] { String.valueOf(bookId == 0 ? 53 : bookId),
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

    /**
     * Every touch goes to the gesture detector first and then on to the views, so the web view
     * still receives taps and selections.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gd.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Any key sets pressKey. Back closes, in order, the menu, the help overlay and the end view.
     * Only when none of them is open does it sync, and doSync then finishes the activity.
     */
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

    /**
     * The end view is hidden only when the slide-out animation ends, so it stays visible while the
     * animation plays.
     */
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

    /**
     * Shows the end view once; calls made while it is already visible do nothing.
     */
    private void readEndPage() {
        if (readEndView.getVisibility() == View.GONE) {
            Animation menu_show_animation = AnimationUtils.loadAnimation(context,
                    R.anim.push_right_in);
            readEndView.setVisibility(View.VISIBLE);
            readEndView.startAnimation(menu_show_animation);
        }
    }
    
	/**
	 * Draws the view's current pixels into the shared screen-sized bitmap, which animView then
	 * displays.
	 */
	public void convertViewToBitmap(View view){ 
		 Canvas bitmapHolder = new Canvas(bitmap); 
         view.draw(bitmapHolder); 
	 } 

    /**
     * 0 loads the next chapter and 1 the previous one, each only when such a chapter exists. Next:
     * curHtmlIndex 2 loads list entry 2 and becomes 3. Previous: 3 drops to 1, loads entry 1 and
     * becomes 2, with loadHtmlState 2 so the chapter opens on its last page.
     */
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
    
    /**
     * Starts parseRunnable on a new HandlerThread unless the parse has completed. parseHandler
     * stays bound to the first such thread and is reused.
     */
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
	/**
	 * 下载同步进度
	 */
	public void downReadSchedule() {
		
		// Offers to jump to the server-saved position. It does nothing when the reader is logged
		// out, in preview mode, or when the database is closed.
		if(!appContext.isLogin || db==null || !db.isOpen() || isPreviewMode){
			return;
		}
		
        String str = "select chapterNo,paragraphNo from usersync where bookId=? and accountId=?";
        // A bookId of 0 is looked up as 53 in usersync, matching the value the upload uses.
        Cursor cursor = db.rawQuery(str, new String[] {String.valueOf(bookId == 0 ? 53 : bookId), String.valueOf(appContext.user.accountId)});
        if(cursor.getCount() == 0){
        	
        }else{
        	cursor.moveToFirst();
		 final int chapterNo = cursor.getInt(0);
		 final int paragraphNo = cursor.getInt(1);
		 Log.i(TAG, "chapterNo=="+chapterNo+"   paragraphNo=="+paragraphNo);
		// The jump happens only if the user confirms.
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
				// Chapter 0 with paragraph 0 stands for the very start of the book.
				if(chapterNo == 0 && paragraphNo == 0){ //第一章的第一段
					loadUrl(curEpubWebView, chapters.get(0).getChapterSrc(), fontSize);
					curHtmlIndex = 1;
					curPage = 1;
				}else{
					// Matches the synced chapter number against each chapter's body id, and the
					// paragraph number against the segment ids. curParaIndex is relative to the
					// first segment: first id 100 and target 104 give paragraph 5. loadHtmlState 3
					// moves to that paragraph's page after layout.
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
			// Callbacks from the upload thread. On failure a logged-in user sees a message, and a
			// back-key exit finishes anyway. On success a back or home exit uploads the reading
			// time, marks the sync done and finishes.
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
			// curParaIndex is clamped to the chapter's segment count so the lookup stays in range.
			if (curParaIndex > chapter.getSegmentList().size()) {
				curParaIndex = chapter.getSegmentList().size();
			}
			final String segmentNo = chapter.getSegmentList().get(curParaIndex - 1).getId();
			Log.d(TAG, "chapterNo==" + chapterNo + "   paraNo==" + segmentNo);

			// Book-wide progress as a fraction; for example page 45 of 180 gives 0.25. With a
			// total of 0, the double division gives infinity or NaN rather than throwing.
			double readProgress=0;
			if(curReadBookType == 0){
				readProgress = (double)getCurPageNum()/ (double)enBookTotalPage;
			}else{
				readProgress = (double)getCurPageNum() / (double)zhBookTotalPage;
			}
			final double readSchedule = readProgress;
			// The request runs on a worker thread and reports back through handler; any exception
			// counts as a failure.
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
						jsonBook.put("readSchedule", readSchedule);
						jsonBook.put("timestamp", DateUtils.getCommentDate("yyyy/MM/dd HH:mm:ss"));
						jsonArray.put(jsonBook);
						jsonObject.put("bookList", jsonArray);
						jsonObject.put("deviceType", 3);
						jsonObject.put("deviceToken", appContext.getDeviceToken());

						// The upload sends the chapter number and segment id taken from the parsed
						// chapter, the same values that downReadSchedule matches on.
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
    
    /**
     * Stores page counts for the current font size without overwriting existing ones. A row for
     * (bookId, fontSize) is created if missing. Each language's columns are written only while the
     * stored total is still 0 and the in-memory lists hold one entry per chapter. The lists are
     * written as Java-serialized blobs, which getBookPage reads back.
     */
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
    		// The row is queried again after the insert, so both paths continue with a cursor on
    		// it.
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
				// A serialization failure returns at once, which also skips the English columns.
				return;
			}
			db.update("bookdata",values, "bookId=? and fontSize=?", new String[] {String.valueOf(bookId),String.valueOf(fontSize)});
			
		}
		// The English columns follow the same rule as the Chinese ones.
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

    private LinearLayout menu_layout;
    private ImageView menu_contents, menu_setting, menu_textsize, menu_progress;//滑动菜单
    private String[][] zhContentStrings;
    private String[][] enContentStrings;

    // 从本地数据库读取当前字号下的工具页及段落坐标
    private void getBookPage() {
        // Loads the cached counts for the current font size. A column with a total of 0 leaves
        // that language's lists as they are. A blob that cannot be read shows a message and
        // finishes the activity.
        Cursor cursor = db.query("bookdata", new String[]{"zhBookTotalPage", "zhBookChapterPage", "zhSegmentPosition", "enBookTotalPage", "enBookChapterPage", "enSegmentPosition"},
                "bookId=? and fontSize=?", new String[]{String.valueOf(bookId), String.valueOf(fontSize)}, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
        } else {
            cursor.moveToFirst();
            zhBookTotalPage = cursor.getInt(0);
            if (zhBookTotalPage != 0) {
                byte[] zhchapterpage = cursor.getBlob(1);
                byte[] zhpositionData = cursor.getBlob(2);
                try {
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(zhchapterpage);
                    ObjectInputStream in = new ObjectInputStream(byteIn);
                    zhTotalPages = (List<Integer>) in.readObject();
                    byteIn.close();
                    in.close();
                    Log.d(TAG, "getBookPage  zhtotalpages==" + zhTotalPages.toString());

                    byteIn = new ByteArrayInputStream(zhpositionData);
                    in = new ObjectInputStream(byteIn);
                    zhPositions = (List<ChapterPosition>) in.readObject();
                    byteIn.close();
                    in.close();
                } catch (Exception e) {
                    Log.d(TAG, "获取坐标坐标错误");
                    UIHelper.showFriendlyMsg(context, "打开书籍失败!");
                    finish();
                    return;
                }
            }
            enBookTotalPage = cursor.getInt(3);
            if (enBookTotalPage != 0) {
                byte[] enchapterpage = cursor.getBlob(4);
                byte[] enpositionData = cursor.getBlob(5);
                try {
                    ByteArrayInputStream byteIn = new ByteArrayInputStream(enchapterpage);
                    ObjectInputStream in = new ObjectInputStream(byteIn);
                    enTotalPages = (List<Integer>) in.readObject();
                    byteIn.close();
                    in.close();
                    Log.d(TAG, "getBookPage  entotalpages==" + enTotalPages.toString());
                    byteIn = new ByteArrayInputStream(enpositionData);
                    in = new ObjectInputStream(byteIn);
                    enPositions = (List<ChapterPosition>) in.readObject();
                    byteIn.close();
                    in.close();
                } catch (Exception e) {
                    Log.d(TAG, "获取英文坐标错误");
                    UIHelper.showFriendlyMsg(context, "打开书籍失败!");
                    finish();
                    return;
                }

            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
    }


    /**
     * 计算当前的页数
     *
     * @return
     */
    public int getCurPageNum() {
        // Book-wide page number: the page counts of all chapters before the current one, plus
        // curPage. Example: counts [5, 8, 3] with curHtmlIndex 3 and curPage 2 give 15. It returns
        // 0 when the count list is shorter than the chapters it must sum.
        int temppagenum = 0;
        if (curReadBookType == 1) {//中文
            for (int i = 0; i < curHtmlIndex - 1; i++) {
                if (zhTotalPages.size() == i) {
                    // 章节index异常。不可能发生！
                    return 0;
                }
                temppagenum += zhTotalPages.get(i);
            }
        } else {
            for (int i = 0; i < curHtmlIndex - 1; i++) {
                if (enTotalPages.size() == i) {
                    // 章节index异常。不可能发生！
                    return 0;
                }
                temppagenum += enTotalPages.get(i);
            }
        }
        temppagenum = temppagenum + curPage;

        return temppagenum;
    }

    /**
     * @param ewidth  触屏的x位置
     * @param eheight 触屏的y位置
     * @return 是否为中间位置
     * 判断用户触屏是否为中间位置
     */
    private int CalcCenter(float ewidth, float eheight) {

        // The centre box spans 30% to 70% of each screen side, with both ends excluded. Example:
        // on a 1080 x 1920 screen, x must lie between 324 and 756 and y between 576 and 1344.
        float LeastLeftX = mWidth * 0.3f;
        float MaxrigthX = mWidth * 0.7f;
        float LeastHeightY = mHeight * 0.3f;
        float MaxHeightY = mHeight * 0.7f;
        int pagestatus = 0;
        if ((ewidth > LeastLeftX && ewidth < MaxrigthX) && (eheight > LeastHeightY && eheight < MaxHeightY)) {
            pagestatus = 1;
        } else {
            pagestatus = 0;
        }
        return pagestatus;
    }

    /**
     * 菜单初始化
     */
    private void menuInit() {
        // Inflates the menu into menu_view and wires all controls to the shared listeners. The
        // language button that is shown is the one for the other language.
        menu_layout = (LinearLayout) findViewById(R.id.menu_view);
        View menu = View.inflate(this, R.layout.menu, null);
        menu_layout.addView(menu);

        // 预览模式相关
        View preview_tips = menu.findViewById(R.id.preview_tips);
        // The preview banner is shown only in preview mode. Its buy button opens the detail screen
        // for this book and closes the reader.
        preview_tips.setBackgroundColor(Color.argb(127, 66, 33, 11));
        menu.findViewById(R.id.btn_preview_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BookDetailActivity2.class);
                Book book = new Book();
                book.setBookId(EpubReadActivity.this.bookId == 0 ? 53L : EpubReadActivity.this.bookId);
                intent.putExtra("book", book);
                intent.putExtra("BuyBook", 1);
                startActivity(intent);
                finish();
            }
        });
        if (isPreviewMode) {
            preview_tips.setVisibility(View.VISIBLE);
        } else {
            preview_tips.setVisibility(View.GONE);
        }

        menu_contents = (ImageView) menu.findViewById(R.id.img_menu_contents);
        menu_textsize = (ImageView) menu.findViewById(R.id.img_menu_textsize);
        menu_progress = (ImageView) menu.findViewById(R.id.img_menu_progress);
        menu_setting = (ImageView) menu.findViewById(R.id.img_menu_setting);
        menu_mark = (ImageView) menu.findViewById(R.id.img_menu_mark);
        menu_mark_added = (ImageView) findViewById(R.id.img_menu_mark_added);
        img_menu_change_en = (ImageView) menu.findViewById(R.id.img_menu_change_en);
        img_menu_change_zh = (ImageView) menu.findViewById(R.id.img_menu_change_zh);

        curReadBookType = getCurLanguageType();//读取当前阅读的语言类型

        if (curReadBookType == 0) {
            //当前是英文
            img_menu_change_en.setVisibility(View.GONE);
            img_menu_change_zh.setVisibility(View.VISIBLE);
        } else {
            //当前是中文
            img_menu_change_zh.setVisibility(View.GONE);
            img_menu_change_en.setVisibility(View.VISIBLE);
        }
        img_menu_search = (ImageView) menu.findViewById(R.id.img_menu_search);

        menu_contents.setOnClickListener(btnClickListener);
        menu_textsize.setOnClickListener(btnClickListener);
        menu_progress.setOnClickListener(btnClickListener);
        menu_setting.setOnClickListener(btnClickListener);
        menu_mark.setOnClickListener(btnClickListener);
        menu_mark_added.setOnClickListener(btnClickListener);
        img_menu_change_en.setOnClickListener(btnClickListener);
        img_menu_change_zh.setOnClickListener(btnClickListener);
        img_menu_search.setOnClickListener(btnClickListener);
        light_seekbar_layout = (RelativeLayout) findViewById(R.id.light_seekbar_layout);
        progress_seekbar_layout = (RelativeLayout) findViewById(R.id.read_progress_layout);
        menu_relative = (RelativeLayout) findViewById(R.id.menu_Relative);
        light_plus = (ImageView) findViewById(R.id.light_plus);
        light_reduce = (ImageView) findViewById(R.id.light_reduce);
        light_seekBar = (SeekBar) findViewById(R.id.light_progress);
        // The brightness bar runs from 0 to 255 to match the system setting.
        light_seekBar.setMax(255);
        light_seekBar.setOnSeekBarChangeListener(seekListener);
        light_seekBar.setProgress(curSeek);

        //进度条相关
        sb_read_progress = (SeekBar) findViewById(R.id.seekbar_read_progress);
        pb_read_progress = (ProgressBar) findViewById(R.id.pb_read_progress);
        tv_page_progress = (TextView) findViewById(R.id.page_progress);
        // Dragging the progress bar takes effect only on release, which maps the book-wide page to
        // a chapter and a page.
        sb_read_progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                waitingDialog.show();
                int progress = seekBar.getProgress();//1-bookTotalPage
                if (progress == 0) {
                    progress = 1;
                    seekBar.setProgress(1);
                }
                if (curReadBookType == 1) {
                    tv_page_progress.setText("Page  " + progress + "/" + zhBookTotalPage);
                    // Walks the running sum of chapter counts until it reaches the target.
                    // Example: counts [5, 8, 3] and progress 10 stop at the second chapter, giving
                    // curHtmlIndex 2 and curPage 8 - (13 - 10) = 5.
                    int index = 0;
                    for (int i = 0; i < zhTotalPages.size(); i++) {
                        index += zhTotalPages.get(i);
                        if (index >= progress) {
                            String curHtml = chapters.get(i).getChapterSrc();
                            curHtmlIndex = i + 1;
                            curPage = zhTotalPages.get(i) - (index - progress);
                            loadUrl(curEpubWebView, curHtml, fontSize);
                            loadHtmlState = 0;
                            if (bookPageLoadComplete && zhTotalPages.size() == htmlSize)
                                tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
                            Log.d(TAG, "SeekBar Stop  curPage==" + curPage + "     curHtmlIndex==" + i);
                            return;
                        }
                    }
                } else {
                    tv_page_progress.setText("Page  " + progress + "/" + enBookTotalPage);
                    int index = 0;
                    for (int i = 0; i < enTotalPages.size(); i++) {
                        index += enTotalPages.get(i);
                        if (index >= progress) {
                            String curHtml = chapters.get(i).getChapterSrc();
                            curPage = enTotalPages.get(i) - (index - progress);
                            curHtmlIndex = i + 1;
                            loadHtmlState = 0;
                            loadUrl(curEpubWebView, curHtml, fontSize);
                            if (bookPageLoadComplete && enTotalPages.size() == htmlSize)
                                tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
                            break;
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

            }
        });

        light_seekbar_layout.setOnClickListener(btnClickListener);
        light_plus.setOnClickListener(btnClickListener);
        light_reduce.setOnClickListener(btnClickListener);
        findViewById(R.id.size_plus).setOnClickListener(btnClickListener);
        findViewById(R.id.size_reduce).setOnClickListener(btnClickListener);
    }

    /**
     * Copies every Chinese paragraph's text into zhContentStrings and, along the way, builds
     * subContent from the paragraph at the reading position. The excerpt length follows the
     * language being read. English keeps 46 characters plus three dots when the text is longer
     * than 50; Chinese keeps 20 plus six dots when longer than 20.
     */
    private void saveZhContent() {
        List<BookChapter> bookChapters = appContext.getBookInfo().getZhChaptersList();
        // 从book中获取所有的章节
        zhContentStrings = new String[bookChapters.size()][];

        for (int i = 0; i < bookChapters.size(); i++) {
            BookChapter bookChapter = bookChapters.get(i);
            List<BookSegment> bookSegments = bookChapter.getSegmentList(); // 一个章节自带的所有段落
            zhContentStrings[i] = new String[bookSegments.size()];
            for (int j = 0; j < bookSegments.size(); j++) {
                BookSegment bookSegment = bookSegments.get(j);
                String text = bookSegment.getText();
                if ((curHtmlIndex - 1 == i) && (curParaIndex - 1 == j)) {
                    int curlen = text.length();
                    if (curReadBookType == 0) {
//英文
                        if (curlen > 50) {
                            subContent = text.substring(0, 46) + "...";
                        } else {
                            subContent = text.substring(0, curlen) + "...";
                        }
                    } else if (curReadBookType == 1) {
//中文
                        if (curlen > 20) {
                            subContent = text.substring(0, 20) + "......";
                        } else {
                            subContent = text.substring(0, curlen) + "......";
                        }
                    }
                }
                zhContentStrings[i][j] = text;
            }
        }

    }

    /**
     * Same as saveZhContent for the English chapters, filling enContentStrings.
     */
    private void saveEnContent() {
        List<BookChapter> bookChapters = appContext.getBookInfo().getEnChaptersList();
        // 从book中获取所有的章节
        enContentStrings = new String[bookChapters.size()][];

        for (int i = 0; i < bookChapters.size(); i++) {
            BookChapter bookChapter = bookChapters.get(i);
            List<BookSegment> bookSegments = bookChapter.getSegmentList(); // 一个章节自带的所有段落
            enContentStrings[i] = new String[bookSegments.size()];
            for (int j = 0; j < bookSegments.size(); j++) {
                BookSegment bookSegment = bookSegments.get(j);
                String text = bookSegment.getText();
                if ((curHtmlIndex - 1 == i) && (curParaIndex - 1 == j)) {
                    int curlen = text.length();
                    if (curReadBookType == 0) {
//英文
                        if (curlen > 50) {
                            subContent = text.substring(0, 46) + "...";
                        } else {
                            subContent = text.substring(0, curlen) + "...";
                        }
                    } else if (curReadBookType == 1) {
//中文
                        if (curlen > 20) {
                            subContent = text.substring(0, 20) + "......";
                        } else {
                            subContent = text.substring(0, curlen) + "......";
                        }
                    }
                }
                enContentStrings[i][j] = text;
            }
        }

    }


    /**
     * 读取章节html，插入样式和脚本后加载到阅读页
     *
     * @param url
     * @param fontSize
     */
    public void loadUrl(EpubWebView w, String url, int fontSize) {
        // Reads the chapter file, Base64-decoded when bookId is 0 and decrypted otherwise. It
        // inserts the language CSS for the screen size and font, plus the selection and sharing
        // scripts, before </head>, then hands the HTML to the web view with the original URL. The
        // page height is 90% of the screen height in dip. A file that fails to read or has no
        // </head> shows a message and finishes the activity.
        w.clearView();
        String file = url.replace("file:///", "");
        int height = (int) (UIHelper.getScreenHeightDip(context) * 0.9);
        int width = UIHelper.getScreenWidthDip(context);
        String css;
        if (curReadBookType == 0) {
            css = EpubCss.getEnCss(width, height, 10, fontSize);
        } else {
            css = EpubCss.getZhCss(width, height, 10, fontSize);
        }

        String serviceJS = "<script src='file:///android_asset/android.selection.js'></script>\n" +
                "<script src='file:///android_asset/jquery.js'></script>\n" +
                "<script src='file:///android_asset/rangy-core.js'></script>\n" +
                "<script src='file:///android_asset/rangy-serializer.js'></script>\n" +
                "<script src='file:///android_asset/getShareStrJS.js'></script>\n";

        try {
            String data = null;
            if (bookId == 0) {
                data = new String(Base64.decode(FileHelper.inputToByte(new FileInputStream(file)), Base64.DEFAULT), "UTF-8");
            } else {
                data = new String(FileHelper.inputToByte(EpubKernel.decrypt(file, key)), "UTF-8");
            }
            // The insertion point is the first </head>; everything from there on is kept
            // unchanged.
            int index = data.indexOf("</head>");
            data = data.substring(0, index)
                    + "\n" +
                    "<style type='text/css'>"
                    + css
                    + "</style>\n"
                    + serviceJS
                    + data.substring(index, data.length());
            w.loadUrl(url, data);
        } catch (Exception e) {
            UIHelper.showFriendlyMsg(context, "打开书籍失败!");
            finish();
        }
    }

    /**
     * 读取章节html，插入样式后加载到计页用的WebView
     *
     * @param w        PageCountWebView
     * @param fontSize String
     */
    public void countLoadUrl(PageCountWebView w, String url, int fontSize) {
        // Prepares the chapter the same way as loadUrl, without the scripts, for the counting
        // view; that view was given comHandler for its count results. Failures are ignored, so no
        // count message is sent from here for that chapter.
        if (w != null) {
            int childcount = w.getChildCount();
            if (childcount != 0) {
                w.clearView();
            }
        }

        String file = url.replace("file:///", "");
        int height = (int) (UIHelper.getScreenHeightDip(context) * 0.9);
        int width = UIHelper.getScreenWidthDip(context);
        String css;
        if (curReadBookType == 0) {
            css = EpubCss.getEnCss(width, height, 10, fontSize);
        } else {
            css = EpubCss.getZhCss(width, height, 10, fontSize);
        }
        try {
            String data = null;
            if (bookId == 0) {
                data = new String(Base64.decode(FileHelper.inputToByte(new FileInputStream(file)), Base64.DEFAULT), "UTF-8");
            } else {
                data = new String(FileHelper.inputToByte(EpubKernel.decrypt(file, key)), "UTF-8");
            }
            int index = data.indexOf("</head>");
            data = data.substring(0, index)
                    + "\n" +
                    "<style type='text/css'>\n"
                    + css
                    + "\n </style>\n"
                    + data.substring(index, data.length());
            w.loadUrl(url, data, fontSize);
        } catch (Exception e) {
        }
    }

	private ArrayList<Integer> notePara;
	private ScreenObserver mScreenObserver;
	private String paragraphText;

	/**
	 * Handles jumps sent back to this running activity, chosen by the intent's flag. 0 opens a
	 * chapter at its start, 1 opens a chapter at a paragraph, 2 jumps to a book-wide page, 3
	 * redraws note underlines and 4 opens a chapter at a page. Views are removed before initData
	 * because initData adds the web view again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		curEpubWebView.removeSelectionDragLayer();

		int flag = intent.getIntExtra("flag", 0);
		if (flag == 0) {
			curHtmlIndex = intent.getIntExtra("item", 0);
			mEpubLinearLayout.removeAllViews();
			curParaIndex = 1;
			curPage = 1;
			waitingDialog.show();
			initData();
			selectNoteAndDrawUnderlineForChange();
		} else if (flag == 1) {
			curHtmlIndex = intent.getIntExtra("chapter", 0);
			Log.d("curChapter", "curHtmlIndex=" + curHtmlIndex + "curPage="
					+ curPage);
			mEpubLinearLayout.removeAllViews();
			// State 1 makes EpubHandler choose the page of paragraph curParaIndex + 1.
			loadHtmlState = 1;
			curParaIndex = intent.getIntExtra("paragraph", 1);
			waitingDialog.show();
			initData();
			selectNoteAndDrawUnderlineForChange();
		} else if (flag == 2) {// seekBar
			// Uses the same running-sum mapping as the progress seek bar.
			int page = intent.getIntExtra("page", 0);
			if (curReadBookType == 1) {// 中文跳转
				int p = 0;
				for (int i = 0; i < zhTotalPages.size(); i++) {
					p += zhTotalPages.get(i);
					if (p >= page) {
						String curHtml = chapters.get(i).getChapterSrc();
						curHtmlIndex = i + 1;
						curPage = zhTotalPages.get(i) - (p - page);
						loadUrl(curEpubWebView, curHtml, fontSize);
						loadHtmlState = 0;
						if (zhTotalPages.size() == htmlSize)
							tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
						Log.d(TAG, "SeekBar Stop  curPage==" + curPage
								+ "     curHtmlIndex==" + i);
						break;
					}
				}
			} else {// 英文跳转
				int p = 0;
				for (int i = 0; i < enTotalPages.size(); i++) {
					p += enTotalPages.get(i);
					if (p >= page) {
						String curHtml = chapters.get(i).getChapterSrc();
						curPage = enTotalPages.get(i) - (p - page);
						curHtmlIndex = i + 1;
						curPage = enTotalPages.get(i) - (p - page);
						loadHtmlState = 0;
						loadUrl(curEpubWebView, curHtml, fontSize);
						if (enTotalPages.size() == htmlSize)
							tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
						break;
					}
				}
			}
			selectNoteAndDrawUnderlineForChange();
		} else if (flag == 3) {// note change
			long accountId = 0;
			if (!appContext.isLogin) {
				accountId = 0;
			} else {
				accountId = appContext.user.accountId;
			}

			Log.d(TAG, "bookID= " + bookId + "accountID===" + accountId
					+ "curhtmlINdex ====" + curHtmlIndex + "curRead==="
					+ curReadBookType);
			CopyOnWriteArrayList<Integer> noteParaIds = dao.selectByChapterId(
					bookId, accountId, curHtmlIndex, curReadBookType);
			Log.d(TAG, "chapterCount====" + noteParaIds);
			// Drawing needs the segment texts, so nothing is drawn before the parse completes.
			for (int i = 0; i < noteParaIds.size(); i++) {
				if (isHtmlParseComplete) {
					notePara = new ArrayList<Integer>();
					CopyOnWriteArrayList<NoteBean> beans = dao
							.selectByParagraphId(bookId, accountId,
									curHtmlIndex, noteParaIds.get(i), curReadBookType);
					for (NoteBean noteBean : beans) {
						notePara.add(noteBean.getStartParagraphId());
						if (curReadBookType == 0) {// 英文
							List<BookChapter> enChapter = appContext
									.getBookInfo().getEnChaptersList();
							for (BookChapter enBookChapter : enChapter) {
								boolean isBreak = false;
								List<BookSegment> enSegments = enBookChapter
										.getSegmentList();
								for (BookSegment enSegment : enSegments) {
									if (Integer.parseInt(enSegment.getId()) == noteBean
											.getStartParagraphId()) {
										paragraphText = enSegment.getText();
										isBreak = true;
										break;
									}
								}
								if (isBreak)
									break;
							}
						} else {
							List<BookChapter> zhChapter = appContext
									.getBookInfo().getZhChaptersList();
							for (BookChapter chapter : zhChapter) {
								boolean isBreak = false;
								List<BookSegment> segments = chapter
										.getSegmentList();
								for (BookSegment segment : segments) {
									if (Integer.parseInt(segment.getId()) == noteBean
											.getStartParagraphId()) {
										paragraphText = segment.getText();
										isBreak = true;
										break;
									}
								}
								if (isBreak)
									break;
							}
						}
					}
					String pString = addUnderLineToHTML(paragraphText, beans,
							new NoteBean());
					Log.d(TAG, "pString ====" + pString);
					for (int paraId : notePara) {
						String string = String.format(
								"javascript:replaceParagraphText('%s','%s');",
								paraId, pString);
						curEpubWebView.loadUrl(string);
					}
				}
			}
		} else if (flag == 4) {
			Log.d(TAG, "before Cha====" + curHtmlIndex);
			Log.d(TAG, "before   paraNum==" + curPage);

			int chapterIndex = intent.getIntExtra("chaIndex", 0);
			int pageNum = intent.getIntExtra("paraNum", 0);
			mEpubLinearLayout.removeAllViews();
			// chaIndex is 1-based, so subtracting 1 gives the 0-based index that initData expects.
			curHtmlIndex = chapterIndex - 1;
			curPage = pageNum;
			Log.d(TAG, "after Cha====" + curHtmlIndex);
			Log.d(TAG, "after   paraNum==" + curPage);
			waitingDialog.show();
			initData();
			selectNoteAndDrawUnderlineForChange();
		}
	}

	/**
	 * Marks the activity destroyed so late parse results are ignored. It then closes the database,
	 * recycles the snapshot bitmap, cancels pending count and parse work, clears the kernel's
	 * cache and destroys both web views.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActivityDestory = true;
		if ((db != null) && (db.isOpen())) {
			db.close();
			db = null;
		}
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
		if (comHandler != null) {
			comHandler.removeMessages(1);
			comHandler.removeCallbacks(loadHtmlRunnable);
			comHandler.removeMessages(0);
		}
		if (parseHandler != null) {
			parseHandler.removeCallbacks(parseRunnable);
		}
		if (epubKernel != null) {
			epubKernel.cleanSDCache();
		}
		if (markDbHelper != null) {
			markDbHelper.closeDB();
		}
		mEpubLinearLayout.removeAllViews();
		curEpubWebView.removeAllViews();
		curEpubWebView.destroy();
		LinearLayout layout = (LinearLayout) findViewById(R.id.pagecount_layout);
		layout.removeAllViews();
		pageCountWebView.removeAllViews();
		pageCountWebView.destroy();
		if (readLogHandler != null)
			readLogHandler.removeMessages(5);
		if (waitingDialog.isShowing())
			waitingDialog.dismiss();
		waitingDialog = null;
		mScreenObserver.stopScreenStateUpdate();
		System.gc();
		System.gc();
	}

	/**
	 * Builds the JavaScript-ready text of a paragraph, with each note wrapped in an underlined
	 * span that carries the note id. Offsets are taken relative to lastPoint's end, so each
	 * recursive call works on the text after the previous note. Notes must be sorted by start and
	 * must not overlap. The list is consumed as it goes, which is why callers that reuse it pass a
	 * copy.
	 */
	private String addUnderLineToHTML(String pString,
			CopyOnWriteArrayList<NoteBean> notes, NoteBean lastPoint) {
		String newString = pString;
		if (notes.size() == 0) {
			return pString;
		} else {
			NoteBean note = notes.get(0);

			notes.remove(0);
			// Example: if lastPoint ends at 0 and a note covers offsets 4 to 9 of 'Hello brave
			// world', the three parts are 'Hell', 'o bra' and 've world'.
			int length = note.getStartOffset() - lastPoint.getEndOffset();
			int range = note.getEndOffset() - lastPoint.getEndOffset();
			String oldString = jsString(pString.substring(0, length));
			String newInsert = jsString(pString.substring(length, range));
			String tail = pString.substring(range, pString.length());
			if (notes.size() > 0) {
				tail = addUnderLineToHTML(tail, notes, note);
			} else {
				tail = jsString(tail);
			}

			// Only the tail up to its first line break is kept, followed by an escaped newline
			// marker, because the text goes into a single-line JavaScript string.
			if (tail.contains("\n")) {
				int index = tail.indexOf("\n");
				tail = tail.substring(0, index);
				tail += "\\n";
			}
			// The quotes inside the span are pre-escaped because the result is placed inside a
			// single-quoted JavaScript argument.
			newString = String
					.format("%s<span style=\\'border-bottom:2px solid #FF4500;\\' id=\\'%d\\'>%s</span>%s",
							oldString, note.getNoteId(), newInsert, tail);
		}
		return newString;
	}

	/** 放入javascript单引号字符串的文本: 转义反斜杠和单引号 */
	private static String jsString(String s) {
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again. Example: it's becomes it\'s.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	// ---------注册和解注册广播
	private void registerNoteReceiver() {
		// Registered in onResume and unregistered in onPause. This action is the one EpubHandler
		// broadcasts when the segment parse completes.
		IntentFilter filter = new IntentFilter(
				"com.velrerex.reader.CONTENT_COMPLETE");
		registerReceiver(mReceiver, filter);
	}

	private void unRegisterNoteReceiver() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	/**
	 * Redraws the note underlines for the current chapter once the parse has completed. For every
	 * note it searches all chapters of the current language for the segment whose id is the note's
	 * start paragraph, then replaces that paragraph through replaceParagraphText.
	 */
	private void showCurrentChapterNote() {
		if (isHtmlParseComplete) {
			long accountId = 0;
			if (!appContext.isLogin) {
				accountId = 0;
			} else {
				accountId = appContext.user.accountId;
			}

			Log.d(TAG, "bookID= " + bookId + "accountID===" + accountId
					+ "curhtmlINdex ====" + curHtmlIndex + "curRead==="
					+ curReadBookType);
			
			CopyOnWriteArrayList<Integer> noteParaIds = dao.selectByChapterId(
					bookId, accountId, curHtmlIndex, curReadBookType);
			Log.d(TAG, "chapterCount====" + noteParaIds);
			for (int i = 0; i < noteParaIds.size(); i++) {
				notePara = new ArrayList<Integer>();
				CopyOnWriteArrayList<NoteBean> beans = dao.selectByParagraphId(
						bookId, accountId, curHtmlIndex, noteParaIds.get(i),
						curReadBookType);
				for (NoteBean noteBean : beans) {
					
					// 高亮显示多个笔记
					CopyOnWriteArrayList<NoteBean> tmpBeans = new CopyOnWriteArrayList<NoteBean>();
					// A fresh copy is made for each note, because addUnderLineToHTML removes
					// entries from the list it receives.
					for (NoteBean bean : beans) {
						tmpBeans.add(bean);
					}
					
					notePara.add(noteBean.getStartParagraphId());
					if (curReadBookType == 0) {// 英文
						List<BookChapter> enChapter = appContext.getBookInfo()
								.getEnChaptersList();
						for (BookChapter enBookChapter : enChapter) {
							boolean isBreak = false;
							List<BookSegment> enSegments = enBookChapter
									.getSegmentList();
							for (BookSegment enSegment : enSegments) {
								if (Integer.parseInt(enSegment.getId()) == noteBean
										.getStartParagraphId()) {
									paragraphText = enSegment.getText();
									isBreak = true;
									break;
								}
							}
							if (isBreak)
								break;
						}
					} else {
						List<BookChapter> zhChapter = appContext.getBookInfo()
								.getZhChaptersList();
						for (BookChapter chapter : zhChapter) {
							boolean isBreak = false;
							List<BookSegment> segments = chapter
									.getSegmentList();
							for (BookSegment segment : segments) {
								if (Integer.parseInt(segment.getId()) == noteBean
										.getStartParagraphId()) {
									paragraphText = segment.getText();
									isBreak = true;
									break;
								}
							}
							if (isBreak)
								break;
						}
					}

					String pString = addUnderLineToHTML(paragraphText, tmpBeans,
							new NoteBean());
					String string = String.format(
							"javascript:replaceParagraphText('%s','%s');",
							noteBean.getStartParagraphId(), pString);
					curEpubWebView.loadUrl(string);
				}
			}

		}
	}

	/**
	 * Draws the same underlines for a newly loaded chapter, but only while canDraw is true. It
	 * then waits 300 ms before the first paragraph and 150 ms before later ones, loops until the
	 * web view reports isFinished, and pauses 100 ms after each replacement. All of these waits
	 * run on the calling thread.
	 */
	private void selectNoteAndDrawUnderlineForChange() {
		int countNum = 0;
		long accountId = 0;
		if (!appContext.isLogin) {
			accountId = 0;
		} else {
			accountId = appContext.user.accountId;
		}

		Log.d(TAG, "bookID= " + bookId + "accountID===" + accountId
				+ "curhtmlINdex ====" + curHtmlIndex + "curRead==="
				+ curReadBookType);
		CopyOnWriteArrayList<Integer> noteParaIds = dao.selectByChapterId(bookId,
				accountId, curHtmlIndex, curReadBookType);
		Log.d(TAG, "chapterCount====" + noteParaIds);
		int paragraphId = 0;
		for (int i = 0; i < noteParaIds.size(); i++) {
			if (isHtmlParseComplete) {
				notePara = new ArrayList<Integer>();
				CopyOnWriteArrayList<NoteBean> beans = dao.selectByParagraphId(
						bookId, accountId, curHtmlIndex, noteParaIds.get(i),
						curReadBookType);
				if (beans.size() > 0) {
					for (NoteBean noteBean : beans) {
						notePara.add(noteBean.getStartParagraphId());
						paragraphId = noteBean.getStartParagraphId();

						if (curReadBookType == 0) {// 英文
							List<BookChapter> enChapter = appContext
									.getBookInfo().getEnChaptersList();
							for (BookChapter enBookChapter : enChapter) {
								boolean isBreak = false;
								List<BookSegment> enSegments = enBookChapter
										.getSegmentList();
								for (BookSegment enSegment : enSegments) {
									if (Integer.parseInt(enSegment.getId()) == noteBean
											.getStartParagraphId()) {
										paragraphText = enSegment.getText();
										isBreak = true;
										break;
									}
								}
								if (isBreak)
									break;
							}
						} else {
							List<BookChapter> zhChapter = appContext
									.getBookInfo().getZhChaptersList();
							for (BookChapter chapter : zhChapter) {
								boolean isBreak = false;
								List<BookSegment> segments = chapter
										.getSegmentList();
								for (BookSegment segment : segments) {
									if (Integer.parseInt(segment.getId()) == noteBean
											.getStartParagraphId()) {
										paragraphText = segment.getText();
										isBreak = true;
										break;
									}
								}
								if (isBreak)
									break;
							}
						}
					}

					if (canDraw) {
						countNum++;
						if (countNum <= 1) {
							try {
								Thread.sleep(300);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							try {
								Thread.sleep(150);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						do {
							Log.d(TAG,
									"before isFinished ============="
											+ curEpubWebView.isFinished());
						} while (!curEpubWebView.isFinished());
						Log.d(TAG, "after isFinished=========="
								+ curEpubWebView.isFinished());

						String pString = addUnderLineToHTML(paragraphText, beans,
								new NoteBean());
						String string = String.format(
								"javascript:replaceParagraphText('%s','%s');",
								paragraphId, pString);
						curEpubWebView.loadUrl(string);

						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				}
			}
		}
	}

	/**
	 * Refreshes one paragraph after a note change. With no notes left it restores the escaped
	 * plain text; otherwise it redraws the underlines. Nothing happens before the segment parse
	 * completes.
	 */
	private void reloadWebview(int paragraphID) {

		long accountId = 0;
		if (!appContext.isLogin) {
			accountId = 0;
		} else {
			accountId = appContext.user.accountId;
		}

		notePara = new ArrayList<Integer>();
		CopyOnWriteArrayList<NoteBean> beans = dao.selectByParagraphId(bookId,
				accountId, curHtmlIndex, paragraphID, curReadBookType);
		if (beans.size() == 0) {
			if (isHtmlParseComplete) {
				if (curReadBookType == 0) {// 英文
					List<BookChapter> enChapter = appContext.getBookInfo()
							.getEnChaptersList();
					for (BookChapter enBookChapter : enChapter) {
						boolean isBreak = false;
						List<BookSegment> enSegments = enBookChapter
								.getSegmentList();
						for (BookSegment enSegment : enSegments) {
							if (Integer.parseInt(enSegment.getId()) == paragraphID) {
								paragraphText = enSegment.getText();
								isBreak = true;
								break;
							}
						}
						if (isBreak)
							break;
					}
				} else {
					List<BookChapter> zhChapter = appContext.getBookInfo()
							.getZhChaptersList();
					for (BookChapter chapter : zhChapter) {
						boolean isBreak = false;
						List<BookSegment> segments = chapter.getSegmentList();
						for (BookSegment segment : segments) {
							if (Integer.parseInt(segment.getId()) == paragraphID) {
								paragraphText = segment.getText();
								isBreak = true;
								break;
							}
						}
						if (isBreak)
							break;
					}
				}
				Log.d(TAG, "paraID====" + paragraphID + "paraText===="
						+ paragraphText);
				String string = String.format(
						"javascript:replaceParagraphText('%s','%s');",
						String.valueOf(paragraphID), jsString(paragraphText));
				curEpubWebView.loadUrl(string);
			}
			} else {
				if (isHtmlParseComplete) {
					for (NoteBean noteBean : beans) {
						notePara.add(noteBean.getStartParagraphId());

						if (curReadBookType == 0) {// 英文
							List<BookChapter> enChapter = appContext
									.getBookInfo().getEnChaptersList();
							for (BookChapter enBookChapter : enChapter) {
								boolean isBreak = false;
								List<BookSegment> enSegments = enBookChapter
										.getSegmentList();
								for (BookSegment enSegment : enSegments) {
									if (Integer.parseInt(enSegment.getId()) == noteBean
											.getStartParagraphId()) {
										paragraphText = enSegment.getText();
										isBreak = true;
										break;
									}
								}
								if (isBreak)
									break;
							}
						} else {
							List<BookChapter> zhChapter = appContext
									.getBookInfo().getZhChaptersList();
							for (BookChapter chapter : zhChapter) {
								boolean isBreak = false;
								List<BookSegment> segments = chapter
										.getSegmentList();
								for (BookSegment segment : segments) {
									if (Integer.parseInt(segment.getId()) == noteBean
											.getStartParagraphId()) {
										paragraphText = segment.getText();
										isBreak = true;
										break;
									}
								}
								if (isBreak)
									break;
							}
						}
					}
					String pString = addUnderLineToHTML(paragraphText, beans,
							new NoteBean());

					Log.d(TAG, "paraID====" + paragraphID + "paraText===="
							+ paragraphText);
					String string = String.format(
							"javascript:replaceParagraphText('%s','%s');",
							String.valueOf(paragraphID), pString);
					curEpubWebView.loadUrl(string);
				}
			}

	}


	/**
	 * Sends one reading-time record, covering startTime from the read_actions preferences up to
	 * now, on a background thread. For messages 1 and 4 the record is stored locally when offline.
	 * startTime is reset after storing it or after a successful upload, so the next record starts
	 * from now. Message 5 also stores locally when offline, then tries the upload.
	 */
	private void uploadReadExperience( Message msg ) {
		try {
			switch ( msg.what ) {
				case 1:
				case 4: {
					new Thread( new Runnable() {
						
						@Override
						public void run() {
							// Background priority keeps the network work from competing with the
							// UI thread.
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
								// Language codes: stored type 0 (English) is sent as 2, type 1
								// (Chinese) as 1, and anything else as 3.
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
								// A bookId of 0 is reported as 53.
								jsonObject.put( "bookId",
										bookId == 0 ? 53 : bookId );
								long readBookId = bookId == 0 ? 53 : bookId;
								jsonObject.put( "linkSource", "" );
								jsonObject.put( "deviceType", 3 );
								jsonObject.put( "deviceToken",
										appContext.getDeviceToken() );
								Log.i( "EpubRead", "jsonObject  1="
										+ jsonObject.toString() );
								// Offline, the record goes to the content provider and startTime
								// restarts now.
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
									// startTime is reset only when the server accepts the record.
									// After a failed upload the older start is kept, so the next
									// record covers the whole period.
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
								// Message 5 attempts the upload even after storing the record
								// locally, and the result is not checked.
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
	/**
	 * Logs in again with the email and password stored in the userlogin preferences, then marks
	 * the app as logged in. Without both values it does nothing, and failures are only printed. It
	 * runs on the session worker thread because it makes a network call.
	 */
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
		// Request codes match the screens started from this activity: 5 contents, 6 search, 7
		// search item, 11 settings, 12 review and 13 login. A chosen position is applied through
		// changeToNewPosition. Other returns reload the current chapter so that new settings take
		// effect.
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
		// Reloads the chapter on screen. curHtmlIndex is 1-based here, so the list entry is
		// curHtmlIndex - 1. The web view is removed and added again before loading.
		String curChapterPath = chapters.get( ( curHtmlIndex - 1 ) ).getChapterSrc();
		mEpubLinearLayout.removeAllViews();
		mEpubLinearLayout.addView( curEpubWebView, params );
		this.loadUrl( curEpubWebView, curChapterPath, fontSize );
	}
	private void initScreenObserver() {
		// Screen on restarts the reading timer, and screen off uploads the time read so far.
		mScreenObserver = new ScreenObserver( this );
		mScreenObserver
				.requestScreenStateUpdate( new ScreenObserver.ScreenStateListener() {
					
					@Override
					public void onScreenOn() {
						startReadTimeOnScreenOn();
					}
					
					@Override
					public void onScreenOff() {
						uploadReadExperienceOnScreenOff();
					}
				} );
	}
	private void initHomeListener() {
		homekeypresslistener = new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                // The home key only sets a flag. onPause then syncs, and a successful upload
                // finishes the activity.
                presshomekey = true;
            }

            @Override
            public void onHomeLongPressed() {
            }  
        };
	}
	/**
	 * Resets startTime and the recorded language, so the next record starts at screen-on.
	 */
	private void startReadTimeOnScreenOn() {
		if ( readActioneditor != null ) {
			readActioneditor.putString( "startTime", DateUtils
					.getCommentDate( "yyyy-MM-dd HH:mm:ss" ) );
			readActioneditor.putInt( "curReadBookType",
					getCurLanguageType() );
			readActioneditor.commit();
		}
	}
	// 屏幕关闭的时候，需要上传阅读记录
	private void uploadReadExperienceOnScreenOff() {
		// Sends the time from startTime to now on a background thread; startTime is not reset
		// here.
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
	/**
	 * Applies a position from a returned intent or a search item, using the same flags as
	 * initReadSettings. It then reloads the chapter list for the language and opens
	 * changeToChapter as a 0-based index. Any exception finishes the activity.
	 */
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
			// An empty list shows a message and finishes, as in initData.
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
	/**
	 * Whole seconds from startTime to date. Example: 10:00:00 to 10:05:30 gives 330.
	 */
	private long getPeriod( String startTime, Date date ) {
		Date startDate = DateUtils.StringToDate( startTime, "yyyy-MM-dd HH:mm:ss" );
		Calendar calendar = Calendar.getInstance();
		calendar.setTime( startDate );
		long pretimemis = calendar.getTimeInMillis();
		calendar.setTime( date );
		long nowtimemis = calendar.getTimeInMillis();
		return ( nowtimemis - pretimemis ) / 1000;
	}
	/**
	 * 获取阅读当前语言类型
	 */
	private int getCurLanguageType() {
		// Returns the language stored in the download row, falling back as initReadSettings does
		// when no page was saved. Returns -1 when the book has no row.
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
	/**
	 * Uses the same pattern as startTime, so both ends of a record have the same format.
	 */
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
			}else if(pressKey){
				preSaveLocal();
				finish();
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
		// Stores one reading-time record locally, but only when a user object exists.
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
		// Reads the system brightness setting, returning 0 if it cannot be read.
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
	/**
	 * Inserts one record into the experiences content provider; uploadUnUploadExperiences sends
	 * these later.
	 */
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


	/**
	 * Sends all stored records for the logged-in account in one request. They are deleted only if
	 * the server answers with errorCode 0, so a failed request leaves them for the next start. The
	 * cursor is read on the worker thread.
	 */
	private void uploadUnUploadExperiences() {
		if (!UIHelper.isNetAvailable(context) || appContext.user == null)
			return;
		final long accountId = appContext.user.accountId;
		final ContentResolver cr = context.getContentResolver();
		Uri uri = BookProviderMetaData.ExperiencesTableMetaData.CONTENT_URI;
		String[] projection = { "experienceId",
				"accountId",
				"startTime",
				"endTime",
				"readingLong",
				"language",
				"bookId", };
		String where = "accountId" + "=?";
		String[] selectionArgs = { String.valueOf(accountId) };
		String sortOrder = null;
		final Cursor c = cr.query(uri, projection, where, selectionArgs,
				sortOrder);
		int count = c.getCount();
		if (count == 0)
			return;
		final int mstarttime = c
				.getColumnIndex("startTime");
		final int mendtime = c
				.getColumnIndex("endTime");
		final int mreadlong = c
				.getColumnIndex("readingLong");
		final int mlanguage = c
				.getColumnIndex("language");
		final int mbookid = c
				.getColumnIndex("bookId");
		new Thread(new Runnable() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				try {
					JSONArray array = new JSONArray();
					JSONObject jsobj = new JSONObject();
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						JSONObject jsonObject = new JSONObject();
						String mStart = c.getString(mstarttime);
						String mend = c.getString(mendtime);
						long mmreadlong = c.getLong(mreadlong);
						long mmlanguage = c.getLong(mlanguage);
						long mmbookid = c.getLong(mbookid);
						jsonObject
								.put("startTime",
										mStart);
						jsonObject.put(
								"endTime",
								mend);
						jsonObject.put(
								"readingLong",
								mmreadlong);
						jsonObject
								.put("language",
										mmlanguage);
						jsonObject
								.put("bookId",
										mmbookid);
						array.put(jsonObject);
					}
					jsobj.put("accountId", appContext.user.accountId);
					jsobj.put("linkSource", "");
					jsobj.put("deviceType", 3);
					jsobj.put("deviceToken", appContext.getDeviceToken());
					jsobj.put("experiences", array);
					String url = "http://www.reader-service.example:8080/mobileback/ExperienceService.svc/SendExperienceList";
					String readhistoryjson = InternetApi.readJson(url, jsobj,
							InternetApi.globalSession);
					JSONObject o = new JSONObject(readhistoryjson);
					int errorcode = o.getInt("errorCode");
					if (errorcode == 0) {
						Uri uri = BookProviderMetaData.ExperiencesTableMetaData.CONTENT_URI;
						Uri delUri = Uri.withAppendedPath(uri,
								String.valueOf(accountId));
						String where1 = "accountId"
								+ "=?";
						String[] selectionArgs1 = { String.valueOf(accountId) };
						cr.delete(delUri, where1, selectionArgs1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * epubKernel and curEpubWebView are both built with this handler, and parseRunnable posts to
	 * it. Each message is handled on the UI thread and moves the reader through opening, layout,
	 * parse completion and the language switch.
	 */
	class EpubHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// Case 0: restore settings and open the chapter. Then either start a count pass, when
			// the current language has no cached total, or show the cached progress. Finally start
			// the segment parse.
			case 0:
				bookInfo = appContext.getBookInfo();
				bookInfo.setBook(book);
				appContext.setBookInfo(bookInfo);
				initReadSettings();// 初始化阅读设置
				initData();// 初始化书籍目录列表和阅读界面
				if (htmlSize != 0) {// 读到了书籍的html原文
					// Counting starts after 200 ms when the current language has no cached total.
					if (curReadBookType == 1 && zhBookTotalPage == 0) {
						bookPageLoadComplete = false;
						pb_read_progress.setMax(htmlSize);
						tv_page_progress.setText("拼命加载中...");
						comHandler.sendEmptyMessageDelayed(1, 200);
					} else if (curReadBookType == 1) {
						bookPageLoadComplete = true;
						int progress = getCurPageNum();
						sb_read_progress.setMax(zhBookTotalPage);
						sb_read_progress.setProgress(progress);
						tv_page_progress.setText("Page" + "   " + progress
								+ "/" + zhBookTotalPage);
						pb_read_progress.setVisibility(View.GONE);
						sb_read_progress.setVisibility(View.VISIBLE);
					} else if (enBookTotalPage == 0) {
						bookPageLoadComplete = false;
						pb_read_progress.setMax(htmlSize);
						tv_page_progress.setText("拼命加载中...");
						comHandler.sendEmptyMessageDelayed(1, 200);
					} else {
						bookPageLoadComplete = true;
						int progress = getCurPageNum();
						sb_read_progress.setMax(enBookTotalPage);
						sb_read_progress.setProgress(progress);
						tv_page_progress.setText("Page" + "   " + progress
								+ "/" + enBookTotalPage);
						pb_read_progress.setVisibility(View.GONE);
						sb_read_progress.setVisibility(View.VISIBLE);
					}
					// The segment parse starts only when the book has chapters.
					parseHtml();// 解析html
				}
				break;
			// Case 3, the chapter is laid out: choose curPage by loadHtmlState, redraw notes,
			// scroll to the page and close the loading dialog.
			case 3:// 修改为第几页
				totalPage = curEpubWebView.getTotalPage();
				switch (loadHtmlState) {
				case 0:
					Log.i(TAG, "load Html init!!!");
					// Example: a saved page 12 in a chapter that now has 10 pages opens page 10.
					if (curPage > totalPage)
						curPage = totalPage;
					isAddBookMark();// 首先判断是否添加书签
					break;
				case 1:
					curPage = getPargraphPage(curParaIndex + 1);
					isAddBookMark();// 判断是否添加书签
					break;
				case 2:
					curPage = curEpubWebView.getTotalPage();
					isAddBookMark();// 判断是否添加书签
					break;
				case 3:
					curPage = getPargraphPage(curParaIndex);
					isAddBookMark();
					break;
				case 4:
					int offset = measureOffset(curParaIndex);
					Log.d(TAG, "curIndex==" + curParaIndex + "  margin  offset=="
							+ offset);
					// State 4 shifts the text by measureOffset's distance instead of changing the
					// page.
					curEpubWebView.addCssOffset(offset);
					break;
				case 5:
					curPage = getPargraphPage(curParaIndex);
					isAddBookMark();
					break;
				default:
					break;
				}
				// Notes are redrawn after every layout, because each load replaces the page
				// content.
				showCurrentChapterNote();
				// Reset so that the next load, such as a plain turn into a new chapter, uses the
				// clamping rule of state 0.
				loadHtmlState = 0;
				if (curReadBookType == 1) {
					curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
					tv_bookName.setText(book.getTitle());
					if (zhTotalPages.size() == htmlSize
							&& zhPositions.size() == htmlSize)
						tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
				} else {
					curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
					tv_bookName.setText(book.getEnglishTitle());
					if (enTotalPages.size() == htmlSize
							&& enPositions.size() == htmlSize)
						tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
				}

				if (waitingDialog.isShowing())
					waitingDialog.dismiss();
				break;
			case 6:
				// Case 6: the book cannot be opened, so the activity finishes.
				finish();
				UIHelper.showFriendlyMsg(context, "打开书籍失败");
				break;
			case 8:// 解析html完成
				// Results that arrive after onDestroy are dropped.
				if (!isActivityDestory) {
					Log.i(TAG, "html解析完成");
					isHtmlParseComplete = true;
					BookInfo bookInfo = (BookInfo) msg.obj;
					if (bookInfo != null)
						appContext.setBookInfo(bookInfo);

					if (epubKernel.isContainEnBook()) {
						saveEnContent();
						appContext.setEnContentStrings(enContentStrings);
						appContext.setEnTotalPages(enTotalPages);
					}

					if (epubKernel.isContainZhBook()) {
						saveZhContent();
						appContext.setZhContentStrings(zhContentStrings);
						appContext.setZhTotalPages(zhTotalPages);
					}

					// The broadcast reaches mReceiver, which draws the notes now that segments
					// exist.
					sendParseConplete();
				}
				break;
			case 16:
				// Case 16 refreshes paragraph arg1 after a note edit and leaves selection mode.
				reloadWebview(msg.arg1);
				curEpubWebView.endSelectionMode();
				break;
			case 4:// 切换中英文阅读
				if (curReadBookType == 0) {
					totalPage = curEpubWebView.getTotalPage();
					Log.d(TAG, "change languge1 curIndex==" + curParaIndex);
					// The paragraph found before the switch decides the page in the new language's
					// layout.
					curPage = getPargraphPage(curParaIndex);
					curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
					tv_bookName.setText(book.getEnglishTitle());
					if (enTotalPages.size() == htmlSize && enBookTotalPage != 0)
						tv_bookPageNum.setText(String.valueOf(getCurPageNum()));

				} else {
					totalPage = curEpubWebView.getTotalPage();
					Log.d(TAG, "change languge2 curIndex==" + curParaIndex);
					curPage = getPargraphPage(curParaIndex);
					curEpubWebView.scrollTo((curPage - 1) * mWidth, 0);
					tv_bookName.setText(book.getTitle());
					if (zhTotalPages.size() == htmlSize && zhBookTotalPage != 0)
						tv_bookPageNum.setText(String.valueOf(getCurPageNum()));
				}
				isAddBookMark();
				if (waitingDialog.isShowing()) {
					waitingDialog.dismiss();
				}
				break;
			default:
				break;
			}
		}

		/**
		 * The broadcast reaches mReceiver only while it is registered, between onResume and
		 * onPause.
		 */
		private void sendParseConplete() {
			Intent intent = new Intent("com.velrerex.reader.CONTENT_COMPLETE");
			context.sendBroadcast(intent);
		}

	}
}
