/*
 * Pairs a field with the filter applied to it and an outside-allowed flag, stored as Field and
 * Filter children of one XML node. The Filter node's name attribute selects which filter class
 * fromXml builds, and that filter then parses its own node.
 */
package com.dornemex.abi.core.model.analysis.square;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.AnalyticalField;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousDateFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousFilter;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.common.filter.TopNFilter;

/** 筛选字段的配置对象 */
public class FilterItem {

	private AnalyticalField field;
	private AbstractAnalyticalFilter filter;
	
	/**
	 * Holds TRUE or null; setOutsideAllowed never stores FALSE, so isOutsideAllowed reads null as
	 * false.
	 */
	private Boolean outsideAllowed;

	public void setField(AnalyticalField field) {
		this.field = field;
	}

	public AnalyticalField getField() {
		return field;
	}

	public void setFilter(AbstractAnalyticalFilter filter) {
		this.filter = filter;
	}
	
	public AbstractAnalyticalFilter getFilter() {
		return this.filter;
	}
	
	public void setOutsideAllowed(boolean allowed) {
		this.outsideAllowed = allowed ? Boolean.TRUE : null;
	}

	public boolean isOutsideAllowed() {
		return this.outsideAllowed != null && this.outsideAllowed == true ? true : false;
	}

	public void toXml(IXmlElement node) {
		// Both field and filter must be set, since they are written without a null check.
		XmlUtil.writeAttrBoolWhenExist(node, "outsideAllowed", outsideAllowed);
		
		IXmlElement nodeField = XmlUtil.createNode("Field");
		field.toXml(nodeField);
		node.addChild(nodeField);

		IXmlElement nodeFilter = XmlUtil.createNode("Filter");
		filter.toXml(nodeFilter);			
		// The name is added to the filter's node after filter.toXml has written its own content
		// there.
		XmlUtil.writeAttrNotNull(nodeFilter, "name", filter.getName());
		node.addChild(nodeFilter);
	}

	public void fromXml(IXmlElement node) throws PersistentModelParseException {
		outsideAllowed = XmlUtil.readAttrBoolWhenExist(node, "outsideAllowed");
		
		IXmlElement nodeField;
		IXmlElement nodeFilter;
		String filterName;
		// A missing Field or Filter child or name attribute is wrapped into
		// PersistentModelParseException.
		try {
			nodeField = XmlUtil.getChildNotNull(node, "Field");
			nodeFilter = XmlUtil.getChildNotNull(node, "Filter");
			filterName = XmlUtil.readAttrNotNull(nodeFilter, "name");
		} catch (XmlUtil.NullException ex) {
			throw new PersistentModelParseException(ex);
		}
		field = new AnalyticalField();
		field.fromXml(nodeField);

		// Maps the stored name to a filter class, e.g. "topn" builds a TopNFilter; any other name
		// fails the parse.
		if ("discrete".equals(filterName))
			filter = new DiscreteFilter();
		else if ("continuous".equals(filterName))
			filter = new ContinuousFilter();
		else if ("continuousDate".equals(filterName))
			filter = new ContinuousDateFilter();
		else if ("topn".equals(filterName))
			filter = new TopNFilter();
		else
			throw new PersistentModelParseException("Unknown filter name");
		
		filter.fromXml(nodeFilter);
	}
	
	/**
	 * Field and filter are deep-copied; the Boolean flag is immutable, so sharing it is enough.
	 */
	public FilterItem copy() {
		FilterItem inst = new FilterItem();
		inst.field = this.field.copy();
		inst.filter = this.filter.copy();
		inst.outsideAllowed = this.outsideAllowed;
		
		return inst;
	}
}
