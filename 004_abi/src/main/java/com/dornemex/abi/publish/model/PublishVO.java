/*
 * Publish data for the client side, built on AbstarctPublishVO. It adds update time as epoch-style
 * Long, preformatted time strings, a schema type, user id and name for IUserNameFill, and schedule
 * info. toPO adds the schedule info to the base conversion.
 */
package com.dornemex.abi.publish.model;

import com.dornemex.abi.util.IUserNameFill;

public class PublishVO extends AbstarctPublishVO implements IUserNameFill {

	/**
	 * A Long here, while PublishPO keeps updateTime as a Date, so any conversion between them
	 * happens outside these classes.
	 */
	private Long updateTime;
	/**
	 * 创建时间的格式化时间
	 */
	private String		 	createFormatTime;
	private String			updateFormatTime;
	
	 /**快照真实值表名的后缀**/
	private String	schemaType;
	
	/**
	 * 用户id
	 */
	protected String userId;
	/**
	 *  用户名称
	 */
	protected String userName;
	
	/**
	 * 快照目录变更时间
	 */
	private String  schemaUpdateFormatTime;
	
	public Long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Long updateTime) {
		this.updateTime = updateTime;
	}

	public void setCreateFormatTime(String createFormatTime) {
		this.createFormatTime = createFormatTime;
	}

	public String getCreateFormatTime() {
		return createFormatTime;
	}

	public String getUpdateFormatTime() {
		return updateFormatTime;
	}

	public void setUpdateFormatTime(String updateFormatTime) {
		this.updateFormatTime = updateFormatTime;
	}

	public String getSchemaType() {
		return schemaType;
	}

	public void setSchemaType(String schemaType) {
		this.schemaType = schemaType;
	}

	@Override
	public void setUserName(String userName) {
		this.userName=userName;
		
	}

	@Override
	public String getUserName() {
		return this.userName;
	}

	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String getUserId() {
		return this.userId;
	}

	private String snapScheduleInfo;

	public String getSnapScheduleInfo() {
		return snapScheduleInfo;
	}

	public void setSnapScheduleInfo(String snapScheduleInfo) {
		this.snapScheduleInfo = snapScheduleInfo;
	}
	
	
	
	/**
	 * Sets snapScheduleInfo after super.toPO returns, so it overwrites any value the base
	 * conversion put there. Without this override the schedule would not reach the PO.
	 */
	@Override
	public PublishPO toPO(String userId) {
		PublishPO publishPO = super.toPO(userId);
		publishPO.setSnapScheduleInfo(this.snapScheduleInfo);
		return publishPO;
	}

	public String getSchemaUpdateFormatTime() {
		return schemaUpdateFormatTime;
	}

	public void setSchemaUpdateFormatTime(String schemaUpdateFormatTime) {
		this.schemaUpdateFormatTime = schemaUpdateFormatTime;
	}
	
	
}
