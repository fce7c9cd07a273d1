package com.dornemex.abi.common.strategy.excel;

import com.dornemex.abi.common.strategy.ICustomStrategy;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Host strategy for the Excel export: how the merged cells of a sheet are written.
 */
public interface IExcelCustomStrategy extends ICustomStrategy {

    /**
     * Merges the cells of range on sheet.
     */
    void addMergedRegion(Sheet sheet, CellRangeAddress range);
}
