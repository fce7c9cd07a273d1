package com.dornemex.abi.ai.recall.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.data.model.designtime.AbstractEntity;
import com.dornemex.abi.data.model.designtime.SourceTableBox;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DAO which reads metadata configurations from database.
 * Includes subject config, table config, field config, and field relations.
 */
public class MetadataDao {

    private final IDBExecutor dbExecutor;

    public MetadataDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Load subject metadata info including name and description.
     *
     * @param subjectId subject id
     * @return a Map containing subject metadata (subjectName, subjectDescription)
     */
    public Map<String, String> querySubjectInfo(String subjectId) {
        String sql = "SELECT FNAME, FDESCRIPTION "
                + "FROM T_ABI_SUBJECT "
                + "WHERE FID = ?";
        try {
            return dbExecutor.query(sql, new Object[]{subjectId}, new ResultHandler<Map<String, String>>() {
                @Override
                public Map<String, String> handle(ResultSet rs) throws SQLException {
                    Map<String, String> result = new LinkedHashMap<String, String>();
                    // Only the first row is read. When the subject does not exist the map is empty
                    // rather than null, and either value may be null when the column is null.
                    if (rs.next()) {
                        result.put("subjectName", rs.getString("FNAME"));
                        result.put("subjectDescription", rs.getString("FDESCRIPTION"));
                    }
                    return result;
                }
            });
        } catch (Exception ex) {
            // Every query method wraps failures, including SQLException from the handler, in an
            // unchecked exception that names the key being queried.
            throw new RuntimeException("Failed to query subject info for subject=" + subjectId, ex);
        }
    }

    /**
     * Load all enabled tables for a subject directly from t_abi_ai_table_config.
     *
     * @param subjectId subject id
     * @return list of enabled table config rows (ftableid, fsubtablename, tableName, resourceType)
     */
    public List<Map<String, String>> queryEnabledTables(String subjectId) {
        String sql = "SELECT tc.ftableid, tc.fsubtablename, "
                + "r.FNAME AS tableName, r.FTYPE AS resourceType "
                + "FROM t_abi_ai_table_config tc "
                + "JOIN T_ABI_RESOURCE r ON tc.ftableid = r.FID "
                + "WHERE tc.fsubjectid = ? AND tc.fenabled = '1'";
        try {
            return dbExecutor.query(sql, new Object[]{subjectId}, new ResultHandler<List<Map<String, String>>>() {
                @Override
                public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
                    List<Map<String, String>> result = new ArrayList<Map<String, String>>();
                    while (rs.next()) {
                        Map<String, String> row = new HashMap<String, String>();
                        row.put("ftableid", rs.getString("ftableid"));
                        row.put("fsubtablename", rs.getString("fsubtablename"));
                        row.put("tableName", rs.getString("tableName"));
                        row.put("resourceType", rs.getString("resourceType"));
                        result.add(row);
                    }
                    return result;
                }
            });
        } catch (Exception ex) {
            throw new RuntimeException("Failed to query enabled tables for subject=" + subjectId, ex);
        }
    }

    /**
     * Query table configs by table name or table id from t_abi_ai_table_config.
     *
     * @param subjectId subject id
     * @param tableName table name or table id
     * @return list of matched table config rows (configId, tableId, subTableName, defaultTimeField, tableName, resourceType)
     */
    public List<Map<String, String>> queryTableConfigsByName(String subjectId, String tableName) {
        // The row keys here (configId, tableId, subTableName) differ from those of
        // queryEnabledTables (ftableid, fsubtablename), so code that reads rows must know which
        // method produced them.
        String sql = "SELECT tc.fid AS configId, tc.ftableid, tc.fsubtablename, tc.fdefaulttimefield, r.FNAME AS tableName, r.FTYPE AS resourceType "
                + "FROM t_abi_ai_table_config tc "
                + "JOIN T_ABI_RESOURCE r ON tc.ftableid = r.FID "
                + "WHERE tc.fsubjectid = ? AND (r.FNAME = ? OR tc.ftableid = ?)";
        try {
            // tableName is bound twice so one argument can match either the resource name or the
            // table id. The result can therefore hold rows for several tables and sub-tables.
            return dbExecutor.query(sql, new Object[]{subjectId, tableName, tableName},
                    new ResultHandler<List<Map<String, String>>>() {
                        @Override
                        public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
                            List<Map<String, String>> result = new ArrayList<Map<String, String>>();
                            while (rs.next()) {
                                Map<String, String> row = new HashMap<String, String>();
                                row.put("configId", rs.getString("configId"));
                                row.put("tableId", rs.getString("ftableid"));
                                row.put("subTableName", rs.getString("fsubtablename"));
                                row.put("defaultTimeField", rs.getString("fdefaulttimefield"));
                                row.put("tableName", rs.getString("tableName"));
                                row.put("resourceType", rs.getString("resourceType"));
                                result.add(row);
                            }
                            return result;
                        }
                    });
        } catch (Exception ex) {
            throw new RuntimeException("Failed to query table configs for tableName=" + tableName, ex);
        }
    }

    /**
     * Load all table configs for a subject WITHOUT tableName filtering.
     *
     * @param subjectId subject id
     * @return list of all table config rows
     */
    public List<Map<String, String>> queryAllTableConfigs(String subjectId) {
        String sql = "SELECT tc.fid AS configId, tc.ftableid, tc.fsubtablename, tc.fdefaulttimefield, r.FNAME AS tableName, r.FTYPE AS resourceType "
                + "FROM t_abi_ai_table_config tc "
                + "JOIN T_ABI_RESOURCE r ON tc.ftableid = r.FID "
                + "WHERE tc.fsubjectid = ?";
        try {
            return dbExecutor.query(sql, new Object[]{subjectId},
                    new ResultHandler<List<Map<String, String>>>() {
                        @Override
                        public List<Map<String, String>> handle(ResultSet rs) throws SQLException {
                            List<Map<String, String>> result = new ArrayList<Map<String, String>>();
                            while (rs.next()) {
                                Map<String, String> row = new HashMap<String, String>();
                                row.put("configId", rs.getString("configId"));
                                row.put("tableId", rs.getString("ftableid"));
                                row.put("subTableName", rs.getString("fsubtablename"));
                                row.put("defaultTimeField", rs.getString("fdefaulttimefield"));
                                row.put("tableName", rs.getString("tableName"));
                                row.put("resourceType", rs.getString("resourceType"));
                                result.add(row);
                            }
                            return result;
                        }
                    });
        } catch (Exception ex) {
            throw new RuntimeException("Failed to query all table configs for subject=" + subjectId, ex);
        }
    }

    /**
     * Load Entity XML content from T_ABI_DATA_TABLE.
     * Reads chunks ordered by FCONTENTINDEX and concatenates them.
     *
     * @param tableId the Entity resource id (from T_ABI_RESOURCE.FID)
     * @return reassembled XML content bytes, or null if not found
     */
    public byte[] loadEntityXmlContent(String tableId) {
        String sql = "SELECT FCONTENT FROM T_ABI_DATA_TABLE "
                + "WHERE FTABLEID = ? ORDER BY FCONTENTINDEX ASC";
        try {
            return dbExecutor.query(sql, new Object[]{tableId}, new ResultHandler<byte[]>() {
                @Override
                public byte[] handle(ResultSet rs) throws SQLException {
                    // Chunks are appended in FCONTENTINDEX order, so the result is only a valid
                    // document if the indexes for one FTABLEID give the chunks in their stored
                    // sequence; null chunks are skipped rather than failing the read.
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    while (rs.next()) {
                        byte[] chunk = rs.getBytes("FCONTENT");
                        if (chunk != null) {
                            out.write(chunk, 0, chunk.length);
                        }
                    }
                    // Returns null both when no row exists and when every chunk is null or empty,
                    // so callers such as loadTableEntity treat "no content" and "empty content"
                    // the same way.
                    return out.size() > 0 ? out.toByteArray() : null;
                }
            });
        } catch (Exception ex) {
            throw new RuntimeException("Failed to load Entity XML for tableId=" + tableId, ex);
        }
    }

    /**
     * Batch load Entity XML contents for multiple tables.
     * Reads chunks ordered by FTABLEID and FCONTENTINDEX, then reassembles per table.
     *
     * @param tableIds list of Entity resource IDs
     * @return map of tableId -> reassembled XML content bytes
     */
    public Map<String, byte[]> loadEntityXmlContentBatch(List<String> tableIds) {
        // Returns early because an empty IN list would be invalid SQL; the returned empty map is
        // immutable.
        if (tableIds == null || tableIds.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT FTABLEID, FCONTENT FROM T_ABI_DATA_TABLE WHERE FTABLEID IN (");
            // One placeholder and one parameter per id, so duplicate ids are harmless but each
            // adds a bind variable.
            Object[] params = new Object[tableIds.size()];
            for (int i = 0; i < tableIds.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("?");
                params[i] = tableIds.get(i);
            }
            sb.append(") ORDER BY FTABLEID, FCONTENTINDEX ASC");

            return dbExecutor.query(sb.toString(), params, new ResultHandler<Map<String, byte[]>>() {
                @Override
                public Map<String, byte[]> handle(ResultSet rs) throws SQLException {
                    // Chunks are appended per table as rows arrive. The ORDER BY on FCONTENTINDEX
                    // keeps each table's chunks in sequence; ordering by FTABLEID first only
                    // groups the rows.
                    Map<String, ByteArrayOutputStream> streams = new LinkedHashMap<String, ByteArrayOutputStream>();
                    while (rs.next()) {
                        String tid = rs.getString("FTABLEID");
                        byte[] chunk = rs.getBytes("FCONTENT");
                        // A table whose chunks are all null gets no entry at all. A table with
                        // non-null but empty chunks maps to an empty array, where
                        // loadEntityXmlContent would return null for the same rows.
                        if (chunk != null) {
                            ByteArrayOutputStream out = streams.get(tid);
                            if (out == null) {
                                out = new ByteArrayOutputStream();
                                streams.put(tid, out);
                            }
                            out.write(chunk, 0, chunk.length);
                        }
                    }
                    // Ids with no rows are absent from the result rather than mapped to null, so
                    // callers must use containsKey or a null check on get.
                    Map<String, byte[]> result = new LinkedHashMap<String, byte[]>();
                    for (Map.Entry<String, ByteArrayOutputStream> e : streams.entrySet()) {
                        result.put(e.getKey(), e.getValue().toByteArray());
                    }
                    return result;
                }
            });
        } catch (Exception ex) {
            throw new RuntimeException("Failed to batch load Entity XML", ex);
        }
    }

    /**
     * Query field configs for a given tableId and subTableName.
     * When subTableName is blank, queries without subtable filter.
     *
     * @param subjectId subject id
     * @param tableId table id
     * @param subTableName sub-table name (can be null/empty for header tables)
     * @return map of fieldId -> Map(fid, ffieldtype, fenabled, fbizsemantic)
     */
    public Map<String, Map<String, String>> queryFieldConfigs(String subjectId, String tableId, String subTableName) {
        String sql;
        Object[] params;
        // Check if subTableName is blank - use different query
        if (StringUtils.isNotBlank(subTableName)) {
            sql = "SELECT fid, ffieldid, ffieldtype, fenabled, fbizsemantic "
                    + "FROM t_abi_ai_field_config "
                    + "WHERE ftableid = ? AND fsubtablename = ? AND fsubjectid = ?";
            params = new Object[]{tableId, subTableName, subjectId};
        } else {
            sql = "SELECT fid, ffieldid, ffieldtype, fenabled, fbizsemantic "
                    + "FROM t_abi_ai_field_config "
                    + "WHERE ftableid = ? AND fsubjectid = ?";
            params = new Object[]{tableId, subjectId};
        }

        try {
            return dbExecutor.query(sql, params, new ResultHandler<Map<String, Map<String, String>>>() {
                @Override
                public Map<String, Map<String, String>> handle(ResultSet rs) throws SQLException {
                    Map<String, Map<String, String>> result = new LinkedHashMap<String, Map<String, String>>();
                    while (rs.next()) {
                        Map<String, String> row = new HashMap<String, String>();
                        String fid = rs.getString("fid");
                        String fieldId = rs.getString("ffieldid");
                        row.put("fid", fid);
                        row.put("ffieldtype", rs.getString("ffieldtype"));
                        row.put("fenabled", rs.getString("fenabled"));
                        row.put("fbizsemantic", rs.getString("fbizsemantic"));
                        // Keyed by ffieldid, so a later row with the same field id replaces an
                        // earlier one. With a blank subTableName the query spans every sub-table
                        // of the table, so the same field id under different sub-tables collapses
                        // to the last row returned.
                        result.put(fieldId, row);
                    }
                    return result;
                }
            });
        } catch (Exception ex) {
            throw new RuntimeException("Failed to query field configs for tableId=" + tableId, ex);
        }
    }

    /**
     * Batch query field configs for multiple tables.
     * Uses IN clause to fetch all field configs in one query.
     *
     * @param subjectId subject id
     * @param tableIds list of table ids
     * @return nested map of tableId (or tableId|subTableName) -> fieldId -> Map(fid, ffieldtype, fenabled, fbizsemantic)
     */
    public Map<String, Map<String, Map<String, String>>> queryFieldConfigsBatchGrouped(
            String subjectId, List<String> tableIds) {
        // An empty list would produce an invalid IN clause; the returned empty map is immutable.
        if (tableIds == null || tableIds.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ftableid, fsubtablename, fid, ffieldid, ffieldtype, fenabled, fbizsemantic ");
            sb.append("FROM t_abi_ai_field_config ");
            sb.append("WHERE fsubjectid = ? AND ftableid IN (");

            // Slot 0 holds the subject id for the first placeholder, so table ids start at index
            // 1.
            Object[] params = new Object[tableIds.size() + 1];
            params[0] = subjectId;
            for (int i = 0; i < tableIds.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("?");
                params[i + 1] = tableIds.get(i);
            }
            sb.append(")");

            return dbExecutor.query(sb.toString(), params,
                    new ResultHandler<Map<String, Map<String, Map<String, String>>>>() {
                        @Override
                        public Map<String, Map<String, Map<String, String>>> handle(ResultSet rs) throws SQLException {
                            Map<String, Map<String, Map<String, String>>> result =
                                    new LinkedHashMap<String, Map<String, Map<String, String>>>();
                            while (rs.next()) {
                                String tid = rs.getString("ftableid");
                                String sub = rs.getString("fsubtablename");
                                // The sub-table name is used untrimmed here, while
                                // queryCalcFieldConfigsBatchGrouped trims it, so keys from the two
                                // maps agree only when the stored name has no surrounding
                                // whitespace. Example: table "T1" with sub-table "E1" gives key
                                // "T1|E1"; a blank sub-table gives "T1".
                                String key = StringUtils.isBlank(sub) ? tid : tid + "|" + sub;

                                Map<String, Map<String, String>> group = result.get(key);
                                if (group == null) {
                                    group = new LinkedHashMap<String, Map<String, String>>();
                                    result.put(key, group);
                                }
                                Map<String, String> row = new HashMap<String, String>();
                                row.put("fid", rs.getString("fid"));
                                row.put("ffieldtype", rs.getString("ffieldtype"));
                                row.put("fenabled", rs.getString("fenabled"));
                                row.put("fbizsemantic", rs.getString("fbizsemantic"));
                                // Within one group a repeated ffieldid overwrites the earlier row.
                                group.put(rs.getString("ffieldid"), row);
                            }
                            return result;
                        }
                    });
        } catch (Exception ex) {
            throw new RuntimeException("Failed to batch query field configs", ex);
        }
    }

    /**
     * Batch query calc field configs for multiple tables.
     * Records are grouped by FRESOUREID (plus trimmed FSUBTABLENAME when present) and keyed by FNAME.
     *
     * @param tableIds list of table ids
     * @return nested map of tableId (or tableId|subTableName) -> fieldName(original) -> Map(ftype, fformula, fbizdesc)
     */
    public Map<String, Map<String, Map<String, String>>> queryCalcFieldConfigsBatchGrouped(List<String> tableIds) {
        // An empty list would produce an invalid IN clause; the returned empty map is immutable.
        if (tableIds == null || tableIds.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT FRESOUREID AS fresoureid, FSUBTABLENAME AS fsubtablename, FNAME AS fname, FTYPE AS ftype, ")
                    .append("FFORMULA AS fformula, FBIZDESC AS fbizdesc ")
                    .append("FROM T_ABI_TABLE_CALC_FIELD ")
                    .append("WHERE FRESOUREID IN (");
            Object[] params = new Object[tableIds.size()];
            for (int i = 0; i < tableIds.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("?");
                params[i] = tableIds.get(i);
            }
            sb.append(")");

            return dbExecutor.query(sb.toString(), params,
                    new ResultHandler<Map<String, Map<String, Map<String, String>>>>() {
                        @Override
                        public Map<String, Map<String, Map<String, String>>> handle(ResultSet rs) throws SQLException {
                            Map<String, Map<String, Map<String, String>>> result =
                                    new LinkedHashMap<String, Map<String, Map<String, String>>>();
                            while (rs.next()) {
                                String tableId = rs.getString("fresoureid");
                                String subTableName = rs.getString("fsubtablename");
                                String fieldName = rs.getString("fname");
                                // Rows without a table id or field name are dropped before any
                                // group is created, so a key whose rows are all dropped never
                                // appears.
                                if (StringUtils.isBlank(tableId) || StringUtils.isBlank(fieldName)) {
                                    continue;
                                }
                                // The sub-table name is trimmed for the key, so " E1 " and "E1"
                                // share the group "T1|E1".
                                String key = StringUtils.isBlank(subTableName)
                                        ? tableId
                                        : tableId + "|" + subTableName.trim();
                                Map<String, Map<String, String>> group = result.get(key);
                                if (group == null) {
                                    group = new LinkedHashMap<String, Map<String, String>>();
                                    result.put(key, group);
                                }
                                Map<String, String> row = new HashMap<String, String>();
                                row.put("ftype", rs.getString("ftype"));
                                row.put("fformula", rs.getString("fformula"));
                                row.put("fbizdesc", rs.getString("fbizdesc"));
                                // Keyed by the field name as stored; a repeated name under the
                                // same key keeps the last row.
                                group.put(fieldName, row);
                            }
                            return result;
                        }
                    });
        } catch (Exception ex) {
            throw new RuntimeException("Failed to batch query calc field configs", ex);
        }
    }

    /**
     * Batch query synonyms for multiple field configs.
     * Note: t_abi_ai_synonym_word.fentityid stores fieldConfig ID, not table id.
     *
     * @param fieldConfigIds list of field config ids
     * @return map of fieldConfigId -> list of synonyms
     */
    public Map<String, List<String>> queryFieldSynonymsBatch(List<String> fieldConfigIds) {
        // An empty list would produce an invalid IN clause; the returned empty map is immutable.
        if (fieldConfigIds == null || fieldConfigIds.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            StringBuilder sb = new StringBuilder();
            // fentityid is the field config ID (fid from t_abi_ai_field_config)
            sb.append("SELECT sw.fentityid AS fieldConfigId, si.fsynonymword ");
            sb.append("FROM t_abi_ai_synonym_word sw ");
            // LEFT JOIN returns a row with a null fsynonymword for a synonym word that has no
            // items. Those rows are skipped below, so a config id with no items is missing from
            // the map rather than mapped to an empty list.
            sb.append("LEFT JOIN t_abi_ai_synonym_item si ON sw.fid = si.fsynonymwordid ");
            sb.append("WHERE sw.fwordtype = '2' AND sw.fentitytype = '2' AND sw.fentityid IN (");
            Object[] params = new Object[fieldConfigIds.size()];
            for (int i = 0; i < fieldConfigIds.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("?");
                params[i] = fieldConfigIds.get(i);
            }
            sb.append(")");

            return dbExecutor.query(sb.toString(), params,
                    new ResultHandler<Map<String, List<String>>>() {
                        @Override
                        public Map<String, List<String>> handle(ResultSet rs) throws SQLException {
                            Map<String, List<String>> result = new HashMap<String, List<String>>();
                            while (rs.next()) {
                                String configId = rs.getString("fieldConfigId");
                                String synonymWord = rs.getString("fsynonymword");
                                // Words are kept as returned, untrimmed and not de-duplicated, and
                                // the HashMap keeps no order among config ids.
                                if (synonymWord != null && !synonymWord.isEmpty()) {
                                    List<String> synonyms = result.computeIfAbsent(configId, k -> new ArrayList<String>());
                                    synonyms.add(synonymWord);
                                }
                            }
                            return result;
                        }
                    });
        } catch (Exception ex) {
            throw new RuntimeException("Failed to query field synonyms batch", ex);
        }
    }

    /**
     * Batch query synonyms with standard word for multiple field configs.
     * The standard word itself is included as a searchable synonym.
     *
     * @param fieldConfigIds list of field config ids
     * @return map of fieldConfigId -> list of synonyms (includes standard word)
     */
    public Map<String, List<String>> queryFieldSynonymsWithStandardBatch(List<String> fieldConfigIds) {
        // An empty list would produce an invalid IN clause; the returned empty map is immutable.
        if (fieldConfigIds == null || fieldConfigIds.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT sw.fentityid AS fieldConfigId, sw.fstandardword, si.fsynonymword ");
            sb.append("FROM t_abi_ai_synonym_word sw ");
            sb.append("LEFT JOIN t_abi_ai_synonym_item si ON sw.fid = si.fsynonymwordid ");
            sb.append("WHERE sw.fwordtype = '2' AND sw.fentitytype = '2' AND sw.fentityid IN (");
            Object[] params = new Object[fieldConfigIds.size()];
            for (int i = 0; i < fieldConfigIds.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("?");
                params[i] = fieldConfigIds.get(i);
            }
            sb.append(")");

            return dbExecutor.query(sb.toString(), params,
                    new ResultHandler<Map<String, List<String>>>() {
                        @Override
                        public Map<String, List<String>> handle(ResultSet rs) throws SQLException {
                            // A LinkedHashSet per config id removes the standard word repeated on
                            // every joined row and keeps first-seen order. The standard word is
                            // added before that row's synonym, so it comes first in each list.
                            Map<String, Set<String>> temp = new LinkedHashMap<String, Set<String>>();
                            while (rs.next()) {
                                String configId = rs.getString("fieldConfigId");
                                // Blank words and blank config ids are ignored inside
                                // addSynonymWord, so a config id whose standard word is blank and
                                // which has no items gets no entry.
                                addSynonymWord(temp, configId, rs.getString("fstandardword"));
                                addSynonymWord(temp, configId, rs.getString("fsynonymword"));
                            }

                            Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
                            for (Map.Entry<String, Set<String>> entry : temp.entrySet()) {
                                result.put(entry.getKey(), new ArrayList<String>(entry.getValue()));
                            }
                            return result;
                        }
                    });
        } catch (Exception ex) {
            throw new RuntimeException("Failed to query field synonyms with standard batch", ex);
        }
    }

    /**
     * Query field relations for a given subjectId and tableId.
     *
     * @param subjectId subject id
     * @param tableId table id
     * @param subTableName sub-table name (can be null/empty for header tables)
     * @return map of fieldId -> list of targetFieldIds
     */
    public Map<String, List<String>> queryFieldRelations(String subjectId, String tableId, String subTableName) {
        String sql;
        Object[] params;
        // Check if subTableName is blank - use different query
        if (StringUtils.isNotBlank(subTableName)) {
            sql = "SELECT ffieldid, ftargetfieldid "
                    + "FROM t_abi_ai_field_relation "
                    + "WHERE ftableid = ? AND fsubtablename = ? AND fsubjectid = ?";
            params = new Object[]{tableId, subTableName, subjectId};
        } else {
            sql = "SELECT ffieldid, ftargetfieldid "
                    + "FROM t_abi_ai_field_relation "
                    + "WHERE ftableid = ? AND fsubjectid = ?";
            params = new Object[]{tableId, subjectId};
        }

        try {
            return dbExecutor.query(sql, params, new ResultHandler<Map<String, List<String>>>() {
                @Override
                public Map<String, List<String>> handle(ResultSet rs) throws SQLException {
                    Map<String, List<String>> result = new HashMap<String, List<String>>();
                    while (rs.next()) {
                        String fieldId = rs.getString("ffieldid");
                        String targetFieldId = rs.getString("ftargetfieldid");
                        // Rows with a null target are skipped, so a field with only such rows gets
                        // no entry. Duplicate targets are kept, and a blank subTableName takes
                        // relations from every sub-table of the table.
                        if (targetFieldId != null) {
                            List<String> targets = result.computeIfAbsent(fieldId, k -> new ArrayList<String>());
                            targets.add(targetFieldId);
                        }
                    }
                    return result;
                }
            });
        } catch (Exception ex) {
            throw new RuntimeException("Failed to query field relations for tableId=" + tableId, ex);
        }
    }

    /**
     * Batch query field relations for multiple tables.
     * Uses IN clause to fetch all field relations in one query.
     *
     * @param subjectId subject id
     * @param tableIds list of table ids
     * @return nested map of tableId (or tableId|subTableName) -> fieldId -> list of targetFieldIds
     */
    public Map<String, Map<String, List<String>>> queryFieldRelationsBatchGrouped(
            String subjectId, List<String> tableIds) {
        // An empty list would produce an invalid IN clause; the returned empty map is immutable.
        if (tableIds == null || tableIds.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT ftableid, fsubtablename, ffieldid, ftargetfieldid ");
            sb.append("FROM t_abi_ai_field_relation ");
            sb.append("WHERE fsubjectid = ? AND ftableid IN (");

            // Slot 0 holds the subject id, so table ids are shifted by one to line up with their
            // placeholders.
            Object[] params = new Object[tableIds.size() + 1];
            params[0] = subjectId;
            for (int i = 0; i < tableIds.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append("?");
                params[i + 1] = tableIds.get(i);
            }
            sb.append(")");

            return dbExecutor.query(sb.toString(), params,
                    new ResultHandler<Map<String, Map<String, List<String>>>>() {
                        @Override
                        public Map<String, Map<String, List<String>>> handle(ResultSet rs) throws SQLException {
                            Map<String, Map<String, List<String>>> result =
                                    new LinkedHashMap<String, Map<String, List<String>>>();
                            while (rs.next()) {
                                String tableId = rs.getString("ftableid");
                                String subTableName = rs.getString("fsubtablename");
                                // The sub-table name is used untrimmed, matching the key format of
                                // queryFieldConfigsBatchGrouped.
                                String key = StringUtils.isBlank(subTableName) ? tableId : tableId + "|" + subTableName;

                                String fieldId = rs.getString("ffieldid");
                                String targetFieldId = rs.getString("ftargetfieldid");
                                // The skip runs before the group lookup, so a key whose rows are
                                // all incomplete is absent from the result.
                                if (StringUtils.isBlank(fieldId) || StringUtils.isBlank(targetFieldId)) {
                                    continue;
                                }
                                Map<String, List<String>> group = result.get(key);
                                if (group == null) {
                                    group = new LinkedHashMap<String, List<String>>();
                                    result.put(key, group);
                                }
                                List<String> targetFields = group.get(fieldId);
                                if (targetFields == null) {
                                    targetFields = new ArrayList<String>();
                                    group.put(fieldId, targetFields);
                                }
                                // Targets are de-duplicated per field with a linear contains
                                // check, keeping first-seen order.
                                if (!targetFields.contains(targetFieldId)) {
                                    targetFields.add(targetFieldId);
                                }
                            }
                            return result;
                        }
                    });
        } catch (Exception ex) {
            throw new RuntimeException("Failed to batch query field relations", ex);
        }
    }

    /**
     * Find the table config that matches the given table name and optional sub-table name.
     * Queries configs by table name or id, then returns the first row whose sub-table name matches.
     *
     * @param subjectId subject id
     * @param tableName table name or table id
     * @param subTableName sub table name
     * @return matched config row or null
     */
    public Map<String, String> findTableConfig(String subjectId, String tableName, String subTableName) {
        // The query has no ORDER BY, so when several rows match, which one is returned is decided
        // by the database.
        List<Map<String, String>> rows = queryTableConfigsByName(subjectId, tableName);
        for (Map<String, String> row : rows) {
            String rowSubTable = row.get("subTableName");
            // A null subTableName matches only rows with a blank sub-table. A non-null value needs
            // an exact, case-sensitive equal, so a blank but non-null argument never matches a row
            // whose sub-table is null.
            boolean subMatch = (subTableName == null && StringUtils.isBlank(rowSubTable))
                    || (subTableName != null && subTableName.equals(rowSubTable));
            if (subMatch) {
                return row;
            }
        }
        return null;
    }

    /**
     * Load the matched entity from Entity XML.
     * For header tables (blank subTableName): returns the header entity.
     * For entry tables: returns the entity whose name equals subTableName, falling back to the header entity.
     *
     * @param tableId Entity tableId (SourceTableBox's ID)
     * @param subTableName sub-table name to filter (null for header)
     * @return the matching entity, or null if no Entity XML content is found
     */
    public AbstractEntity loadTableEntity(String tableId, String subTableName) {
        byte[] content = loadEntityXmlContent(tableId);
        if (content == null) {
            return null;
        }
        // A parse failure throws RuntimeException here instead of returning null. Null is returned
        // only when no content exists.
        SourceTableBox box = parseEntityXml(tableId, content);
        // An unmatched subTableName still returns the header entity, so a non-null result does not
        // prove the sub-table exists.
        return resolveEntity(box, subTableName);
    }

    /**
     * Match a table config entry from the full list using table name and optional sub-table name.
     *
     * @param allConfigs all table configs for the subject
     * @param tableName table name or table id
     * @param subTableName sub table name
     * @return matched config row or null
     */
    public Map<String, String> matchTableConfig(List<Map<String, String>> allConfigs,
            String tableName, String subTableName) {
        // allConfigs must be non-null. The first match in list order wins, so the result depends
        // on the order returned by queryAllTableConfigs.
        for (Map<String, String> config : allConfigs) {
            String cfgName = config.get("tableName");
            String cfgSubTable = config.get("subTableName");
            // tableName must be non-null or this throws NullPointerException. It matches either
            // the resource name or the table id, the same rule queryTableConfigsByName applies in
            // SQL.
            boolean nameMatch = tableName.equals(cfgName) || tableName.equals(config.get("tableId"));
            boolean subMatch = (subTableName == null && StringUtils.isBlank(cfgSubTable))
                    || (subTableName != null && subTableName.equals(cfgSubTable));
            if (nameMatch && subMatch) {
                return config;
            }
        }
        return null;
    }

    private void addSynonymWord(Map<String, Set<String>> result, String configId, String word) {
        // Both checks are needed: a blank config id would otherwise become a map key, and a blank
        // word would add an empty entry.
        if (StringUtils.isBlank(configId) || StringUtils.isBlank(word)) {
            return;
        }
        Set<String> words = result.get(configId);
        if (words == null) {
            words = new LinkedHashSet<String>();
            result.put(configId, words);
        }
        // Words are trimmed before insertion, so "Amount" and " Amount " count as one entry.
        words.add(word.trim());
    }

    // ---- Entity XML parsing ----

    /**
     * Parse Entity XML bytes into SourceTableBox.
     */
    public SourceTableBox parseEntityXml(String tableId, byte[] content) {
        // Null content yields an empty box with no table id set, not an exception.
        if (content == null) {
            return new SourceTableBox();
        }
        try {
            InputStream stream = new ByteArrayInputStream(content);
            // Any XML or model error is wrapped with the table id so the failing resource can be
            // identified.
            IXmlElement rootElement = XmlUtil.loadRootElement(stream);
            SourceTableBox box = new SourceTableBox();
            box.setTableId(tableId);
            box.fromEntityXml(rootElement);
            return box;
        } catch (Exception ex) {
            throw new RuntimeException("Failed to parse Entity XML for tableId=" + tableId, ex);
        }
    }

    /**
     * Resolve the target AbstractEntity from SourceTableBox by subTableName.
     * If subTableName is blank, return box.getEntity() (header).
     * If subTableName is specified, iterate box.getEntities() to find matching entry.
     */
    public AbstractEntity resolveEntity(SourceTableBox box, String subTableName) {
        // box must be non-null. Blank includes null and whitespace-only names, all of which select
        // the header entity.
        if (StringUtils.isBlank(subTableName)) {
            return box.getEntity();
        }
        if (box.getEntities() != null) {
            for (Object entityObj : box.getEntities()) {
                // Every element is cast to AbstractEntity, so any other type in the list throws
                // ClassCastException.
                AbstractEntity entity = (AbstractEntity) entityObj;
                // Exact, case-sensitive match on the entity name; the first match wins.
                if (subTableName.equals(entity.getName())) {
                    return entity;
                }
            }
        }
        // fallback to header entity
        return box.getEntity();
    }
}
