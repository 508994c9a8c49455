/*
 * Request bean that names an openId, a conversationId and a Boolean toTop flag, rendered as JSON
 * by toString.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

public class SetConversationTopRequest extends ServiceRequest {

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
     * A boxed Boolean has three states: true, false and null. Under fastjson defaults a null toTop
     * is omitted from the JSON, so it looks the same as never setting it.
     */
    private Boolean toTop;

    public void setToTop(Boolean toTop) {
        this.toTop = toTop;
    }

    public Boolean getToTop() {
        return toTop;
    }

    @Override
    public String toString() {
       return JSON.toJSONString(this);
    }
}
