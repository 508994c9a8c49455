/*
 * Response holding a list of UserProfile entries; the list is stored as given and is null until
 * set.
 */
package com.alibaba.wukong.im.model.user;

import java.util.List;

public class QueryBatchUserResponse {
	private List<UserProfile> userProfileList;
	public void setUserProfileList(List<UserProfile> userProfileList) {
		this.userProfileList = userProfileList;
	}
	public List<UserProfile> getUserProfileList() {
		return userProfileList;
	}
}
