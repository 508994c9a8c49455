/*
 * Pairs each constant with a fixed int code returned by getValue. Reordering the constants would
 * change ordinal() but not getValue().
 */
package com.alibaba.wukong.im.model.conversation;

/**
 * 子群聊标记，1表示含有子群聊，0表示不含
 */
public enum ConversationParent {

    NonParent(0),  //非父群聊
    Parent(1); //含有子群聊

    private final int value;

    private ConversationParent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
