package com.dornemex.abi.data.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;

import java.util.List;

import org.xml.sax.SAXException;

/**
 * row数据处理接口
 */
public interface IRowDataHandler<T> {

    /**
     * 默认表头行数
     */
    int HEADER_ROW_NUM = 1;

    /**
     * 处理行
     *
     * @param rowNum
     * @param cellInfos
     * @throws SAXException
     */
    void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException;

    /**
     * 获取处理结果
     */
    T getHandleResult();
}
