/*
 * Gathers the first topN converted data rows into the preview result inherited from
 * RowContentHandler. The parse is stopped with InterruptedSAXException once the preview holds topN
 * records.
 */
package com.dornemex.abi.data.domain.source.file.excel07.rowhandler;

import com.dornemex.abi.data.domain.source.file.excel07.cell.CellInfo;
import com.dornemex.abi.data.domain.source.file.model.RunningTimeParams;
import com.dornemex.abi.data.exception.file.sax.InterruptedSAXException;
import com.dornemex.abi.util.CollectionUtils;

import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * 预览的行解析类
 */
public class PreviewRowContentHandler extends RowContentHandler {


    public PreviewRowContentHandler(RunningTimeParams runningTimeParams,
                                    Map<Integer, String> colIndexAndNameMap) {
        super(runningTimeParams, colIndexAndNameMap);
    }

    @Override
    public void handle(int rowNum, List<CellInfo> cellInfos) throws SAXException {
        // This check runs before the header test, so a full preview stops the parse at the very
        // next row, header rows included. A topN of 0 stops at the first row.
        int previewSize = getHandleResult().getPreviewResult().size();
        if (runningTimeParams.getTopN() == previewSize) {
            throw new InterruptedSAXException();
        }
        if (rowNum <= getHeaderRowNum()) {
            return;
        }

        List<Object[]> convertedDataList = convertAndFilter(rowNum - 1, cellInfos);
        if (CollectionUtils.isNotEmpty(convertedDataList)) {
            for (Object[] convertedDatas : convertedDataList) {
                // The check is repeated for each record because one row can yield several. Null
                // records are skipped and do not count toward topN.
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
