/*
 * Holds a collaboration space member for display and editing, adding name, account, color and an
 * existence flag to the persisted fields. When a role is expanded into users, memberSourceList
 * keeps the members each user came from. toPO keeps only the persisted fields and fills a missing
 * role with MEMBER.
 */
package com.dornemex.abi.collaboration.model;

import java.util.List;

/**
 * 协作空间成员；角色成员展开为用户时，memberSourceList 记录其来源
 */
public class CollaborationMemberVO {

    private String id;
    private String spaceId;
    private String memberId;
    private String memberName;
    private String userAccount;
    private MemberType memberType;
    private CollaborationRoleType collaborationRoleType;
    /**
     * Starts as true and stays true unless a caller sets it false. toPO does not store it.
     */
    private boolean exists = true;
    private String color;
    /**
     * Null unless set; holds the role members this user was expanded from.
     */
    private List<CollaborationMemberVO> memberSourceList;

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

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public MemberType getMemberType() {
        return memberType;
    }

    public void setMemberType(MemberType memberType) {
        this.memberType = memberType;
    }

    public CollaborationRoleType getCollaborationRoleType() {
        return collaborationRoleType;
    }

    public void setCollaborationRoleType(CollaborationRoleType collaborationRoleType) {
        this.collaborationRoleType = collaborationRoleType;
    }

    public boolean isExists() {
        return exists;
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public List<CollaborationMemberVO> getMemberSourceList() {
        return memberSourceList;
    }

    public void setMemberSourceList(List<CollaborationMemberVO> memberSourceList) {
        this.memberSourceList = memberSourceList;
    }

    public CollaborationMemberPO toPO() {
        CollaborationMemberPO po = new CollaborationMemberPO();
        po.setId(id);
        po.setSpaceId(spaceId);
        po.setMemberId(memberId);
        // A null type is stored as null rather than given a default, so the row then has no member
        // type code.
        po.setMemberType(memberType == null ? null : memberType.getValue());
        // A missing role falls back to MEMBER's value. Name, account, color, exists and
        // memberSourceList are not carried into the row.
        po.setCollaborationRoleType(collaborationRoleType == null ? CollaborationRoleType.MEMBER.getValue()
                : collaborationRoleType.getValue());
        return po;
    }
}
