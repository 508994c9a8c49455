/*
 * Mutable bean for one attachment entry: a media id, a text, a URL and a string map, each null
 * until its setter runs.
 */
package com.alibaba.wukong.im.model.message;

import java.util.Map;

public class CustomAttachment {

	private String mediaId;
	private String text;
	private String url;
	/**
	 * setExtension keeps the caller's map itself, not a copy, so later edits to that map show
	 * through getExtension.
	 */
	private Map<String, String> extension;

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setExtension(Map<String, String> extension) {
		this.extension = extension;
	}

	public Map<String, String> getExtension() {
		return extension;
	}
}
