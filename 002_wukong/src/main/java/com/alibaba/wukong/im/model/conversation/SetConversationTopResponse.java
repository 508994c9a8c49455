/*
 * Holds a single Long top value, which may be null since it is boxed.
 */
package com.alibaba.wukong.im.model.conversation;

public class SetConversationTopResponse {
    private Long top;

    public void setTop(Long top) {
        this.top = top;
    }

    public Long getTop() {
        return top;
    }
}
