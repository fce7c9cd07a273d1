/*
 * Holds the SQL text used to read and maintain knowledge records, their data rows, table, field
 * and subject AI configuration, synonyms and table metadata, as string constants with no logic.
 * Most statements bind values through JDBC-style ? placeholders in the order they appear.
 * Constants with %s or %d are templates that must be formatted first, usually with a comma-joined
 * run of ? markers, before those markers are bound. Constants ending in "IN (" are prefixes that
 * the caller completes with its own placeholders and a closing parenthesis. In each statement, the
 * ? values must be bound in the order the markers appear in the text.
 */
package com.dornemex.abi.ai.recall.constant;

/**
 * SQL 常量
 */
public final class SQLConstants {

    /**
     * The private constructor, together with the final class, means the class can't be
     * instantiated or subclassed, so it is used only through its static fields.
     */
    private SQLConstants() {
    }

    // ==================== 知识表 - t_abi_ai_knowledge ====================

    public static final String KNOWLEDGE_SELECT_BY_ID =
            "SELECT FID, FSOURCETYPE, FSOURCEID, FSTATUS, FSTORAGETYPE, FFILENAME, "
            + "FSYNCTIME, FCREATETIME, FUPDATETIME FROM T_ABI_AI_KNOWLEDGE WHERE FID = ?";

    /**
     * Returns the same nine columns in the same order as KNOWLEDGE_SELECT_BY_ID, so one result
     * reader fits both. Bind the source type first and the source id second.
     */
    public static final String KNOWLEDGE_SELECT_BY_SOURCE =
            "SELECT FID, FSOURCETYPE, FSOURCEID, FSTATUS, FSTORAGETYPE, FFILENAME, "
            + "FSYNCTIME, FCREATETIME, FUPDATETIME FROM T_ABI_AI_KNOWLEDGE "
            + "WHERE FSOURCETYPE = ? AND FSOURCEID = ?";

    /**
     * 按体系和 sourceType 查询字段相关知识
     */
    public static final String KNOWLEDGE_SELECT_FIELD_TYPE_BY_SUBJECT =
            "SELECT K.FID, K.FSOURCETYPE, K.FSOURCEID, K.FSTATUS, K.FSTORAGETYPE, K.FFILENAME, "
            + "K.FSYNCTIME, K.FCREATETIME, K.FUPDATETIME "
            + "FROM T_ABI_AI_KNOWLEDGE K "
            + "JOIN T_ABI_AI_FIELD_CONFIG FC ON K.FSOURCEID = FC.FID "
            + "JOIN T_ABI_AI_TABLE_CONFIG TC ON FC.FSUBJECTID = TC.FSUBJECTID AND FC.FTABLEID = TC.FTABLEID "
            + "WHERE TC.FSUBJECTID = ? AND K.FSOURCETYPE = ?";

    /**
     * 查询同义词类型知识（sourceType=0，按 subjectId 关联）
     */
    public static final String KNOWLEDGE_SELECT_GLOBAL_SYNONYM_BY_SUBJECT =
            "SELECT K.FID, K.FSOURCETYPE, K.FSOURCEID, K.FSTATUS, K.FSTORAGETYPE, K.FFILENAME, "
            + "K.FSYNCTIME, K.FCREATETIME, K.FUPDATETIME "
            + "FROM T_ABI_AI_KNOWLEDGE K "
            + "JOIN T_ABI_AI_SUBJECT_CONFIG SC ON K.FSOURCEID = SC.FID "
            + "WHERE K.FSOURCETYPE = '0' AND SC.FSUBJECTID = ?";

    /**
     * 查询 sourceType != 0（字段知识）的 sourceId 列表
     */
    public static final String KNOWLEDGE_SELECT_FIELD_SOURCE_IDS_BY_SUBJECT =
            "SELECT DISTINCT K.FSOURCEID FROM T_ABI_AI_KNOWLEDGE K "
            + "JOIN T_ABI_AI_FIELD_CONFIG FC ON K.FSOURCEID = FC.FID "
            + "JOIN T_ABI_AI_TABLE_CONFIG TC ON FC.FSUBJECTID = TC.FSUBJECTID AND FC.FTABLEID = TC.FTABLEID "
            + "WHERE TC.FSUBJECTID = ? AND K.FSOURCETYPE != '0'";

    /**
     * 按 tableId 过滤的 sourceType != 0 sourceId 列表
     */
    public static final String KNOWLEDGE_SELECT_FIELD_SOURCE_IDS_BY_TABLE =
            "SELECT DISTINCT K.FSOURCEID FROM T_ABI_AI_KNOWLEDGE K "
            + "JOIN T_ABI_AI_FIELD_CONFIG FC ON K.FSOURCEID = FC.FID "
            + "JOIN T_ABI_AI_TABLE_CONFIG TC ON FC.FSUBJECTID = TC.FSUBJECTID AND FC.FTABLEID = TC.FTABLEID "
            + "WHERE TC.FSUBJECTID = ? AND TC.FTABLEID = ? AND K.FSOURCETYPE != '0'";

    /**
     * 一次查询获取同义词知识（sourceType=0）和字段知识（sourceType 1,2,3,4，按 sourceId 列表）
     */
    public static final String KNOWLEDGE_SELECT_ALL_BY_SUBJECT =
            "SELECT FID, FSOURCETYPE, FSOURCEID, FSTATUS, FSTORAGETYPE, FFILENAME, "
            + "FSYNCTIME, FCREATETIME, FUPDATETIME FROM T_ABI_AI_KNOWLEDGE "
            + "WHERE (FSOURCETYPE = '0' AND FSOURCEID = ?) "
            + "OR (FSOURCETYPE IN ('1','2','3','4') AND FSOURCEID IN (%s))";

    /**
     * 全量查询 SQL，包含 sourceType=5 的表知识
     */
    public static final String KNOWLEDGE_SELECT_ALL_BY_SUBJECT_WITH_TABLE =
            "SELECT FID, FSOURCETYPE, FSOURCEID, FSTATUS, FSTORAGETYPE, FFILENAME, "
            + "FSYNCTIME, FCREATETIME, FUPDATETIME FROM T_ABI_AI_KNOWLEDGE "
            + "WHERE (FSOURCETYPE = '0' AND FSOURCEID = ?) "
            + "OR (FSOURCETYPE IN ('1','2','3','4') AND FSOURCEID IN (%s)) "
            + "OR (FSOURCETYPE = '5' AND FSOURCEID IN (%s))";

    /**
     * Seven markers bind FID, FSOURCETYPE, FSOURCEID, FSTORAGETYPE, FFILENAME, FCREATETIME and
     * FUPDATETIME in that order. FSTATUS is fixed to '0' for every new row, and FSYNCTIME is not
     * listed, so it takes the column default until KNOWLEDGE_UPDATE_STATUS sets it.
     */
    public static final String KNOWLEDGE_INSERT =
            "INSERT INTO T_ABI_AI_KNOWLEDGE (FID, FSOURCETYPE, FSOURCEID, FSTATUS, "
            + "FSTORAGETYPE, FFILENAME, FCREATETIME, FUPDATETIME) VALUES (?, ?, ?, '0', ?, ?, ?, ?)";

    /**
     * The bind order is new status, sync time, update time, then the knowledge FID. The status
     * change and the sync time are always written together in one statement.
     */
    public static final String KNOWLEDGE_UPDATE_STATUS =
            "UPDATE T_ABI_AI_KNOWLEDGE SET FSTATUS = ?, FSYNCTIME = ?, FUPDATETIME = ? WHERE FID = ?";

    /**
     * Changes only the file name and the update time. FSTATUS and FSYNCTIME keep their values, so
     * renaming does not mark a record as unsynced.
     */
    public static final String KNOWLEDGE_UPDATE_FILENAME =
            "UPDATE T_ABI_AI_KNOWLEDGE SET FFILENAME = ?, FUPDATETIME = ? WHERE FID = ?";

    /**
     * Touches only T_ABI_AI_KNOWLEDGE. The data-row deletes below match on FKNOWLEDGEID. To clear
     * those rows as well, read the FIDs before running this, because afterwards no statement here
     * can find them by source.
     */
    public static final String KNOWLEDGE_DELETE_BY_SOURCE =
            "DELETE FROM T_ABI_AI_KNOWLEDGE WHERE FSOURCETYPE = ? AND FSOURCEID = ?";

    /**
     * The source type is fixed in the text, so only the source id is bound. Knowledge rows of any
     * other source type that share the same FSOURCEID stay in place.
     */
    public static final String KNOWLEDGE_DELETE_GLOBAL_SYNONYM_BY_SUBJECT =
            "DELETE FROM T_ABI_AI_KNOWLEDGE WHERE FSOURCETYPE = '0' AND FSOURCEID = ?";

    /**
     * The %s must become one ? per field source id, for example "?, ?, ?" for three ids. An empty
     * list would produce "IN ()", which standard SQL rejects, so callers need at least one id.
     * Type '0' and type '5' rows are not affected.
     */
    public static final String KNOWLEDGE_DELETE_FIELD_TYPES_BY_SUBJECT =
            "DELETE FROM T_ABI_AI_KNOWLEDGE WHERE FSOURCETYPE IN ('1','2','3','4') AND FSOURCEID IN (%s)";

    /**
     * Same column list as the other knowledge selects. The source ids go into the %s list and are
     * the only bound values, because the type is fixed to '5'.
     */
    public static final String KNOWLEDGE_SELECT_TABLE_BY_SOURCE_IDS =
            "SELECT FID, FSOURCETYPE, FSOURCEID, FSTATUS, FSTORAGETYPE, FFILENAME, "
            + "FSYNCTIME, FCREATETIME, FUPDATETIME FROM T_ABI_AI_KNOWLEDGE "
            + "WHERE FSOURCETYPE = '5' AND FSOURCEID IN (%s)";

    /**
     * Pairs with KNOWLEDGE_SELECT_TABLE_BY_SOURCE_IDS. Selecting first with the same id list gives
     * the FIDs that the data-row delete by knowledge ids needs, since those FIDs can no longer be
     * found after this runs.
     */
    public static final String KNOWLEDGE_DELETE_TABLE_TYPES_BY_SOURCE_IDS =
            "DELETE FROM T_ABI_AI_KNOWLEDGE WHERE FSOURCETYPE = '5' AND FSOURCEID IN (%s)";

    // ==================== 知识数据表 - t_abi_ai_knowledge_data ====================

    public static final String KNOWLEDGE_DATA_SELECT_BY_KNOWLEDGE =
            "SELECT FID, FKNOWLEDGEID, FCONTENT, FSTATUS FROM T_ABI_AI_KNOWLEDGE_DATA "
            + "WHERE FKNOWLEDGEID = ?";

    /**
     * Presence is signalled by any returned row. FCONTENT is compared by plain equality, so text
     * that differs only in spacing or case counts as a new entry, subject to the column collation.
     */
    public static final String KNOWLEDGE_DATA_EXISTS =
            "SELECT FID FROM T_ABI_AI_KNOWLEDGE_DATA WHERE FKNOWLEDGEID = ? AND FCONTENT = ?";

    /**
     * Six columns with five binds: FID, FKNOWLEDGEID, FCONTENT, create time and update time.
     * FSTATUS starts at '0', the same as for a new parent knowledge row.
     */
    public static final String KNOWLEDGE_DATA_INSERT =
            "INSERT INTO T_ABI_AI_KNOWLEDGE_DATA (FID, FKNOWLEDGEID, FCONTENT, FSTATUS, "
            + "FCREATETIME, FUPDATETIME) VALUES (?, ?, ?, '0', ?, ?)";

    /**
     * The bind order is status, update time, then the FID of a single data row.
     */
    public static final String KNOWLEDGE_DATA_UPDATE_STATUS =
            "UPDATE T_ABI_AI_KNOWLEDGE_DATA SET FSTATUS = ?, FUPDATETIME = ? WHERE FID = ?";

    /**
     * Status and update time are bound first, then every id that fills the %s list. For three rows
     * the formatted tail is "IN (?, ?, ?)", and the statement takes five binds in total. The list
     * needs at least one id.
     */
    public static final String KNOWLEDGE_DATA_BATCH_UPDATE_STATUS =
            "UPDATE T_ABI_AI_KNOWLEDGE_DATA SET FSTATUS = ?, FUPDATETIME = ? "
            + "WHERE FID IN (%s)";

    /**
     * Keeps the rows whose content is in the list and deletes the rest for the bound knowledge id,
     * which is bound before the list values. Under SQL NOT IN rules, a NULL among the bound values
     * makes the test unknown for every row, so nothing is deleted. Rows whose FCONTENT is NULL are
     * never deleted. An empty list cannot be expressed, so to clear all rows use
     * KNOWLEDGE_DATA_DELETE_BY_KNOWLEDGE.
     */
    public static final String KNOWLEDGE_DATA_DELETE_NOT_IN_CONTENT =
            "DELETE FROM T_ABI_AI_KNOWLEDGE_DATA WHERE FKNOWLEDGEID = ? AND FCONTENT NOT IN (%s)";

    /**
     * Removes every data row of one knowledge record, whatever its status.
     */
    public static final String KNOWLEDGE_DATA_DELETE_BY_KNOWLEDGE =
            "DELETE FROM T_ABI_AI_KNOWLEDGE_DATA WHERE FKNOWLEDGEID = ?";

    /**
     * The batch form of the delete above. Each knowledge FID needs its own ? in the %s list.
     */
    public static final String KNOWLEDGE_DATA_DELETE_BY_KNOWLEDGE_IDS =
            "DELETE FROM T_ABI_AI_KNOWLEDGE_DATA WHERE FKNOWLEDGEID IN (%s)";

    // ==================== 表配置表 - t_abi_ai_table_config ====================

    public static final String TABLE_CONFIG_SELECT_ENABLED_IDS =
            "SELECT FID FROM T_ABI_AI_TABLE_CONFIG WHERE FSUBJECTID = ? AND FTABLEID = ? AND FENABLED = '1'";

    /**
     * DISTINCT collapses config rows of one table that differ only in other columns such as
     * FSUBTABLENAME. Enabled and disabled configs are both included.
     */
    public static final String TABLE_CONFIG_SELECT_ALL_TABLE_IDS_BY_SUBJECT =
            "SELECT DISTINCT FTABLEID FROM T_ABI_AI_TABLE_CONFIG WHERE FSUBJECTID = ?";

    /**
     * Same as the previous statement, but a table is listed when at least one of its config rows
     * has FENABLED = '1'.
     */
    public static final String TABLE_CONFIG_SELECT_ENABLED_TABLE_IDS_BY_SUBJECT =
            "SELECT DISTINCT FTABLEID FROM T_ABI_AI_TABLE_CONFIG WHERE FSUBJECTID = ? AND FENABLED = '1'";

    /**
     * 按 ID 查询表配置信息
     */
    public static final String TABLE_CONFIG_RESOLVE_BY_FID =
            "SELECT FID, FSUBJECTID, FTABLEID, FSUBTABLENAME "
            + "FROM T_ABI_AI_TABLE_CONFIG WHERE FID = ?";

    /**
     * 查询 sourceType=5（表知识）对应的 sourceId 列表
     */
    public static final String KNOWLEDGE_SELECT_TABLE_SOURCE_IDS_BY_SUBJECT =
            "SELECT DISTINCT K.FSOURCEID FROM T_ABI_AI_KNOWLEDGE K "
            + "JOIN T_ABI_AI_TABLE_CONFIG TC ON K.FSOURCEID = TC.FID "
            + "WHERE TC.FSUBJECTID = ? AND K.FSOURCETYPE = '5'";

    /**
     * Unlike the field-knowledge selects, this joins FSOURCEID directly to the table config FID.
     * The source type is bound as the second value, not fixed in the text.
     */
    public static final String KNOWLEDGE_SELECT_TABLE_TYPE_BY_SUBJECT =
            "SELECT K.FID, K.FSOURCETYPE, K.FSOURCEID, K.FSTATUS, K.FSTORAGETYPE, K.FFILENAME, "
            + "K.FSYNCTIME, K.FCREATETIME, K.FUPDATETIME "
            + "FROM T_ABI_AI_KNOWLEDGE K "
            + "JOIN T_ABI_AI_TABLE_CONFIG TC ON K.FSOURCEID = TC.FID "
            + "WHERE TC.FSUBJECTID = ? AND K.FSOURCETYPE = ?";

    /**
     * Narrows KNOWLEDGE_SELECT_TABLE_SOURCE_IDS_BY_SUBJECT to one table. Bind the subject id and
     * then the table id.
     */
    public static final String KNOWLEDGE_SELECT_TABLE_SOURCE_IDS_BY_TABLE =
            "SELECT DISTINCT K.FSOURCEID FROM T_ABI_AI_KNOWLEDGE K "
            + "JOIN T_ABI_AI_TABLE_CONFIG TC ON K.FSOURCEID = TC.FID "
            + "WHERE TC.FSUBJECTID = ? AND TC.FTABLEID = ? AND K.FSOURCETYPE = '5'";

    // ==================== DuckDB 查询 ====================

    /**
     * DuckDB distinct 字段值查询，第一个 %s = 字段名，第二个 %s = 表名，%d = LIMIT
     */
    public static final String DUCKDB_SELECT_DISTINCT_FIELD =
            "SELECT DISTINCT \"%s\" FROM \"%s\" LIMIT %d";

    // ==================== 字段配置表 - t_abi_ai_field_config ====================

    public static final String FIELD_CONFIG_SELECT_BY_FIELD =
            "SELECT FID, FFIELDID, FFIELDTYPE, FTABLEID, FSUBJECTID, FSUBTABLENAME "
            + "FROM T_ABI_AI_FIELD_CONFIG WHERE FID = ?";

    /**
     * 查询已启用字段（所属表也已启用）的字段配置
     */
    public static final String FIELD_CONFIG_SELECT_AI_ENABLED_BY_SUBJECT =
            "SELECT FC.FID, FC.FFIELDID, FC.FENABLEDIMVECTORIZE, FC.FFIELDTYPE "
            + "FROM T_ABI_AI_FIELD_CONFIG FC "
            + "JOIN T_ABI_AI_TABLE_CONFIG TC ON FC.FSUBJECTID = TC.FSUBJECTID AND FC.FTABLEID = TC.FTABLEID "
            + "AND (FC.FSUBTABLENAME = TC.FSUBTABLENAME OR (FC.FSUBTABLENAME IS NULL AND TC.FSUBTABLENAME IS NULL)) "
            + "WHERE TC.FSUBJECTID = ? AND FC.FENABLED = '1' AND TC.FENABLED = '1'";

    /**
     * 按 tableId 过滤的已启用字段配置
     */
    public static final String FIELD_CONFIG_SELECT_AI_ENABLED_BY_TABLE =
            "SELECT FC.FID, FC.FFIELDID, FC.FENABLEDIMVECTORIZE, FC.FFIELDTYPE "
            + "FROM T_ABI_AI_FIELD_CONFIG FC "
            + "JOIN T_ABI_AI_TABLE_CONFIG TC ON FC.FSUBJECTID = TC.FSUBJECTID AND FC.FTABLEID = TC.FTABLEID "
            + "AND (FC.FSUBTABLENAME = TC.FSUBTABLENAME OR (FC.FSUBTABLENAME IS NULL AND TC.FSUBTABLENAME IS NULL)) "
            + "WHERE TC.FSUBJECTID = ? AND TC.FTABLEID = ? AND FC.FENABLED = '1' AND TC.FENABLED = '1'";

    /**
     * 查询 DuckDB 建表所需的字段信息（不过滤 FENABLEDIMVECTORIZE）
     */
    public static final String FIELD_CONFIG_SOURCE_SELECT_AI_ENABLED_BY_TABLE =
            "SELECT FC.FID, FC.FFIELDID, FC.FFIELDTYPE, FC.FTABLEID, FC.FSUBJECTID, FC.FSUBTABLENAME "
            + "FROM T_ABI_AI_FIELD_CONFIG FC "
            + "JOIN T_ABI_AI_TABLE_CONFIG TC ON FC.FSUBJECTID = TC.FSUBJECTID AND FC.FTABLEID = TC.FTABLEID "
            + "AND (FC.FSUBTABLENAME = TC.FSUBTABLENAME OR (FC.FSUBTABLENAME IS NULL AND TC.FSUBTABLENAME IS NULL)) "
            + "WHERE TC.FSUBJECTID = ? AND TC.FTABLEID = ? AND FC.FENABLED = '1' AND TC.FENABLED = '1'";

    /**
     * 按字段名+体系查询字段配置（通过 FFIELDID 查找字段配置）
     * 返回字段所属的表和子表信息
     */
    public static final String FIELD_CONFIG_SELECT_BY_FIELD_NAME_AND_SUBJECT =
            "SELECT FC.FID, FC.FFIELDID, FC.FFIELDTYPE, TC.FTABLEID, TC.FSUBJECTID, TC.FSUBTABLENAME "
            + "FROM T_ABI_AI_FIELD_CONFIG FC "
            + "JOIN T_ABI_AI_TABLE_CONFIG TC ON FC.FSUBJECTID = TC.FSUBJECTID AND FC.FTABLEID = TC.FTABLEID "
            + "AND (FC.FSUBTABLENAME = TC.FSUBTABLENAME OR (FC.FSUBTABLENAME IS NULL AND TC.FSUBTABLENAME IS NULL)) "
            + "WHERE TC.FSUBJECTID = ? AND FC.FFIELDID = ? AND FC.FENABLED = '1'";

    // ==================== 主体配置表 - t_abi_ai_subject_config ====================

    public static final String SUBJECT_CONFIG_EXISTS =
            "SELECT FID FROM T_ABI_AI_SUBJECT_CONFIG WHERE FID = ?";

    /**
     * 查询体系启用状态
     */
    public static final String SUBJECT_CONFIG_CHECK_AI_ENABLED =
            "SELECT FENABLED FROM T_ABI_AI_SUBJECT_CONFIG WHERE FSUBJECTID = ?";

    /**
     * 查询表启用状态
     */
    public static final String TABLE_CONFIG_CHECK_AI_ENABLED =
            "SELECT FENABLED FROM T_ABI_AI_TABLE_CONFIG WHERE FSUBJECTID = ? AND FTABLEID = ?";

    // ==================== 体系表 - t_abi_subject ====================

    /**
     * 获取主体名称和描述
     */
    public static final String SUBJECT_SELECT_NAME_DESCRIPTION =
            "SELECT FNAME, FDESCRIPTION FROM T_ABI_SUBJECT WHERE FID = ?";

    // ==================== 同义词表 ====================

    public static final String SYNONYM_SELECT_FIELD =
            "SELECT si.FSYNONYMWORD FROM T_ABI_AI_SYNONYM_WORD sw "
            + "JOIN T_ABI_AI_SYNONYM_ITEM si ON si.FSYNONYMWORDID = sw.FID "
            + "WHERE sw.FWORDTYPE = '2' AND sw.FENTITYTYPE = '2' AND sw.FENTITYID = ?";

    /**
     * The literal pair FWORDTYPE '1' and FENTITYTYPE '1' separates these words from field synonyms
     * ('2','2') and dimension-member synonyms ('3','2'). Each synonym item is one row, and because
     * of the inner join a word with no items returns nothing.
     */
    public static final String SYNONYM_SELECT_GLOBAL =
            "SELECT si.FSYNONYMWORD FROM T_ABI_AI_SYNONYM_WORD sw "
            + "JOIN T_ABI_AI_SYNONYM_ITEM si ON si.FSYNONYMWORDID = sw.FID "
            + "WHERE sw.FWORDTYPE = '1' AND sw.FENTITYTYPE = '1' AND sw.FENTITYID = ?";

    /**
     * Each synonym item is returned with its standard word, which repeats once per item. For
     * example, a standard word with three items yields three rows. It shares entity type '2' with
     * field synonyms and differs only by word type '3'.
     */
    public static final String SYNONYM_SELECT_DIM_MEMBER =
            "SELECT sw.FSTANDARDWORD, si.FSYNONYMWORD FROM T_ABI_AI_SYNONYM_WORD sw "
            + "JOIN T_ABI_AI_SYNONYM_ITEM si ON si.FSYNONYMWORDID = sw.FID "
            + "WHERE sw.FWORDTYPE = '3' AND sw.FENTITYTYPE = '2' AND sw.FENTITYID = ?";

    /**
     * Four binds in this order: word type, entity type, entity id, synonym. If the same synonym
     * sits under several standard words for one entity, several rows come back, and choosing among
     * them is up to the caller.
     */
    public static final String SYNONYM_LOOKUP_STANDARD_WORD =
            "SELECT sw.FSTANDARDWORD FROM T_ABI_AI_SYNONYM_WORD sw "
            + "JOIN T_ABI_AI_SYNONYM_ITEM si ON si.FSYNONYMWORDID = sw.FID "
            + "WHERE sw.FWORDTYPE = ? AND sw.FENTITYTYPE = ? AND sw.FENTITYID = ? AND si.FSYNONYMWORD = ?";

    // ==================== 元数据查询 ====================

    /**
     * 按数据体系查询所有已启用的表（含表名）
     * 数据源：t_abi_ai_table_config + t_abi_resource
     */
    public static final String METADATA_ENABLED_TABLES =
            "SELECT tc.ftableid, tc.fsubtablename, r.FNAME AS tableName, "
            + "r.FTYPE AS resourceType "
            + "FROM t_abi_ai_table_config tc "
            + "JOIN T_ABI_RESOURCE r ON tc.ftableid = r.FID "
            + "WHERE tc.fsubjectid = ? AND tc.fenabled = '1'";

    /**
     * 按数据体系和表名解析表配置（同时支持按表ID查询）
     * 数据源：t_abi_ai_table_config + t_abi_resource
     * 返回字段：configId, tableId, subTableName, tableName, resourceType, defaultTimeField
     */
    public static final String METADATA_RESOLVE_TABLE_CONFIG =
            "SELECT tc.fid AS configId, tc.ftableid, tc.fsubtablename, "
            + "tc.fdefaulttimefield, r.FNAME AS tableName, r.FTYPE AS resourceType "
            + "FROM t_abi_ai_table_config tc "
            + "JOIN T_ABI_RESOURCE r ON tc.ftableid = r.FID "
            + "WHERE tc.fsubjectid = ? AND (r.FNAME = ? OR tc.ftableid = ?)";

    /**
     * 查询数据体系下所有表配置（不过滤 fenabled）
     * 数据源：t_abi_ai_table_config + t_abi_resource
     * 返回字段：configId, tableId, subTableName, tableName, resourceType, defaultTimeField
     */
    public static final String METADATA_ALL_TABLE_CONFIGS =
            "SELECT tc.fid AS configId, tc.ftableid, tc.fsubtablename, "
            + "tc.fdefaulttimefield, r.FNAME AS tableName, r.FTYPE AS resourceType "
            + "FROM t_abi_ai_table_config tc "
            + "JOIN T_ABI_RESOURCE r ON tc.ftableid = r.FID "
            + "WHERE tc.fsubjectid = ?";

    /**
     * 按表ID查询实体表 XML 内容（按 FCONTENTINDEX 排序）
     * 数据源：T_ABI_DATA_TABLE
     */
    public static final String METADATA_LOAD_ENTITY_XML =
            "SELECT FCONTENT FROM T_ABI_DATA_TABLE "
            + "WHERE FTABLEID = ? ORDER BY FCONTENTINDEX ASC";

    /**
     * 批量按表ID查询实体表 XML 内容
     * 数据源：T_ABI_DATA_TABLE
     * 使用方式：METADATA_LOAD_ENTITY_XML_BATCH_PREFIX + 拼接占位符 + ")"
     */
    public static final String METADATA_LOAD_ENTITY_XML_BATCH_PREFIX =
            "SELECT FTABLEID, FCONTENT FROM T_ABI_DATA_TABLE "
            + "WHERE FTABLEID IN (";

    /**
     * 查询表的字段配置列表
     * 数据源：t_abi_ai_field_config
     */
    public static final String METADATA_FIELD_CONFIGS =
            "SELECT fid, ffieldid, ffieldtype, fenabled, fbizsemantic "
            + "FROM t_abi_ai_field_config "
            + "WHERE ftableid = ? AND fsubjectid = ?";

    /**
     * Bind ftableid, then fsubtablename, then fsubjectid, which differs from the batch prefix
     * where the subject comes first. "fsubtablename = ?" never matches a NULL sub table. Configs
     * with no sub table are reached only through METADATA_FIELD_CONFIGS, which returns the rows of
     * every sub table of the table.
     */
    public static final String METADATA_FIELD_CONFIGS_WITH_SUBTABLE =
            "SELECT fid, ffieldid, ffieldtype, fenabled, fbizsemantic "
            + "FROM t_abi_ai_field_config "
            + "WHERE ftableid = ? AND fsubtablename = ? AND fsubjectid = ?";

    /**
     * 批量查询体系下所有字段配置，按 FTABLEID 分组
     * 数据源：t_abi_ai_field_config
     * 返回字段：ftableid, fsubtablename, fid, ffieldid, ffieldtype, fenabled, fbizsemantic
     * 使用方式：METADATA_FIELD_CONFIGS_BATCH_PREFIX + 拼接占位符 + ")"
     */
    public static final String METADATA_FIELD_CONFIGS_BATCH_PREFIX =
            "SELECT ftableid, fsubtablename, fid, ffieldid, ffieldtype, fenabled, "
            + "fbizsemantic FROM t_abi_ai_field_config "
            + "WHERE fsubjectid = ? AND ftableid IN (";

    /**
     * 批量查询计算字段配置，按 FRESOUREID 分组
     * 数据源：T_ABI_TABLE_CALC_FIELD
     * 返回字段：fresoureid, fsubtablename, fname, ftype, fformula, fbizdesc
     * 使用方式：METADATA_CALC_FIELD_CONFIGS_BATCH_PREFIX + 拼接占位符 + ")"
     */
    public static final String METADATA_CALC_FIELD_CONFIGS_BATCH_PREFIX =
            "SELECT FRESOUREID AS fresoureid, FSUBTABLENAME AS fsubtablename, "
            + "FNAME AS fname, FTYPE AS ftype, FFORMULA AS fformula, FBIZDESC AS fbizdesc "
            + "FROM T_ABI_TABLE_CALC_FIELD "
            + "WHERE FRESOUREID IN (";

    /**
     * 批量查询字段同义词，按 fentityid 分组
     * 数据源：t_abi_ai_synonym_word + t_abi_ai_synonym_item
     * 返回字段：fieldConfigId, fsynonymword
     * 使用方式：METADATA_FIELD_SYNONYMS_BATCH_PREFIX + 拼接占位符 + ")"
     */
    public static final String METADATA_FIELD_SYNONYMS_BATCH_PREFIX =
            "SELECT sw.fentityid AS fieldConfigId, si.fsynonymword "
            + "FROM t_abi_ai_synonym_word sw "
            + "LEFT JOIN t_abi_ai_synonym_item si ON sw.fid = si.fsynonymwordid "
            + "WHERE sw.fwordtype = '2' AND sw.fentitytype = '2' AND sw.fentityid IN (";

    /**
     * 带标准词的字段同义词批量查询
     * 数据源：t_abi_ai_synonym_word + t_abi_ai_synonym_item
     * 返回字段：fieldConfigId, fstandardword, fsynonymword
     * 使用方式：METADATA_FIELD_SYNONYMS_WITH_STANDARD_BATCH_PREFIX + 拼接占位符 + ")"
     */
    public static final String METADATA_FIELD_SYNONYMS_WITH_STANDARD_BATCH_PREFIX =
            "SELECT sw.fentityid AS fieldConfigId, sw.fstandardword, si.fsynonymword "
            + "FROM t_abi_ai_synonym_word sw "
            + "LEFT JOIN t_abi_ai_synonym_item si ON sw.fid = si.fsynonymwordid "
            + "WHERE sw.fwordtype = '2' AND sw.fentitytype = '2' AND sw.fentityid IN (";

    /**
     * 按数据体系批量查询表关联配置，按 FTABLEID 分组
     * 数据源：t_abi_ai_field_relation
     * 返回字段：ftableid, fsubtablename, ffieldid, ftargetfieldid
     * 使用方式：METADATA_FIELD_RELATIONS_BATCH_PREFIX + 拼接占位符 + ")"
     */
    public static final String METADATA_FIELD_RELATIONS_BATCH_PREFIX =
            "SELECT ftableid, fsubtablename, ffieldid, ftargetfieldid "
            + "FROM t_abi_ai_field_relation "
            + "WHERE fsubjectid = ? AND ftableid IN (";

    /**
     * 查询表关联配置
     * 数据源：t_abi_ai_field_relation
     */
    public static final String METADATA_FIELD_RELATIONS =
            "SELECT ffieldid, ftargetfieldid "
            + "FROM t_abi_ai_field_relation "
            + "WHERE ftableid = ? AND fsubjectid = ?";

    /**
     * Same bind order and NULL sub-table rule as METADATA_FIELD_CONFIGS_WITH_SUBTABLE. Without a
     * sub table, use METADATA_FIELD_RELATIONS, which returns relations for all sub tables of the
     * table. For multiple tables, METADATA_FIELD_RELATIONS_BATCH_PREFIX binds the subject id
     * before the table ids.
     */
    public static final String METADATA_FIELD_RELATIONS_WITH_SUBTABLE =
            "SELECT ffieldid, ftargetfieldid "
            + "FROM t_abi_ai_field_relation "
            + "WHERE ftableid = ? AND fsubtablename = ? AND fsubjectid = ?";
}
