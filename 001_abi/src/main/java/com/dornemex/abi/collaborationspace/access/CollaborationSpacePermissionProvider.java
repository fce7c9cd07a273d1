/*
 * Answers space-access questions from collaboration membership. verifySpace checks that a space
 * exists and that the current user holds a role in it. roles expands the user's highest role into
 * that role plus every role declared before it. register() installs this provider with the id
 * converters, and each lookup builds a new dao from the registered DB strategy.
 */
package com.dornemex.abi.collaborationspace.access;

import com.dornemex.abi.collaboration.access.ISpaceIdConverter;
import com.dornemex.abi.collaboration.access.ISpacePermissionProvider;
import com.dornemex.abi.collaboration.access.SpaceAccessStrategy;
import com.dornemex.abi.collaboration.access.SpaceResourceEnum;
import com.dornemex.abi.collaborationspace.dao.CollaborationSpaceDao;
import com.dornemex.abi.collaborationspace.model.CollaborationRoleType;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.strategy.ICustomDBStrategy;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 协同空间权限提供者：按协同空间成员表判断空间权限与角色
 */
public class CollaborationSpacePermissionProvider implements ISpacePermissionProvider {

    /**
     * 注册空间权限提供者，及主题、资源、资源目录、主题分组到空间ID的转换
     */
    public static void register() {
        // Each converter's SQL takes the resource id as its one parameter and selects FSPACEID.
        // Resources and resource directories reach their space through their subject, and themes
        // through their theme group, while space ids pass through unchanged.
        SpaceAccessStrategy.INSTANCE.setSpacePermissionProvider(new CollaborationSpacePermissionProvider())
                .addIdConverter(SpaceResourceEnum.SPACE, new ISpaceIdConverter.NoOpSpaceIdConverter())
                .addIdConverter(SpaceResourceEnum.SUBJECT, new SpaceIdConverter(SpaceResourceEnum.SUBJECT,
                        "SELECT FSPACEID FROM T_ABI_SUBJECT WHERE FID = ?"))
                .addIdConverter(SpaceResourceEnum.RESOURCE, new SpaceIdConverter(SpaceResourceEnum.RESOURCE,
                        "SELECT S.FSPACEID FROM T_ABI_RESOURCE R INNER JOIN T_ABI_SUBJECT S ON R.FSUBJECTID = S.FID WHERE R.FID = ?"))
                .addIdConverter(SpaceResourceEnum.RESOURCE_DIRECTORY, new SpaceIdConverter(SpaceResourceEnum.RESOURCE_DIRECTORY,
                        "SELECT S.FSPACEID FROM T_ABI_RESOURCE_DIRECTORY D INNER JOIN T_ABI_SUBJECT S ON D.FSUBJECTID = S.FID WHERE D.FID = ?"))
                .addIdConverter(SpaceResourceEnum.THEME_GROUP, new SpaceIdConverter(SpaceResourceEnum.THEME_GROUP,
                        "SELECT FSPACEID FROM T_ABI_THEME_GROUP WHERE FID = ?"))
                .addIdConverter(SpaceResourceEnum.THEME, new SpaceIdConverter(SpaceResourceEnum.THEME,
                        "SELECT TG.FSPACEID FROM T_ABI_THEME T INNER JOIN T_ABI_THEME_GROUP TG ON T.FTHEMEGROUPID = TG.FID WHERE T.FID = ?"));
    }

    /**
     * The DB executor is fetched from the registered strategy on every call, not held.
     */
    private CollaborationSpaceDao getDao() {
        IDBExecutor dbExecutor = CustomStrategyRegistrar.getStrategy(ICustomDBStrategy.class).getDBExecutor();
        return new CollaborationSpaceDao(dbExecutor);
    }

    @Override
    public int verifySpace(String spaceId) throws AbstractIntegratedException, SQLException {
        UserContext userContext = UserContext.getCurrent();
        // 用户自己的空间（空间ID即用户ID）不在协同空间表中
        boolean ownSpace = userContext != null && spaceId != null && spaceId.equals(userContext.getUserId());
        // Returns -2 when the space is neither the user's own nor found in the collaboration space
        // table. A null user context still goes through this lookup.
        if (!ownSpace && getDao().queryCollaborationSpace(spaceId) == null) {
            return -2;
        }
        // Otherwise returns -1 when there is no user context or roles() finds nothing, and 0 when
        // at least one role exists. Because roles() swallows query errors, a failed lookup also
        // gives -1.
        return userContext != null && !roles(userContext.getUserId(), spaceId).isEmpty() ? 0 : -1;
    }

    /**
     * 空间中无权限项，权限集为空
     */
    @Override
    public List<String> permits(String userId, String manSpaceId) {
        return Collections.emptyList();
    }

    /**
     * 用户在空间中的最高角色及其以下角色，如管理员同时是成员；用户自己的空间（空间ID即用户ID）中是创建者
     */
    @Override
    public List<String> roles(String userId, String manSpaceId) {
        List<String> roles = new ArrayList<>(3);
        try {
            // In the user's own space the user is CREATOR without a query. Otherwise the highest
            // role comes from the membership query, which is given the user id and the user's role
            // ids.
            CollaborationRoleType highest = manSpaceId != null && manSpaceId.equals(userId) ? CollaborationRoleType.CREATOR
                    : getDao().queryUserHighestLevelRoleType(userId, IntegratedHelper.getUserRoleIds(userId), manSpaceId);
            if (highest != null) {
                for (CollaborationRoleType roleType : CollaborationRoleType.values()) {
                    // Keeps every role declared at or before highest in CollaborationRoleType, so
                    // declaration order decides the result. With roles declared as A, B, C and
                    // highest B, the list is [A, B], and reordering the enum changes every answer.
                    if (roleType.ordinal() <= highest.ordinal()) {
                        roles.add(roleType.name());
                    }
                }
            }
        } catch (AbstractIntegratedException | SQLException e) {
            // Errors are logged and the list is returned as it stands. That list is always empty
            // at this point, since roles are only added after the query has succeeded.
            LogUtil.error("Failed to query space roles.", e);
        }
        return roles;
    }
}
