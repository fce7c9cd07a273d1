/*
 * Returns nothing; a processor changes the row in place through TableRowObject.
 */
package com.dornemex.abi.api.customtable.interfaces;

import com.dornemex.abi.api.customtable.model.TableRowObject;

/**
 * 数据行处理器：在行数据计算和过滤前处理每一行
 */
public interface IQingTableRowDataProcessor {

    void processRow(TableRowObject rowObject);
}
