/*
 * Request bean with an openId, a conversationId, a newIcon string and a message string, all
 * rendered as JSON by toString.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

public class UpdateConversationIconRequest extends ServiceRequest {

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

    private String newIcon;

    public void setNewIcon(String newIcon) {
        this.newIcon = newIcon;
    }

    public String getNewIcon() {
        return newIcon;
    }

    /**
     * message travels in the same JSON as newIcon. An empty string is kept as "", while null is
     * dropped under fastjson defaults.
     */
    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // fastjson escapes quotes and control characters inside newIcon and message, so arbitrary
        // text still produces valid JSON.
        return JSON.toJSONString(this);
    }
}
