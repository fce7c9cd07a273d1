/*
 * Holds, for one map, the names of its image, model, SVG, configuration and thumbnail files with
 * creation and modification dates; every accessor reads or writes its field directly, without
 * checks.
 */
package com.dornemex.abi.map.model;

import java.util.Date;

public class MapModelContent {

	/**
	 * Id of this content record itself, distinct from mapId.
	 */
	private String fId;

	private String mapId;

	private String imageFileName;

	private String mapModelFileName;

	private String mapSvgFileName;

	private String mapConfigFileName;

	private String mapThumbnailFileName;

	private Date createDate;

	private Date modifyDate;

	/**
	 * The lowercase f in getfId/setfId makes JavaBeans introspection report the property as fId,
	 * matching the field name.
	 */
	public String getfId() {
		return fId;
	}

	public void setfId(String fId) {
		this.fId = fId;
	}

	public String getMapId() {
		return mapId;
	}

	public void setMapId(String mapId) {
		this.mapId = mapId;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	/**
	 * The parameter name differs from the field, but the value is stored in imageFileName.
	 */
	public void setImageFileName(String mapImageFileName) {
		this.imageFileName = mapImageFileName;
	}

	public String getMapModelFileName() {
		return mapModelFileName;
	}

	public void setMapModelFileName(String mapModelFileName) {
		this.mapModelFileName = mapModelFileName;
	}

	public String getMapSvgFileName() {
		return mapSvgFileName;
	}

	public void setMapSvgFileName(String mapSvgFileName) {
		this.mapSvgFileName = mapSvgFileName;
	}

	public String getMapConfigFileName() {
		return mapConfigFileName;
	}

	public void setMapConfigFileName(String mapConfigFileName) {
		this.mapConfigFileName = mapConfigFileName;
	}

	public String getMapThumbnailFileName() {
		return mapThumbnailFileName;
	}

	public void setMapThumbnailFileName(String mapThumbnailFileName) {
		this.mapThumbnailFileName = mapThumbnailFileName;
	}

	public Date getCreateDate() {
		return createDate;
	}

	/**
	 * The Date reference is stored as given, so later changes to the caller's Date object show up
	 * through this object too.
	 */
	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getModifyDate() {
		return modifyDate;
	}

	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}
}
