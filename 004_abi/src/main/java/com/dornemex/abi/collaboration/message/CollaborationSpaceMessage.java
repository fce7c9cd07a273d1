/*
 * Message detail that adds a space's id, name, creator, creator name and previous and current role
 * types to the base message detail fields. CollaborationSpaceMessageDomain uses it both as the
 * object it returns and as the type that stored message content JSON is decoded into.
 */
package com.dornemex.abi.collaboration.message;

import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;

/**
 * 协作空间消息详情
 *
 */
public class CollaborationSpaceMessage extends AbstractMessageDetailVO
{
    /**
     * The four string fields stay null unless set. CollaborationSpaceMessageDomain copies them,
     * together with both role types, from the decoded message content. The role types are -1 until
     * a value is set.
     */
    private String spaceId;
    private String spaceName;
    private String spaceCreator;
    private String spaceCreatorName;
    /**
     * 用户原角色类型，默认-1
     */
    private int prevRoleType = -1;

    /**
     * 用户现角色类型，默认-1
     */
    private int curRoleType = -1;

    public String getSpaceId()
    {
        return spaceId;
    }

    public void setSpaceId(String spaceId)
    {
        this.spaceId = spaceId;
    }

    public String getSpaceName()
    {
        return spaceName;
    }

    public void setSpaceName(String spaceName)
    {
        this.spaceName = spaceName;
    }

    public String getSpaceCreator()
    {
        return spaceCreator;
    }

    public void setSpaceCreator(String spaceCreator)
    {
        this.spaceCreator = spaceCreator;
    }

    public String getSpaceCreatorName()
    {
        return spaceCreatorName;
    }

    public void setSpaceCreatorName(String spaceCreatorName)
    {
        this.spaceCreatorName = spaceCreatorName;
    }

    public int getPrevRoleType()
    {
        return prevRoleType;
    }

    public void setPrevRoleType(int prevRoleType)
    {
        this.prevRoleType = prevRoleType;
    }

    public int getCurRoleType()
    {
        return curRoleType;
    }

    public void setCurRoleType(int curRoleType)
    {
        this.curRoleType = curRoleType;
    }
}
