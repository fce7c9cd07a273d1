package com.dornemex.abi.table.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.table.dao.IPermissionDao;
import com.dornemex.abi.table.dao.impl.PermissionDaoImpl;
import com.dornemex.abi.table.model.ExprNode;
import com.dornemex.abi.table.model.PermissionConfigDTO;
import com.dornemex.abi.table.model.PermissionExprNodeEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * 权限配置领域服务类
 * <p>
 * 负责权限配置的树构建、序列化/反序列化（树与扁平表之间的转换）及 CRUD 业务逻辑。
 * </p>
 * <p>
 * 树构建采用递归 DFS 算法，自顶向下将父节点的 fid 赋予子节点的 parentId。
 * </p>
 * <p>
 * 序列化时对业务数据进行校验：
 * <ul>
 *   <li>nodeType 仅允许 GROUP / LEAF</li>
 *   <li>LEAF 节点 fieldId / operator / valueMode / value 四维必填且非空</li>
 *   <li>GROUP 节点 logicType 必填（仅 0/1）</li>
 * </ul>
 */
public class PermissionDomain {
	
	private static final Logger LOG = Logger.getLogger(PermissionDomain.class.getName());
	
	/** LEAF 节点允许的操作符白名单 */
	private static final Set<String> ALLOWED_OPERATORS = new HashSet<>(Arrays.asList(
		"EQ", "NEQ", "IN", "NOT_IN", "GT", "LT", "GTE", "LTE", "LIKE", "BETWEEN", "MATCH"
	));
	
	/** LEAF 节点允许的值模式白名单 */
	private static final Set<String> ALLOWED_VALUE_MODES = new HashSet<>(Arrays.asList(
		"CONST", "SYSTEM_VAR", "MACRO_VAR"
	));

	/** 数据库执行器 */
	private final IDBExecutor dbExecutor;

	/** 事务管理 */
	private final ITransactionManagement tx;

	/** 用户上下文 */
	private final UserContext userContext;
	
	/**
	 * 构造方法
	 *
	 * @param dbExecutor 数据库执行器
	 * @param tx         事务管理
	 * @param userContext 用户上下文
	 */
	public PermissionDomain(IDBExecutor dbExecutor,ITransactionManagement tx ,UserContext userContext) {
		this.dbExecutor = dbExecutor;
		this.tx = tx;
		this.userContext=userContext;
	}

	/**
	 * 获取权限配置 Dao 实例
	 *
	 * @return IPermissionDao 实例
	 */
	private IPermissionDao getPermissionDao() {
		return new PermissionDaoImpl(this.dbExecutor);
	}

	// ==================== 树构建与反序列化 ====================

	/**
	 * 根据 tableId 从数据库查询权限配置树
	 * <p>
	 * 反序列化流程：
	 * <ol>
	 *   <li>从数据库按 tableId 查出全部扁平行</li>
	 *   <li>递归 DFS 自顶向下构建树：父节点的 fid 赋予子节点的 parentId</li>
	 * </ol>
	 * </p>
	 *
	 * @param tableId 表体ID，不能为空
	 * @return 包含树形结构的 PermissionConfigDTO；无配置时 rootNode 为 null
	 * @throws AbstractIntegratedException 参数校验失败或数据异常
	 * @throws SQLException 数据库操作异常
	 */
	public PermissionConfigDTO getPermissionConfig(String tableId)
			throws AbstractIntegratedException, SQLException {
		// The empty check runs before any query, so a blank id never reaches the DAO.
		if (tableId == null || tableId.isEmpty()) {
			throw new IntegratedRuntimeException("参数 tableId 不能为空");
		}

		List<PermissionExprNodeEntity> entityList =
			getPermissionDao().selectByTableId(tableId);

		PermissionConfigDTO dto = new PermissionConfigDTO();
		dto.setTableId(tableId);

		// No rows is a normal result: the DTO keeps the tableId with a null rootNode.
		if (entityList == null || entityList.isEmpty()) {
			dto.setRootNode(null);
			return dto;
		}

		// ---- 索引：parentId -> 子实体列表 ----
		Map<String, List<PermissionExprNodeEntity>> childrenMap = new HashMap<>();
		PermissionExprNodeEntity rootEntity = null;
		int rootCount = 0;

		for (PermissionExprNodeEntity entity : entityList) {
			String parentId = entity.getParentId();
			if (parentId == null || parentId.isEmpty()) {
				// If several rows have no parent, this keeps the last one, but the rootCount check
				// below rejects that case.
				rootEntity = entity;
				rootCount++;
			} else {
				List<PermissionExprNodeEntity> children = childrenMap.get(parentId);
				if (children == null) {
					children = new ArrayList<>();
					childrenMap.put(parentId, children);
				}
				children.add(entity);
			}
		}

		// Rows exist, but every one has a parentId. This is reported as "no configuration" with a
		// null root, not as an error.
		if (rootEntity == null) {
			dto.setRootNode(null);
			return dto;
		}

		if (rootCount > 1) {
			throw new IntegratedRuntimeException(
				"权限配置数据异常：检测到 " + rootCount + " 个根节点，预期仅有 1 个");
		}

		// ---- 递归构建树 ----
		Set<String> ancestors = new HashSet<>();
		// Only rows reachable from the root are attached. A row whose parentId matches no fid is
		// silently left out here.
		ExprNode rootNode = buildTree(rootEntity, childrenMap, ancestors);

		// ---- 校验：所有扁平行均已挂载到树中（无孤儿节点） ----
		int treeNodeCount = countTreeNodes(rootNode);
		// Catches the rows that buildTree could not reach. For example, 5 rows where one points at
		// a missing parent give a tree of 4 and a count of 1 in the message.
		if (treeNodeCount != entityList.size()) {
			throw new IntegratedRuntimeException(
				"权限配置数据异常：存在 " +
				(entityList.size() - treeNodeCount) + " 个孤立节点未挂载到表达式树中");
		}

		dto.setRootNode(rootNode);
		return dto;
	}

	/**
	 * 递归构建 ExprNode 树
	 *
	 * @param entity     当前扁平实体
	 * @param childrenMap parentId -> 子实体列表 映射
	 * @param ancestors  当前递归链上的所有祖先节点ID（用于循环检测）
	 * @return 构建完成后的 ExprNode 对象
	 */
	private ExprNode buildTree(PermissionExprNodeEntity entity,
			Map<String, List<PermissionExprNodeEntity>> childrenMap,
			Set<String> ancestors) throws IntegratedRuntimeException {

		String fid = entity.getFid();

		// ---- 防环检测 ----
		if (!ancestors.add(fid)) {
			throw new IntegratedRuntimeException(
				"权限配置数据异常：检测到循环引用，节点ID=" + fid);
		}

		ExprNode node = entityToNode(entity);

		// ---- 递归子节点 ----
		List<PermissionExprNodeEntity> childEntities = childrenMap.get(fid);
		if (childEntities != null && !childEntities.isEmpty()) {
			List<ExprNode> childNodes = new ArrayList<>(childEntities.size());
			for (PermissionExprNodeEntity childEntity : childEntities) {
				childNodes.add(buildTree(childEntity, childrenMap, ancestors));
			}
			node.setChildren(childNodes);
		}

		ancestors.remove(fid); // 回溯：允许同层兄弟节点复用相同 ID
		return node;
	}

	/**
	 * 将扁平实体转换为 ExprNode
	 * <p>注意：parentId 不写入 ExprNode（树结构本身已包含父子关系）</p>
	 */
	private ExprNode entityToNode(PermissionExprNodeEntity entity) {
		ExprNode node = new ExprNode();
		node.setNodeId(entity.getFid());
		node.setNodeType(entity.getNodeType());
		node.setLogicType(entity.getLogicType());
		node.setFieldId(entity.getFieldId());
		node.setOperator(entity.getOperator());
		node.setValueMode(entity.getValueMode());
		node.setValue(entity.getValue());
		return node;
	}

	/**
	 * 递归统计树中所有节点数量（含根节点）
	 */
	private int countTreeNodes(ExprNode node) {
		// Counts the node itself, so a leaf returns 1 and a root with two leaf children returns 3.
		int count = 1;
		if (node.getChildren() != null) {
			for (ExprNode child : node.getChildren()) {
				count += countTreeNodes(child);
			}
		}
		return count;
	}

	// ==================== CRUD ====================

	/**
	 * 保存权限配置（先按 tableId 批量删除旧数据，再批量插入新树的所有扁平行）
	 * <p>
	 * 序列化前先校验前端传入的树结构必填字段：
	 * <ul>
	 *   <li>GROUP 节点：logicType 必填且合法（0/1）</li>
	 *   <li>LEAF 节点：fieldId / operator / valueMode / value 四维必填且非空</li>
	 * </ul>
	 * 序列化时使用 DFS 递归将整棵树拍平为扁平行序列，存入单表。
	 * 先 deleteByTableId 清空旧数据，再 insertBatch 批量写入新数据。
	 * </p>
	 *
	 * @param config 权限配置 DTO，内含 tableId + rootNode 树结构
	 * @throws AbstractIntegratedException 参数校验失败或数据异常
	 * @throws SQLException 数据库操作异常
	 */
	public void savePermissionConfig(PermissionConfigDTO config) throws AbstractIntegratedException, SQLException {
		if (config == null) {
			throw new IntegratedRuntimeException("参数 config 不能为空");
		}

		String tableId = config.getTableId();
		if (tableId == null || tableId.isEmpty()) {
			throw new IntegratedRuntimeException("参数 tableId 不能为空");
		}

		try{
			// The delete and the insert share one transaction. Any failure marks it for rollback,
			// so the old rows survive a rejected save.
			tx.beginRequired();
			// Step 1: 先删除该表体下的全部旧扁平行
			getPermissionDao().deleteByTableId(tableId);

			// Step 2: 树 → 扁平行列表（DFS 拍平）
			if (config.getRootNode() != null) {
				// Preorder traversal puts every parent ahead of its children in this list, and
				// that order is kept into insertBatch.
				List<PermissionExprNodeEntity> entityList = new ArrayList<>();
				Set<String> ancestors = new HashSet<>();
				// Nodes without ids get __temp_ ids here, so every entity has a non-empty fid
				// before the checks below.
				flattenTree(config.getRootNode(), tableId, null, entityList, ancestors);

				// Step 2b: 校验 fid 全局唯一性（前端可能重复传 id）
				validateNodeIdUniqueness(entityList);

				// Step 2c: 校验前端节点业务数据完整性
				validateNodes(entityList);

				// Step 2d: 重新分配节点ID（避免前端传入ID冲突）
				reallocateNodeIds(entityList);

				// Step 3: 批量插入
				getPermissionDao().insertBatch(entityList);
			}
			// 如果 rootNode 为 null（即清空权限），则无新数据可插入，只执行 Step 1 的删除
		}catch (AbstractIntegratedException e){
			tx.markRollback();
			// Each catch rethrows the original exception unchanged. end() always runs in finally.
			throw e;
		}catch (SQLException e){
			tx.markRollback();
			throw e;
		}catch (RuntimeException e){
			tx.markRollback();
			throw e;
		}finally{
			tx.end();
		}
	}

	/**
	 * 重新分配权限配置树中所有节点的ID（新 ID 由 Dao 批量分配）
	 * <p>
	 * 1、防止前端传入的节点ID与现有ID冲突（避免主键冲突）<br>
	 * 2、维护父子引用一致性（通过parentId映射更新子节点引用）
	 * </p>
	 *
	 * @param entityList 待重新分配的扁平实体列表（原地修改）
	 * @throws SQLException 数据库操作异常
	 * @throws AbstractIntegratedException 父引用不存在于当前树中
	 */
	private void reallocateNodeIds(List<PermissionExprNodeEntity> entityList)
			throws AbstractIntegratedException, SQLException {
		// ---- Step 1: 批量生成新ID ----

		String[] newIds = getPermissionDao().allocateNodeIds(entityList.size());

		// ---- Step 2: 构建新旧ID映射表（旧fid -> 新fid） ----
		Map<String, String> idMapping = new HashMap<>();
		// Needs newIds to hold at least entityList.size() entries. fid is replaced here, but
		// parentIds still hold old ids until the next loop. Example: root A and child B with
		// newIds [X, Y] give A->X, B->Y, and B's parentId A becomes X.
		for (int i = 0; i < entityList.size(); i++) {
			idMapping.put(entityList.get(i).getFid(), newIds[i]);
			entityList.get(i).setFid(newIds[i]);
		}

		// ---- Step 3: 基于映射表更新所有子节点的 parentId 引用 ----
		for (PermissionExprNodeEntity entity : entityList) {
			String oldParentId = entity.getParentId();
			if (oldParentId != null && !oldParentId.isEmpty()) {
				String newParentId = idMapping.get(oldParentId);
				// A parentId that is not the old fid of any entity in this list aborts the save.
				if (newParentId == null) {
					throw new IntegratedRuntimeException(
							"权限配置数据异常：节点的父引用不存在于当前树中，parentId=" + oldParentId);
				}
				entity.setParentId(newParentId);
			}
		}

	}

	/**
	 * 校验扁平实体列表中 fid 的全局唯一性
	 * <p>
	 * 前端可能重复传入相同的节点ID，在此预检并给出明确提示。
	 *
	 * @param entityList 待校验的扁平实体列表
	 * @throws IntegratedRuntimeException 发现重复 fid 时抛出
	 */
	private void validateNodeIdUniqueness(List<PermissionExprNodeEntity> entityList)
			throws IntegratedRuntimeException {
		Set<String> seen = new HashSet<>();
		for (PermissionExprNodeEntity entity : entityList) {
			String fid = entity.getFid();
			// The sibling backtracking in flattenTree lets equal ids through on separate branches,
			// so repeats anywhere in the tree are caught here.
			if (!seen.add(fid)) {
				throw new IntegratedRuntimeException(
					"权限配置数据异常：存在重复的节点ID=" + fid + "，请确保每个节点有唯一标识");
			}
		}
	}

	/**
	 * 校验扁平实体列表中每个节点的业务数据完整性
	 * <p>
	 * 防止前端传入空值或不合法的数据导致表达式树无法正常执行。
	 * 校验规则：
	 * <ul>
	 *   <li>nodeType 仅允许 GROUP / LEAF</li>
	 *   <li>GROUP 节点：logicType 必填，仅允许 0(AND) / 1(OR)</li>
	 *   <li>LEAF 节点：fieldId / operator / valueMode / value 四维必填且非空</li>
	 * </ul>
	 *
	 * @param entityList 待校验的扁平实体列表
	 * @throws IntegratedRuntimeException 存在不合法数据时抛出
	 */
	private void validateNodes(List<PermissionExprNodeEntity> entityList)
			throws IntegratedRuntimeException {
		for (PermissionExprNodeEntity entity : entityList) {
			String fid = entity.getFid();
			String nodeType = entity.getNodeType();

			// 校验 nodeType
			if (!"GROUP".equals(nodeType) && !"LEAF".equals(nodeType)) {
				throw new IntegratedRuntimeException(
					"节点[" + fid + "] nodeType 无效: " + nodeType +
					"，仅允许 GROUP/LEAF");
			}

			if ("GROUP".equals(nodeType)) {
				validateGroupNode(entity);
			} else {
				validateLeafNode(entity);
			}
		}
	}

	/**
	 * 校验 GROUP（分组节点）业务数据
	 * <p>
	 * 分组节点核心是 logicType（逻辑运算符），其余四维字段（fieldId / operator /
	 * valueMode / value）应为空，但不拦截只做告警。
	 *
	 * @param entity 待校验的实体
	 * @throws IntegratedRuntimeException logicType 为空或不合法时抛出
	 */
	private void validateGroupNode(PermissionExprNodeEntity entity)
			throws IntegratedRuntimeException {
		String fid = entity.getFid();
		String logicType = entity.getLogicType();

		// logicType 必填且仅允许 0(AND) / 1(OR)
		if (logicType == null || logicType.isEmpty()) {
			throw new IntegratedRuntimeException(
				"节点[" + fid + "] GROUP 节点 logicType 不能为空，仅允许 0(AND)/1(OR)");
		}
		// logicType is compared as the exact strings "0" or "1", so "AND" or " 0" is rejected.
		if (!"0".equals(logicType) && !"1".equals(logicType)) {
			throw new IntegratedRuntimeException(
				"节点[" + fid + "] GROUP 节点 logicType 无效: " + logicType +
				"，仅允许 0(AND)/1(OR)");
		}

		// 四维字段对 GROUP 节点应为空，给出提示（不拦截）
		if (isNotEmpty(entity.getFieldId())) {
			// GROUP fields that should be empty only produce a warning. They are still saved as
			// given.
			LOG.warning(
				"节点[" + fid + "] GROUP 节点 fieldId 应为空，当前值: " +
				entity.getFieldId());
		}
		if (isNotEmpty(entity.getOperator())) {
			LOG.warning(
				"节点[" + fid + "] GROUP 节点 operator 应为空，当前值: " +
				entity.getOperator());
		}
		if (isNotEmpty(entity.getValueMode())) {
			LOG.warning(
				"节点[" + fid + "] GROUP 节点 valueMode 应为空，当前值: " +
				entity.getValueMode());
		}
		if (isNotEmpty(entity.getValue())) {
			LOG.warning(
				"节点[" + fid + "] GROUP 节点 value 应为空，当前值: " +
				entity.getValue());
		}
	}

	/**
	 * 校验 LEAF（条件节点）业务数据
	 * <p>
	 * 四维字段（fieldId / operator / valueMode / value）均为必填且非空：
	 * <ul>
	 *   <li>fieldId — 属性字段 ID，不可为空</li>
	 *   <li>operator — 操作符，不可为空且仅允许定义好的白名单</li>
	 *   <li>valueMode — 值模式，不可为空且仅允许 CONST/SYSTEM_VAR/MACRO_VAR</li>
	 *   <li>value — 值，不可为空</li>
	 * </ul>
	 *
	 * @param entity 待校验的实体
	 * @throws IntegratedRuntimeException 四维字段任一为空或不合法时抛出
	 */
	private void validateLeafNode(PermissionExprNodeEntity entity)
			throws IntegratedRuntimeException {
		String fid = entity.getFid();

		// fieldId 必填
		if (entity.getFieldId() == null || entity.getFieldId().isEmpty()) {
			throw new IntegratedRuntimeException(
				"节点[" + fid + "] LEAF 节点 fieldId 不能为空");
		}

		// operator 必填且仅允许白名单内的值
		String operator = entity.getOperator();
		if (operator == null || operator.isEmpty()) {
			throw new IntegratedRuntimeException(
				"节点[" + fid + "] LEAF 节点 operator 不能为空");
		}
		// Matching is exact and case-sensitive, so "eq" is rejected.
		if (!ALLOWED_OPERATORS.contains(operator)) {
			throw new IntegratedRuntimeException(
				"节点[" + fid + "] LEAF 节点 operator 无效: " + operator +
				"，仅允许 EQ/NEQ/IN/NOT_IN/GT/LT/GTE/LTE/LIKE/BETWEEN/MATCH");
		}

		// valueMode 必填且仅允许白名单内的值
		String valueMode = entity.getValueMode();
		if (valueMode == null || valueMode.isEmpty()) {
			throw new IntegratedRuntimeException(
				"节点[" + fid + "] LEAF 节点 valueMode 不能为空");
		}
		if (!ALLOWED_VALUE_MODES.contains(valueMode)) {
			throw new IntegratedRuntimeException(
				"节点[" + fid + "] LEAF 节点 valueMode 无效: " + valueMode +
				"，仅允许 CONST/SYSTEM_VAR/MACRO_VAR");
		}

		// value 必填
		if (entity.getValue() == null || entity.getValue().isEmpty()) {
			throw new IntegratedRuntimeException(
				"节点[" + fid + "] LEAF 节点 value 不能为空");
		}

		// 四维字段已校验，LEAF 节点应 logicType 为空（GROUP 专属，给出提示）
		if (isNotEmpty(entity.getLogicType())) {
			// A logicType on a LEAF is logged and kept, not cleared.
			LOG.warning(
				"节点[" + fid + "] LEAF 节点 logicType 应为空，当前值: " +
				entity.getLogicType());
		}
	}

	/**
	 * 判断字符串非空（null 或 空字符串均返回 false）
	 */
	private static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	/**
	 * 递归拍平树（DFS 前序遍历），将 ExprNode 树转换为扁平实体列表
	 * <p>核心规则：
	 * <ul>
	 *   <li>当前节点的 id → entity.id</li>
	 *   <li>父节点的 id → 每个子节点 entity.parentId（顶层根节点 parentId 为 null）</li>
	 * </ul>
	 * </p>
	 *
	 * @param node       当前处理的树节点
	 * @param tableId    表体ID（所有节点共用）
	 * @param parentId   父节点ID（顶层根节点传 null）
	 * @param resultList 输出列表（累积所有扁平实体）
	 * @param ancestors  当前递归链上的所有祖先节点ID（用于循环检测，传入空 Set）
	 */
	private void flattenTree(ExprNode node, String tableId,
			String parentId, List<PermissionExprNodeEntity> resultList,
			Set<String> ancestors) throws IntegratedRuntimeException {

		String nodeId = node.getNodeId();

		// 前端不传 id 时自动生成（规则: __temp_{序号}）
		if (nodeId == null || nodeId.isEmpty()) {
			// resultList.size() is this node's preorder index, so the third node visited becomes
			// "__temp_2". Each temp id is distinct from the others because the list grows by one
			// per node. Its children receive this id as their parentId.
			nodeId = "__temp_" + resultList.size();
		}

		// ---- 防环检测 ----
		if (!ancestors.add(nodeId)) {
			throw new IntegratedRuntimeException(
				"权限配置数据异常：检测到循环引用，节点ID=" + nodeId);
		}

		PermissionExprNodeEntity entity =
			nodeToEntity(node, tableId, parentId);
		// nodeToEntity leaves fid unset, so the resolved id, including any generated temp id, is
		// set here.
		entity.setFid(nodeId);
		resultList.add(entity);

		// ---- 递归子节点：父节点的 nodeId 作为子节点的 parentId ----
		if (node.getChildren() != null && !node.getChildren().isEmpty()) {
			for (ExprNode child : node.getChildren()) {
				flattenTree(child, tableId, nodeId, resultList, ancestors);
			}
		}

		ancestors.remove(nodeId); // 回溯：允许同层兄弟节点复用相同 ID
	}

	/**
	 * 将 ExprNode 转换为扁平实体（不含 children 与 id，id 由调用方显式设置）
	 */
	private PermissionExprNodeEntity nodeToEntity(ExprNode node,
			String tableId, String parentId) {
		PermissionExprNodeEntity entity = new PermissionExprNodeEntity();
		entity.setTableId(tableId);
		entity.setParentId(parentId);
		entity.setNodeType(node.getNodeType());
		entity.setLogicType(node.getLogicType());
		entity.setFieldId(node.getFieldId());
		entity.setOperator(node.getOperator());
		entity.setValueMode(node.getValueMode());
		entity.setValue(node.getValue());
		return entity;
	}

	/**
	 * 删除权限配置（按 tableId 批量删除该表体下的全部扁平行）
	 *
	 * @param tableId 表体ID，不能为空
	 * @throws AbstractIntegratedException 参数校验失败
	 * @throws SQLException 数据库操作异常
	 */
	public void deletePermissionConfig(String tableId) throws AbstractIntegratedException, SQLException {
		if(tableId == null || tableId.isEmpty()) {
			throw new IntegratedRuntimeException("参数 tableId 不能为空");
		}
		try {
			// Uses the same begin, rollback-mark and end pattern as savePermissionConfig.
			tx.beginRequired();
			getPermissionDao().deleteByTableId(tableId);
		} catch (AbstractIntegratedException e) {
			tx.markRollback();
			throw e;
		} catch (SQLException e) {
			tx.markRollback();
			throw e;
		} catch (RuntimeException e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}
	}
}
