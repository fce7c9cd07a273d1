/*
 * Header cell describing an axis: its kind, the side of the chart area it sits on, and a title.
 * equals and hashCode serve collections, while isEqualTo checks the cell against a map of expected
 * values keyed by field name.
 */
package com.dornemex.abi.core.model.exhibition.longer.headcell;

import com.dornemex.abi.monitor.heapsize.OccupyByte;

import java.util.Map;

public class AxisCell extends AbstractHeadCell {
	public final static int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT+OccupyByte.REFERENCE*3);
	
	/**
	 * 轴线在CHARTS区域的上方，一般跟随CHARTS块
	 */
	public final static String DIRECTION_TOP = "top";                                      
	/**
	 * 轴线在CHARTS区域的下方，一般跟随CHARTS块
	 */
	public final static String DIRECTION_BOTTOM = "bottom";
	/**
	 * 轴线在CHARTS区域的左侧，一般跟随CHARTS块
	 */
	public final static String DIRECTION_LEFT = "left";                                     
	/**
	 * 轴线在CHARTS区域的右侧，一般跟随CHARTS块
	 */
	public final static String DIRECTION_RIGHT = "right";

	/**
	 * Fixed tag that getType returns and hashCode starts from; no setter changes it.
	 */
	private String type="axis";	
	private String axis;
	private String dir;
	private String title;
	
	@Override
	public String getType() {
		return type;
	}	
	
	public void setAxisType(String axis) {
		this.axis=axis;
	}
	
	public String getAxisType() {
		return axis;
	}

	public void setAxisDirection(String dir) {
		this.dir=dir;
	}
	
	public String getAxisDirection() {
		return dir;
	}	
	
	public void setTitle(String title) {
		this.title=title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int hashCode() {
		int c=type.hashCode();
		// Each field is folded in with a 31 multiplier and null counts as 0, so with all three
		// fields null the result is "axis".hashCode() times 29791, wrapping on int overflow.
		c=c*31+(axis==null?0:axis.hashCode());
		c=c*31+(dir==null?0:dir.hashCode());
		c=c*31+(title==null?0:title.hashCode());
		return c;
	}
	
	public boolean equals(Object obj){
		if(obj instanceof AxisCell){
			AxisCell ah=(AxisCell)obj;
			// type is left out because every AxisCell holds the same value.
			return isEquals(axis, ah.axis)
				&& isEquals(dir,ah.dir)
				&& isEquals(title,ah.title);
		} else {
			return false;
		}
	}
	
	@Override
	public boolean isEqualTo(Object standard) {
		// The map keys are the field names axis, dir and title, not the getter names; a standard
		// that is not a map never matches.
		if(standard instanceof Map){
			Map<?,?> m=(Map<?,?>)standard;
			return isEqualEachOther(axis,m.get("axis"))
					&& isEqualEachOther(dir,m.get("dir"))
					&& isEqualEachOther(title,m.get("title"));
		} else {
			return false;
		}
	}
}
