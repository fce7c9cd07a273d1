/*
 * Business types a message can belong to, each stored as a one-character code. The codes do not
 * follow declaration order, and together they use the digits 0-9 and the letters a-n once each.
 * isCollaborationSpaceBizType compares such codes as strings.
 */
package com.dornemex.abi.message.model;

public enum BizTypeEnum {

	SYSTEM_NEWS("0"),		// 系统消息
	HAND_OVER_NEWS("1"),	// 用户交接消息
	AUTHORIZED_NEWS("2"),	// “轻分析”授权消息
	QUARTZ_NEWS("3"),	// 定时推送邮件或提醒设置消息
	QUARTZ_SUCCESS("6"),	// 定时推送成功
	QUARTZ_WARNINGRULE_UNMATCHED("8"),		// 预警规则不满足
	
	QUARTZ_PUSH_PART_FAIL("h"), //部分推送失败
	QUARTZ_TERMINATION("n"), //预警终止
	
	THEME_SUCCESS("7"), //主题提交成功后，给管理员发消息 
	QING_RELEASE_NEWS("4"),	// 轻分析上传数据消息
	
	OPERATIONS_NEWS("a"),  //运营消息
	QUESTIONNAIRE_NEWS("b"), //调查问卷
	LAPP_SYNC_ROLE("5"),
	
	QDM_COOP_MEM("c"),
	QDM_UPDATE_MODELSET_STATUS("d"),
	QDM_DEPLOY_MODEL("e"),
	
	
	AUTH_PUBLIC_DB("9"), // 授权公共数据库
	
	QDM_ONCE_MATERIALIZED_SUCCESS("f"), //主题物化成功
	QDM_ONCE_MATERIALIZED_NEWS("g"), // 主题物化失败
	
	COLLABORATION_SPACE_IN("i"), //邀请用户入协作空间
	COLLABORATION_SPACE_OUT("j"), //用户退出协作空间
	COLLABORATION_SPACE_CHANGE_ROLE("k"), //变动协作空间用户角色
	
	QING_SHARE_EMBEDDED_SCHEME("l"),//下载轻分析看板时用到的通道号
	QDM_MATERIALIZED_TERMINATION("m"), //主题物化终止
	;
	

	private String bizType;
	
	public String getBizType() {
		return bizType;
	}


	BizTypeEnum(String bizType) {
		this.bizType = bizType;
	}

	/**
	 * True only for the collaboration-space codes "i", "j" and "k". Null or any other string gives
	 * false, because equals is called on each constant's code.
	 */
	public static boolean isCollaborationSpaceBizType(String bizType) {
		return COLLABORATION_SPACE_IN.getBizType().equals(bizType) ||
				COLLABORATION_SPACE_OUT.getBizType().equals(bizType) ||
				COLLABORATION_SPACE_CHANGE_ROLE.getBizType().equals(bizType);
	}
}
