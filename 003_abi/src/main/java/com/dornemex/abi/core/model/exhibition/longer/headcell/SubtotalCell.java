/*
 * Header cell for a subtotal, identified only by its text.
 */
package com.dornemex.abi.core.model.exhibition.longer.headcell;

import com.dornemex.abi.monitor.heapsize.OccupyByte;

import java.util.Map;

public class SubtotalCell extends AbstractHeadCell {
	public final static int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT+OccupyByte.REFERENCE*2);

	private String type="subtotal";
	private String text;
	
	@Override
	public String getType() {
		return type;
	}	
	
	public void setText(String text) {
		this.text=text;
	}
	
	public String getText() {
		return text;
	}

	public int hashCode() {
		// Mixes the fixed type tag with the text hash; with null text the result is
		// "subtotal".hashCode()*31.
		return type.hashCode()*31+(text==null?0:text.hashCode());
	}
	
	public boolean equals(Object obj){
		if(obj instanceof SubtotalCell){
			SubtotalCell ah=(SubtotalCell)obj;
			// Only text is compared, since the type tag never varies.
			return isEquals(text,ah.text);
		} else {
			return false;
		}
	}	
	
	@Override
	public boolean isEqualTo(Object standard) {
		if(standard instanceof Map){
			Map<?,?> m=(Map<?,?>)standard;
			// Only the map's text entry is read, and any other keys are ignored.
			return isEqualEachOther(text,m.get("text"));
		} else {
			return false;
		}
	}
}
