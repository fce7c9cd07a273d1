/*
 * Holds the table name and the three statements used by CalcFieldDaoImpl, visible only inside this
 * package.
 */
package com.dornemex.abi.table.dao.impl;

/**
 * 表级计算字段访问SQL常量
 *
 */
class CalcFieldSqlConstant {

    /**
     * Passed to genStringId as the table whose ids are generated.
     */
    public static final String T_ABI_TABLE_CALC_FIELD = "T_ABI_TABLE_CALC_FIELD";

    public static final String DELETE_BY_RESOURCE_ID =
            "DELETE FROM T_ABI_TABLE_CALC_FIELD WHERE FRESOUREID = ?";

    /**
     * Ten placeholders; callers must supply values in exactly this column order.
     */
    public static final String INSERT_CALC_FIELD =
            "INSERT INTO T_ABI_TABLE_CALC_FIELD "
                    + "(FID, FRESOUREID, FSUBTABLENAME, FNAME, FTYPE, FFORMULA, FCREATETIME, FMODIFIEDTIME, FBIZDESC, FNUMFORMAT) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    public static final String QUERY_BY_RESOURCE_ID =
            "SELECT FID, FRESOUREID, FSUBTABLENAME, FNAME, FTYPE, FFORMULA, FCREATETIME, FMODIFIEDTIME, FBIZDESC, FNUMFORMAT "
                    + "FROM T_ABI_TABLE_CALC_FIELD WHERE FRESOUREID = ?";
}
