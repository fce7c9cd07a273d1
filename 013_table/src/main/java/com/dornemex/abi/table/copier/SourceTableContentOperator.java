/*
 * Copies and deletes the stored content of a source table resource, whose data table row points at
 * a separately stored table source. A copy first duplicates that table source, or reuses it for
 * BizMeta sources, so that the new data table can be saved against the resulting source id. Field
 * configs and calculated fields are copied next. Last, an extract schedule job is created for the
 * new table if the old table's XML holds one. Deletion removes the schedule job and the data
 * table, removes the table source only when no other table still uses it, and then removes
 * configs, calculated fields and file records.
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
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.CalcField;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.data.model.designtime.source.AbstractBizMetaSource;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.util.SourceFactory;
import com.dornemex.abi.newdashboard.model.ReferenceTypeEnum;
import com.dornemex.abi.reference.domain.ReferenceDomain;
import com.dornemex.abi.reference.model.ReferencePO;
import com.dornemex.abi.reference.model.ReferenceVO;
import com.dornemex.abi.resource.model.ResourcePO;
import com.dornemex.abi.resource.operator.ResourceContentOperator;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.schedule.model.AbstractJobParam;
import com.dornemex.abi.schedule.model.Schedule;
import com.dornemex.abi.subject.domain.SubjectDomain;
import com.dornemex.abi.subject.model.SubjectPO;
import com.dornemex.abi.table.dao.IDataTableDao;
import com.dornemex.abi.table.dao.impl.CalcFieldDaoImpl;
import com.dornemex.abi.table.dao.impl.DataTableDaoImpl;
import com.dornemex.abi.table.domain.SourceTableDomain;
import com.dornemex.abi.table.model.DataTableType;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 源表查询资源内容操作器
 */
public class SourceTableContentOperator implements ResourceContentOperator {

    /**
     * copyTableSources must run before copyDataTable, because its result is the source id that the
     * new table is saved with. Failures up to the calculated fields propagate, while the schedule
     * step logs failures raised inside its try block.
     */
    @Override
    public void copyContent(ResourcePO sourceResource, ResourcePO newResource,
                           UserContext userContext, IDBExecutor dbExecutor,
                           ITransactionManagement tx)
                           throws AbstractIntegratedException, SQLException {
        IDataTableDao dataTableDao = new DataTableDaoImpl(dbExecutor);
        String oldTableId = sourceResource.getId();
        String newTableId = newResource.getId();
        String subjectId = newResource.getSubjectId();

        String tableSourceId = copyTableSources(dataTableDao, dbExecutor, oldTableId);
        copyDataTable(dataTableDao, oldTableId, newTableId, tableSourceId);
        copyFieldSemantic(subjectId, oldTableId, newTableId, dbExecutor);

        CalcFieldDaoImpl calcFieldDao = new CalcFieldDaoImpl(dbExecutor);
        List<CalcField> calcFields = calcFieldDao.queryByResourceId(oldTableId);
        if (calcFields != null && !calcFields.isEmpty()) {
            calcFieldDao.saveCalcFields(newTableId, calcFields);
        }

        manageScheduleJobForCopy(dataTableDao, oldTableId, newTableId, newResource,
                userContext, dbExecutor, tx);
    }

    /**
     * Stores the old table's bytes unchanged under the new id, linked to the given source id.
     * Missing or empty content throws before anything is saved.
     */
    private void copyDataTable(IDataTableDao dao, String oldTableId, String newTableId,
                              String sourceId)
                              throws AbstractIntegratedException, SQLException {
        InputStream stream = dao.loadDataTableStream(oldTableId);
        byte[] content = streamToBytes(stream);
        if (content == null || content.length == 0) {
            throw new IntegratedRuntimeException("data table: " + oldTableId + " content is null");
        }
        dao.saveDataTable(newTableId, DataTableType.SOURCE_TABLE.getCode(), sourceId, content);
    }

    /**
     * 复制源表数据源
     * @return 新的源表数据源ID
     */
    private String copyTableSources(IDataTableDao dao, IDBExecutor dbExecutor, String oldTableId)
                                  throws AbstractIntegratedException, SQLException {
        // A table without a source id cannot be copied. The XML is parsed only to decide how to
        // copy; the original bytes, not a re-serialized form, are what get saved.
        String oldSourceId = dao.findTableSourceIdByTableId(oldTableId);
        if (oldSourceId == null) {
            throw new IntegratedRuntimeException("data table: " + oldTableId + " sourceId is null");
        }

        InputStream stream = dao.loadTableSourceStream(oldSourceId);
        byte[] content = streamToBytes(stream);
        if (content == null || content.length == 0) {
            throw new IntegratedRuntimeException("table source: " + oldSourceId + " content is null");
        }

        AbstractSource source;
        // Any parse or factory failure is wrapped and thrown before anything has been written for
        // the source.
        try {
            InputStream is = new ByteArrayInputStream(content);
            IXmlElement sourceXml = XmlUtil.loadRootElement(is);
            source = SourceFactory.instanceFromXml(sourceXml);
        } catch (Exception e) {
            throw new IntegratedRuntimeException(e);
        }

        // BizMeta 数据源：副本共享同一份数据源ID，不复制
        if (isBizMetaSource(source)) {
            // Returning the old id makes the copy and the original share one table source row.
            // deleteContent counts the other tables using it, so deleting either table leaves the
            // shared row in place.
            return oldSourceId;
        }

        String newSourceId = dbExecutor.genStringId("T_ABI_TABLE_SOURCE");
        dao.saveTableSource(newSourceId, source.getType().getCode(), content);

        // Only a DB source gets its data-source reference copied to the new source row.
        if (source instanceof DBSource) {
            copyDBSourceReference(dbExecutor, oldSourceId, newSourceId);
        }

        return newSourceId;
    }

    private boolean isBizMetaSource(AbstractSource source) {
        return (Object) source instanceof AbstractBizMetaSource;
    }

    /**
     * DBSource 额外需要复制数据源引用
     */
    private void copyDBSourceReference(IDBExecutor dbExecutor, String oldSourceId,
                                      String newSourceId)
                                      throws AbstractIntegratedException, SQLException {
        // Only the first data-source reference found is copied, with a new UUID, the new source
        // id, the same target and path, and a single-space subId. When none is found, nothing is
        // written.
        ReferenceDomain referenceDomain = new ReferenceDomain(dbExecutor);
        List<ReferenceVO> refs = referenceDomain.queryBySourceIdAndRefType(
                oldSourceId, ReferenceTypeEnum.DATA_SOURCE.toPersistence());
        if (refs == null || refs.isEmpty()) {
            return;
        }
        ReferenceVO oldRef = refs.get(0);
        ReferencePO newRef = new ReferencePO();
        newRef.setId(dbExecutor.genUUID());
        newRef.setSourceId(newSourceId);
        newRef.setRefToId(oldRef.getRefToId());
        newRef.setFullPath(oldRef.getFullPath());
        newRef.setSourceType(oldRef.getSourceType());
        newRef.setRefType(ReferenceTypeEnum.DATA_SOURCE.toPersistence());
        newRef.setSubId(" ");

        referenceDomain.batchInsert(Collections.singletonList(newRef));
    }

    /**
     * Works the same way as the analysis-table version: the returned configs and their fields get
     * null ids and the new table id, then all are inserted in one call.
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

    /**
     * 从源表实体 XML 中加载定时任务配置
     */
    private Schedule loadScheduleFromEntityXml(IDataTableDao dataTableDao, String tableId) {
        // Returns null when the table has no stored content, and also when reading, parsing or
        // extracting the schedule throws; such failures are logged, not rethrown. The stream is
        // closed in every case.
        InputStream entityStream = null;
        try {
            entityStream = dataTableDao.loadDataTableStream(tableId);
            if (entityStream == null) {
                return null;
            }
            IXmlElement entityXml = XmlUtil.loadRootElement(entityStream);
            return SourceTableBox.loadExtractSchedule(entityXml);
        } catch (Exception e) {
            LogUtil.error("Failed to load schedule from entity XML for tableId=" + tableId, e);
            return null;
        } finally {
            CloseUtil.close(new Closeable[]{entityStream});
        }
    }

    /**
     * 复制源表时，处理新表的定时任务：
     * 1. 先删除新 tableId 已存在的旧定时任务
     * 2. 从旧表实体 XML 中加载 Schedule 配置
     * 3. 若存在有效配置，创建新定时任务
     */
    private void manageScheduleJobForCopy(IDataTableDao dataTableDao, String oldTableId,
                                          String newTableId, ResourcePO newResource,
                                          UserContext userContext, IDBExecutor dbExecutor,
                                          ITransactionManagement tx) {
        IScheduleEngine scheduleEngine = CustomStrategyRegistrar.getStrategy(IScheduleEngine.class);
        if (scheduleEngine == null) {
            return;
        }
        // Jobs are named by table id, as in deleteContent. Deleting under the new id first means
        // no job already registered under that id is left beside the one created below, even when
        // no new job follows.
        try {
            // 删除若存在的旧定时任务（以新 tableId 为 jobName）
            scheduleEngine.deleteJob(newTableId);

            // 从旧表实体 XML 中加载 Schedule 配置
            Schedule schedule = loadScheduleFromEntityXml(dataTableDao, oldTableId);
            // A schedule without a period counts as no schedule.
            if (schedule == null || schedule.getPeriod() == null) {
                // 源表无定时配置，不创建
                return;
            }

            // The job runs as the creator of the subject's space, not as the calling user: the
            // subject supplies the space id, and SourceTableDomain resolves that space's creator.
            // A null subject or context throws here and is caught below.
            String subjectId = newResource.getSubjectId();
            SubjectDomain subjectDomain = new SubjectDomain(userContext, dbExecutor);
            SubjectPO subjectPO = subjectDomain.getById(subjectId);
            String spaceId = subjectPO.getSpaceId();
            SourceTableDomain sourceTableDomain = new SourceTableDomain(dbExecutor, tx, userContext);
            UserContext spaceCreatorCtx = sourceTableDomain.resolveSpaceCreatorUserContext(spaceId);
            String spaceCreatorId = spaceCreatorCtx.getUserId();

            // The new table id goes in as both tableId and pkId, next to its subject, space, name
            // and the space creator as user.
            Map<String, Object> params = new HashMap<>(8);
            params.put("JobType", "abiSourceTableExtractData");
            params.put("subjectId", subjectId);
            params.put("tableId", newTableId);
            params.put("userId", spaceCreatorId);
            params.put("name", newResource.getName());
            params.put("pkId", newTableId);
            params.put("spaceId", spaceId);

            AbstractJobParam jobParam = scheduleEngine.createJobParam(params);

            List<String> userIds = Collections.singletonList(spaceCreatorId);
            // The space creator is the only user on the job, while the tenant comes from the
            // caller's context.
            scheduleEngine.saveJob(userIds, userContext.getTenantId(), schedule, jobParam);
        } catch (Exception e) {
            LogUtil.error("Failed to manage schedule job for copied tableId=" + newTableId, e);
        }
    }

    /**
     * The job is removed first and best-effort, then the data table, then the table source if it
     * became unused, then configs, calculated fields and file records. Failures after the job step
     * propagate.
     */
    @Override
    public void deleteContent(ResourcePO resource, UserContext userContext,
                             IDBExecutor dbExecutor, ITransactionManagement tx)
                             throws AbstractIntegratedException, SQLException {
        IDataTableDao dataTableDao = new DataTableDaoImpl(dbExecutor);
        String tableId = resource.getId();

        // 删除关联定时任务（同表ID对应唯一job，异常不阻断删除流程）
        try {
            IScheduleEngine scheduleEngine = CustomStrategyRegistrar.getStrategy(IScheduleEngine.class);
            if (scheduleEngine != null) {
                scheduleEngine.deleteJob(tableId);
            }
        } catch (Exception e) {
            LogUtil.error("Failed to delete schedule job for tableId=" + tableId, e);
        }

        // The source id is read before deleteDataTable, while the table can still be looked up by
        // its id.
        String tableSourceId = dataTableDao.findTableSourceIdByTableId(tableId);

        dataTableDao.deleteDataTable(tableId);

        if (tableSourceId != null) {
            // Example: tables T1 and T2 share source S after a BizMeta copy. Deleting T1 counts
            // one other table, so S stays. Deleting T2 later counts zero, so S and its "0"-type
            // references are removed.
            int otherRefCount = dataTableDao.countOtherTableIdsByTableSourceId(tableSourceId, tableId);
            if (otherRefCount == 0) {
                dataTableDao.deleteTableSourceBySourceId(tableSourceId);
                new ReferenceDomain(dbExecutor).deleteBySourceIdAndSourceType(tableSourceId, "0");
            }
        }

        AiTableConfigDomain.getInstance(dbExecutor).deleteByTableId(tableId);
        new CalcFieldDaoImpl(dbExecutor).deleteByResourceId(tableId);

        SourceTableDomain sourceTableDomain = new SourceTableDomain(dbExecutor, tx, userContext);
        sourceTableDomain.cleanupAllTableFileRecords(tableId);
    }
}
