/*
 * Request bean that lists member openIds within one conversationId, rendered as JSON by toString.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.List;

public class QueryMemberRoleRequest extends ServiceRequest {

    private List<Long> openIds;

    public void setOpenIds(List<Long> openIds) {
        this.openIds = openIds;
    }

    public List<Long> getOpenIds() {
        return openIds;
    }

    private String conversationId;

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    @Override
    public String toString() {
        // The openIds list becomes a JSON array of numbers. A null list is omitted under fastjson
        // defaults rather than written as null.
        return JSON.toJSONString(this);
    }

}
