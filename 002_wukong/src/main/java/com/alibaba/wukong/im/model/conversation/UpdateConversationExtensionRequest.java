/*
 * Builds the JSON request carrying openId, conversationId and the full extension map. fastjson
 * writes the map as a nested JSON object of string pairs.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.Map;

/**
 * Replaces the whole extension map of a conversation; toString emits JSON including the map.
 */
public class UpdateConversationExtensionRequest extends ServiceRequest {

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
     * The whole map is replaced, so any key missing here is gone afterwards. To change one key,
     * start from the map in Conversation.extension and send all of it.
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
