/*
 * Request bean that pairs an openId with a list of conversationIds, rendered as JSON by toString.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.List;

public class QueryConversationByCidsRequest extends ServiceRequest {

    private Long openId;

    public void setOpenId(Long openId) {
        this.openId = openId;
    }

    public Long getOpenId() {
        return openId;
    }

    private List<String> conversationIds;

    public void setConversationIds(List<String> conversationIds) {
        this.conversationIds = conversationIds;
    }

    public List<String> getConversationIds() {
        return conversationIds;
    }

    @Override
    public String toString() {
        // The list serializes as a JSON array, so ids a and b appear as ["a","b"] next to the
        // numeric openId.
        return JSON.toJSONString(this);
    }
}
