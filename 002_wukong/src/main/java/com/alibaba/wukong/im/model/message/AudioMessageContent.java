package com.alibaba.wukong.im.model.message;

/**
 * Pairs an AudioContent with a contentType string. The constructor presets that string to
 * MessageType.TYPE_AUDIO, "AUDIO", and setContentType can still replace it.
 */
public class AudioMessageContent {

	private AudioContent audioContent;
	private String contentType;

	public AudioMessageContent() {
		contentType = MessageType.TYPE_AUDIO;
	}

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
}
