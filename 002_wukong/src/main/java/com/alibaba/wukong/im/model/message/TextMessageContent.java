package com.alibaba.wukong.im.model.message;

/**
 * Plain-text message body. contentType starts as MessageType.TYPE_TEXT, "TEXT", and text holds the
 * content itself.
 */
public class TextMessageContent {

	private String contentType;
	private String text;

	public TextMessageContent() {
		contentType = MessageType.TYPE_TEXT;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
