/*
 * Pairs an entity name with a list of filter items supplied from outside. The list is stored as
 * given, not copied, and both fields are null until set.
 */
package com.dornemex.abi.preparedata.model;

import java.util.List;

import com.dornemex.abi.data.model.designtime.FilterItem;

/**
 * The filters an outside caller appends to the box entity of the same name.
 */
public class OutsideEntityFilter {
	private String name;
	private List<FilterItem> filters;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<FilterItem> getFilters() {
		return filters;
	}

	public void setFilters(List<FilterItem> filters) {
		this.filters = filters;
	}
}
