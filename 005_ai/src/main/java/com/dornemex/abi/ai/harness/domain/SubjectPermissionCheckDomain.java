/*
 * Decides whether a user may read a subject's data, returning a boolean instead of throwing. It
 * loads the subject through SubjectDaoImpl. Access is granted when SpaceAccessUtil finds the
 * MEMBER role for the user in the subject's space. Otherwise it asks AiDataQueryConfigDomain
 * whether the subject is granted to the user or to one of the user's roles. Each outcome is logged
 * with the user and subject ids.
 */
package com.dornemex.abi.ai.harness.domain;

import com.dornemex.abi.ai.config.domain.AiDataQueryConfigDomain;
import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.subject.dao.newabi.ISubjectDao;
import com.dornemex.abi.subject.dao.newabi.impl.SubjectDaoImpl;
import com.dornemex.abi.subject.model.SubjectPO;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.Set;

/**
 * Subject permission checker.
 *
 * <p>Permission rules:
 * <ol>
 *   <li>If the current user is a member (MEMBER role) of the subject's workspace, access is granted.</li>
 *   <li>If the subject has been directly granted to the current user or one of the user's roles, access is granted.</li>
 *   <li>Otherwise, access is denied.</li>
 * </ol>
 */
public class SubjectPermissionCheckDomain {

    /**
     * Prefix on every log line, so this checker's messages can be found together.
     */
    private static final String LOG_PREFIX = "[SubjectPermissionChecker] ";

    /**
     * 允许访问主题数据的空间角色. Only MEMBER role is allowed.
     */
    private static final String[] NEED_ROLES = {"MEMBER"};

    /**
     * Passed to both the subject DAO and AiDataQueryConfigDomain.
     */
    private final IDBExecutor dbExecutor;

    public SubjectPermissionCheckDomain(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Check whether the given user has permission to access the specified subject.
     *
     * @param userId    current user ID
     * @param subjectId subject ID
     * @return true if the user has access permission; false otherwise
     */
    public boolean hasPermission(String userId, String subjectId) {
        // Empty ids and a missing subject give false, and so does any exception from the lookups,
        // which the catch logs at error level.
        LogUtil.debug(LOG_PREFIX + "开始校验, userId=" + userId + ", subjectId=" + subjectId);
        try {
            if (StringUtils.isEmpty(userId)) {
                LogUtil.warn(LOG_PREFIX + "userId 为空, 拒绝访问, subjectId=" + subjectId);
                return false;
            }
            if (StringUtils.isEmpty(subjectId)) {
                LogUtil.warn(LOG_PREFIX + "subjectId 为空, 拒绝访问, userId=" + userId);
                return false;
            }

            // 1. 查询该主题所属的空间ID
            ISubjectDao subjectDao = new SubjectDaoImpl(dbExecutor);
            // A new DAO is built on every call; a null result means no subject matches the id.
            SubjectPO subjectPO = subjectDao.getById(subjectId);

            if (subjectPO == null) {
                LogUtil.warn(LOG_PREFIX + "主题不存在, subjectId=" + subjectId + ", userId=" + userId);
                return false;
            }

            // A subject with an empty space id skips the space check and goes straight to the
            // direct-grant check.
            String spaceId = subjectPO.getSpaceId();

            // 2. 检查用户是否是该工作空间的成员
            if (!StringUtils.isEmpty(spaceId) && SpaceAccessUtil.hasRole(userId, spaceId, NEED_ROLES)) {
                LogUtil.info(LOG_PREFIX + "校验通过(空间成员), userId=" + userId + ", subjectId=" + subjectId + ", spaceId=" + spaceId);
                return true;
            }

            // 3. 检查是否通过直接授权获得了该主题的数据访问权限
            Set<String> roleIds = IntegratedHelper.getUserRoleIds(userId);
            // Role ids are fetched only when the space check fails, and they are passed along with
            // the user id so that a grant to either one counts.
            AiDataQueryConfigDomain configDomain = AiDataQueryConfigDomain.getInstance(this.dbExecutor);
            boolean authorized = configDomain.isSubjectAuthorizedForUser(subjectId, userId, roleIds);

            if (authorized) {
                LogUtil.info(LOG_PREFIX + "校验通过(直接授权), userId=" + userId + ", subjectId=" + subjectId);
                return true;
            }

            LogUtil.info(LOG_PREFIX + "校验未通过, userId=" + userId + ", subjectId=" + subjectId);
            return false;

        } catch (Exception e) {
            // The exception is swallowed here, so callers see the same false as a plain refusal,
            // and only the error log shows the difference.
            LogUtil.error(LOG_PREFIX + "校验异常, userId=" + userId + ", subjectId=" + subjectId, e);
            return false;
        }
    }
}
