/*
 * Draws one stored EPUB page onto a Canvas. ShowPage loads the page record by book id and page
 * number and updates the first and last flags. It then walks the page text split at line markers,
 * drawing text lines and images down the canvas, and finally draws the footer and saves the
 * reading position.
 */
package com.ixvorio.epubvoicereader.reader.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.ixvorio.epubvoicereader.bean.Book;
import com.ixvorio.epubvoicereader.bean.ImageContent;
import com.ixvorio.epubvoicereader.bean.Page;
import com.ixvorio.epubvoicereader.reader.BookReader;

public class EpubBookReader extends BookReader {
    protected int CurrentImageId;


    public EpubBookReader(Context context, Book b) {
        super(context, b);
    }

    @Override
    public void ShowPage(Canvas c, String pageId) {
        refreshBook();

        DrawBackground(c);
        Page p = dbhelper.getPageById(book.getId(), pageId);
        CurrentPageId = Integer.valueOf(pageId);
        if (p.getisFirstPage().equals("1")) {
            m_isfirstPage = true;
        } else {
            m_isfirstPage = false;
        }
        if (p.getisLastPage().equals("1")) {
            m_islastPage = true;
        } else {
            m_islastPage = false;
        }
        mPaint.setColor(m_textColor);
        // DrawFooter leaves the shared Paint grey and at size 30, so colour and size are reset for
        // every page.
        mPaint.setTextSize(m_fontSize);
        float x = 15;
        float y = (int) titleBarHeight;
        y = y - 10;
        String strLine = "";
        String strParagraph = p.getPageContent();
        pageContent = p.getPageContent();
        // Paragraph ends and wrapped-line ends become one separator, since drawing treats them
        // alike.
        strParagraph = strParagraph.replaceAll("<p/>", "<br/>");
        while (strParagraph.length() > 0) {
            if (strParagraph.indexOf("<br/>") != -1) {
                strLine = strParagraph.substring(0, strParagraph
                        .indexOf("<br/>"));
                strParagraph = strParagraph
                        .substring(strParagraph.indexOf("<br/>") + 5);
            } else {
                strLine = strParagraph;
                strParagraph = "";
            }
            // A line such as "<image>3" names a stored image by id; the seven-character prefix is
            // removed to get the id.
            if (strLine.startsWith("<image>")) {
                y+= DrawBitmap(c, strLine.substring(7), (int)y);
            } else {
                c.drawText(strLine, x, y, mPaint);
                y += m_fontSize + m_RowSize;
            }
        }
        // 画页脚
        DrawFooter(c);
        UpdateReadPage();
    }

    // 画图片，返回图片高度
    private int DrawBitmap(Canvas c, String imageId, int y) {
        // The image top is placed titleBarHeight above the running y. The stored scaled height,
        // not the drawn bitmap's height, is returned to advance y.
        int p = (int) (y - titleBarHeight);
        ImageContent img = dbhelper.getBookImage(book.getId(), imageId);
        Bitmap bitmap = BitmapFactory.decodeByteArray(img.getImageRes(), 0,
                img.getImageRes().length);
        c.drawBitmap(resizeBitmap(bitmap, Integer.valueOf(img.getimgWidth()),
                Integer.valueOf(img.getimgHeight())), 15, p, null);
        return Integer.valueOf(img.getimgHeight());
    }
}
