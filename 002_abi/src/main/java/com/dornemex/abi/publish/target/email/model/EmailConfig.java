/*
 * Mutable bean for one email push configuration. It adds to the parent config who set it up and
 * who last changed it, where its publish source comes from, view and permission flags, a warning
 * rule's name and state, and display-ready formatted times. Most members are plain accessors.
 * toPublishPO is the one conversion: it turns the config, a publish id and a subject into a
 * PublishPO that uses the inherited id, tag id and space id.
 */
package com.dornemex.abi.publish.target.email.model;

import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.push.email.model.AbstractEmailConfig;
import com.dornemex.abi.util.DateUtils;

import java.util.Date;
import java.util.Map;

/**
 * 邮件推送配置
 */
public class EmailConfig extends AbstractEmailConfig {
	/**
	 * 配置人
	 */
	private String userId;

	/**
	 * 配置人
	 */
	private String userName;

	/**
	 * 方案来源类型
	 */
	private int schemaSourceType;

	/**
	 * 发布来源类型
	 */
	private PublishSourceEnum publishSourceType;

	/**
	 * 发布源路径名称
	 */
	private String publishSourceName;

	/**
	 * 所属用户或组名
	 */
	private String publishSourceGroupName;

	/**
	 * 是否匿名查看(true为匿名查看,false则具体查看)
	 */
	private boolean isAnonymousView;

	/**
	 * 是否有权限
	 */
	private boolean isHasPermission = true;

	/**
	 * 发布源名称是否不存在
	 */
	private boolean isSourceNameNotFound;

	/**
	 * 序列号
	 */
	private Long serialNum;
	/**
	 * 创建时间
	 */
	private Long createTime;

	/**
	 * 更新时间格式化
	 */
	private String updateFormatTime;

	/**
	 * 当前邮件配置总的推送记录数
	 */
	private String totalPushRecordSize;

	/**
	 * 无操作期值
	 */
	private Map<String, Integer> noOperValueMap;

	/**
	 * 预警规则名称
	 */
	private String warningRuleName;

	/**
	 * 预警规则 启用状态
	 */
	private boolean warningRuleStatus;

	/**
	 * 修改人id
	 */
	private String modifierId;

	/**
	 * 修改人名称
	 */
	private String modifierName;

	/**
	 * 方案修改人id
	 */
	private String schemaModifierId;

	/**
	 * 方案修改人名称
	 */
	private String schemaModifierName;

	/**
	 * Kept as ready-made text like updateFormatTime; nothing in this class formats or parses it.
	 */
	private String schemaUpdateFormatTime;

	/**
	 * Returns the stored map itself, so changes made through it affect this config.
	 */
	public Map<String, Integer> getNoOperValueMap() {
		return noOperValueMap;
	}

	public void setNoOperValueMap(Map<String, Integer> noOperValueMap) {
		this.noOperValueMap = noOperValueMap;
	}

	public String getTotalPushRecordSize() {
		return totalPushRecordSize;
	}

	public void setTotalPushRecordSize(String totalPushRecordSize) {
		this.totalPushRecordSize = totalPushRecordSize;
	}

	public String getPublishSourceGroupName() {
		return publishSourceGroupName;
	}

	public void setPublishSourceGroupName(String publishSourceGroupName) {
		this.publishSourceGroupName = publishSourceGroupName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getSchemaSourceType() {
		return schemaSourceType;
	}

	public void setSchemaSourceType(int schemaSourceType) {
		this.schemaSourceType = schemaSourceType;
	}

	public PublishSourceEnum getPublishSourceType() {
		return publishSourceType;
	}

	public void setPublishSourceType(PublishSourceEnum publishSourceType) {
		this.publishSourceType = publishSourceType;
	}

	public String getPublishSourceName() {
		return publishSourceName;
	}

	public void setPublishSourceName(String publishSourceName) {
		this.publishSourceName = publishSourceName;
	}

	public Long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Long createTime) {
		this.createTime = createTime;
	}

	/**
	 * Writes createFormatTime, a field declared in the parent class, since this class declares no
	 * such field.
	 */
	public void setCreateFormatTime(String createFormatTime) {
		this.createFormatTime = createFormatTime;
	}

	/**
	 * Update time is a Date kept by the parent class, while createTime here is a Long.
	 */
	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public boolean isAnonymousView() {
		return isAnonymousView;
	}

	public void setAnonymousView(boolean isAnonymousView) {
		this.isAnonymousView = isAnonymousView;
	}

	public Long getSerialNum() {
		return serialNum;
	}

	public void setSerialNum(Long serialNum) {
		this.serialNum = serialNum;
	}

	/**
	 * Defaults to true, so a config counts as permitted until setHasPermission(false) is called.
	 */
	public boolean isHasPermission() {
		return isHasPermission;
	}

	public void setHasPermission(boolean isHasPermission) {
		this.isHasPermission = isHasPermission;
	}

	public boolean isSourceNameNotFound() {
		return isSourceNameNotFound;
	}

	public void setSourceNameNotFound(boolean isSourceNameNotFound) {
		this.isSourceNameNotFound = isSourceNameNotFound;
	}

	public String getWarningRuleName() {
		return warningRuleName;
	}

	public void setWarningRuleName(String warningRuleName) {
		this.warningRuleName = warningRuleName;
	}

	public boolean getWarningRuleStatus() {
		return warningRuleStatus;
	}

	public void setWarningRuleStatus(boolean warningRuleStatus) {
		this.warningRuleStatus = warningRuleStatus;
	}

	/**
	 * Builds a new PublishPO for this config. Call it only after the parent's id, tag id and space
	 * id and this config's user id and source type are set, since each is copied as it stands,
	 * null included.
	 */
	public PublishPO toPublishPO(String publishId, String emailSubjectName) {
		PublishPO publishInfo = new PublishPO();
		publishInfo.setId(publishId);
		// The name is the subject plus a time suffix, so repeated publishes of the same subject
		// get distinct names whenever the formatted time differs.
		publishInfo.setName(getPublishName(emailSubjectName));
		// The path field holds this config's id, linking the publish record back to its config.
		publishInfo.setPath(getId());

		// Target type is fixed at 6 for every record built here, and analysis is switched off.
		publishInfo.setPublishTargetType(6);
		publishInfo.setPublishSourceType(getPublishSourceType());
		publishInfo.setCanAnalysis(false);
		publishInfo.setTagId(getTagId());

		publishInfo.setCreatorId(getUserId());
		// The configuring user becomes both creator and modifier of the new record.
		publishInfo.setModifierId(getUserId());

		// The schema id is the fixed string currentAnalysisState, not the id of a stored schema.
		publishInfo.setSchemaId("currentAnalysisState");

		// One Date instance feeds both timestamps, so create and update times are equal.
		Date date = new Date();
		publishInfo.setCreateTime(date);
		publishInfo.setUpdateTime(date);

		publishInfo.setSpaceId(getSpaceId());
		publishInfo.setCarryData(true);
		publishInfo.setTimingPush(true);

		// A tag id is recorded as the parent full path only when PublishUtil.isPublish accepts it;
		// otherwise that field stays as the new PublishPO left it.
		if (PublishUtil.isPublish(getTagId())) {
			publishInfo.setParentPublishIdFullPath(getTagId());
		}

		return publishInfo;
	}

	/**
	 * Joins the subject and the current time with a hyphen; the time is DateUtils output for
	 * pattern yyyyMMddHHmmsssss, taken fresh at each call.
	 */
	private String getPublishName(String emailSubjectName) {
		return emailSubjectName + "-" + DateUtils.getDate2Str("yyyyMMddHHmmsssss", new Date());
	}

	public String getModifierId() {
		return modifierId;
	}

	public void setModifierId(String modifierId) {
		this.modifierId = modifierId;
	}

	public String getModifierName() {
		return modifierName;
	}

	public void setModifierName(String modifierName) {
		this.modifierName = modifierName;
	}

	public String getSchemaModifierId() {
		return schemaModifierId;
	}

	public void setSchemaModifierId(String schemaModifierId) {
		this.schemaModifierId = schemaModifierId;
	}

	public String getSchemaModifierName() {
		return schemaModifierName;
	}

	public void setSchemaModifierName(String schemaModifierName) {
		this.schemaModifierName = schemaModifierName;
	}

	public String getSchemaUpdateFormatTime() {
		return schemaUpdateFormatTime;
	}

	public void setSchemaUpdateFormatTime(String schemaUpdateFormatTime) {
		this.schemaUpdateFormatTime = schemaUpdateFormatTime;
	}

	public String getUpdateFormatTime() {
		return updateFormatTime;
	}

	public void setUpdateFormatTime(String updateFormatTime) {
		this.updateFormatTime = updateFormatTime;
	}

}
