/*
 * Holds a concrete ArrayList of openIds with the same shape as the add-member response, stored and
 * returned by reference.
 */
package com.alibaba.wukong.im.model.conversation;

import java.util.ArrayList;

public class RemoveConversationMemberResponse {
    private ArrayList<Long> openIds;

    public ArrayList<Long> getOpenIds(){
        return openIds;
    }

    public void setOpenIds(ArrayList<Long> openIds){
        this.openIds = openIds;
    }
}
