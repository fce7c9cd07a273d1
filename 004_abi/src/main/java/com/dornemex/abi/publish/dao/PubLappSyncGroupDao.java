/*
 * Writes and prunes Lapp sync groups through an IDBExecutor. insertList batches one row per group
 * with its group ID and message ID. deleteAbolishData removes groups that have no matching message
 * row of business type '5'.
 */
package com.dornemex.abi.publish.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.model.PubLappSyncGroupPO;
import com.dornemex.abi.util.CollectionUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PubLappSyncGroupDao {
    private IDBExecutor dbExecutor;

    public PubLappSyncGroupDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 批量保存
     */
    public void insertList(List<PubLappSyncGroupPO> pubLappSyncGroupPOS) throws AbstractIntegratedException, SQLException {
        // Empty input returns before any batch is built or sent.
        if (CollectionUtils.isEmpty(pubLappSyncGroupPOS)) {
            return;
        }

        int count = pubLappSyncGroupPOS.size();
        List<Object[]> paramsContentList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            PubLappSyncGroupPO pubLappSyncRecordPO = pubLappSyncGroupPOS.get(i);
            // The parameter order must match INSERT_PUB_LAPP_SYNC_GROUP: FID takes the group ID
            // and FMESSAGEID the message ID. Group IDs therefore come from the caller and are not
            // generated here.
            Object[] paramsContents = new Object[2];
            paramsContents[0] = pubLappSyncRecordPO.getGroupId();
            paramsContents[1] = pubLappSyncRecordPO.getMessageId();

            paramsContentList.add(paramsContents);
        }

        dbExecutor.executeBatch(PubLappSyncSqlContant.INSERT_PUB_LAPP_SYNC_GROUP, paramsContentList);
    }


    /**
     * Deleting groups can leave records whose group is gone.
     * PubLappSyncRecordDao.deleteAbolishData removes those, so it belongs after this call.
     */
    public void deleteAbolishData() throws AbstractIntegratedException, SQLException {
        dbExecutor.execute(PubLappSyncSqlContant.DELETE_GROUP_ABOLISH, new Object[]{});
    }

}
