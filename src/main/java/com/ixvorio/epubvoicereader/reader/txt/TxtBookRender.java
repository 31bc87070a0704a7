package com.ixvorio.epubvoicereader.reader.txt;

import android.content.Context;

import com.ixvorio.epubvoicereader.bean.Book;
import com.ixvorio.epubvoicereader.reader.epub.EpubBookRender;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * Splits a plain text book into pages, each line one paragraph, wrapped and paged as the EPUB
 * render does it. The text is UTF-8, or GBK where its bytes are not valid UTF-8.
 */
public class TxtBookRender extends EpubBookRender {

	public TxtBookRender(Context context, Book b) {
		super(context, b);
	}

	@Override
	public void generateBook() throws IOException {
		// No pages are generated while the screen size is unknown.
		if (mVisibleWidth == 0 || mVisibleHeight == 0) {
			return;
		}
		f = new File(book.getBookPath());
		byte[] data;
		try (RandomAccessFile rafi = new RandomAccessFile(f, "r")) {
			data = new byte[(int) rafi.length()];
			rafi.readFully(data);
		}
		String text;
		try {
			text = Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(data)).toString();
		} catch (CharacterCodingException e) {
			text = new String(data, "GBK");
		}

		dbhelper.ClearBookPage(book.getId());
		yposition = (int) titleBarHeight - 10;
		for (String line : text.split("\r?\n")) {
			if (line.trim().length() > 0) {
				ReadText(line);
			}
		}
		if (m_lines.size() > 0) {
			SaveText();
		}
		// SaveText leaves CurrentPageId one past the last saved page.
		CurrentPageId -= 1;
		dbhelper.updateLastPage(book.getId(), String.valueOf(CurrentPageId));
		book.setBookTotalPages(String.valueOf(CurrentPageId));
	}
}
