/*
 * Request bean that names an openId, a conversationId and an Integer superGroup value, rendered as
 * JSON by toString.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

public class UpdateConversationSuperRequest extends ServiceRequest {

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
     * Stored as a raw Integer, not an enum, so any int can be set. For example, superGroup=1 with
     * openId=2 appears as the plain numbers 1 and 2 in the JSON.
     */
    private Integer superGroup;

    public void setSuperGroup(Integer superGroup) {
        this.superGroup = superGroup;
    }

    public Integer getSuperGroup() {
        return superGroup;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
