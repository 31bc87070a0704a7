/*
 * Data holder for one image of a book, linking the image bytes to a book and page by string ids,
 * with the width and height also kept as strings that callers must parse to use as numbers.
 */
package com.ixvorio.epubvoicereader.bean;

public class ImageContent {
	private String id;
	private String BookId;	//图片所在书的BookId
	private String PageId;	//图片所在的PageId
	private String ImageId;
	private byte[] ImageRes;//图片数据
	/**
	 * Width and height are strings, not numbers.
	 */
	private String imgWidth;
	private String imgHeight;
	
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
	public String getImageId() {
		return ImageId;
	}
	public void setImageId(String imageId) {
		this.ImageId = imageId;
	}
	public byte[] getImageRes() {
		return ImageRes;
	}
	public void setImageRes(byte[] imageRes) {
		this.ImageRes = imageRes;
	}
	public String getimgWidth() {
		return imgWidth;
	}
	public void setimgWidth(String imgwidth) {
		this.imgWidth =imgwidth;
	}
	public String getimgHeight() {
		return imgHeight;
	}
	public void setimgHeight(String imgheight) {
		this.imgHeight =imgheight;
	}
}
