/*
 * Has the same openId plus conversationId shape and the same query-string toString as the
 * single-cid query request, but is a separate request type.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.wukong.core.base.ServiceRequest;

public class QueryConversationByIdUnlimitedRequest extends  ServiceRequest {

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
        // A null field prints as null. For example, openId unset with conversationId "c9" gives
        // openId=null&conversationId=c9.
        sb.append("openId=").append(openId).append("&conversationId=").append(conversationId);
        return sb.toString();
    }
}
