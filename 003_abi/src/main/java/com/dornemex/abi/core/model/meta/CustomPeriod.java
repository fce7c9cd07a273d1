/*
 * Models a custom period as an ordered list of parts, where the first part may be marked as the
 * year. Period checks read only the part count and that first part's flag. toXml writes a "Temp"
 * node with one "Item" child per part, and fromXml reads it back by appending one Part per child.
 * Each part stores its enumeration in a single attribute joined by "_|_".
 */
package com.dornemex.abi.core.model.meta;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomPeriod {
	private List<Part> parts;
	
	public List<Part> getParts() {
		return parts;
	}

	public void addPart(Part part) {
		if (parts == null) {
			parts = new ArrayList<>();
		}
		parts.add(part);
	}

	public boolean isValid() {
		return parts !=null && parts.size() > 0;
	}
	
	/**
	 * True only for a single part that is a year. isWithYear needs the year part first, followed
	 * by at least one more part.
	 */
	public boolean isYear() {
		return isValid() && parts.size() == 1 && parts.get(0).isAsYear();
	}
	
	public boolean isWithYear() {
		return isValid() && parts.size() > 1 && parts.get(0).isAsYear();
	}

	/**
	 * Iterates parts directly, so parts must be non-null here, as after isValid. An empty list
	 * gives a node with no children.
	 */
	public IXmlElement toXml() {
		IXmlElement node = XmlUtil.createNode("Temp");
		for (Part part : parts) {
			node.addChild(part.toXml());
		}
		return node;
	}

	/**
	 * Appends to any existing parts rather than replacing them, so reading twice duplicates them.
	 * A node with no children leaves parts null.
	 */
	public void fromXml(IXmlElement node) {
		List<IXmlElement> children = node.getChildren();
		
		for (IXmlElement child : children) {
			Part part = new Part();
			part.fromXml(child);
			if (parts == null) {
				parts = new ArrayList<>();	
			}
			parts.add(part);
		}
	}
	
	
	public static class Part {
		private String description;
		private Boolean asYear;
		private List<String> value;
		
		/**
		 * Stores null instead of false, so only a true flag is ever held here. isAsYear reads null
		 * as false.
		 */
		public void setAsYear(boolean isAsYear) {
			asYear = isAsYear ? true : null;
		}
		
		public boolean isAsYear() {
			return asYear == null ? false : asYear;
		}
		
		
		public void setEnumeration(List<String> value) {
			this.value = value;
		}
		
		public List<String> getEnumeration() {
			return value;
		}
		
		public IXmlElement toXml() {
			IXmlElement node = XmlUtil.createNode("Item");
			XmlUtil.writeAttrWhenExist(node, "description", description);
			XmlUtil.writeAttrBoolWhenExist(node, "asYear", asYear);
			
			String encodedValue = null;
			if (value != null) {
				StringBuilder sb = new StringBuilder();
				// ["Q1","Q2"] becomes "Q1_|_Q2". An entry that itself contains "_|_" comes back as
				// two entries when read.
				for (int i = 0; i < value.size(); i ++) {
					if (i > 0) {
						sb.append("_|_");
					}
					sb.append(value.get(i));
				}
				encodedValue = sb.toString();
			}
			
			XmlUtil.writeAttrWhenExist(node, "value", encodedValue);
			return node;
		}

		public void fromXml(IXmlElement node) {
			description = XmlUtil.readAttrWhenExist(node, "description");
			asYear = XmlUtil.readAttrBoolWhenExist(node, "asYear");
			String encodedValue = XmlUtil.readAttrWhenExist(node, "value");
			if (encodedValue != null) {
				// The pipe is escaped because split takes a regex, and trailing empty pieces are
				// dropped, so "A_|_" gives ["A"]. Arrays.asList gives a fixed-size list, so adding
				// to it throws.
				String[] value = encodedValue.split("_\\|_");
				this.value = Arrays.asList(value);
			}
		}
		
	}
}
