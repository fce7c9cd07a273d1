/*
 * Wraps a child listener and a FormatTrackingHSSFListener whose own child does nothing. Each
 * record goes to the tracker first and then to the child, so when the child handles a cell, every
 * format record read before it is already known. The child can therefore call the three format
 * methods while it reads.
 */
package com.dornemex.abi.data.domain.source.file.handler;

import org.apache.poi.hssf.eventusermodel.AbortableHSSFListener;
import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFUserException;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.Record;

/**
 * Abortable form of POI's FormatTrackingHSSFListener: every record first updates the tracked
 * number formats and is then handed to the child listener, whose result decides whether reading
 * goes on.
 */
public class AbortableFormatTrackingHSSFListener extends AbortableHSSFListener {

	private final AbortableHSSFListener childListener;

	private final FormatTrackingHSSFListener formatTracker;

	public AbortableFormatTrackingHSSFListener(AbortableHSSFListener childListener) {
		this.childListener = childListener;
		// The tracker only records formats; records reach the child through abortableProcessRecord.
		this.formatTracker = new FormatTrackingHSSFListener(record -> { });
	}

	@Override
	public short abortableProcessRecord(Record record) throws HSSFUserException {
		// Runs before the child so that any format this very record defines is known when the
		// child handles it.
		formatTracker.processRecordInternally(record);
		// Returning the child's value passes its abort decision on; in POI a non-zero value stops
		// reading.
		return childListener.abortableProcessRecord(record);
	}

	/**
	 * Like the two lookups below, this delegates to the tracker and reflects only records that
	 * have already passed through abortableProcessRecord.
	 */
	public String formatNumberDateCell(CellValueRecordInterface cell) {
		return formatTracker.formatNumberDateCell(cell);
	}

	public String getFormatString(CellValueRecordInterface cell) {
		return formatTracker.getFormatString(cell);
	}

	public int getFormatIndex(CellValueRecordInterface cell) {
		return formatTracker.getFormatIndex(cell);
	}
}
