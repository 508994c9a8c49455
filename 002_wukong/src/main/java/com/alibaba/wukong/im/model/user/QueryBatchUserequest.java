/*
 * Batch user query request carrying a list of openIds; toString serializes it with fastjson, so
 * the ids appear as a JSON array.
 */
package com.alibaba.wukong.im.model.user;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.ArrayList;

public class QueryBatchUserequest extends ServiceRequest {
	private ArrayList<Long> openIds;

	public void setOpenIds(ArrayList<Long> openIds) {
		this.openIds = openIds;
	}

	public ArrayList<Long> getOpenIds() {
		return openIds;
	}
	@Override
	public String toString() {
		return JSON.toJSONString(this);
	}

}
