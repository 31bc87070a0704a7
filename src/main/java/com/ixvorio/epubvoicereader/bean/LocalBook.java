package com.ixvorio.epubvoicereader.bean;

/**
 * One row of the file browser: a folder or a book file, and whether it is chosen for import.
 */
public class LocalBook {
	private boolean IsDirectory; // 是否为目录
	private boolean IsFile; // 是否为文件
	private String FileName; // 文件名
	private String FilePath; // 文件路径
	private String FileType; // 书籍类型
	private boolean IsExisted; // 是否已在书架上
	private boolean Choosed; // 是否已选中

	public boolean getIsDirectory() {
		return IsDirectory;
	}
	public void setIsDirectory(boolean isDirectory) {
		this.IsDirectory = isDirectory;
	}
	public boolean getIsFile() {
		return IsFile;
	}
	public void setIsFile(boolean isFile) {
		this.IsFile = isFile;
	}
	public String getFileName() {
		return FileName;
	}
	public void setFileName(String fileName) {
		this.FileName = fileName;
	}
	public String getFilePath() {
		return FilePath;
	}
	public void setFilePath(String filePath) {
		this.FilePath = filePath;
	}
	public String getFileType() {
		return FileType;
	}
	public void setFileType(String fileType) {
		this.FileType = fileType;
	}
	public boolean getIsExisted() {
		return IsExisted;
	}
	public void setIsExisted(boolean isExisted) {
		this.IsExisted = isExisted;
	}
	public boolean getChoosed() {
		return Choosed;
	}
	public void setChoosed(boolean choosed) {
		this.Choosed = choosed;
	}
}
