/*
 * Gathers the workbook's sheet names from an .xls record stream, in the order their records
 * arrive.
 */
package com.dornemex.abi.data.domain.source.file.handler;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.Record;

public class XlsSheetNameListener implements HSSFListener {

    /**
     * @return List<String>
     */
    public List<String> getSheetNames() {
        return sheetNames;
    }

    /**
     * @param record Record
     */
    public void processRecord(Record record) {
        // Every record is cast, so this listener must receive only BoundSheetRecords.
        BoundSheetRecord sr = (BoundSheetRecord) record;
        this.sheetNames.add(sr.getSheetname());
    }

    private List<String> sheetNames = new ArrayList<String>(10);
}
