package com.alibaba.wukong.im.model.message;

import java.util.List;

/**
 * Response wrapper for a list of MemberMessageStatusModel entries. The list is stored and returned
 * by reference.
 */
public class QueryMemberStatusByMessageIdResponse {

	private List<MemberMessageStatusModel> memberMessageStatusList;

	public void setMemberMessageStatusList(List<MemberMessageStatusModel> memberMessageStatusList) {
		this.memberMessageStatusList = memberMessageStatusList;
	}

	public List<MemberMessageStatusModel> getMemberMessageStatusList() {
		return memberMessageStatusList;
	}
}
