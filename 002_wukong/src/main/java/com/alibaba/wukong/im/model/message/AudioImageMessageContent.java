/*
 * Holds an audio part and an image part together in one message content, with contentType as the
 * type tag that is serialized beside them.
 */
package com.alibaba.wukong.im.model.message;

public class AudioImageMessageContent {

	private String contentType;
	private AudioContent audioContent;
	private ImageContent imageContent;

	public AudioImageMessageContent() {
		// Defaults to AUDIO_IMAGE so the serialized content carries its type.
		contentType = MessageType.TYPE_AUDIO_IMAGE;
	}

	/**
	 * Overwrites the tag set in the constructor. Keeping it at MessageType.TYPE_AUDIO_IMAGE lets
	 * readers of the content see the matching type.
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setAudioContent(AudioContent audioContent) {
		this.audioContent = audioContent;
	}

	public AudioContent getAudioContent() {
		return audioContent;
	}

	public void setImageContent(ImageContent imageContent) {
		this.imageContent = imageContent;
	}

	public ImageContent getImageContent() {
		return imageContent;
	}
}
