/*
 * Maps three kinds of column type description to DataType: JDBC type codes, Java class names, and
 * database type text. Each kind has a static lookup table that is filled once when the class
 * loads. Lookups never throw: an unknown key or a null input gives null, and the check methods
 * report whether a mapping exists.
 */
package com.dornemex.abi.data.domain.source.db.util;

import com.dornemex.abi.datasource.meta.DataType;

import java.sql.Types;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 由JDBC类型码、Java类名或数据库的类型名得到字段的数据类型；不能识别时为null。
 */
public class DataTypeUtil {

    /**
     * Private and filled only in the static block below, after which they are only read.
     */
    private static final Map<Integer, DataType> SQL_TYPES = new HashMap<Integer, DataType>();
    private static final Map<String, DataType> CLASS_NAMES = new HashMap<String, DataType>();
    private static final Map<String, DataType> TYPE_NAMES = new HashMap<String, DataType>();

    static {
        SQL_TYPES.put(Types.BIT, DataType.BOOLEAN);
        SQL_TYPES.put(Types.BOOLEAN, DataType.BOOLEAN);
        // Every integer width, BIGINT included, becomes INT, while FLOAT through DECIMAL become
        // NUMBER.
        SQL_TYPES.put(Types.TINYINT, DataType.INT);
        SQL_TYPES.put(Types.SMALLINT, DataType.INT);
        SQL_TYPES.put(Types.INTEGER, DataType.INT);
        SQL_TYPES.put(Types.BIGINT, DataType.INT);
        SQL_TYPES.put(Types.FLOAT, DataType.NUMBER);
        SQL_TYPES.put(Types.REAL, DataType.NUMBER);
        SQL_TYPES.put(Types.DOUBLE, DataType.NUMBER);
        SQL_TYPES.put(Types.NUMERIC, DataType.NUMBER);
        SQL_TYPES.put(Types.DECIMAL, DataType.NUMBER);
        SQL_TYPES.put(Types.CHAR, DataType.STRING);
        SQL_TYPES.put(Types.VARCHAR, DataType.STRING);
        SQL_TYPES.put(Types.LONGVARCHAR, DataType.STRING);
        SQL_TYPES.put(Types.NCHAR, DataType.STRING);
        SQL_TYPES.put(Types.NVARCHAR, DataType.STRING);
        SQL_TYPES.put(Types.LONGNVARCHAR, DataType.STRING);
        SQL_TYPES.put(Types.CLOB, DataType.STRING);
        SQL_TYPES.put(Types.NCLOB, DataType.STRING);
        SQL_TYPES.put(Types.DATE, DataType.DATE);
        // TIME and all the timestamp codes map to DATETIME; only DATE maps to DATE.
        SQL_TYPES.put(Types.TIME, DataType.DATETIME);
        SQL_TYPES.put(Types.TIME_WITH_TIMEZONE, DataType.DATETIME);
        SQL_TYPES.put(Types.TIMESTAMP, DataType.DATETIME);
        SQL_TYPES.put(Types.TIMESTAMP_WITH_TIMEZONE, DataType.DATETIME);

        // Keys are fully qualified names compared exactly, so primitive names such as int, and
        // subclasses, are not found.
        CLASS_NAMES.put("java.lang.Boolean", DataType.BOOLEAN);
        CLASS_NAMES.put("java.lang.Byte", DataType.INT);
        CLASS_NAMES.put("java.lang.Short", DataType.INT);
        CLASS_NAMES.put("java.lang.Integer", DataType.INT);
        CLASS_NAMES.put("java.lang.Long", DataType.INT);
        CLASS_NAMES.put("java.math.BigInteger", DataType.INT);
        CLASS_NAMES.put("java.lang.Float", DataType.NUMBER);
        CLASS_NAMES.put("java.lang.Double", DataType.NUMBER);
        CLASS_NAMES.put("java.math.BigDecimal", DataType.NUMBER);
        CLASS_NAMES.put("java.lang.String", DataType.STRING);
        CLASS_NAMES.put("java.sql.Date", DataType.DATE);
        CLASS_NAMES.put("java.time.LocalDate", DataType.DATE);
        // java.util.Date maps to DATETIME while java.sql.Date, listed above, maps to DATE, because
        // each name is looked up on its own.
        CLASS_NAMES.put("java.util.Date", DataType.DATETIME);
        CLASS_NAMES.put("java.sql.Time", DataType.DATETIME);
        CLASS_NAMES.put("java.sql.Timestamp", DataType.DATETIME);
        CLASS_NAMES.put("java.time.LocalDateTime", DataType.DATETIME);
        CLASS_NAMES.put("java.time.OffsetDateTime", DataType.DATETIME);

        // Keys are all lower case because parseTypeName lower-cases its input before the lookup.
        for (String name : new String[] { "boolean", "bool", "bit" }) {
            TYPE_NAMES.put(name, DataType.BOOLEAN);
        }
        for (String name : new String[] { "tinyint", "smallint", "int", "integer", "bigint", "int2", "int4", "int8",
                "mediumint", "serial", "bigserial", "hugeint", "long", "short" }) {
            TYPE_NAMES.put(name, DataType.INT);
        }
        for (String name : new String[] { "float", "double", "real", "decimal", "numeric", "number", "float4", "float8",
                "double precision", "money" }) {
            TYPE_NAMES.put(name, DataType.NUMBER);
        }
        for (String name : new String[] { "string", "varchar", "char", "text", "nvarchar", "nchar", "character",
                "character varying", "clob", "longtext", "mediumtext", "tinytext", "json", "uuid" }) {
            TYPE_NAMES.put(name, DataType.STRING);
        }
        TYPE_NAMES.put("date", DataType.DATE);
        // Multi-word keys must match exactly with single spaces. For example, "timestamp(3) with
        // time zone" is cut at the parenthesis to "timestamp", which still maps to DATETIME.
        for (String name : new String[] { "timestamp", "datetime", "time", "timestamptz", "timestamp with time zone",
                "timestamp without time zone" }) {
            TYPE_NAMES.put(name, DataType.DATETIME);
        }
    }

    private DataTypeUtil() {
    }

    public static boolean checkSqlTypes(int sqlType) {
        // Covers only the codes listed above; a code such as Types.BLOB gives false here and null
        // from parseDataType.
        return SQL_TYPES.containsKey(sqlType);
    }

    public static DataType parseDataType(int sqlType) {
        return SQL_TYPES.get(sqlType);
    }

    public static boolean checkClassNameTypes(String className) {
        return className != null && CLASS_NAMES.containsKey(className);
    }

    public static DataType parseDataType(String className) {
        return className == null ? null : CLASS_NAMES.get(className);
    }

    /**
     * Hive/Spark type text such as "bigint", "decimal(10,2)", "varchar(20)"; complex types
     * (array, map, struct) are not recognised.
     */
    public static DataType parseHiveDataType(String typeText) {
        // This and parseSuperQueryDataType share parseTypeName, so a change there affects both
        // kinds of source.
        return parseTypeName(typeText);
    }

    /**
     * The column type text of a super-query source, read like a database type name.
     */
    public static DataType parseSuperQueryDataType(String typeText) {
        return parseTypeName(typeText);
    }

    private static DataType parseTypeName(String typeText) {
        if (typeText == null) {
            return null;
        }
        // Trace: " DECIMAL(10,2) " becomes "decimal(10,2)", is cut to "decimal", and gives NUMBER;
        // "INT(11) UNSIGNED" is cut at the parenthesis to "int", losing the suffix as well.
        String name = typeText.trim().toLowerCase(Locale.ENGLISH);
        int paren = name.indexOf('(');
        if (paren >= 0) {
            name = name.substring(0, paren).trim();
        }
        // Reached with the suffix only when no parenthesis came first; for example, "bigint
        // unsigned" becomes "bigint" and gives INT.
        if (name.endsWith(" unsigned")) {
            name = name.substring(0, name.length() - " unsigned".length()).trim();
        }
        return TYPE_NAMES.get(name);
    }
}
