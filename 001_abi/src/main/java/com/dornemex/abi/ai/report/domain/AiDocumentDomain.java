/*
 * Groups operations on the document main table and on the ABI resource table behind one object.
 * Each call delegates to one of two lazily built DAOs that share the injected IDBExecutor.
 * Deleting a document removes its resource entries before the main record. registerAbiResource
 * stamps the current user id from UserContext. No method here opens or ends a transaction, so
 * callers such as AiDocService wrap multi-step work in beginRequired and end themselves.
 */
package com.dornemex.abi.ai.report.domain;

import com.dornemex.abi.ai.report.dao.AiDocResourceDao;
import com.dornemex.abi.ai.report.dao.AiDocumentDao;
import com.dornemex.abi.ai.report.po.AiDocumentPO;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;

import java.sql.SQLException;

/**
 * AI文档主表领域层
 * 处理文档主表的相关业务逻辑
 */
public class AiDocumentDomain {

    private final UserContext userContext;
    private final IDBExecutor dbExecutor;
    private final ITransactionManagement tx;

    private AiDocumentDao aiDocumentDao;
    private AiDocResourceDao aiDocResourceDao;

    public AiDocumentDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }

    /**
     * Each DAO is built from dbExecutor on first use and reused for later calls on this instance.
     */
    private AiDocumentDao getAiDocumentDao() {
        if (aiDocumentDao == null) {
            aiDocumentDao = new AiDocumentDao(dbExecutor);
        }
        return aiDocumentDao;
    }

    private AiDocResourceDao getAiDocResourceDao() {
        if (aiDocResourceDao == null) {
            aiDocResourceDao = new AiDocResourceDao(dbExecutor);
        }
        return aiDocResourceDao;
    }

    /**
     * 创建文档主表记录
     * @param document 文档主表PO
     * @return 文档ID
     */
    public String createDocument(AiDocumentPO document) throws SQLException, AbstractIntegratedException {
        // Returns the id produced by the DAO insert. AiDocService passes a PO whose resource id
        // was already set from the ABI resource row it created.
        return getAiDocumentDao().insert(document);
    }

    /**
     * 保存文档主表记录
     * @param document 文档主表PO
     */
    public void saveDocument(AiDocumentPO document) throws SQLException, AbstractIntegratedException {
        // Writes the whole PO back through update. AiDocService loads the record with
        // queryDocument first, so fields it does not change keep their stored values.
        getAiDocumentDao().update(document);
    }

    /**
     * 根据文档ID查询文档主表记录
     * @param documentId 文档ID
     * @return 文档主表PO
     */
    public AiDocumentPO queryDocument(String documentId) throws SQLException, AbstractIntegratedException {
        // May return null. AiDocService treats null as "no document record yet" and branches on
        // it.
        return getAiDocumentDao().queryById(documentId);
    }

    /**
     * 删除文档主表记录
     * @param documentId 文档ID
     */
    public void deleteDocument(String documentId) throws SQLException, AbstractIntegratedException {
        // Resource entries are removed before the main record, so if the second delete fails the
        // document row is left rather than orphaned entries. Neither delete is wrapped in a
        // transaction in this method.
        getAiDocResourceDao().deleteByDocId(documentId);
        getAiDocumentDao().deleteById(documentId);
    }

    /**
     * 注册文档到ABI资源表
     * @param docId 文档ID
     * @param sourceId sourceId（关联ID）
     * @param title 文档标题
     */
    public void registerAbiResource(String docId, String sourceId, String title) throws SQLException, AbstractIntegratedException {
        // The creator is taken from the current UserContext, not from the arguments.
        getAiDocumentDao().insertAbiResource(docId, sourceId, title, userContext.getUserId());
    }

    /**
     * 更新ABI资源表中的文档名称
     * @param docId 文档ID
     * @param title 文档标题
     */
    public void updateAbiResourceName(String docId, String title) throws SQLException, AbstractIntegratedException {
        getAiDocumentDao().updateAbiResourceName(docId, title);
    }

    /**
     * 查询文档标题
     * @param docId 文档ID
     * @return 标题
     */
    public String queryResourceName(String docId) throws SQLException, AbstractIntegratedException {
        return getAiDocumentDao().queryResourceName(docId);
    }

    /**
     * 判断ABI资源是否存在
     * @param docId 文档ID
     * @return 是否存在
     */
    public boolean existsAbiResource(String docId) throws SQLException, AbstractIntegratedException {
        return getAiDocumentDao().existsAbiResource(docId);
    }

    /**
     * 查询资源的sourceId（主题ID）
     * @param docId 文档ID
     * @return sourceId
     */
    public String queryResourceSubjectId(String docId) throws SQLException, AbstractIntegratedException {
        return getAiDocumentDao().queryResourceSubjectId(docId);
    }
}
