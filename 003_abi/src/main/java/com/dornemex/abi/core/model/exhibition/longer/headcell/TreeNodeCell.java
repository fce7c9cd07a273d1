/*
 * Header cell for a tree node, with an id, text, level and the asParent, expanded and last values.
 * The fields are boxed so that unset values stay null: the getters replace null with defaults,
 * while equals and isEqualTo compare the stored fields.
 */
package com.dornemex.abi.core.model.exhibition.longer.headcell;

import com.dornemex.abi.monitor.heapsize.OccupyByte;

import java.util.Map;

public class TreeNodeCell extends AbstractHeadCell {
	public final static int HEAPZISE_OVERHEAD = OccupyByte.align(OccupyByte.OBJECT+OccupyByte.REFERENCE*4);

	private String type="tree";	
	private String id;
	private String text;
	/**
	 * Boxed so that a field never set stays apart from 0 or false; the setters take primitives, so
	 * once set a field never goes back to null.
	 */
	private Integer level;
	private Boolean asParent;
	private Boolean expanded;
	private Integer last;
	
	@Override
	public String getType() {
		return type;
	}	
	
	public void setId(String id) {
		this.id=id;
	}
	
	public String getId() {
		return id;
	}
	
	public void setText(String text) {
		this.text=text;
	}
	
	public String getText() {
		return text;
	}
	
	public void setLevel(int level) {
		this.level=level;
	}
	
	public int getLevel() {
		return level==null?0:level;
	}	

	public void setAsParent(boolean isAsParent) {
		this.asParent=isAsParent;
	}
	
	public boolean isAsParent() {
		return asParent==null?false:asParent;
	}
	
	public void setExpanded(boolean isExpanded) {
		this.expanded=isExpanded;
	}

	public boolean isExpanded() {
		return expanded==null?false:expanded;
	}	
	
	public void setLastChildLevel(int lastChildLevel) {
		this.last=lastChildLevel;
	}
	
	public int getLastChildLevel() {
		// When unset this reads as -1, unlike level, which reads as 0.
		return last==null?-1:last;
	}	
	
	public int hashCode() {
		// Requires a non-null id: hashing a cell before setId throws NullPointerException.
		return id.hashCode();
	}
	
	public boolean equals(Object obj){
		if(obj instanceof TreeNodeCell){
			TreeNodeCell ah=(TreeNodeCell)obj;
			// Compares the stored fields, not the defaults the getters return, so an unset level
			// is compared as null rather than 0.
			return isEquals(id,ah.id)
				&& isEquals(level,ah.level)
				&& isEquals(text,ah.text)
				&& isEquals(last,ah.last)
				&& isEquals(asParent,ah.asParent);
		} else {
			return false;
		}
	}	
	
	@Override
	public boolean isEqualTo(Object standard) {
		if(standard instanceof Map){
			Map<?,?> m=(Map<?,?>)standard;
			// The map keys follow the field names, so the last-child level is read from the key
			// last; id is not checked here.
			return isEqualEachOther(level,m.get("level"))
					&& isEqualEachOther(text,m.get("text"))
					&& isEqualEachOther(last,m.get("last"))
					&& isEqualEachOther(asParent,m.get("asParent"))
					&& isEqualEachOther(expanded,m.get("expanded"));
		} else {
			return false;
		}
	}
}
