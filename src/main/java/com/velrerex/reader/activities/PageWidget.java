/*
 * Draws an e-book page from two bitmaps and lets the user select text on it by long press and by
 * dragging two handles. doLongPressed finds the line under the finger in pageFactory.lineInfoList
 * and stores its rectangle; onDraw then shades it and places an up handle at its top-left and a
 * down handle at its bottom-right. handleDownEvent records which handle was grabbed and the
 * finger's offset inside it, and handleMoveEvent moves that handle and redraws. While a handle is
 * held, onDraw rebuilds the shaded area and selectionStr from the lines between the handles.
 * firstWordIndex and lastWordIndex are shared by both drag paths, so each keeps the end set by the
 * other; calcCornerXY, getCross and the Scroller hold page-curl geometry state.
 */
package com.velrerex.reader.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.velrerex.reader.R;
import com.velrerex.reader.bean.LineInfo;
import com.velrerex.reader.bean.WordArea;

import java.util.ArrayList;

/**
 * The view is built with an explicit screen size instead of reading its own measured size, and
 * that size is what calcCornerXY and canDragOver compare against.
 */
public class PageWidget extends View {

    private static final String TAG = "PageWidget";

    private int mScreenWidth = 0;
    private int mScreenHeight = 0;

    /**
     * Corner nearest the last touch, set by calcCornerXY to 0 or to the screen width or height;
     * DragToRight reads mCornerX.
     */
    private int mCornerX = 1;
    private int mCornerY = 1;

    /**
     * pageFactory must be non-null before any long press or selection draw, since both read its
     * lineInfoList and m_fontSize.
     */
    public PageWidget(Context context, int width, int height, BookPageFactory pageFactory) {

        super(context);
        Log.e("pageWidget", "before----width=====" + mScreenWidth);
        this.mScreenWidth = width;
        this.mScreenHeight = height;
        this.pageFactory = pageFactory;
        Log.e("pageWidget", "after----width=====" + mScreenWidth);

        mPaint = new Paint();

        mPaint.setStyle(Paint.Style.FILL);

        ColorMatrix cm = new ColorMatrix();
        float array[] = { 0.55f, 0, 0, 0, 80.0f, 0, 0.55f, 0, 0, 80.0f,0, 0, 0.55f, 0, 80.0f, 0, 0, 0, 0.2f, 0 };
        cm.set(array);

        mColorMatrixFilter = new ColorMatrixColorFilter(cm);
        mMatrix = new Matrix();
        mScroller = new Scroller(getContext());

        mTouch.x = 0.01f;
        mTouch.y = 0.01f;

        initSelectHandle(context);
    }

    /**
     * The handle size is taken from the down-handle bitmap and used for both handles, so both
     * images are treated as the same size; the touch slop later widens the long-press hit test
     * vertically.
     */
    private void initSelectHandle(Context context) {
        selectUpHandle = BitmapFactory.decodeResource(getResources(), R.drawable.select_up_txt);
        selectDnHandle = BitmapFactory.decodeResource(getResources(), R.drawable.select_down_txt);

        handle_w = selectDnHandle.getWidth();
        handle_h = selectDnHandle.getHeight();
        handleUp_Rect = new Rect();
        handleDn_Rect = new Rect();

        bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitPaint.setStyle(Paint.Style.FILL);

        shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.GRAY);
        shadowPaint.setAlpha(120);

        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Log.i(TAG, "mTouchSlop==" + mTouchSlop);
    }

    /**
     * Recycles and nulls both handle bitmaps; call it only once the view will no longer draw a
     * selection, because drawSelectorShadow and drawHandleMove draw these bitmaps.
     */
    public void destorySelectHandle() {
        if (selectDnHandle != null && !selectDnHandle.isRecycled()) {
            selectDnHandle.recycle();
            selectDnHandle = null;
        }
        if (selectUpHandle != null && !selectUpHandle.isRecycled()) {
            selectUpHandle.recycle();
            selectUpHandle = null;
        }
    }

    /**
     * Routes the move to whichever handle handleDownEvent marked as pressed; if neither flag is
     * set nothing moves, and the event is reported as consumed in every case.
     */
    public boolean handleMoveEvent(MotionEvent moveEvent) {
        int moveX = (int) moveEvent.getX();
        int moveY = (int) moveEvent.getY();
        Log.d(TAG, "moveX==" + moveX + "  moveY==" + moveY);

        if (isPressedDn) {
            handleDnMove(moveX, moveY);
        } else if (isPressedUp) {
            handleUpMove(moveX, moveY);
        }

        return true;
    }

    /**
     * The down handle is tested first, so where the two handle rectangles overlap it wins; a miss
     * on both leaves the pressed flags as they were, and the method returns false in every case.
     */
    public boolean handleDownEvent(MotionEvent downEvent) {
        int downX = (int) downEvent.getX();
        int downY = (int) downEvent.getY();
        Log.d(TAG, "downX==" + downX + "  downY==" + downY);

        if (isDnHandleDrag(downX, downY)) {
            isPressedDn = true;
            isPressedUp = false;
        } else if (isUpHandleDrag(downX, downY)) {
            isPressedDn = false;
            isPressedUp = true;
        }

        return false;
    }

    /**
     * Runs when nothing is selected and only writes a log line.
     */
    private void drawSelectorOriginShadow(Canvas canvas) {
        Log.d(TAG, "clear!");
    }

    /**
     * Shades the long-pressed line with gray at alpha 150, then places the handles: the down
     * handle is centred on the rectangle's right edge and hangs below its bottom, and the up
     * handle is centred on its left edge and sits above its top. Example: rect left 40, right 300,
     * top 100, bottom 130 with a 20x30 handle gives a down rect of 290..310 by 130..160 and an up
     * rect of 30..50 by 70..100.
     */
    private void drawSelectorShadow(Canvas canvas) {
        canvas.save();

        Paint mPaint = new Paint();
        mPaint.setColor(Color.GRAY);
        mPaint.setAlpha(150);

        canvas.drawRect(longPress_rect, mPaint);

        handleDn_Rect.bottom = longPress_rect.bottom + handle_h;
        handleDn_Rect.left = longPress_rect.right - handle_w / 2;
        handleDn_Rect.top = longPress_rect.bottom;
        handleDn_Rect.right = handleDn_Rect.left + handle_w;

        Paint bitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitPaint.setStyle(Paint.Style.FILL);

        canvas.drawBitmap(selectDnHandle, handleDn_Rect.left, handleDn_Rect.top, bitPaint);
        Log.d(TAG, "dnHandleRect left:" + handleDn_Rect.left + " right:" + handleDn_Rect.right + " top: " + handleDn_Rect.top
                + " bottom: " + handleDn_Rect.bottom);

        // These rectangles are what isUpHandleDrag and isDnHandleDrag test, so a handle can be
        // grabbed only after this draw has run once for the current selection.
        handleUp_Rect.bottom = longPress_rect.top;
        handleUp_Rect.left = longPress_rect.left - handle_w / 2;
        handleUp_Rect.top = longPress_rect.top - handle_h;
        handleUp_Rect.right = longPress_rect.left + handle_w / 2;

        canvas.drawBitmap(selectUpHandle, handleUp_Rect.left, handleUp_Rect.top, bitPaint);
    }

    /**
     * Draws both handles at their current rectangles, which handleUpMove or handleDnMove last set.
     */
    private void drawHandleMove(Canvas canvas) {
        canvas.drawBitmap(selectUpHandle, handleUp_Rect.left, handleUp_Rect.top, bitPaint);
        canvas.drawBitmap(selectDnHandle, handleDn_Rect.left, handleDn_Rect.top, bitPaint);
    }

    /**
     * Recomputes the selection while the up handle is dragged, keeping lastWordIndex from the
     * earlier long press or down drag. The anchors are the bottom-centre of the up handle and the
     * top-centre of the down handle.
     */
    private void drawSelectorUpShadowMove(Canvas canvas) {
        lines.clear();

        selectionStr = "";

        int DnX = handleDn_Rect.left + handle_w / 2;
        int DnY = handleDn_Rect.top;

        int UpX = handleUp_Rect.left + handle_w / 2;
        int UpY = handleUp_Rect.bottom;

        Log.d(TAG, "------drawSelectorUpShadowMove----  DnX : " + DnX + "  DnY : " + DnY + "  UpX : " + UpX + "  UpY : " + UpY);

        // A line is taken when its startY lies from UpY down to a font size above DnY. Example:
        // UpY 100, DnY 190 and font size 30 keep the lines whose startY is 100 to 160.
        for (LineInfo info : pageFactory.lineInfoList) {
            if (info.startY >= UpY && info.startY <= (DnY - pageFactory.m_fontSize)) { // 这行就是选中的区域
                // ====这行所有的word都是被选中区域
                lines.add(info);
            }
        }

        int size = lines.size();
        if (size == 0) {
            // ====没有选中
            return;
        }

        // For a single text line, the first word whose startX is not left of UpX ends the scan: an
        // exact match picks that word, otherwise the word before it, since UpX falls inside that
        // word. Example: words starting at 40, 70 and 100 with UpX 85 give index 1. If every word
        // starts left of UpX, the scan ends without a match and firstWordIndex keeps its previous
        // value.
        if (size == 1 && lines.get(0).wordAreas.size() > 0) {
            // ====水平方向 UpX , DnX
            LineInfo oneLine = lines.get(0);
            ArrayList<WordArea> oneWords = oneLine.wordAreas;
            int wordSize = oneWords.size();
            for (int j = 0; j < oneWords.size(); j++) {
                WordArea word = oneWords.get(j);
                if (word.startX == UpX) {
                    // ====刚好能点中word
                    firstWordIndex = j;
                    break;
                } else if (word.startX > UpX) {
                    // ====点到字符坐标中间了, 正好是startX~endX 的range
                    firstWordIndex = j - 1;
                    break;
                }
            }

            // j - 1 is -1 when UpX lies left of the first word, so an index outside the list is
            // reset to 0.
            if (firstWordIndex > wordSize - 1 || firstWordIndex < 0) {
                firstWordIndex = 0;
            }
            Log.i(TAG, "firstWordIndex==" + firstWordIndex);
            WordArea firstWord = oneWords.get(firstWordIndex);
            WordArea lastWord = oneWords.get(lastWordIndex);
            Rect rect = new Rect(firstWord.startX, oneLine.startY, lastWord.endX, oneLine.endY);
            canvas.drawRect(rect, shadowPaint);

            // ====输出选中内容
            for (int i = firstWordIndex; i <= lastWordIndex; i++) {
                WordArea a = oneWords.get(i);
                selectionStr += new String(a.data, a.start, a.length);
            }

        } else {
            String firstLineStr = "";
            String midLineStr = "";
            String lastLineStr = "";

            for (int i = 0; i < size; i++) {
                LineInfo info = lines.get(i);
                ArrayList<WordArea> words = info.wordAreas;
                int wordSize = words.size();

                if (i == 0) {
                    // ====第一行
                    for (int j = 0; j < wordSize; j++) {
                        WordArea word = words.get(j);
                        if (word.startX == UpX) {
                            // ====刚好能点中word
                            firstWordIndex = j;
                            break;
                        } else if (word.startX > UpX) {
                            // ====点到字符坐标中间了, 正好是startX~endX 的range
                            firstWordIndex = j - 1;
                            break;
                        }
                    }
                    // A first line with no words ends the method at once, so the lines after it
                    // are not shaded and selectionStr stays empty.
                    if (wordSize == 0) {
                        // ====这行是个图片
                        firstWordIndex = 0;
                        return;
                    }
                    if (firstWordIndex > wordSize - 1 || firstWordIndex < 0) {
                        firstWordIndex = 0;
                    }
                    Log.i(TAG, "firstWordIndex==" + firstWordIndex);
                    WordArea firstWord = words.get(firstWordIndex);
                    Rect rect = new Rect(firstWord.startX, firstWord.startY, info.endX, firstWord.endY);
                    canvas.drawRect(rect, shadowPaint);

                    // ====输出选中内容
                    for (int j = firstWordIndex; j < wordSize; j++) {
                        WordArea a = words.get(j);
                        firstLineStr += new String(a.data, a.start, a.length);
                    }
                } else if (i == size - 1 && wordSize > 0) {
                    // ====最后一行
                    if (lastWordIndex == 0) {
                        lastWordIndex = wordSize - 1;
                    }
                    WordArea lastWord = words.get(lastWordIndex);
                    Rect rect = new Rect(info.startX, info.startY, lastWord.endX, info.endY);
                    canvas.drawRect(rect, shadowPaint);

                    // ====输出选中内容
                    for (int j = 0; j <= lastWordIndex; j++) {
                        WordArea a = words.get(j);
                        lastLineStr += new String(a.data, a.start, a.length);
                    }
                } else {
                    // ====中间行
                    Rect rect = new Rect(info.startX, info.startY, info.endX, info.endY);
                    canvas.drawRect(rect, shadowPaint);
                    midLineStr += info.content;
                }
            }
            selectionStr = firstLineStr + midLineStr + lastLineStr;
        }

        Log.d(TAG, "selectionStr==" + selectionStr);
    }

    /**
     * Mirror of drawSelectorUpShadowMove for the down handle: it finds lastWordIndex from DnX and
     * keeps firstWordIndex from the long press or the last up drag.
     */
    private void drawSelectorDnShadowMove(Canvas canvas) {
        lines.clear();
        selectionStr = "";

        int DnX = handleDn_Rect.left + handle_w / 2;
        int DnY = handleDn_Rect.top;

        int UpX = handleUp_Rect.left + handle_w / 2;
        int UpY = handleUp_Rect.bottom;

        Log.d(TAG, "------drawSelectorDnShadowMove----  DnX : " + DnX + "  DnY : " + DnY + "  UpX : " + UpX + "  UpY : " + UpY);

        for (LineInfo info : pageFactory.lineInfoList) {
            if (info.startY >= UpY && info.startY <= (DnY - pageFactory.m_fontSize)) { // 这行就是选中的区域
                // ====这行所有的word都是被选中区域
                lines.add(info);
            }
        }

        int size = lines.size();
        if (size == 0) {
            return;
        }

        if (size == 1 && lines.get(0).wordAreas.size() > 0) {
            // ====水平方向 UpX , DnX
            LineInfo oneLine = lines.get(0);
            ArrayList<WordArea> oneWords = oneLine.wordAreas;
            int wordSize = oneWords.size();
            // Same scan as the up path but against DnX: an exact startX match picks that word,
            // otherwise the word before the first one starting to the right of DnX.
            for (int j = 0; j < oneWords.size(); j++) {
                WordArea word = oneWords.get(j);
                if (word.startX == DnX) {
                    // ====刚好能点中word
                    lastWordIndex = j;
                    break;
                } else if (word.startX > DnX) {
                    // ====点到字符坐标中间了, 正好是startX~endX 的range
                    lastWordIndex = j - 1;
                    break;
                }
            }

            if (lastWordIndex > wordSize - 1 || lastWordIndex < 0) {
                lastWordIndex = 0;
            }
            WordArea lastWord = oneWords.get(lastWordIndex);
            WordArea firstWord = oneWords.get(firstWordIndex);
            Rect rect = new Rect(firstWord.startX, oneLine.startY, lastWord.endX, oneLine.endY);
            canvas.drawRect(rect, shadowPaint);
            // ====输出选中内容
            for (int i = firstWordIndex; i <= lastWordIndex; i++) {
                WordArea a = oneWords.get(i);
                selectionStr += new String(a.data, a.start, a.length);
            }

        } else {
            // ====多行
            String firstLineStr = "";
            String midLineStr = "";
            String lastLineStr = "";

            for (int i = 0; i < size; i++) {
                LineInfo info = lines.get(i);
                ArrayList<WordArea> words = info.wordAreas;
                int wordSize = words.size();

                // The last-line test comes first here, so a single line with no words goes to this
                // branch, finds wordSize 0 and returns with nothing shaded.
                if (i == size - 1) {
                    // ====最后一行
                    for (int j = 0; j < wordSize; j++) {
                        WordArea word = words.get(j);
                        if (word.startX == DnX) {
                            // ====刚好能点中word
                            lastWordIndex = j;
                            break;
                        } else if (word.startX > DnX) {
                            // ====点到字符坐标中间了, 正好是startX~endX 的range
                            lastWordIndex = j - 1;
                            break;
                        }
                    }

                    if (wordSize == 0) {
                        // ====这行是个图片
                        lastWordIndex = 0;
                        return;
                    }
                    if (lastWordIndex > wordSize - 1 || lastWordIndex < 0) {
                        lastWordIndex = 0;
                    }

                    WordArea lastWord = words.get(lastWordIndex);

                    Rect rect = new Rect(info.startX, info.startY, lastWord.endX, info.endY);
                    canvas.drawRect(rect, shadowPaint);

                    // ====输出选中内容
                    for (int j = 0; j <= lastWordIndex; j++) {
                        WordArea a = words.get(j);
                        lastLineStr += new String(a.data, a.start, a.length);
                    }
                } else if (i == 0 && wordSize > 0) {
                    // ====第一行
                    WordArea firstWord = words.get(firstWordIndex);
                    Rect rect = new Rect(firstWord.startX, info.startY, info.endX, info.endY);
                    canvas.drawRect(rect, shadowPaint);

                    // ====输出选中内容
                    for (int j = firstWordIndex; j < wordSize; j++) {
                        WordArea a = words.get(j);
                        firstLineStr += new String(a.data, a.start, a.length);
                    }
                } else {
                    // ====中间行
                    Rect rect = new Rect(info.startX, info.startY, info.endX, info.endY);
                    canvas.drawRect(rect, shadowPaint);
                    midLineStr += info.content;
                }
            }
            selectionStr = firstLineStr + midLineStr + lastLineStr;
        }
        Log.d(TAG, "selectionStr==" + selectionStr);
    }

    /**
     * Clears any selection, then hit tests each line's rectangle (coordinates rounded, bottom
     * extended by 2). The point is also tried shifted up and down by the touch slop, so a press
     * just above or below a line still selects it. Example: slop 16 and a line spanning y 100..132
     * accept a touch at y 140, because 140 - 16 = 124 lies inside. The first matching line in list
     * order is selected whole: first word 0, last word its final index, text its content. True is
     * returned whether or not a line matched.
     */
    public boolean doLongPressed(int x, int y) {
        isSelection = false;
        isPressedDn = false;
        isPressedUp = false;

        ArrayList<LineInfo> lineInfos = pageFactory.lineInfoList;
        int lineSize = lineInfos.size();

        if (lineSize == 0)
            return true;

        for (int i = 0; i < lineSize; i++) {
            LineInfo info = lineInfos.get(i);
            Rect rect = new Rect((int) (info.startX + 0.5f), (int) (info.startY + 0.5f), (int) (info.endX + 0.5f), (int) (info.endY + 2f));

            if (rect.contains(x, y) || rect.contains(x, y - mTouchSlop) || rect.contains(x, mTouchSlop + y)) {
                longPress_rect = rect;
                firstWordIndex = 0;
                lastWordIndex = info.wordAreas.size() - 1;
                isSelection = true;
                isPressedDn = false;
                isPressedUp = false;
                selectionStr = info.content;
                invalidate();
                return true;
            }
        }

        return true;
    }

    /**
     * Places the up handle so the finger keeps the offset it had inside the handle when pressed.
     * Example: a handle at left 30, top 70 pressed at (38, 80) gives deltas 8 and 10; moving to
     * (60, 120) puts it at left 52, top 110.
     */
    public void handleUpMove(int x, int y) {
        Log.d(TAG, "移动上箭头！");
        isSelection = true;
        isPressedUp = true;
        isPressedDn = false;

        handleUp_Rect.left = x - deltaX;
        handleUp_Rect.top = y - deltaY;
        handleUp_Rect.right = handleUp_Rect.left + handle_w;
        handleUp_Rect.bottom = handleUp_Rect.top + handle_h;
        invalidate();
    }

    /**
     * Same as handleUpMove for the down handle, using the deltas that isDnHandleDrag recorded on
     * the press.
     */
    public void handleDnMove(int x, int y) {

        Log.d(TAG, "移动下箭头！");
        Log.d(TAG, "x==" + x + "  y==" + y);

        isSelection = true;
        isPressedDn = true;
        isPressedUp = false;

        handleDn_Rect.left = x - deltaX;
        handleDn_Rect.top = y - deltaY;
        handleDn_Rect.right = handleDn_Rect.left + handle_w;
        handleDn_Rect.bottom = handleDn_Rect.top + handle_h;

        Log.d(TAG, "move dnHandleRect left : " + handleDn_Rect.left + " right : " + handleDn_Rect.right + " top : " + handleDn_Rect.top
                + " bottom : " + handleDn_Rect.bottom);
        invalidate();
    }

    /**
     * Only the flags are cleared; longPress_rect, the handle rectangles and selectionStr keep
     * their last values until the next long press.
     */
    public void clearSelection() {
        Log.d(TAG, "清除选中文字！");
        isSelection = false;
        isPressedDn = false;
        isPressedUp = false;
        invalidate();
    }

    /**
     * Records the finger's offset from the handle's top-left even when the point misses, so on a
     * miss the deltas are overwritten by the next test.
     */
    public boolean isDnHandleDrag(int x, int y) {
        deltaX = x - handleDn_Rect.left;
        deltaY = y - handleDn_Rect.top;
        return handleDn_Rect.contains(x, y);
    }

    public boolean isUpHandleDrag(int x, int y) {
        deltaX = x - handleUp_Rect.left;
        deltaY = y - handleUp_Rect.top;
        return handleUp_Rect.contains(x, y);
    }


    /*
     * 手指点边对应的角的值为0或者screen宽高
     */
    public void calcCornerXY(float x, float y) {

        if (x <= mScreenWidth / 2) { // 点在左半屏
            mCornerX = 0; // 左边
        } else {
            mCornerX = mScreenWidth;
        }

        if (y <= mScreenHeight / 2) {
            mCornerY = 0; // 上边
        } else {
            mCornerY = mScreenHeight;
        }

        if ((mCornerX == 0 && mCornerY == mScreenHeight) || (mCornerX == mScreenWidth && mCornerY == 0)) {
            mIsRTandLB = true;
        } else {
            mIsRTandLB = false;
        }
    }

    /**
     * Only ACTION_UP schedules a redraw; every event is reported as consumed.
     */
    public boolean doTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {
            postInvalidate();
        }
        return true;
    }

    /*
     * 求解直线P1P2和直线P3P4的交点坐标
     */
    public PointF getCross(PointF P1, PointF P2, PointF P3, PointF P4) {
        PointF CrossP = new PointF();
        // 二元函数通式： y=ax+b
        float a1 = (P2.y - P1.y) / (P2.x - P1.x);
        float b1 = ((P1.x * P2.y) - (P2.x * P1.y)) / (P1.x - P2.x);

        float a2 = (P4.y - P3.y) / (P4.x - P3.x);
        float b2 = ((P3.x * P4.y) - (P4.x * P3.y)) / (P3.x - P4.x);
        CrossP.x = (b2 - b1) / (a1 - a2);
        CrossP.y = a1 * CrossP.x + b1;
        return CrossP;
    }

    /**
     * Draws the whole bitmap at the origin with the canvas state saved around it.
     */
    private void drawCurrentPageArea(Canvas canvas, Bitmap bitmap, Path path) {
        canvas.save();
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();
    }

    /**
     * Also draws the whole bitmap at the origin, so the next-page bitmap is painted over the
     * current one.
     */
    private void drawNextPageAreaAndShadow(Canvas canvas, Bitmap bitmap) {
        canvas.save();
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.restore();
    }

    /**
     * Both bitmaps must be set before the first draw, because onDraw draws them directly.
     */
    public void setBitmaps(Bitmap bm1, Bitmap bm2) {
        mCurPageBitmap = bm1;
        mNextPageBitmap = bm2;

    }

    /**
     * Changes the size used by calcCornerXY and canDragOver.
     */
    public void setScreen(int w, int h) {
        mScreenWidth = w;
        mScreenHeight = h;
    }

    /**
     * Paints the gray background, both page bitmaps, then the selection. The static highlight
     * shows only while a selection exists and no handle is held; while a handle is held, the
     * handles are drawn and the shading and selectionStr are rebuilt from the handle positions on
     * every frame.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        canvas.drawColor(0xffaaaaaa);
        drawCurrentPageArea(canvas, mCurPageBitmap, null);
        drawNextPageAreaAndShadow(canvas, mNextPageBitmap);

        // ====长按选择文字
        if (isSelection && isPressedDn == false && isPressedUp == false) {
            drawSelectorShadow(canvas);
        }

        if (isSelection) {
            Log.d(TAG, "draw handle move!! ");
            if (isPressedUp) {
                drawHandleMove(canvas);
                drawSelectorUpShadowMove(canvas);
            } else if (isPressedDn) {
                drawHandleMove(canvas);
                drawSelectorDnShadowMove(canvas);
            }
        }

        if (!isSelection && isPressedDn == false && isPressedUp == false) {
            drawSelectorOriginShadow(canvas);
        }

    }

    /**
     * While the scroller is running, each frame copies its position into mTouch and schedules
     * another redraw.
     */
    @Override
    public void computeScroll() {
        // 调用startScroll的时候scroller.computeScrollOffset()返回true，
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            float x = mScroller.getCurrX();
            float y = mScroller.getCurrY();

            mTouch.x = x;
            mTouch.y = y;

            postInvalidate();
        }
    }

    /**
     * Stops a running scroll; the scroller stops at its current position and mTouch keeps its last
     * value.
     */
    public void abortAnimation() {
        if (!mScroller.isFinished()) {
            mScroller.abortAnimation();
        }
    }

    /**
     * True when the touch-to-corner distance exceeds a tenth of the screen width, using integer
     * division: a width of 1080 needs more than 108.
     */
    public boolean canDragOver() {
        return mTouchToCornerDis > mScreenWidth / 10;
    }

    /**
     * True when calcCornerXY last chose the left corner.
     */
    public boolean DragToRight() {
        return mCornerX <= 0;
    }

    /**
     * Scaled touch slop, used as the vertical tolerance in doLongPressed.
     */
    private int mTouchSlop = 0;
    /**
     * Rectangle of the long-pressed line; drawSelectorShadow positions the handles from it.
     */
    public Rect longPress_rect = null;
    private Bitmap selectUpHandle = null;
    private Bitmap selectDnHandle = null;
    public Rect handleUp_Rect = null;
    public Rect handleDn_Rect = null;
    private int handle_w = 0;
    private int handle_h = 0;
    /**
     * Which handle is held; at most one of the two is true after any of the handling methods runs.
     */
    public boolean isPressedUp = false;
    public boolean isPressedDn = false;
    public boolean isSelection = false;
    private BookPageFactory pageFactory = null;
    private Paint bitPaint = null;
    private Paint shadowPaint = null;
    /**
     * Word indexes into the wordAreas of the last and first selected lines, shared between the up
     * and down drag paths and reset by doLongPressed.
     */
    private int lastWordIndex = 0;
    private int firstWordIndex = 0;
    /**
     * Text of the current selection, rebuilt during each draw while a handle is held.
     */
    public String selectionStr = "";
    /**
     * Scratch list of lines between the handles, cleared and refilled on each selection draw.
     */
    private ArrayList<LineInfo> lines = new ArrayList<LineInfo>();

    Paint mPaint;

    ColorMatrixColorFilter mColorMatrixFilter;

    Matrix mMatrix;
    float[] mMatrixArray = { 0, 0, 0, 0, 0, 0, 0, 0, 1.0f };

    Scroller mScroller;
    float mMiddleX;
    float mMiddleY;
    float mDegrees;
    float mTouchToCornerDis;
    boolean mIsRTandLB;

    Bitmap mCurPageBitmap = null; // 当前页
    Bitmap mNextPageBitmap = null;

    /**
     * Touch or animation point, updated by computeScroll from the scroller.
     */
    PointF mTouch = new PointF(); // 当前触摸点
    float mMaxLength = (float) Math.hypot(mScreenWidth, mScreenHeight);

    /**
     * Finger offset inside the grabbed handle, set by isDnHandleDrag or isUpHandleDrag and applied
     * by the move methods.
     */
    private int deltaX = 0;
    private int deltaY = 0;
}
