/*
 * Direction of a stored-procedure parameter. It is persisted as the constant name and read back
 * with valueOf. It also decodes the direction flag that each kind of database keeps in its system
 * tables into IN, OUT or INOUT.
 */
package com.dornemex.abi.data.model.designtime;

import com.dornemex.abi.data.model.designtime.source.DBSource;

/**
 * 存储过程参数的输入输出类型
 */
public enum StoredProcedureParameterIoType {

    IN,
    OUT,
    INOUT

    ;

    /**
     * The persisted form is the constant name, e.g. "INOUT".
     */
    public String toPersistance() {
        return this.name();
    }

    public static StoredProcedureParameterIoType fromPersistance(String name) {
        // valueOf is exact and case-sensitive: an unknown name throws IllegalArgumentException and
        // null throws NullPointerException.
        return StoredProcedureParameterIoType.valueOf(name);
    }

    /**
     * 按数据库类型解析系统表中参数的输入输出标记：SQL Server 为是否输出（1/0），达梦为 0/1/2，
     * Sybase 为状态位（1 输入、2 输出、4 输入输出），其余为 IN、OUT、INOUT 或 IN/OUT 文本
     */
    public static StoredProcedureParameterIoType dbTypeToStoredProcedureParameterIoType(DBSource.DBType dbType,
            String dbIoType) {
        // Null becomes the empty string, which every branch below maps to IN.
        String ioType = dbIoType == null ? "" : dbIoType.trim().toUpperCase();
        if (dbType == DBSource.DBType.SQLSERVER) {
            return "1".equals(ioType) || "TRUE".equals(ioType) ? OUT : IN;
        }
        if (dbType == DBSource.DBType.DM) {
            if ("1".equals(ioType)) {
                return OUT;
            }
            return "2".equals(ioType) ? INOUT : IN;
        }
        // A Sybase value that is not all digits skips this branch and is read as text below.
        if (dbType == DBSource.DBType.SYBASE && ioType.matches("\\d+")) {
            int status = Integer.parseInt(ioType);
            // Bit 4, or bits 1 and 2 together, mean INOUT. Example: status 3 gives INOUT, 2 gives
            // OUT, and 1 or 0 gives IN.
            if ((status & 4) != 0 || (status & 3) == 3) {
                return INOUT;
            }
            return (status & 2) != 0 ? OUT : IN;
        }
        // Text such as "IN/OUT" or "INOUT" contains both words and gives INOUT; "OUT" alone gives
        // OUT.
        if (ioType.contains("IN") && ioType.contains("OUT")) {
            return INOUT;
        }
        return ioType.contains("OUT") ? OUT : IN;
    }
}
