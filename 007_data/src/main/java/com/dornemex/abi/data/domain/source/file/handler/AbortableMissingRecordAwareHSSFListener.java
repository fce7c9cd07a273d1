/*
 * Wraps a child HSSF listener and feeds it a record stream with gaps filled in. For each record it
 * works out a row and column, and splits MulBlank and MulRK records into single-cell records. It
 * then sends MissingRowDummyRecord for skipped rows, LastCellOfRowDummyRecord when a row ends, and
 * MissingCellDummyRecord for skipped columns, before forwarding the record itself. Three last-seen
 * counters carry position between calls and are reset at each workbook or worksheet BOF, so
 * records must arrive in file order.
 */
package com.dornemex.abi.data.domain.source.file.handler;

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

	/**
	 * Receives every original, split and dummy record.
	 */
	private AbortableHSSFListener childListener;

	// 当前行数，列数
	private int lastRowRow;
	/**
	 * A value of -1 means nothing has been seen yet.
	 */
	private int lastCellRow;
	private int lastCellColumn;

	private void resetCounts() {
		lastRowRow = -1;
		lastCellRow = -1;
		lastCellColumn = -1;
	}

	public AbortableMissingRecordAwareHSSFListener(AbortableHSSFListener listener) {
		resetCounts();
		childListener = listener;
	}

	@Override
	public short abortableProcessRecord(Record record) throws HSSFUserException {
		Object[] convertedRecords = null;

		// 判断目前是否在Row记录内
		int thisRow, thisColumn;
		// Cell records give their own position. StringRecord and SharedFormulaRecord are forwarded
		// at once without touching any counter, and other records get -1 unless set below.
		if (record instanceof CellValueRecordInterface) {
			CellValueRecordInterface valueRec = (CellValueRecordInterface) record;
			thisRow = valueRec.getRow();
			thisColumn = valueRec.getColumn();
		} else if ((record) instanceof StringRecord) {
			// 文本记录直接转发
			return childListener.abortableProcessRecord(record);
		} else {
			thisRow = -1;
			thisColumn = -1;

			switch (record.getSid()) {
			case NoteRecord.sid:
				NoteRecord nrec = (NoteRecord) (record);
				thisRow = nrec.getRow();
				thisColumn = nrec.getColumn();
				break;

			case MulBlankRecord.sid:
				MulBlankRecord mbr = (MulBlankRecord) (record);
				convertedRecords = RecordFactory.convertBlankRecords(mbr);
				break;

			case MulRKRecord.sid:
				MulRKRecord mrk = (MulRKRecord) (record);
				convertedRecords = RecordFactory.convertRKRecords(mrk);
				break;

			case RowRecord.sid:
				RowRecord rowrec = (RowRecord) (record);

				// 为中间缺失的行补发MissingRowDummyRecord
				if (lastRowRow + 1 < rowrec.getRowNumber()) {
					for (int i = lastRowRow + 1; i < rowrec.getRowNumber(); i++) {
						MissingRowDummyRecord dr = new MissingRowDummyRecord(i);
						childListener.abortableProcessRecord(dr);
					}
				}

				lastRowRow = rowrec.getRowNumber();
				lastCellColumn = -1;
				break;
				
			case SharedFormulaRecord.sid:
				return childListener.abortableProcessRecord(record);
				
			case BOFRecord.sid:
				BOFRecord bof = (BOFRecord) record;
				
				if (bof.getType() == BOFRecord.TYPE_WORKBOOK || bof.getType() == BOFRecord.TYPE_WORKSHEET) {
					resetCounts();
				}
			}
		}

		// A split record takes its first cell's position for the row and gap checks.
		if (convertedRecords != null && convertedRecords.length > 0) {
			thisRow = ((CellValueRecordInterface) convertedRecords[0]).getRow();
			thisColumn = ((CellValueRecordInterface) convertedRecords[0]).getColumn();
		}

		// This started a new row in the file
		if (thisRow != lastCellRow && thisRow > 0) {
			// 前面空几行
			if (lastCellRow == -1) {
				lastCellRow = 0; // 用于模拟上一行为刚开始,目的是为了可以空好几行
			}
			
			// Sends a row-end record for each row from the last cell's row up to the row before
			// this one; only the first carries the last column, the rest carry -1. E.g.
			// lastCellRow 1 with last column 4 and thisRow 3 sends (1,4) and (2,-1).
			for (int i = lastCellRow; i < thisRow; i++) {
				
				int cols = -1;
				if (i == lastCellRow) {
					cols = lastCellColumn;
				}
				childListener.abortableProcessRecord(new LastCellOfRowDummyRecord(i, cols));
			}
		}
		// When changing to a new file, we forget the
		// last row and column on the old file
		if (lastCellRow != -1 && lastCellColumn != -1 && thisRow == -1) {
			childListener.abortableProcessRecord(new LastCellOfRowDummyRecord(lastCellRow, lastCellColumn));
			lastCellRow = -1;
			lastCellColumn = -1;
		}

		// When changing to a new row in the file,
		// forget our old row, but remember the row
		// info from the new row
		if (thisRow != lastCellRow) {
			lastCellColumn = -1;
		}

		// E.g. last column 1 and this column 4 sends missing cells for columns 2 and 3; after a
		// row change lastCellColumn is -1, so filling starts at column 0.
		if (lastCellColumn != thisColumn - 1) {
			// 空列的处理
			// Some number of blank columns
			for (int i = lastCellColumn + 1; i < thisColumn; i++) {
				childListener.abortableProcessRecord(new MissingCellDummyRecord(thisRow, i));
			}
		}

		if (convertedRecords != null && convertedRecords.length > 0) {
			// For a split record the last cell's column is remembered, so the next gap check
			// starts after it.
			thisColumn = ((CellValueRecordInterface) convertedRecords[convertedRecords.length - 1]).getColumn();
		}

		// Update details of the last cell to be processed
		if (thisColumn != -1) {
			lastCellColumn = thisColumn;
			lastCellRow = thisRow;
		}

		// Pass the record on
		if (convertedRecords != null && convertedRecords.length > 0) {
			for (Object r : convertedRecords) {
				childListener.abortableProcessRecord((Record) r);
			}
		} else {
			childListener.abortableProcessRecord(record);
		}

		// No trouble encountered, tell our parent that it can
		// continue
		return 0;
	}
}
