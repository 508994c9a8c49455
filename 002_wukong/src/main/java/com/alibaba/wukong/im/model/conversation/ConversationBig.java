/*
 * Two constants that carry the int codes 0 and 1 through getValue. The enum has no method that
 * turns an int back into a constant.
 */
package com.alibaba.wukong.im.model.conversation;

public enum ConversationBig {

    NonBig(0),  //非大群
    Big(1); //大群

    private final int value;

    private ConversationBig(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
