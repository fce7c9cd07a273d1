package com.dornemex.abi.resource.operator;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.resource.model.ResourcePO;

import java.sql.SQLException;
import java.util.Map;

/**
 * 不同类型资源的内容操作接口
 * <p>
 * 每种资源类型实现此接口来处理自己的内容复制和删除逻辑。
 * 本接口只聚焦于各类型特有的 content 操作。
 * </p>
 */
public interface ResourceContentOperator {

	/**
	 * 复制资源内容到新资源
	 *
	 * @param sourceResource 源资源
	 * @param newResource    目标资源（已创建，但内容尚未复制）
	 * @param userContext    用户上下文
	 * @param dbExecutor     数据库执行器
	 * @param tx             事务管理器
	 */
	void copyContent(ResourcePO sourceResource,
					 ResourcePO newResource,
					 UserContext userContext,
					 IDBExecutor dbExecutor,
					 ITransactionManagement tx)
			throws AbstractIntegratedException, SQLException;

	/**
	 * 复制资源内容到新资源，并根据ID映射表替换内部引用
	 *
	 * @param sourceResource 源资源
	 * @param newResource    目标资源（已创建，但内容尚未复制）
	 * @param userContext    用户上下文
	 * @param dbExecutor     数据库执行器
	 * @param tx             事务管理器
	 * @param resourceIdMapping 旧资源ID -> 新资源ID的映射
	 */
	default void copyContentWithRemapping(ResourcePO sourceResource,
										  ResourcePO newResource,
										  UserContext userContext,
										  IDBExecutor dbExecutor,
										  ITransactionManagement tx,
										  java.util.Map<String, String> resourceIdMapping)
			throws AbstractIntegratedException, SQLException {
		// 默认实现：直接调用copyContent，不做引用重映射
		copyContent(sourceResource, newResource, userContext, dbExecutor, tx);
	}

	/**
	 * 资源重命名后的内容级联更新
	 *
	 * 默认空实现，有需要的实现类重写
	 *
	 * @param resourceId 重命名的资源id
	 * @param newName    新名称
	 * @param dbExecutor 数据库执行器
	 * @param tx         事务管理器
	 */
	default void rename(String resourceId, String newName,
						IDBExecutor dbExecutor, ITransactionManagement tx)
			throws AbstractIntegratedException, SQLException {
		// default empty
	}

	/**
	 * 删除资源内容
	 *
	 * @param resource    资源
	 * @param userContext 用户上下文
	 * @param dbExecutor  数据库执行器
	 * @param tx          事务管理器
	 */
	void deleteContent(ResourcePO resource,
					   UserContext userContext,
					   IDBExecutor dbExecutor,
					   ITransactionManagement tx)
			throws AbstractIntegratedException, SQLException;
}
