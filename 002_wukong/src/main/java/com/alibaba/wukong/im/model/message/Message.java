/*
 * Mutable bean for one message as queries return it: ids, sender, a free-form content map,
 * extension maps, per-member tag data, recall and read status, and creation time. Every field is a
 * reference type, so any of them is null when the reply leaves it out.
 */
package com.alibaba.wukong.im.model.message;

import java.util.Map;

public class Message {

	private Long messageId;
	private String conversationId;
	private Long senderId;
	/**
	 * Values are Object because the content shape varies: the test reads string keys such as
	 * contentType and text, and a nested audioContent map.
	 */
	private Map<String, Object> content;
	private Map<String, String> extension;
	/**
	 * Together with memberExtension this holds a member's own tag data on the message; in the
	 * test, the values that member 802 sets come back when 802 reads the message.
	 */
	private Integer memberTag;
	private Map<String, String> memberExtension;
	private Integer recallStatus;
	private MessageStatus messageStatus;
	private Long createdAt;

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public Long getMessageId() {
		return messageId;
	}

	public void setConversationId(String conversationId) {
		this.conversationId = conversationId;
	}

	public String getConversationId() {
		return conversationId;
	}

	public void setSenderId(Long senderId) {
		this.senderId = senderId;
	}

	public Long getSenderId() {
		return senderId;
	}

	public void setContent(Map<String, Object> content) {
		this.content = content;
	}

	public Map<String, Object> getContent() {
		return content;
	}

	public void setExtension(Map<String, String> extension) {
		this.extension = extension;
	}

	public Map<String, String> getExtension() {
		return extension;
	}

	public void setMemberTag(Integer memberTag) {
		this.memberTag = memberTag;
	}

	public Integer getMemberTag() {
		return memberTag;
	}

	public void setMemberExtension(Map<String, String> memberExtension) {
		this.memberExtension = memberExtension;
	}

	public Map<String, String> getMemberExtension() {
		return memberExtension;
	}

	public void setRecallStatus(Integer recallStatus) {
		this.recallStatus = recallStatus;
	}

	public Integer getRecallStatus() {
		return recallStatus;
	}

	public void setMessageStatus(MessageStatus messageStatus) {
		this.messageStatus = messageStatus;
	}

	public MessageStatus getMessageStatus() {
		return messageStatus;
	}

	public void setCreatedAt(Long createdAt) {
		this.createdAt = createdAt;
	}

	public Long getCreatedAt() {
		return createdAt;
	}
}
