/*
 * Holds one exported space member, its id, type string and integer role code, and writes or reads
 * it as a Member element with id, type and collaborationRoleType attributes.
 */
package com.dornemex.abi.collaboration.model;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

/**
 * 空间的导出成员项信息
 */
public class ExportSpaceMemberModel {

    //成员ID
    private String memberId;

    //成员的类型
    private String memberType;

    //成员在空间内的角色 0:成员 1:管理员 2:创建者
    private int collaborationRoleType;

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

    public IXmlElement toXml(){
        IXmlElement memberNode = XmlUtil.createNode("Member");
        memberNode.setAttribute("id",this.memberId);
        memberNode.setAttribute("type",this.memberType);
        // The role code is written as decimal text; for example, 2 becomes "2".
        memberNode.setAttribute("collaborationRoleType", Integer.toString(this.collaborationRoleType));
        return memberNode;
    }

    public void fromXml(IXmlElement memberNode){
        this.memberId = memberNode.getAttribute("id");
        this.memberType = memberNode.getAttribute("type");
        // Integer.parseInt throws NumberFormatException if the attribute value is null or is not a
        // decimal integer, so a malformed Member element aborts the whole read.
        this.collaborationRoleType = Integer.parseInt(memberNode.getAttribute("collaborationRoleType"));
    }
}
