/*
 * Role constants whose codes are 1 and 3, so getValue and ordinal() differ, and no constant has
 * the code 2.
 */
package com.alibaba.wukong.im.model.conversation;

public enum MemberRoleType {

    Owner(1), //群主
    Member(3);    //普通群成员|群普通成员

    private final int value;

    private MemberRoleType(int value) {
        this.value = value;
    }

    public int getValue() { return value; }
}
