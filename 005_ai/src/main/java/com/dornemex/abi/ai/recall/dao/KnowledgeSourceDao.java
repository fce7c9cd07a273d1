/*
 * Answers questions about AI configuration by running parameterized SQL through one shared
 * executor against the subject, table and field config tables and the synonym word and item
 * tables. The two enablement checks log any failure and return false, while the other public
 * methods wrap failures in a RuntimeException. resolve picks one of three private single-row
 * lookups by source type, and each builds a KnowledgeSource from the config row whose FID matches.
 * Field queries join field config to table config on subject, table and sub-table name, keeping
 * only rows where both sides are enabled. Synonym queries select rows by a word-type and
 * entity-type code pair, and lookupStandardWord maps source types to the same pairs.
 */
package com.dornemex.abi.ai.recall.dao;

import com.dornemex.abi.ai.recall.domain.strategy.RecallStrategyType;
import com.dornemex.abi.ai.recall.enums.KnowledgeSourceType;
import com.dornemex.abi.ai.recall.model.KnowledgeSource;
import com.dornemex.abi.ai.recall.model.RecallItem;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.util.LogUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 知识源数据访问层
 * <p>负责：AI可用性判定、知识源类型解析、字段/同义词/维度成员的集中查询。</p>
 */
public class KnowledgeSourceDao {

    /**
     * Used by every method; each query passes its SQL, a positional parameter array and a lambda
     * that turns the ResultSet into the return value.
     */
    private final IDBExecutor dbExecutor;

    public KnowledgeSourceDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Only the first matching row is read; no config row gives false, as does any exception, so a
     * database error makes the subject look disabled instead of propagating.
     */
    public boolean isSubjectAIEnabled(String subjectId) {
        try {
            return dbExecutor.query(
                    "SELECT FENABLED FROM T_ABI_AI_SUBJECT_CONFIG WHERE FSUBJECTID = ?",
                    new Object[]{subjectId},
                    rs -> rs.next() && rs.getBoolean("FENABLED")
            );
        } catch (Exception e) {
            LogUtil.error("Failed to check AI enabled status: subjectId=" + subjectId, e);
            return false;
        }
    }

    /**
     * A subject/table pair can have several config rows (the table config carries a sub-table
     * name), so all rows are scanned and true is returned as soon as any one is enabled; e.g. a
     * disabled main-table row plus an enabled sub-table row gives true. Errors are logged and give
     * false.
     */
    public boolean isTableAIEnabled(String subjectId, String tableId) {
        try {
            return dbExecutor.query(
                    "SELECT FENABLED FROM T_ABI_AI_TABLE_CONFIG WHERE FSUBJECTID = ? AND FTABLEID = ?",
                    new Object[]{subjectId, tableId},
                    rs -> {
                        while (rs.next()) {
                            if (rs.getBoolean("FENABLED")) {
                                return true;
                            }
                        }
                        return false;
                    }
            );
        } catch (Exception e) {
            LogUtil.error("Failed to check table AI enabled: subjectId=" + subjectId + ", tableId=" + tableId, e);
            return false;
        }
    }

    /**
     * DISTINCT collapses the several config rows one table can have into one id; disabled rows are
     * included. An empty list means the subject has no table config at all.
     */
    public List<String> queryAllTableIds(String subjectId) {
        try {
            return dbExecutor.query(
                    "SELECT DISTINCT FTABLEID FROM T_ABI_AI_TABLE_CONFIG WHERE FSUBJECTID = ?",
                    new Object[]{subjectId},
                    rs -> {
                        List<String> ids = new ArrayList<>();
                        while (rs.next()) {
                            ids.add(rs.getString("FTABLEID"));
                        }
                        return ids;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to query all table ids by subject: subjectId=" + subjectId, e);
        }
    }

    /**
     * Same as queryAllTableIds but keeps only rows whose FENABLED equals the string '1'; a table
     * is listed if at least one of its rows is enabled.
     */
    public List<String> queryAllEnableTableIds(String subjectId) {
        try {
            return dbExecutor.query(
                    "SELECT DISTINCT FTABLEID FROM T_ABI_AI_TABLE_CONFIG WHERE FSUBJECTID = ? AND FENABLED = '1'",
                    new Object[]{subjectId},
                    rs -> {
                        List<String> ids = new ArrayList<>();
                        while (rs.next()) {
                            ids.add(rs.getString("FTABLEID"));
                        }
                        return ids;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to query enabled table ids by subject: subjectId=" + subjectId, e);
        }
    }

    /**
     * Returns config row ids (FID), not table ids, so one table can yield several ids, one per
     * enabled row.
     */
    public List<String> queryEnabledTableConfigIds(String subjectId, String tableId) {
        try {
            return dbExecutor.query(
                    "SELECT FID FROM T_ABI_AI_TABLE_CONFIG WHERE FSUBJECTID = ? AND FTABLEID = ? AND FENABLED = '1'",
                    new Object[]{subjectId, tableId},
                    rs -> {
                        List<String> ids = new ArrayList<>();
                        while (rs.next()) {
                            ids.add(rs.getString("FID"));
                        }
                        return ids;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to query enabled table config ids: subjectId=" + subjectId + ", tableId=" + tableId, e);
        }
    }

    /**
     * Comparisons use ==, so a null sourceType, and every type other than GLOBAL_SYNONYM and
     * TABLE, falls through to the field config lookup. Each branch returns null when no row has
     * the given FID.
     */
    public KnowledgeSource resolve(KnowledgeSourceType sourceType, String sourceId) {
        if (sourceType == KnowledgeSourceType.GLOBAL_SYNONYM) {
            return resolveFromSubjectConfig(sourceType, sourceId);
        } else if (sourceType == KnowledgeSourceType.TABLE) {
            return resolveFromTableConfig(sourceType, sourceId);
        } else {
            return resolveFromFieldConfig(sourceType, sourceId);
        }
    }

    /**
     * Despite the parameter name, the value is compared with TC.FSUBJECTID, so callers pass a
     * subject id. A field is returned only when both its own config row and the config row of its
     * table and sub-table are enabled.
     */
    public List<FieldInfo> queryAIEnabledFields(String subjectConfigId) {
        try {
            // SQL NULL = NULL is not true, so the OR branch is what lets a field with no sub-table
            // name join a table config row that also has none.
            return dbExecutor.query(
                    "SELECT FC.FID, FC.FFIELDID, FC.FENABLEDIMVECTORIZE, FC.FFIELDTYPE FROM T_ABI_AI_FIELD_CONFIG FC JOIN T_ABI_AI_TABLE_CONFIG TC ON FC.FSUBJECTID = TC.FSUBJECTID AND FC.FTABLEID = TC.FTABLEID AND (FC.FSUBTABLENAME = TC.FSUBTABLENAME OR (FC.FSUBTABLENAME IS NULL AND TC.FSUBTABLENAME IS NULL)) WHERE TC.FSUBJECTID = ? AND FC.FENABLED = '1' AND TC.FENABLED = '1'",
                    new Object[]{subjectConfigId},
                    rs -> {
                        List<FieldInfo> fields = new ArrayList<>();
                        while (rs.next()) {
                            fields.add(mapFieldInfo(rs));
                        }
                        return fields;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to query AI enabled fields by subject: subject=" + subjectConfigId, e);
        }
    }

    /**
     * Same join and enabled filters as queryAIEnabledFields, narrowed to one table; all sub-tables
     * of that table are included.
     */
    public List<FieldInfo> queryAIEnabledFieldsByTable(String subjectId, String tableId) {
        try {
            return dbExecutor.query(
                    "SELECT FC.FID, FC.FFIELDID, FC.FENABLEDIMVECTORIZE, FC.FFIELDTYPE FROM T_ABI_AI_FIELD_CONFIG FC JOIN T_ABI_AI_TABLE_CONFIG TC ON FC.FSUBJECTID = TC.FSUBJECTID AND FC.FTABLEID = TC.FTABLEID AND (FC.FSUBTABLENAME = TC.FSUBTABLENAME OR (FC.FSUBTABLENAME IS NULL AND TC.FSUBTABLENAME IS NULL)) WHERE TC.FSUBJECTID = ? AND TC.FTABLEID = ? AND FC.FENABLED = '1' AND TC.FENABLED = '1'",
                    new Object[]{subjectId, tableId},
                    rs -> {
                        List<FieldInfo> fields = new ArrayList<>();
                        while (rs.next()) {
                            fields.add(mapFieldInfo(rs));
                        }
                        return fields;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to query AI enabled fields by table: subject=" + subjectId + ", table=" + tableId, e);
        }
    }

    /**
     * Builds FIELD-type sources directly from the joined rows, carrying subject, table and
     * sub-table name so callers need no second resolve per field.
     */
    public List<KnowledgeSource> queryAIEnabledFieldSourcesByTable(String subjectId, String tableId,
                                                                     String subTableName) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FC.FID, FC.FFIELDID, FC.FFIELDTYPE, FC.FTABLEID, FC.FSUBJECTID,")
           .append(" FC.FSUBTABLENAME FROM T_ABI_AI_FIELD_CONFIG FC")
           .append(" JOIN T_ABI_AI_TABLE_CONFIG TC")
           .append(" ON FC.FSUBJECTID = TC.FSUBJECTID")
           .append(" AND FC.FTABLEID = TC.FTABLEID")
           .append(" AND (FC.FSUBTABLENAME = TC.FSUBTABLENAME")
           .append(" OR (FC.FSUBTABLENAME IS NULL AND TC.FSUBTABLENAME IS NULL))")
           .append(" WHERE TC.FSUBJECTID = ? AND TC.FTABLEID = ?")
           .append(" AND FC.FENABLED = '1' AND TC.FENABLED = '1'");

        List<Object> params = new ArrayList<>();
        params.add(subjectId);
        params.add(tableId);

        // The sub-table filter is added only for a non-empty name; null or "" returns fields of
        // every sub-table. With a name given, field rows whose sub-table name is NULL cannot match
        // the equality.
        if (subTableName != null && !subTableName.isEmpty()) {
            sql.append(" AND FC.FSUBTABLENAME = ?");
            params.add(subTableName);
        }

        try {
            return dbExecutor.query(
                sql.toString(),
                params.toArray(),
                rs -> {
                    List<KnowledgeSource> fields = new ArrayList<>();
                    while (rs.next()) {
                        KnowledgeSource source = new KnowledgeSource();
                        source.setSourceType(KnowledgeSourceType.FIELD);
                        source.setSourceId(rs.getString("FID"));
                        source.setSubjectId(rs.getString("FSUBJECTID"));
                        source.setTableId(rs.getString("FTABLEID"));
                        source.setSubTableName(rs.getString("FSUBTABLENAME"));
                        // Both sourceId and fieldId hold the field config row id (FID); the field
                        // identifier column FFIELDID goes into fieldName.
                        source.setFieldId(rs.getString("FID"));
                        source.setFieldName(rs.getString("FFIELDID"));
                        source.setFieldType(rs.getString("FFIELDTYPE"));
                        fields.add(source);
                    }
                    return fields;
                }
            );
        } catch (Exception e) {
            throw new RuntimeException(
                "Failed to query AI enabled field sources by table: subject=" + subjectId +
                ", table=" + tableId, e);
        }
    }

    /**
     * Field synonyms are rows with word type '2' and entity type '2' whose entity id is the field
     * config id. Null or empty synonym words are skipped, so the list may be shorter than the
     * joined rows; no rows gives an empty list.
     */
    public List<String> loadFieldSynonymMappingWords(String fieldConfigId) {
        try {
            return dbExecutor.query(
                    "SELECT si.FSYNONYMWORD FROM T_ABI_AI_SYNONYM_WORD sw " +
                            "JOIN T_ABI_AI_SYNONYM_ITEM si ON si.FSYNONYMWORDID = sw.FID " +
                            "WHERE sw.FWORDTYPE = '2' AND sw.FENTITYTYPE = '2' AND sw.FENTITYID = ?",
                    new Object[]{fieldConfigId},
                    rs -> {
                        List<String> words = new ArrayList<>();
                        while (rs.next()) {
                            String synonymWord = rs.getString("FSYNONYMWORD");
                            if (synonymWord != null && !synonymWord.isEmpty()) {
                                words.add(synonymWord);
                            }
                        }
                        return words;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to load field synonym mapping words: fieldConfigId=" + fieldConfigId, e);
        }
    }

    /**
     * Global synonyms use codes '1'/'1' and are keyed by the subject config id; null or empty
     * words are dropped as in the field variant.
     */
    public List<String> loadGlobalSynonymMappingWords(String subjectConfigId) {
        try {
            return dbExecutor.query(
                    "SELECT si.FSYNONYMWORD FROM T_ABI_AI_SYNONYM_WORD sw " +
                            "JOIN T_ABI_AI_SYNONYM_ITEM si ON si.FSYNONYMWORDID = sw.FID " +
                            "WHERE sw.FWORDTYPE = '1' AND sw.FENTITYTYPE = '1' AND sw.FENTITYID = ?",
                    new Object[]{subjectConfigId},
                    rs -> {
                        List<String> words = new ArrayList<>();
                        while (rs.next()) {
                            String synonymWord = rs.getString("FSYNONYMWORD");
                            if (synonymWord != null && !synonymWord.isEmpty()) {
                                words.add(synonymWord);
                            }
                        }
                        return words;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to load global synonym mapping words: subjectConfigId=" + subjectConfigId, e);
        }
    }

    /**
     * Dimension-member synonyms use word type '3' with entity type '2', keyed by the field config
     * id, and each result pairs the synonym with its standard word. Only the synonym is checked
     * for null or empty; the standard word is copied as read.
     */
    public List<SynonymMapping> loadDimMemberSynonymMappings(String fieldConfigId) {
        try {
            return dbExecutor.query(
                    "SELECT sw.FSTANDARDWORD, si.FSYNONYMWORD " +
                            "FROM T_ABI_AI_SYNONYM_WORD sw " +
                            "JOIN T_ABI_AI_SYNONYM_ITEM si ON si.FSYNONYMWORDID = sw.FID " +
                            "WHERE sw.FWORDTYPE = '3' AND sw.FENTITYTYPE = '2' AND sw.FENTITYID = ?",
                    new Object[]{fieldConfigId},
                    rs -> {
                        List<SynonymMapping> mappings = new ArrayList<>();
                        while (rs.next()) {
                            String synonymWord = rs.getString("FSYNONYMWORD");
                            if (synonymWord != null && !synonymWord.isEmpty()) {
                                SynonymMapping mapping = new SynonymMapping();
                                mapping.setSynonymWord(synonymWord);
                                mapping.setStandardWord(rs.getString("FSTANDARDWORD"));
                                mappings.add(mapping);
                            }
                        }
                        return mappings;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to load dim member synonym mappings: fieldConfigId=" + fieldConfigId, e);
        }
    }

    /**
     * Returns the standard word of the first row whose synonym equals synonymWord exactly, or null
     * when none matches.
     */
    public String lookupStandardWord(KnowledgeSourceType sourceType, String sourceId, String synonymWord) {
        String wordTypeCode;
        String entityTypeCode;
        // Switching on a null sourceType throws NullPointerException before any query runs.
        switch (sourceType) {
            case FIELD_SYNONYM:
                wordTypeCode = "2";
                entityTypeCode = "2";
                break;
            case GLOBAL_SYNONYM:
                wordTypeCode = "1";
                entityTypeCode = "1";
                break;
            case DIM_MEMBER_SYNONYM:
                wordTypeCode = "3";
                entityTypeCode = "2";
                break;
            // Source types without synonym codes, such as TABLE or FIELD, return null without
            // touching the database.
            default:
                return null;
        }
        try {
            return dbExecutor.query(
                    "SELECT sw.FSTANDARDWORD FROM T_ABI_AI_SYNONYM_WORD sw " +
                            "JOIN T_ABI_AI_SYNONYM_ITEM si ON si.FSYNONYMWORDID = sw.FID " +
                            "WHERE sw.FWORDTYPE = ? AND sw.FENTITYTYPE = ? AND sw.FENTITYID = ?" +
                            " AND si.FSYNONYMWORD = ?",
                    new Object[]{wordTypeCode, entityTypeCode, sourceId, synonymWord},
                    rs -> rs.next() ? rs.getString("FSTANDARDWORD") : null
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to lookup standard word: sourceType=" + sourceType +
                    ", sourceId=" + sourceId + ", synonymWord=" + synonymWord, e);
        }
    }

    /**
     * Searches every enabled field of the subject, with no table or sub-table restriction.
     */
    public List<RecallItem> matchFieldByName(String fieldName, String subjectId) {
        return matchFieldByName(fieldName, subjectId, null, null);
    }

    /**
     * Matches fields whose FFIELDID equals fieldName exactly, within enabled field and table
     * config rows of the subject, and wraps each hit as a RecallItem.
     */
    public List<RecallItem> matchFieldByName(String fieldName, String subjectId,
                                              String tableId, String subTableName) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT FC.FID, FC.FFIELDID, FC.FFIELDTYPE, TC.FTABLEID, TC.FSUBJECTID, TC.FSUBTABLENAME ")
           .append("FROM T_ABI_AI_FIELD_CONFIG FC ")
           .append("JOIN T_ABI_AI_TABLE_CONFIG TC ")
           .append("ON FC.FSUBJECTID = TC.FSUBJECTID ")
           .append("AND FC.FTABLEID = TC.FTABLEID ")
           .append("AND (FC.FSUBTABLENAME = TC.FSUBTABLENAME ")
           .append("OR (FC.FSUBTABLENAME IS NULL AND TC.FSUBTABLENAME IS NULL)) ")
           .append("WHERE TC.FSUBJECTID = ? ")
           .append("AND FC.FFIELDID = ? ")
           .append("AND FC.FENABLED = '1' AND TC.FENABLED = '1'");

        List<Object> params = new ArrayList<>();
        params.add(subjectId);
        params.add(fieldName);

        // subTableName is considered only together with tableId; e.g. tableId "T1" with
        // subTableName null restricts to T1 but keeps all its sub-tables, and a subTableName with
        // a null tableId is ignored.
        if (tableId != null) {
            sql.append(" AND TC.FTABLEID = ?");
            params.add(tableId);
            if (subTableName != null) {
                sql.append(" AND TC.FSUBTABLENAME = ?");
                params.add(subTableName);
            }
        }

        try {
            return dbExecutor.query(
                    sql.toString(),
                    params.toArray(),
                    rs -> {
                        List<RecallItem> list = new ArrayList<>();
                        while (rs.next()) {
                            // The searched name itself becomes the recalled content of every
                            // returned item.
                            list.add(buildMatchResult(
                                    rs.getString("FID"),
                                    rs.getString("FFIELDID"),
                                    rs.getString("FFIELDTYPE"),
                                    rs.getString("FTABLEID"),
                                    rs.getString("FSUBJECTID"),
                                    rs.getString("FSUBTABLENAME"),
                                    fieldName
                            ));
                        }
                        return list;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to match field by name: fieldName=" + fieldName, e);
        }
    }

    /**
     * Only confirms that the subject config row exists; the subjectId set on the source is that
     * row's FID, the same value as sourceId.
     */
    private KnowledgeSource resolveFromSubjectConfig(KnowledgeSourceType sourceType, String sourceId) {
        try {
            return dbExecutor.query(
                    "SELECT FID FROM T_ABI_AI_SUBJECT_CONFIG WHERE FID = ?",
                    new Object[]{sourceId},
                    rs -> {
                        if (!rs.next()) {
                            return null;
                        }
                        KnowledgeSource ks = new KnowledgeSource();
                        ks.setSourceType(sourceType);
                        ks.setSourceId(sourceId);
                        ks.setSubjectId(rs.getString("FID"));
                        return ks;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to resolve subject config source: sourceId=" + sourceId, e);
        }
    }

    private KnowledgeSource resolveFromTableConfig(KnowledgeSourceType sourceType, String sourceId) {
        try {
            return dbExecutor.query(
                    "SELECT FID, FSUBJECTID, FTABLEID, FSUBTABLENAME FROM T_ABI_AI_TABLE_CONFIG WHERE FID = ?",
                    new Object[]{sourceId},
                    rs -> {
                        if (!rs.next()) {
                            return null;
                        }
                        KnowledgeSource ks = new KnowledgeSource();
                        ks.setSourceType(sourceType);
                        ks.setSourceId(sourceId);
                        ks.setSubjectId(rs.getString("FSUBJECTID"));
                        ks.setTableId(rs.getString("FTABLEID"));
                        // 主表的子表名存为单个空格，按无子表处理
                        String subTableName = rs.getString("FSUBTABLENAME");
                        // Both " " and "" become null, so table sources for a main table carry no
                        // sub-table name.
                        ks.setSubTableName(subTableName == null || subTableName.trim().isEmpty() ? null : subTableName);
                        return ks;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to resolve table config source: sourceId=" + sourceId, e);
        }
    }

    /**
     * Copies the full field row; the sub-table name is stored as read, without the blank-to-null
     * step used for table sources.
     */
    private KnowledgeSource resolveFromFieldConfig(KnowledgeSourceType sourceType, String sourceId) {
        try {
            return dbExecutor.query(
                    "SELECT FID, FFIELDID, FFIELDTYPE, FTABLEID, FSUBJECTID, FSUBTABLENAME FROM T_ABI_AI_FIELD_CONFIG WHERE FID = ?",
                    new Object[]{sourceId},
                    rs -> {
                        if (!rs.next()) {
                            return null;
                        }
                        KnowledgeSource ks = new KnowledgeSource();
                        ks.setSourceType(sourceType);
                        ks.setSourceId(sourceId);
                        ks.setSubjectId(rs.getString("FSUBJECTID"));
                        ks.setTableId(rs.getString("FTABLEID"));
                        ks.setSubTableName(rs.getString("FSUBTABLENAME"));
                        // fieldId is the config row id, matching what
                        // queryAIEnabledFieldSourcesByTable puts there.
                        ks.setFieldId(rs.getString("FID"));
                        ks.setFieldName(rs.getString("FFIELDID"));
                        ks.setFieldType(rs.getString("FFIELDTYPE"));
                        return ks;
                    }
            );
        } catch (Exception e) {
            throw new RuntimeException("Failed to resolve field config source: sourceId=" + sourceId, e);
        }
    }

    /**
     * Reads exactly FID, FENABLEDIMVECTORIZE and FFIELDTYPE, so every query mapped here must
     * select those three columns.
     */
    private FieldInfo mapFieldInfo(ResultSet rs) throws SQLException {
        FieldInfo f = new FieldInfo();
        f.setFieldId(rs.getString("FID"));
        // getBoolean on the stored column value decides whether dimension members of this field
        // are marked for vectorizing.
        f.setDimVectorizeEnabled(rs.getBoolean("FENABLEDIMVECTORIZE"));
        f.setFieldType(rs.getString("FFIELDTYPE"));
        return f;
    }

    /**
     * Every result is tagged with source type GLOBAL_SYNONYM and recall type VECTOR whatever
     * matched, and the source gets no sourceId; callers that branch on these tags see the same
     * values for every name match.
     */
    private RecallItem buildMatchResult(String fieldId, String fieldName, String fieldType,
                                         String tableId, String subjectId, String subTableName,
                                         String recalledContent) {
        KnowledgeSource source = new KnowledgeSource();
        source.setSourceType(KnowledgeSourceType.GLOBAL_SYNONYM);
        source.setSubjectId(subjectId);
        source.setTableId(tableId);
        source.setFieldId(fieldId);
        source.setFieldName(fieldName);
        source.setFieldType(fieldType);
        source.setSubTableName(subTableName);

        RecallItem result = new RecallItem();
        result.setContent(recalledContent);
        result.setSource(source);
        result.setRecallType(RecallStrategyType.VECTOR);
        return result;
    }

    // ==================== 内部数据类 ====================

    public static class FieldInfo {
        /**
         * Field config row id (FID), not the field identifier column FFIELDID.
         */
        private String fieldId;
        /**
         * Taken from FENABLEDIMVECTORIZE by mapFieldInfo; false when the row value reads as false.
         */
        private boolean dimVectorizeEnabled;
        private String fieldType;

        public String getFieldId() {
            return fieldId;
        }

        public void setFieldId(String fieldId) {
            this.fieldId = fieldId;
        }

        public boolean isDimVectorizeEnabled() {
            return dimVectorizeEnabled;
        }

        public void setDimVectorizeEnabled(boolean dimVectorizeEnabled) {
            this.dimVectorizeEnabled = dimVectorizeEnabled;
        }

        public String getFieldType() {
            return fieldType;
        }

        public void setFieldType(String fieldType) {
            this.fieldType = fieldType;
        }
    }

    /**
     * One synonym-to-standard-word pair built by loadDimMemberSynonymMappings; the synonym is
     * never null or empty there, while the standard word can be null.
     */
    public static class SynonymMapping {
        private String synonymWord;
        private String standardWord;

        public String getSynonymWord() {
            return synonymWord;
        }

        public void setSynonymWord(String synonymWord) {
            this.synonymWord = synonymWord;
        }

        public String getStandardWord() {
            return standardWord;
        }

        public void setStandardWord(String standardWord) {
            this.standardWord = standardWord;
        }
    }
}
