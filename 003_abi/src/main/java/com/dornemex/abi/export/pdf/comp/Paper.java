/*
 * Assembles one page by combining a body painter with optional header, footer and watermark
 * painters into a single list of ColumnText blocks, in this order: body, header, footer,
 * watermark. The body must be set through setPage before either content method is called. The
 * other three are skipped when null.
 */
package com.dornemex.abi.export.pdf.comp;

import com.dornemex.abi.export.pdf.TableViewExportJob;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;

import java.util.ArrayList;
import java.util.List;

/**
 * 纸张
 */
public class Paper extends BasicPainter {
	private BasicPainter header;
	private BasicPainter pageBody;
	private BasicPainter footer;
	private BasicPainter waterMark;

	public Paper(TableViewExportJob exportJob){
		super(exportJob);
	}
	
	@Override
	public List<ColumnText> createContent(PdfContentByte pdfContentByte) throws DocumentException {
		List<ColumnText> listCT = new ArrayList<ColumnText>();
		listCT.addAll(pageBody.createContent(pdfContentByte));
		if (header != null) {
			listCT.addAll(header.createContent(pdfContentByte));
		}
		if (footer != null) {
			listCT.addAll(footer.createContent(pdfContentByte));
		}
		if(waterMark != null){
			listCT.addAll(waterMark.createContent(pdfContentByte));
		}
		return listCT;
	}
	
	@Override
	public List<ColumnText> createContentOfLengend(PdfContentByte pdfContentByte) throws DocumentException {
		List<ColumnText> listCT = new ArrayList<ColumnText>();
		listCT.addAll(pageBody.createContentOfLengend(pdfContentByte));
		if (header != null) {
			listCT.addAll(header.createContent(pdfContentByte));
		}
		if (footer != null) {
			listCT.addAll(footer.createContent(pdfContentByte));
		}
		if(waterMark != null){
			listCT.addAll(waterMark.createContent(pdfContentByte));
		}
		return listCT;
	}
	
	public BasicPainter getHeader() {
		return header;
	}

	public void setHeader(BasicPainter header) {
		this.header = header;
	}

	/**
	 * The accessors named page refer to the body painter.
	 */
	public BasicPainter getPage() {
		return pageBody;
	}

	public void setPage(BasicPainter page) {
		this.pageBody = page;
	}

	public BasicPainter getFooter() {
		return footer;
	}

	public void setFooter(BasicPainter footer) {
		this.footer = footer;
	}
	
	public BasicPainter getWaterMark() {
		return waterMark;
	}

	public void setWaterMark(BasicPainter waterMark) {
		this.waterMark = waterMark;
	}
}
