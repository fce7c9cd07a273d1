/*
 * Manages the grant records that tie a data source to users and roles, working through a
 * SourcePermDao that is created on first use. savePermsFromVO replaces all of a source's grants.
 * It deletes the existing rows, then builds one SourcePermPO for each non-empty user value (type
 * "0") and each non-empty role value (type "1"), and saves them all with a single batch call. The
 * two exists checks return false for a null or empty id. findBySourceId and deleteBySourceId
 * instead reject such an id with SourceManageParamErrorException. Every DAO call runs on the
 * dbExecutor passed to the constructor.
 */
package com.dornemex.abi.datasource.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.datasource.dao.SourcePermDao;
import com.dornemex.abi.datasource.exception.SourceManageParamErrorException;
import com.dornemex.abi.datasource.exception.SourcePermSaveErrorException;
import com.dornemex.abi.datasource.model.po.SourcePermPO;
import com.dornemex.abi.datasource.model.vo.SourceManageVO;
import com.dornemex.abi.datasource.model.vo.SourcePermVO;
import com.dornemex.abi.dbmanage.model.ValueTextPair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SourcePermDomain {
    private UserContext userContext;
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    private SourcePermDao sourcePermDao;

    public SourcePermDomain(IDBExecutor dbExecutor, UserContext userContext, ITransactionManagement tx) {
        this.userContext = userContext;
        this.tx = tx;
        this.dbExecutor = dbExecutor;
    }

    /**
     * Builds the DAO on the first call and returns the same instance on every later call on this
     * object.
     */
    private SourcePermDao getSourcePermDao() {
        if(sourcePermDao == null) {
            sourcePermDao = new SourcePermDao(dbExecutor);
        }
        return sourcePermDao;
    }

    /**
     * The old rows are deleted before any new row is built. Because of this order, a VO with no
     * users and no roles leaves the source with no grants at all.
     */
    public void savePermsFromVO(String sourceId, SourceManageVO vo) throws Exception {
        if(sourceId == null || sourceId.isEmpty()) {
            throw new SourceManageParamErrorException("数据源ID不能为空");
        }
        try {
            //删除原有授权信息
            getSourcePermDao().deleteBySourceId(sourceId);
            //保存授权信息
            String currentUserId = userContext != null ? userContext.getUserId() : null;
            // Every row in one save shares this timestamp and the creator id read above. The
            // creator id is null when no user context was given.
            Date now = new Date();
            List<SourcePermPO> poList = new ArrayList<>();

            // A null vo throws a NullPointerException here, and the generic catch below wraps it.
            List<ValueTextPair> users = vo.getUsers();
            if(users != null) {
                for(ValueTextPair user : users) {
                    // Null or empty values are skipped, not stored. For example, users [a, "", b]
                    // produce two rows.
                    if(user.getValue() == null || user.getValue().isEmpty()) continue;
                    // Type "0" marks a user grant, and viewId holds the user id.
                    poList.add(buildPermPO(sourceId, "0", user.getValue(), currentUserId, now));
                }
            }
            List<ValueTextPair> roles = vo.getRoles();
            if(roles != null) {
                for(ValueTextPair role : roles) {
                    if(role.getValue() == null || role.getValue().isEmpty()) continue;
                    // Type "1" marks a role grant, and viewId holds the role id.
                    poList.add(buildPermPO(sourceId, "1", role.getValue(), currentUserId, now));
                }
            }

            // Called once with every collected row, even when the list is empty.
            getSourcePermDao().saveBatch(poList);
        } catch (SourceManageParamErrorException e) {
            // Rethrown unchanged so the parameter error keeps its own code and is not wrapped by
            // the catch below.
            throw e;
        }catch (Exception e) {
            // Any other failure, such as a DAO error or a null vo, is wrapped with code
            // SOURCE_PERM_SAVE_ERROR, and the original exception is kept as the cause.
            throw new SourcePermSaveErrorException("保存数据源授权信息失败", e);
        }
    }

    /**
     * Each row gets a fresh id from dbExecutor for the T_ABI_SOURCE_PERM_INFO table. The caller
     * decides what type means and which id goes in viewId.
     */
    private SourcePermPO buildPermPO(String sourceId, String type, String viewId, String creatorId, Date createTime) throws Exception {
        SourcePermPO po = new SourcePermPO();
        po.setId(dbExecutor.genStringId("T_ABI_SOURCE_PERM_INFO"));
        po.setSourceId(sourceId);
        po.setType(type);
        po.setViewId(viewId);
        po.setCreatorId(creatorId);
        po.setCreateTime(createTime);
        return po;
    }

    /**
     * Returns false for a null or empty id without querying the DAO.
     */
    public boolean existsAnyPerm(String sourceId) throws Exception {
        if(sourceId == null || sourceId.isEmpty()) {
            return false;
        }
        return getSourcePermDao().existsAnyPerm(sourceId);
    }

    /**
     * Both sourceId and userId must be non-empty, or the result is false without a query. roleIds
     * is passed to the DAO without any check.
     */
    public boolean existsForUser(String sourceId, String userId, List<String> roleIds) throws Exception {
        if(sourceId == null || sourceId.isEmpty()) {
            return false;
        }
        if(userId == null || userId.isEmpty()) {
            return false;
        }
        return getSourcePermDao().existsForUser(sourceId, userId, roleIds);
    }

    /**
     * Unlike the exists checks, an empty id is an error here. Each PO is converted with toVO, and
     * the list keeps the DAO's order.
     */
    public List<SourcePermVO> findBySourceId(String sourceId) throws Exception {
        if(sourceId == null || sourceId.isEmpty()) {
            throw new SourceManageParamErrorException("数据源ID不能为空");
        }

        List<SourcePermPO> poList = getSourcePermDao().findBySourceId(sourceId);
        List<SourcePermVO> voList = new ArrayList<>(poList.size());
        for(SourcePermPO po : poList) {
            voList.add(po.toVO());
        }
        return voList;
    }

    /**
     * Removes every grant of the source. A null or empty id is rejected before the DAO is called.
     */
    public void deleteBySourceId(String sourceId) throws Exception {
        if(sourceId == null || sourceId.isEmpty()) {
            throw new SourceManageParamErrorException("数据源ID不能为空");
        }
        getSourcePermDao().deleteBySourceId(sourceId);
    }
}
