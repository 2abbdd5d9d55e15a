/*
 * Splits a plain text file into pages by byte offsets into a memory-mapped copy of it. The file is
 * decoded as UTF-8 when its first 4096 bytes decode cleanly, and as GBK otherwise. The current
 * page is the byte range m_mbBufBegin to m_mbBufEnd: layout wraps whole paragraphs to the visible
 * width, the page-turn methods move that range, and onDraw paints the lines. paginate runs the
 * same layout over the whole file to record each page's start offset, and reports progress and the
 * result to the Handler. openbook must run before any paging or drawing.
 */
package com.velrerex.reader.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Handler;

import com.velrerex.reader.bean.LineInfo;
import com.velrerex.reader.bean.WordArea;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * TXT分页：按字节偏移翻页，文件按UTF-8或GBK读取
 */
public class BookPageFactory {
	private MappedByteBuffer m_mbBuf;
	private int m_mbBufLen = 0;
	private int m_mbBufBegin = 0;
	private int m_mbBufEnd = 0;
	private Charset m_charset = Charset.forName("GBK");
	private ArrayList<String> m_lines = new ArrayList<String>();
	/**
	 * Per-line and per-character boxes for the current page, rebuilt by computeWordCoor.
	 */
	public ArrayList<LineInfo> lineInfoList = new ArrayList<LineInfo>();
	public int m_fontSize = 36;
	private int m_lineHeight;
	private Bitmap m_book_bg;
	private int mWidth, mHeight, marginWidth, marginHeight;
	private float mVisibleWidth;
	private int mLineCount;
	private boolean m_isfirstPage, m_islastPage;
	private Paint mPaint, mInfoPaint;
	private Handler mHandler;
	private Canvas mCanvas;
	private String mName = "", mLabel = "";
	/**
	 * Maps each page number, counting from 0, to the byte offset where that page starts; paginate
	 * replaces the whole map when it finishes.
	 */
	private HashMap<Integer, Integer> m_pageMap = new HashMap<Integer, Integer>();
	private int m_totalPage = 0;
	/**
	 * Volatile because another thread can stop a running paginate through setIsCan and setCancel,
	 * silence it through setSendMsg, and read m_state.
	 */
	private volatile boolean m_state, m_isCan = true, m_cancel, m_sendMsg = true;

	public BookPageFactory(int width, int height, Handler handler, Context context) {
		mWidth = width;
		mHeight = height;
		mHandler = handler;
		float density = context.getResources().getDisplayMetrics().density;
		// Margins scale with screen density: 15 dp at the sides and 30 dp at top and bottom; e.g.
		// density 3 gives 45 and 90 pixels.
		marginWidth = (int) (15 * density);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Align.LEFT);
		mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mInfoPaint.setTextSize(12 * density);
		mInfoPaint.setColor(Color.GRAY);
		marginHeight = (int) (30 * density);
		mVisibleWidth = mWidth - marginWidth * 2;
		// Must come last, because it uses mPaint, mHeight and marginHeight to set the line height
		// and line count.
		setM_fontSize(m_fontSize);
	}

	public void openbook(String path, int begin) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(path, "r");
		m_mbBufLen = (int) raf.length();
		m_mbBuf = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, m_mbBufLen);
		raf.close();
		byte[] head = new byte[Math.min(m_mbBufLen, 4096)];
		for (int i = 0; i < head.length; i++)
			head[i] = m_mbBuf.get(i);
		boolean utf8 = !Charset.forName("UTF-8").newDecoder()
				.decode(ByteBuffer.wrap(head), CharBuffer.allocate(head.length), false).isError();
		m_charset = Charset.forName(utf8 ? "UTF-8" : "GBK");
		// An offset past the end of the file falls back to the start; m_lines is cleared so the
		// first draw lays the page out again.
		m_mbBufBegin = m_mbBufEnd = begin < m_mbBufLen ? begin : 0;
		m_lines.clear();
	}

	private byte[] readParagraphForward(int from) {
		int i = from;
		while (i < m_mbBufLen && m_mbBuf.get(i++) != 0x0a) ;
		byte[] buf = new byte[i - from];
		for (int j = 0; j < buf.length; j++)
			buf[j] = m_mbBuf.get(from + j);
		return buf;
	}

	private byte[] readParagraphBack(int from) {
		int i = from - 1;
		while (i > 0 && !(m_mbBuf.get(i - 1) == 0x0a && i != from)) i--;
		if (i < 0) i = 0;
		byte[] buf = new byte[from - i];
		for (int j = 0; j < buf.length; j++)
			buf[j] = m_mbBuf.get(i + j);
		return buf;
	}

	private String text(byte[] b) {
		return new String(b, m_charset).replace("\uFEFF", "");
	}

	/** 从from排出count行，返回结束偏移 */
	private int layout(int from, Paint paint, int count, ArrayList<String> out) {
		int lines = 0;
		while (lines < count && from < m_mbBufLen) {
			byte[] para = readParagraphForward(from);
			from += para.length;
			String str = text(para);
			// The line ending is kept aside so that a split paragraph can be rewound by its exact
			// byte length.
			String ret = str.endsWith("\r\n") ? "\r\n" : str.endsWith("\n") ? "\n" : "";
			str = str.substring(0, str.length() - ret.length());
			if (str.length() == 0) {
				lines++;
				if (out != null) out.add(str);
			}
			while (str.length() > 0 && lines < count) {
				// Takes at least one character per line, so a glyph wider than the page still lets
				// the loop move on.
				int n = Math.max(1, paint.breakText(str, true, mVisibleWidth, null));
				if (out != null) out.add(str.substring(0, n));
				str = str.substring(n);
				lines++;
			}
			if (str.length() != 0)
				from -= (str + ret).getBytes(m_charset).length;
		}
		return from;
	}

	private ArrayList<String> pageDown() {
		ArrayList<String> lines = new ArrayList<String>();
		m_mbBufEnd = layout(m_mbBufEnd, mPaint, mLineCount, lines);
		return lines;
	}

	private void pageUp() {
		ArrayList<String> lines = new ArrayList<String>();
		// Collects whole paragraphs going backwards until there is at least one page of lines or
		// the file start is reached.
		while (lines.size() < mLineCount && m_mbBufBegin > 0) {
			ArrayList<String> paraLines = new ArrayList<String>();
			byte[] para = readParagraphBack(m_mbBufBegin);
			m_mbBufBegin -= para.length;
			String str = text(para).replace("\r\n", "").replace("\n", "");
			if (str.length() == 0) paraLines.add(str);
			while (str.length() > 0) {
				int n = Math.max(1, mPaint.breakText(str, true, mVisibleWidth, null));
				paraLines.add(str.substring(0, n));
				str = str.substring(n);
			}
			lines.addAll(0, paraLines);
		}
		// Drops surplus lines from the top, moving begin forward by each dropped line's bytes plus
		// a CR and LF; e.g. 25 lines collected for a 20-line page drop the first 5.
		while (lines.size() > mLineCount) {
			String first = lines.remove(0);
			// At offset 0 a leading byte-order mark is skipped first, because text() removed it
			// from the measured lines.
			if (m_mbBufBegin == 0 && new String(readParagraphForward(0), m_charset).startsWith("\uFEFF")) m_mbBufBegin = "\uFEFF".getBytes(m_charset).length;
			m_mbBufBegin += first.getBytes(m_charset).length;
			if (m_mbBufBegin < m_mbBufLen && m_mbBuf.get(m_mbBufBegin) == 0x0d) m_mbBufBegin++;
			if (m_mbBufBegin < m_mbBufLen && m_mbBuf.get(m_mbBufBegin) == 0x0a) m_mbBufBegin++;
		}
		// Setting end equal to begin makes pageDown lay the page out again from the new begin.
		m_mbBufEnd = m_mbBufBegin;
	}

	public void prePage() throws IOException {
		if (m_mbBufBegin <= 0) {
			m_mbBufBegin = 0;
			m_isfirstPage = true;
			return;
		}
		m_isfirstPage = false;
		pageUp();
		m_lines = pageDown();
	}

	public void nextPage() throws IOException {
		// At the end of the file the range is left as it is and only the last-page flag is set.
		if (m_mbBufEnd >= m_mbBufLen) {
			m_islastPage = true;
			return;
		}
		m_islastPage = false;
		m_mbBufBegin = m_mbBufEnd;
		m_lines = pageDown();
	}

	public void currentPage() throws IOException {
		m_mbBufEnd = m_mbBufBegin;
		m_lines = pageDown();
	}

	public void onDraw(Canvas c, String bookName, String pageLabel) {
		mCanvas = c;
		mName = bookName;
		mLabel = pageLabel;
		if (m_lines.size() == 0)
			m_lines = pageDown();
		if (m_book_bg != null)
			c.drawBitmap(m_book_bg, 0, 0, null);
		else
			c.drawColor(Color.WHITE);
		int y = marginHeight;
		for (String line : m_lines) {
			y += m_lineHeight;
			c.drawText(line, marginWidth, y, mPaint);
		}
		float info = mInfoPaint.getTextSize();
		c.drawText(bookName, marginWidth, info * 1.5f, mInfoPaint);
		// The page label is drawn only after pagination has finished.
		if (m_state)
			c.drawText(pageLabel, mWidth - marginWidth - mInfoPaint.measureText(pageLabel), mHeight - info, mInfoPaint);
	}

	/** 在当前页画书签 */
	public void drawMark() {
		if (mCanvas == null) return;
		Paint p = new Paint();
		p.setColor(Color.RED);
		float w = marginWidth;
		mCanvas.drawRect(mWidth - w * 2, 0, mWidth - w, w * 2, p);
	}

	public void clearMark() {
		// Removes the mark by repainting the last drawn page on the same canvas.
		if (mCanvas != null) onDraw(mCanvas, mName, mLabel);
	}

	/** 计算当前页每个字的坐标，供长按选字 */
	public void computeWordCoor() {
		ArrayList<LineInfo> list = new ArrayList<LineInfo>();
		int y = marginHeight;
		for (String line : m_lines) {
			y += m_lineHeight;
			LineInfo info = new LineInfo();
			info.content = line;
			info.startX = marginWidth;
			info.startY = y - m_fontSize;
			// The line box runs from one font size above the baseline to a quarter of it below;
			// e.g. font 36 with baseline 120 gives 84 to 129.
			info.endY = y + m_fontSize / 4;
			info.wordAreas = new ArrayList<WordArea>();
			char[] data = line.toCharArray();
			float x = marginWidth;
			for (int i = 0; i < data.length; i++) {
				WordArea w = new WordArea();
				w.data = data;
				w.start = i;
				w.length = 1;
				w.startX = (int) x;
				// Each right edge is measured over the whole prefix from the line start, so the
				// boxes match the drawn text.
				x = marginWidth + mPaint.measureText(line, 0, i + 1);
				w.endX = (int) x;
				w.startY = info.startY;
				w.endY = info.endY;
				info.wordAreas.add(w);
			}
			info.endX = (int) x;
			list.add(info);
		}
		lineInfoList = list;
	}

	public void computePage() {
		paginate(false);
	}

	/** 改字号后重新分页 */
	public void changeSize() {
		paginate(true);
	}

	private void send(int what, int arg1, int arg2) {
		mHandler.sendMessage(mHandler.obtainMessage(what, arg1, arg2));
	}

	private void paginate(boolean resize) {
		m_isCan = true;
		m_cancel = false;
		m_sendMsg = true;
		m_state = false;
		// Uses a copy of the paint, so drawing can change mPaint while this runs; the loop runs on
		// the calling thread.
		Paint paint = new Paint(mPaint);
		int count = mLineCount;
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		send(Read.FLAG_LOADING_CONTENT, 100, 0);
		int pos = 0, page = 0, pct = 0;
		while (pos < m_mbBufLen) {
			if (m_cancel || !m_isCan) {
				// A stop request ends pagination early with m_state still false; the position-only
				// message is sent only if messages are still wanted.
				if (m_sendMsg) send(Read.FLAG_DATA_PAGING_ONLY_POSITION, 0, 0);
				return;
			}
			map.put(page++, pos);
			pos = layout(pos, paint, count, null);
			// Long arithmetic keeps pos * 100 from overflowing on large files; e.g. pos 5000 of
			// 20000 bytes gives 25, and a message goes out only when the whole percent changes.
			int n = (int) (pos * 100L / m_mbBufLen);
			if (n != pct && m_sendMsg) send(Read.FLAG_DO_PAGING, pct = n, 0);
		}
		// An empty file still gets one page, starting at 0.
		if (page == 0) map.put(page++, 0);
		int cur = 1;
		for (int i = 0; i < page; i++)
			if (map.get(i) <= m_mbBufBegin) cur = i + 1;
		m_pageMap = map;
		m_totalPage = page;
		m_state = true;
		if (!m_sendMsg) return;
		if (resize) {
			// After a size change the handler first gets the current page's start offset, then the
			// page count and the current page.
			send(0, map.get(cur - 1), 0);
			send(Read.FLAG_INTENT_CONTENT, page, cur);
		} else {
			send(Read.FLAG_DATA_PAGING_COMPLETED, page, cur);
		}
	}

	public boolean isfirstPage() {
		return m_isfirstPage;
	}

	public boolean islastPage() {
		return m_islastPage;
	}

	public int getM_mbBufBegin() {
		return m_mbBufBegin;
	}

	public int getM_mbBufEnd() {
		return m_mbBufEnd;
	}

	public void setM_mbBufBegin(int begin) {
		m_mbBufBegin = begin;
	}

	public void setM_mbBufEnd(int end) {
		m_mbBufEnd = end;
	}

	public String getFirstLineText() {
		return m_lines.size() > 0 ? m_lines.get(0) : "";
	}

	public int getTotalPage() {
		return m_totalPage;
	}

	public HashMap<Integer, Integer> getPageMap() {
		return m_pageMap;
	}

	public void setM_fontSize(int size) {
		if (size <= 0) return;
		m_fontSize = size;
		m_lineHeight = size + size / 3;
		mPaint.setTextSize(size);
		// Line height is size + size/3, e.g. 36 gives 48; a height of 1920 with 90-pixel margins
		// then fits (1920 - 180) / 48 = 36 lines, and never fewer than one. Resetting end and
		// clearing the lines makes the next draw lay the page out again.
		mLineCount = Math.max(1, (mHeight - marginHeight * 2) / m_lineHeight);
		m_mbBufEnd = m_mbBufBegin;
		m_lines.clear();
	}

	public void setM_textColor(int color) {
		mPaint.setColor(color);
	}

	public void setBgBitmap(Bitmap bg) {
		m_book_bg = bg;
	}

	public void setState(boolean done) {
		m_state = done;
	}

	public void setIsCan(boolean isCan) {
		m_isCan = isCan;
	}

	public void setCancel(boolean cancel) {
		m_cancel = cancel;
	}

	public void setSendMsg(boolean sendMsg) {
		m_sendMsg = sendMsg;
	}
}
