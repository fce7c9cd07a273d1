/*
 * One-method contract; each returned entry names a field and the value a row must hold to belong
 * to the named sub table.
 */
package com.dornemex.abi.datasource.spec;

import java.util.Map;

/**
 * What a data source adds for union tables: the extra filter (field to value) that picks the rows
 * of one sub table of a union table.
 */
public interface IDataSourceExtend {

    Map<String, String> getUnionTableAdditionFilter(String unionTableName, String subTableBizName);
}
