/*
 * Request bean that names an openId, a conversationId and an Integer memberLimit, rendered as JSON
 * by toString.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

public class UpdateConversationMemberLimitRequest extends ServiceRequest {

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

    /**
     * No bounds are checked here, so a zero or negative limit reaches the JSON unchanged. A null
     * limit is omitted under fastjson defaults.
     */
    private Integer memberLimit;

    public void setMemberLimit(Integer memberLimit) {
        this.memberLimit = memberLimit;
    }

    public Integer getMemberLimit() {
        return memberLimit;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
