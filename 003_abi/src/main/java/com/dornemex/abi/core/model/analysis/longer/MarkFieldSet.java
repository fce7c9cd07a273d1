/*
 * Pairs each field of the set with a mark type string, one of the TYPE_ constants, held by list
 * position. Each item is written as an Item node holding a Field child and a MarkType child whose
 * name attribute carries the type. Writing also changes the model: any field whose type is not
 * color loses its continuous and discrete color settings. When reading, a MarkType without a name
 * becomes TYPE_UNSURE. copy duplicates the inherited properties and the type list.
 */
package com.dornemex.abi.core.model.analysis.longer;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

import java.util.ArrayList;
import java.util.List;

public class MarkFieldSet extends AbstractFieldSet {

	public static final String TYPE_UNSURE = ""; // special value
	public static final String TYPE_LABEL = "label";
	public static final String TYPE_COLOR = "color";
	public static final String TYPE_SIZE = "size";
	public static final String TYPE_ANGLE = "angle";
	public static final String TYPE_BLANK = "blank";

	/**
	 * Parallel to the fields: markTypes.get(idx) is the type of the field at idx.
	 */
	private List<String> markTypes = new ArrayList<>();

	public List<String> getMarkTypes() {
		return markTypes;
	}

	public void setMarkTypes(List<String> markTypes) {
		this.markTypes = markTypes;
	}

	public String getMarkType(int idx) {
		return markTypes.get(idx);
	}

	@Override
	protected IXmlElement itemToXml(int idx) {
		IXmlElement nodeMarkType = XmlUtil.createNode("MarkType");
		String markType = markTypes.get(idx);
		XmlUtil.writeAttrWhenExist(nodeMarkType, "name", markType);
		// This clears the colors on the field object itself, not just in the output, and it must
		// run before fieldToXml so the written Field has no colors.
		if (!TYPE_COLOR.equals(markType)) {
			getField(idx).setContinuousColor(null);
			getField(idx).setDiscreteColor(null);
		}

		IXmlElement nodeField = super.fieldToXml(idx);
		nodeField.setName("Field");

		IXmlElement nodeItem = XmlUtil.createNode("Item");
		nodeItem.addChild(nodeField);
		nodeItem.addChild(nodeMarkType);

		return nodeItem;
	}

	@Override
	protected void itemFromXml(IXmlElement nodeItem, int idx) throws PersistentModelParseException {
		IXmlElement nodeField, nodeMarkType;
		try {
			nodeField = XmlUtil.getChildNotNull(nodeItem, "Field");
			nodeMarkType = XmlUtil.getChildNotNull(nodeItem, "MarkType");
		} catch (XmlUtil.NullException e) {
			throw new PersistentModelParseException(e);
		}

		super.fieldFromXml(nodeField, idx);

		// A missing name attribute is stored as TYPE_UNSURE rather than null, so getMarkType
		// returns a string for every item read.
		String markType = XmlUtil.readAttrWhenExist(nodeMarkType, "name");
		if (markType == null) {
			// add(idx, ...) inserts and shifts later types, matching the field inserted at the
			// same idx.
			markTypes.add(idx, TYPE_UNSURE);
		} else {
			markTypes.add(idx, markType);
		}
	}

	/**
	 * 复制
	 */
	MarkFieldSet copy() {
		// Strings are immutable, so adding the same references is enough to give the copy its own
		// independent list.
		MarkFieldSet inst = new MarkFieldSet();
		this.copyProperties(inst);
		for (String markType : this.markTypes) {
			inst.markTypes.add(markType);
		}
		return inst;

	}
}
