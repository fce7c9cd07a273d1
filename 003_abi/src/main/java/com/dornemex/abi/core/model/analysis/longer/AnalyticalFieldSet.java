/*
 * The plainest field set: each persisted Item node is exactly one field, so items map straight to
 * fieldToXml and fieldFromXml.
 */
package com.dornemex.abi.core.model.analysis.longer;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.core.exception.PersistentModelParseException;

/**
 * 行、列上的字段集合，每一项只有一个字段。
 */
public class AnalyticalFieldSet extends AbstractFieldSet {

	@Override
	protected IXmlElement itemToXml(int idx) {
		return fieldToXml(idx);
	}

	@Override
	protected void itemFromXml(IXmlElement nodeItem, int idx) throws PersistentModelParseException {
		// Passing idx through keeps document order, because the base class reads items in
		// ascending index.
		fieldFromXml(nodeItem, idx);
	}

	public AnalyticalFieldSet copy() {
		AnalyticalFieldSet inst = new AnalyticalFieldSet();
		copyProperties(inst);
		return inst;
	}
}
