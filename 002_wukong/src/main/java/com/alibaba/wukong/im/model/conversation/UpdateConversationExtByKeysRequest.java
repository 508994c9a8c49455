/*
 * Request bean for an openId, a conversationId and a String-to-String extension map, rendered as
 * JSON by toString.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.Map;

public class UpdateConversationExtByKeysRequest extends ServiceRequest {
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
     * The map is kept by reference and serialized as a JSON object of its keys and values. An
     * empty map gives {}, while a null map is left out under fastjson defaults.
     */
    private Map<String, String> extension;

    public void setExtension(Map<String, String> extension) {
        this.extension = extension;
    }

    public Map<String, String> getExtension() {
        return extension;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
