/*
 * Builds the JSON request that creates a conversation. fastjson writes every getter's value, so
 * openId, type, title, icon, openIds and extension together form the body: openId names the owner
 * and openIds the members. The new conversation's id comes back in CreateConversationResponse.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.List;
import java.util.Map;

/**
 * Creates a conversation owned by openId with the members in openIds; toString emits JSON.
 */
public class CreateConversationRequest extends ServiceRequest {

    private Long openId;

    public void setOpenId(Long openId) {
        this.openId = openId;
    }

    public Long getOpenId() {
        return openId;
    }

    private Integer type;

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return type;
    }

    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    private String icon;

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Written as a JSON array; nothing here removes duplicates or checks whether openId is also in
     * the list.
     */
    private List<Long> openIds;

    public void setOpenIds(List<Long> openIds) {
        this.openIds = openIds;
    }

    public List<Long> getOpenIds() {
        return openIds;
    }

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
