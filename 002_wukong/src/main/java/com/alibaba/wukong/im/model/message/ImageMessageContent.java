package com.alibaba.wukong.im.model.message;

/**
 * Pairs an ImageContent with contentType. The constructor presets it to MessageType.TYPE_IMAGE,
 * "IMAGE", so callers only need to attach the image.
 */
public class ImageMessageContent {

	private String contentType;
	private ImageContent imageContent;

	public ImageMessageContent() {
		contentType = MessageType.TYPE_IMAGE;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setImageContent(ImageContent imageContent) {
		this.imageContent = imageContent;
	}

	public ImageContent getImageContent() {
		return imageContent;
	}
}
