/*
 * Map metadata for import, extending MapVO with the stored file names of the map's model, SVG,
 * config and background image, a group name, a user-group flag and a strategy. fromImportMapModel
 * takes the descriptive fields from a parsed ExportMapModel. toMapVO passes the core fields on as
 * a plain MapVO, and copy duplicates the import record.
 */
package com.dornemex.abi.map.imexport.model;

import com.dornemex.abi.map.model.MapVO;

/**
 * 
 * <pre>
 * Description: 导入的map信息
 * </pre>
 */

public class ImportMapModel extends MapVO {
	
	private String mapModelFileName;
	
	private String mapSvgFileName;
	
	private String mapConfigFileName;
	
	private String backgeroudImageFileName;
	
	/**
	 * The overridden getMapGroupName and setMapGroupName below read and write only this field.
	 */
	private String mapGroupName;
	
	private boolean mapGroupIsUser;		//导入时mapGroup是否是用户自定义的mapGroup
	
	private String strategy;
	
	public String getMapModel() {
		return mapModelFileName;
	}

	public void setMapModel(String mapModelFileName) {
		this.mapModelFileName = mapModelFileName;
	}

	public String getMapSvg() {
		return mapSvgFileName;
	}

	public void setMapSvg(String mapSvgFileName) {
		this.mapSvgFileName = mapSvgFileName;
	}

	public String getMapConfig() {
		return mapConfigFileName;
	}

	public void setMapConfig(String mapConfigFileName) {
		this.mapConfigFileName = mapConfigFileName;
	}

	public String getBackgeroudImage() {
		return backgeroudImageFileName;
	}

	public void setBackgeroudImage(String backgeroudImageFileName) {
		this.backgeroudImageFileName = backgeroudImageFileName;
	}
	
	@Override
	public String getMapGroupName() {
		return mapGroupName;
	}

	@Override
	public void setMapGroupName(String mapGroupName) {
		this.mapGroupName = mapGroupName;
	}

	/**
	 * Copies id, name, namespace, type, description, version, group id and group name; the group
	 * name lands in this class's own field through the overridden setter.
	 */
	public void fromImportMapModel(ExportMapModel exportMapModel) {
		setMapId(exportMapModel.getMapId());
		setMapName(exportMapModel.getMapName());
		setNameSpace(exportMapModel.getNameSpace());
		setMapType(exportMapModel.getMapType());
		setMapDescription(exportMapModel.getMapDescription());
		setVersion(exportMapModel.getVersion());
		setMapGroupId(exportMapModel.getMapGroupId());
		setMapGroupName(exportMapModel.getMapGroupName());
	}
	
	/**
	 * Only namespace, description, name, type and version carry over; no id or group is set on the
	 * result.
	 */
	public MapVO toMapVO() {
		MapVO mapVO = new MapVO();
		mapVO.setNameSpace(this.getNameSpace());
		mapVO.setMapDescription(this.getMapDescription());
		mapVO.setMapName(this.getMapName());
		mapVO.setMapType(this.getMapType());
		mapVO.setVersion(this.getVersion());
		return mapVO;
	}

	public String getStrategy() {
		return strategy;
	}

	public void setStrategy(String strategy) {
		this.strategy = strategy;
	}

	public boolean getMapGroupIsUser() {
		return mapGroupIsUser;
	}

	public void setMapGroupIsUser(boolean mapGroupIsUser) {
		this.mapGroupIsUser = mapGroupIsUser;
	}
	
	/**
	 * The same slash join as ExportMapModel.getMapPath, built here from this class's own group
	 * name field.
	 */
	public String getPath() {
	    return this.getMapGroupName() + "/" + this.getMapName();
	}
	
	/**
	 * The copy keeps the file names, thumbnail, group name and flag, name, description, type,
	 * namespace and version; id, group id and strategy are not set on it.
	 */
	public ImportMapModel copy() {
		ImportMapModel importMapModel = new ImportMapModel();
		importMapModel.setBackgeroudImage(this.backgeroudImageFileName);
		importMapModel.setMapConfig(this.mapConfigFileName);
		importMapModel.setMapSvg(this.mapSvgFileName);
		importMapModel.setThumbnail(this.getThumbnail());
		importMapModel.setMapModel(this.mapModelFileName);
		importMapModel.setMapGroupName(this.mapGroupName);
		importMapModel.setMapGroupIsUser(this.mapGroupIsUser);
		importMapModel.setMapName(this.getMapName());
		importMapModel.setMapDescription(this.getMapDescription());
		importMapModel.setMapType(this.getMapType());
		importMapModel.setNameSpace(this.getNameSpace());
		importMapModel.setVersion(this.getVersion());
		return importMapModel;
	}

}
