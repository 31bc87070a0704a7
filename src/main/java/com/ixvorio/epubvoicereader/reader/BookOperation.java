/*
 * Shared base for rendering and reading a book. The constructor derives the usable page area from
 * screen sizes stored by DatabaseHelper, sizes the font and line gap from that width, and prepares
 * one anti-aliased Paint that subclasses reuse for measuring and drawing text. resizeBitmap scales
 * images to fit a box. Subclasses keep the current page number and the line buffer in the
 * protected fields.
 */
package com.ixvorio.epubvoicereader.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.ixvorio.epubvoicereader.bean.Book;
import com.ixvorio.epubvoicereader.db.DatabaseHelper;

import java.util.Vector;

/**
 * 电子书操作基类
 */ 
public abstract class BookOperation {
    // 字体大小
    protected int m_fontSize = 60;
    // 行距大小
    protected int m_RowSize = 30;
    // 屏幕可显示的高度、宽度
    protected float mVisibleHeight, mVisibleWidth,titleBarHeight;

    protected Book book;
    // 画笔
    protected Paint mPaint;

    protected Context ctx;
    // 行集合
    protected Vector<String> m_lines = new Vector<String>();
    protected DatabaseHelper dbhelper;
    protected int CurrentPageId;
    /**
     * 图片重新调整大小，缩放比例最大为2.5
     * 
     * @param bitmap 原图片
     * @param w 目标宽度
     * @param h 目标高度
     * @return 缩放后的图片，原图片为空时返回null
     */
    protected Bitmap resizeBitmap(Bitmap bitmap, float w, float h) {
        Bitmap newbm = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // 设置想要的大小
            float newWidth = w;
            float newHeight = h;
            // 计算缩放比例
            float scaleWidth = newWidth / (float) width;
            float scaleHeight = newHeight / (float) height;
            float scalefinal = 1.0f;
            // The smaller of the two ratios is taken so the whole image fits inside w by h, then
            // capped at 2.5. For example, a 400x300 image fitted into 1050x1800 gives ratios 2.625
            // and 6.0, so 2.625, which is capped to 2.5 and yields 1000x750.
            if (scaleWidth > scaleHeight) {
                scalefinal = scaleHeight;
            } else {
                scalefinal = scaleWidth;
            }
            scalefinal = scalefinal < (float) 2.5 ? scalefinal : (float) 2.5;
            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            matrix.postScale(scalefinal, scalefinal);
            // 得到新的图片
            newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
                    false);
        }
        return newbm;
    }

    public BookOperation(Context context, Book b) {
        ctx = context;
        book = b;
        dbhelper = DatabaseHelper.getInstance(ctx);
        mVisibleHeight = dbhelper.getScreenHeight();
        mVisibleWidth = dbhelper.getScreenWidth();
        titleBarHeight = dbhelper.getTitleBarHeight();
        //图书上下留出边距
        mVisibleHeight = mVisibleHeight - titleBarHeight - 5;
        //图书左右留出边距
        mVisibleWidth = mVisibleWidth - 30;
        // Clamped so that a tiny or unknown screen gives zero, which nextPage and generateBook
        // treat as an unknown size and refuse to work with.
        if (mVisibleHeight < 0) {
            mVisibleHeight = 0;
        }
        if (mVisibleWidth < 0) {
            mVisibleWidth = 0;
        }
        // The line width holds eighteen characters: a 1080-pixel screen gives 1050 visible pixels,
        // font 58 and row gap 29, so each text line takes 87 pixels.
        m_fontSize = (int) (mVisibleWidth / 18);
        m_RowSize = m_fontSize / 2;

        // 画笔
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setTextAlign(Paint.Align.LEFT);
        mPaint.setTextSize(m_fontSize);

    }

}
