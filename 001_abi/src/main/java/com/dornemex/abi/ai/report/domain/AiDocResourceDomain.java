/*
 * Records resource entries attached to a document: insertResource stamps the current user and time
 * on the PO, then hands the insert to a lazily built AiDocResourceDao. deleteByDocId removes every
 * entry for one document. Transactions are opened by the caller, as AiDocService does around
 * uploads.
 */
package com.dornemex.abi.ai.report.domain;

import com.dornemex.abi.ai.report.dao.AiDocResourceDao;
import com.dornemex.abi.ai.report.po.AiDocResourcePO;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;

import java.sql.SQLException;
import java.util.Date;

/**
 * AI文档资源领域层
 * 处理文档资源（图片、文件等）的相关业务逻辑
 */
public class AiDocResourceDomain {

    private final UserContext userContext;
    private final IDBExecutor dbExecutor;
    private final ITransactionManagement tx;

    private AiDocResourceDao aiDocResourceDao;

    public AiDocResourceDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    /**
     * Builds the DAO on the first call, bound to dbExecutor, and returns that same instance on
     * later calls.
     */
    private AiDocResourceDao getAiDocResourceDao() {
        if (aiDocResourceDao == null) {
            aiDocResourceDao = new AiDocResourceDao(dbExecutor);
        }
        return aiDocResourceDao;
    }

    /**
     * 插入文档资源记录
     * @param resource 文档资源PO
     * @return 资源ID
     */
    public String insertResource(AiDocResourcePO resource) throws SQLException, AbstractIntegratedException {
        // 设置默认值
        resource.setCreatorId(userContext.getUserId());
        // The creator id and create date are always overwritten here, so any values the caller put
        // on the PO are replaced. The returned id is whatever the DAO insert produces.
        resource.setCreateDate(new Date());
        return getAiDocResourceDao().insert(resource);
    }

    /**
     * 根据文档ID删除所有资源记录
     * @param docId 文档ID
     */
    public void deleteByDocId(String docId) throws SQLException, AbstractIntegratedException {
        getAiDocResourceDao().deleteByDocId(docId);
    }
}
