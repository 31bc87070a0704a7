/*
 * Draws one stored page of a book onto a canvas. The page is loaded from the database by book and
 * page id, and its flags and id become reader state. Its text is split at <br/> markers and drawn
 * top to bottom; a line of the form <image>id is drawn from that image's stored bytes and size
 * instead.
 */
package com.ixvorio.epubvoicereader.reader.mobi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.ixvorio.epubvoicereader.bean.Book;
import com.ixvorio.epubvoicereader.bean.ImageContent;
import com.ixvorio.epubvoicereader.bean.Page;
import com.ixvorio.epubvoicereader.reader.BookReader;

public class MobiBookReader extends BookReader {
	protected int CurrentImageId = 0;
    public MobiBookReader(Context context, Book b)
	{
		super(context,b);
	}
	
	public void ShowPage(Canvas canvas,String PageId) {
		refreshBook();
		DrawBackground(canvas);
		Page page = dbhelper.getPageById(book.getId(), PageId);
		CurrentPageId = Integer.valueOf(PageId);
		if (page.getisFirstPage().equals("1"))
		{
			m_isfirstPage = true;	
		}
		else
		{
			m_isfirstPage = false;	
		}
		if (page.getisLastPage().equals("1"))
		{
			m_islastPage = true;	
		}
		else
		{
			m_islastPage = false;	
		}

		mPaint.setColor(m_textColor);
		mPaint.setTextSize(m_fontSize);
		int y = (int) titleBarHeight-10;
		String strParagraph=page.getPageContent();
		pageContent = page.getPageContent();
		// Turning <p/> into <br/> lets one delimiter split both wrapped lines and paragraph ends,
		// e.g. "a<br/>b<p/>" yields the lines "a" and "b"; 5 below is the length of "<br/>".
		strParagraph=strParagraph.replaceAll("<p/>", "<br/>");
		while (strParagraph.length() > 0) {
			String strLine;
			
			if (strParagraph.indexOf("<br/>")!=-1){
				strLine = strParagraph.substring(0, strParagraph.indexOf("<br/>"));
				strParagraph = strParagraph.substring(strParagraph.indexOf("<br/>")+5);	
			}
			else
			{
				strLine = strParagraph;
				strParagraph = "";
			}
			if (strLine.startsWith("<image>")) {
				y += DrawBitmap(canvas, strLine.substring(7), y);
			} else {   
				    canvas.drawText(strLine, 15, y, mPaint);
				    y += m_fontSize + m_RowSize;
			}
		}
		DrawFooter(canvas);
		UpdateReadPage();
	}

	private int DrawBitmap(Canvas canvas,String imageId,int y)
	{
		// Only the local copy of y moves, so the image top sits titleBarHeight above the caller's
		// text position. The caller's y advances by the returned stored height.
		y -= titleBarHeight;		
		ImageContent img = dbhelper.getBookImage(book.getId(), imageId);
		
		Bitmap bitmap = BitmapFactory.decodeByteArray(img.getImageRes(), 0, img.getImageRes().length);	
		canvas.drawBitmap(resizeBitmap(bitmap,Integer.valueOf(img.getimgWidth()),Integer.valueOf(img.getimgHeight())), 15, y, null);
		return  Integer.valueOf(img.getimgHeight());
	}
}
