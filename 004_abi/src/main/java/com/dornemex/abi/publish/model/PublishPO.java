/*
 * Persistent form of a publish record: identity, target and source, path, analysis and carry-data
 * flags, owner, space and schema ids, timestamps, and the import, overwrite and timing options.
 * copyToExportModel and toPO move a fixed set of twelve fields to and from an
 * AbstractPublishModel, booleans as text and the source as its enum name. All other fields, such
 * as creatorId, the dates, pathText, ownerId, the maps and lists, and snapScheduleInfo, are not
 * carried either way.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.imexport.model.po.AbstractPublishModel;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class PublishPO {
	public static final String PUBLISH_TO_LAPP = "Lapp-";
	public static final String PUBLISH_TO_CURRENT_SCHEMA_ID = "currentAnalysisState";

	/**
	 * 推送标识
	 */
	protected String id;
	/**
	 * 推送类型
	 */
	protected int publishTargetType;
	/**
	 * 推送来源
	 */
	protected PublishSourceEnum publishSourceType;
	/**
	 * 推送名称
	 */
	protected String name;
	/**
	 * 推送归属路径
	 */
	protected String path;
	/**
	 * 推送归属路径名称
	 */
	protected String pathText;

	/**
	 * 是否支持数据分析
	 */
	protected boolean isCanAnalysis;
	/**
	 * 标签
	 */
	protected String tagId;
	/**
	 * 创建人ID
	 */
	protected String creatorId;
	
	/**
	 * Neither date is written by copyToExportModel nor restored by toPO, so they must be set
	 * separately after an import.
	 */
	protected Date createTime;
	
	protected Date updateTime;
	
	/**
	 * 数据分析id
	 */
	protected String schemaId;
	
	/**
	 * 是否携带数据
	 */
	protected boolean carryData;
	
	/**
	 * 是否是导入
	 */
	private boolean isImport=false;
	/**
	 * 是否覆盖
	 */
	private boolean isOverwrite;
	/**
	 * 是否添加旧权限
	 */
	private boolean isAddOldPermission;
	
	/**
	 * 是否是预设
	 */
	private boolean isPreset;
	/**
	 * 是否是定时推送
	 */
	private boolean isTimingPush;
	
	/**
	 * 推送失败的用户
	 */
	private List<String> failedUserIds;
	
	/**
	 * 定时带数据
	 */
	protected List<ValueTextPair> carryUsers;
	
	/**
	 * 权限
	 */
	@SuppressWarnings("serial")
	protected Map<String,Integer> noOperValueMap;
	
	protected String lastBiztag;
	
	protected String parentPublishIdFullPath;
	/**
	 * 推送来源ID
	 */
	protected  String publishSourceFId;
	/**
	 * 信息批量张贴该值存值{真实值表名,后缀}
	 */
	private Map<String,String> executingTagMap;
	
	private String spaceId;
	
	private String spaceCreatorId;
	
	private String modifierId;
	
	private String ownerId;
	
	/**
	 * Like the other schema fields it is outside the export mapping.
	 */
	protected Date schemaUpdateTime;
	
	protected String schemaModifierId;
	
	/**
	 * 定时张贴信息
	 */
	private String snapScheduleInfo;
	
	
	public String getPublishSourceFId() {
		return publishSourceFId;
	}

	public void setPublishSourceFId(String publishSourceFId) {
		this.publishSourceFId = publishSourceFId;
	}
	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getModifierId() {
		return modifierId;
	}

	public void setModifierId(String modifierId) {
		this.modifierId = modifierId;
	}

	public String getSpaceId() {
		return spaceId;
	}

	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	public String getSpaceCreatorId() {
		return spaceCreatorId;
	}

	public void setSpaceCreatorId(String spaceCreatorId) {
		this.spaceCreatorId = spaceCreatorId;
	}
	public String getSnapScheduleInfo() {
		return snapScheduleInfo;
	}

	public void setSnapScheduleInfo(String snapScheduleInfo) {
		this.snapScheduleInfo = snapScheduleInfo;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}


	/**
	 * A primitive int, so an unset value reads 0, which equals PublishToType.TYPE_APPMENU rather
	 * than meaning "none".
	 */
	public int getPublishTargetType() {
		return publishTargetType;
	}

	public void setPublishTargetType(int publishTargetType) {
		this.publishTargetType = publishTargetType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPathText() {
		return pathText;
	}

	public void setPathText(String pathText) {
		this.pathText = pathText;
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}



	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public boolean isCanAnalysis() {
		return isCanAnalysis;
	}

	public void setCanAnalysis(boolean isCanAnalysis) {
		this.isCanAnalysis = isCanAnalysis;
	}

	public String getSchemaId() {
		return schemaId;
	}

	public void setSchemaId(String schemaId) {
		this.schemaId = schemaId;
	}

	public PublishSourceEnum getPublishSourceType() {
		return publishSourceType;
	}

	public void setPublishSourceType(PublishSourceEnum publishSourceType) {
		this.publishSourceType = publishSourceType;
	}

	public boolean isCarryData() {
		return carryData;
	}

	public void setCarryData(boolean carryData) {
		this.carryData = carryData;
	}

	/**
	 * Writes the same twelve fields that toPO reads back, so adding a field to one method without
	 * the other breaks the round trip. The source is written with name(), so publishSourceType
	 * must be set first or this throws NullPointerException. For example, bill becomes "bill".
	 */
	public void copyToExportModel(AbstractPublishModel publishModel) {
		// String.valueOf turns the flags into exactly "true" or "false", the form
		// Boolean.parseBoolean in toPO accepts.
		publishModel.setAnasisy(String.valueOf(this.isCanAnalysis));
		publishModel.setCarryData(String.valueOf(this.carryData));
		publishModel.setName(this.name);
		publishModel.setPath(this.path);
		publishModel.setPublishId(this.id);
		publishModel.setSchemaId(this.schemaId);
		publishModel.setSource(this.publishSourceType.name());
		publishModel.setTagId(this.tagId);
		publishModel.setPublishTargetType(this.publishTargetType);
		
		publishModel.setSpaceId(this.spaceId);
		publishModel.setSpaceCreatorId(this.spaceCreatorId);
		publishModel.setModifierId(this.modifierId);
		
	}

	
	/**
	 * Overwrites only the twelve mapped fields. Everything else on this object keeps its previous
	 * value, so a reused instance can mix old and imported data.
	 */
	public void toPO(AbstractPublishModel publishModel) {
		// parseBoolean ignores case: "TRUE" gives true, while null, an empty string or "yes" give
		// false without error.
		this.isCanAnalysis = Boolean.parseBoolean(publishModel.getAnasisy());
		this.name = publishModel.getName();
		this.id = publishModel.getPublishId();
		this.path = publishModel.getPath();
		this.carryData = Boolean.parseBoolean(publishModel.getCarryData());
		// valueOf matches the constant name exactly: "bill" works, "Bill" throws
		// IllegalArgumentException, and a null source throws NullPointerException.
		this.publishSourceType = PublishSourceEnum.valueOf(publishModel.getSource());
		this.publishTargetType = publishModel.getPublishTargetType();
		this.tagId = publishModel.getTagId();
		this.schemaId = publishModel.getSchemaId();
		this.spaceId=publishModel.getSpaceId();
		this.spaceCreatorId = publishModel.getSpaceCreatorId();
		this.modifierId = publishModel.getModifierId();
	}
	

	public boolean isImport() {
		return isImport;
	}

	public void setImport(boolean isImport) {
		this.isImport = isImport;
	}

	public boolean isOverwrite() {
		return isOverwrite;
	}

	public void setOverwrite(boolean isOverwrite) {
		this.isOverwrite = isOverwrite;
	}

	public boolean isAddOldPermission() {
		return isAddOldPermission;
	}

	public void setAddOldPermission(boolean isAddOldPermission) {
		this.isAddOldPermission = isAddOldPermission;
	}

	public boolean isPreset() {
		return isPreset;
	}

	public void setPreset(boolean isPreset) {
		this.isPreset = isPreset;
	}

	public boolean isTimingPush() {
		return isTimingPush;
	}

	public void setTimingPush(boolean isTimingPush) {
		this.isTimingPush = isTimingPush;
	}

	public List<String> getFailedUserIds() {
		return failedUserIds;
	}

	public void setFailedUserIds(List<String> failedUserIds) {
		this.failedUserIds = failedUserIds;
	}

	public List<ValueTextPair> getCarryUsers() {
		return carryUsers;
	}

	public void setCarryUsers(List<ValueTextPair> carryUsers) {
		this.carryUsers = carryUsers;
	}

	/**
	 * Unlike PublishInfoVO, this map has no initializer and stays null until set, as do
	 * failedUserIds, carryUsers and executingTagMap.
	 */
	public Map<String, Integer> getNoOperValueMap() {
		return noOperValueMap;
	}

	public void setNoOperValueMap(Map<String, Integer> noOperValueMap) {
		this.noOperValueMap = noOperValueMap;
	}

	public String getLastBiztag() {
		return lastBiztag;
	}

	public void setLastBiztag(String lastBiztag) {
		this.lastBiztag = lastBiztag;
	}

	public String getParentPublishIdFullPath() {
		return parentPublishIdFullPath;
	}

	public void setParentPublishIdFullPath(String parentPublishIdFullPath) {
		this.parentPublishIdFullPath = parentPublishIdFullPath;
	}
	public Map<String, String> getExecutingTagMap() {
		return executingTagMap;
	}

	public void setExecutingTagMap(Map<String, String> executingTagMap) {
		this.executingTagMap = executingTagMap;
	}

	public Date getSchemaUpdateTime() {
		return schemaUpdateTime;
	}

	public void setSchemaUpdateTime(Date schemaUpdateTime) {
		this.schemaUpdateTime = schemaUpdateTime;
	}

	public String getSchemaModifierId() {
		return schemaModifierId;
	}

	public void setSchemaModifierId(String schemaModifierId) {
		this.schemaModifierId = schemaModifierId;
	}
}
