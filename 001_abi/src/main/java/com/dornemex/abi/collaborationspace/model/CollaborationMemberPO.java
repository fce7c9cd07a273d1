/*
 * Persistent form of a space member that keeps the member type and role as their stored string
 * values. toVO turns it into a CollaborationMemberVO and parses those strings back into MemberType
 * and CollaborationRoleType.
 */
package com.dornemex.abi.collaborationspace.model;

/**
 * 协作空间成员（T_ABI_COLLABORATION_MEMBER 一行），memberType 为 MemberType 的值，collaborationRoleType 为 CollaborationRoleType 的值
 */
public class CollaborationMemberPO {

    private String id;
    private String spaceId;
    private String memberId;
    private String memberType;
    private String collaborationRoleType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getMemberId() {
        return memberId;
    }

    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }

    public String getCollaborationRoleType() {
        return collaborationRoleType;
    }

    public void setCollaborationRoleType(String collaborationRoleType) {
        this.collaborationRoleType = collaborationRoleType;
    }

    public CollaborationMemberVO toVO() {
        CollaborationMemberVO vo = new CollaborationMemberVO();
        vo.setId(id);
        vo.setSpaceId(spaceId);
        vo.setMemberId(memberId);
        // Null strings stay null instead of being parsed, and a non-null string goes through
        // convertFromValue. Fields the VO has beyond these, such as name, account and color, stay
        // at their defaults, and exists stays true.
        vo.setMemberType(memberType == null ? null : MemberType.convertFromValue(memberType));
        vo.setCollaborationRoleType(collaborationRoleType == null ? null
                : CollaborationRoleType.convertFromValue(collaborationRoleType));
        return vo;
    }
}
