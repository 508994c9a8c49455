/*
 * Request bean that carries only an ArrayList of conversationIds, rendered as JSON by toString.
 */
package com.alibaba.wukong.im.model.conversation;

import com.alibaba.fastjson.JSON;
import com.alibaba.wukong.core.base.ServiceRequest;

import java.util.ArrayList;

public class QueryConversationProfileRequest extends ServiceRequest {

    private ArrayList<String> conversationIds;

    public void setConversationIds(ArrayList<String> conversationIds) {
        this.conversationIds = conversationIds;
    }

    public ArrayList<String> getConversationIds() {
        return conversationIds;
    }

    @Override
    public String toString() {
        // The conversationIds list becomes a JSON array. A null list is omitted under fastjson
        // defaults.
        return JSON.toJSONString(this);
    }
}
