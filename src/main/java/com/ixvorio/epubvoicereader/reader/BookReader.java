/*
 * Adds page display on top of BookOperation. Subclasses implement ShowPage to draw one stored
 * page, and this class supplies forward paging, background and footer drawing, and saves the
 * current page and reading percentage through DatabaseHelper. The flags read by isfirstPage and
 * islastPage are set by whichever code shows a page.
 */
package com.ixvorio.epubvoicereader.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.ixvorio.epubvoicereader.GloableParams;
import com.ixvorio.epubvoicereader.bean.Book;

/**
 * 电子书阅读基类
 */
public abstract class BookReader extends BookOperation {
	// 是否是首页
	protected boolean m_isfirstPage = false;
	// 是否是尾页
	protected boolean m_islastPage = false;
	protected int m_textColor = Color.rgb(28, 28, 28);
	protected String pageContent;
	// 背景颜色
	protected int m_backColor = 0xffff9e85;

	public BookReader(Context context, Book b) {
		super(context, b);
	}

	public boolean isfirstPage() {
		return m_isfirstPage;
	}

	public boolean islastPage() {
		return m_islastPage;
	}

	public int getCurrentPageId() {
		return CurrentPageId;
	}

	public String getCurrentPageContent() {
		return pageContent;
	}

	// 显示页
	public abstract void ShowPage(Canvas c, String currentPageId);

	// 下页
	public void nextPage(Canvas c) {

		// Does nothing on the last page or when the page area is unknown; otherwise CurrentPageId
		// is advanced before ShowPage, so the new number is the one loaded.
		if (!m_islastPage) {

			if (mVisibleHeight == 0 || mVisibleWidth == 0) {
				System.out.println("无法确认屏幕大小！");
			} else {
				CurrentPageId++;
				ShowPage(c, String.valueOf(CurrentPageId));
			}
		}
	}

	// 更新书籍对象
	protected void refreshBook() {
		// 刷新Book
		if (!book.getGenFlag().equals(String.valueOf(GloableParams.CONST_BOOK_GENERATE_FLAG_COMPLETED))) {
			book = dbhelper.getBookByPath(book.getBookPath());
		}
	}

	// 更新书籍当前阅读的页码及阅读进度
	protected void UpdateReadPage() {
		Float rating = 0.00f;
		// Total pages may still be unset during generation, which leaves the rate at 0; for
		// example, page 3 of 8 stores 37.50.
		if (book.getBookTotalPages() != null) {
			rating = CurrentPageId * 100.0f
					/ Integer.valueOf(book.getBookTotalPages());
		}

		book.setCurrentPage(String.valueOf(CurrentPageId));
		book.setReadingRate(String.format("%.2f", rating));
		dbhelper.updateReadPage(book);
	}

	// 画背景
	protected void DrawBackground(Canvas c) {
		// 清屏
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		c.drawColor(0xffddc69d);
	}

	// 画页脚
	protected void DrawFooter(Canvas c) {
		int y = (int) mVisibleHeight;
		String strLine = "书名：";
		// 书名最大长度 = (屏幕宽度 - 当前页、总页数、进度的显示位置)/(字体大小 + 行距大小)
		int booknamelen = (int) ((mVisibleWidth - 305 - 30) / (15 + 15));
		booknamelen = booknamelen > 20 ? 20 : booknamelen;
		if (book.getBookName().length() > booknamelen) {
			strLine = strLine
					+ book.getBookName().substring(0, Math.max(booknamelen - 3, 0)) + "...";
		} else {
			strLine += book.getBookName();
		}
		mPaint.setColor(Color.rgb(128, 128, 128));
		mPaint.setTextSize(30);

		c.drawText(strLine, 15, y, mPaint);
		strLine = String.valueOf(CurrentPageId) + " / "
				+ book.getBookTotalPages();
		c.drawText(strLine, mVisibleWidth - 300, y, mPaint);
		Float rating = 0.00f;
		if (book.getBookTotalPages() != null) {
			rating = CurrentPageId * 100.0f
					/ Integer.valueOf(book.getBookTotalPages());
		}
		strLine = String.format("%.2f", rating) + "%";
		c.drawText(strLine, mVisibleWidth - 90, y, mPaint);
	}

}
