/*
 * Turns the record stream of an .xls workbook into text cells for one sheet chosen by name, and
 * passes each cell and each row end to an XlsSheetContentsHandler. Records from the workbook
 * globals (the sheet list and the shared string table) are stored as they arrive. Each worksheet
 * BOF record then looks up its sheet's name to decide whether the records that follow belong to
 * the target sheet. On that sheet, cell records become strings, a formula's text result waits for
 * its StringRecord, and the dummy records for missing cells and row ends become empty cells and
 * endRow calls. Numbers are formatted by formatNumberDateCell and numeric formula results by the
 * format-tracking listener, so that listener must be set before the target sheet is read.
 */
package com.dornemex.abi.data.domain.source.file.handler;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.eventusermodel.AbortableHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFUserException;
import org.apache.poi.hssf.eventusermodel.dummyrecord.LastCellOfRowDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingCellDummyRecord;
import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.DimensionsRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.RKRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.util.LocaleUtil;

/**
 * XlsListener类
 */
public class XlsListener extends AbortableHSSFListener {
    /**
     * 是否输出公式的值
     */
    private boolean outputFormulaValues = true;

    /**
     * Shared string table from the workbook globals; LabelSSTRecord cells hold only an index into
     * it, and text cells read while it is null are reported as empty.
     */
    private SSTRecord sstRecord;

    /**
     * formatListener
     */
    private AbortableFormatTrackingHSSFListener formatListener;

    /**
     * 设置formatListener
     *
     * @param formatListener AbortableFormatTrackingHSSFListener
     */
    public void setFormatListener(AbortableFormatTrackingHSSFListener formatListener) {
        // Both numeric cells and formula results are formatted through this listener, so it has to
        // be set before the target sheet's records are processed.
        this.formatListener = formatListener;
    }

    // Index to track what sheet we are on
    private int sheetIndex = -1;

    /**
     * Sheet entries sorted by BOF position, built once at the first worksheet BOF so that the n-th
     * worksheet met maps to entry n.
     */
    private BoundSheetRecord[] orderedBSRs;

    /**
     * Collects every BoundSheetRecord from the workbook globals; they are ordered when the first
     * worksheet BOF arrives.
     */
    private List<BoundSheetRecord> boundSheetRecords = new ArrayList<BoundSheetRecord>();

    // For handling formulas with string results
    private int nextRow;

    /**
     * Position of a formula cell whose text result arrives in the next StringRecord; it is set
     * together with nextRow.
     */
    private int nextColumn;

    /**
     * Set only by a formula with a text result on the target sheet, and cleared by the StringRecord
     * that consumes it.
     */
    private boolean outputNextStringRecord;

    /**
     * Sheet name to extract; it is compared exactly, including case, with each sheet's name.
     */
    private String targetName;

    /**
     * Name of the sheet whose records are being read now.
     */
    private String originalName;

    /**
     * True only while the target sheet's records are read; every cell case and the dummy-record
     * handling below do nothing otherwise.
     */
    private boolean isTargetSheet = false;
    /**
     * Formats date cells in the user locale from LocaleUtil.
     */
    private final HSSFDataFormatter _formatter;
    /**
     * Used for numbers that have no format string, also in the user locale.
     */
    private final NumberFormat _defaultFormat;

    /**
     * Receives cells and row ends; when it is an XlsColumnNameHandler it also gets placeholder
     * column names and the widest row size.
     */
    private XlsSheetContentsHandler handler;

    /**
     * XlsListener的构造器
     *
     * @param handler   xls sheet内容处理器
     * @param sheetName sheet名称
     */
    public XlsListener(XlsSheetContentsHandler handler, String sheetName) {
        this.targetName = sheetName;
        this._formatter = new HSSFDataFormatter(LocaleUtil.getUserLocale());
        this._defaultFormat = NumberFormat.getInstance(LocaleUtil.getUserLocale());
        this.handler = handler;
    }

    /**
     * 构造器
     *
     * @param handler   xls sheet内容处理器
     * @param filename  文件名
     * @param sheetName sheet名称
     * @throws IOException 读取异常
     */
    public XlsListener(XlsSheetContentsHandler handler, String filename, String sheetName) throws IOException {
        this(handler, sheetName);
    }

    /**
     * Handles one record. The switch sets thisRow, thisColumn and thisStr for cell records on the
     * target sheet, and the code after it reports a cell only when both positions were set, so a
     * value left at -1 means nothing is sent. The return value is always 0, so this method never
     * asks the reader to abort.
     */
    @Override
    @SuppressWarnings("squid:MethodCyclomaticComplexity")
    public short abortableProcessRecord(Record record) throws HSSFUserException {
        int thisRow = -1;
        int thisColumn = -1;
        String thisStr = null;
        switch (record.getSid()) {
            case BOFRecord.sid:
                BOFRecord br = (BOFRecord) record;
                // Only worksheet BOFs advance the sheet index; BOFs of other substreams leave the
                // index and the target flag unchanged.
                if (br.getType() == BOFRecord.TYPE_WORKSHEET) {
                    sheetIndex++;
                    if (orderedBSRs == null) {
                        // Example: with sheets "A" and "B" listed in the globals, the first
                        // worksheet BOF gets index 0 and name "A", and the second gets index 1 and
                        // name "B".
                        orderedBSRs = BoundSheetRecord.orderByBofPosition(boundSheetRecords);
                    }
                    originalName = orderedBSRs[sheetIndex].getSheetname();
                    isTargetSheet = targetName.equals(originalName);
                }
                break;

            case BoundSheetRecord.sid:
                boundSheetRecords.add((BoundSheetRecord) record);
                break;
            case SSTRecord.sid:
                sstRecord = (SSTRecord) record;
                break;
            case DimensionsRecord.sid:
                // For column-name handlers, a placeholder name is registered for each column the
                // sheet dimensions cover; getLastCol is one past the last used column, so a value
                // of 3 yields column0, column1 and column2.
                if (isTargetSheet && handler instanceof XlsColumnNameHandler) {
                    //计算最大列

                    DimensionsRecord dimensionsRecord = (DimensionsRecord) record;
                    for (int c = 0; c < dimensionsRecord.getLastCol(); c++) {
                        ((XlsColumnNameHandler) handler).getColIndexAndNameMap().put(c, "column" + c);
                    }
                }
                break;
            case BlankRecord.sid:
                if (isTargetSheet) {
                    BlankRecord brec = (BlankRecord) record;
                    thisRow = brec.getRow();
                    thisColumn = brec.getColumn();
                    // A blank but formatted cell is reported as an empty string, so its column
                    // still appears in the row.
                    thisStr = "";
                }
                break;
            case BoolErrRecord.sid:
                if (isTargetSheet) {
                    BoolErrRecord berec = (BoolErrRecord) record;
                    thisRow = berec.getRow();
                    thisColumn = berec.getColumn();
                    // An error value is read as an empty cell, as the xlsx reader reads it.
                    thisStr = berec.isError() ? "" : berec.getBooleanValue() + "";
                }
                break;
            case FormulaRecord.sid:
                if (isTargetSheet) {
                    FormulaRecord frec = (FormulaRecord) record;
                    thisRow = frec.getRow();
                    thisColumn = frec.getColumn();

                    // With formula values on, the cached result is reported; otherwise the formula
                    // itself is written as text and wrapped in double quotes.
                    if (outputFormulaValues) {
                        // A text result is reported once, from the following StringRecord, at this
                        // cell's position.
                        if (frec.hasCachedResultString()) {
                            outputNextStringRecord = true;
                            // Setting the row to -1 stops this record from reporting the cell; the
                            // position is kept in nextRow and nextColumn for the StringRecord.
                            thisRow = -1;
                            nextRow = frec.getRow();
                            nextColumn = frec.getColumn();
                        } else if (frec.getCachedResultType() == CellType.ERROR.getCode()) {
                            // An error result becomes an empty cell, the same as an error
                            // BoolErrRecord.
                            thisStr = "";
                        } else {
                            // Other cached results are formatted by the format-tracking listener,
                            // not by this class's formatNumberDateCell.
                            thisStr = formatListener.formatNumberDateCell(frec);
                        }
                    } else {
                        // The parsed tokens are turned back into formula text; for example
                        // SUM(A1:A3) is reported as "SUM(A1:A3)" with the quotes included.
                        thisStr = '"' + HSSFFormulaParser.toFormulaString(null, frec.getParsedExpression()) + '"';
                    }
                }
                break;
            case StringRecord.sid:
                // A StringRecord is used only right after a formula with a text result on the
                // target sheet; clearing the flag makes any later StringRecord be ignored.
                if (isTargetSheet && outputNextStringRecord) {
                    StringRecord srec = (StringRecord) record;
                    thisStr = srec.getString();
                    thisRow = nextRow;
                    thisColumn = nextColumn;
                    outputNextStringRecord = false;
                }
                break;
            case LabelRecord.sid:
                if (isTargetSheet) {
                    LabelRecord lrec = (LabelRecord) record;

                    thisRow = lrec.getRow();
                    thisColumn = lrec.getColumn();
                    thisStr = lrec.getValue();
                }
                break;
            case LabelSSTRecord.sid:
                if (isTargetSheet) {
                    LabelSSTRecord lsrec = (LabelSSTRecord) record;

                    thisRow = lsrec.getRow();
                    thisColumn = lsrec.getColumn();
                    // Without a shared string table the text cannot be looked up, so the cell is
                    // reported as empty.
                    if (sstRecord == null) {
                        thisStr = "";
                    } else {
                        // The SST index picks the string; for example, index 2 gives the table's
                        // third entry.
                        thisStr = sstRecord.getString(lsrec.getSSTIndex()).toString();
                    }
                }
                break;
            case NoteRecord.sid:
                if (isTargetSheet) {
                    NoteRecord nrec = (NoteRecord) record;

                    thisRow = nrec.getRow();
                    thisColumn = nrec.getColumn();
                    // A note is reported as an empty value at its cell's position.
                    thisStr = "";
                }
                break;
            case NumberRecord.sid:
                if (isTargetSheet) {
                    NumberRecord numrec = (NumberRecord) record;

                    thisRow = numrec.getRow();
                    thisColumn = numrec.getColumn();
                    // Plain numbers go through this class's formatNumberDateCell, which needs the
                    // format listener to find the cell's format.
                    thisStr = formatNumberDateCell(formatListener, numrec);
                }
                break;
            case RKRecord.sid:
                if (isTargetSheet) {
                    RKRecord rkrec = (RKRecord) record;

                    thisRow = rkrec.getRow();
                    thisColumn = rkrec.getColumn();
                    // RK records give only the position here; the value is reported as an empty
                    // string.
                    thisStr = "";
                }
                break;
            default:
                break;
        }

        if (isTargetSheet) {
            // Missing-cell dummy records mark gaps in a row, and reporting them as empty strings
            // gives the handler a call for each gap.
            if (record instanceof MissingCellDummyRecord) {
                MissingCellDummyRecord mc = (MissingCellDummyRecord) record;
                thisRow = mc.getRow();
                thisColumn = mc.getColumn();
                thisStr = "";
            }
            // A position left at -1 (records outside the cell cases, or a formula waiting for its
            // StringRecord) produces no cell call.
            if (thisRow > -1 && thisColumn > -1) {
                handler.cell(thisRow, thisColumn, thisStr);
            }
            // The row-end check runs after the cell call, so every cell of the row reaches the
            // handler before endRow.
            if (record instanceof LastCellOfRowDummyRecord) {
                LastCellOfRowDummyRecord mc = (LastCellOfRowDummyRecord) record;
                thisRow = mc.getRow();
                if (thisRow > -1) {
                    if (handler instanceof XlsColumnNameHandler) {
                        XlsColumnNameHandler xlsColumnNameHandler = (XlsColumnNameHandler) handler;
                        // The last column number is treated as zero-based, so adding 1 makes it a
                        // count: a row ending at column 4 raises the size to at least 5.
                        xlsColumnNameHandler.setCurrentMaxColSize(Math.max(xlsColumnNameHandler.getCurrentMaxColSize(), mc.getLastColumnNumber() + 1));
                    }
                    handler.endRow(thisRow);
                }
            }
        }

        return 0;
    }

    /**
     * 格式化数字日期单元格
     *
     * @param formatListener AbortableFormatTrackingHSSFListener
     * @param cell           CellValueRecordInterface
     * @return 格式化数字日期单元格
     */
    public String formatNumberDateCell(AbortableFormatTrackingHSSFListener formatListener, CellValueRecordInterface cell) {
        double value;
        if (cell instanceof NumberRecord) {
            value = ((NumberRecord) cell).getValue();
        } else if (cell instanceof FormulaRecord) {
            value = ((FormulaRecord) cell).getValue();
        } else {
            throw new IllegalArgumentException("Unsupported CellValue Record passed in " + cell);
        }

        /**
         *  Get the built in format ID
         */
        int formatIndex = formatListener.getFormatIndex(cell);
        /**
         *  Get the format string
         */
        String formatString = formatListener.getFormatString(cell);

        if (formatString == null) {
            // Example: 1234.5 with no format string becomes "1,234.5" in an English locale.
            return _defaultFormat.format(value);
        }
        // The short built-in date patterns are swapped for a full year, month, day and time
        // pattern, so such a cell comes out in the yyyy/MM/dd HH:mm:ss form.
        if (formatString.equals("m/d/yy")) {
            formatString = "yyyy/MM/dd HH:mm:ss";
        } else if (formatString.equals("m/d/yy h:mm")) {
            formatString = "yyyy/MM/dd HH:mm:ss";
        }
        // Index 4 skips all further formatting: a value of 1234.5 is returned as "1234.5".
        if (formatIndex == 4) {
            return value + "";
        }
        // Formats that are not dates fall back to Java's double text, so 3 gives "3.0", whatever
        // the cell's own number format is.
        if (!DateUtil.isADateFormat(formatIndex, formatString)) {
            return String.valueOf(value);

        }
        // Date formats are rendered by HSSFDataFormatter using the pattern, which may have been
        // replaced above.
        return _formatter.formatRawCellContents(value, formatIndex, formatString);
    }
}
