/*
 * Holds a list of openIds, typed as the concrete ArrayList rather than List, stored and returned
 * by reference.
 */
package com.alibaba.wukong.im.model.conversation;

import java.util.ArrayList;

public class AddConversationMemberResponse {

    private ArrayList<Long> openIds;

    public ArrayList<Long> getOpenIds() {
        return openIds;
    }

    public void setOpenIds(ArrayList<Long> openIds) {
        this.openIds = openIds;
    }

}
