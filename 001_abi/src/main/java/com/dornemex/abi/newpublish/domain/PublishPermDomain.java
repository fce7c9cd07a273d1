/*
 * Stores and checks the access and operation permissions attached to publish records. Saving
 * replaces both permission sets of a record by deleting and then batch inserting. The list-based
 * query and delete methods return early on a null or empty id list. hasAccessPermission grants
 * access in this order: the creator, then user or role grants, then the record's collaboration
 * space being among the authorised space ids. isOperationDisabled lets the first operation
 * permission of the given type that has a no-auth value decide. The DAOs and the collaboration
 * space domain are built on first use over the shared executor, context and transaction.
 */
package com.dornemex.abi.newpublish.domain;

import com.dornemex.abi.collaborationspace.domain.CollaborationSpaceDomain;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newpublish.dao.IPublishOperPermDao;
import com.dornemex.abi.newpublish.dao.IPublishPermDao;
import com.dornemex.abi.newpublish.dao.IPublishRecordDao;
import com.dornemex.abi.newpublish.dao.impl.PublishOperPermDaoImpl;
import com.dornemex.abi.newpublish.dao.impl.PublishPermDaoImpl;
import com.dornemex.abi.newpublish.dao.impl.PublishRecordDaoImpl;
import com.dornemex.abi.newpublish.model.OperPermCodeEnum;
import com.dornemex.abi.newpublish.model.PermissionTypeEnum;
import com.dornemex.abi.newpublish.model.PublishOperPermissionPO;
import com.dornemex.abi.newpublish.model.PublishPermissionPO;
import com.dornemex.abi.newpublish.model.PublishRecordVO;
import com.dornemex.abi.util.IntegratedHelper;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 发布权限相关操作 domain
 */
public class PublishPermDomain {

    private final UserContext userContext;
    private final IDBExecutor dbExecutor;
    private final ITransactionManagement tx;
    private IPublishPermDao permDao;
    private IPublishOperPermDao operPermDao;
    private IPublishRecordDao recordDao;
    private CollaborationSpaceDomain collaborationSpaceDomain;

    public PublishPermDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    private IPublishPermDao getPermDao() {
        if (permDao == null) {
            permDao = new PublishPermDaoImpl(dbExecutor);
        }
        return permDao;
    }

    private IPublishOperPermDao getOperPermDao() {
        if (operPermDao == null) {
            operPermDao = new PublishOperPermDaoImpl(dbExecutor);
        }
        return operPermDao;
    }

    private IPublishRecordDao getRecordDao() {
        if (recordDao == null) {
            recordDao = new PublishRecordDaoImpl(dbExecutor);
        }
        return recordDao;
    }

    private CollaborationSpaceDomain getCollaborationSpaceDomain() {
        if (collaborationSpaceDomain == null) {
            // This constructor takes tx, dbExecutor and userContext in that order, which differs
            // from the order in this class's constructor.
            collaborationSpaceDomain = new CollaborationSpaceDomain(tx, dbExecutor, userContext);
        }
        return collaborationSpaceDomain;
    }

    /**
     * 保存访问权限和操作权限
     * @param recordId 发布记录id
     * @param perms 访问权限
     * @param operPerms 操作权限
     */
    public void savePerms(String recordId, List<PublishPermissionPO> perms, List<PublishOperPermissionPO> operPerms)
            throws AbstractIntegratedException, SQLException {
        // 先删除该记录关联的所有权限（确保删除干净）
        deletePermsByRecordId(recordId);

        // 插入访问权限
        if (perms != null && !perms.isEmpty()) {
            // Null or empty lists leave the record with no permissions of that kind after the
            // delete. Nothing here begins a transaction, so the delete and the inserts commit
            // together only if the caller wraps them in one.
            getPermDao().insertBatch(perms);
        }

        // 插入操作权限
        if (operPerms != null && !operPerms.isEmpty()) {
            getOperPermDao().insertBatch(operPerms);
        }
    }

    /**
     * 删除指定记录的所有权限
     */
    public void deletePermsByRecordId(String recordId) throws AbstractIntegratedException, SQLException {
        // Access rows are removed first, then operation rows. recordId is passed on unchecked.
        getPermDao().deleteByRecordId(recordId);
        getOperPermDao().deleteByRecordId(recordId);
    }

    /**
     * 批量删除指定记录的所有权限
     */
    public void deletePermsByRecordIds(List<String> recordIds) throws AbstractIntegratedException, SQLException {
        // The early return means an empty list causes no DAO calls at all.
        if (recordIds == null || recordIds.isEmpty()) {
            return;
        }
        getPermDao().deleteByRecordIds(recordIds);
        getOperPermDao().deleteByRecordIds(recordIds);
    }

    /**
     * 查询访问权限
     */
    public List<PublishPermissionPO> queryAccessPerms(String recordId) throws AbstractIntegratedException, SQLException {
        return getPermDao().findByRecordId(recordId);
    }

    /**
     * 查询访问权限（批量查询）
     */
    public Map<String, List<PublishPermissionPO>> queryAccessPerms(List<String> recordIds)
            throws AbstractIntegratedException, SQLException {
        if (recordIds == null || recordIds.isEmpty()) {
            // For empty input a new mutable map is returned and the DAO is not called.
            return new HashMap<>();
        }
        return getPermDao().findByRecordIds(recordIds);
    }

    /**
     * 查询操作权限
     */
    public List<PublishOperPermissionPO> queryOperPerms(String recordId) throws AbstractIntegratedException, SQLException {
        return getOperPermDao().findByRecordId(recordId);
    }

    /**
     * 查询操作权限（批量查询）
     */
    public Map<String, List<PublishOperPermissionPO>> queryOperPerms(List<String> recordIds)
            throws AbstractIntegratedException, SQLException {
        if (recordIds == null || recordIds.isEmpty()) {
            return new HashMap<>();
        }
        return getOperPermDao().findByRecordIds(recordIds);
    }

    /**
     * 检查用户是否有访问该发布记录的权限
     *
     * 逻辑：
     * 1. 如果是创建者，可以访问
     * 2. 如果有匹配的访问权限（用户权限或角色权限），可以访问
     * 3. 否则检查发布记录所属协作空间是否在用户授权的协作空间中
     *
     * @param recordId 发布记录id
     * @param userId 用户id
     * @return true-有权限，false-无权限
     */
    public boolean hasAccessPermission(String recordId, String userId)
            throws AbstractIntegratedException, SQLException {
        PublishRecordVO record = getRecordDao().findByRecordId(recordId);
        // An unknown record denies access before any permission lookup runs.
        if (record == null) {
            return false;
        }

        // 1. 如果是创建者，可以访问
        if (userId != null && userId.equals(record.getCreatorId())) {
            return true;
        }

        // 2. 检查访问权限（用户权限或角色权限）
        List<PublishPermissionPO> perms = queryAccessPerms(recordId);
        if (perms != null && !perms.isEmpty()) {
            // Role ids are fetched only when the record has access rows to compare against.
            Set<String> roleIds = IntegratedHelper.getUserRoleIds(userId);
            // 检查是否有匹配的权限
            if (matchAccessPerms(perms, userId, roleIds)) {
                return true;
            }
        }

        // 3. 访问权限为空（或没有匹配到），检查所属协作空间授权
        if (record.getSpaceId() != null) {
            Set<String> spaceIds = getCollaborationSpaceDomain().queryAuthorizedCollaborationSpaceIds();
            return spaceIds.contains(record.getSpaceId());
        }

        return false;
    }

    /**
     * 判断是否有匹配的访问权限
     */
    private boolean matchAccessPerms(List<PublishPermissionPO> perms, String userId, Set<String> roleIds) {
        // 判断是否有匹配的权限
        String userTypeStr = PermissionTypeEnum.USER.getType();
        String roleTypeStr = PermissionTypeEnum.ROLE.getType();
        // Any single matching row is enough, and rows are checked in list order.
        for (int i = 0; i < perms.size(); i++) {
            PublishPermissionPO perm = perms.get(i);
            // 检查用户权限
            if (userTypeStr.equals(perm.getType()) && userId.equals(perm.getViewerId())) {
                return true;
            }
            // 检查角色权限
            if (roleTypeStr.equals(perm.getType()) && roleIds != null && roleIds.contains(perm.getViewerId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * 判断操作是否被禁用
     * @param recordId 发布记录id
     * @param operType 具体操作类型
     * @param operCode 具体操作code
     */
    public boolean isOperationDisabled(String recordId, String operType, OperPermCodeEnum operCode) throws AbstractIntegratedException, SQLException {
        List<PublishOperPermissionPO> operPerms = queryOperPerms(recordId);
        // A record with no operation permissions has every operation enabled.
        if (operPerms == null || operPerms.isEmpty()) {
            return false;
        }
        for (int i = 0; i < operPerms.size(); i++) {
            PublishOperPermissionPO po = operPerms.get(i);
            // Rows of other operation types are skipped.
            if (!operType.equals(po.getType())) {
                continue;
            }
            // The first row of the requested type with a non-null noAuthValue decides the result;
            // any later rows of that type are ignored. The value is interpreted by
            // operCode.isDisabledIn.
            if (po.getNoAuthValue() != null) {
                return operCode.isDisabledIn(po.getNoAuthValue());
            }
        }
        // If no row of this type carries a no-auth value, the operation is treated as enabled.
        return false;
    }

}
