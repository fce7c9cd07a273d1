/*
 * Stores and reads links between Lapp sync groups and publish IDs through an IDBExecutor.
 * insertList generates an ID for each row and sends all inserts as one batch.
 * queryPublishIdsByGroupId returns the publish IDs recorded for a group. deleteAbolishData removes
 * records whose group row no longer exists, so it pairs with the group DAO's removal of groups
 * that lack a message.
 */
package com.dornemex.abi.publish.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.publish.model.PubLappSyncRecordPO;
import com.dornemex.abi.util.CollectionUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PubLappSyncRecordDao {
    private IDBExecutor dbExecutor;

    public PubLappSyncRecordDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 批量保存
     */
    public void insertList(List<PubLappSyncRecordPO> pubLappSyncRecordPOS) throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(pubLappSyncRecordPOS)) {
            return;
        }

        int count = pubLappSyncRecordPOS.size();
        List<Object[]> paramsContentList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            PubLappSyncRecordPO pubLappSyncRecordPO = pubLappSyncRecordPOS.get(i);
            Object[] paramsContents = new Object[3];
            // An ID is requested for this table once per element, before the single batch runs.
            // For example, two POs mean two generation calls and two rows, each with its own FID.
            String fid = dbExecutor.genStringId("T_ABI_PUB_LAPP_SYNC_RECORD");
            // The slots follow INSERT_PUB_LAPP_SYNC_RECORD: FID, then FGROUPID, then FPUBLISHID.
            paramsContents[0] = fid;
            paramsContents[1] = pubLappSyncRecordPO.getGroupId();
            paramsContents[2] = pubLappSyncRecordPO.getPublishId();

            paramsContentList.add(paramsContents);
        }

        dbExecutor.executeBatch(PubLappSyncSqlContant.INSERT_PUB_LAPP_SYNC_RECORD, paramsContentList);
    }

    /**
     * 根据同步组id查询对应的目标发布id
     */
    public List<String> queryPublishIdsByGroupId(String bizId) throws AbstractIntegratedException, SQLException {

        // The table name comes from the constant, and the group ID is bound as a parameter rather
        // than concatenated.
        StringBuilder sql = new StringBuilder("SELECT FPUBLISHID  FROM ");
        sql.append(PubLappSyncSqlContant.T_ABI_PUB_LAPP_SYNC_RECORD);
        sql.append(" WHERE FGROUPID = ? ");

        return dbExecutor.query(sql.toString(), new Object[]{bizId}, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                // Collects FPUBLISHID values in result-set order. No match yields an empty list,
                // and repeated values are kept.
                List<String> resultList = new ArrayList<String>(10);
                while (rs.next()) {
                    resultList.add(rs.getString("FPUBLISHID"));
                }
                return resultList;
            }
        });
    }

    /**
     * Run this after groups are pruned, so that records orphaned by that deletion are removed as
     * well.
     */
    public void deleteAbolishData() throws AbstractIntegratedException, SQLException {
        dbExecutor.execute(PubLappSyncSqlContant.DELETE_RECORD_ABOLISH, new Object[]{});
    }
}
