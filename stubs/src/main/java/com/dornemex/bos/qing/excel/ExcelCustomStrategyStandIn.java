// Stand-in for the host platform's Excel customisation strategy: merged cells are added to the
// sheet as they are, with no host-specific handling.
package com.dornemex.bos.qing.excel;

import com.dornemex.abi.common.strategy.excel.IExcelCustomStrategy;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public class ExcelCustomStrategyStandIn implements IExcelCustomStrategy {

    @Override
    public void addMergedRegion(Sheet sheet, CellRangeAddress range) {
        sheet.addMergedRegion(range);
    }
}
