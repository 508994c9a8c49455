package com.alibaba.wukong.im.model.message;

import java.util.List;

/**
 * Custom message body made of an Integer customType and a list of CustomAttachment. contentType
 * defaults to MessageType.TYPE_CUSTOME, which is "CUSTOM".
 */
public class CustomMessageContent {

	private String contentType;
	private Integer customType;
	private List<CustomAttachment> attachmentList;

	/**
	 * Presetting contentType means a freshly built instance is already labeled CUSTOM; it becomes
	 * null only if a caller sets it so explicitly.
	 */
	public CustomMessageContent() {
		contentType = MessageType.TYPE_CUSTOME;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setAttachmentList(List<CustomAttachment> attachmentList) {
		this.attachmentList = attachmentList;
	}

	public List<CustomAttachment> getAttachmentList() {
		return attachmentList;
	}

	public void setCustomType(Integer customType) {
		this.customType = customType;
	}

	public Integer getCustomType() {
		return customType;
	}
}
