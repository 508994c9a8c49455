/*
 * Request bean that names an openId and one conversationId. toString joins them as
 * openId=..&conversationId=.. text.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.wukong.core.base.ServiceRequest;

public class QueryConversationByCidRequest extends ServiceRequest {

    private Long openId;

    public void setOpenId(Long openId) {
        this.openId = openId;
    }

    public Long getOpenId() {
        return openId;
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
        StringBuilder sb = new StringBuilder();
        // The id string is appended as is, with no escaping. For example, openId=3 with
        // conversationId "c1" gives openId=3&conversationId=c1.
        sb.append("openId=").append(openId).append("&conversationId=").append(conversationId);
        return sb.toString();
    }
}
