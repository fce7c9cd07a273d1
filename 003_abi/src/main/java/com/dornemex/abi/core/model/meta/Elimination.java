/*
 * Pairs a required id field with a list of associated field names and persists both as attributes
 * of an "Elimination" node, with the list joined by commas. fromXml wraps a missing idField in
 * PersistentModelParseException and always replaces the associated list with a fresh one.
 */
package com.dornemex.abi.core.model.meta;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Elimination {
	private String idField;
	private List<String> associatedFields;
	
	
	public String getIdField() {
		return idField;
	}

	public void setIdField(String idField) {
		this.idField = idField;
	}

	public List<String> getAssociatedFields() {
		return associatedFields;
	}

	public void setAssociatedFields(List<String> associatedFields) {
		this.associatedFields = associatedFields;
	}
	
	public static String getPersistentNodeName() {
		return "Elimination";
	}

	public IXmlElement toXml() {
		IXmlElement node = XmlUtil.createNode(getPersistentNodeName());
		XmlUtil.writeAttrNotNull(node, "idField", idField);
		
		// ["a","b"] becomes "a,b", while a null list passes null and writes no list value.
		String encodedValue = null;
		if (associatedFields != null) {
			StringBuilder sb = new StringBuilder();
			for (String associatedField : associatedFields) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(associatedField);
			}
			encodedValue = sb.toString();
		}
		XmlUtil.writeAttrWhenExist(node, "associatedFields", encodedValue);
		return node;
	}

	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		try {
			idField = XmlUtil.readAttrNotNull(node, "idField");
		} catch (XmlUtil.NullException e) {
			throw new PersistentModelParseException(e);
		}
		
		// Resets to a new modifiable list before reading, so an absent attribute gives an empty
		// list rather than null or leftover entries.
		this.associatedFields = new ArrayList<>();
		String associatedFields = XmlUtil.readAttrWhenExist(node, "associatedFields");
		if (associatedFields != null) {
			// split drops trailing empty pieces, so "a,b," gives [a, b].
			List<String> fields = Arrays.asList(associatedFields.split(","));
			for (String field : fields) {
				this.associatedFields.add(field);
			}
		}
	}

}
