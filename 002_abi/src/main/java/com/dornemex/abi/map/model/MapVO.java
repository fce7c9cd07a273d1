/*
 * Moves one map's data between the view layer and persistence: identity, name, description, type,
 * group, namespace, version, thumbnail and group name, with creation and modification dates held
 * as formatted strings. toMapPO builds the persistent MapPO from the fields it needs, turning the
 * namespace string into a NameSpace value.
 */
package com.dornemex.abi.map.model;

import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.data.util.DateUtils;

import java.util.Date;

public class MapVO {

	private String mapId;

	private String name;

	private String mapCreateDate;

	private String mapModifyDate;

	private String mapDescription;

	private MapType mapType;

	private String mapGroupId;

	private String nameSpace;

	private String version;

	private String thumbnail;

	private String mapGroupName;

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	/**
	 * Exposed as mapName though the backing field is called name.
	 */
	public String getMapName() {
		return name;
	}

	public void setMapName(String mapName) {
		this.name = mapName;
	}

	public String getCreateDate() {
		return mapCreateDate;
	}

	/**
	 * Keeps only the day part of the Date, as four-digit year, month and day joined by hyphens;
	 * the time of day is dropped.
	 */
	public void setCreateDate(Date createDate) {
		this.mapCreateDate = DateUtils.DateToString(createDate, "yyyy-MM-dd");
	}
	
	/**
	 * This overload stores the string verbatim, without checking its format.
	 */
	public void setCreateDate(String createDate) {
		this.mapCreateDate = createDate;
	}

	public String getMapDescription() {
		return mapDescription;
	}

	public void setMapDescription(String mapDescription) {
		this.mapDescription = mapDescription;
	}

	public MapType getMapType() {
		return mapType;
	}

	public void setMapType(MapType mapType) {
		this.mapType = mapType;
	}

	public String getMapGroupId() {
		return mapGroupId;
	}

	public void setMapGroupId(String mapGroupId) {
		this.mapGroupId = mapGroupId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Dates, thumbnail and group name are left out of the MapPO.
	 */
	public MapPO toMapPO() {
		MapPO mapPO = new MapPO();
		mapPO.setMapDescription(this.mapDescription);
		mapPO.setMapId(this.mapId);
		mapPO.setMapName(this.name);
		mapPO.setMapType(this.mapType);
		mapPO.setMapGroupId(this.mapGroupId);
		mapPO.setNameSpace(NameSpace.getNameSpace(this.nameSpace));
		mapPO.setVersion(version);
		return mapPO;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getMapGroupName() {
		return mapGroupName;
	}

	public void setMapGroupName(String mapGroupName) {
		this.mapGroupName = mapGroupName;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}

	public String getMapModifyDate() {
		return mapModifyDate;
	}

	/**
	 * Only a Date setter exists, so the modify date is always held in the yyyy-MM-dd form that
	 * DateToString produces.
	 */
	public void setMapModifyDate(Date modifyDate) {
		this.mapModifyDate = DateUtils.DateToString(modifyDate, "yyyy-MM-dd");
	}

}
