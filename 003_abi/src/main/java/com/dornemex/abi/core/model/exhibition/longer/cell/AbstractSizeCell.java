/*
 * Shared size value, text and title for the heat-map, pie and tree cells, which compare them
 * through super.isEqualTo.
 */
package com.dornemex.abi.core.model.exhibition.longer.cell;

public abstract class AbstractSizeCell extends AbstractCell {
	private String size;
	private String sizeText;
	private String sizeTitle;
	
	/**
	 * The sizeRatio property is stored in the field named size, and isEqualTo compares that field.
	 */
	public void setSizeRatio(String sizeRatio) {
		size=sizeRatio;
	}
	
	public String getSizeRatio() {
		return size;
	}
	
	public void setSizeText(String sizeText) {
		this.sizeText=sizeText;
	}
	
	public void setSizeTitle(String sizeTitle) {
		this.sizeTitle=sizeTitle;
	}	
	
	/**
	 * Accepts any AbstractSizeCell, so each subclass checks its own type first and then calls this
	 * for the three size fields.
	 */
	public boolean isEqualTo(Object obj) {
		if(obj instanceof AbstractSizeCell){
			AbstractSizeCell laf=(AbstractSizeCell)obj;
			return isEqualEachOther(size,laf.size) 
					&& isEqualEachOther(sizeText,laf.sizeText)
					&& isEqualEachOther(sizeTitle,laf.sizeTitle);
		} else {
			return false;
		}
	}
}
