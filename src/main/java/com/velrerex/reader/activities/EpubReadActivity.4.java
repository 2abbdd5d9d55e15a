package com.velrerex.reader.activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.Book;
import com.velrerex.reader.bean.BookChapter;
import com.velrerex.reader.bean.BookSegment;
import com.velrerex.reader.bean.ChapterPosition;
import com.velrerex.reader.epubfunction.EpubCss;
import com.velrerex.reader.epubfunction.EpubKernel;
import com.velrerex.reader.epubfunction.EpubWebView;
import com.velrerex.reader.epubfunction.PageCountWebView;
import com.velrerex.reader.utils.FileHelper;
import com.velrerex.reader.utils.UIHelper;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;

public class EpubReadActivity extends BaseActivity {
    public int mWidth;
    public int mHeight;

    private EpubWebView curEpubWebView = null;

    private long bookId;
    private int fontSize;
    private int curPage = 1;// 当前页
    private int curHtmlIndex = 0;// 章节索引 从1开始!!!
    private int htmlSize = 0;
    private int curReadBookType = 1;//当前阅读的语言类型，0/1 英/中
    private List<BookChapter> chapters;

    // 某语言章节 对应的 工具页集合
    private List<Integer> enTotalPages;
    private List<Integer> zhTotalPages;

    // 某语言章节 对应的 工具页偏移量集合
    private List<ChapterPosition> zhPositions;
    private List<ChapterPosition> enPositions;

    private String subContent;//目录的当前段落内容
    private String key;
    private SQLiteDatabase db;

    private boolean isPreviewMode;

    private int curSeek = 0;
    int curParaIndex;

    private Book book;

    private int loadHtmlState;
    private boolean bookPageLoadComplete;
    private TextView tv_bookPageNum;
    private Dialog waitingDialog;
    private LinearLayout menu_layout;
    private ImageView menu_contents, menu_setting, menu_textsize, menu_progress, menu_mark, menu_mark_added,
            img_menu_change_en, img_menu_change_zh, img_menu_search;//滑动菜单
    private SeekBar light_seekBar, sb_read_progress;
    private RelativeLayout light_seekbar_layout, progress_seekbar_layout, menu_relative;//gone为菜单不显示, visible为菜单显示
    private ImageView light_reduce, light_plus;//光明调节
    private ProgressBar pb_read_progress;
    private TextView tv_page_progress;
    private String[][] zhContentStrings;
    private String[][] enContentStrings;

    // 从本地数据库读取当前字号下的工具页及段落坐标
    private void getBookPage() {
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

    private int enBookTotalPage;
    private int zhBookTotalPage;

    private SeekBar.OnSeekBarChangeListener seekListener;
    private View.OnClickListener btnClickListener;


    /**
     * 计算当前的页数
     *
     * @return
     */
    public int getCurPageNum() {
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
        menu_layout = (LinearLayout) findViewById(R.id.menu_view);
        View menu = View.inflate(this, R.layout.menu, null);
        menu_layout.addView(menu);

        // 预览模式相关
        View preview_tips = menu.findViewById(R.id.preview_tips);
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
        light_seekBar.setMax(255);
        light_seekBar.setOnSeekBarChangeListener(seekListener);
        light_seekBar.setProgress(curSeek);

        //进度条相关
        sb_read_progress = (SeekBar) findViewById(R.id.seekbar_read_progress);
        pb_read_progress = (ProgressBar) findViewById(R.id.pb_read_progress);
        tv_page_progress = (TextView) findViewById(R.id.page_progress);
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
                data = new String(FileHelper.inputToByte(EpubKernel.doEncrypt(file, key)), "UTF-8");
            }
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
    public void countLoadUrl(PageCountWebView w, String urlPath, int fontSize) {
        String url = urlPath;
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
                data = new String(FileHelper.inputToByte(EpubKernel.doEncrypt(file, key)), "UTF-8");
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

}
