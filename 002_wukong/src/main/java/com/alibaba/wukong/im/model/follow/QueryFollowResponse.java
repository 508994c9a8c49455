package com.alibaba.wukong.im.model.follow;

import java.util.List;

/**
 * One page of follow results: a list of HttpFollowModel entries plus nextCursor and
 * previousCursor. These are Long values of the same type the query requests send back in their
 * cursor field.
 */
public class QueryFollowResponse {
	/**
	 * The list reference is stored and returned as is, so changes made through it show up in this
	 * response.
	 */
	private List<HttpFollowModel> modelList;
	private Long nextCursor;
	private Long previousCursor;

	public void setModelList(List<HttpFollowModel> modelList) {
		this.modelList = modelList;
	}

	public List<HttpFollowModel> getModelList() {
		return modelList;
	}

	public void setNextCursor(Long nextCursor) {
		this.nextCursor = nextCursor;
	}

	public Long getNextCursor() {
		return nextCursor;
	}

	public void setPreviousCursor(Long previousCursor) {
		this.previousCursor = previousCursor;
	}

	public Long getPreviousCursor() {
		return previousCursor;
	}
}
