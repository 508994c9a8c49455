package com.alibaba.wukong.im.model.message;

/**
 * Wraps a FileContent and labels it with a contentType string. The constructor sets that string to
 * "FILE" via MessageType.TYPE_FILE, and a setter can overwrite it.
 */
public class FileMessageContent {

	private String contentType;
	private FileContent fileContent;

	public FileMessageContent() {
		contentType = MessageType.TYPE_FILE;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setFileContent(FileContent fileContent) {
		this.fileContent = fileContent;
	}

	public FileContent getFileContent() {
		return fileContent;
	}
}
