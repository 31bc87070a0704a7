/*
 * Base for generators that split a book into stored pages; page numbering starts at 1, and the
 * StringBuilder is a scratch buffer for page text.
 */
package com.ixvorio.epubvoicereader.reader;

import android.content.Context;

import com.ixvorio.epubvoicereader.bean.Book;

import java.io.File;
import java.io.IOException;

/**
 * 电子书生成基类
 */
public abstract class BookRender extends BookOperation {

	protected File f;
	protected StringBuilder word = new StringBuilder();

	// 生成书籍
	public abstract void generateBook() throws IOException;

	public BookRender(Context context, Book b) {
		super(context, b);
		CurrentPageId = 1;
	}
}
