/*
 * Creates default AI table configuration rows for a subject's data-source resources that have no
 * configuration yet. supply takes a per-subject lock and collects the resource ids that appear in
 * none of the subject's existing TableConfigVO rows. For each of those tables it loads the source
 * table model and inserts one table config per entity. Each config carries one field config per
 * property, and the field config class is chosen from the property's output data type. Errors
 * never reach the caller: a failure on one table is logged and the loop moves on, and a lock that
 * cannot be taken skips the whole run.
 */
package com.dornemex.abi.ai.recall;

import com.dornemex.abi.ai.config.domain.AiTableConfigDomain;
import com.dornemex.abi.ai.config.model.enums.FieldType;
import com.dornemex.abi.ai.config.model.vo.BaseFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.NumericFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.TableConfigVO;
import com.dornemex.abi.ai.config.model.vo.TextFieldConfigVO;
import com.dornemex.abi.ai.config.model.vo.TimeFieldConfigVO;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.Property;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.resource.dao.impl.ResourceDaoImpl;
import com.dornemex.abi.resource.model.ResourceType;
import com.dornemex.abi.resource.model.ResourceVO;
import com.dornemex.abi.table.domain.SourceTableDomain;
import com.dornemex.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * AI 表配置补全器：
 * 当主体有新表但尚未配置 AiTableConfig 时，根据物理字段自动创建配置行，
 * 供后续知识同步（KnowledgeDomain）读取处理。
 *
 * 使用锁保证并发安全。
 */
class AiConfigSupplier {

    /**
     * Shared prefix for every log line written by this class, so one supply run can be followed in
     * the logs.
     */
    private static final String LOG_PREFIX = "ABI-AI-SYNC supplySubjectConfig ";

    private final IDBExecutor dbExecutor;
    private final SourceTableDomain sourceTableDomain;
    private final AiTableConfigDomain aiTableConfigDomain;

    AiConfigSupplier(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
        // In this class the domain is only used to load source table models for a subject and
        // table id.
        this.sourceTableDomain = new SourceTableDomain(dbExecutor, null, null);
        this.aiTableConfigDomain = AiTableConfigDomain.getInstance(dbExecutor);
    }

    /**
     * 为主体补全尚未配置的表。
     *
     * @param subjectId 主体ID
     */
    void supply(String subjectId) {
        // The lock key includes the subject id, so runs for the same subject contend for one lock
        // and runs for different subjects use different keys.
        String lockKey = "ABI-AI.supplySubjectConfig." + subjectId;
        ILock lock = LockFactory.createLock(lockKey);
        boolean locked = false;
        try {
            // If the lock is not obtained, this call creates no rows and only logs a warning.
            // Tables left unconfigured are found again on the next call.
            locked = lock.tryLock();
            if (!locked) {
                LogUtil.warn(LOG_PREFIX + "lock require failed, subjectId=" + subjectId);
                return;
            }

            List<String> unconfiguredTableIds = findUnconfiguredTableIds(subjectId);
            for (String tableId : unconfiguredTableIds) {
                supplyOneTable(subjectId, tableId);
            }

        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag that catching InterruptedException cleared, so
            // code further up can still see the interruption.
            Thread.currentThread().interrupt();
            LogUtil.error(LOG_PREFIX + "interrupted, subjectId=" + subjectId, e);
        } catch (LockRequireException e) {
            LogUtil.error(LOG_PREFIX + "lock require failed, subjectId=" + subjectId, e);
        } catch (Exception e) {
            // Any other failure, such as a failed config lookup, is logged with its message only
            // and does not propagate.
            LogUtil.warn(LOG_PREFIX + "failed, subjectId=" + subjectId + ", error=" + e.getMessage());
        } finally {
            // Unlocking is guarded so that a failed tryLock, or an exception thrown before the
            // lock was taken, never releases a lock this call does not hold.
            if (locked) {
                lock.unlock();
            }
        }
    }

    /**
     * 找出主体中尚未配置的表ID列表
     */
    private List<String> findUnconfiguredTableIds(String subjectId) throws Exception {
        // 查询所有数据源资源
        ResourceDaoImpl resourceDao = new ResourceDaoImpl(dbExecutor);
        // Each data-source resource id is treated as a table id and compared with
        // TableConfigVO.getTableId below.
        List<ResourceVO> resources = resourceDao.listBySubjectIdAndType(subjectId, ResourceType.DATA_SOURCE);

        // When the subject has no data sources, the existing-config query is skipped entirely.
        if (resources == null || resources.isEmpty()) {
            return new ArrayList<String>();
        }

        // 查询已配置的表ID集合
        Set<String> configuredTableIds = loadConfiguredTableIds(subjectId);

        // 找出未配置的表
        List<String> unconfigured = new ArrayList<String>();
        for (ResourceVO resource : resources) {
            // A table counts as configured if any config row has its id. A table split into two
            // sub-tables with only one row is therefore never filled in again.
            if (!configuredTableIds.contains(resource.getId())) {
                unconfigured.add(resource.getId());
            }
        }
        return unconfigured;
    }

    /**
     * 加载已配置的表ID集合
     */
    private Set<String> loadConfiguredTableIds(String subjectId) throws Exception {
        // A null result is treated as no existing configs, so every resource counts as
        // unconfigured.
        List<TableConfigVO> existingConfigs = aiTableConfigDomain.findBySubjectConfigId(subjectId);
        Set<String> ids = new HashSet<String>();
        if (existingConfigs != null) {
            for (TableConfigVO config : existingConfigs) {
                ids.add(config.getTableId());
            }
        }
        return ids;
    }

    /**
     * 为单张表创建默认配置
     */
    private void supplyOneTable(String subjectId, String tableId) {
        try {
            // This runs inside its own try, so a table whose model fails to load is logged and the
            // remaining tables are still processed.
            SourceTableBox box = sourceTableDomain.loadSourceTableModel(subjectId, tableId);
            List<AbstractEntity> entities = box.getEntities();
            // With no entities nothing is inserted, so the table stays unconfigured and is retried
            // on every later supply call.
            if (entities == null || entities.isEmpty()) {
                return;
            }

            persistTableConfigs(subjectId, tableId, entities);
            LogUtil.info(LOG_PREFIX + "created default config, subjectId=" + subjectId + ", tableId=" + tableId);
        } catch (Exception e) {
            LogUtil.warn(LOG_PREFIX + "failed for tableId=" + tableId + ", error=" + e.getMessage());
        }
    }

    /**
     * 持久化表配置
     */
    private void persistTableConfigs(String subjectId, String tableId, List<AbstractEntity> entities) throws Exception {
        if (entities == null || entities.isEmpty()) {
            return;
        }

        // With several entities, each becomes its own row named after the entity, and all rows go
        // in one batch insert; for example, 3 entities give 3 VOs and a single insert(list) call.
        // A single entity gets a null sub-table name, which becomes " ".
        if (entities.size() > 1) {
            List<TableConfigVO> configList = new ArrayList<TableConfigVO>(entities.size());
            for (AbstractEntity entity : entities) {
                configList.add(buildTableConfig(subjectId, tableId, entity.getName(), entity.getProperties()));
            }
            aiTableConfigDomain.insert(configList);
        } else {
            AbstractEntity entity = entities.get(0);
            aiTableConfigDomain.insert(buildTableConfig(subjectId, tableId, null, entity.getProperties()));
        }
    }

    /**
     * 构建表配置VO
     */
    private TableConfigVO buildTableConfig(String subjectId, String tableId, String subTableName, List<Property> properties) {
        LogUtil.info(LOG_PREFIX + "building table config, subjectId=" + subjectId + ", tableId=" + tableId + ", subTableName=" + subTableName);
        // 单表处理时子表名为空
        subTableName = subTableName == null ? " " : subTableName;

        TableConfigVO vo = new TableConfigVO();
        vo.setSubjectId(subjectId);
        vo.setTableId(tableId);
        vo.setSubTableName(subTableName);
        vo.setEnabled(true);
        // The default time field is stored as a single space rather than null, the same way
        // single-table sub-table names are stored.
        vo.setDefaultTimeFieldId(" ");
        // The normalized sub-table name is passed down, so every field row carries the same
        // sub-table name as its table row.
        vo.setFields(buildFieldConfigs(subjectId, tableId, subTableName, properties));
        return vo;
    }

    /**
     * 构建字段配置列表
     */
    private List<BaseFieldConfigVO> buildFieldConfigs(String subjectId, String tableId, String subTableName,
                                                       List<Property> properties) {
        List<BaseFieldConfigVO> fields = new ArrayList<BaseFieldConfigVO>();
        // Null properties still yield a table row, only with an empty field list.
        if (properties == null) {
            return fields;
        }

        for (Property property : properties) {
            fields.add(buildFieldConfig(subjectId, tableId, subTableName, property));
        }
        return fields;
    }

    /**
     * 构建单个字段配置
     */
    private BaseFieldConfigVO buildFieldConfig(String subjectId, String tableId, String subTableName, Property property) {
        // The mapped type decides both the config subclass and the stored field type, so the two
        // always agree.
        FieldType fieldType = FieldType.mapFieldType(property.getOutputDataType());
        BaseFieldConfigVO fieldConfig = createFieldConfigByType(fieldType);
        fieldConfig.setSubjectId(subjectId);
        fieldConfig.setTableId(tableId);
        fieldConfig.setSubTableName(subTableName);
        fieldConfig.setFieldId(property.getName());
        fieldConfig.setFieldType(fieldType);
        fieldConfig.setEnabled(true);
        return fieldConfig;
    }

    /**
     * 根据字段类型创建对应的配置对象
     */
    private BaseFieldConfigVO createFieldConfigByType(FieldType fieldType) {
        // NUMERIC and TIME get their own config classes; every other type becomes a text field
        // with dimension vectorization switched on.
        switch (fieldType) {
            case NUMERIC:
                return new NumericFieldConfigVO();
            case TIME:
                return new TimeFieldConfigVO();
            default:
                TextFieldConfigVO textFieldConfigVO = new TextFieldConfigVO();
                textFieldConfigVO.setEnableDimVectorize(true);
                return textFieldConfigVO;
        }
    }
}
