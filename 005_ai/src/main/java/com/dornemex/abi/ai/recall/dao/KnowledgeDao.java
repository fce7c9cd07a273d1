/*
 * Reads and writes two tables through one IDBExecutor: knowledge records keyed by source type and
 * source ID, and the recall data rows linked to each record by FKNOWLEDGEID. Single-record lookups
 * map rows through mapRow. The subject-wide listings first collect field and table source IDs by
 * joining the field and table config tables. They then fetch the matching records through
 * listAllBySubject and order them by source type with sortByEmbeddingOrder. Deletion for a subject
 * runs top-down: files of file-stored records, then recall rows, then the records. Most SQL
 * failures are rethrown as RuntimeException; the exceptions are the insert in getOrCreate, silent
 * status updates, file deletion and the existence check, which log or return false instead.
 */
package com.dornemex.abi.ai.recall.dao;

import com.dornemex.abi.ai.recall.enums.KnowledgeDataStatus;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.enums.KnowledgeStorageType;
import com.dornemex.abi.ai.recall.enums.KnowledgeVectorStatus;
import com.dornemex.abi.ai.recall.model.Knowledge;
import com.dornemex.abi.ai.recall.model.KnowledgeData;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFileUpdater;
import com.dornemex.abi.filesystem.manager.model.PersistentFileType;
import com.dornemex.abi.util.LogUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 知识库 DAO
 */
public class KnowledgeDao {

    /**
     * Every query, update and generated ID in this class goes through this executor, and the class
     * holds no other state.
     */
    private final IDBExecutor dbExecutor;

    public KnowledgeDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 获取或创建知识库记录
     * 插入时指定初始 status；插入失败仅记录日志，最终以再次查询的结果为准
     */
    public Knowledge getOrCreate(KnowledgeSourceType sourceType, String sourceId) {
        // Works as lookup, insert, lookup. An existing row is returned untouched. Otherwise one
        // row is inserted, and the result always comes from a second findBySource, so a failed
        // insert still yields any row that exists by then, or null if none does.
        LogUtil.info("ABI-AI-KNOWLEDGE getOrCreate start, sourceType=" + sourceType + ", sourceId=" + sourceId);
        // 先查询是否已存在
        Knowledge existing = findBySource(sourceType, sourceId);
        if (existing != null) {
            LogUtil.info("ABI-AI-KNOWLEDGE getOrCreate found existing, id=" + existing.getId());
            return existing;
        }

        // 不存在则创建新记录：根据 sourceType 自动设置存储类型
        String storageType = sourceType.isFileStorage() ? "1" : "0";
        Date now = new Date();

        // 尝试插入
        try {
            // The new FID comes from the executor, and creation and update time share the same
            // instant.
            dbExecutor.execute(
                    "INSERT INTO T_ABI_AI_KNOWLEDGE (FID, FSOURCETYPE, FSOURCEID, FSTATUS, FSTORAGETYPE, FFILENAME, FCREATETIME, FUPDATETIME) "
                    + "VALUES (?, ?, ?, '0', ?, ?, ?, ?)",
                    new Object[]{dbExecutor.genUUID(), sourceType.getCodeStr(), sourceId, storageType, " ", now, now}
            );
            LogUtil.info("ABI-AI-KNOWLEDGE getOrCreate inserted new record, sourceType=" + sourceType + ", sourceId=" + sourceId);
        } catch (Exception e) {
            // 插入失败仅记录日志
            LogUtil.error("ABI-AI-KNOWLEDGE getOrCreate insert failed, sourceType=" + sourceType + ", sourceId=" + sourceId, e);
        }

        // 再次查询返回（无论插入成功或失败）
        return findBySource(sourceType, sourceId);
    }

    /**
     * 根据来源查询知识库记录
     */
    public Knowledge findBySource(KnowledgeSourceType sourceType, String sourceId) {
        try {
            // Only the first matching row is mapped: if several rows share the source type and ID,
            // the rest are ignored, and no match returns null. Any exception from the executor or
            // the mapping is rethrown wrapped with the source in the message.
            return dbExecutor.query(
                    "SELECT FID, FSOURCETYPE, FSOURCEID, FSTATUS, FSTORAGETYPE, FFILENAME, FSYNCTIME, FCREATETIME, FUPDATETIME "
                    + "FROM T_ABI_AI_KNOWLEDGE "
                    + "WHERE FSOURCETYPE = ? AND FSOURCEID = ?",
                    new Object[]{sourceType.getCodeStr(), sourceId},
                    rs -> {
                        if (rs.next()) {
                            return mapRow(rs);
                        }
                        return null;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to query knowledge record by source: " + sourceType + "/" + sourceId, e);
        }
    }

    /**
     * 根据知识库 ID 查询记录
     */
    public Knowledge findById(String knowledgeId) {
        try {
            // Uses the same column list and mapping as findBySource, keyed on the primary ID; it
            // returns null when no row has that FID.
            return dbExecutor.query(
                    "SELECT FID, FSOURCETYPE, FSOURCEID, FSTATUS, FSTORAGETYPE, FFILENAME, FSYNCTIME, FCREATETIME, FUPDATETIME "
                    + "FROM T_ABI_AI_KNOWLEDGE "
                    + "WHERE FID = ?",
                    new Object[]{knowledgeId},
                    rs -> {
                        if (rs.next()) {
                            return mapRow(rs);
                        }
                        return null;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to query knowledge record by id: " + knowledgeId, e);
        }
    }

    /**
     * 根据主题和来源类型查询知识库记录列表
     */
    public List<Knowledge> listBySubjectAndSourceType(String subjectId, KnowledgeSourceType sourceType) {
        // Passing nulls leaves off the table, sub-table and field filters, so this returns every
        // record of the type whose config belongs to the subject.
        return listBySubjectAndSourceType(subjectId, sourceType, null, null);
    }

    /**
     * 根据主题、来源类型、表 ID 和子表名查询知识库记录列表
     */
    public List<Knowledge> listBySubjectAndSourceType(String subjectId, KnowledgeSourceType sourceType, String tableId, String subTableName) {
        // A null field name keeps the field filter off, while the table and sub-table filters
        // still apply when given.
        return listBySubjectAndSourceType(subjectId, sourceType, tableId, subTableName, null);
    }

    /**
     * 根据主题、来源类型、表 ID、子表名和字段名查询知识库记录列表
     */
    public List<Knowledge> listBySubjectAndSourceType(String subjectId, KnowledgeSourceType sourceType, String tableId, String subTableName, String fieldName) {
        // 根据 sourceType 决定 JOIN 表和别名：TABLE 用 TC，其他用 FC
        boolean isTableType = (sourceType == KnowledgeSourceType.TABLE);
        // TABLE rows carry a table config FID as source ID, so they join TC directly. Every other
        // type carries a field config FID and reaches TC through FC on subject, table ID and sub-table.
        String baseSql = isTableType
                ? "SELECT K.FID, K.FSOURCETYPE, K.FSOURCEID, K.FSTATUS, K.FSTORAGETYPE, K.FFILENAME, K.FSYNCTIME, K.FCREATETIME, K.FUPDATETIME "
                + "FROM T_ABI_AI_KNOWLEDGE K "
                + "JOIN T_ABI_AI_TABLE_CONFIG TC ON K.FSOURCEID = TC.FID "
                + "WHERE TC.FSUBJECTID = ? AND K.FSOURCETYPE = ?"
                : "SELECT K.FID, K.FSOURCETYPE, K.FSOURCEID, K.FSTATUS, K.FSTORAGETYPE, K.FFILENAME, K.FSYNCTIME, K.FCREATETIME, K.FUPDATETIME "
                + "FROM T_ABI_AI_KNOWLEDGE K "
                + "JOIN T_ABI_AI_FIELD_CONFIG FC ON K.FSOURCEID = FC.FID "
                + "JOIN T_ABI_AI_TABLE_CONFIG TC ON FC.FSUBJECTID = TC.FSUBJECTID AND FC.FTABLEID = TC.FTABLEID "
                + "AND (FC.FSUBTABLENAME = TC.FSUBTABLENAME OR (FC.FSUBTABLENAME IS NULL AND TC.FSUBTABLENAME IS NULL)) "
                + "WHERE TC.FSUBJECTID = ? AND K.FSOURCETYPE = ?";

        // Parameters are collected in the order placeholders are appended; the subject ID and
        // source type code fill the two placeholders of the base query.
        StringBuilder sql = new StringBuilder(baseSql);
        List<Object> params = new ArrayList<>();
        params.add(subjectId);
        params.add(sourceType.getCodeStr());

        // 按条件追加过滤
        if (tableId != null) {
            // 根据 sourceType 决定使用的别名：TABLE 用 TC，其他用 FC
            String tableAlias = isTableType ? "TC" : "FC";
            // The alias matches the join in use: TC for TABLE records, FC otherwise. The sub-table
            // filter is only added inside this block, so a sub-table name without a table ID is
            // ignored. Example: a field type with tableId T1 and subTableName S appends AND
            // FC.FTABLEID = ? AND FC.FSUBTABLENAME = ? and adds T1 then S.
            sql.append(" AND ").append(tableAlias).append(".FTABLEID = ?");
            params.add(tableId);
            if (subTableName != null) {
                sql.append(" AND ").append(tableAlias).append(".FSUBTABLENAME = ?");
                params.add(subTableName);
            }
        }

        // 只有当 sourceType 不是 TABLE 时才使用 fieldName 过滤（TABLE 类型的表配置上没有字段 ID）
        if (fieldName != null && sourceType != KnowledgeSourceType.TABLE) {
            // Compares FC.FFIELDID with the fieldName argument. For TABLE records the filter is
            // skipped even when fieldName is set, since that query has no FC alias.
            sql.append(" AND FC.FFIELDID = ?");
            params.add(fieldName);
        }

        try {
            // Every matching row is mapped in the order the database returns them; no match gives
            // an empty list, not null.
            return dbExecutor.query(
                    sql.toString(),
                    params.toArray(),
                    rs -> {
                        List<Knowledge> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(mapRow(rs));
                        }
                        return list;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to query knowledge records by subject: subject=" + subjectId +
                    ", sourceType=" + sourceType + ", tableId=" + tableId +
                    ", subTableName=" + subTableName + ", fieldName=" + fieldName, e);
        }
    }

    /**
     * 根据主题 ID 查询全局同义词知识库记录
     * 通过 T_ABI_AI_SUBJECT_CONFIG 关联，FSOURCEID 必须等于主题配置的 FID
     * 这样可以确保不会误获取其他主题的全局同义词记录
     */
    public Knowledge findGlobalSynonymBySubject(String subjectId) {
        try {
            // Joins through the subject config, so a type '0' record is returned only when its
            // source ID is the FID of a subject config row with this subject ID. Only the first
            // row is mapped, and no match gives null.
            return dbExecutor.query(
                    "SELECT K.FID, K.FSOURCETYPE, K.FSOURCEID, K.FSTATUS, K.FSTORAGETYPE, K.FFILENAME, K.FSYNCTIME, K.FCREATETIME, K.FUPDATETIME "
                    + "FROM T_ABI_AI_KNOWLEDGE K "
                    + "JOIN T_ABI_AI_SUBJECT_CONFIG SC ON K.FSOURCEID = SC.FID "
                    + "WHERE K.FSOURCETYPE = '0' AND SC.FSUBJECTID = ?",
                    new Object[]{subjectId},
                    rs -> {
                        if (rs.next()) {
                            return mapRow(rs);
                        }
                        return null;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to query global synonym knowledge record: subject=" + subjectId, e);
        }
    }

    /**
     * 根据主题 ID 查询字段类知识库的来源 ID 列表（FSOURCETYPE != '0'）
     * 使用 DISTINCT 去重，避免 JOIN 产生重复记录
     */
    public List<String> listFieldSourceIdsBySubject(String subjectId) {
        try {
            // A record counts when its type is not '0' and its source ID is a field config FID
            // whose subject and table ID also appear in the table config. Records without such
            // config rows are left out, and no match gives an empty list.
            return dbExecutor.query(
                    "SELECT DISTINCT K.FSOURCEID "
                    + "FROM T_ABI_AI_KNOWLEDGE K "
                    + "JOIN T_ABI_AI_FIELD_CONFIG FC ON K.FSOURCEID = FC.FID "
                    + "JOIN T_ABI_AI_TABLE_CONFIG TC ON FC.FSUBJECTID = TC.FSUBJECTID AND FC.FTABLEID = TC.FTABLEID "
                    + "WHERE TC.FSUBJECTID = ? AND K.FSOURCETYPE != '0'",
                    new Object[]{subjectId},
                    rs -> {
                        List<String> ids = new ArrayList<>();
                        while (rs.next()) {
                            ids.add(rs.getString("FSOURCEID"));
                        }
                        return ids;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to query field source id list: subject=" + subjectId, e);
        }
    }

    /**
     * 根据主题 ID 和表 ID 查询字段类知识库的来源 ID 列表（FSOURCETYPE != '0'）
     * 使用 DISTINCT 去重，避免 JOIN 产生重复记录
     */
    public List<String> listFieldSourceIdsByTable(String subjectId, String tableId) {
        try {
            // Same as listFieldSourceIdsBySubject, with the table config limited to one table ID.
            return dbExecutor.query(
                    "SELECT DISTINCT K.FSOURCEID "
                    + "FROM T_ABI_AI_KNOWLEDGE K "
                    + "JOIN T_ABI_AI_FIELD_CONFIG FC ON K.FSOURCEID = FC.FID "
                    + "JOIN T_ABI_AI_TABLE_CONFIG TC ON FC.FSUBJECTID = TC.FSUBJECTID AND FC.FTABLEID = TC.FTABLEID "
                    + "WHERE TC.FSUBJECTID = ? AND TC.FTABLEID = ? AND K.FSOURCETYPE != '0'",
                    new Object[]{subjectId, tableId},
                    rs -> {
                        List<String> ids = new ArrayList<>();
                        while (rs.next()) {
                            ids.add(rs.getString("FSOURCEID"));
                        }
                        return ids;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to query field source id list by table: subject=" + subjectId +
                    ", table=" + tableId, e);
        }
    }

    /**
     * 根据主题 ID 查询表类知识库的来源 ID 列表（5）
     * 通过 JOIN T_ABI_AI_TABLE_CONFIG 验证表配置存在，排除无效记录
     */
    public List<String> listTableSourceIdsBySubject(String subjectId) {
        try {
            // Returns type '5' records whose source ID is the FID of a table config row under this
            // subject. Records that point at a missing config, or one under another subject, are
            // not returned.
            return dbExecutor.query(
                    "SELECT DISTINCT K.FSOURCEID "
                    + "FROM T_ABI_AI_KNOWLEDGE K "
                    + "JOIN T_ABI_AI_TABLE_CONFIG TC ON K.FSOURCEID = TC.FID "
                    + "WHERE TC.FSUBJECTID = ? AND K.FSOURCETYPE = '5'",
                    new Object[]{subjectId},
                    rs -> {
                        List<String> ids = new ArrayList<>();
                        while (rs.next()) {
                            ids.add(rs.getString("FSOURCEID"));
                        }
                        return ids;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to query table source id list by subject: subject=" + subjectId, e);
        }
    }

    /**
     * 根据主题 ID 和表 ID 查询表类知识库的来源 ID 列表（5）
     * 通过 JOIN T_ABI_AI_TABLE_CONFIG 验证表配置存在，排除无效记录
     */
    public List<String> listTableSourceIdsByTable(String subjectId, String tableId) {
        try {
            // Narrows listTableSourceIdsBySubject to table config rows with the given table ID.
            return dbExecutor.query(
                    "SELECT DISTINCT K.FSOURCEID "
                    + "FROM T_ABI_AI_KNOWLEDGE K "
                    + "JOIN T_ABI_AI_TABLE_CONFIG TC ON K.FSOURCEID = TC.FID "
                    + "WHERE TC.FSUBJECTID = ? AND TC.FTABLEID = ? AND K.FSOURCETYPE = '5'",
                    new Object[]{subjectId, tableId},
                    rs -> {
                        List<String> ids = new ArrayList<>();
                        while (rs.next()) {
                            ids.add(rs.getString("FSOURCEID"));
                        }
                        return ids;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to query table source id list by table: subject=" + subjectId +
                    ", table=" + tableId, e);
        }
    }

    /**
     * 查询主题下所有 sourceType 的知识库记录，并按 Embedding 顺序排序
     */
    public List<Knowledge> listAllKnowledgeBySubject(String subjectId) {
        LogUtil.info("ABI-AI-KNOWLEDGE listAllKnowledgeBySubject start, subjectId=" + subjectId);
        // Two ID lookups feed one record fetch: listAllBySubject takes both lists and also brings
        // in the subject's type '0' record, and the combined list is then sorted by source type.
        List<String> fieldSourceIds = listFieldSourceIdsBySubject(subjectId);
        List<String> tableSourceIds = listTableSourceIdsBySubject(subjectId);
        List<Knowledge> result = listAllBySubject(subjectId, fieldSourceIds, tableSourceIds);
        // 按 Embedding 顺序排序
        sortByEmbeddingOrder(result);
        LogUtil.info("ABI-AI-KNOWLEDGE listAllKnowledgeBySubject completed, subjectId=" + subjectId +
                ", totalKnowledge=" + result.size());
        return result;
    }

    /**
     * 根据主题 ID 和表 ID 查询该表下所有 sourceType 的知识库记录，并按 Embedding 顺序排序
     */
    public List<Knowledge> listAllKnowledgeBySubject(String subjectId, String tableId) {
        LogUtil.info("ABI-AI-KNOWLEDGE listAllKnowledgeBySubject start, subjectId=" + subjectId + ", tableId=" + tableId);
        // Same flow scoped to one table. The subject's type '0' record is still included by
        // listAllBySubject even though it is tied to no table.
        List<String> fieldSourceIds = listFieldSourceIdsByTable(subjectId, tableId);
        List<String> tableSourceIds = listTableSourceIdsByTable(subjectId, tableId);
        List<Knowledge> result = listAllBySubject(subjectId, fieldSourceIds, tableSourceIds);
        // 按 Embedding 顺序排序
        sortByEmbeddingOrder(result);
        LogUtil.info("ABI-AI-KNOWLEDGE listAllKnowledgeBySubject completed, subjectId=" + subjectId +
                ", tableId=" + tableId + ", totalKnowledge=" + result.size());
        return result;
    }

    /**
     * 更新知识库向量化状态
     */
    public void updateStatus(String knowledgeId, KnowledgeVectorStatus status) {
        // Every status change also stamps FSYNCTIME, with the same instant as FUPDATETIME, so the
        // sync time follows the latest status write.
        LogUtil.info("ABI-AI-KNOWLEDGE updateStatus, knowledgeId=" + knowledgeId + ", status=" + status);
        Date now = new Date();
        try {
            dbExecutor.execute(
                    "UPDATE T_ABI_AI_KNOWLEDGE SET FSTATUS = ?, FSYNCTIME = ?, FUPDATETIME = ? WHERE FID = ?",
                    new Object[]{status.getCodeStr(), now, now, knowledgeId}
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to update knowledge status: id=" + knowledgeId + ", status=" + status, e);
        }
    }

    /**
     * 静默更新知识库向量化状态（忽略异常，用于错误处理场景）
     */
    public void updateStatusSilently(String knowledgeId, KnowledgeVectorStatus status) {
        try {
            // Delegates to updateStatus and only logs a failure instead of rethrowing, so the
            // caller carries on whatever the update's outcome.
            updateStatus(knowledgeId, status);
        } catch (Exception e) {
            // 静默忽略，仅记录日志
            com.dornemex.abi.util.LogUtil.error(
                "Failed to silently update knowledge status: id=" + knowledgeId + ", status=" + status, e);
        }
    }

    /**
     * 更新文件名
     */
    public void updateFileName(String knowledgeId, String fileName) {
        try {
            // Replaces the file name, including the placeholder written at creation, and bumps
            // only the update time; the sync time stays as is.
            dbExecutor.execute(
                    "UPDATE T_ABI_AI_KNOWLEDGE SET FFILENAME = ?, FUPDATETIME = ? WHERE FID = ?",
                    new Object[]{fileName, new Date(), knowledgeId}
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to update file name: id=" + knowledgeId, e);
        }
    }

    /**
     * 根据来源删除知识库记录（同时删除召回数据）
     * 注意：不删除文件
     */
    public void deleteBySource(KnowledgeSourceType sourceType, String sourceId) {
        LogUtil.info("ABI-AI-KNOWLEDGE deleteBySource start, sourceType=" + sourceType + ", sourceId=" + sourceId);

        // 先获取知识库记录（需要 FID 来删除召回数据）
        Knowledge existing = findBySource(sourceType, sourceId);
        if (existing == null) {
            LogUtil.info("ABI-AI-KNOWLEDGE deleteBySource skipped, record not found, sourceType=" + sourceType + ", sourceId=" + sourceId);
            return;
        }

        // Recall rows are deleted before the record, so none is left pointing at a removed FID.
        // The record delete matches by source, so it removes every row with that type and source
        // ID. Stored files are not deleted here, unlike in deleteAllBySubject.
        try {
            // 先删除召回数据
            dbExecutor.execute(
                    "DELETE FROM T_ABI_AI_KNOWLEDGE_DATA WHERE FKNOWLEDGEID = ?",
                    new Object[]{existing.getId()}
            );

            // 再删除知识库记录
            dbExecutor.execute(
                    "DELETE FROM T_ABI_AI_KNOWLEDGE WHERE FSOURCETYPE = ? AND FSOURCEID = ?",
                    new Object[]{sourceType.getCodeStr(), sourceId}
            );
            LogUtil.info("ABI-AI-KNOWLEDGE deleteBySource completed, knowledgeId=" + existing.getId() +
                    ", sourceType=" + sourceType + ", sourceId=" + sourceId);
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete knowledge record by source: " + sourceType + "/" + sourceId, e);
        }
    }

    /**
     * 根据主题 ID 删除所有知识库记录
     * 删除范围：
     * 1. 全局同义词（FSOURCETYPE = '0'，FSOURCEID = 主题 ID）
     * 2. 字段类知识（FSOURCETYPE IN ('1','2','3','4')，通过 JOIN T_ABI_AI_FIELD_CONFIG 判断）
     * 3. 表类知识（FSOURCETYPE = '5'，来源 ID 为 T_ABI_AI_TABLE_CONFIG 的 FID）
     */
    public void deleteAllBySubject(String subjectId) {
        LogUtil.info("ABI-AI-KNOWLEDGE deleteAllBySubject start, subjectId=" + subjectId);

        // The record list is built before any delete, because file names and record IDs can no
        // longer be read once the rows are gone.
        try {
            // 获取所有知识库记录（用于删除文件）
            List<String> fieldSourceIds = listFieldSourceIdsBySubject(subjectId);
            List<String> tableSourceIds = listTableSourceIdsBySubject(subjectId);
            List<Knowledge> allKnowledge = listAllBySubject(subjectId, fieldSourceIds, tableSourceIds);

            // 提取知识库 ID
            List<String> knowledgeIds = extractKnowledgeIds(allKnowledge);

            // The order is files, then recall rows by record ID, then records in three groups: the
            // type '0' record by subject ID and the others by the source IDs collected above. File
            // failures are only logged. Any other failure stops the sequence and is rethrown,
            // leaving the later steps undone.
            LogUtil.info("ABI-AI-KNOWLEDGE deleteAllBySubject found " + allKnowledge.size() +
                    " knowledge records, " + fieldSourceIds.size() + " field sources, " + tableSourceIds.size() + " table sources");

            // 删除文件
            deleteKnowledgeFiles(allKnowledge);

            // 删除召回数据
            deleteKnowledgeDataByKnowledgeIds(knowledgeIds);

            // 删除知识库记录（分3类）
            deleteGlobalSynonymBySubject(subjectId);
            // The same source ID lists that selected the records now scope the deletes, so a
            // record whose config rows the joins did not match stays in place.
            deleteFieldTypesBySourceIds(fieldSourceIds);
            deleteTableTypesBySourceIds(tableSourceIds);

            LogUtil.info("ABI-AI-KNOWLEDGE deleteAllBySubject completed, subjectId=" + subjectId);
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete all knowledge records by subject: subject=" + subjectId, e);
        }
    }

    /**
     * 提取知识库 ID
     */
    private List<String> extractKnowledgeIds(List<Knowledge> knowledgeList) {
        // Keeps list order with one ID per record. An empty input gives an empty list, which turns
        // the recall data delete into a no-op.
        List<String> ids = new ArrayList<>();
        for (Knowledge k : knowledgeList) {
            ids.add(k.getId());
        }
        return ids;
    }

    /**
     * 删除知识库文件（用于 deleteAllBySubject）
     */
    private void deleteKnowledgeFiles(List<Knowledge> knowledgeList) {
        // Deletes only records with file storage and a non-empty file name. The single-space name
        // written by getOrCreate is not empty, so such records still reach deleteKnowledgeFile.
        for (Knowledge k : knowledgeList) {
            if (k.getStorageType() == KnowledgeStorageType.FILE
                && k.getFileName() != null && !k.getFileName().isEmpty()) {
                // 删除文件（忽略异常，不影响主流程）
                deleteKnowledgeFile(k);
            }
        }
    }

    /**
     * 根据知识库 ID 列表删除召回数据
     */
    private void deleteKnowledgeDataByKnowledgeIds(List<String> knowledgeIds) {
        // Returns early because IN with no placeholders is not valid SQL.
        if (knowledgeIds.isEmpty()) {
            return;
        }

        // Places one placeholder per ID, joined by commas: three IDs give IN (?,?,?), and the IDs
        // bind in list order.
        String placeholders = String.join(",", Collections.nCopies(knowledgeIds.size(), "?"));
        String sql = String.format("DELETE FROM T_ABI_AI_KNOWLEDGE_DATA WHERE FKNOWLEDGEID IN (%s)", placeholders);

        try {
            dbExecutor.execute(sql, knowledgeIds.toArray());
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete knowledge data by ids: count=" + knowledgeIds.size(), e);
        }
    }

    /**
     * 删除主题下全局同义词知识库记录（sourceType = "0"）
     */
    private void deleteGlobalSynonymBySubject(String subjectId) {
        try {
            // Matches the source ID directly against the subject ID passed in, with no config
            // join.
            dbExecutor.execute(
                "DELETE FROM T_ABI_AI_KNOWLEDGE WHERE FSOURCETYPE = '0' AND FSOURCEID = ?",
                new Object[]{subjectId}
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete global synonym by subject: subject=" + subjectId, e);
        }
    }

    /**
     * 根据字段来源 ID 列表删除字段类知识库记录（sourceType = "1/2/3/4"）
     */
    private void deleteFieldTypesBySourceIds(List<String> fieldSourceIds) {
        // Returns early on an empty list so an empty IN clause is never built.
        if (fieldSourceIds.isEmpty()) {
            return;
        }

        String placeholders = String.join(",", Collections.nCopies(fieldSourceIds.size(), "?"));
        // Removes only types '1' to '4'. A source ID that also appears on a type '0' or '5' record
        // leaves those rows alone.
        String sql = String.format("DELETE FROM T_ABI_AI_KNOWLEDGE WHERE FSOURCETYPE IN ('1','2','3','4') AND FSOURCEID IN (%s)",
                                   placeholders);

        try {
            dbExecutor.execute(sql, fieldSourceIds.toArray());
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete field types by source ids: count=" + fieldSourceIds.size(), e);
        }
    }

    /**
     * 根据表来源 ID 列表删除表类知识库记录（sourceType = "5"）
     */
    private void deleteTableTypesBySourceIds(List<String> tableSourceIds) {
        if (tableSourceIds.isEmpty()) {
            return;
        }

        String placeholders = String.join(",", Collections.nCopies(tableSourceIds.size(), "?"));
        // Removes only type '5' rows, bound to the table config FIDs collected earlier.
        String sql = String.format("DELETE FROM T_ABI_AI_KNOWLEDGE WHERE FSOURCETYPE = '5' AND FSOURCEID IN (%s)",
                                   placeholders);

        try {
            dbExecutor.execute(sql, tableSourceIds.toArray());
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete table types by source ids: count=" + tableSourceIds.size(), e);
        }
    }

    /**
     * 根据主题 ID 和字段来源 ID 列表查询所有知识库记录（无表来源）
     */
    private List<Knowledge> listAllBySubject(String subjectId, List<String> fieldSourceIds) {
        // Passes an empty table list, so the call lands in either the synonym-only branch or the
        // field-only branch below.
        return listAllBySubject(subjectId, fieldSourceIds, Collections.emptyList());
    }

    /**
     * 根据主题 ID、字段来源 ID 列表和表来源 ID 列表查询所有知识库记录
     */
    private List<Knowledge> listAllBySubject(String subjectId, List<String> fieldSourceIds, List<String> tableSourceIds) {
        // 如果字段和表来源都为空，只返回全局同义词
        if (fieldSourceIds.isEmpty() && tableSourceIds.isEmpty()) {
            // With no source IDs, the only possible record is the type '0' one, found through the
            // subject config join. The result is an immutable list of zero or one element, so
            // callers must not add to it.
            Knowledge globalSynonym = findGlobalSynonymBySubject(subjectId);
            return globalSynonym != null ? Collections.singletonList(globalSynonym) : Collections.emptyList();
        }

        // 如果同时有字段和表来源，合并为 OR 条件
        if (!tableSourceIds.isEmpty() && !fieldSourceIds.isEmpty()) {
            // Builds one query with three OR groups, where the type '0' record is matched by a
            // source ID equal to the subject ID. Parameters bind as subject ID, then all field
            // IDs, then all table IDs, matching placeholder order. Example: two field IDs and one
            // table ID give four parameters, with IN (?,?) and IN (?).
            String fieldPlaceholders = String.join(",", Collections.nCopies(fieldSourceIds.size(), "?"));
            String tablePlaceholders = String.join(",", Collections.nCopies(tableSourceIds.size(), "?"));
            String sql = String.format(
                    "SELECT FID, FSOURCETYPE, FSOURCEID, FSTATUS, FSTORAGETYPE, FFILENAME, FSYNCTIME, FCREATETIME, FUPDATETIME " +
                    "FROM T_ABI_AI_KNOWLEDGE " +
                    "WHERE (FSOURCETYPE = '0' AND FSOURCEID = ?) " +
                    "OR (FSOURCETYPE IN ('1','2','3','4') AND FSOURCEID IN (%s)) " +
                    "OR (FSOURCETYPE = '5' AND FSOURCEID IN (%s))", fieldPlaceholders, tablePlaceholders);

            List<Object> params = new ArrayList<>();
            params.add(subjectId);
            params.addAll(fieldSourceIds);
            params.addAll(tableSourceIds);

            try {
                return dbExecutor.query(sql, params.toArray(), rs -> {
                    List<Knowledge> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(mapRow(rs));
                    }
                    return list;
                });
            } catch (Exception e) {
                throw new RuntimeException("Failed to list all knowledge by subject (with table): subject=" + subjectId, e);
            }
        }

        // 如果只有字段来源
        if (!fieldSourceIds.isEmpty()) {
            // Field-only case: the type '0' record, matched by a source ID equal to the subject
            // ID, comes back in the same query as the field records.
            String placeholders = String.join(",", Collections.nCopies(fieldSourceIds.size(), "?"));
            String sql = String.format(
                    "SELECT FID, FSOURCETYPE, FSOURCEID, FSTATUS, FSTORAGETYPE, FFILENAME, FSYNCTIME, FCREATETIME, FUPDATETIME " +
                    "FROM T_ABI_AI_KNOWLEDGE " +
                    "WHERE (FSOURCETYPE = '0' AND FSOURCEID = ?) " +
                    "OR (FSOURCETYPE IN ('1','2','3','4') AND FSOURCEID IN (%s))", placeholders);

            List<Object> params = new ArrayList<>();
            params.add(subjectId);
            params.addAll(fieldSourceIds);

            try {
                return dbExecutor.query(sql, params.toArray(), rs -> {
                    List<Knowledge> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(mapRow(rs));
                    }
                    return list;
                });
            } catch (Exception e) {
                throw new RuntimeException("Failed to list all knowledge by subject: subject=" + subjectId, e);
            }
        }

        // 如果只有表来源：全局同义词单独查询，再查询表类知识
        List<Knowledge> result = new ArrayList<>();
        // Table-only case runs two queries: first the type '0' record through the subject config
        // join, then the type '5' records, appended after it in a mutable list.
        Knowledge globalSynonym = findGlobalSynonymBySubject(subjectId);
        if (globalSynonym != null) {
            result.add(globalSynonym);
        }

        String tablePlaceholders = String.join(",", Collections.nCopies(tableSourceIds.size(), "?"));
        String sql = String.format(
                "SELECT FID, FSOURCETYPE, FSOURCEID, FSTATUS, FSTORAGETYPE, FFILENAME, FSYNCTIME, FCREATETIME, FUPDATETIME " +
                "FROM T_ABI_AI_KNOWLEDGE " +
                "WHERE FSOURCETYPE = '5' AND FSOURCEID IN (%s)", tablePlaceholders);

        try {
            List<Knowledge> tableKnowledges = dbExecutor.query(sql, tableSourceIds.toArray(), rs -> {
                List<Knowledge> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(mapRow(rs));
                }
                return list;
            });
            result.addAll(tableKnowledges);
            return result;
        } catch (Exception e) {
            throw new RuntimeException("Failed to list table knowledge by subject: subject=" + subjectId, e);
        }
    }

    /**
     * 删除知识库文件
     */
    private void deleteKnowledgeFile(Knowledge knowledge) {
        // Builds a file updater from the current user context, the knowledge file type and the
        // stored file name, then calls deleteIgnoreUserId. Any failure is logged and swallowed, so
        // the remaining deletes in deleteAllBySubject still run.
        try {
            // 使用 FileFactory 删除文件（忽略异常，不影响主流程）
            IFileUpdater iFileUpdater = FileFactory.newFileUpdater(
                    UserContext.getCurrent(),
                    PersistentFileType.KNOWLEDGE,
                    knowledge.getFileName()
            );
            iFileUpdater.deleteIgnoreUserId();
        } catch (Exception e) {
            // 忽略文件删除异常
            LogUtil.error("Failed to delete knowledge file: knowledgeId=" + knowledge.getId() +
                         ", fileName=" + knowledge.getFileName(), e);
        }
    }

    /**
     * 查询知识库下的所有召回数据
     */
    public List<KnowledgeData> listKnowledgeDataByKnowledge(String knowledgeId) {
        try {
            // Maps each recall row's ID, record ID and content, and converts its status code with
            // KnowledgeDataStatus.fromCode; timestamps are not read. An ID with no rows yields an
            // empty list.
            return dbExecutor.query(
                    "SELECT FID, FKNOWLEDGEID, FCONTENT, FSTATUS FROM T_ABI_AI_KNOWLEDGE_DATA WHERE FKNOWLEDGEID = ?",
                    new Object[]{knowledgeId},
                    rs -> {
                        List<KnowledgeData> list = new ArrayList<>();
                        while (rs.next()) {
                            KnowledgeData d = new KnowledgeData();
                            d.setId(rs.getString("FID"));
                            d.setKnowledgeId(rs.getString("FKNOWLEDGEID"));
                            d.setContent(rs.getString("FCONTENT"));
                            d.setStatus(KnowledgeDataStatus.fromCode(rs.getString("FSTATUS")));
                            list.add(d);
                        }
                        return list;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to query recall data: knowledgeId=" + knowledgeId, e);
        }
    }

    /**
     * 批量插入召回数据（状态为未处理）
     */
    public void batchInsertKnowledgeData(String knowledgeId, List<KnowledgeData> knowledgeDataList) {
        // An empty list returns before logging or any query.
        if (knowledgeDataList.isEmpty()) {
            return;
        }

        LogUtil.info("ABI-AI-KNOWLEDGE batchInsertKnowledgeData start, knowledgeId=" + knowledgeId + ", contentCount=" + knowledgeDataList.size());

        // 分批次批量插入，每批 500 条
        final int batchSize = 500;

        // 过滤已存在的记录（去重）
        Date now = new Date();
        // Each candidate costs one existence query. Only rows whose content is not already stored
        // for this record are queued, with the caller-supplied ID as FID. The check sees only
        // stored rows, so two equal contents within the same input list are both queued.
        List<Object[]> params = new ArrayList<>();
        for (KnowledgeData knowledgeData : knowledgeDataList) {
            // 去重查询：检查是否已存在相同内容
            if (existsKnowledgeData(knowledgeId, knowledgeData.getContent())) {
                // 已存在，跳过
                continue;
            }
            params.add(new Object[]{
                    knowledgeData.getId(),
                    knowledgeId,
                    knowledgeData.getContent(),
                    now,
                    now
            });
        }

        // 如果所有记录都已存在，无需插入
        if (params.isEmpty()) {
            return;
        }

        try {
            // 分批次批量插入
            for (int i = 0; i < params.size(); i += batchSize) {
                // Sends slices of at most 500 rows: 1200 queued rows go out as 0–500, 500–1000 and
                // 1000–1200. Every new row gets status '0' and the same creation and update time.
                int end = Math.min(i + batchSize, params.size());
                List<Object[]> batchParams = params.subList(i, end);

                dbExecutor.executeBatch(
                        "INSERT INTO T_ABI_AI_KNOWLEDGE_DATA (FID, FKNOWLEDGEID, FCONTENT, FSTATUS, FCREATETIME, FUPDATETIME) VALUES (?, ?, ?, '0', ?, ?)",
                        batchParams
                );
            }
            // The logged count is the number of rows queued after the existence checks, not the
            // input size.
            LogUtil.info("ABI-AI-KNOWLEDGE batchInsertKnowledgeData completed, knowledgeId=" + knowledgeId + ", inserted=" + params.size());
        } catch (Exception e) {
            throw new RuntimeException("Failed to batch insert knowledge data: knowledgeId=" + knowledgeId, e);
        }
    }

    /**
     * 检查召回数据是否已存在（用于去重）
     */
    private boolean existsKnowledgeData(String knowledgeId, String content) {
        try {
            // Returns true when at least one row has this record ID and exactly this content. A
            // query failure returns false, so the row is queued for insert anyway.
            return dbExecutor.query(
                    "SELECT FID FROM T_ABI_AI_KNOWLEDGE_DATA WHERE FKNOWLEDGEID = ? AND FCONTENT = ?",
                    new Object[]{knowledgeId, content},
                    rs -> rs.next()
            );
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 删除不在当前内容列表中的召回数据（清理过期数据）
     */
    public void deleteOutdatedKnowledgeData(String knowledgeId, List<String> retainContents) {
        // An empty retain list deletes nothing rather than everything, returning before the SQL is
        // built.
        if (retainContents.isEmpty()) {
            return;
        }

        LogUtil.info("ABI-AI-KNOWLEDGE deleteOutdatedKnowledgeData start, knowledgeId=" + knowledgeId + ", retainCount=" + retainContents.size());

        String placeholders = String.join(",", Collections.nCopies(retainContents.size(), "?"));
        // Removes every row of the record whose content is not in the retain list; the record ID
        // binds first, then the contents. Example: retaining a and b on a record holding a, b and
        // c deletes only c.
        String sql = String.format(
                "DELETE FROM T_ABI_AI_KNOWLEDGE_DATA " +
                "WHERE FKNOWLEDGEID = ? AND FCONTENT NOT IN (%s)", placeholders);

        List<Object> params = new ArrayList<>();
        params.add(knowledgeId);
        params.addAll(retainContents);

        try {
            dbExecutor.execute(sql, params.toArray());
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete outdated recall data: knowledgeId=" + knowledgeId, e);
        }
    }

    /**
     * 更新召回数据状态
     */
    public void updateKnowledgeDataStatus(String recordId, KnowledgeDataStatus status) {
        try {
            // Changes one recall row by its own FID; the record's status is kept separately
            // through updateStatus.
            dbExecutor.execute(
                    "UPDATE T_ABI_AI_KNOWLEDGE_DATA SET FSTATUS = ?, FUPDATETIME = ? WHERE FID = ?",
                    new Object[]{status.getCodeStr(), new Date(), recordId}
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to update knowledge data status: recordId=" + recordId, e);
        }
    }

    /**
     * 批量更新召回数据状态
     */
    public void batchUpdateKnowledgeDataStatus(List<String> recordIds, KnowledgeDataStatus status) {
        if (recordIds.isEmpty()) {
            return;
        }

        LogUtil.info("ABI-AI-KNOWLEDGE batchUpdateKnowledgeDataStatus start, recordCount=" + recordIds.size() + ", status=" + status);

        // Status and timestamp bind ahead of the IDs to match placeholder order, so two IDs give
        // four parameters.
        String placeholders = String.join(",", Collections.nCopies(recordIds.size(), "?"));
        String sql = String.format(
                "UPDATE T_ABI_AI_KNOWLEDGE_DATA SET FSTATUS = ?, FUPDATETIME = ? " +
                "WHERE FID IN (%s)", placeholders);

        List<Object> params = new ArrayList<>();
        params.add(status.getCodeStr());
        params.add(new Date());
        params.addAll(recordIds);

        try {
            dbExecutor.execute(sql, params.toArray());
        } catch (Exception e) {
            throw new RuntimeException("Failed to batch update knowledge data status: recordIds=" + recordIds, e);
        }
    }

    /**
     * 根据知识库 ID 删除召回数据
     */
    public void deleteKnowledgeDataByKnowledge(String knowledgeId) {
        LogUtil.info("ABI-AI-KNOWLEDGE deleteKnowledgeDataByKnowledge start, knowledgeId=" + knowledgeId);
        try {
            // Removes all recall rows of one record, without touching the record itself or any
            // stored file.
            dbExecutor.execute(
                    "DELETE FROM T_ABI_AI_KNOWLEDGE_DATA WHERE FKNOWLEDGEID = ?",
                    new Object[]{knowledgeId}
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to delete recall data by knowledge: knowledgeId=" + knowledgeId, e);
        }
    }

    /**
     * 生成 UUID
     */
    public String genUUID() {
        // Returns an ID from the same generator getOrCreate uses for new record FIDs.
        return dbExecutor.genUUID();
    }

    /**
     * 按 KnowledgeSourceType.getEmbeddingOrder() 给出的顺序排序
     */
    private void sortByEmbeddingOrder(List<Knowledge> list) {
        List<KnowledgeSourceType> order = KnowledgeSourceType.getEmbeddingOrder();
        // Ranks each record by its source type's position in the embedding order. A type missing
        // from that order has index -1, which is mapped to Integer.MAX_VALUE so it sorts last.
        // With order [A, B], types B, X, A sort as A, B, X. List.sort is stable, so records of
        // equal rank keep their query order.
        list.sort((a, b) -> {
            int indexA = order.indexOf(a.getSourceType());
            int indexB = order.indexOf(b.getSourceType());
            // 不在排序列表中的放在最后
            return Integer.compare(indexA < 0 ? Integer.MAX_VALUE : indexA,
                                  indexB < 0 ? Integer.MAX_VALUE : indexB);
        });
    }

    /**
     * Copies one row into a Knowledge, turning the four code columns into enums through their
     * fromCode methods. JDBC getTimestamp returns null for a NULL column, so the sync time stays
     * null until updateStatus has written it.
     */
    private Knowledge mapRow(ResultSet rs) throws SQLException {
        Knowledge k = new Knowledge();
        k.setId(rs.getString("FID"));
        k.setSourceType(KnowledgeSourceType.fromCode(rs.getString("FSOURCETYPE")));
        k.setSourceId(rs.getString("FSOURCEID"));
        k.setStatus(KnowledgeVectorStatus.fromCode(rs.getString("FSTATUS")));
        k.setStorageType(KnowledgeStorageType.fromCode(rs.getString("FSTORAGETYPE")));
        k.setFileName(rs.getString("FFILENAME"));
        k.setSyncTime(rs.getTimestamp("FSYNCTIME"));
        k.setCreateTime(rs.getTimestamp("FCREATETIME"));
        k.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        return k;
    }
}
