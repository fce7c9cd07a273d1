package com.dornemex.abi.collaboration.access;

import com.dornemex.abi.common.exception.AbstractIntegratedException;

import java.sql.SQLException;
import java.util.List;

/**
 * 协同空间权限提供者接口
 */
public interface ISpacePermissionProvider {

    /**
     * 空间权限判断
     *
     * @return 0代表通过，否则错误，比如 -1：无空间权限
     */
    int verifySpace(String spaceId) throws AbstractIntegratedException, SQLException;

    /**
     * 查询协同空间权限类型
     */
    List<String> permits(String userId, String manSpaceId);

    /**
     * 查询协同空间角色类型
     *
     * @see com.dornemex.abi.collaboration.model.CollaborationRoleType
     */
    List<String> roles(String userId, String manSpaceId);

}
