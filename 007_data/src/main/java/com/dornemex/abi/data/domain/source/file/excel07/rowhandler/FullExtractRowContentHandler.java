/*
 * Writes every data row of the sheet to the data source writer held in the running-time
 * parameters. Each row after the header is first checked for task interruption, then converted and
 * filtered by the inherited convertAndFilter, and each resulting record is written. When a
 * progress processor is present, it is updated around each write and can end the parse at its data
 * limit. Writer failures and interruptions are rethrown as SAX exceptions, so they abort the SAX
 * parse.
 */
package com.dornemex.abi.data.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.data.exception.file.sax.DataSourceExceptionSAXException;
import com.dornemex.abi.data.exception.file.sax.InterruptedSAXException;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.util.CollectionUtils;

import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * 全量抽取数据的行解析类
 */
public class FullExtractRowContentHandler extends RowContentHandler {

    private ProgressProcessor progressProcessor;

    /**
     * 用于检查任务是否打断 (任务是否已经被挂起或者是已经被取消了)
     */
    private ServerRequestInvokeContext serverRequestInvokeContext;

    public FullExtractRowContentHandler(RunningTimeParams runningTimeParams, ProgressProcessor progressProcessor,
                                        Map<Integer, String> colIndexAndNameMap) {
        super(runningTimeParams, colIndexAndNameMap);
        this.progressProcessor = progressProcessor;
        // The request context is captured once, when the handler is created, and reused for every
        // row's interrupt check.
        this.serverRequestInvokeContext = ServerRequestInvokeContext.get();
    }

    @Override
    public void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException {
        if (rowNum <= getHeaderRowNum()) {
            return;
        }
        try {
            // A suspended or cancelled task becomes InterruptedSAXException before the row is
            // converted, so no further rows are written.
            ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
        } catch (InterruptedException e) {
            throw new InterruptedSAXException(e);
        }

        // convertAndFilter receives rowNum minus one; e.g. sheet row 2 is passed as 1.
        List<Object[]> convertedDataList = convertAndFilter(rowNum - 1, cellInfos);
        if (CollectionUtils.isNotEmpty(convertedDataList)) {
            for (Object[] convertedDatas : convertedDataList) {
                if (null == convertedDatas) {
                    continue;
                }
                if (progressProcessor != null) {
                    dealWithProgress(convertedDatas);
                } else {
                    writeToFile(convertedDatas);
                }
            }
        }
    }

    /**
     * 执行进度条并写本地文件
     */
    private void dealWithProgress(Object[] convertedDatas) throws SAXException {
        // The limit is checked after dealOneRow and before the write, so when isDataLimit reports
        // true the current record is not written and writeOneRow is not called.
        progressProcessor.dealOneRow();
        if (progressProcessor.isDataLimit()) {
            throw new InterruptedSAXException();
        }
        writeToFile(convertedDatas);
        progressProcessor.writeOneRow();
    }

    private void writeToFile(Object[] convertedDatas) throws SAXException {
        try {
            // DataSourcePersistenceException and InterruptedException are wrapped so they can pass
            // through the SAX handler's throws clause.
            runningTimeParams.getDataSourceWriter().writeData(convertedDatas);
        } catch (DataSourcePersistenceException e) {
            throw new DataSourceExceptionSAXException(e);
        } catch (InterruptedException e) {
            throw new InterruptedSAXException(e);
        }
    }

}
