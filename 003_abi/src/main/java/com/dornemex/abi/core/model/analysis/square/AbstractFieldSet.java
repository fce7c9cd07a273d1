/*
 * Base for an ordered list of analytical fields with index access, leaving XML reading and writing
 * to subclasses. The list starts empty, and getFields and setFields hand over the list object
 * itself rather than a copy.
 */
package com.dornemex.abi.core.model.analysis.square;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

import java.util.ArrayList;
import java.util.List;

/**
 * 图形字段集合基类
 * 
 * 
 */
public abstract class AbstractFieldSet {

	private List<AnalyticalField> fields = new ArrayList<AnalyticalField>();

	public final int getFieldCount() {
		return fields.size();
	}
	
	/**
	 * An index outside 0 to getFieldCount() - 1 throws IndexOutOfBoundsException from List.get.
	 */
	public final AnalyticalField getField(int idx) {
		return fields.get(idx);
	}
	
	public final List<AnalyticalField> getFields() {
		return fields;
	}
	
	protected final void setFields(List<AnalyticalField> fields) {
		this.fields = fields;
	}

	/**
	 * 输出xml
	 * 
	 * @param node
	 */
	public abstract void toXml(IXmlElement node);

	/**
	 * 读取xml
	 * 
	 * @param node
	 * @throws PersistentModelParseException
	 */
	public abstract void fromXml(IXmlElement node) throws PersistentModelParseException;
}
