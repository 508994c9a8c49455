/*
 * Maps two constants to the int codes 0 and 1, read back through getValue. The enum has no method
 * that turns an int back into a constant.
 */
package com.alibaba.wukong.im.model.conversation;

public enum AddMemberAuth  {
    MemberAdd(0), //成员允许添加
    OwnerAdd(1);    //群主允许添加

    private final int value;

    private AddMemberAuth(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
