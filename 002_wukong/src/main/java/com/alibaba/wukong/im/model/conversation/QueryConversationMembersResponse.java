/*
 * Holds the member openIds as a List, stored and returned by reference with no copying.
 */
package com.alibaba.wukong.im.model.conversation;

import java.util.List;

public class QueryConversationMembersResponse {

    private List<Long> openIds;

    public void setOpenIds(List<Long> openIds) {
        this.openIds = openIds;
    }

    public List<Long> getOpenIds() {
        return openIds;
    }
}
