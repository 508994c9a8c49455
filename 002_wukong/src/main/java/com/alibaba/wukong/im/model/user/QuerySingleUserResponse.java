/*
 * Response wrapping one UserProfile, null until setUserProfile is called.
 */
package com.alibaba.wukong.im.model.user;

public class QuerySingleUserResponse {
	private UserProfile userProfile;

	public void setUserProfile(UserProfile userProfile) {
		this.userProfile = userProfile;
	}

	public UserProfile getUserProfile() {
		return userProfile;
	}

}
