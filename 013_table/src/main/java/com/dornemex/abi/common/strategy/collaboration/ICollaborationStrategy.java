package com.dornemex.abi.common.strategy.collaboration;

import com.dornemex.abi.common.strategy.ICustomStrategy;

/**
 * 协作空间策略
 */
public interface ICollaborationStrategy extends ICustomStrategy {

    /**
     * @param spaceId 协作空间ID
     * @return 空间创建者的用户ID，空间不存在时为null
     */
    String getSpaceCreator(String spaceId) throws Exception;
}
