/*
 * Base for the PDF painters: each holds the export job plus the setup model and table adapter
 * taken from it at construction, a font pair, and a rectangle (x, y, width, height) that callers
 * set before asking for content. Subclasses override createContent or createContentOfLengend to
 * return iText ColumnText blocks placed inside that rectangle, and they share the alignment
 * mapping and text-height measurement defined here.
 */
package com.dornemex.abi.export.pdf.comp;

import com.dornemex.abi.export.common.model.ExAlign;
import com.dornemex.abi.export.common.model.IExportAdapter;
import com.dornemex.abi.export.pdf.TableViewExportJob;
import com.dornemex.abi.export.pdf.model.SetupModel;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;

import java.util.List;

public abstract class BasicPainter {
	/**
	 * iText font used for both measuring and drawing; getTextHeight reads it, so setFont must be
	 * called before any content is built.
	 */
	protected Font font;
	protected java.awt.Font awtFont;
	protected SetupModel model;
	protected IExportAdapter tableAdapter;
	protected TableViewExportJob exportJob;
	
	protected float x;
	protected float y;
	protected float width;
	protected float height;
	
	public BasicPainter(TableViewExportJob exportJob){
		this.exportJob = exportJob;
		this.model = exportJob.getModel();
		this.tableAdapter = exportJob.getTableAdapter();
	}
	
	/**
	 * The base versions return null rather than a list; Paper passes the result straight to
	 * addAll, so a painter used there must override the method it is called with.
	 */
	public List<ColumnText> createContent(PdfContentByte pdfContentByte) throws DocumentException{
		return null;
	}
	
	public List<ColumnText> createContentOfLengend(PdfContentByte pdfContentByte) throws DocumentException{
        return null;
	}
	
    /**
     * Maps an ExAlign value to the matching iText Element constant; any value not listed keeps the
     * ALIGN_LEFT default.
     */
    protected int transferAlign(ExAlign align) {
        int nAlign = Element.ALIGN_LEFT;
        switch (align) {
        case LEFT:
            nAlign = Element.ALIGN_LEFT;
            break;
        case CENTER:
            nAlign = Element.ALIGN_CENTER;
            break;
        case RIGHT:
            nAlign = Element.ALIGN_RIGHT;
            break;
        case TOP:
            nAlign = Element.ALIGN_TOP;
            break;
        case MIDDLE:
            nAlign = Element.ALIGN_MIDDLE;
            break;
        case BOTTOM:
            nAlign = Element.ALIGN_BOTTOM;
            break;
        }
        return nAlign;
    }
    
	/**
	 * Line height is ascent minus descent, measured at the font's size; a descent below the
	 * baseline is negative, so ascent 8 and descent -2 give 10. Null or empty text is measured as
	 * a fixed sample character, so callers still get a line height for blank lines.
	 */
	protected float getTextHeight(String text){
		if(text == null || text.isEmpty()) text = "壹";
		BaseFont bf =  getFont().getBaseFont();
		float ascent = bf.getAscentPoint(text, font.getSize());
		float descent = bf.getDescentPoint(text, font.getSize());
		return ascent - descent;
	}
	
	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public float getHeight() {
		return height;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public IExportAdapter getTableAdapter() {
		return tableAdapter;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public java.awt.Font getAwtFont() {
		return awtFont;
	}

	public void setAwtFont(java.awt.Font awtFont) {
		this.awtFont = awtFont;
	}

}
