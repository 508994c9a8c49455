/*
 * Holds a List of MemberRoleModel entries under the property memberRoles, set and returned by
 * reference.
 */
package com.alibaba.wukong.im.model.conversation;

import java.util.List;

public class QueryMemberRoleResponse {

    private List<MemberRoleModel> memberRoles;

    public void setMemberRoles(List<MemberRoleModel> memberRoles) {
        this.memberRoles = memberRoles;
    }

    public List<MemberRoleModel> getMemberRoles() {
        return memberRoles;
    }
}
