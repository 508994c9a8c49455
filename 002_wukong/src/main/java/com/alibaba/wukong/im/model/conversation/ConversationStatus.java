/*
 * Two visibility constants with the int codes 0 and 1. getValue returns the code, which stays
 * fixed even if the constants are reordered.
 */
package com.alibaba.wukong.im.model.conversation;

public enum  ConversationStatus   {
    Hidden(0),     //隐藏
    Visible(1);    //可见

    private final int value;

    private ConversationStatus(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
