/*
 * Copies and deletes AI report documents, whose content lives in a file that a database record
 * from AiDocumentDomain points to. A copy duplicates the file bytes into a new path under the new
 * resource id and inserts a record for that path. Deletion removes the record and then the
 * directory named after the resource id. A resource with no document record is left untouched by
 * both operations.
 */
package com.dornemex.abi.resource.operator;

import com.dornemex.abi.ai.report.domain.AiDocumentDomain;
import com.dornemex.abi.ai.report.po.AiDocumentPO;
import com.dornemex.abi.ai.report.util.AiDocFileUtil;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.resource.model.ResourcePO;

import java.io.IOException;
import java.sql.SQLException;

public class DocReportResourceContentOperator implements ResourceContentOperator {

    @Override
    public void copyContent(ResourcePO sourceResource,
                            ResourcePO newResource,
                            UserContext userContext,
                            IDBExecutor dbExecutor,
                            ITransactionManagement tx)
            throws AbstractIntegratedException, SQLException {
        String sourceResourceId = sourceResource.getId();

        AiDocumentDomain docDomain = new AiDocumentDomain(userContext, dbExecutor, tx);
        AiDocumentPO sourceDoc = docDomain.queryDocument(sourceResourceId);
        if (sourceDoc == null) {
            return;
        }

        // 生成新文件ID和新路径
        String newFileId = dbExecutor.genUUID();
        String oldRelativePath = sourceDoc.getFileName();
        String newRelativePath = newResource.getId() + "/" + newFileId + ".json";

        try {
            // 复制文件
            byte[] content = AiDocFileUtil.readFile(oldRelativePath);
            AiDocFileUtil.writeFile(newRelativePath, content);

            // 创建新的文档记录
            AiDocumentPO newDoc = new AiDocumentPO();
            newDoc.setResourceId(newResource.getId());
            newDoc.setSourceId(newResource.getSubjectId());
            // The new record takes the new resource's subject id as its source id and an empty
            // source type; the source document's own source fields are not carried over.
            newDoc.setSourceType("");
            newDoc.setFileName(newRelativePath);

            docDomain.createDocument(newDoc);
        } catch (IOException e) {
            throw new RuntimeException("Copy report file failed: " + oldRelativePath, e);
        }
    }

    @Override
    public void deleteContent(ResourcePO resource,
                              UserContext userContext,
                              IDBExecutor dbExecutor,
                              ITransactionManagement tx)
            throws AbstractIntegratedException, SQLException {
        String resourceId = resource.getId();

        AiDocumentDomain docDomain = new AiDocumentDomain(userContext, dbExecutor, tx);
        AiDocumentPO doc = docDomain.queryDocument(resourceId);
        if (doc == null) {
            return;
        }

        try {
            // 删除数据库记录
            docDomain.deleteDocument(resourceId);

            // 删除文件目录
            AiDocFileUtil.deleteDir(resourceId);
        } catch (Exception e) {
            // A failure in either step, checked or not, is rethrown as an unchecked exception
            // naming the resource id; if the record deletion fails, the directory is not removed.
            throw new RuntimeException("Delete report content failed: " + resourceId, e);
        }
    }
}
