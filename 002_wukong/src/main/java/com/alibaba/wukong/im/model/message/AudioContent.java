package com.alibaba.wukong.im.model.message;

import java.util.ArrayList;

public class AudioContent {

	private String mediaId;
	private Integer duration;
	private ArrayList<Integer> audioVolumns;

	public void setMediaId(String mediaId) {
		this.mediaId = mediaId;
	}

	public String getMediaId() {
		return mediaId;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setAudioVolumnsn(ArrayList<Integer> audioVolumns) {
		this.audioVolumns = audioVolumns;
	}

	/**
	 * The setter is named setAudioVolumnsn, which does not match this getter, so bean tools see
	 * this property as read-only.
	 */
	public ArrayList<Integer> getAudioVolumns() {
		return audioVolumns;
	}
}
