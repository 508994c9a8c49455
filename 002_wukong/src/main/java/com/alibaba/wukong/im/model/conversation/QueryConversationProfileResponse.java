/*
 * Holds a list of ConversationProfile entries. The setter and getter share the property name
 * conversationProfiles, and the list is kept by reference.
 */
package com.alibaba.wukong.im.model.conversation;

import java.util.List;

public class QueryConversationProfileResponse {

    private List<ConversationProfile> conversationProfiles;

    public void setConversationProfiles(List<ConversationProfile> conversationProfiles) {
        this.conversationProfiles = conversationProfiles;
    }

    public List<ConversationProfile> getConversationProfiles(){
        return conversationProfiles;
    }
}
