package com.alibaba.wukong.im.model.conversation;

/**
 * Role of one member; role holds a MemberRoleType value code.
 */
public class MemberRoleModel {

    private Long openId;

    public void setOpenId(Long openId) {
        this.openId = openId;
    }

    public Long getOpenId() {
        return openId;
    }

    /**
     * Boxed, so a missing role is null and matches no MemberRoleType code.
     */
    private Integer role;

    public void setRole(Integer role) {
        this.role = role;
    }

    public Integer getRole() {
        return role;
    }
}
