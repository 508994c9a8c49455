package com.alibaba.wukong.im.model.message;

/**
 * Image payload with a media id string and an Integer mediaSize. Both stay null until set.
 */
public class ImageContent {

	private String mediaId;
	private Integer mediaSize;

	public String getMediaId() {
		return mediaId;
	}

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public Integer getMediaSize() {
		return mediaSize;
	}

	public void setMediaSize(Integer mediaSize) {
		this.mediaSize = mediaSize;
	}

}
