package com.alibaba.wukong.im.model.follow;

/**
 * Wraps one HttpFollowModel as a result; nothing is checked or copied on set.
 */
public class FollowResponse {
	private HttpFollowModel followModel;

	public void setFollowModel(HttpFollowModel followModel) {
		this.followModel = followModel;
	}

	public HttpFollowModel getFollowModel() {
		return followModel;
	}
}
