/*
 * Size-and-color cell: it adds a color value, text and title to the inherited size fields, and
 * equality covers all six.
 */
package com.dornemex.abi.core.model.exhibition.longer.cell;

import com.dornemex.abi.monitor.heapsize.OccupyByte;

public class HeatMapCell extends AbstractSizeCell {
	/**
	 * Six references: the three inherited size strings plus the three color strings, then aligned.
	 */
	public final static int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT+OccupyByte.REFERENCE*6);

	private String color;
	private String colorText;
	private String colorTitle;
	
	public void setColor(String color) {
		this.color=color;
	}
	
	public String getColor() {
		return color;
	}	
	
	public void setColorText(String colorText) {
		this.colorText=colorText;
	}
	
	public void setColorTitle(String colorTitle) {
		this.colorTitle=colorTitle;
	}		
	
	public boolean isEqualTo(Object obj) {
		if(obj instanceof HeatMapCell){
			HeatMapCell laf=(HeatMapCell)obj;
			// super.isEqualTo compares the size fields first, and the color fields are checked
			// only when those match.
			return super.isEqualTo(laf) && isEqualEachOther(color,laf.color)
					&& isEqualEachOther(colorText,laf.colorText)
					&& isEqualEachOther(colorTitle,laf.colorTitle);
		} else {
			return false;
		}
	}

}
