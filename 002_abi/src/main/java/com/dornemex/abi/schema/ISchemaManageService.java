/*
 * Declares the schema-management operations as a behavior service. Every method takes its request
 * parameters as a string map and returns its response as a byte array. Result encoding and key
 * validation are left to implementations.
 */
package com.dornemex.abi.schema;

import com.dornemex.abi.behavior.IBehaviorService;

import java.util.Map;

/**
 * Declares 22 methods that all share the same signature. The first ten carry the schemaManage_
 * prefix; the publishing, sharing and hiding operations use plain names.
 */
public interface ISchemaManageService extends IBehaviorService {

	/**
	 * 根据tag获取当前方案列表以及当前方案表体
	 * 
	 * @param args
	 *            ：tag，表单编号。
	 */
	byte[] schemaManage_loadAttrs(Map<String, String> args);

	/**
	 * 根据tag获取当前方案列表以及方案表体(针对分录)
	 * 
	 * @param args
	 *            ：tag，表单编号。
	 */
	byte[] schemaManage_loadCustomContent(Map<String, String> args);

	/**
	 * 根据方案ID获取当前方案表体
	 */
	byte[] schemaManage_loadContent(Map<String, String> args);

	/**
	 * 保存默认方案
	 */
	byte[] schemaManage_setDefaultAttr(Map<String, String> args);

	/**
	 * 删除方案
	 */
	byte[] schemaManage_deleteSchema(Map<String, String> args);

	/**
	 * 更新包含表体的方案
	 */
	byte[] schemaManage_updateSchema(Map<String, String> args);

	/**
	 * 重命名方案
	 */
	byte[] schemaManage_renameSchema(Map<String, String> args);

	byte[] schemaManage_askDataLoadContent(Map<String, String> args);
	
	byte[] schemaManage_exportSql(Map<String, String> args);
	
	byte[] schemaManage_updateSeq(Map<String, String> args);

	/**
	 * 获取指定发布表单下所有方案集合
	 */
	byte[] loadAllPublishSchemaAttrByBizTag(Map<String, String> args);

	/**
	 * 校验方案是否可以发布和检查用户权限
	 */
	byte[] checkPublishInfoAndAuthority(Map<String, String> args);

	/**
	 * 获取默认方案id
	 */
	byte[] getDefaultSchemaFid(Map<String, String> args);

	/**
	 * 方案发布前判断操作(组织隔离/删除权限校验)
	 */
	byte[] judgePublishOper(Map<String, String> args);
	
	
	/**
	 * 判断方案所对应中间层表是否存在
	 */
	byte[] judgeSchemaIsDel(Map<String, String> args);
	
	/**
	 * 新增分享方案
	 */
	byte[] shareScheme(Map<String, String> args);
	
	/**
	 * 编辑方案分享
	 */
	byte[] updateShare(Map<String, String> args);
	
	
	/**
	 * 获取以及分享到组织节点名称集合
	 */
	byte[] loadSharePermInfos(Map<String, String> args);
	
	/**
	 * 取消分享
	 */
	byte[] cancelShare(Map<String, String> args);
	
	/**
	 * 隐藏其他人的方案
	 */
	byte[] hideScheme(Map<String, String> args);
	
	/**
	 * 取消隐藏
	 */
	byte[] cancelHide(Map<String, String> args);
	
	/**
	 * 获取隐藏其他人方案列表
	 */
	byte[] loadHiddenSchemes(Map<String, String> args);
	
}
