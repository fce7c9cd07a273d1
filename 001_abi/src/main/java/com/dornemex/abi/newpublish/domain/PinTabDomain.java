/*
 * Manages the current user's pinned items. Saving replaces the whole list inside one transaction,
 * loading joins the stored rows with publish record names, and deletion removes one reference. No
 * method takes a user id as a parameter; every query and every built row uses the id from the
 * injected UserContext. The DAO is created on first use and then reused by all three operations.
 */
package com.dornemex.abi.newpublish.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.newpublish.dao.IPinTabDao;
import com.dornemex.abi.newpublish.dao.impl.PinTabDaoImpl;
import com.dornemex.abi.newpublish.model.PinTabPO;
import com.dornemex.abi.newpublish.model.PinTabVO;
import com.dornemex.abi.util.CollectionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 收藏相关操作 domain
 */
public class PinTabDomain {

    private final UserContext userContext;
    private final IDBExecutor dbExecutor;
    private final ITransactionManagement tx;
    /**
     * Null until the first call to getPinTabDao, which creates it over the shared dbExecutor.
     */
    private IPinTabDao pinTabDao;
    /**
     * Status given to a loaded item whose refId has no entry in the name lookup.
     */
    private static final String STATUS_DELETED = "deleted";

    public PinTabDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    private IPinTabDao getPinTabDao() {
        if (pinTabDao == null) {
            pinTabDao = new PinTabDaoImpl(dbExecutor);
        }
        return pinTabDao;
    }

    public void savePinTabList(List<PinTabVO> voList) throws Exception {
        // Conversion runs before the transaction begins, so ids, order and timestamps are fixed
        // first. A null or empty input yields an empty list, and the save then only clears the
        // user's pins.
        List<PinTabPO> poList = buildPOList(voList);
        try {
            // The delete and the insert share this transaction. On any exception markRollback is
            // called before end, so a failed insert should not leave the user with the old list
            // deleted.
            tx.beginRequired();
            // 先删除当前用户的全部收藏，再按新顺序写入
            getPinTabDao().deleteByUser(userContext.getUserId());
            // With nothing to insert, only the delete runs and the user is left with no pins.
            if (!poList.isEmpty()) {
                getPinTabDao().batchInsert(poList);
            }
        } catch (Exception e) {
            // The rollback is marked before the exception is rethrown. The finally block calls end
            // on both the success and the failure path.
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    public List<PinTabVO> loadPinTabList() throws AbstractIntegratedException, SQLException {
        String userId = userContext.getUserId();
        List<PinTabPO> poList = getPinTabDao().findByUser(userId);
        // With no rows, an immutable empty list is returned and the name lookup is skipped.
        if (CollectionUtils.isEmpty(poList)) {
            return Collections.emptyList();
        }
        List<String> refIds = new ArrayList<>(poList.size());
        for (PinTabPO po : poList) {
            refIds.add(po.getRefId());
        }
        // 查询发布项名称
        Map<String, String> nameMap = getPinTabDao().findPublishRecordNames(refIds);
        List<PinTabVO> voList = new ArrayList<>(poList.size());
        for (PinTabPO po : poList) {
            PinTabVO vo = new PinTabVO();
            vo.setId(po.getId());
            vo.setRefId(po.getRefId());
            vo.setSourceType(po.getSource());
            vo.setPathType(po.getType());
            vo.setItemOrder(po.getItemOrder());
            // 查到名称则设置名称，否则设置状态为 deleted
            String name = nameMap.get(po.getRefId());
            // Items without a name are not filtered out. They stay in the result with a null name
            // and the deleted status.
            if (name != null) {
                vo.setName(name);
            } else {
                vo.setStatus(STATUS_DELETED);
            }
            voList.add(vo);
        }
        return voList;
    }

    public void deletePinTab(String refId) throws Exception {
        try {
            tx.beginRequired();
            // Only the row matching both the current user and refId is removed, using the same
            // rollback pattern as the save.
            getPinTabDao().deleteByUserAndRef(userContext.getUserId(), refId);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 将前端传入的收藏列表转换为持久化对象，顺序按列表下标
     */
    private List<PinTabPO> buildPOList(List<PinTabVO> voList) {
        if (CollectionUtils.isEmpty(voList)) {
            return Collections.emptyList();
        }
        String userId = userContext.getUserId();
        // One timestamp is shared by every row built in this call.
        Date now = new Date();
        List<PinTabPO> poList = new ArrayList<>(voList.size());
        int order = 0;
        for (PinTabVO vo : voList) {
            PinTabPO po = new PinTabPO();
            // Each save generates fresh UUIDs, so row ids change on every save even when the list
            // is unchanged.
            po.setId(UUID.randomUUID().toString());
            po.setRefId(vo.getRefId());
            po.setSource(vo.getSourceType());
            po.setType(vo.getPathType());
            // The order is the list index starting at 0. For example, three items get 0, 1 and 2,
            // and any itemOrder sent in the VO is ignored.
            po.setItemOrder(order);
            po.setUserId(userId);
            po.setCreateTime(now);
            poList.add(po);
            order++;
        }
        return poList;
    }

}
