/*
 * Keeps one analytical filter per field of the set, held by list position alongside the fields
 * that AbstractFieldSet manages. Each item is written as an Item node with a Field child and a
 * Filter child. The Filter child's name attribute picks which concrete filter class is built when
 * reading. Reading inserts each filter at the item's index, so filter idx stays paired with field
 * idx. copy duplicates the inherited properties and then copies each filter through its own copy
 * method.
 */
package com.dornemex.abi.core.model.analysis.longer;

import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.core.exception.PersistentModelParseException;
import com.dornemex.abi.core.model.analysis.common.filter.AbstractAnalyticalFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousDateFilter;
import com.dornemex.abi.core.model.analysis.common.filter.ContinuousFilter;
import com.dornemex.abi.core.model.analysis.common.filter.DiscreteFilter;
import com.dornemex.abi.core.model.analysis.common.filter.TopNFilter;

import java.util.ArrayList;
import java.util.List;

public class FilterFieldSet extends AbstractFieldSet {

	/**
	 * Position matters: filters.get(idx) is the filter for the field at idx, and itemFromXml
	 * inserts at idx to keep that pairing.
	 */
	private List<AbstractAnalyticalFilter> filters = new ArrayList<>();

	public List<AbstractAnalyticalFilter> getFilters() {
		return filters;
	}

	public void setFilters(List<AbstractAnalyticalFilter> filters) {
		this.filters = filters;
	}

	public AbstractAnalyticalFilter getFilter(int idx) {
		return filters.get(idx);
	}

	/**
	 * Calls safety on each filter in list order; an empty list does nothing.
	 */
	public void safety() {
		for (int i = 0; i < filters.size(); i++) {
			AbstractAnalyticalFilter filter = filters.get(i);
			filter.safety();
		}
	}

	@Override
	protected IXmlElement itemToXml(int idx) {
		IXmlElement nodeField = super.fieldToXml(idx);
		// Renamed so that itemFromXml can find this node by the child name "Field".
		nodeField.setName("Field");

		AbstractAnalyticalFilter filter = filters.get(idx);
		IXmlElement nodeFilter = XmlUtil.createNode("Filter");
		// The name attribute is the only thing itemFromXml uses to choose the filter class, so it
		// must be written alongside the filter's own content.
		XmlUtil.writeAttrNotNull(nodeFilter, "name", filter.getName());
		filter.toXml(nodeFilter);

		IXmlElement nodeItem = XmlUtil.createNode("Item");
		nodeItem.addChild(nodeField);
		nodeItem.addChild(nodeFilter);

		return nodeItem;
	}

	@Override
	protected void itemFromXml(IXmlElement nodeItem, int idx) throws PersistentModelParseException {
		IXmlElement nodeField, nodeFilter;
		String filterName;
		try {
			nodeField = XmlUtil.getChildNotNull(nodeItem, "Field");
			nodeFilter = XmlUtil.getChildNotNull(nodeItem, "Filter");
			// A missing Field child, Filter child or name attribute is rethrown as a
			// PersistentModelParseException.
			filterName = XmlUtil.readAttrNotNull(nodeFilter, "name");
		} catch (XmlUtil.NullException e) {
			throw new PersistentModelParseException(e);
		}

		super.fieldFromXml(nodeField, idx);

		AbstractAnalyticalFilter filter;
		// Matching is exact and case-sensitive: "topn" builds a TopNFilter, but "TopN" or any
		// other name throws.
		if ("continuous".equals(filterName)) {
			filter = new ContinuousFilter();
		} else if ("continuousDate".equals(filterName)) {
			filter = new ContinuousDateFilter();
		} else if ("discrete".equals(filterName)) {
			filter = new DiscreteFilter();
		} else if ("topn".equals(filterName)) {
			filter = new TopNFilter();
		} else {
			throw new PersistentModelParseException("Unknown filter name");
		}

		filter.fromXml(nodeFilter);
		// List.add(idx, ...) shifts later entries right and throws IndexOutOfBoundsException when
		// idx is greater than the current size.
		filters.add(idx, filter);
	}

	public FilterFieldSet copy() {
		FilterFieldSet inst = new FilterFieldSet();
		this.copyProperties(inst);
		for (AbstractAnalyticalFilter filter : filters) {
			inst.filters.add(filter.copy());
		}

		return inst;
	}
}
