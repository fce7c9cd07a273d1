/*
 * Extends iText's PdfPTable so the column count can be changed after construction, with every
 * column given an equal relative width.
 */
package com.dornemex.abi.export.pdf;

import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

/**
 * 类QingPdfPTable的实现描述：需要根据源表格的列数重新设置orinigionalPdfPTable 的列数
 */
public class QingPdfPTable extends PdfPTable {
    
    
    public QingPdfPTable(int numColumns) {
        super(numColumns);
    }
    
    /**
     * 重设orinigionalPdfPTable所需要的列数
     */
    public void resetColumnCount(int newColCount) {
        if (newColCount <= 0)
            throw new IllegalArgumentException("the number of columns in pdfptable constructor must be greater than zero");

// 列数
        relativeWidths = new float[newColCount];
        
        // Equal weights: with 4 columns each gets 1.0, a quarter of the table width after
        // calculateWidths.
        for (int k = 0; k < newColCount; ++k)
            relativeWidths[k] = 1.0f;

        absoluteWidths = new float[relativeWidths.length];
        
        calculateWidths();
        
        // Replacing currentRow drops any cells of an unfinished row, so this runs before cells are
        // added.
        currentRow = new PdfPCell[absoluteWidths.length];
        
        totalHeight = 0;
    }

}
