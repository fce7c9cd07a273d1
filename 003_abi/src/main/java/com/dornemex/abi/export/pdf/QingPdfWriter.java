/*
 * Subclasses PdfWriter to add clearCurrentPage, which empties the writer's form XObject table and
 * restarts its counter at zero.
 */
package com.dornemex.abi.export.pdf;

import com.lowagie.text.pdf.PdfDocument;
import com.lowagie.text.pdf.PdfWriter;

import java.io.OutputStream;

/**
 * 类QingPdfWriter的实现描述：继承pdfwriter类
 */
public class QingPdfWriter extends PdfWriter {
    /**
     * 构造函数(pdfDocument, outputStream)
     */
    public QingPdfWriter(PdfDocument document, OutputStream os) {
        super(document, os);
    }

    /**
     * 清除页面中的数据
     */
    public void clearCurrentPage() {
        // 清除页面中的数据
        formXObjects.clear();
        formXObjectsCounter = 0;
    }
}
