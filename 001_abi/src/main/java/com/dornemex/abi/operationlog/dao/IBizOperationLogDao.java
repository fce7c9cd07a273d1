package com.dornemex.abi.operationlog.dao;

import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.operationlog.dao.enums.BizOperationEnum;

import java.sql.SQLException;

/**
 * 操作日志
 */
public interface IBizOperationLogDao {

	/**
	 * 保存日志，根据用户ID、业务ID、业务类型进行幂等
	 *
	 * @param userId 用户ID
	 * @param bizId 业务ID
	 * @param bizContent 日志内容
	 * @param bizType 业务类型枚举
	 * @throws AbstractIntegratedException 异常
	 * @throws SQLException SQL异常
	 */
	void saveOrUpdateLog(String userId, String bizId, String bizContent, BizOperationEnum bizType) throws AbstractIntegratedException, SQLException;

	/**
	 * 查询业务内容
	 *
	 * @param userId 用户ID
	 * @param bizId 业务ID
	 * @param bizType 业务类型枚举
	 * @return 业务内容，查不到返回null
	 */
	String getBizContent(String userId, String bizId, BizOperationEnum bizType) throws AbstractIntegratedException, SQLException;
}
