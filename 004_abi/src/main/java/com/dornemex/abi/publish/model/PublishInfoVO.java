/*
 * Holds one publish entry as shown to users: its id, path and name, the owning user, a
 * preformatted create time, the target and source types, and the space it belongs to. The preset
 * and deleted flags and the operation-value map come with it. The @Override accessors for the user
 * and space fields are the IUserNameFill contract, so renaming or removing them breaks
 * compilation. There is no logic beyond plain get and set.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.util.IUserNameFill;

import java.util.HashMap;
import java.util.Map;

public class PublishInfoVO  implements IUserNameFill {
	private String 		publishId;
	
	private String 		publishPath;
	
	private String 		userId;
	
	private String 		userName;

	
	/**
	 * 创建时间的格式化时间
	 */
	private String		 	createFormatTime;
	
	/**
	 * Boxed Integer, unlike the int in PublishPO, so an unset target type reads as null rather
	 * than 0 and must be null-checked before unboxing.
	 */
	private Integer 			publishTargetType;
	

	private String			publishName;
	
	
	/**
	 * Kept as a plain String rather than PublishSourceEnum, so any text is accepted and nothing
	 * checks it against the enum names.
	 */
	private String 			publishSourceType;


	private String	schemaType;
	
	private String spaceType;
	
	private String spaceName;

	private String spaceId;

	/**
	 * 是否是系统预设
	 */
	protected boolean isPreset;
	/**是否已删除*/
	private boolean isDeleted;

	/**
	 * 权限
	 */
	@SuppressWarnings("serial")
	private Map<Integer,Integer> noOperValueMap=new HashMap<Integer, Integer>();
	
	/**
	 * Bean-style boolean accessors expose the property as "preset", and the pair at the end as
	 * "deleted", not with the "is" prefix the fields carry.
	 */
	public boolean isPreset() {
		return isPreset;
	}

	public void setPreset(boolean isPreset) {
		this.isPreset = isPreset;
	}

//==================setter getter================================
	public String getPublishId() {
		return publishId;
	}

	public void setPublishId(String publishId) {
		this.publishId = publishId;
	}

	public String getPublishPath() {
		return publishPath;
	}

	public void setPublishPath(String publishPath) {
		this.publishPath = publishPath;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public void setUserName(String userName) {
		this.userName = userName;
	}


	public String getCreateFormatTime() {
		return createFormatTime;
	}

	public void setCreateFormatTime(String createFormatTime) {
		this.createFormatTime = createFormatTime;
	}


	public String getPublishName() {
		return publishName;
	}

	public void setPublishName(String publishName) {
		this.publishName = publishName;
	}


	public String getPublishSourceType()
	{
		return publishSourceType;
	}

	public void setPublishSourceType(String publishSourceType)
	{
		this.publishSourceType = publishSourceType;
	}



	/**
	 * The map starts as an empty HashMap, so this getter returns non-null until the setter is
	 * given null. The setter stores the caller's map reference itself, so later changes by either
	 * side are shared.
	 */
	public Map<Integer, Integer> getNoOperValueMap() {
		return noOperValueMap;
	}

	public void setNoOperValueMap(Map<Integer, Integer> noOperValueMap) {
		this.noOperValueMap = noOperValueMap;
	}

	@Override
	public void setSpaceType(String spaceType) {
		this.spaceType = spaceType;
	}

	@Override
	public String getSpaceType() {
		return this.spaceType;
	}
	
	@Override
	public void setSpaceId(String spaceId) {
		this.spaceId = spaceId;
	}

	@Override
	public String getSpaceId() {
		return this.spaceId;
	}
	
	@Override
	public void setSpaceName(String spaceName) {
		this.spaceName = spaceName;
	}

	@Override
	public String getSpaceName() {
		return this.spaceName;
	}

	public Integer getPublishTargetType() {
		return publishTargetType;
	}

	public void setPublishTargetType(Integer publishTargetType) {
		this.publishTargetType = publishTargetType;
	}

	public String getSchemaType() {
		return schemaType;
	}

	public void setSchemaType(String schemaType) {
		this.schemaType = schemaType;
	}


	/**
	 * Defaults to false because the field is a primitive with no initializer.
	 */
	public boolean isDeleted() {
		return isDeleted;
	}

	public void setDeleted(boolean deleted) {
		isDeleted = deleted;
	}
}
