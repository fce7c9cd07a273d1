/*
 * Draws the model's watermark text across the page. createContent returns a single ColumnText that
 * spans the whole paper and holds a one-cell borderless table; the cell's event does the drawing
 * at layout time. The event paints the text at half fill opacity, rotated 45 degrees about a point
 * offset from the page centre.
 */
package com.dornemex.abi.export.pdf.comp;

import com.dornemex.abi.export.common.util.UnitUtil;
import com.dornemex.abi.export.pdf.TableViewExportJob;
import com.dornemex.abi.export.pdf.model.SetupModel;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPCellEvent;
import com.lowagie.text.pdf.PdfPTable;

import java.util.ArrayList;
import java.util.List;

/**
 * PDF导出,页面水印
 */
public class WaterMark extends BasicPainter{
	/**
	 * Shared by every instance; each constructor call sets its fill opacity to 0.5.
	 */
	private static PdfGState gs = new PdfGState();
	
	public WaterMark(TableViewExportJob exportJob){
		super(exportJob);
		gs.setFillOpacity(0.5f);
	}
	
	@Override
	public List<ColumnText> createContent(PdfContentByte pdfContentByte) {
		PdfPTable table = new PdfPTable(1);
		PdfPCell cell = new PdfPCell();
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setCellEvent(new WatrMarkEvent(model));
		table.addCell(cell);
		ColumnText ct = new ColumnText(pdfContentByte);
		ct.setSimpleColumn(0, 0, UnitUtil.lomToPt(model.getPaperWidth()),UnitUtil.lomToPt(model.getPaperHeight()));
		ct.addElement(table);
		ArrayList<ColumnText> cts = new ArrayList<ColumnText>();
		cts.add(ct);
		return cts;
	}
	
	class WatrMarkEvent implements PdfPCellEvent{
		private SetupModel model;
		public WatrMarkEvent(SetupModel model) {
			this.model = model;
		}
		@Override
		public void cellLayout(PdfPCell cell, Rectangle position,PdfContentByte[] canvases) {
			// State is saved and restored around the drawing, so the opacity applies only to the
			// watermark text on the text canvas.
			PdfContentByte canvas = canvases[PdfPTable.TEXTCANVAS];
			canvas.saveState();
			canvas.setGState(gs);
			Font font = getFont();
			Phrase p = new Phrase(model.getWaterMark(),font);
			// Only the first chunk's width is used. For example, a width of 228.2 gives an offset
			// of 100, which moves the start point 100 left of and 100 below the page centre.
			float textWidth = ((Chunk)p.getChunks().get(0)).getWidthPoint();
			//按45度旋转后的文字宽度估算起点偏移，使水印大致位于页面中央
			float offset = textWidth/2.282f;
			ColumnText.showTextAligned(canvas, Element.ALIGN_LEFT,p,UnitUtil.lomToPt(model.getPaperWidth())/2 - offset , UnitUtil.lomToPt(model.getPaperHeight())/2 - offset, 45);
			canvas.restoreState();
		}
	}
}
