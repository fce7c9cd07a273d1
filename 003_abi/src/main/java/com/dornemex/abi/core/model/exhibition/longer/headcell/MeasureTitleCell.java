/*
 * Header cell naming a measure by its position and title, and comparable to a map whose value
 * entry holds that position.
 */
package com.dornemex.abi.core.model.exhibition.longer.headcell;

import com.dornemex.abi.monitor.heapsize.OccupyByte;

import java.util.Map;

public class MeasureTitleCell extends AbstractHeadCell {
	public final static int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT+OccupyByte.REFERENCE*2+OccupyByte.INT);

	private String type="measure";
	private int index;
	private String text;
	
	@Override
	public String getType() {
		return type;
	}	
	
	public void setMeasureIndex(int index) {
		this.index=index;
	}
	
	public int getMeasureIndex() {
		return index;
	}
	
	public void setMeasureTitle(String text) {
		this.text=text;
	}
	
	public String getMeasureTitle() {
		return text;
	}

	public int hashCode() {
		// Cells with the same index share a hash, and equals tells them apart by text.
		return index;
	}
	
	public boolean equals(Object obj){
		if(obj instanceof MeasureTitleCell){
			MeasureTitleCell ah=(MeasureTitleCell)obj;
			return index==ah.index
				&& isEquals(text,ah.text);
		} else {
			return false;
		}
	}	
	
	@Override
	public boolean isEqualTo(Object standard) {
		if(standard instanceof Map){
			Map<?,?> m=(Map<?,?>)standard;
			Object v=m.get("value");
			// The value entry is optional. When it is absent any index passes, so a map holding
			// only text Sales matches index 0 or 7 alike. When it is present, its string form must
			// parse as an int: "3" matches index 3, and "2.0" makes parseInt throw
			// NumberFormatException.
			if(v!=null){
				if(index != Integer.parseInt(v.toString())){
					return false;
				}
			}
			return isEqualEachOther(text,m.get("text"));
		} else {
			return false;
		}
	}
}
