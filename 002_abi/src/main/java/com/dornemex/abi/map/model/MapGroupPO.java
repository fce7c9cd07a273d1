/*
 * Persistent record of a map group: its id, name, parent group, namespace, and the ids of its
 * creator and last updater. toMapGroupVO copies only the fields a view needs and leaves out
 * creator and updater.
 */
package com.dornemex.abi.map.model;

import com.dornemex.abi.common.namespace.NameSpace;

/**
 * 地图分组的存储对象（T_ABI_Map_Group）
 */
public class MapGroupPO {

	private String mapGroupId;

	private String mapGroupName;

	private String parentId;

	/**
	 * Held as a NameSpace object here; it is reduced to its code only when converted to the VO.
	 */
	private NameSpace nameSpace;

	private String creatorId;

	private String updaterId;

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

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public NameSpace getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(NameSpace nameSpace) {
		this.nameSpace = nameSpace;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getUpdaterId() {
		return updaterId;
	}

	public void setUpdaterId(String updaterId) {
		this.updaterId = updaterId;
	}

	/**
	 * 命名空间以编码（"0"/"1"）给出，与 MapGroupVO.toMapGroupPO 相反
	 */
	public MapGroupVO toMapGroupVO() {
		MapGroupVO mapGroupVO = new MapGroupVO();
		mapGroupVO.setMapGroupId(mapGroupId);
		mapGroupVO.setMapGroupName(mapGroupName);
		mapGroupVO.setParentId(parentId);
		// A missing namespace stays null instead of failing. Otherwise the VO receives the
		// namespace's code string rather than the object.
		mapGroupVO.setNameSpace(nameSpace == null ? null : nameSpace.getCode());
		return mapGroupVO;
	}
}
