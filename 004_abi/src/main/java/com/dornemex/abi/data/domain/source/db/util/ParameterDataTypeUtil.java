/*
 * Maps stored-procedure parameter type names read from a database onto ParameterDataType. It then
 * maps that enum on to field DataType values and to JDBC type codes, used to bind inputs and to
 * register outputs. getOutputDBDataType falls back to getInputDBDataType except for cursors on
 * some database types, so the two mappings must be changed together. A null or unknown type always
 * ends up as a string type.
 */
package com.dornemex.abi.data.domain.source.db.util;

import com.dornemex.abi.data.model.designtime.ParameterDataType;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.datasource.meta.DataType;

import java.sql.Types;

/**
 * 存储过程参数类型与数据库类型、JDBC 类型、字段类型之间的转换
 */
public final class ParameterDataTypeUtil {

    /**
     * Oracle 系驱动的游标类型编号
     */
    private static final int ORACLE_CURSOR = -10;

    private ParameterDataTypeUtil() {
    }

    /**
     * 由数据库中参数的类型名得到参数类型，不认识的类型按字符串处理
     */
    public static ParameterDataType dbDataTypeToParameterDataType(String dbDataType) {
        // Null becomes the empty string, which matches no rule below and falls through to STRING.
        // Matching is by substring, so the order of the checks decides the result.
        String type = dbDataType == null ? "" : dbDataType.trim().toLowerCase();
        // Cursor is tested first so that a name such as "ref cursor" is never caught by a later
        // rule.
        if (type.contains("cursor")) {
            return ParameterDataType.CURSOR;
        }
        // "bit" must match exactly, while any name starting with "bool" counts.
        if (type.startsWith("bool") || "bit".equals(type)) {
            return ParameterDataType.BOOLEAN;
        }
        // The && binds tighter than ||, so any name containing "serial" is INT whatever the
        // exclusions say. "interval" and "point" are excluded because they contain "int". Example:
        // "bigint" gives INT, and "interval day" falls through to STRING.
        if (type.contains("int") && !type.contains("interval") && !type.contains("point")
                || type.contains("serial")) {
            return ParameterDataType.INT;
        }
        // This runs after the integer test, so "integer" never reaches it; "decimal", "numeric"
        // and "money" give NUMBER.
        if (type.contains("num") || type.contains("dec") || type.contains("float") || type.contains("double")
                || type.contains("real") || type.contains("money")) {
            return ParameterDataType.NUMBER;
        }
        // This must come before the date rule because "datetime" contains "date"; a bare "time"
        // type is also treated as DATETIME.
        if (type.contains("datetime") || type.contains("timestamp") || type.startsWith("time")) {
            return ParameterDataType.DATETIME;
        }
        if (type.contains("date")) {
            return ParameterDataType.DATE;
        }
        return ParameterDataType.STRING;
    }

    /**
     * 参数类型对应的字段类型，游标按字符串处理
     */
    public static DataType getDataType(ParameterDataType dataType) {
        if (dataType == null) {
            return DataType.STRING;
        }
        switch (dataType) {
            case BOOLEAN:
                return DataType.BOOLEAN;
            case INT:
                return DataType.INT;
            case NUMBER:
                return DataType.NUMBER;
            case DATE:
                return DataType.DATE;
            case DATETIME:
                return DataType.DATETIME;
            // CURSOR and STRING both land here and become STRING.
            default:
                return DataType.STRING;
        }
    }

    /**
     * 输入参数的 JDBC 类型
     */
    public static int getInputDBDataType(ParameterDataType dataType) {
        if (dataType == null) {
            // Null binds as VARCHAR, the same as STRING.
            return Types.VARCHAR;
        }
        switch (dataType) {
            case BOOLEAN:
                return Types.BOOLEAN;
            case INT:
                return Types.INTEGER;
            case NUMBER:
                return Types.NUMERIC;
            case DATE:
                return Types.DATE;
            case DATETIME:
                return Types.TIMESTAMP;
            case CURSOR:
                return Types.REF_CURSOR;
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * 输出参数注册用的 JDBC 类型；游标在 Oracle 系数据库上用其驱动的游标类型
     */
    public static Integer getOutputDBDataType(DBSource.DBType dbType, ParameterDataType dataType) {
        // Cursor outputs on ORACLE, OCEANBASE_ORACLE, DM and YASHANDB register with ORACLE_CURSOR,
        // and PostgreSQL uses Types.OTHER. A cursor on any other database, and every non-cursor
        // type, uses the input mapping; for example, a CURSOR on another database gives
        // REF_CURSOR.
        if (dataType == ParameterDataType.CURSOR) {
            if (dbType == DBSource.DBType.ORACLE || dbType == DBSource.DBType.OCEANBASE_ORACLE
                    || dbType == DBSource.DBType.DM || dbType == DBSource.DBType.YASHANDB) {
                return ORACLE_CURSOR;
            }
            if (dbType == DBSource.DBType.POSTGRESQL) {
                return Types.OTHER;
            }
        }
        return getInputDBDataType(dataType);
    }
}
