/*
 * Holds the table names, column names, fixed code values and SQL text used to persist AI assistant
 * settings: per-dataset config, authorizations, suggestions, synonym words with their items, and
 * per-table, per-field, field-relation and field-content settings. Every SQL string is built by
 * concatenating the column constants, so renaming a column constant changes every statement that
 * uses it. Statements bind values by position with ?, and the order of parameters differs between
 * statements, so callers must follow each string's own column order. Strings ending in _PREFIX are
 * incomplete until their condition or id list and any closing parenthesis are appended.
 */
package com.dornemex.abi.ai.config.domain;

/**
 * AI配置模块持久化常量，集中管理表名/列名/SQL模板
 */
public final class AiConfigConstants {

    /**
     * The empty private constructor, together with final, keeps the class from being instantiated,
     * so it is used only through its static constants.
     */
    private AiConfigConstants() {
    }

    /**
     * 表名
     */
    public static final String TABLE_SUBJECT_CONFIG     = "t_abi_ai_subject_config";
    /**
     * Authorization rows are read and deleted as a whole per dataset by fsubjectid.
     * SQL_INSERT_AUTH binds seven values: fid, subject id, auth type, auth value, auth id, create
     * time, update time.
     */
    public static final String TABLE_SUBJECT_AUTH       = "t_abi_ai_subject_auth";
    /**
     * Suggestion rows are keyed by fentityid, not fsubjectid. SQL_QUERY_SUGGESTS returns one
     * entity's rows sorted by forder ascending, while the batch prefix query over several entity
     * ids has no ordering clause.
     */
    public static final String TABLE_SUGGEST            = "t_abi_ai_suggest";
    /**
     * Dataset-level, field and dimension-member synonyms share this table. Each query tells them
     * apart by literal fwordtype and fentitytype values written into the SQL, not by bound
     * parameters.
     */
    public static final String TABLE_SYNONYM_WORD       = "t_abi_ai_synonym_word";
    /**
     * Item rows point at their word through fsynonymwordid, which holds the word row's fid.
     * SQL_DELETE_SYNONYM_ITEMS finds those fids with a subquery on the word table, so it must run
     * before SQL_DELETE_SYNONYM_WORDS. If it runs after, the subquery matches nothing and the
     * items are left behind.
     */
    public static final String TABLE_SYNONYM_ITEM       = "t_abi_ai_synonym_item";
    /**
     * Table config rows are identified by fsubjectid plus ftableid.
     * SQL_FIND_TABLE_CONFIG_BY_SUBJECT_AND_TABLE binds subject id first, but
     * SQL_DELETE_TABLE_CONFIG binds table id first and subject id second.
     */
    public static final String TABLE_TABLE_CONFIG       = "t_abi_ai_table_config";
    /**
     * Field config statements come in two forms. Without fsubtablename they cover every sub table
     * of a table within a dataset. The _WITH_SUBTABLE form binds table id, sub table name and
     * subject id, in that order.
     */
    public static final String TABLE_FIELD_CONFIG       = "t_abi_ai_field_config";
    /**
     * SQL_QUERY_FIELD_RELATIONS binds table id, field id and subject id. The sub-table variant
     * puts the sub table name after table id, which makes four parameters.
     */
    public static final String TABLE_FIELD_RELATION     = "t_abi_ai_field_relation";
    /**
     * Content rows belong to a field config row through ffieldconfigid and are deleted one config
     * id at a time. The ids from SQL_FIND_FIELD_CONFIG_IDS must therefore be read before
     * SQL_DELETE_FIELD_CONFIGS removes those config rows.
     */
    public static final String TABLE_FIELD_CONFIG_CONTENT = "t_abi_ai_field_config_content";

    /* ===================== 公共列 ===================== */
    public static final String COL_FID           = "fid";
    /**
     * This is the main filter column. Suggestion, synonym and field content statements filter by
     * fentityid, fsynonymwordid or ffieldconfigid instead.
     */
    public static final String COL_SUBJECT_ID    = "fsubjectid";
    /**
     * This column is present in the dataset, table and field config tables. ENABLED_TRUE and
     * ENABLED_FALSE below name the two states as the strings "1" and "0".
     */
    public static final String COL_ENABLED       = "fenabled";
    /**
     * Persona and placeholder exist only in the dataset config table. SQL_UPDATE_SUBJECT_CONFIG
     * overwrites enabled, persona and placeholder together, so changing one means binding the
     * current values of the other two. Its last two parameters are update time and then the
     * subject id.
     */
    public static final String COL_PERSONA       = "fpersona";
    /**
     * The single-dataset and batch dataset queries select the same five columns in the same order,
     * so both results have the same layout.
     */
    public static final String COL_PLACEHOLDER   = "fplaceholder";
    /**
     * Every insert statement sets create and update time as its last two parameters.
     * SQL_UPDATE_SUBJECT_CONFIG, the only update statement, sets update time alone and leaves
     * create time unchanged.
     */
    public static final String COL_CREATE_TIME   = "fcreatetime";
    public static final String COL_UPDATE_TIME   = "fupdatetime";

    /* ===================== 授权表 ===================== */
    public static final String COL_AUTH_TYPE     = "fauthtype";
    /**
     * SQL_QUERY_AUTHORIZED_SUBJECT_IDS_PREFIX ends right after "where ", so the whole condition
     * has to be appended. Because it uses distinct, a dataset is returned once even when several
     * of its auth rows match.
     */
    public static final String COL_AUTH_VALUE    = "fauthvalue";
    /**
     * SQL_CHECK_SUBJECT_AUTHORIZED_PREFIX binds the subject id first and ends with an open "and
     * (", so the appended auth conditions must close that parenthesis. Any returned row means at
     * least one auth row matched.
     */
    public static final String COL_AUTH_ID       = "fauthid";

    /* ===================== 建议 ===================== */
    public static final String COL_ENTITY_ID     = "fentityid";
    /**
     * fcontent appears in two tables: the suggest table and the field content table. In the field
     * content table it is the only column SQL_QUERY_FIELD_CONFIG_CONTENT returns.
     */
    public static final String COL_CONTENT       = "fcontent";
    /**
     * SQL_INSERT_SUGGEST binds six values: fid, entity id, content, order, create time, update
     * time.
     */
    public static final String COL_ORDER         = "forder";

    /* ===================== 同义词、术语 ===================== */
    public static final String COL_WORD_TYPE     = "fwordtype";
    /**
     * Typed synonym queries fix both types as quoted literals. Dataset-level synonyms use
     * WORD_TYPE_GLOBAL with ENTITY_TYPE_SUBJECT. Field synonyms use WORD_TYPE_FIELD and
     * dimension-member synonyms use WORD_TYPE_DIM_MEMBER, both with ENTITY_TYPE_FIELD.
     */
    public static final String COL_ENTITY_TYPE   = "fentitytype";
    /**
     * Synonym word queries return fstandardword together with fid. That fid is the value
     * SQL_QUERY_SYNONYM_ITEMS binds to fetch the word's items.
     */
    public static final String COL_STANDARD_WORD = "fstandardword";
    /**
     * SQL_FIND_SYNONYM_WORD_IDS_BY_ENTITY and SQL_DELETE_SYNONYM_WORDS_BY_ENTITY filter on
     * fentityid alone, so they match every word and entity type with that id. The ids must be read
     * first, so that SQL_DELETE_SYNONYM_ITEMS_BY_WORD_ID can remove each word's items before the
     * words are deleted.
     */
    public static final String COL_SYNONYM_WORD_ID = "fsynonymwordid";
    /**
     * SQL_INSERT_SYNONYM_ITEM binds five values: fid, word id, synonym word, create time, update
     * time.
     */
    public static final String COL_SYNONYM_WORD = "fsynonymword";

    /* ===================== 表配置 ===================== */
    public static final String COL_TABLE_ID      = "ftableid";
    /**
     * Table, field and relation rows all carry the sub table name. Table config statements never
     * filter by it; only field and relation statements do.
     */
    public static final String COL_SUB_TABLE_NAME = "fsubtablename";
    /**
     * The default time field exists only on table config rows. It is bound as the sixth of eight
     * insert parameters, and no statement in this class updates it afterwards.
     */
    public static final String COL_DEFAULT_TIME_FIELD = "fdefaulttimefield";

    /* ===================== 字段配置 ===================== */
    public static final String COL_FIELD_ID      = "ffieldid";
    /**
     * SQL_INSERT_FIELD_CONFIG binds eleven values: fid, subject id, table id, sub table name,
     * field id, field type, enabled, fenabledimvectorize, fbizsemantic, create time, update time.
     */
    public static final String COL_FIELD_TYPE    = "ffieldtype";
    /**
     * This column's position differs between reading and writing. The field config selects return
     * fbizsemantic before fenabledimvectorize, but the insert binds fenabledimvectorize before
     * fbizsemantic, so position-based mapping cannot reuse one order for both.
     */
    public static final String COL_ENABLED_DIM_VECTORIZE = "fenabledimvectorize";
    /**
     * Both field config selects return the same nine columns in the same order, so results with or
     * without the sub table filter share one layout.
     */
    public static final String COL_BIZ_SEMANTIC  = "fbizsemantic";

    /* ===================== 字段关联 ===================== */
    public static final String COL_TARGET_FIELD_ID = "ftargetfieldid";

    /* ===================== 字段内容 ===================== */
    public static final String COL_FIELD_CONFIG_ID = "ffieldconfigid";
    /**
     * SQL_QUERY_FIELD_CONFIG_CONTENT sorts a config's content rows by this index ascending. For
     * example, rows inserted with indexes 2, 0, 1 come back as 0, 1, 2. The insert binds fid,
     * config id, index, content, create time, update time.
     */
    public static final String COL_CONTENT_INDEX = "fcontentindex";

    /* ===================== 常用常量值 ===================== */
    /** wordType=1：数据集级别的同义词 */
    public static final String WORD_TYPE_GLOBAL     = "1";
    /** entityType=1：数据集 */
    public static final String ENTITY_TYPE_SUBJECT  = "1";
    /** 启用状态：启用 */
    public static final String ENABLED_TRUE          = "1";
    /** 启用状态：禁用 */
    public static final String ENABLED_FALSE         = "0";
    /** wordType=2：字段同义词 */
    public static final String WORD_TYPE_FIELD       = "2";
    /** wordType=3：维度成员同义词 */
    public static final String WORD_TYPE_DIM_MEMBER  = "3";
    /** entityType=2：字段 */
    public static final String ENTITY_TYPE_FIELD     = "2";

    /* ===================== XML配置常量 ===================== */
    /** XML字段配置节点名 */
    public static final String XML_FIELD_CONFIG    = "FieldConfig";
    /** XML字段ID属性 */
    public static final String XML_ATTR_FIELD_ID   = "fieldId";
    /** XML字段类型属性 */
    public static final String XML_ATTR_FIELD_TYPE = "fieldType";
    /** XML度量总计行别名节点 */
    public static final String XML_TOTAL_ROW_ALIAS = "TotalRowAlias";

    /* ===================== 查询SQL模板 ===================== */

    /** 按数据集ID批量查询助手配置 */
    public static final String SQL_FIND_BY_SUBJECT_IDS_PREFIX =
            "select " + COL_FID + ", " + COL_SUBJECT_ID + ", " + COL_ENABLED
                    + ", " + COL_PERSONA + ", " + COL_PLACEHOLDER
                    + " from " + TABLE_SUBJECT_CONFIG + " where " + COL_SUBJECT_ID + " in (";

    /** 按实体ID批量查询建议 */
    public static final String SQL_QUERY_SUGGESTS_BY_ENTITY_IDS_PREFIX =
            "select " + COL_FID + ", " + COL_ENTITY_ID + ", " + COL_CONTENT
                    + ", " + COL_ORDER + " from " + TABLE_SUGGEST
                    + " where " + COL_ENTITY_ID + " in (";

    /** 查询单个数据集助手配置 */
    public static final String SQL_FIND_BY_SUBJECT_ID =
            "select " + COL_FID + ", " + COL_SUBJECT_ID + ", " + COL_ENABLED
                    + ", " + COL_PERSONA + ", " + COL_PLACEHOLDER
                    + " from " + TABLE_SUBJECT_CONFIG + " where " + COL_SUBJECT_ID + " = ?";

    /** 插入助手配置 */
    public static final String SQL_INSERT_SUBJECT_CONFIG =
            "insert into " + TABLE_SUBJECT_CONFIG + "(" + COL_FID + ", " + COL_SUBJECT_ID + ", " + COL_ENABLED
                    + ", " + COL_PERSONA + ", " + COL_PLACEHOLDER + ", " + COL_CREATE_TIME + ", " + COL_UPDATE_TIME
                    + ") values(?,?,?,?,?,?,?)";

    /** 更新助手配置 */
    public static final String SQL_UPDATE_SUBJECT_CONFIG =
            "update " + TABLE_SUBJECT_CONFIG + " set " + COL_ENABLED + " = ?, " + COL_PERSONA + " = ?, "
                    + COL_PLACEHOLDER + " = ?, " + COL_UPDATE_TIME + " = ? where " + COL_SUBJECT_ID + " = ?";

    /** 删除助手配置 */
    public static final String SQL_DELETE_SUBJECT_CONFIG =
            "delete from " + TABLE_SUBJECT_CONFIG + " where " + COL_SUBJECT_ID + " = ?";

    /** 查询数据集授权 */
    public static final String SQL_QUERY_AUTHS =
            "select " + COL_FID + ", " + COL_AUTH_TYPE + ", " + COL_AUTH_VALUE + ", " + COL_AUTH_ID
                    + " from " + TABLE_SUBJECT_AUTH + " where " + COL_SUBJECT_ID + " = ?";

    /** 插入授权记录 */
    public static final String SQL_INSERT_AUTH =
            "insert into " + TABLE_SUBJECT_AUTH + "("
                    + COL_FID + ", " + COL_SUBJECT_ID + ", " + COL_AUTH_TYPE + ", " + COL_AUTH_VALUE + ", "
                    + COL_AUTH_ID + ", " + COL_CREATE_TIME + ", " + COL_UPDATE_TIME + ") values(?,?,?,?,?,?,?)";

    /** 删除授权记录 */
    public static final String SQL_DELETE_AUTHS =
            "delete from " + TABLE_SUBJECT_AUTH + " where " + COL_SUBJECT_ID + " = ?";

    /** 按权限条件查询授权的数据集ID */
    public static final String SQL_QUERY_AUTHORIZED_SUBJECT_IDS_PREFIX =
            "select distinct " + COL_SUBJECT_ID + " from " + TABLE_SUBJECT_AUTH + " where ";

    /** 校验数据集授权 */
    public static final String SQL_CHECK_SUBJECT_AUTHORIZED_PREFIX =
            "select 1 from " + TABLE_SUBJECT_AUTH + " where " + COL_SUBJECT_ID + " = ? and (";

    /** 查询建议列表 */
    public static final String SQL_QUERY_SUGGESTS =
            "select " + COL_FID + ", " + COL_CONTENT + ", " + COL_ORDER
                    + " from " + TABLE_SUGGEST + " where " + COL_ENTITY_ID + " = ? order by " + COL_ORDER + " asc";

    /** 插入建议 */
    public static final String SQL_INSERT_SUGGEST =
            "insert into " + TABLE_SUGGEST + "(" + COL_FID + ", " + COL_ENTITY_ID + ", " + COL_CONTENT
                    + ", " + COL_ORDER + ", " + COL_CREATE_TIME + ", " + COL_UPDATE_TIME + ") values(?,?,?,?,?,?)";

    /** 删除建议 */
    public static final String SQL_DELETE_SUGGESTS =
            "delete from " + TABLE_SUGGEST + " where " + COL_ENTITY_ID + " = ?";

    /** 查询同义词术语 */
    public static final String SQL_QUERY_SYNONYM_WORDS =
            "select " + COL_FID + ", " + COL_STANDARD_WORD
                    + " from " + TABLE_SYNONYM_WORD
                    + " where " + COL_ENTITY_TYPE + " = '" + ENTITY_TYPE_SUBJECT + "' and " + COL_WORD_TYPE + " = '"
                    + WORD_TYPE_GLOBAL + "' and " + COL_ENTITY_ID + " = ?";

    /** 插入同义词术语 */
    public static final String SQL_INSERT_SYNONYM_WORD =
            "insert into " + TABLE_SYNONYM_WORD + "("
                    + COL_FID + ", " + COL_WORD_TYPE + ", " + COL_ENTITY_TYPE
                    + ", " + COL_ENTITY_ID + ", " + COL_STANDARD_WORD + ", " + COL_CREATE_TIME + ", "
                    + COL_UPDATE_TIME + ") values(?,?,?,?,?,?,?)";

    /** 删除同义词术语 */
    public static final String SQL_DELETE_SYNONYM_WORDS =
            "delete from " + TABLE_SYNONYM_WORD
                    + " where " + COL_ENTITY_TYPE + " = '" + ENTITY_TYPE_SUBJECT + "' and " + COL_WORD_TYPE + " = '"
                    + WORD_TYPE_GLOBAL + "' and " + COL_ENTITY_ID + " = ?";

    /** 查询同义词列表 */
    public static final String SQL_QUERY_SYNONYM_ITEMS =
            "select " + COL_FID + ", " + COL_SYNONYM_WORD
                    + " from " + TABLE_SYNONYM_ITEM + " where " + COL_SYNONYM_WORD_ID + " = ?";

    /** 插入同义词列表 */
    public static final String SQL_INSERT_SYNONYM_ITEM =
            "insert into " + TABLE_SYNONYM_ITEM + "(" + COL_FID + ", " + COL_SYNONYM_WORD_ID
                    + ", " + COL_SYNONYM_WORD + ", " + COL_CREATE_TIME + ", " + COL_UPDATE_TIME
                    + ") values(?,?,?,?,?)";

    /** 删除同义词列表 */
    public static final String SQL_DELETE_SYNONYM_ITEMS =
            "delete from " + TABLE_SYNONYM_ITEM + " where " + COL_SYNONYM_WORD_ID + " in ("
                    + "select " + COL_FID + " from " + TABLE_SYNONYM_WORD
                    + " where " + COL_ENTITY_TYPE + " = '" + ENTITY_TYPE_SUBJECT + "' and "
                    + COL_WORD_TYPE + " = '" + WORD_TYPE_GLOBAL + "' and " + COL_ENTITY_ID + " = ?)";

    /** 查询单张表配置 */
    public static final String SQL_FIND_TABLE_CONFIG_BY_SUBJECT_AND_TABLE =
            "select " + COL_FID + ", " + COL_SUBJECT_ID + ", " + COL_TABLE_ID + ", "
                    + COL_SUB_TABLE_NAME + ", " + COL_ENABLED + ", " + COL_DEFAULT_TIME_FIELD
                    + " from " + TABLE_TABLE_CONFIG + " where " + COL_SUBJECT_ID + " = ? and " + COL_TABLE_ID + " = ?";

    /** 按数据集查询表配置列表 */
    public static final String SQL_FIND_TABLE_CONFIGS_BY_SUBJECT =
            "select " + COL_FID + ", " + COL_SUBJECT_ID + ", " + COL_TABLE_ID + ", "
                    + COL_SUB_TABLE_NAME + ", " + COL_ENABLED + ", " + COL_DEFAULT_TIME_FIELD
                    + " from " + TABLE_TABLE_CONFIG + " where " + COL_SUBJECT_ID + " = ?";

    /** 插入表配置 */
    public static final String SQL_INSERT_TABLE_CONFIG =
            "insert into " + TABLE_TABLE_CONFIG + "("
                    + COL_FID + ", " + COL_SUBJECT_ID + ", " + COL_TABLE_ID + ", "
                    + COL_SUB_TABLE_NAME + ", " + COL_ENABLED + ", " + COL_DEFAULT_TIME_FIELD + ", "
                    + COL_CREATE_TIME + ", " + COL_UPDATE_TIME + ") values(?,?,?,?,?,?,?,?)";

    /** 删除表配置 */
    public static final String SQL_DELETE_TABLE_CONFIG =
            "delete from " + TABLE_TABLE_CONFIG + " where " + COL_TABLE_ID + " = ? and " + COL_SUBJECT_ID + " = ?";

    /** 按表查询数据集ID列表 */
    public static final String SQL_FIND_SUBJECT_IDS_BY_TABLE =
            "select " + COL_SUBJECT_ID + " from " + TABLE_TABLE_CONFIG + " where " + COL_TABLE_ID + " = ?";

    /** 查询字段配置列表（全部） */
    public static final String SQL_QUERY_FIELD_CONFIGS =
            "select " + COL_FID + ", " + COL_SUBJECT_ID + ", " + COL_TABLE_ID + ", "
                    + COL_SUB_TABLE_NAME + ", " + COL_FIELD_ID + ", " + COL_FIELD_TYPE + ", "
                    + COL_ENABLED + ", " + COL_BIZ_SEMANTIC + ", " + COL_ENABLED_DIM_VECTORIZE
                    + " from " + TABLE_FIELD_CONFIG + " where " + COL_TABLE_ID + " = ? and " + COL_SUBJECT_ID + " = ?";

    /** 查询某子表的字段配置列表 */
    public static final String SQL_QUERY_FIELD_CONFIGS_WITH_SUBTABLE =
            "select " + COL_FID + ", " + COL_SUBJECT_ID + ", " + COL_TABLE_ID + ", "
                    + COL_SUB_TABLE_NAME + ", " + COL_FIELD_ID + ", " + COL_FIELD_TYPE + ", "
                    + COL_ENABLED + ", " + COL_BIZ_SEMANTIC + ", " + COL_ENABLED_DIM_VECTORIZE
                    + " from " + TABLE_FIELD_CONFIG
                    + " where " + COL_TABLE_ID + " = ? and " + COL_SUB_TABLE_NAME + " = ? and "
                    + COL_SUBJECT_ID + " = ?";

    /** 插入字段配置 */
    public static final String SQL_INSERT_FIELD_CONFIG =
            "insert into " + TABLE_FIELD_CONFIG + "("
                    + COL_FID + ", " + COL_SUBJECT_ID + ", " + COL_TABLE_ID + ", "
                    + COL_SUB_TABLE_NAME + ", " + COL_FIELD_ID + ", " + COL_FIELD_TYPE + ", "
                    + COL_ENABLED + ", " + COL_ENABLED_DIM_VECTORIZE + ", " + COL_BIZ_SEMANTIC + ", "
                    + COL_CREATE_TIME + ", " + COL_UPDATE_TIME + ") values(?,?,?,?,?,?,?,?,?,?,?)";

    /** 删除字段配置 */
    public static final String SQL_DELETE_FIELD_CONFIGS =
            "delete from " + TABLE_FIELD_CONFIG + " where " + COL_TABLE_ID + " = ? and " + COL_SUBJECT_ID + " = ?";

    /** 删除某子表字段配置 */
    public static final String SQL_DELETE_FIELD_CONFIGS_WITH_SUBTABLE =
            "delete from " + TABLE_FIELD_CONFIG + " where " + COL_TABLE_ID + " = ? and " + COL_SUB_TABLE_NAME + " = ? and "
                    + COL_SUBJECT_ID + " = ?";

    /** 查询字段配置ID列表 */
    public static final String SQL_FIND_FIELD_CONFIG_IDS =
            "select " + COL_FID + " from " + TABLE_FIELD_CONFIG + " where " + COL_TABLE_ID + " = ? and " + COL_SUBJECT_ID + " = ?";

    /** 查询某子表字段配置ID列表 */
    public static final String SQL_FIND_FIELD_CONFIG_IDS_WITH_SUBTABLE =
            "select " + COL_FID + " from " + TABLE_FIELD_CONFIG
                    + " where " + COL_TABLE_ID + " = ? and " + COL_SUB_TABLE_NAME + " = ? and " + COL_SUBJECT_ID + " = ?";

    /** 查询字段关联关系 */
    public static final String SQL_QUERY_FIELD_RELATIONS =
            "select " + COL_TARGET_FIELD_ID + " from " + TABLE_FIELD_RELATION
                    + " where " + COL_TABLE_ID + " = ? and " + COL_FIELD_ID + " = ? and " + COL_SUBJECT_ID + " = ?";

    /** 查询某子表字段关联关系 */
    public static final String SQL_QUERY_FIELD_RELATIONS_WITH_SUBTABLE =
            "select " + COL_TARGET_FIELD_ID + " from " + TABLE_FIELD_RELATION
                    + " where " + COL_TABLE_ID + " = ? and " + COL_SUB_TABLE_NAME + " = ? and "
                    + COL_FIELD_ID + " = ? and " + COL_SUBJECT_ID + " = ?";

    /** 插入字段关联关系 */
    public static final String SQL_INSERT_FIELD_RELATION =
            "insert into " + TABLE_FIELD_RELATION + "("
                    + COL_FID + ", " + COL_SUBJECT_ID + ", " + COL_TABLE_ID + ", "
                    + COL_SUB_TABLE_NAME + ", " + COL_FIELD_ID + ", " + COL_TARGET_FIELD_ID + ", "
                    + COL_CREATE_TIME + ", " + COL_UPDATE_TIME + ") values(?,?,?,?,?,?,?,?)";

    /** 删除字段关联关系 */
    public static final String SQL_DELETE_FIELD_RELATIONS =
            "delete from " + TABLE_FIELD_RELATION + " where " + COL_TABLE_ID + " = ? and " + COL_SUBJECT_ID + " = ?";

    /** 删除某子表字段关联关系 */
    public static final String SQL_DELETE_FIELD_RELATIONS_WITH_SUBTABLE =
            "delete from " + TABLE_FIELD_RELATION + " where " + COL_TABLE_ID + " = ? and " + COL_SUB_TABLE_NAME + " = ? and "
                    + COL_SUBJECT_ID + " = ?";

    /** 查询字段同义词 */
    public static final String SQL_QUERY_FIELD_SYNONYMS =
            "select " + COL_FID + ", " + COL_STANDARD_WORD + " from " + TABLE_SYNONYM_WORD
                    + " where " + COL_WORD_TYPE + " = '" + WORD_TYPE_FIELD + "' and "
                    + COL_ENTITY_TYPE + " = '" + ENTITY_TYPE_FIELD + "' and " + COL_ENTITY_ID + " = ?";

    /** 查询维度成员同义词 */
    public static final String SQL_QUERY_DIM_MEMBER_SYNONYMS =
            "select " + COL_FID + ", " + COL_STANDARD_WORD + " from " + TABLE_SYNONYM_WORD
                    + " where " + COL_WORD_TYPE + " = '" + WORD_TYPE_DIM_MEMBER + "' and "
                    + COL_ENTITY_TYPE + " = '" + ENTITY_TYPE_FIELD + "' and " + COL_ENTITY_ID + " = ?";

    /** 按实体查询同义词术语ID */
    public static final String SQL_FIND_SYNONYM_WORD_IDS_BY_ENTITY =
            "select " + COL_FID + " from " + TABLE_SYNONYM_WORD + " where " + COL_ENTITY_ID + " = ?";

    /** 删除同义词词项 */
    public static final String SQL_DELETE_SYNONYM_ITEMS_BY_WORD_ID =
            "delete from " + TABLE_SYNONYM_ITEM + " where " + COL_SYNONYM_WORD_ID + " = ?";

    /** 按实体删除同义词术语 */
    public static final String SQL_DELETE_SYNONYM_WORDS_BY_ENTITY =
            "delete from " + TABLE_SYNONYM_WORD + " where " + COL_ENTITY_ID + " = ?";

    /** 删除字段内容 */
    public static final String SQL_DELETE_FIELD_CONFIG_CONTENT =
            "delete from " + TABLE_FIELD_CONFIG_CONTENT + " where " + COL_FIELD_CONFIG_ID + " = ?";

    /** 查询字段内容 */
    public static final String SQL_QUERY_FIELD_CONFIG_CONTENT =
            "select " + COL_CONTENT + " from " + TABLE_FIELD_CONFIG_CONTENT
                    + " where " + COL_FIELD_CONFIG_ID + " = ? order by " + COL_CONTENT_INDEX + " asc";

    /** 插入字段内容 */
    public static final String SQL_INSERT_FIELD_CONFIG_CONTENT =
            "insert into " + TABLE_FIELD_CONFIG_CONTENT + "("
                    + COL_FID + ", " + COL_FIELD_CONFIG_ID + ", " + COL_CONTENT_INDEX + ", "
                    + COL_CONTENT + ", " + COL_CREATE_TIME + ", " + COL_UPDATE_TIME
                    + ") values(?,?,?,?,?,?)";

}
