/*
 * Stores one collaboration space member in its persisted form, with the member type as a string
 * code and the role as an int. toVO turns both back into enums, and toExportModel copies the raw
 * values for export.
 */
package com.dornemex.abi.collaboration.model;

/**
 * 协作空间成员（T_ABI_COLLABORATION_MEMBER 的一行），memberType 为 MemberType 的值，collaborationRoleType 为 CollaborationRoleType 的值
 */
public class CollaborationMemberPO {

    private String id;
    private String spaceId;
    private String memberId;
    private String memberType;
    /**
     * Defaults to 0 on a new object; toVO decodes it through
     * CollaborationRoleType.convertFromValue.
     */
    private int collaborationRoleType;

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

    public int getCollaborationRoleType() {
        return collaborationRoleType;
    }

    public void setCollaborationRoleType(int collaborationRoleType) {
        this.collaborationRoleType = collaborationRoleType;
    }

    public CollaborationMemberVO toVO() {
        CollaborationMemberVO vo = new CollaborationMemberVO();
        vo.setId(id);
        vo.setSpaceId(spaceId);
        vo.setMemberId(memberId);
        // An unknown or null stored code gives a null MemberType, because fromValue returns null
        // when nothing matches.
        vo.setMemberType(MemberType.fromValue(memberType));
        vo.setCollaborationRoleType(CollaborationRoleType.convertFromValue(collaborationRoleType));
        return vo;
    }

    /**
     * Copies only the member ID, type code and role value. id and spaceId are left out, and no
     * enum conversion takes place.
     */
    public ExportSpaceMemberModel toExportModel() {
        ExportSpaceMemberModel exportModel = new ExportSpaceMemberModel();
        exportModel.setMemberId(memberId);
        exportModel.setMemberType(memberType);
        exportModel.setCollaborationRoleType(collaborationRoleType);
        return exportModel;
    }
}
