/*
 * Holds saved display state for a view: row, column, height and width integer arrays plus a list
 * of tree expand states, all persisted as attributes and children of one XML node. toXml writes
 * each array as a comma-separated attribute and each expand state as an Item under a
 * TreeExpandState child; fromXml reverses this with string2Array and the matching XmlUtil readers.
 * Arrays that are null or empty are never written, so after a round trip they come back as null
 * rather than empty.
 */
package com.dornemex.abi.core.model.analysis.longer.preferences;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * 展现状态
 * 
 */
public class ExhibitionStatus {
	/**
	 * Persisted under the "row" attribute; null when the attribute is absent or empty.
	 */
	private int[] row;
	
	private int[] column;	
	
	private int[] height;	

	private int[] width;	

	private List<TreeExpandState> treeExpandState;
	
	public int[] getPaintableRowHeight() {
		return height;
	}
	
	public int[] getPaintableColumnWidth() {
		return width;
	}

	public List<TreeExpandState> getTreeExpandStates() {
		return treeExpandState;
	}
	
	/**
	 * Empty arrays and lists are skipped so that fromXml, which maps a missing attribute to null,
	 * sees the same state as an unset field.
	 */
	public void toXml(IXmlElement node) {
		if(row != null && row.length>0)
			node.setAttribute("row", array2String(row));
		if(height != null && height.length>0)
			node.setAttribute("height", array2String(height));
		if(column != null && column.length>0)
			node.setAttribute("column", array2String(column));
		if(width != null && width.length>0)
			node.setAttribute("width", array2String(width));
		// The expanded and horizontal flags use the default-aware XmlUtil writers paired with the
		// readers of the same default in fromXml.
		if(treeExpandState != null && treeExpandState.size() > 0) {
			IXmlElement nodeTreeExpandState = XmlUtil.createNode("TreeExpandState");
			for(TreeExpandState state : treeExpandState) {
				IXmlElement nodeItem = XmlUtil.createNode("Item");
				XmlUtil.writeAttrDefaultTrue(nodeItem, "expanded", state.isExpanded());
				XmlUtil.writeAttrWhenExist(nodeItem, "keys", state.getEncodedKeys());
				XmlUtil.writeAttrDefaultFalse(nodeItem, "horizontal", state.isHorizontal());
				nodeTreeExpandState.addChild(nodeItem);
			}
			
			node.addChild(nodeTreeExpandState);
		}
	}
	
	public void fromXml(IXmlElement node)
			throws PersistentModelParseException {
		// A malformed number makes Integer.parseInt throw NumberFormatException, which escapes
		// here as an unchecked exception rather than a PersistentModelParseException.
		row = string2Array(node.getAttribute("row"));
		column = string2Array(node.getAttribute("column"));
		height = string2Array(node.getAttribute("height"));
		width = string2Array(node.getAttribute("width"));
		
		// When no TreeExpandState child exists, treeExpandState is not reset and keeps whatever
		// value it held before this call.
		IXmlElement nodeTreeExpandState = node.getChild("TreeExpandState");
		if(nodeTreeExpandState != null) {
			List<IXmlElement> itemNodes = XmlUtil.getChildren(nodeTreeExpandState, "Item");
			treeExpandState = new ArrayList<TreeExpandState>(itemNodes.size());
			for(IXmlElement nodeItem : itemNodes) {
				TreeExpandState state = new TreeExpandState();
				state.setExpanded(XmlUtil.readAttrDefaultTrue(nodeItem, "expanded"));
				state.setEncodedKeys(XmlUtil.readAttrWhenExist(nodeItem, "keys"));
				state.setHorizontal(XmlUtil.readAttrDefaultFalse(nodeItem, "horizontal"));
				treeExpandState.add(state);				
			}
		}
	}
	
	/**
	 * Joins values with commas and no spaces, e.g. {20, 35, 0} becomes "20,35,0".
	 */
	private String array2String(int[] array) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(Integer.toString(array[i]));
		}		
		return sb.toString();
	}
	
	/**
	 * Inverse of array2String: "20,35,0" gives {20, 35, 0}; String.split drops trailing empty
	 * items so "1,2," gives {1, 2}, while "1,,2" throws on the empty middle item.
	 */
	private int[] string2Array(String str) {
		if(str == null || "".equals(str))
			return null;
		
		String[] items = str.split(",");
		int[] array = new int[items.length];
		for(int i=0; i<items.length; i++) {
			array[i] = Integer.parseInt(items[i]) ;
		}
		return array;
	}
	
	/**
	 * Flags are nullable Booleans so an unset flag still reads as false through its getter.
	 */
	public static class TreeExpandState {
		private Boolean expanded;
		private String keys;
		private Boolean horizontal;
		
		public void setExpanded(boolean isExpanded) {
			expanded = isExpanded;
		}
		
		public boolean isExpanded() {
			return expanded == null ? false : expanded;
		}

		public void setEncodedKeys(String keys) {
			this.keys = keys;
		}
		
		public String getEncodedKeys() {
			return keys;
		}
		
		/**
		 * Splits on the literal separator "_|_", e.g. "a_|_b" gives {"a", "b"}; calling it before
		 * keys is set throws NullPointerException.
		 */
		public String[] getKeys() {
			String[] decodedKeys = keys.split("_\\|_");
			return decodedKeys;
		}
		
		public void setHorizontal(boolean isHorizontal) {
			horizontal = isHorizontal;
		}
		
		public boolean isHorizontal() {
			return horizontal == null ? false : horizontal;
		}
	}
}
