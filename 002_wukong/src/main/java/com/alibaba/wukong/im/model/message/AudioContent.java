/*
 * Audio payload with a media id, an Integer duration and a list of Integer values named
 * audioVolumns. AudioMessageContent wraps it together with a content type.
 */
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

	/**
	 * Stores the list reference itself without copying it. setAudioVolumns forwards here, so both
	 * setter names lead to the same assignment.
	 */
	public void setAudioVolumnsn(ArrayList<Integer> audioVolumns) {
		this.audioVolumns = audioVolumns;
	}

	/**
	 * Matches getAudioVolumns, so bean tools read the volume list from JSON as well.
	 */
	public void setAudioVolumns(ArrayList<Integer> audioVolumns) {
		setAudioVolumnsn(audioVolumns);
	}

	public ArrayList<Integer> getAudioVolumns() {
		return audioVolumns;
	}
}
