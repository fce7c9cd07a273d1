/*
 * Carries a map library group's id, name, parent id and namespace as plain strings and turns
 * itself into a MapGroupPO for persistence. The namespace string becomes a NameSpace value only
 * during that conversion.
 */
package com.dornemex.abi.map.model;

import com.dornemex.abi.common.namespace.NameSpace;

public class MapGroupVO {

	private String mapGroupId;

	private String mapGroupName;

	private String parentId;

	private String nameSpace;

	public String getMapGroupId() {
		return mapGroupId;
	}

	public void setMapGroupId(String mapGroupId) {
		this.mapGroupId = mapGroupId;
	}

	public String getMapGroupName() {
		return mapGroupName;
	}

	public void setMapGroupName(String mapGroupName) {
		this.mapGroupName = mapGroupName;
	}

	/**
	 * parentId is not carried into the MapGroupPO; only id, name and the converted namespace are.
	 */
	public MapGroupPO toMapGroupPO() {
		MapGroupPO mapGroupPO = new MapGroupPO();
		mapGroupPO.setMapGroupId(mapGroupId);
		mapGroupPO.setMapGroupName(mapGroupName);
		mapGroupPO.setNameSpace(NameSpace.getNameSpace(nameSpace));
		return mapGroupPO;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}
}
