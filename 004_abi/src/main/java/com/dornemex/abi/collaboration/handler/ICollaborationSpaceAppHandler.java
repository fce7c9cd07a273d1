package com.dornemex.abi.collaboration.handler;

import com.dornemex.abi.collaboration.model.AppType;
import com.dornemex.abi.common.exception.AbstractIntegratedException;

import java.sql.SQLException;
import java.util.Set;

/**
 * 空间APP功能操作接口，用于添加删除空间APP时的数据处理
 *
 */
public interface ICollaborationSpaceAppHandler
{
    /**
     * 判断协作空间是否有APP许可
     *
     * @param spaceId spaceId 协作空间ID
     * @return 有返回true，无返回false
     */
    boolean hasAppLicense(String spaceId);

    /**
     * 检查协作空间APP是否可用
     *
     * @param spaceId spaceId
     * @return AppLicense
     */
    int checkAppLicense(String spaceId);

    /**
     * 检查协作空间权限
     *
     * @return 已检查返回true
     * @throws AbstractIntegratedException e
     */
    boolean checkPresetSpacePermission() throws AbstractIntegratedException;

    /**
     * 是否存在协作数据
     *
     * @param spaceId 协作空间ID
     * @return true 有， false 无
     * @throws AbstractIntegratedException e
     * @throws SQLException                e
     */
    boolean hasSpaceData(String spaceId) throws AbstractIntegratedException, SQLException;

    /**
     * 删除空间数据回调接口，在删除协作空间数据操作中添加的数据，需在此方法去除对应功能资源数据
     *
     * @param spaceId spaceId
     * @throws AbstractIntegratedException e
     * @throws SQLException                sql异常
     */
    void deleteSpaceData(String spaceId) throws AbstractIntegratedException, SQLException;

    /**
     * 过滤出锁资源正在使用的用户
     *
     * @param spaceId     spaceId
     * @param needLockIds needLockIds
     * @return 过滤出锁资源正在使用的用户
     * @throws AbstractIntegratedException e
     * @throws SQLException                e
     */
    Set<String> filterLockedSpaceDataUser(Set<String> needLockIds, String spaceId) throws AbstractIntegratedException, SQLException;

    /**
     * 释放用户锁资源
     *
     * @param spaceId       spaceId
     * @param lockedUserIds lockedUserIds
     * @throws AbstractIntegratedException e
     * @throws SQLException sql exception
     */
    void releaseSpaceDataLock(Set<String> lockedUserIds, String spaceId) throws AbstractIntegratedException, SQLException;

    /**
     * 获取功能应用类型
     *
     * @return AppType
     */
    AppType getAppType();
}
