/*
 * Reads one column of an .xls sheet in one of two modes. With fetchColunmName it gathers the row 0
 * values as column names and stops after that row. Otherwise it takes the value of column col in
 * each later row and adds its calculated type to the thread's data type set. Reading stops when
 * ExcelReadEndException is thrown, either after the header row or as soon as the String type has
 * been seen.
 */
package com.dornemex.abi.data.domain.source.file.handler;

import com.dornemex.abi.data.domain.source.file.FileResult;
import com.dornemex.abi.data.domain.source.file.domain.IFileSourceDomain;
import com.dornemex.abi.data.exception.file.hssf.ExcelReadEndException;
import com.dornemex.abi.data.util.ThreadCache;
import com.dornemex.abi.util.StringUtils;

import org.apache.poi.hssf.eventusermodel.HSSFUserException;

public class XlsSheetColumnHandlerImpl implements XlsSheetContentsHandler {
    private IFileSourceDomain fileSourceDomain;

    private FileResult fileResult = new FileResult();

    private int col;

    // 列中的值的预览
    private String cellValue;

    private boolean fetchColunmName;

    /**
     * Type name that ends the scan once it is present in the data type set.
     */
    private static final String STRING = "java.lang.String";

    /**
     * @return boolean
     */
    public boolean isFetchColunmName() {
        return fetchColunmName;
    }

    /**
     * @return FileResult
     */
    public FileResult getFileResult() {
        return fileResult;
    }

    /**
     * @param fileSourceDomain IfileSourceDomain
     * @param col              int
     * @param fetchColunmName  boolean
     */
    public XlsSheetColumnHandlerImpl(IFileSourceDomain fileSourceDomain, int col, boolean fetchColunmName) {
        this.fileSourceDomain = fileSourceDomain;
        this.col = col;
        this.fetchColunmName = fetchColunmName;
    }

    @Override
    public void endRow(int thisRow) throws HSSFUserException {
        // In name-fetching mode, row 0 is the only row needed, so the read ends here.
        if (thisRow == 0 && fetchColunmName) {
            throw new ExcelReadEndException();
        }
        if (thisRow > 0) {
            // cellValue keeps the last value seen in column col, so a row with no cell reported
            // for that column reuses the previous row's value.
            String type = fileSourceDomain.calculateType2(cellValue);
            if (!StringUtils.isBlank(type)) {
                ThreadCache.getDataTypeSet().add(type);
            }
            if (ThreadCache.getDataTypeSet().contains(STRING)) {
                throw new ExcelReadEndException();
            }
        }
    }

    @Override
    public void cell(int thisRow, int thisColumn, String content) {
        if (thisColumn == col  && !fetchColunmName) {
            if (thisRow > 0) {
                cellValue = content;
            }
        }

        // Column names always come from row 0 here, whatever the title line is.
        if (thisRow == 0 && fetchColunmName) {
            fileResult.getColIndexAndNameMap().put(thisColumn, content);
        }
    }
}
