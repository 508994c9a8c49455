/*
 * Request bean that carries a conversationId, an Integer authority and an openId, rendered as JSON
 * by toString.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

public class UpdateAddMemberAuthRequest extends ServiceRequest {

    private String conversationId;

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getConversationId() {
        return conversationId;
    }

    /**
     * A plain Integer with no range check here. Whatever value is set goes into the JSON as is,
     * except that null is omitted under fastjson defaults.
     */
    private Integer authority;

    public void setAuthority(Integer authority) {
        this.authority = authority;
    }

    public Integer getAuthority() {
        return authority;
    }

    private Long openId;

    public void setOpenId(Long openId) {
        this.openId = openId;
    }

    public Long getOpenId() {
        return openId;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
