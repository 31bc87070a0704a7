/*
 * Plain data holder for one shelf book, with every value kept as a string except the cover bytes.
 * BookAdapter reads the id, name, cover, path, reading rate and generation flag to draw and act on
 * each shelf row.
 */
package com.ixvorio.epubvoicereader.bean;

public class Book {
	/**
	 * A null id makes BookAdapter ignore taps and long presses on this book.
	 */
	private String id;
	private String BookName; // 书名
	private String BookType; // 书籍类型
	/**
	 * When null, BookAdapter shows the default image with the title over it.
	 */
	private byte[] BookCover; // 书籍封面byte数据
	private String BookPath; // 书籍路径
	private String CurrentPage; // 当前读的页面记录
	private String BookTotalPages; // 书的总页数
	/**
	 * Shown by BookAdapter as the stored text followed by a percent sign.
	 */
	private String ReadingRate; // 阅读进度
	private String ReadTime; // 阅读时长
	/**
	 * Compared against string forms of GloableParams constants; any value other than the completed
	 * one makes BookAdapter start the generation service.
	 */
	private String GenFlag; // 书籍生成标志
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getBookName() {
		return BookName;
	}
	public void setBookName(String BookName) {
		this.BookName = BookName;
	}
	public String getBookType() {
		return BookType;
	}
	public void setBookType(String BookType) {
		this.BookType = BookType;
	}
	public byte[] getBookCover() {
		return BookCover;
	}
	public void setBookCover(byte[] BookCover) {
		this.BookCover = BookCover;
	}
	public String getBookPath() {
		return BookPath;
	}
	public void setBookPath(String BookPath) {
		this.BookPath = BookPath;
	}
	public String getCurrentPage() {
		return CurrentPage;
	}
	public void setCurrentPage(String CurrentPage) {
		this.CurrentPage = CurrentPage;
	}
	public String getBookTotalPages() {
		return BookTotalPages;
	}
	public void setBookTotalPages(String BooktotalPages) {
		this.BookTotalPages = BooktotalPages;
	}
	public String getReadingRate() {
		return ReadingRate;
	}
	public void setReadingRate(String ReadingRate) {
		this.ReadingRate = ReadingRate;
	}
	public String getReadTime() {
		return ReadTime;
	}
	public void setReadTime(String ReadTime) {
		this.ReadTime = ReadTime;
	}
	public String getGenFlag() {
		return GenFlag;
	}
	public void setGenFlag(String genflag){
		this.GenFlag=genflag;
	}
}
