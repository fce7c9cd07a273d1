/*
 * Base for field collections persisted as a sequence of "Item" children. toXml asks the subclass
 * for one node per field index. fromXml resets the list and hands each Item child, with its
 * position, to the subclass, which must call fieldFromXml to insert the parsed field. fieldToXml
 * and fieldFromXml share the AnalyticalField conversion, and copyProperties gives another set
 * per-field copies.
 */
package com.dornemex.abi.core.model.analysis.longer;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;

import java.util.ArrayList;
import java.util.List;

/**
 * 交叉分析模型的字段集合基类：字段按序保存，每一项以“Item”节点持久化，项的内容由子类决定。
 */
public abstract class AbstractFieldSet {

	private List<AnalyticalField> fields = new ArrayList<AnalyticalField>();

	public final int getFieldCount() {
		return fields.size();
	}

	public final AnalyticalField getField(int idx) {
		return fields.get(idx);
	}

	public final List<AnalyticalField> getFields() {
		// Returns the live list, so changes made through it alter this set directly.
		return fields;
	}

	public final void setFields(List<AnalyticalField> fields) {
		this.fields = fields;
	}

	public void toXml(IXmlElement node) {
		for (int i = 0; i < getFieldCount(); i++) {
			node.addChild(itemToXml(i));
		}
	}

	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		// The fresh list is created before the null check, so reading a missing node yields an
		// empty set instead of keeping the old fields.
		fields = new ArrayList<AnalyticalField>();
		if (node == null) {
			return;
		}
		List<IXmlElement> items = XmlUtil.getChildren(node, "Item");
		for (int i = 0; i < items.size(); i++) {
			itemFromXml(items.get(i), i);
		}
	}

	/**
	 * 一项的持久化节点
	 */
	protected abstract IXmlElement itemToXml(int idx);

	/**
	 * 读取一项，字段须经fieldFromXml插入到idx位置
	 */
	protected abstract void itemFromXml(IXmlElement nodeItem, int idx) throws PersistentModelParseException;

	protected final IXmlElement fieldToXml(int idx) {
		IXmlElement nodeField = XmlUtil.createNode("Item");
		getField(idx).toXml(nodeField);
		return nodeField;
	}

	protected final void fieldFromXml(IXmlElement nodeField, int idx) throws PersistentModelParseException {
		AnalyticalField field = new AnalyticalField();
		field.fromXml(nodeField);
		// Items are read in ascending index, so item 0 lands at position 0, item 1 at position 1,
		// and so on, keeping XML order; an idx larger than the current size throws
		// IndexOutOfBoundsException.
		fields.add(idx, field);
	}

	/**
	 * 把各字段的副本放入另一个集合
	 */
	protected final void copyProperties(AbstractFieldSet inst) {
		// The target gets a new list of copied fields, so adding or removing fields in either set
		// does not affect the other.
		List<AnalyticalField> copied = new ArrayList<AnalyticalField>(fields.size());
		for (AnalyticalField field : fields) {
			copied.add(field.copy());
		}
		inst.fields = copied;
	}
}
