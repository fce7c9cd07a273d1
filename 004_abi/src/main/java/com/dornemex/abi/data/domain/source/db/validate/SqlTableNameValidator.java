/*
 * Rejects SQL that names a database system table, using per-database name lists loaded once from
 * class-path resources when the class is initialised. Each resource is read line by line into a
 * set keyed by database type. validate strips quoting characters, splits the text into words and
 * drops any schema prefix, then checks each word against the set for the given type. Any matching
 * word triggers the rejection, whatever its position in the query, and comparison ignores case.
 */
package com.dornemex.abi.data.domain.source.db.validate;

import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 表名校验
 */
public class SqlTableNameValidator implements ISqlValidator {
    /**
     * These resource names have no leading slash, so Class.getResourceAsStream resolves them
     * inside this class's package directory.
     */
    private static final String POSTGRESQL_SYSTEM_TABLE_FILE = "postgresql_system_tables";
    private static final String ORACLE_SYSTEM_TABLE_FILE = "oracle_system_tables";
    private static final String MYSQL_SYSTEM_TABLE_FILE = "mysql_system_tables";
    private static final String DM_SYSTEM_TABLE_FILE = "dm_system_tables";
    private static final String SQLSERVER_SYSTEM_TABLE_FILE = "sqlserver_system_tables";

    /**
     * 数据库系统表 map
     */
    private static final Map<DBSource.DBType, HashSet<String>> DATA_BASE_SYSTEM_TABLE_MAP = new HashMap<>(5);

    static {
        // Each of these five types gets a map entry even if its file is missing, so lookups for
        // them never return null.
        initTableMapping(DBSource.DBType.POSTGRESQL, POSTGRESQL_SYSTEM_TABLE_FILE);
        initTableMapping(DBSource.DBType.DM, DM_SYSTEM_TABLE_FILE);
        initTableMapping(DBSource.DBType.MYSQL, MYSQL_SYSTEM_TABLE_FILE);
        initTableMapping(DBSource.DBType.ORACLE, ORACLE_SYSTEM_TABLE_FILE);
        initTableMapping(DBSource.DBType.SQLSERVER, SQLSERVER_SYSTEM_TABLE_FILE);
    }

    /**
     * Reads one name per line and stores each line as read, without trimming, so trailing spaces
     * in the file become part of the name. The reader uses the platform default charset.
     */
    private static void initTableMapping(DBSource.DBType type, String filePath) {
        DATA_BASE_SYSTEM_TABLE_MAP.put(type, new HashSet<>(0));
        try (InputStream in = SqlTableNameValidator.class.getResourceAsStream(filePath)) {
            if (null != in) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                HashSet<String> tableNames = new HashSet<>(16);
                String line;
                while ((line = reader.readLine()) != null) {
                    tableNames.add(line);
                }
                // The filled set replaces the empty placeholder only after the whole file has been
                // read, so an IOException during reading leaves that type with no names.
                DATA_BASE_SYSTEM_TABLE_MAP.put(type, tableNames);
            } else {
                LogUtil.error("Failed to read the systemTable path:" + filePath);
            }
        } catch (IOException e) {
            LogUtil.error("Failed to initialise the systemTable:" + e);
        }
    }

    @Override
    public void validate(String sql, DBSource.DBType dbType) throws IllegalArgumentException {
        // Quotes, backticks and square brackets are removed so quoted identifiers compare bare, e.g.
        // [dbo].[sysobjects] becomes dbo.sysobjects and then sysobjects.
        sql = sql.replaceAll("[\"'`\\[\\]]", "");
        // A set is used, so a word that appears several times in the query is checked only once.
        Set<String> sqlWords = splitSql(sql);
        if (sqlWords.isEmpty()) {
            return;
        }
        for (String table : sqlWords) {
            if (isSystemTable(table, dbType)) {
                throw new IllegalArgumentException("SQL statement may contains System tables : " + table);
            }
        }
    }

    private static Set<String> splitSql(String sql) {
        Set<String> sqlWords = new HashSet<>(16);
        // Only whitespace and commas separate words, so a name must stand alone to match;
        // comparison ignores case.
        String[] words = sql.split("[\\s,\n]+");
        for (String word : words) {
            // 去掉 schema 部分，以防带上 schema 后进行匹配
            word = removeSchema(word);
            if (!word.isEmpty()) {
                sqlWords.add(word);
            }
        }

        return sqlWords;
    }

    private static String removeSchema(String word) {
        int dotIndex = word.lastIndexOf('.');
        // Cuts at the last dot: a.b.c gives c, and a trailing dot as in x. leaves the word
        // unchanged.
        if (dotIndex != -1 && dotIndex < word.length() - 1) {
            return word.substring(dotIndex + 1);
        }
        return word;
    }

    private static boolean isSystemTable(String tableName, DBSource.DBType dbType) {
        // A type with no entry, including a null dbType, has no system tables, so the query
        // passes.
        HashSet<String> tables = DATA_BASE_SYSTEM_TABLE_MAP.get(dbType);
        if (tables == null) {
            return false;
        }
        // A linear scan with equalsIgnoreCase is used instead of contains because the stored names
        // keep the file's case; SYSOBJECTS in a query matches sysobjects in the list.
        return tables.stream().anyMatch(t -> t.equalsIgnoreCase(tableName));
    }
}
