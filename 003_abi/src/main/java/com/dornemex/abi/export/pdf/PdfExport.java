/*
 * Writes a table-view export job to a PDF with iText, streaming into the job's export file. export
 * builds a Document sized from the job's paper setup, attaches a PdfDocument and QingPdfWriter to
 * the file's output stream, and runs exporting, which asks the job for one Paper per page index
 * and buffers each page's ColumnText list in mapCT. saveToFile writes the buffered pages in index
 * order and has the job drop each page's scope, so only a few pages are held at once. Output stops
 * once the written size reaches 300 MB, and the finished PDF opens on page one at 100% zoom.
 */
package com.dornemex.abi.export.pdf;

import com.dornemex.abi.core.exception.UserStoppedException;
import com.dornemex.abi.export.common.exception.ExportIOException;
import com.dornemex.abi.export.common.exception.ExportNoContentException;
import com.dornemex.abi.export.common.util.UnitUtil;
import com.dornemex.abi.export.pdf.comp.Paper;
import com.dornemex.abi.export.pdf.model.SetupModel;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IWriteCall;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfDocument;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 类PdfExport的实现描述：导出一个pdf
 */
public class PdfExport {
    
    
    /**
     * Average rows per page above this value make every page flush on its own.
     */
    private static int SAVEPAGEROW = 500;//文本超过500行/页保存一个页面
    /**
     * At or below that average, a flush happens at each index divisible by this value.
     */
    private static int SAVEPAGECOUNT = 5;//文本不大于500行/页， 每5页保存一次（内存保存5页的数据）
    
    // 固定流大小最大为 300M
    private static final long MAX_EXPORT_SIZE = 300 << 20;
    
    /**
     * Buffered pages by index; the TreeMap keeps keys sorted so saveToFile writes pages in order.
     * It is instance state, so one PdfExport runs one export at a time.
     */
    private Map<Integer, List<ColumnText>> mapCT = new TreeMap<Integer, List<ColumnText>>();
    
    /**
     * 导出pdf
     */
    public void export(final TableViewExportJob exportJob, String fileName) throws ExportNoContentException, ExportIOException {
        IFile exportFile = exportJob.getExportFile();

        // Built before the file is opened, so a job with no content fails before anything is
        // written.
        final Document document = initDocument(exportJob);
        try {
            exportFile.write(new IWriteCall() {
                
                @Override
                public void call(OutputStream outputStream) throws IOException {
                try
                {
                    PdfDocument pdf = new PdfDocument();
                    // The listener and writer are attached before document.open() so opening and
                    // every later page reach the writer.
                    document.addDocListener(pdf);
                    final QingPdfWriter writer =
                            new QingPdfWriter(pdf, outputStream);
                    pdf.addWriter(writer);
                    document.open();
                    exporting(writer, document, exportJob);
                    setOpenHundredPercent(writer, exportJob);
                }

                catch (UserStoppedException e)
                {
                    // Failures are wrapped in IOException because IWriteCall.call declares only
                    // that; export rewraps it as ExportIOException.
                    throw new IOException(e);
                }
                catch (DocumentException e)
                {
                    throw new IOException(e);
                }
                catch (RuntimeException e)
                {
                    throw new IOException(e);
                }
                finally
                {
                    document.addTitle(fileName);
                    if (document != null)
                    {
                        // Closing here ends the PDF even after an error or size stop, so the file
                        // holds the pages flushed so far.
                        document.close();
                    }
                }
                    
                }
            }, true);;
        }

        catch (IOException e)
        {
            throw new ExportIOException(e);
        }
    }
    
    /**
     * 初始化PDF文档
     */
    private Document initDocument(TableViewExportJob exportJob) throws ExportNoContentException{
        // 绘制PDF文档属性
        SetupModel model = exportJob.getModel();
        // Paper size and margins are converted to points with UnitUtil.lomToPt.
        float width = UnitUtil.lomToPt(model.getPaperWidth());
        float height = UnitUtil.lomToPt(model.getPaperHeight());
        Rectangle rc = new Rectangle(width, height);

        // 首、尾、左、右页边距
        float topM = model.getMarginTop();
        float bottomM = model.getMarginBottom();
        float leftM = model.getMarginLeft();
        float rightM = model.getMarginRight();

        float topPt = UnitUtil.lomToPt(topM);
        float bottomPt = UnitUtil.lomToPt(bottomM);
        float leftPt = UnitUtil.lomToPt(leftM);
        float rightPt = UnitUtil.lomToPt(rightM);

        int pageCount = exportJob.getPageCount();
        // A page count of -1 marks a job with nothing to export.
        if (pageCount == -1) {
            throw new ExportNoContentException("no content can be exported");
        }
        
        return new Document(rc, leftPt, rightPt, topPt, bottomPt);
    }
    
    /**
     * 执行导出
     */
    private void exporting(QingPdfWriter pdfWriter, Document document, TableViewExportJob exportJob) throws UserStoppedException, DocumentException {
        int index = 0;// 记录循环页码
        PdfContentByte contentByte = pdfWriter.getDirectContent();
        
        // 每页的平均行数
        int pageRowCount = exportJob.getTableAdapter().getRowCount() / exportJob.getPageCount();
        // 大于500行 每页保存一次，没大于500行 每5页保存一次（内存保存5页的数据）
        int savePageCount = pageRowCount > SAVEPAGEROW ? 1 : SAVEPAGECOUNT;
        
        int lastPageIndex = exportJob.getPageCount() - 1;
        boolean isLegendInOnePage = exportJob.isLegendInOnePage();

        boolean exceedMaxSize = false; // 文档总大小超过 300M，停止导出后续内容
        
        for (;;) {
            // 根据循环页码，创建一个paper，并切换页面
            if ((index == lastPageIndex && isLegendInOnePage)) {
                break;
            }

            Paper paper = exportJob.createPaper(index);

            // A null Paper ends the loop once the job has no more pages.
            if (paper == null) {
                break;
            }
            List<ColumnText> listCT = paper.createContent(contentByte);
            if (mapCT != null) {
                mapCT.put(index, listCT);//保存ColumnText
            }
          
            
            // 大于500行 每一页追加到文档中，没大于500行 多页保存（5页）一次 内存保存5页的数据
            if (index % savePageCount == 0) {
                saveToFile(document, exportJob);
            }
            
            // 获取当前生成文件的大小，如果超过300M，不再导出后续内容
            long currentSize = pdfWriter.getCurrentDocumentSize();
            if (currentSize >= MAX_EXPORT_SIZE) {
                exceedMaxSize = true;
                break;
            }
            
            index++;
        }

        // On a size stop, buffered pages after the last flush and the legend page are not written.
        if (exceedMaxSize) {
            return;
        }

        // 需要在独自的一页显示，所以创建一个新页面
        if (isLegendInOnePage) {
            Paper paper = exportJob.createPaper(index);
            if (paper != null) {
                List<ColumnText> listCT = paper.createContentOfLengend(contentByte);
                if (mapCT != null) {
                    mapCT.put(index, listCT);//保存ColumnText
                }
            }
        }
        // Final flush writes whatever is left in mapCT, including the legend page.
        saveToFile(document, exportJob);

    }
    
    /**
     * Each page's ColumnText objects are laid out with go(), newPage() starts the next page, and
     * the job's scope for that index is released once written.
     */
    private void saveToFile(Document document, TableViewExportJob exportJob) throws DocumentException {
        for (Map.Entry<Integer, List<ColumnText>> entry : mapCT.entrySet()) {
            List<ColumnText> cts = entry.getValue();
            for(ColumnText ct : cts) {
                ct.go();
            }
            document.newPage();
            exportJob.removePageScope(entry.getKey());
        }
        mapCT.clear();
    }
    
    private void setOpenHundredPercent(PdfWriter pdfWriter, TableViewExportJob exportJob) {
        float height = UnitUtil.lomToPt(exportJob.getModel().getPaperHeight());
        // An XYZ destination with left 0, top at the paper height and zoom 1 opens the first page
        // at 100%, showing its top-left corner.
        PdfDestination pdfDest = new PdfDestination(PdfDestination.XYZ, 0, height, 1f);
        PdfAction action = PdfAction.gotoLocalPage(1, pdfDest, pdfWriter);
        pdfWriter.setOpenAction(action);
    }
}
