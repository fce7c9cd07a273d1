/*
 * Receives each parsed row, as its row number and cells, during a SAX read, and exposes whatever
 * it built through getHandleResult.
 */
package com.dornemex.abi.table.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;

import java.util.List;

import org.xml.sax.SAXException;

/**
 * 处理sax读到的行数据
 * 不限制返回值
 *
 */
public interface IRowDataHandler<T> {
    /**
     * 默认首行为表头，其它地方可以引用此参数
     */
    int HEADER_ROW_NUM = 1;

    /**
     * 处理一行数据
     */
    void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException;

    T getHandleResult();
}
