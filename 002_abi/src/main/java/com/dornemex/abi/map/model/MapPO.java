/*
 * Persistent record of one map: its identity, name and description, the id of its group, its type
 * and namespace, a version string, and who created and last changed it, and when. It is a plain
 * bean with no conversion logic, and every field is null until set.
 */
package com.dornemex.abi.map.model;

import com.dornemex.abi.common.namespace.NameSpace;

import java.util.Date;

/**
 * 地图的存储对象（T_ABI_Map）
 */
public class MapPO {

	private String mapId;

	private String mapName;

	private String mapDescription;

	private String mapGroupId;

	private MapType mapType;

	private NameSpace nameSpace;

	/**
	 * Version is free text, so no format or ordering is enforced here.
	 */
	private String version;

	private String creatorId;

	private String updaterId;

	private Date mapCreateDate;

	private Date mapModifyDate;

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public String getMapName() {
		return mapName;
	}

	public void setMapName(String mapName) {
		this.mapName = mapName;
	}

	public String getMapDescription() {
		return mapDescription;
	}

	public void setMapDescription(String mapDescription) {
		this.mapDescription = mapDescription;
	}

	public String getMapGroupId() {
		return mapGroupId;
	}

	public void setMapGroupId(String mapGroupId) {
		this.mapGroupId = mapGroupId;
	}

	public MapType getMapType() {
		return mapType;
	}

	public void setMapType(MapType mapType) {
		this.mapType = mapType;
	}

	public NameSpace getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(NameSpace nameSpace) {
		this.nameSpace = nameSpace;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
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
	 * Both dates are stored and returned as the same Date objects rather than copies, so mutating
	 * one changes this record.
	 */
	public Date getMapCreateDate() {
		return mapCreateDate;
	}

	public void setMapCreateDate(Date mapCreateDate) {
		this.mapCreateDate = mapCreateDate;
	}

	public Date getMapModifyDate() {
		return mapModifyDate;
	}

	public void setMapModifyDate(Date mapModifyDate) {
		this.mapModifyDate = mapModifyDate;
	}
}
