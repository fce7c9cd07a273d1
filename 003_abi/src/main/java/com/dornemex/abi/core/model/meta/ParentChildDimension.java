/*
 * Describes a parent-child dimension by its name, its alias, the names of its id, parent id,
 * display and sort fields, and an optional necessity, and round-trips them as attributes of one
 * XML node. toXml and fromXml use the same attribute names. fromXml reassigns every field, so
 * nothing from an earlier read survives. The necessity is stored as its enum constant name.
 */
package com.dornemex.abi.core.model.meta;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;

/**
 * 父子维度：一张表中由id、父id、显示和排序依据字段组成的层级维度，
 * 名称同时是这些字段的分组名。
 */
public class ParentChildDimension {
	private String name;
	private String alias;
	private String idFieldName;
	private String parentIdFieldName;
	private String displayFieldName;
	private String sortAccordingFieldName;
	private DimensionNecessity dimensionNecessity;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getIdFieldName() {
		return idFieldName;
	}

	public void setIdFieldName(String idFieldName) {
		this.idFieldName = idFieldName;
	}

	public String getParentIdFieldName() {
		return parentIdFieldName;
	}

	public void setParentIdFieldName(String parentIdFieldName) {
		this.parentIdFieldName = parentIdFieldName;
	}

	public String getDisplayFieldName() {
		return displayFieldName;
	}

	public void setDisplayFieldName(String displayFieldName) {
		this.displayFieldName = displayFieldName;
	}

	public String getSortAccordingFieldName() {
		return sortAccordingFieldName;
	}

	public void setSortAccordingFieldName(String sortAccordingFieldName) {
		this.sortAccordingFieldName = sortAccordingFieldName;
	}

	/**
	 * null when the dimension may be left out of an analysis.
	 */
	public DimensionNecessity getDimensionNecessity() {
		return dimensionNecessity;
	}

	public void setDimensionNecessity(DimensionNecessity dimensionNecessity) {
		this.dimensionNecessity = dimensionNecessity;
	}

	public void toXml(IXmlElement node) {
		XmlUtil.writeAttrWhenExist(node, "name", name);
		XmlUtil.writeAttrWhenExist(node, "alias", alias);
		XmlUtil.writeAttrWhenExist(node, "idField", idFieldName);
		XmlUtil.writeAttrWhenExist(node, "parentIdField", parentIdFieldName);
		XmlUtil.writeAttrWhenExist(node, "displayField", displayFieldName);
		XmlUtil.writeAttrWhenExist(node, "sortAccordingField", sortAccordingFieldName);
		XmlUtil.writeAttrWhenExist(node, "necessity",
				dimensionNecessity == null ? null : dimensionNecessity.name());
	}

	/**
	 * An unknown necessity text ends the read with PersistentModelParseException, and by then the
	 * fields read before it have already been overwritten.
	 */
	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		name = XmlUtil.readAttrWhenExist(node, "name");
		alias = XmlUtil.readAttrWhenExist(node, "alias");
		idFieldName = XmlUtil.readAttrWhenExist(node, "idField");
		parentIdFieldName = XmlUtil.readAttrWhenExist(node, "parentIdField");
		displayFieldName = XmlUtil.readAttrWhenExist(node, "displayField");
		sortAccordingFieldName = XmlUtil.readAttrWhenExist(node, "sortAccordingField");
		String necessity = XmlUtil.readAttrWhenExist(node, "necessity");
		try {
			// valueOf matches the constant name exactly, case included; a null attribute value
			// skips the lookup and leaves the necessity null.
			dimensionNecessity = necessity == null ? null : DimensionNecessity.valueOf(necessity);
		} catch (IllegalArgumentException ex) {
			// Wrapping means callers deal with the one checked parse exception instead of an
			// unchecked IllegalArgumentException.
			throw new PersistentModelParseException(ex);
		}
	}
}
