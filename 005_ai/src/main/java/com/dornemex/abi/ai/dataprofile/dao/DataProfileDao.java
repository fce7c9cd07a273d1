/*
 * Stores and reads the AI data profile of a subject: one main row in T_ABI_AI_DATA_PROFILE per
 * subject, holding build status, status message and theme/relation profiles, plus per-table rows
 * in T_ABI_AI_DATA_PROFILE_TABLE that carry the main row's ID in FPROFILEID. A build is expected
 * to call ensureBuilding first, which creates or resets the main row. It then calls markSuccess,
 * which needs that row and replaces every table row of the subject, or markFailed, which creates
 * the row if it is absent. The other public methods read table profiles by subject, by one name or
 * by a batch of physical names, and gather build inputs: subject name and description, AI table
 * configs joined to resources, materialized analysis tables, and the latest data file times.
 * Database errors in public methods are rethrown as RuntimeException with the original as cause.
 */
package com.dornemex.abi.ai.dataprofile.dao;

import com.dornemex.abi.ai.config.model.vo.TableConfigVO;
import com.dornemex.abi.ai.dataprofile.model.DataProfileRecord;
import com.dornemex.abi.ai.dataprofile.model.DataProfileStatus;
import com.dornemex.abi.ai.dataprofile.model.DataProfileTableConfig;
import com.dornemex.abi.ai.dataprofile.model.DataProfileTableRecord;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * 数据画像系统表 DAO。
 */
public class DataProfileDao {
    /**
     * Selects exactly the columns mapProfile reads, so adding a field to DataProfileRecord needs a
     * change in both places; FCREATETIME is written on insert but never read back.
     */
    private static final String SELECT_PROFILE = "SELECT FID, FSUBJECTID, FSTATUS, FSTATUSMSG, FTHEMEPROFILE, FRELATIONPROFILE, FUPDATETIME "
            + "FROM T_ABI_AI_DATA_PROFILE WHERE FSUBJECTID=?";
    private static final String INSERT_PROFILE = "INSERT INTO T_ABI_AI_DATA_PROFILE(FID, FSUBJECTID, FSTATUS, FSTATUSMSG, FTHEMEPROFILE, FRELATIONPROFILE, FCREATETIME, FUPDATETIME) "
            + "VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Leaves FTHEMEPROFILE and FRELATIONPROFILE untouched, so the profile from an earlier
     * successful build stays readable while a rebuild is running.
     */
    private static final String UPDATE_PROFILE_BUILDING = "UPDATE T_ABI_AI_DATA_PROFILE SET FSTATUS=?, FSTATUSMSG=?, FUPDATETIME=? WHERE FSUBJECTID=?";
    private static final String UPDATE_PROFILE_SUCCESS = "UPDATE T_ABI_AI_DATA_PROFILE SET FSTATUS=?, FSTATUSMSG=?, FTHEMEPROFILE=?, FRELATIONPROFILE=?, FUPDATETIME=? WHERE FSUBJECTID=?";
    /**
     * Same column set as the building update: a failed rebuild keeps the earlier theme and
     * relation profiles and only changes status, message and time.
     */
    private static final String UPDATE_PROFILE_FAILED = "UPDATE T_ABI_AI_DATA_PROFILE SET FSTATUS=?, FSTATUSMSG=?, FUPDATETIME=? WHERE FSUBJECTID=?";
    /**
     * Deletes by subject rather than by FPROFILEID, so every table row of the subject is removed
     * whichever main row it points to.
     */
    private static final String DELETE_TABLES = "DELETE FROM T_ABI_AI_DATA_PROFILE_TABLE WHERE FSUBJECTID=?";
    private static final String INSERT_TABLE = "INSERT INTO T_ABI_AI_DATA_PROFILE_TABLE(FID, FPROFILEID, FSUBJECTID, FRESOURCEID, FRESOURCETYPE, FTABLEID, FTABLENAME, FSUBENTITYNAME, FDISPLAYNAME, FDESCRIPTION, FROWCOUNT, FPROFILE, FCOLUMNPROFILE, FCREATETIME, FUPDATETIME) "
            + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SELECT_TABLES = "SELECT FID, FPROFILEID, FSUBJECTID, FRESOURCEID, FRESOURCETYPE, FTABLEID, FTABLENAME, FSUBENTITYNAME, FDISPLAYNAME, FDESCRIPTION, FROWCOUNT, FPROFILE, FCOLUMNPROFILE "
            + "FROM T_ABI_AI_DATA_PROFILE_TABLE WHERE FSUBJECTID=? ORDER BY FDISPLAYNAME";
    /**
     * One lookup value is bound three times and may match the physical name, the display name or
     * the table ID; with no ORDER BY, the row chosen when several match is whatever the database
     * returns first.
     */
    private static final String SELECT_TABLE = "SELECT FID, FPROFILEID, FSUBJECTID, FRESOURCEID, FRESOURCETYPE, FTABLEID, FTABLENAME, FSUBENTITYNAME, FDISPLAYNAME, FDESCRIPTION, FROWCOUNT, FPROFILE, FCOLUMNPROFILE "
            + "FROM T_ABI_AI_DATA_PROFILE_TABLE WHERE FSUBJECTID=? AND (FTABLENAME=? OR FDISPLAYNAME=? OR FTABLEID=?)";
    /**
     * Completed by placeholders from buildPlaceholders and then SELECT_TABLES_BY_NAMES_SUFFIX;
     * unlike SELECT_TABLE it matches only FTABLENAME.
     */
    private static final String SELECT_TABLES_BY_NAMES_PREFIX = "SELECT FID, FPROFILEID, FSUBJECTID, FRESOURCEID, FRESOURCETYPE, FTABLEID, FTABLENAME, FSUBENTITYNAME, FDISPLAYNAME, FDESCRIPTION, FROWCOUNT, FPROFILE, FCOLUMNPROFILE "
            + "FROM T_ABI_AI_DATA_PROFILE_TABLE WHERE FSUBJECTID=? AND FTABLENAME IN (";
    private static final String SELECT_TABLES_BY_NAMES_SUFFIX = ") ORDER BY FDISPLAYNAME";
    private static final String SELECT_SUBJECT = "SELECT FNAME, FDESCRIPTION FROM T_ABI_SUBJECT WHERE FID=?";
    private static final String SELECT_TABLE_CONFIGS = "SELECT tc.fid, tc.fsubjectid, tc.ftableid, tc.fsubtablename, tc.fenabled, tc.fdefaulttimefield, "
            + "r.FNAME AS tableName, r.FTYPE AS resourceType "
            + "FROM t_abi_ai_table_config tc "
            + "JOIN T_ABI_RESOURCE r ON tc.ftableid = r.FID "
            + "WHERE tc.fsubjectid = ?";
    /**
     * Keeps only resources of the subject with FTYPE '1' that have at least one T_ABI_DATA_TABLE
     * row of FTYPE '2'.
     */
    private static final String SELECT_MATERIALIZED_ANALYSIS_TABLES = "SELECT r.FID AS tableId, r.FNAME AS tableName, r.FTYPE AS resourceType "
            + "FROM T_ABI_RESOURCE r "
            + "WHERE r.FSUBJECTID = ? AND r.FTYPE = '1' "
            + "AND EXISTS (SELECT 1 FROM T_ABI_DATA_TABLE dt WHERE dt.FTABLEID = r.FID AND dt.FTYPE = '2')";
    /**
     * Left open: queryDataTableFileModifiedTimes appends one placeholder per resource ID and the
     * closing parenthesis.
     */
    private static final String SELECT_DATA_TABLE_FILE_PREFIX = "SELECT FRESOURCEID, FCREATETIME, FMODIFIEDTIME FROM T_ABI_DATA_TABLE_FILE WHERE FRESOURCEID IN (";

    /**
     * The only state of the DAO; every method goes through this executor, so one instance keeps no
     * per-call data between calls.
     */
    private final IDBExecutor dbExecutor;

    /**
     * 创建 DAO，使用指定的 DBExecutor 访问数据库。
     */
    public DataProfileDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 根据主题ID查询数据画像记录。
     */
    public DataProfileRecord findBySubjectId(final String subjectId) {
        try {
            return dbExecutor.query(SELECT_PROFILE, new Object[]{subjectId}, new ResultHandler<DataProfileRecord>() {
                @Override
                public DataProfileRecord handle(ResultSet rs) throws SQLException {
                    // Reads at most the first row; a subject with no main row yields null, which
                    // ensureBuilding, markSuccess and markFailed all test for.
                    return rs.next() ? mapProfile(rs) : null;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("查询数据画像失败", e);
        }
    }

    /**
     * 将数据画像主记录标记为构建中，并返回主记录ID。
     */
    public String ensureBuilding(String subjectId) {
        // Reads the existing row first so that a subject keeps one main row: a first build inserts
        // it with a new UUID, a blank message and null profiles, while a rebuild only resets
        // status, message and time.
        DataProfileRecord existing = findBySubjectId(subjectId);
        Date now = new Date();
        try {
            if (existing == null) {
                String id = UUID.randomUUID().toString();
                dbExecutor.execute(INSERT_PROFILE, new Object[]{id, subjectId, DataProfileStatus.BUILDING.getCode(), "", null, null, now, now});
                return id;
            }
            dbExecutor.execute(UPDATE_PROFILE_BUILDING, new Object[]{DataProfileStatus.BUILDING.getCode(), "", now, subjectId});
            // The returned ID is the existing one on a rebuild, so table rows written later keep
            // pointing at the same main row.
            return existing.getId();
        } catch (Exception e) {
            throw new RuntimeException("更新数据画像构建状态失败", e);
        }
    }

    /**
     * 保存构建成功结果。
     */
    public void markSuccess(String subjectId, String themeProfile, String relationProfile, List<DataProfileTableRecord> tables) {
        Date now = new Date();
        // The main row's ID is needed as FPROFILEID for the new table rows; if ensureBuilding or
        // markFailed never created the row, an IllegalStateException escapes unwrapped, since it
        // is thrown outside the try block.
        DataProfileRecord profile = findBySubjectId(subjectId);
        if (profile == null) {
            throw new IllegalStateException("数据画像主记录不存在");
        }
        try {
            dbExecutor.execute(UPDATE_PROFILE_SUCCESS,
                    new Object[]{DataProfileStatus.SUCCESS.getCode(), "", themeProfile, relationProfile, now, subjectId});
            // Delete-then-insert replaces the whole table set: rows of tables no longer present
            // disappear, and a null tables list leaves the subject with no table rows at all.
            dbExecutor.execute(DELETE_TABLES, new Object[]{subjectId});
            if (tables != null) {
                for (DataProfileTableRecord table : tables) {
                    // Every inserted row gets a fresh UUID and the same timestamp, taken once at
                    // the top of the method.
                    insertTable(profile.getId(), table, now);
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("保存数据画像失败", e);
        }
    }

    /**
     * 标记构建失败。
     */
    public void markFailed(String subjectId, String message) {
        Date now = new Date();
        try {
            // A failure is recorded even when ensureBuilding never ran, by inserting a main row in
            // FAILED state; a null message is stored as an empty string and long ones are cut to
            // 1000 characters.
            DataProfileRecord existing = findBySubjectId(subjectId);
            if (existing == null) {
                String id = UUID.randomUUID().toString();
                dbExecutor.execute(INSERT_PROFILE, new Object[]{id, subjectId, DataProfileStatus.FAILED.getCode(), abbreviate(message), null, null, now, now});
            } else {
                dbExecutor.execute(UPDATE_PROFILE_FAILED, new Object[]{DataProfileStatus.FAILED.getCode(), abbreviate(message), now, subjectId});
            }
        } catch (Exception e) {
            throw new RuntimeException("更新数据画像失败状态失败", e);
        }
    }

    /**
     * 查询当前主题下的数据表画像。
     */
    public List<DataProfileTableRecord> listTables(String subjectId) {
        try {
            // Returns rows sorted by FDISPLAYNAME, and an empty list, not null, when the subject
            // has no table profiles.
            return dbExecutor.query(SELECT_TABLES, new Object[]{subjectId}, new ResultHandler<List<DataProfileTableRecord>>() {
                @Override
                public List<DataProfileTableRecord> handle(ResultSet rs) throws SQLException {
                    List<DataProfileTableRecord> result = new ArrayList<DataProfileTableRecord>();
                    while (rs.next()) {
                        result.add(mapTable(rs));
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("查询数据表画像失败", e);
        }
    }

    /**
     * 按表名、显示名或表ID查询单个数据表画像。
     */
    public DataProfileTableRecord findTable(String subjectId, final String tableName) {
        // A blank name returns null without querying; subjectId is not checked here and is bound
        // as given.
        if (StringUtils.isBlank(tableName)) {
            return null;
        }
        try {
            return dbExecutor.query(SELECT_TABLE, new Object[]{subjectId, tableName, tableName, tableName}, new ResultHandler<DataProfileTableRecord>() {
                @Override
                public DataProfileTableRecord handle(ResultSet rs) throws SQLException {
                    return rs.next() ? mapTable(rs) : null;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("查询数据表画像失败", e);
        }
    }

    /**
     * 按物理表名称批量查询数据表画像。
     */
    public List<DataProfileTableRecord> findTables(String subjectId, List<String> tableNames) {
        // Blank subject or empty input returns a new empty list without a database call, which
        // also avoids building an empty IN () clause.
        if (StringUtils.isBlank(subjectId) || tableNames == null || tableNames.isEmpty()) {
            return new ArrayList<DataProfileTableRecord>();
        }

        // Drops blank names and duplicates while keeping first-seen order, e.g. ["a", "", "b",
        // "a"] becomes ["a", "b"], giving IN (?,?) with params [subjectId, "a", "b"].
        List<String> distinctNames = new ArrayList<String>();
        Set<String> seen = new HashSet<String>();
        for (String name : tableNames) {
            if (!StringUtils.isBlank(name) && seen.add(name)) {
                distinctNames.add(name);
            }
        }
        // If every name was blank, the same empty result is returned instead of running a query
        // with no placeholders.
        if (distinctNames.isEmpty()) {
            return new ArrayList<DataProfileTableRecord>();
        }

        try {
            // The placeholder count equals distinctNames.size(), and params[0] holds the subject,
            // so position i + 1 of params lines up with the i-th "?" inside IN.
            String sql = SELECT_TABLES_BY_NAMES_PREFIX + buildPlaceholders(distinctNames.size()) + SELECT_TABLES_BY_NAMES_SUFFIX;
            Object[] params = new Object[1 + distinctNames.size()];
            params[0] = subjectId;
            for (int i = 0; i < distinctNames.size(); i++) {
                params[i + 1] = distinctNames.get(i);
            }
            return dbExecutor.query(sql, params, new ResultHandler<List<DataProfileTableRecord>>() {
                @Override
                public List<DataProfileTableRecord> handle(ResultSet rs) throws SQLException {
                    List<DataProfileTableRecord> result = new ArrayList<DataProfileTableRecord>();
                    while (rs.next()) {
                        result.add(mapTable(rs));
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("批量查询数据表画像失败，subjectId=" + subjectId, e);
        }
    }

    /**
     * Builds a comma-separated list of "?" marks, e.g. count 3 gives "?,?,?" and count 0 gives an
     * empty string; callers guard against zero before using it in SQL.
     */
    private String buildPlaceholders(int count) {
        StringBuilder sb = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * 查询主题名称和描述。
     */
    public String[] querySubjectNameAndDescription(String subjectId) {
        try {
            return dbExecutor.query(SELECT_SUBJECT, new Object[]{subjectId}, new ResultHandler<String[]>() {
                @Override
                public String[] handle(ResultSet rs) throws SQLException {
                    // Always returns a two-element array; a missing subject gives {"", ""} rather
                    // than null, but a present subject may still carry null name or description.
                    if (rs.next()) {
                        return new String[]{rs.getString("FNAME"), rs.getString("FDESCRIPTION")};
                    }
                    return new String[]{"", ""};
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("查询主题信息失败", e);
        }
    }

    /**
     * 查询当前 subjectId 对应的 AI 表配置和表资源名称。
     */
    public List<DataProfileTableConfig> queryTableConfigs(final String subjectId) {
        try {
            return dbExecutor.query(SELECT_TABLE_CONFIGS, new Object[]{subjectId}, new ResultHandler<List<DataProfileTableConfig>>() {
                @Override
                public List<DataProfileTableConfig> handle(ResultSet rs) throws SQLException {
                    List<DataProfileTableConfig> result = new ArrayList<DataProfileTableConfig>();
                    while (rs.next()) {
                        // The inner join to T_ABI_RESOURCE omits any config whose ftableid has no
                        // resource row; resource name and type come from that joined row, not from
                        // the config table.
                        TableConfigVO tableConfig = new TableConfigVO();
                        tableConfig.setId(rs.getString("fid"));
                        tableConfig.setSubjectId(rs.getString("fsubjectid"));
                        tableConfig.setTableId(rs.getString("ftableid"));
                        tableConfig.setSubTableName(rs.getString("fsubtablename"));
                        // JDBC getBoolean reads SQL NULL as false, so a config with no fenabled
                        // value comes back disabled.
                        tableConfig.setEnabled(rs.getBoolean("fenabled"));
                        tableConfig.setDefaultTimeFieldId(rs.getString("fdefaulttimefield"));

                        DataProfileTableConfig config = new DataProfileTableConfig();
                        config.setTableConfig(tableConfig);
                        config.setResourceName(rs.getString("tableName"));
                        config.setResourceType(rs.getString("resourceType"));
                        result.add(config);
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("查询AI表配置失败，subjectId=" + subjectId, e);
        }
    }

    /**
     * 查询主题下已物化的分析表，并包装为启用的表配置。
     */
    public List<DataProfileTableConfig> queryMaterializedAnalysisTables(final String subjectId) {
        try {
            return dbExecutor.query(SELECT_MATERIALIZED_ANALYSIS_TABLES, new Object[]{subjectId}, new ResultHandler<List<DataProfileTableConfig>>() {
                @Override
                public List<DataProfileTableConfig> handle(ResultSet rs) throws SQLException {
                    List<DataProfileTableConfig> result = new ArrayList<DataProfileTableConfig>();
                    while (rs.next()) {
                        // These configs have no config ID, sub-table name or default time field;
                        // only the subject (taken from the argument), the table ID and an enabled
                        // flag forced to true are set.
                        String tableId = rs.getString("tableId");
                        TableConfigVO tableConfig = new TableConfigVO();
                        tableConfig.setSubjectId(subjectId);
                        tableConfig.setTableId(tableId);
                        tableConfig.setEnabled(Boolean.TRUE);

                        DataProfileTableConfig config = new DataProfileTableConfig();
                        config.setTableConfig(tableConfig);
                        config.setResourceName(rs.getString("tableName"));
                        config.setResourceType(rs.getString("resourceType"));
                        result.add(config);
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("查询主题分析表失败，subjectId=" + subjectId, e);
        }
    }

    /**
     * 查询各资源对应数据文件的最后修改时间（无修改时间时取创建时间，多条取最新）。
     */
    public Map<String, Date> queryDataTableFileModifiedTimes(List<String> resourceIds) {
        // Null or empty input returns an empty map without a query; IDs are not deduplicated, so a
        // repeated ID only adds another placeholder and its rows merge under one map key.
        if (resourceIds == null || resourceIds.isEmpty()) {
            return new HashMap<String, Date>();
        }
        try {
            StringBuilder sql = new StringBuilder(SELECT_DATA_TABLE_FILE_PREFIX);
            Object[] params = new Object[resourceIds.size()];
            for (int i = 0; i < resourceIds.size(); i++) {
                if (i > 0) {
                    sql.append(",");
                }
                sql.append("?");
                params[i] = resourceIds.get(i);
            }
            sql.append(")");
            return dbExecutor.query(sql.toString(), params, new ResultHandler<Map<String, Date>>() {
                @Override
                public Map<String, Date> handle(ResultSet rs) throws SQLException {
                    Map<String, Date> result = new HashMap<String, Date>();
                    while (rs.next()) {
                        String resourceId = rs.getString("FRESOURCEID");
                        // Falls back to the creation time when a file row has no modification
                        // time, then keeps the latest time per resource.
                        Date modifiedTime = rs.getTimestamp("FMODIFIEDTIME");
                        if (modifiedTime == null) {
                            modifiedTime = rs.getTimestamp("FCREATETIME");
                        }
                        Date existing = result.get(resourceId);
                        // A first null value is stored but replaced by any later time, while a
                        // later null never overwrites a stored time; e.g. rows for R1 of (modified
                        // 10:00) and (modified null, created 11:00) give R1 → 11:00.
                        if (existing == null || (modifiedTime != null && modifiedTime.after(existing))) {
                            result.put(resourceId, modifiedTime);
                        }
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            throw new RuntimeException("查询DuckDB同步数据文件失败", e);
        }
    }

    /**
     * Parameter order must match the INSERT_TABLE column list; the subject ID comes from the
     * record, not from markSuccess's argument, so callers must set it on each record.
     */
    private void insertTable(String profileId, DataProfileTableRecord table, Date now) throws Exception {
        dbExecutor.execute(INSERT_TABLE, new Object[]{UUID.randomUUID().toString(), profileId, table.getSubjectId(), table.getResourceId(),
                table.getResourceType(), table.getTableId(), table.getTableName(), table.getSubentityName(),
                table.getDisplayName(), table.getDescription(), table.getRowCount(), table.getProfile(),
                table.getColumnProfile(), now, now});
    }

    private DataProfileRecord mapProfile(ResultSet rs) throws SQLException {
        DataProfileRecord record = new DataProfileRecord();
        record.setId(rs.getString("FID"));
        record.setSubjectId(rs.getString("FSUBJECTID"));
        // getInt reads a NULL status as 0, and FUPDATETIME becomes the record's modified time.
        record.setStatus(rs.getInt("FSTATUS"));
        record.setStatusMsg(rs.getString("FSTATUSMSG"));
        record.setThemeProfile(rs.getString("FTHEMEPROFILE"));
        record.setRelationProfile(rs.getString("FRELATIONPROFILE"));
        record.setModifiedTime(rs.getTimestamp("FUPDATETIME"));
        return record;
    }

    private DataProfileTableRecord mapTable(ResultSet rs) throws SQLException {
        DataProfileTableRecord record = new DataProfileTableRecord();
        record.setId(rs.getString("FID"));
        record.setProfileId(rs.getString("FPROFILEID"));
        record.setSubjectId(rs.getString("FSUBJECTID"));
        record.setResourceId(rs.getString("FRESOURCEID"));
        record.setResourceType(rs.getString("FRESOURCETYPE"));
        record.setTableId(rs.getString("FTABLEID"));
        record.setTableName(rs.getString("FTABLENAME"));
        record.setSubentityName(rs.getString("FSUBENTITYNAME"));
        record.setDisplayName(rs.getString("FDISPLAYNAME"));
        record.setDescription(rs.getString("FDESCRIPTION"));
        // getLong reads a NULL row count as 0, so a missing count cannot be told apart from an
        // empty table.
        record.setRowCount(rs.getLong("FROWCOUNT"));
        record.setProfile(rs.getString("FPROFILE"));
        record.setColumnProfile(rs.getString("FCOLUMNPROFILE"));
        return record;
    }

    /**
     * Turns null into an empty string and cuts longer text to its first 1000 characters, e.g. a
     * 1500-character message keeps characters 0 to 999.
     */
    private String abbreviate(String message) {
        if (message == null) {
            return "";
        }
        return message.length() > 1000 ? message.substring(0, 1000) : message;
    }
}
