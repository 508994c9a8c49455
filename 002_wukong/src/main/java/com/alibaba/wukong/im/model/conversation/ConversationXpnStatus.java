/*
 * Two receive/reject constants with fixed int codes 0 and 1, read through getValue rather than
 * through ordinal().
 */
package com.alibaba.wukong.im.model.conversation;

public enum  ConversationXpnStatus {
    Receive(0), //接收
    Reject(1);  //不接收

    private final int value;

    private ConversationXpnStatus(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
