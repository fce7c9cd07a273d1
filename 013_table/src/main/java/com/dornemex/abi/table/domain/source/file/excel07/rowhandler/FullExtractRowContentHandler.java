/*
 * Sends every data row below the header through convertAndFilter and writes each resulting array
 * to the data source writer held by the running-time params. Before each row it checks whether the
 * request captured at construction has been interrupted; with a progress processor it also counts
 * rows and stops once the data limit is reached. Interruptions and limits surface as
 * InterruptedSAXException and write failures as DataSourceExceptionSAXException, so both can leave
 * the SAX parse.
 */
package com.dornemex.abi.table.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.data.exception.file.sax.DataSourceExceptionSAXException;
import com.dornemex.abi.data.exception.file.sax.InterruptedSAXException;
import com.dornemex.abi.data.model.runtime.ProgressProcessor;
import com.dornemex.abi.datasource.exception.DataSourcePersistenceException;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.table.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.util.CollectionUtils;

import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * 在handler中直接提取全部行数据
 *
 */
public class FullExtractRowContentHandler extends RowContentHandler {
    private ProgressProcessor progressProcessor;
    /**
     * Request context of the thread that built this handler; handle checks it for interruption on
     * every data row.
     */
    private ServerRequestInvokeContext serverRequestInvokeContext;

    public FullExtractRowContentHandler(RunningTimeParams runningTimeParams,
            ProgressProcessor progressProcessor,
            Map<Integer, String> colIndexAndNameMap) {
        super(runningTimeParams, colIndexAndNameMap);
        this.progressProcessor = progressProcessor;
        // 从当前线程提前得到引用
        this.serverRequestInvokeContext = ServerRequestInvokeContext.get();
    }

    @Override
    public void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException {
        if (rowNum <= getHeaderRowNum()) {
            return;
        }
        try {
            // An interrupt stops the parse before this row is converted or written.
            ServerRequestInvokeContext.staticCheckInterrupt(serverRequestInvokeContext);
        } catch (InterruptedException e) {
            throw new InterruptedSAXException(e);
        }
        //减1是因为要分离出一行header
        List<Object[]> convertedDataList = convertAndFilter(rowNum - 1, cellInfos);
        // One row may convert to several arrays; null arrays are skipped and written nowhere.
        if (CollectionUtils.isNotEmpty(convertedDataList)) {
            for (Object[] convertedDatas : convertedDataList) {
                if (null != convertedDatas) {
                    if (progressProcessor != null) {
                        dealWithProgress(convertedDatas);
                    } else {
                        //没有进度处理器，直接写文件
                        writeToFile(convertedDatas);
                    }
                }
            }
        }
    }

    /**
     * The row is counted before the limit check, so the row that reaches the limit is counted but
     * not written, and writeOneRow runs only after a successful write.
     */
    private void dealWithProgress(Object[] convertedDatas) throws SAXException {
        progressProcessor.dealOneRow();
        if (progressProcessor.isDataLimit()) {
            //数据量达到上限，直接抛出异常
            throw new InterruptedSAXException();
        }
        writeToFile(convertedDatas);
        progressProcessor.writeOneRow();
    }

    /**
     * Turns writer failures into SAX exceptions, since handle may only throw SAXException.
     */
    private void writeToFile(Object[] convertedDatas) throws SAXException {
        try {
            runningTimeParams.getDataSourceWriter().writeData(convertedDatas);
        } catch (DataSourcePersistenceException e) {
            throw new DataSourceExceptionSAXException(e);
        } catch (InterruptedException e) {
            throw new InterruptedSAXException(e);
        }
    }
}
