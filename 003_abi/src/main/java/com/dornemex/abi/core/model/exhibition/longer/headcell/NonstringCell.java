/*
 * Header cell pairing a NonstringValue with display text; equality, hashing and the map check all
 * use those two fields.
 */
package com.dornemex.abi.core.model.exhibition.longer.headcell;

import com.dornemex.abi.core.model.exhibition.common.NonstringValue;
import com.dornemex.abi.monitor.heapsize.OccupyByte;

import java.util.Map;

public class NonstringCell extends AbstractHeadCell {
	/**
	 * The nested value's own overhead is added after aligning this object's header and three
	 * references.
	 */
	public final static int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT+OccupyByte.REFERENCE*3)
			+NonstringValue.HEAPZISE_OVERHEAD;

	private String type="ns";	
	private NonstringValue value;
	private String text;
	
	@Override
	public String getType() {
		return type;
	}	
	
	public void setValue(NonstringValue value) {
		this.value=value;
	}
	
	public NonstringValue getValue() {
		return value;
	}
	
	public void setText(String text) {
		this.text=text;
	}
	
	public String getText() {
		return text;
	}

	public int hashCode() {
		int c=type.hashCode();
		// A null value or null text contributes 0, so hashing works before either field is set.
		c=c*31+(value==null?0:value.hashCode());
		c=c*31+(text==null?0:text.hashCode());
		return c;
	}
	
	public boolean equals(Object obj){
		if(obj instanceof NonstringCell){
			NonstringCell ah=(NonstringCell)obj;
			return isEquals(value,ah.value)
				&& isEquals(text,ah.text);
		} else {
			return false;
		}
	}	
	
	@Override
	public boolean isEqualTo(Object standard) {
		if(standard instanceof Map){
			Map<?,?> m=(Map<?,?>)standard;
			// The map's value entry is passed as is to isEqualEachOther, against the
			// NonstringValue object; how those two types compare depends on that inherited helper.
			return isEqualEachOther(value,m.get("value"))
					&& isEqualEachOther(text,m.get("text"));
		} else {
			return false;
		}
	}
}
