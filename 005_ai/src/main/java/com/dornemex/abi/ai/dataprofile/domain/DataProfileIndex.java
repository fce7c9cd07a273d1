/*
 * Loads every table profile and column-profile array for one subject into in-memory maps, but only
 * when that subject's stored profile record has SUCCESS status. Each table is keyed three ways: by
 * display name, table name and table id. Lookups try those key kinds in that order. Each key kind
 * has one blacklist, shared by its table-profile map and its column-profile map. A key that two
 * different tables claim is dropped and blacklisted, so it can never resolve to the wrong table.
 * All writes happen inside load and the find methods only read, so the index is built once and
 * queried afterwards; a loading failure yields an empty index instead of an exception.
 */
package com.dornemex.abi.ai.dataprofile.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dornemex.abi.ai.dataprofile.dao.DataProfileDao;
import com.dornemex.abi.ai.dataprofile.model.DataProfileRecord;
import com.dornemex.abi.ai.dataprofile.model.DataProfileStatus;
import com.dornemex.abi.ai.dataprofile.model.DataProfileTableRecord;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据画像索引：按 subjectId 把表画像与字段画像加载到内存，并提供“按 displayName 优先 + 冲突拉黑”的查询能力。
 */
public class DataProfileIndex {

    /**
     * 按 tableId 建索引（最后一级兜底）
     */
    private final Map<String, JSONObject> tableProfileByTableId = new HashMap<>();
    /**
     * 按 displayName 建索引（第一优先级，唯一命中时才使用）
     */
    private final Map<String, JSONObject> tableProfileByDisplayName = new HashMap<>();
    /**
     * 按 table_name 建索引（第二优先级）
     */
    private final Map<String, JSONObject> tableProfileByTableName = new HashMap<>();

    /**
     * Per-table field maps, keyed the same three ways as the table-profile maps. Each value maps
     * both fieldId and fieldName to the column profile JSON. A table appears here only if at least
     * one of its columns has a non-blank fieldId or fieldName.
     */
    private final Map<String, Map<String, JSONObject>> columnProfilesByTableId = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> columnProfilesByDisplayName = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> columnProfilesByTableName = new HashMap<>();

    /**
     * Keys proven non-unique across tables. Each set guards both maps of its key kind, and lookups
     * check it before the map, so a blacklisted key misses even when one of the maps still holds
     * an entry for it.
     */
    private final Set<String> duplicatedTableIds = new HashSet<>();
    private final Set<String> duplicatedDisplayNames = new HashSet<>();
    private final Set<String> duplicatedTableNames = new HashSet<>();

    /**
     * Returns an empty index when the executor is null, the subject is blank, no record exists or
     * the record's status is not SUCCESS.
     */
    public static DataProfileIndex load(IDBExecutor dbExecutor, String subjectId) {
        DataProfileIndex index = new DataProfileIndex();
        if (dbExecutor == null || StringUtils.isBlank(subjectId)) {
            return index;
        }

        try {
            DataProfileDao dao = new DataProfileDao(dbExecutor);

            // 按 subjectId 读取所有表与字段画像，进行内存索引（失败时返回空索引，避免阻断主流程）
            DataProfileRecord record = dao.findBySubjectId(subjectId);
            if (record == null || record.getStatus() != DataProfileStatus.SUCCESS.getCode()) {
                return index;
            }

            List<DataProfileTableRecord> tables = dao.listTables(subjectId);
            for (DataProfileTableRecord table : tables) {
                if (table == null) {
                    continue;
                }

                // A blank or unparseable string becomes null here. A table with a broken profile
                // is still indexed by its columns, and a table with broken columns is still
                // indexed by its profile.
                JSONObject profile = parseJsonObjectSafely(table.getProfile());
                JSONArray columnProfiles = parseJsonArraySafely(table.getColumnProfile());

                String tableId = table.getTableId();
                String displayName = table.getDisplayName();
                String tableName = table.getTableName();

                if (profile != null) {
                    // At this point the column maps hold only earlier tables' entries, because
                    // this table's field map is added further down. Any key already present there
                    // therefore belongs to another table and gets blacklisted. Passing null as own
                    // works because those maps never hold null values.
                    blacklistIfClaimedByOther(index.columnProfilesByDisplayName, index.duplicatedDisplayNames, displayName, null);
                    blacklistIfClaimedByOther(index.columnProfilesByTableName, index.duplicatedTableNames, tableName, null);
                    blacklistIfClaimedByOther(index.columnProfilesByTableId, index.duplicatedTableIds, tableId, null);
                    // Example: two tables share displayName "Orders". The second put finds the
                    // key, removes the first entry and blacklists "Orders", so both tables must
                    // then be found by table name or id.
                    putOnceOrBlacklist(index.tableProfileByDisplayName, index.duplicatedDisplayNames, displayName, profile);
                    putOnceOrBlacklist(index.tableProfileByTableName, index.duplicatedTableNames, tableName, profile);
                    putOnceOrBlacklist(index.tableProfileByTableId, index.duplicatedTableIds, tableId, profile);
                }

                if (columnProfiles == null || columnProfiles.isEmpty()) {
                    continue;
                }

                // 把字段画像数组转为 fieldId/fieldName -> 字段画像的 Map，方便按字段快速索引
                Map<String, JSONObject> fieldMap = new HashMap<>();
                // A later column with the same fieldId or fieldName overwrites an earlier one in
                // this map.
                for (int i = 0; i < columnProfiles.size(); i++) {
                    JSONObject col = columnProfiles.getJSONObject(i);
                    if (col == null) {
                        continue;
                    }
                    // 同一字段可同时挂 fieldId/fieldName，两者都尝试对齐
                    putIfKeyNotBlank(fieldMap, col.getString("fieldId"), col);
                    putIfKeyNotBlank(fieldMap, col.getString("fieldName"), col);
                }
                // A table whose columns all lack ids and names gets no column entry, so it cannot
                // claim or block keys in the column maps.
                if (fieldMap.isEmpty()) {
                    continue;
                }

                // This table's own profile is passed as own, so its own table-profile entry does
                // not blacklist the key. Only an entry from a different table does, and when this
                // table had no profile (own is null) any existing entry counts.
                blacklistIfClaimedByOther(index.tableProfileByDisplayName, index.duplicatedDisplayNames, displayName, profile);
                blacklistIfClaimedByOther(index.tableProfileByTableName, index.duplicatedTableNames, tableName, profile);
                blacklistIfClaimedByOther(index.tableProfileByTableId, index.duplicatedTableIds, tableId, profile);
                putOnceOrBlacklist(index.columnProfilesByDisplayName, index.duplicatedDisplayNames, displayName, fieldMap);
                putOnceOrBlacklist(index.columnProfilesByTableName, index.duplicatedTableNames, tableName, fieldMap);
                putOnceOrBlacklist(index.columnProfilesByTableId, index.duplicatedTableIds, tableId, fieldMap);
            }
        } catch (Exception e) {
            // 索引加载失败时不应阻断主流程：返回一个空索引对象即可（后续调用会按“找不到画像”处理）
            LogUtil.warn("loadDataProfileIndex failed, subjectId=" + subjectId + ", err=" + e.getMessage());
            // A fresh index is returned instead of index, so partially built maps from earlier
            // tables are discarded.
            return new DataProfileIndex();
        }
        return index;
    }

    /**
     * Falls through to the next key kind whenever a key is blank, blacklisted or absent. The
     * tableId step returns the map result directly, which is null when nothing is stored. Example:
     * with displayName "Orders" blacklisted and tableName "orders_a" unique, this returns the
     * profile stored under "orders_a".
     */
    public JSONObject findTableProfile(String tableId, String displayName, String tableName) {
        // 查询优先级：displayName（唯一） > table_name（唯一） > tableId（唯一），避免同名不同表“串画像”
        if (!StringUtils.isBlank(displayName) && !duplicatedDisplayNames.contains(displayName)) {
            JSONObject p = tableProfileByDisplayName.get(displayName);
            if (p != null) {
                return p;
            }
        }
        if (!StringUtils.isBlank(tableName) && !duplicatedTableNames.contains(tableName)) {
            JSONObject p = tableProfileByTableName.get(tableName);
            if (p != null) {
                return p;
            }
        }
        if (!StringUtils.isBlank(tableId) && !duplicatedTableIds.contains(tableId)) {
            return tableProfileByTableId.get(tableId);
        }
        return null;
    }

    /**
     * The field map holds both fieldId and fieldName keys, so the argument can match either form.
     * The table is resolved separately from findTableProfile, so a table's profile and its field
     * profiles may be reached through different key kinds.
     */
    public JSONObject findFieldProfile(String tableId, String displayName, String tableName, String fieldName) {
        if (StringUtils.isBlank(fieldName)) {
            return null;
        }

        // 字段画像匹配优先级与表画像一致：displayName > table_name > tableId
        Map<String, JSONObject> fieldMap = findFieldMap(tableId, displayName, tableName);
        if (fieldMap == null) {
            return null;
        }
        return fieldMap.get(fieldName);
    }

    /**
     * Same fall-through order and blacklist checks as findTableProfile, applied to the
     * column-profile maps.
     */
    private Map<String, JSONObject> findFieldMap(String tableId, String displayName, String tableName) {
        // 同 findTableProfile：按 displayName > table_name > tableId 的唯一命中策略收敛映射
        if (!StringUtils.isBlank(displayName) && !duplicatedDisplayNames.contains(displayName)) {
            Map<String, JSONObject> m = columnProfilesByDisplayName.get(displayName);
            if (m != null) {
                return m;
            }
        }
        if (!StringUtils.isBlank(tableName) && !duplicatedTableNames.contains(tableName)) {
            Map<String, JSONObject> m = columnProfilesByTableName.get(tableName);
            if (m != null) {
                return m;
            }
        }
        if (!StringUtils.isBlank(tableId) && !duplicatedTableIds.contains(tableId)) {
            return columnProfilesByTableId.get(tableId);
        }
        return null;
    }

    /**
     * 安全解析 JSON 对象，失败返回 null
     */
    private static JSONObject parseJsonObjectSafely(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        // Any exception from the parser becomes null, so malformed JSON never reaches the catch in
        // load.
        try {
            return JSON.parseObject(json);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 安全解析 JSON 数组，失败返回 null
     */
    private static JSONArray parseJsonArraySafely(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        try {
            return JSON.parseArray(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Blacklists the key when the other kind of map already holds it for a different table.
     */
    private static void blacklistIfClaimedByOther(Map<String, ?> map, Set<String> blacklist, String key, Object own) {
        // The comparison is by reference, so only the exact object passed as own counts as the
        // same table.
        if (!StringUtils.isBlank(key) && map.containsKey(key) && map.get(key) != own) {
            blacklist.add(key);
        }
    }

    private static <V> void putIfKeyNotBlank(Map<String, V> map, String key, V value) {
        if (StringUtils.isBlank(key) || value == null) {
            return;
        }
        // 空 key 不入索引，避免“一个 map 里塞了 '' -> ...”导致后续命中错误
        map.put(key, value);
    }

    /**
     * Blank keys and null values are ignored, leaving lookups for those keys to the next key kind.
     * A blacklisted key never enters any map again.
     */
    private static <V> void putOnceOrBlacklist(Map<String, V> map, Set<String> blacklist, String key, V value) {
        if (StringUtils.isBlank(key) || value == null) {
            return;
        }
        // 已经被拉黑（唯一性不成立）的 key 永远不再命中，避免运行期结果不稳定
        if (blacklist.contains(key)) {
            return;
        }
        // A second claim removes the first entry as well, so the key resolves nowhere rather than
        // to whichever table loaded first.
        if (map.containsKey(key)) {
            map.remove(key);
            blacklist.add(key);
            return;
        }
        map.put(key, value);
    }
}
