/*
 * Writes and removes rows of T_ABI_DOC_RESOURCE through the injected IDBExecutor, with a freshly
 * generated id for each inserted row.
 */
package com.dornemex.abi.ai.report.dao;

import com.dornemex.abi.ai.report.po.AiDocResourcePO;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;

import java.sql.SQLException;
import java.util.Date;

/**
 * AI文档资源DAO
 */
public class AiDocResourceDao {

    private IDBExecutor dbExecutor;

    public AiDocResourceDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 插入文档资源记录，自动生成UUID
     *
     * @param resource 文档资源实体
     * @return 生成的资源ID
     */
    public String insert(AiDocResourcePO resource) throws SQLException, AbstractIntegratedException {
        String id = dbExecutor.genUUID();
        // The id is written into the caller's object before the insert runs, so it stays set even
        // if the statement throws.
        resource.setId(id);
        // Values follow the column order of INSERT_AI_DOC_RESOURCE, and a null create date falls
        // back to the current time.
        dbExecutor.execute(SQLConstant.INSERT_AI_DOC_RESOURCE, new Object[]{
                id,
                resource.getDocId(),
                resource.getType(),
                resource.getFileName(),
                resource.getCreatorId(),
                resource.getCreateDate() != null ? resource.getCreateDate() : new Date()});
        return id;
    }

    /**
     * Removes every row whose FDOCID matches, in one statement.
     */
    public void deleteByDocId(String docId) throws SQLException, AbstractIntegratedException {
        dbExecutor.execute(SQLConstant.DELETE_AI_DOC_RESOURCE_BY_DOC_ID, new Object[]{docId});
    }
}
