/*
 * Collects up to topN converted data rows into the preview result. It throws
 * InterruptedSAXException once the preview already holds topN rows, checked both when a new row
 * arrives and before each array converted from a row, so parsing stops there.
 */
package com.dornemex.abi.table.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.data.exception.file.sax.InterruptedSAXException;
import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.table.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.util.CollectionUtils;

import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * 预览用的RowContentHandler
 *
 */
public class PreviewRowContentHandler extends RowContentHandler {

    public PreviewRowContentHandler(RunningTimeParams runningTimeParams, Map<Integer, String> colIndexAndNameMap) {
        super(runningTimeParams, colIndexAndNameMap);

    }

    @Override
    public void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException {
        int previewSize = getHandleResult().getPreviewResult().size();
        // Checked before the header test, so a full preview stops even on a header row; a topN of
        // 0 stops at the very first row.
        if (runningTimeParams.getTopN() == previewSize) {
            throw new InterruptedSAXException();
        }
        if (rowNum <= getHeaderRowNum()) {
            return;
        }
        //减1是因为要分离出一行header
        List<Object[]> convertedDataList = convertAndFilter(rowNum - 1, cellInfos);
        if (CollectionUtils.isNotEmpty(convertedDataList)) {
            for (Object[] convertedDatas : convertedDataList) {
                // Rechecked per array because one row may convert to several; e.g. topN 10 with 9
                // stored and two arrays keeps the first and throws on the second.
                if (runningTimeParams.getTopN() == getHandleResult().getPreviewResult().size()) {
                    throw new InterruptedSAXException();
                }
                if (null != convertedDatas) {
                    getHandleResult().addPreviewResult(convertedDatas);
                }

            }
        }
    }


}
