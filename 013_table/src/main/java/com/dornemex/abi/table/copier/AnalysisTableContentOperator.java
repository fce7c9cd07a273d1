/*
 * Copies, deletes and renames the stored content of an analysis table resource. A copy saves the
 * old table's stored bytes under the new id, then recreates its outgoing references, its AI table
 * and field configs, and its calculated fields, all keyed to the new table id. The two public copy
 * entries differ only in whether reference targets are remapped. Deletion removes the same kinds
 * of records, tries to drop a materialized engine table without letting a failure stop it, and
 * then clears table file records. Rename parses the stored XML into an AnalysisTableBox, sets the
 * entity alias and writes the XML back.
 */
package com.dornemex.abi.table.copier;

import com.dornemex.abi.ai.config.domain.AiTableConfigDomain;
import com.dornemex.abi.ai.config.model.vo.BaseFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.TableConfigVO;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.model.designtime.CalcField;
import com.dornemex.abi.data.model.designtime.analysis.AnalysisTableBox;
import com.dornemex.abi.engine.IDataTableEngine;
import com.dornemex.abi.engine.IDataTableEngineFactory;
import com.dornemex.abi.reference.domain.ReferenceDomain;
import com.dornemex.abi.reference.model.ReferencePO;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.resource.operator.ResourceContentOperator;
import com.dornemex.abi.table.dao.IDataTableDao;
import com.dornemex.abi.table.dao.impl.CalcFieldDaoImpl;
import com.dornemex.abi.table.dao.impl.DataTableDaoImpl;
import com.dornemex.abi.table.domain.SourceTableDomain;
import com.dornemex.abi.table.model.DataTableType;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 关联建模资源内容操作器
 *
 */
public class AnalysisTableContentOperator implements ResourceContentOperator {

    /**
     * Passes a null mapping, so every copied reference keeps its original target id.
     */
    @Override
    public void copyContent(ResourcePO sourceResource, ResourcePO newResource,
                           UserContext userContext, IDBExecutor dbExecutor,
                           ITransactionManagement tx)
                           throws AbstractIntegratedException, SQLException {
        doCopyContent(sourceResource, newResource, userContext, dbExecutor, tx, null);
    }

    /**
     * resourceIdMapping maps old resource ids to new ones. A copied reference whose target appears
     * as a key is pointed at the mapped id instead.
     */
    @Override
    public void copyContentWithRemapping(ResourcePO sourceResource, ResourcePO newResource,
                                        UserContext userContext, IDBExecutor dbExecutor,
                                        ITransactionManagement tx,
                                        Map<String, String> resourceIdMapping)
                                        throws AbstractIntegratedException, SQLException {
        doCopyContent(sourceResource, newResource, userContext, dbExecutor, tx, resourceIdMapping);
    }

    /**
     * The content check comes first, so a source table with no stored content throws before any
     * row for the new table is written. After that the steps run in order, and an exception from
     * any of them propagates to the caller.
     */
    private void doCopyContent(ResourcePO sourceResource, ResourcePO newResource,
                              UserContext userContext, IDBExecutor dbExecutor,
                              ITransactionManagement tx,
                              Map<String, String> resourceIdMapping)
                              throws AbstractIntegratedException, SQLException {
        IDataTableDao dataTableDao = new DataTableDaoImpl(dbExecutor);
        String oldTableId = sourceResource.getId();
        String newTableId = newResource.getId();
        String subjectId = newResource.getSubjectId();

        InputStream stream = dataTableDao.loadDataTableStream(oldTableId);
        byte[] content = streamToBytes(stream);
        // A null stream, a read failure (both give null from streamToBytes) or a zero-length body
        // all end here with a runtime exception.
        if (content == null || content.length == 0) {
            throw new IntegratedRuntimeException("analysis table: " + oldTableId + " content is null");
        }
        dataTableDao.saveDataTable(newTableId, DataTableType.ANALYSIS_TABLE.getCode(),
                subjectId, content);

        //复制引用开始
        ReferenceDomain referenceDomain = new ReferenceDomain(dbExecutor);
        // Only references with source type "0" whose source is the old table are copied.
        List<ReferencePO> oldRefs = referenceDomain.queryBySourceIdAndSourceType(
                oldTableId, "0");
        if (oldRefs != null && !oldRefs.isEmpty()) {
            List<ReferencePO> newRefs = new ArrayList<ReferencePO>(oldRefs.size());
            for (ReferencePO oldRef : oldRefs) {
                ReferencePO newRef = new ReferencePO();
                // Each copy gets a fresh UUID and the new table as its source; the other fields
                // are carried over as they are, except for a remapped target.
                newRef.setId(dbExecutor.genUUID());
                newRef.setSourceId(newTableId);
                newRef.setSourceType(oldRef.getSourceType());

                String refToId = oldRef.getRefToId();
                // Example: with mapping {A -> B}, a reference to A is written pointing at B, while
                // a reference to C, absent from the map, still points at C. A null map skips this
                // step.
                if (resourceIdMapping != null && resourceIdMapping.containsKey(refToId)) {
                    refToId = resourceIdMapping.get(refToId);
                }
                newRef.setRefToId(refToId);
                newRef.setRefType(oldRef.getRefType());
                newRef.setSubId(oldRef.getSubId());
                newRef.setFullPath(oldRef.getFullPath());
                newRefs.add(newRef);
            }
            referenceDomain.batchInsert(newRefs);
        }
        //复制引用结束

        //复制语义开始
        copyFieldSemantic(subjectId, oldTableId, newTableId, dbExecutor);
        //复制语义结束

        //复制计算字段开始
        CalcFieldDaoImpl calcFieldDao = new CalcFieldDaoImpl(dbExecutor);
        // Calculated fields are read from the old table and saved under the new id; nothing is
        // written when none exist.
        List<CalcField> calcFields = calcFieldDao.queryByResourceId(oldTableId);
        if (calcFields != null && !calcFields.isEmpty()) {
            calcFieldDao.saveCalcFields(newTableId, calcFields);
        }
        //复制计算字段结束
    }

    /**
     * The configs returned for the subject and old table are changed in place: the id of each
     * config and of each of its fields is cleared, and their table id is set to the new table. All
     * of them are then inserted in one call. A config with a null field list is still inserted.
     */
    private void copyFieldSemantic(String subjectId, String oldTableId, String newTableId,
                                  IDBExecutor dbExecutor)
                                  throws SQLException, AbstractIntegratedException {
        AiTableConfigDomain aiDomain = AiTableConfigDomain.getInstance(dbExecutor);
        List<TableConfigVO> existings = aiDomain.findBySubjectConfigIdAndTableId(
                subjectId, oldTableId);
        if (existings == null || existings.isEmpty()) {
            return;
        }
        for (TableConfigVO existing : existings) {
            existing.setId(null);
            existing.setTableId(newTableId);
            if (existing.getFields() != null) {
                for (BaseFieldConfigVO field : existing.getFields()) {
                    field.setId(null);
                    field.setTableId(newTableId);
                }
            }
        }
        aiDomain.insert(existings);
    }

    /**
     * The content, the "0"-type references, the AI configs and the calculated fields are deleted
     * in that order, and a failure in any of these stops the rest. The materialized-table drop
     * that follows is best-effort: a missing factory or engine, an unknown table or any exception
     * only skips it, so the file-record cleanup still runs.
     */
    @Override
    public void deleteContent(ResourcePO resource, UserContext userContext,
                             IDBExecutor dbExecutor, ITransactionManagement tx)
                             throws AbstractIntegratedException, SQLException {
        IDataTableDao dataTableDao = new DataTableDaoImpl(dbExecutor);
        String tableId = resource.getId();

        dataTableDao.deleteDataTable(tableId);

        ReferenceDomain refDomain = new ReferenceDomain(dbExecutor);
        refDomain.deleteBySourceIdAndSourceType(tableId, "0");

        AiTableConfigDomain.getInstance(dbExecutor).deleteByTableId(tableId);
        new CalcFieldDaoImpl(dbExecutor).deleteByResourceId(tableId);

        // 清理物化表（分析表删除时同步清除，异常不阻断主流程）
        try {
            IDataTableEngineFactory factory = CustomStrategyRegistrar.getStrategy(
                    IDataTableEngineFactory.class);
            if (factory != null) {
                IDataTableEngine engine = factory.create(dbExecutor);
                if (engine != null && engine.existsTableInfo(tableId)) {
                    engine.dropTable(tableId);
                }
            }
        } catch (Exception e) {
            LogUtil.error("Failed to drop materialized table for analysis tableId=" + tableId, e);
        }

        SourceTableDomain sourceTableDomain = new SourceTableDomain(dbExecutor, tx, userContext);
        sourceTableDomain.cleanupAllTableFileRecords(tableId);
    }

    /**
     * Only the alias inside the stored XML changes. The table's stored source id is read first so
     * the re-save passes the same value back.
     */
    @Override
    public void rename(String resourceId, String newName, IDBExecutor dbExecutor,
                      ITransactionManagement tx)
                      throws AbstractIntegratedException, SQLException {
        IDataTableDao dataTableDao = new DataTableDaoImpl(dbExecutor);
        String sourceId = dataTableDao.findTableSourceIdByTableId(resourceId);
        InputStream stream = dataTableDao.loadDataTableStream(resourceId);
        try {
            if (stream == null) {
                return;
            }
            IXmlElement xml = XmlUtil.loadRootElement(stream);
            AnalysisTableBox boxModel = new AnalysisTableBox();
            boxModel.fromXml(xml);
            // Without an entity the model is still re-serialized and saved, just without an alias
            // change.
            if (boxModel.getEntity() != null) {
                boxModel.getEntity().setAlias(newName);
            }
            byte[] xmlBytes = XmlUtil.toByteArray(boxModel.toXml());
            dataTableDao.saveDataTable(resourceId, DataTableType.ANALYSIS_TABLE.getCode(),
                    sourceId, xmlBytes);
        } catch (Exception e) {
            // Exceptions of the two declared types are rethrown as they are. Anything else, such
            // as an XML parse failure, is wrapped with the resource id.
            if (e instanceof AbstractIntegratedException) {
                throw (AbstractIntegratedException) e;
            }
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw new IntegratedRuntimeException("Failed to rename analysis table: " + resourceId, e);
        } finally {
            CloseUtil.close(new Closeable[]{stream});
        }
    }

    /**
     * Reads the whole stream in 4096-byte chunks and closes it in the finally block. Returns null
     * for a null stream or a failed read (the error is logged) and an empty array for an empty
     * stream; callers treat both as missing content.
     */
    private byte[] streamToBytes(InputStream stream) {
        if (stream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = stream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            LogUtil.error(e.getMessage(), e);
            return null;
        } finally {
            CloseUtil.close(new Closeable[]{stream});
        }
    }
}
