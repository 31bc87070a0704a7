/*
 * Data holder for one page of book text, keyed by a book id and a page id, with first-page and
 * last-page markers and the page length all stored as strings, so callers compare or parse them
 * rather than using them as booleans or numbers.
 */
package com.ixvorio.epubvoicereader.bean;

public class Page {
	private String id;
	private String BookId; // 此Page数据所在书籍的BookId
	private String PageId; // 此Page数据为第几页的数据
	private String PageContent; // 每一页的内容text为PageContent
	
	/**
	 * These markers are strings rather than booleans, so checks must compare text values.
	 */
	private String isFirstPage;	// 是否为第一页
	private String isLastPage;	// 是否为最后一页
	/**
	 * The length is kept as a string and has to be parsed for arithmetic.
	 */
	private String PageLength;//该页的长度
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getBookId() {
		return BookId;
	}
	public void setBookId(String bookId) {
		this.BookId = bookId;
	}
	public String getPageId() {
		return PageId;
	}
	public void setPageId(String pageId) {
		this.PageId = pageId;
	}
	public String getPageContent() {
		return PageContent;
	}
	public void setPageContent(String pageContent) {
		this.PageContent = pageContent;
	}
	public String getisFirstPage() {
		return isFirstPage;
	}
	public void setisFirstPage(String isfirstpage) {
		this.isFirstPage =isfirstpage;
	}
	public String getisLastPage() {
		return isLastPage;
	}
	public void setisLastPage(String islastpage) {
		this.isLastPage =islastpage;
	}
	public String getPageLength() {
		return PageLength;
	}
	public void setPageLength(String pageLength) {
		this.PageLength =pageLength;
	}
}
