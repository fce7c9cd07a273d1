/*
 * Collects the merged cell regions of one named sheet from an .xls record stream. Each region is
 * keyed by its top-left cell as "row-column", with its bottom-right cell as the value. The
 * contents handlers use this map to copy a merged value into every cell of its region. Sheet
 * tracking works as in XlsListener: BoundSheetRecords are gathered, ordered at the first worksheet
 * BOF, and each worksheet BOF selects the next name.
 */
package com.dornemex.abi.data.domain.source.file.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.MergeCellsRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.ss.util.CellRangeAddress;

public class XlsMergeCellsListener implements HSSFListener {

    /**
     * @return Map<String, String>
     */
    public Map<String, String> getMergeCells() {
        // Returns the field itself, which is filled as records are processed, so it holds every
        // region only after the whole stream is read.
        return mergeCells;
    }

    // Index to track what sheet we are on
    private int sheetIndex = -1;

    private BoundSheetRecord[] orderedBSRs;

    private List<BoundSheetRecord> boundSheetRecords = new ArrayList<>(10);

    private String targetName;

    private String originalName;

    private boolean isTargetSheet = false;

    /**
     * Example: a region spanning A1:B3 is stored as "0-0" -> "2-1", with rows and columns counted
     * from zero.
     */
    private Map<String, String> mergeCells = new HashMap<String, String>(16);

    public XlsMergeCellsListener(String sheetName) {
        this.targetName = sheetName;
    }

    @Override
    public void processRecord(Record record) {
        switch (record.getSid()) {
            case MergeCellsRecord.sid:

                // Merge records of other sheets are ignored; a later region with the same top-left
                // cell replaces the earlier entry.
                if (isTargetSheet) {
                    MergeCellsRecord mr = (MergeCellsRecord) record;
                    // 合并单元格范围
                    for (int region = 0; region < mr.getNumAreas(); region++) {
                        CellRangeAddress address = mr.getAreaAt(region);
                        this.mergeCells.put(address.getFirstRow() + "-" + address.getFirstColumn(),
                                address.getLastRow() + "-" + address.getLastColumn());
                    }
                }
                break;
            case BOFRecord.sid:
                BOFRecord br = (BOFRecord) record;
                if (br.getType() == BOFRecord.TYPE_WORKSHEET) {
                    sheetIndex++;
                    if (orderedBSRs == null) {
                        // orderByBofPosition sorts the collected entries so that the n-th
                        // worksheet BOF matches entry n.
                        orderedBSRs = BoundSheetRecord.orderByBofPosition(boundSheetRecords);
                    }
                    originalName = orderedBSRs[sheetIndex].getSheetname();
                    isTargetSheet = targetName.equals(originalName);
                }
                break;
            case BoundSheetRecord.sid:
                boundSheetRecords.add((BoundSheetRecord) record);
                break;
            default:
                break;
        }
    }

}
