/*
 * Holds a list of entity filters, stored and returned as given and null until set.
 */
package com.dornemex.abi.preparedata.model;

import java.util.List;

public class OutsideFilter {
	private List<OutsideEntityFilter> entities;

	public List<OutsideEntityFilter> getEntities() {
		return entities;
	}

	public void setEntities(List<OutsideEntityFilter> entities) {
		this.entities = entities;
	}
}
