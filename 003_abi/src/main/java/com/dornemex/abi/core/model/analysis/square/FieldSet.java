/*
 * Plain field set that stores each field as a Field child node and can deep-copy itself.
 * updateFields normalizes legacy sort settings before storing a list, whereas fromXml and copy
 * store their lists directly.
 */
package com.dornemex.abi.core.model.analysis.square;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

import java.util.ArrayList;
import java.util.List;

/**
 * 图形普通字段集
 * 
 * 
 */
public class FieldSet extends AbstractFieldSet {

	/**
	 * 更新字段
	 * 
	 * @param fields
	 */
	public void updateFields(List<AnalyticalField> fields) {
		// 历史「排序」迁入 sortConfig
		if (fields != null) {
			// Each non-null field is normalized in place before the list is stored; a null list is
			// stored as is.
			int n = fields.size();
			for (int i = 0; i < n; i++) {
				AnalyticalField field = fields.get(i);
				if (field != null) {
					field.normalizeLegacyDimensionSortToSortConfigAfterDeserialize();
				}
			}
		}
		super.setFields(fields);
	}
	
	@Override
	public void toXml(IXmlElement node) {
		for (int i = 0; i < getFieldCount(); ++i) {
			AnalyticalField field = getField(i);
			IXmlElement nodeField = XmlUtil.createNode("Field");
			field.toXml(nodeField);
			node.addChild(nodeField);
		}
	}

	@Override
	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		// A fresh list is always built, so a null node yields an empty set; fields are read in
		// document order.
		List<AnalyticalField> fields = new ArrayList<AnalyticalField>();
		if (node != null) {
			List<IXmlElement> children = XmlUtil.getChildren(node, "Field");
			for (IXmlElement nodeChild : children) {
				AnalyticalField field = new AnalyticalField();
				field.fromXml(nodeChild);
				fields.add(field);
			}
		}
		setFields(fields);
	}
	
	/**
	 * Each field is copied, so the new set shares no field objects with this one.
	 */
	public FieldSet copy() {
		List<AnalyticalField> fields = new ArrayList<AnalyticalField>(getFieldCount());
		for (int i = 0; i < getFieldCount(); ++i) {
			AnalyticalField field = getField(i);
			fields.add(field.copy());
		}
		
		FieldSet inst = new FieldSet();
		inst.setFields(fields);
		return inst;
	}
	
	/**
	 * Goes through updateFields, which has nothing to normalize for an empty list.
	 */
	public static FieldSet createEmptyInstance() {
		FieldSet emptySet = new FieldSet();
		emptySet.updateFields(new ArrayList<AnalyticalField>());
		return emptySet;
	}
}
