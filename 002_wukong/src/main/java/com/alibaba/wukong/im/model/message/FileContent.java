/*
 * Mutable bean describing a file in a message: media id, file name, size and type, each null until
 * set.
 */
package com.alibaba.wukong.im.model.message;

public class FileContent {

	private String mediaId;
	private String fileName;
	/**
	 * Boxed Long, so an unset size stays null rather than 0, and unboxing it without a check
	 * throws NullPointerException.
	 */
	private Long fileSize;
	private String fileType;

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public String getFileType() {
		return fileType;
	}
}
