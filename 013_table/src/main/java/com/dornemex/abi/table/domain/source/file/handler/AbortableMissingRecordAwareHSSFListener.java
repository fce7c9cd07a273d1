/*
 * Wraps an abortable HSSF listener and forwards the record stream to it with gaps filled in.
 * Skipped row numbers between RowRecords become MissingRowDummyRecord, and skipped columns within
 * a row become MissingCellDummyRecord. A LastCellOfRowDummyRecord marks where each row ends.
 * Multi-cell RK and blank records are split into single-cell records before they are forwarded.
 * Position is tracked in three counters that reset at each workbook or worksheet BOF, and any
 * nonzero code from the child stops processing and is returned at once.
 */
package com.dornemex.abi.table.domain.source.file.handler;

import org.apache.poi.hssf.eventusermodel.AbortableHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFUserException;
import org.apache.poi.hssf.eventusermodel.dummyrecord.LastCellOfRowDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingCellDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingRowDummyRecord;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.MulBlankRecord;
import org.apache.poi.hssf.record.MulRKRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordFactory;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.SharedFormulaRecord;
import org.apache.poi.hssf.record.StringRecord;

public class AbortableMissingRecordAwareHSSFListener extends AbortableHSSFListener {
    private AbortableHSSFListener childListener;
    /**
     * Number of the last RowRecord seen since the reset; -1 means none.
     */
    private int lastRowRow;
    /**
     * Row and column of the last cell forwarded. A value of -1 means no row is pending an end
     * marker.
     */
    private int lastCellRow;
    private int lastCellColumn;

    private void resetCounts() {
        lastRowRow = -1;
        lastCellRow = -1;
        lastCellColumn = -1;
    }

    public AbortableMissingRecordAwareHSSFListener(AbortableHSSFListener listener) {
        this.resetCounts();
        this.childListener = listener;
    }

    @Override
    public short abortableProcessRecord(Record record) throws HSSFUserException {
        Object[] convertedRecords = null;

        int thisRow;
        int thisColumn;
        if (record instanceof CellValueRecordInterface) {
            CellValueRecordInterface valueRec = (CellValueRecordInterface) record;
            thisRow = valueRec.getRow();
            thisColumn = valueRec.getColumn();
        } else {
            // String records and, below, shared formula records go straight to the child and leave
            // the counters unchanged.
            if (record instanceof StringRecord) {
                return this.childListener.abortableProcessRecord(record);
            }

            thisRow = -1;
            thisColumn = -1;
            switch (record.getSid()) {
                case NoteRecord.sid:
                    NoteRecord nrec = (NoteRecord) record;
                    thisRow = nrec.getRow();
                    thisColumn = nrec.getColumn();
                    break;
                case MulRKRecord.sid:
                    MulRKRecord mrk = (MulRKRecord) record;
                    // MulRK and MulBlank records cover several adjacent columns. They are expanded
                    // into one record per column, and the first and last of those set the position
                    // used below.
                    convertedRecords = RecordFactory.convertRKRecords(mrk);
                    break;
                case MulBlankRecord.sid:
                    MulBlankRecord mbr = (MulBlankRecord) record;
                    convertedRecords = RecordFactory.convertBlankRecords(mbr);
                    break;
                case RowRecord.sid:
                    RowRecord rowrec = (RowRecord) record;
                    // Example: with lastRowRow at 2, a RowRecord for row 5 emits missing-row
                    // records for rows 3 and 4. After a reset, lastRowRow is -1, so a first
                    // RowRecord for row 2 emits records for rows 0 and 1.
                    if (this.lastRowRow + 1 < rowrec.getRowNumber()) {
                        for (int i = this.lastRowRow + 1; i < rowrec.getRowNumber(); ++i) {
                            MissingRowDummyRecord dr = new MissingRowDummyRecord(i);
                            short code = this.childListener.abortableProcessRecord(dr);
                            if (code != 0) {
                                return code;
                            }
                        }
                    }

                    this.lastRowRow = rowrec.getRowNumber();
                    this.lastCellColumn = -1;
                    break;
                case SharedFormulaRecord.sid:
                    return this.childListener.abortableProcessRecord(record);
                case BOFRecord.sid:
                    BOFRecord bof = (BOFRecord) record;
                    // Only workbook and worksheet BOFs reset the counters; other BOF types leave
                    // them as they are.
                    if (bof.getType() == BOFRecord.TYPE_WORKBOOK || bof.getType() == BOFRecord.TYPE_WORKSHEET) {
                        this.resetCounts();
                    }
                    break;
                default:
                    break;
            }
        }

        if (convertedRecords != null && convertedRecords.length > 0) {
            thisRow = ((CellValueRecordInterface) convertedRecords[0]).getRow();
            thisColumn = ((CellValueRecordInterface) convertedRecords[0]).getColumn();
        }

        // When a record lands on a later row, one end-of-row marker is emitted for each row from
        // lastCellRow up to thisRow minus one. Only the first marker carries the real last column;
        // the rest carry -1. Example: last cell at row 1, column 4, then a cell at row 3 gives
        // markers (1,4) and (2,-1).
        if (thisRow != this.lastCellRow && thisRow > 0) {
            if (this.lastCellRow == -1) {
                this.lastCellRow = 0;
            }

            for (int missedCellRow = this.lastCellRow; missedCellRow < thisRow; ++missedCellRow) {
                int missedLastCellColumn = -1;
                if (missedCellRow == this.lastCellRow) {
                    missedLastCellColumn = this.lastCellColumn;
                }

                LastCellOfRowDummyRecord missedDR = new LastCellOfRowDummyRecord(missedCellRow, missedLastCellColumn);
                short code = this.childListener.abortableProcessRecord(missedDR);
                if (code != 0) {
                    return code;
                }
            }
        }

        // A record with no cell position arriving after a cell closes the pending row with its
        // marker and clears the state. This is how the last row of a sheet gets its marker.
        if (this.lastCellRow != -1 && this.lastCellColumn != -1 && thisRow == -1) {
            LastCellOfRowDummyRecord missedDR = new LastCellOfRowDummyRecord(this.lastCellRow, this.lastCellColumn);
            short code = this.childListener.abortableProcessRecord(missedDR);
            if (code != 0) {
                return code;
            }
            this.lastCellRow = -1;
            this.lastCellColumn = -1;
        }

        if (thisRow != this.lastCellRow) {
            this.lastCellColumn = -1;
        }

        // Example: with lastCellColumn at 1, a cell at column 4 emits missing-cell records for
        // columns 2 and 3. When a new row starts, lastCellColumn is -1, so the gaps are counted
        // from column 0.
        if (this.lastCellColumn != thisColumn - 1) {
            for (int i = this.lastCellColumn + 1; i < thisColumn; ++i) {
                MissingCellDummyRecord mcdr = new MissingCellDummyRecord(thisRow, i);
                short code = this.childListener.abortableProcessRecord(mcdr);
                if (code != 0) {
                    return code;
                }
            }
        }

        if (convertedRecords != null && convertedRecords.length > 0) {
            // For an expanded multi-cell record, the last column becomes that of its final cell,
            // so the next gap check continues after the whole run.
            thisColumn = ((CellValueRecordInterface) convertedRecords[convertedRecords.length - 1]).getColumn();
        }

        // Records without a column leave the tracked position unchanged.
        if (thisColumn != -1) {
            this.lastCellColumn = thisColumn;
            this.lastCellRow = thisRow;
        }

        if (convertedRecords != null && convertedRecords.length > 0) {
            int recordCount = convertedRecords.length;

            for (int index = 0; index < recordCount; ++index) {
                CellValueRecordInterface r = (CellValueRecordInterface) convertedRecords[index];
                short code = this.childListener.abortableProcessRecord((Record) r);
                if (code != 0) {
                    return code;
                }
            }
        } else {
            // The original record is forwarded after any dummy records, so the child sees the
            // markers in sheet order.
            return this.childListener.abortableProcessRecord(record);
        }

        return 0;
    }
}
