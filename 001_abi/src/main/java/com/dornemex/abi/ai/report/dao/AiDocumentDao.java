/*
 * Reads and writes two tables through the injected IDBExecutor. T_ABI_DOCUMENT rows are looked up,
 * updated and deleted by FRESOURCEID, and T_ABI_RESOURCE folder rows are keyed by FID. Each method
 * runs one statement from SQLConstant with positional parameters. The query methods either map the
 * first result row or report whether any row exists. No method runs more than one statement, so
 * any pairing of folder and document rows is left to callers.
 */
package com.dornemex.abi.ai.report.dao;

import com.dornemex.abi.ai.report.po.AiDocumentPO;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class AiDocumentDao {

    private IDBExecutor dbExecutor;

    public AiDocumentDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 插入一条AI文档记录
     *
     * @param document AI文档实体
     * @return 生成的文档ID
     */

    public String insert(AiDocumentPO document) throws SQLException, AbstractIntegratedException {
        // 生成UUID
        String id = dbExecutor.genUUID();
        // The generated id goes into FID and is returned, but the other methods here look document
        // rows up by resource id, not by this value.
        document.setId(id); // 设置生成的ID到实体
        dbExecutor.execute(SQLConstant.INSERT_AI_DOCUMENT, new Object[]{
                id,
                document.getResourceId(),
                document.getSourceId(),
                document.getSourceType(),
                document.getFileName()});
        return id;
    }

    /**
     * The argument is matched against FRESOURCEID, so pass the resource id, not the FID returned
     * by insert.
     */
    public void deleteById(String id) throws SQLException, AbstractIntegratedException {
        dbExecutor.execute(SQLConstant.DELETE_AI_DOCUMENT_BY_ID, new Object[]{id});
    }

    public void update(AiDocumentPO document) throws SQLException, AbstractIntegratedException {
        // Parameter order mirrors UPDATE_AI_DOCUMENT: the three SET values come first, then the
        // resource id for the WHERE clause. FID and the resource id themselves are not changed.
        dbExecutor.execute(SQLConstant.UPDATE_AI_DOCUMENT, new Object[]{
                document.getSourceId(),
                document.getSourceType(),
                document.getFileName(),
                document.getResourceId()});
    }

    /**
     * Looks the row up by resource id. The handler maps only the first row, so any further rows
     * with the same resource id are ignored, and finding no row yields null.
     */
    public AiDocumentPO queryById(String id) throws SQLException, AbstractIntegratedException {
        AiDocumentPO aiDocument = dbExecutor.query(SQLConstant.QUERY_AI_DOCUMENT_BY_ID,
                new Object[]{id},
                new ResultHandler<AiDocumentPO>() {
                    @Override
                    public AiDocumentPO handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            AiDocumentPO doc = new AiDocumentPO();
                            doc.setId(rs.getString("FID"));
                            doc.setResourceId(rs.getString("FRESOURCEID"));
                            doc.setSourceId(rs.getString("FSOURCEID"));
                            doc.setSourceType(rs.getString("FSOURCETYPE"));
                            doc.setFileName(rs.getString("FFILENAME"));
                            return doc;
                        }
                        return null;
                    }
                });
        return aiDocument;
    }

    /**
     * 插入AI文件夹资源记录
     */
    public void insertAbiResource(String id, String subjectId, String fileName, String userId)
            throws SQLException, AbstractIntegratedException {
        // One timestamp serves as both create and modified time, and the user is recorded as both
        // creator and modifier.
        Date now = new Date();
        // FTYPE is always the literal "5" for rows inserted here.
        dbExecutor.execute(SQLConstant.INSERT_ABI_RESOURCE, new Object[]{
                id,
                "5",
                fileName,
                subjectId,
                userId,
                now,
                userId,
                now});
    }

    /**
     * 删除AI文件夹资源记录
     */
    public void deleteAbiResource(String id) throws SQLException, AbstractIntegratedException {
        dbExecutor.execute(SQLConstant.DELETE_ABI_RESOURCE_BY_ID, new Object[]{id});
    }

    /**
     * 更新AI文件夹名称
     */
    public void updateAbiResourceName(String id, String name) throws SQLException, AbstractIntegratedException {
        // The rename refreshes the modified time but leaves FMODIFIERID as it was.
        dbExecutor.execute(SQLConstant.UPDATE_ABI_RESOURCE_NAME_BY_ID, new Object[]{name, new Date(), id});
    }

    /**
     * 根据directoryId查询AI文件夹名称
     */
    public String queryResourceName(String directoryId) throws SQLException, AbstractIntegratedException {
        // Returns null when no folder has this id, which looks the same as a stored null name
        // unless existsAbiResource is checked.
        return dbExecutor.query(SQLConstant.QUERY_ABI_RESOURCE_NAME_BY_DIR_ID,
                new Object[]{directoryId}, new ResultHandler<String>() {
                    @Override
                    public String handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return rs.getString("FNAME");
                        }
                        return null;
                    }
                });
    }

    /**
     * 查询AI文件夹是否存在
     */
    public boolean existsAbiResource(String directoryId) throws SQLException, AbstractIntegratedException {
        return dbExecutor.query(SQLConstant.QUERY_ABI_RESOURCE_EXISTS_BY_ID,
                new Object[]{directoryId}, new ResultHandler<Boolean>() {
                    @Override
                    public Boolean handle(ResultSet rs) throws SQLException {
                        // Returns true as soon as one row is found; the selected value is never
                        // read.
                        return rs.next();
                    }
                });
    }

    /**
     * 查询AI文件夹所属的主题ID
     */
    public String queryResourceSubjectId(String directoryId) throws SQLException, AbstractIntegratedException {
        // Returns null for an unknown folder id.
        return dbExecutor.query(SQLConstant.QUERY_ABI_RESOURCE_SUBJECT_ID_BY_DIR_ID,
                new Object[]{directoryId}, new ResultHandler<String>() {
                    @Override
                    public String handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return rs.getString("FSUBJECTID");
                        }
                        return null;
                    }
                });
    }
}
