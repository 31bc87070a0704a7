/*
 * Splits an EPUB into screen-sized pages stored through DatabaseHelper. generateBook parses the
 * file with epublib, cleans each content resource's HTML and hands it to ReadChapter, which
 * separates text from images. ReadText wraps text with the shared Paint and ReadImage stores
 * scaled image entries; both add to m_lines while yposition tracks the height used. When a page
 * fills, SaveText writes it and starts the next, and page and image numbers run across the whole
 * book.
 */
package com.ixvorio.epubvoicereader.reader.epub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvorio.epubvoicereader.bean.ImageContent;
import com.ixvorio.epubvoicereader.bean.Page;
import com.ixvorio.epubvoicereader.reader.BookRender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

public class EpubBookRender extends BookRender {
	private Book epubBook;
	private EpubReader epubReader;
	/**
	 * Book-wide image counter starting at 1; each id ties a stored image to its "<image>" marker
	 * in the page text.
	 */
	private int CurrentImageId;
	/**
	 * Baseline, in pixels, of the next line on the page being built.
	 */
	protected int yposition = 0;

	public EpubBookRender(Context context, com.ixvorio.epubvoicereader.bean.Book b) {
		super(context, b);
	}

	public void generateBook() throws IOException {
		if (mVisibleWidth == 0 || mVisibleHeight == 0) {
			return;
		}
		CurrentImageId = 1;
		f = new File(book.getBookPath());
		if (f != null) {
			epubReader = new EpubReader();
			try (FileInputStream in = new FileInputStream(book.getBookPath())) {
				epubBook = epubReader.readEpub(in);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw e;
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
			dbhelper.ClearBookPage(book.getId());

			for(int i=0;i<epubBook.getContents().size();i++){
				// Each chapter starts at the top of the page height, and lines left over after the
				// chapter are saved as their own page, so chapters do not share a page.
				yposition = (int) titleBarHeight;
				yposition = yposition - 10;
				String html = new String(epubBook.getContents().get(i).getData());
				html = html.replaceAll("(?is)<!DOCTYPE.*?>", "");
				html = html.replaceAll("(?is)<!--.*?-->", ""); // remove html
				html = html.replaceAll("(?is)<title.*?>.*?</title>", ""); // remove html
				html = html.replaceAll("(?is)<script.*?>.*?</script>", ""); // remove html
				html = html.replaceAll("(?is)<style.*?>.*?</style>", ""); // remove html
				html = html.replaceAll("(?is)style=\".*?\"", ""); // remove html
				// Short entities such as &nbsp; become a single space.
				html = html.replaceAll("&.{2,5};|&#.{2,5};", " "); // remove html

				ReadChapter(html);
				if(m_lines.size()>0){
					SaveText();
				}
			}
			// 将CurrentPageId再增大的数字减一，就是最后的总页数了，放到book当中
			CurrentPageId -= 1;
			dbhelper.updateLastPage(book.getId(), String
					.valueOf(CurrentPageId));
			book.setBookTotalPages(String.valueOf(CurrentPageId));
		}
	}

	// 章节读取
	private void ReadChapter(String content) {
		String str = content;
		// 获取图片位置
		int start = str.toLowerCase().indexOf("<img ");
		// Text before the first "<img " tag is handled now and the rest recursively, so the
		// recursion depth equals the number of images in the chapter.
		if (start >= 0) {
			String text = str.substring(0, start);
			// 如果图片前面是段落，则在段落后输入换行符
			text = text.replaceAll("</p>", "</p>tttbrttt");
			text = text.replaceAll("</blockquote>", "</blockquote>tttbrttt");
			// 正则表达匹配，去除标签
			text = text.replaceAll("(?is)<.*?>", "");
			// 去除多余空格换行
			text = text.replaceAll("((\r\n)|\n)[\\s\t ]*(\\1)+", "$1");
			// The collapse above turns a run such as "\n  \n\n" into one newline; a leading
			// newline is then dropped.
			text = text.replaceAll("^((\r\n)|\n)", "");
			text = text.replaceAll("tttbrttt", "\n");

			// 读取文本
			for (String strline : text.split("\n")) {
				if (strline.trim().length() > 0) {
					ReadText(strline);
				}
			}

			// 去除前面内容，提取图片路径
			str = str.substring(start + 5);

			// The src value is used only when it appears before the tag's first ">", so a src
			// belonging to a later tag is not picked up.
			start = str.toLowerCase().indexOf("src=\"");
			int end = str.toLowerCase().indexOf("\"", start + 5);
			// 提取图片路径: hrefs are relative to the package folder, so a leading "../" is dropped;
			// a tag without src gives none
			String imagesrc = start < 0 || start > str.indexOf(">") ? ""
					: str.substring(start + 5, end).replaceFirst("^\\.\\./", "");
			// 读取图片
			ReadImage(imagesrc);

			// 继续读取内容
			start = str.toLowerCase().indexOf(">");
			str = str.substring(start + 1);
			ReadChapter(str);
			return;
		} else {
			// 在段落后输入换行符
			str = str.replaceAll("</p>", "</p>tttbrttt");
			str = str.replaceAll("</blockquote>", "</blockquote>tttbrttt");
			// 正则表达匹配，去除标签
			str = str.replaceAll("(?is)<.*?>", "");
			// 去除多余空格换行
			str = str.replaceAll("((\r\n)|\n)[\\s\t ]*(\\1)+", "$1");
			str = str.replaceAll("^((\r\n)|\n)", "");
			str = str.replaceAll("tttbrttt", "\n");

			// 读取文本
			for (String strline : str.split("\n")) {
				if (strline.trim().length() > 0) {
					ReadText(strline);
				}
			}
			return;
		}
	}

	// 读取文本
	protected void ReadText(String content) {
		if (content.length() == 0) {
			return;
		}
		int nSize;
		String strLine = "";
		// Wraps until the text is gone or the page is full. breakText gives how many characters
		// fit the visible width; a partial line is tagged <br/> and the paragraph's last line
		// <p/>. Each line adds font size plus row gap (87 pixels for font 58).
		while (content.length() > 0 && yposition < mVisibleHeight) {
			nSize = mPaint.breakText(content, true, mVisibleWidth, null);
			if (nSize < content.length()) {
				strLine = content.substring(0, nSize);
				m_lines.add(strLine + "<br/>");
				content = content.substring(nSize);
			} else {
				m_lines.add(content + "<p/>");
				content = "";
			}
			yposition += m_fontSize + m_RowSize;
		}
		// A full page is written out, and any remaining text continues on the next page by
		// recursion.
		if (yposition >= mVisibleHeight) {
			SaveText();
		}
		if (content.length() > 0) {
			ReadText(content);
		}
	}

	// 读取图片
	private void ReadImage(String imageSrc) {
		try {
			Resource res = epubBook.getResources().getByHref(imageSrc);
			if (res != null) {
				byte[] data = res.getData();
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
						data.length);
				// 按屏幕可显示的范围等比缩放
				Bitmap newbitmap = resizeBitmap(bitmap, mVisibleWidth,
						mVisibleHeight);
				// An image that would overflow the current page starts a new page instead.
				if (yposition + newbitmap.getHeight() > mVisibleHeight) {
					SaveText();
				}

				// 创建并保存图片
				ImageContent imagc = new ImageContent();
				imagc.setBookId(book.getId());
				imagc.setImageId(String.valueOf(CurrentImageId));
				// The original bytes are stored with the scaled size, and the reader decodes them
				// and scales them again to that size.
				imagc.setImageRes(data);
				imagc.setimgHeight(String.valueOf(newbitmap.getHeight()));
				imagc.setimgWidth(String.valueOf(newbitmap.getWidth()));
				imagc.setPageId(String.valueOf(CurrentPageId));
				dbhelper.AddBookImage(imagc);

				m_lines.add("<image>" + String.valueOf(CurrentImageId) + "<p/>");
				// 下移高度
				yposition += newbitmap.getHeight();
				CurrentImageId++;
			}
		} catch (IOException ex) {
			System.out.println(ex.getMessage());
		}
	}

	// 保存章节内容
	protected void SaveText() {
		Page p = new Page();
		p.setBookId(book.getId());
		// Only page 1 is flagged as first, and every page saved here is flagged as not last.
		p.setisFirstPage(CurrentPageId == 1 ? "1" : "0");
		p.setisLastPage("0");
		for (String strLine : m_lines) {
			word.append(strLine);
		}
		p.setPageContent(word.toString());
		p.setPageId(String.valueOf(CurrentPageId));
		p.setPageLength(String.valueOf(word.length()));
		dbhelper.AddBookPage(p);
		// The buffer, line list and y position are reset and the page number advanced, so the next
		// call writes a fresh page.
		word.delete(0, word.length());
		yposition = 65;
		m_lines = new Vector<String>();
		CurrentPageId++;
	}

}
