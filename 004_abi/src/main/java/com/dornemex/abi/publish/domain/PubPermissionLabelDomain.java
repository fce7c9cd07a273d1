/*
 * Manages the permission labels of a space: it loads them with their operate permissions and
 * targets, saves and deletes them, counts and pages their publish and snapshot references, and
 * moves them in and out as a zip holding one package-meta.xml entry. All database work goes
 * through one PubPermissionLabelDao, created on first use over the shared dbExecutor. Writes that
 * change a space take the collaboration space lock first and then begin a transaction on tx. On
 * any exception they mark rollback and rethrow, and in finally they end the transaction before
 * unlocking. The WithoutTX methods take neither the lock nor a transaction.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.collaboration.handler.CollaborationSpaceLockFactory;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.api.IFileWriter;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.publish.dao.PubPermissionLabelDao;
import com.dornemex.abi.publish.exception.ErrorCode;
import com.dornemex.abi.publish.exception.PublishPermissionLabelException;
import com.dornemex.abi.publish.model.OperatePermission;
import com.dornemex.abi.publish.model.PermLabelRefPublish;
import com.dornemex.abi.publish.model.PermTargetType;
import com.dornemex.abi.publish.model.PermissionLabelPO;
import com.dornemex.abi.publish.model.PermissionLabelTarget;
import com.dornemex.abi.publish.model.PermissionLabelVO;
import com.dornemex.abi.publish.model.SceneType;
import com.dornemex.abi.publish.model.imexport.ExportOperatePermission;
import com.dornemex.abi.publish.model.imexport.ExportPermissionLabel;
import com.dornemex.abi.publish.model.imexport.ImportStrategyType;
import com.dornemex.abi.publish.model.imexport.PackageMeta;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Holds no label data between calls, only the DAO once it exists, so an instance can serve several
 * operations on the same tx, dbExecutor and userContext.
 */
public class PubPermissionLabelDomain {
	// 业务事务
	protected ITransactionManagement tx;
	// 数据库执行器
	protected IDBExecutor dbExecutor;
	// 用户上下文
	protected UserContext userContext;

	// 权限标签 Dao
	private PubPermissionLabelDao permissionLabelDao;

	/**
	 * 构造函数
	 */
	public PubPermissionLabelDomain(ITransactionManagement tx, IDBExecutor dbExecutor, UserContext userContext) {
		// Every later lock, transaction and UUID call uses these three, so the DAO and the space
		// lock work inside the caller's transaction context.
		this.tx = tx;
		this.dbExecutor = dbExecutor;
		this.userContext = userContext;
	}

	/**
	 * 获取权限标签 Dao
	 */
	private PubPermissionLabelDao getPermissionLabelDao() {
		// Lazy creation: the DAO is built on first use and reused, always over the dbExecutor
		// given to the constructor.
		if (permissionLabelDao == null) {
			permissionLabelDao = new PubPermissionLabelDao(dbExecutor);
		}
		return permissionLabelDao;
	}

	/**
	 * 根据空间Id获取所有的权限标签对象
	 * 
	 * @param sceneType
	 * @param spaceId
	 */
	public List<PermissionLabelVO> loadPermLabels(SceneType sceneType, String spaceId)
			throws AbstractIntegratedException, SQLException {

		// Two queries build the result: the labels first, then all their operate permissions in
		// one batch, joined back by label id.
		List<PermissionLabelPO> permissionLabelPOs = getPermissionLabelDao().loadPermLabels(sceneType, spaceId);
		if (CollectionUtils.isEmpty(permissionLabelPOs)) {
			return Collections.emptyList();
		}
		// The map indexes each VO by label id so that the operate-permission rows found later can
		// be attached without a nested scan.
		int size = permissionLabelPOs.size();
		List<PermissionLabelVO> permissionLabelVOs = new ArrayList<PermissionLabelVO>(size);
		Map<String, PermissionLabelVO> permLabelMap = new HashMap<String, PermissionLabelVO>(size);
		Map<String, String> userNameCache = new HashMap<String, String>(16);

		for (int i = 0; i < size; i++) {
			PermissionLabelVO permissionLabelVO = permissionLabelPOs.get(i).toVO();

			permissionLabelVO.setOperatePerms(new ArrayList<OperatePermission>(10));

			String modifierId = permissionLabelVO.getModifierId();
			// Modifier names are cached per call, so a space where one user edited ten labels
			// costs one user lookup, not ten. A null name is not kept as a hit and is looked up
			// again.
			String modifierName = userNameCache.get(modifierId);
			if (modifierName == null) {
				modifierName = IntegratedHelper.getUserName(permissionLabelVO.getModifierId());
				userNameCache.put(modifierId, modifierName);
			}

			permissionLabelVO.setModifierName(modifierName);
			permissionLabelVO.setFormatCreateTime(IntegratedHelper.formatDateTime(permissionLabelVO.getCreateTime()));
			permissionLabelVO.setFormatModifiedTime(IntegratedHelper.formatDateTime(permissionLabelVO.getModifyTime()));

			permissionLabelVOs.add(permissionLabelVO);
			permLabelMap.put(permissionLabelVO.getLabelId(), permissionLabelVO);
		}

		// Only ids of labels loaded above are queried, so every returned permission should belong
		// to a label in the map.
		ArrayList<String> permLabelIds = new ArrayList<String>(permLabelMap.keySet());
		List<OperatePermission> operatePermissions = getPermissionLabelDao().loadOperatePermission(permLabelIds);
		for (int i = 0; i < operatePermissions.size(); i++) {
			OperatePermission operatePermission = operatePermissions.get(i);
			// Appends to the list created above for this label, so a label with no permission rows
			// still returns an empty list rather than null.
			PermissionLabelVO permissionLabelVO = permLabelMap.get(operatePermission.getPermLabelId());
			permissionLabelVO.getOperatePerms().add(operatePermission);
		}

		return permissionLabelVOs;
	}

	/**
	 * 根据标签Id获取所有的目标对象
	 * 
	 * @param permLabelId
	 * @throws SQLException 
	 * @throws AbstractIntegratedException 
	 */
	public List<PermissionLabelTarget> loadPermissionLabelTarget(String permLabelId)
			throws AbstractIntegratedException, SQLException {

		// Names are filled in place on the DAO's target objects, and that same list is returned.
		List<PermissionLabelTarget> labelTargets = getPermissionLabelDao().loadTargetsByLabelId(permLabelId);

		if (CollectionUtils.isNotEmpty(labelTargets)) {
			// Distinct user ids are gathered first so that all user names come from one batch call
			// to getUserNamesByUserIds.
			List<String> userIds = new ArrayList<>(10);
			for (int i = 0; i < labelTargets.size(); i++) {
				PermissionLabelTarget labelTarget = labelTargets.get(i);
				if (labelTarget.getTargetType() == PermTargetType.USER.getValue()) {
					if (!userIds.contains(labelTarget.getTargetId())) {
						userIds.add(labelTarget.getTargetId());
					}
				}
			}
			// Roles have no batch lookup here; each distinct role id is resolved once with
			// getRoleName and then served from roleNameMap.
			Map<String, String> userNamesMap = IntegratedHelper.getUserNamesByUserIds(userIds);
			Map<String, String> roleNameMap = new HashMap<String, String>(16);
			for (int i = 0; i < labelTargets.size(); i++) {
				PermissionLabelTarget labelTarget = labelTargets.get(i);
				String targetId = labelTarget.getTargetId();
				String targetName = null;
				// The stored int is mapped to the enum by its position in values(), so the stored
				// target-type values must match the enum's declaration order.
				PermTargetType targetType = PermTargetType.values()[labelTarget.getTargetType()]; 
				switch (targetType) {
					case USER : 
						targetName = userNamesMap.get(targetId);
						break;
					case ROLE : 
						targetName = roleNameMap.get(targetId);
						if(targetName == null) {
							targetName = IntegratedHelper.getRoleName(targetId);
							roleNameMap.put(targetId, targetName);
						}
						break;
					// Any target type other than USER or ROLE gets an empty name.
					default : targetName = "";
				}
				labelTarget.setTargetName(targetName);
			}
		}

		return labelTargets;
	}

	/**
	 * 保存权限标签和操作标签共享对象
	 */
	public String savePermissionLabel(PermissionLabelVO permLabelVO, List<PermissionLabelTarget> labelTargets)
			throws PublishPermissionLabelException, AbstractIntegratedException, SQLException {

		// The returned id is either the VO's own label id or, for a new label, a UUID created
		// below. A blank id is what selects insert over update.
		PermissionLabelPO permissionLabelPO = permLabelVO.toPO();
		String permLabelId = permissionLabelPO.getLabelId();
		String spaceId = permissionLabelPO.getSpaceId();
		boolean isInsert = false;
		String userId = userContext.getUserId();
		Date now = new Date();

		// New label: a UUID id is generated and creator and create time are set. For an update,
		// the stored creator fields are not touched here.
		if (StringUtils.isEmpty(permLabelId)) {
			permLabelId = dbExecutor.genUUID();
			permissionLabelPO.setLabelId(permLabelId);
			permissionLabelPO.setCreatorId(userId);
			permissionLabelPO.setCreatTime(now);
			isInsert = true;
		}

		permissionLabelPO.setModifierId(userId);
		permissionLabelPO.setModifyTime(now);

		// A label with no space is stored in the current user's own space: the user id is used as
		// the space id on both the VO and the PO.
		if (StringUtils.isEmpty(permLabelVO.getSpaceId())) {
			permLabelVO.setSpaceId(userId);
			permissionLabelPO.setSpaceId(userId);
			spaceId = userId;
		}
		// The name is unique per space. A hit is an error only if it is another label, so
		// re-saving a label under its own name passes. For a new label, any hit fails.
		String oriPermLabelId = getPermissionLabelDao().loadPermLabelIdByName(permLabelVO.getLabelName(),
				permLabelVO.getSpaceId());
		if (oriPermLabelId != null && !permLabelId.equals(oriPermLabelId)) {
			throw PublishPermissionLabelException.newDuplicateName();
		}
		ILock spaceLock = null;
		try {
			// The space lock is taken before the transaction begins, and in finally it is released
			// only after tx.end(), so the whole write runs while the space is held.
			spaceLock = CollaborationSpaceLockFactory.tryLockSpace(userContext, tx, dbExecutor, spaceId);
			tx.beginRequired();

			// On update the label row is updated, and its targets and operate permissions are all
			// deleted and then inserted again from the arguments. Passing an empty list therefore
			// clears them.
			if (isInsert) {
				getPermissionLabelDao().insertPermissionLabel(permissionLabelPO);
			} else {
				getPermissionLabelDao().updatePermissionLabel(permissionLabelPO);
				getPermissionLabelDao().deleteTargetsByLabelId(permLabelId);
				getPermissionLabelDao().deleteOperatePermByLabelId(permLabelId);
			}

			// 保存目标 先删除，后插入
			if (CollectionUtils.isNotEmpty(labelTargets)) {
				// Every target gets a fresh UUID and is pointed at this label id, which overwrites
				// whatever id or label the caller set.
				for (int i = 0; i < labelTargets.size(); i++) {
					PermissionLabelTarget labelTarget = labelTargets.get(i);
					labelTarget.setId(dbExecutor.genUUID());
					labelTarget.setPermLabelId(permLabelId);
				}
				getPermissionLabelDao().insertPermLabelTargets(labelTargets);
			}

			// 保存操作。 先删除，后插入
			List<OperatePermission> operatePerms = permLabelVO.getOperatePerms();
			// Operate permissions are handled like targets: new UUIDs, this label id, one batch
			// insert.
			if (CollectionUtils.isNotEmpty(operatePerms)) {
				for (int i = 0; i < operatePerms.size(); i++) {
					OperatePermission operatePermission = operatePerms.get(i);
					operatePermission.setId(dbExecutor.genUUID());
					operatePermission.setPermLabelId(permLabelId);
				}
				getPermissionLabelDao().insertOperatePermissions(operatePerms);
			}

		} catch (Exception e) {
			// Any failure, including the duplicate-lock case from tryLockSpace, marks the
			// transaction for rollback and is rethrown unchanged.
			tx.markRollback();
			throw e;
		} finally {
			// Runs on success as well as on failure, so the transaction always ends and the lock
			// taken above is always released.
			this.tx.end();
			if (null != spaceLock) {
				spaceLock.unlock();
			}
		}
		return permLabelId;
	}

	/**
	 * 根据权限标签id来删除权限标签对象
	 * 
	 * @param permLabelIds
	 * @throws Exception 
	 */
	public void deletePermissionLabel(List<String> permLabelIds, String spaceId)
			throws Exception {
		// Removes the labels together with their targets, operate permissions, publish references
		// and snapshot references inside one transaction.
		ILock spaceLock = null;
		try {
			spaceLock = CollaborationSpaceLockFactory.tryLockSpace(userContext, tx, dbExecutor, spaceId);
			
			// The space lock is taken even when there is nothing to delete. The early return still
			// passes through finally, which unlocks.
			if (CollectionUtils.isEmpty(permLabelIds)) {
				return;
			}

			tx.beginRequired();

			getPermissionLabelDao().deletePermissionLabel(permLabelIds);
			getPermissionLabelDao().deleteTargetsByLabelIds(permLabelIds);
			getPermissionLabelDao().deleteOperatePermByLabelIds(permLabelIds);
			getPermissionLabelDao().deletePublishReference(permLabelIds);
			getPermissionLabelDao().deleteSnapReference(permLabelIds);
		} catch (Exception e) {
			tx.markRollback();
			throw e;
		}finally {
			tx.end();
			if(null != spaceLock) {
				spaceLock.unlock();
			}
		}

	}

	/**
	 * 删除空间中全部的权限标签（不带事务）
	 * 
	 * @param spaceId
	 * @throws Exception 
	 */
	public void deletePermissionLabelWithoutTX(String spaceId)
			throws Exception {
		// Deletes every label of the space with its targets and operate permissions. Unlike
		// deletePermissionLabel it does not call the publish or snapshot reference deletes.
		List<String> permLabelIds = getPermissionLabelDao().loadPermLabelIdBySpaceId(spaceId);
		if (CollectionUtils.isEmpty(permLabelIds)) {
			return;
		}

		// The same three deletes as in deletePermissionLabel, run in the caller's current
		// transaction state.
		getPermissionLabelDao().deletePermissionLabel(permLabelIds);
		getPermissionLabelDao().deleteTargetsByLabelIds(permLabelIds);
		getPermissionLabelDao().deleteOperatePermByLabelIds(permLabelIds);
	}

	/**
	 * 根据权限标签Id获取关联快照的总数量
	 * 
	 * @param spaceId
	 * @param permLabelId
	 * @param searchText
	 * @param publishToType
	 * @throws SQLException 
	 * @throws AbstractIntegratedException 
	 */
	public int countPermLabelRefFromSnap(String spaceId, String permLabelId, String searchText, Integer publishToType,
			SceneType sceneType) throws AbstractIntegratedException, SQLException {
		// Only permLabelId and searchText reach the DAO count here.
		return getPermissionLabelDao().countRefSnap(permLabelId, searchText);
	}

	/**
	 * 根据权限标签Id获取关联快照，支持分页
	 * 
	 * @param spaceId
	 * @param permLabelId
	 * @param searchText
	 * @param publishToType
	 * @throws SQLException 
	 * @throws AbstractIntegratedException 
	 */
	public List<PermLabelRefPublish> loadPermLabelRefIdsFromSnap(String spaceId, String permLabelId,
			String searchText, Integer publishToType, SceneType sceneType, String sortField, boolean isDesc,
			Integer pageSize, Integer offSet) throws AbstractIntegratedException, SQLException {
		// Paging and sorting go straight to the DAO. Only permLabelId, searchText, sortField,
		// isDesc, pageSize and offSet are passed on.
		return getPermissionLabelDao().loadRefSnaps(permLabelId, searchText, sortField, isDesc, pageSize, offSet);
	}

	/**
	 * 根据权限标签Id获取关联信息的总数量
	 * 
	 * @param spaceId
	 * @param permLabelId
	 * @param searchText
	 * @param publishToType
	 * @throws SQLException 
	 * @throws AbstractIntegratedException 
	 */
	public int countPermLabelRef(String spaceId, String permLabelId, String searchText, Integer publishToType,
			SceneType sceneType) throws AbstractIntegratedException, SQLException {
		// Unlike the snapshot count, this one also filters by publishToType and sceneType.
		return getPermissionLabelDao().countRefPublish(permLabelId, searchText, publishToType, sceneType);
	}

	/**
	 * 根据权限标签Id获取关联信息，支持分页
	 * 
	 * @param spaceId
	 * @param permLabelId
	 * @param searchText
	 * @param publishToType
	 * @throws AbstractIntegratedException 
	 * @throws SQLException 
	 */
	public List<PermLabelRefPublish> loadPermLabelRefIds(String spaceId, String permLabelId, String searchText,
			Integer publishToType, SceneType sceneType, String sortField, boolean isDesc, Integer pageSize,
			Integer offSet) throws AbstractIntegratedException, SQLException {
		// Uses the same filters as countPermLabelRef, so a count and its pages agree for the same
		// arguments.
		return getPermissionLabelDao().loadRefPublish(permLabelId, searchText, publishToType, sceneType, sortField,
				isDesc, pageSize, offSet);
	}

	/**
	 * 导入权限标签
	 * 
	 * @param permissionLabels
	 * @throws SQLException 
	 * @throws AbstractIntegratedException 
	 */
	public List<String> importPermissionLabels(String spaceId, List<ExportPermissionLabel> permissionLabels)
			throws AbstractIntegratedException, SQLException {
		// Wraps importPermissionLabelsWithoutTX in the space lock and a transaction, so a partly
		// written import is rolled back on any exception.
		ILock spaceLock = null;
		try {
			spaceLock = CollaborationSpaceLockFactory.tryLockSpace(userContext, tx, dbExecutor, spaceId);
			tx.beginRequired();
			return importPermissionLabelsWithoutTX(spaceId, permissionLabels);
		} catch (Exception e) {
			tx.markRollback();
			throw e;
		}finally {
			tx.end();
			if(null != spaceLock) {
				spaceLock.unlock();
			}
		}
	}

	/**
	 * 导入权限标签（不带事务）
	 * 
	 * @param permissionLabels
	 */
	public List<String> importPermissionLabelsWithoutTX(String spaceId, List<ExportPermissionLabel> permissionLabels)
			throws AbstractIntegratedException, SQLException {

		// Returns the names that were skipped because they clashed with a label of the space and
		// their strategy was neither rename nor overwrite.
		if (CollectionUtils.isEmpty(permissionLabels)) {
			return Collections.emptyList();
		}

		// Names collected here are not imported. The caller gets them back as the conflict list.
		List<String> conflictNames = new ArrayList<>(10);

		// 加载名称和权限标签的Map，用于处理冲突
		Map<String, String> existLabelNameMap = getPermissionLabelDao().loadLabelNames(spaceId);
		// Working set of taken names. It starts with the space's labels and grows with each label
		// imported, so two imported labels can also clash with each other.
		Set<String> allLabelNames = new HashSet<String>(existLabelNameMap.keySet());

		List<PermissionLabelPO> importPermLabelPOS = new ArrayList<>(10);// 需要新增的权限标签对象
		List<String> overwritePermLabelIds = new ArrayList<>(10);// 需要覆盖的权限标签对象Id
		List<OperatePermission> importOperatePermissions = new ArrayList<>(10);// 需要新增的操作权限
		List<PermissionLabelTarget> importPermLabelTargets = new ArrayList<>(10);// 需要新增的目标对象

		Set<String> userIds = new HashSet<String>(16);// 所有的导入用户
		Set<String> roleIds = new HashSet<String>(16);// 所有的导入角色
		Date now = new Date();
		String userId = userContext.getUserId();

		for (int i = 0; i < permissionLabels.size(); i++) {
			ExportPermissionLabel exportPermissionLabel = permissionLabels.get(i);
			// The strategy string is parsed with Enum.valueOf, so a string that is not an
			// ImportStrategyType constant throws IllegalArgumentException. Ignore skips the label
			// entirely.
			ImportStrategyType strategy = exportPermissionLabel.getStrategy() == null ? null : ImportStrategyType
					.valueOf(exportPermissionLabel.getStrategy());

			// 忽略
			if (ImportStrategyType.ignore == strategy) {
				continue;
			}

			String labelName = exportPermissionLabel.getLabelName();
			String permLabelId = null;
			// A name clash is resolved by strategy. Rename picks a free name, overwrite reuses the
			// existing label's id, and any other strategy, including none, records a conflict and
			// skips the label.
			if (allLabelNames.contains(labelName)) {
				if (ImportStrategyType.rename == strategy) {// 重命名处理
					labelName = rename(labelName, allLabelNames);
				} else if (ImportStrategyType.overwrite == strategy) {// 覆盖处理
					permLabelId = existLabelNameMap.get(labelName);
					overwritePermLabelIds.add(permLabelId);
				} else {
					conflictNames.add(labelName);
					continue;
				}
			}

			// Any label without a reused id becomes a new row with a UUID, created and modified by
			// the current user at one shared timestamp.
			if (StringUtils.isEmpty(permLabelId)) {// 新增
				permLabelId = dbExecutor.genUUID();
				PermissionLabelPO permissionLabelPO = new PermissionLabelPO();
				permissionLabelPO.setLabelId(permLabelId);
				permissionLabelPO.setLabelName(labelName);
				permissionLabelPO.setSpaceId(spaceId);
				permissionLabelPO.setCreatorId(userId);
				permissionLabelPO.setModifierId(userId);
				permissionLabelPO.setCreatTime(now);
				permissionLabelPO.setModifyTime(now);

				importPermLabelPOS.add(permissionLabelPO);
				allLabelNames.add(labelName);
			}

			// 处理操作类型
			List<ExportOperatePermission> exportOperatePermissions = exportPermissionLabel.getOperatePermissions();
			// Operate permissions, users and roles are all tied to permLabelId, so for an
			// overwrite they attach to the existing label.
			if (CollectionUtils.isNotEmpty(exportOperatePermissions)) {
				for (int j = 0; j < exportOperatePermissions.size(); j++) {
					ExportOperatePermission exportOperatePermission = exportOperatePermissions.get(j);
					OperatePermission operatePermission = exportOperatePermission.toPO(dbExecutor.genUUID(),
							permLabelId);
					importOperatePermissions.add(operatePermission);
				}
			}

			// 处理用户
			List<String> exportUserIds = exportPermissionLabel.getUserIds();
			// Targets are built for every exported user id. The ids also go into a set so that
			// validity is checked once per distinct user below.
			if (CollectionUtils.isNotEmpty(exportUserIds)) {
				for (int j = 0; j < exportUserIds.size(); j++) {
					PermissionLabelTarget target = new PermissionLabelTarget();
					target.setId(dbExecutor.genUUID());
					target.setPermLabelId(permLabelId);
					target.setTargetType(PermTargetType.USER.getValue());
					target.setTargetId(exportUserIds.get(j));
					importPermLabelTargets.add(target);
				}
				userIds.addAll(exportUserIds);
			}

			// 处理角色
			List<String> exportRoleIds = exportPermissionLabel.getRoleIds();
			// Roles follow the same pattern as users, kept in their own set for validation.
			if (CollectionUtils.isNotEmpty(exportRoleIds)) {
				for (int j = 0; j < exportRoleIds.size(); j++) {
					PermissionLabelTarget target = new PermissionLabelTarget();
					target.setId(dbExecutor.genUUID());
					target.setPermLabelId(permLabelId);
					target.setTargetType(PermTargetType.ROLE.getValue());
					target.setTargetId(exportRoleIds.get(j));
					importPermLabelTargets.add(target);
				}
				roleIds.addAll(exportRoleIds);
			}

		}

		// 识别导入的有效用户
		Set<String> validUserIds = new HashSet<String>(IntegratedHelper.getValidUserIds(new ArrayList<String>(userIds)));

		// 识别导入的有效角色
		Set<String> validRoleIds = new HashSet<String>(IntegratedHelper.getValidRoleIds(new ArrayList<String>(roleIds)));

		// 移除无效的目标对象
		Iterator<PermissionLabelTarget> targetIterator = importPermLabelTargets.iterator();
		// Targets whose user or role id is not in the valid set are dropped before insert. Any
		// type other than USER is checked against the role set.
		while (targetIterator.hasNext()) {
			PermissionLabelTarget labelTarget = targetIterator.next();
			Set<String> validTargetIds = labelTarget.getTargetType() == PermTargetType.USER.getValue() ? validUserIds
					: validRoleIds;
			if (!validTargetIds.contains(labelTarget.getTargetId())) {
				targetIterator.remove();
			}
		}

		// The old operate permissions and targets of overwritten labels are deleted before the
		// inserts below. Done in the other order, the rows just imported for those labels would be
		// removed.
		if (CollectionUtils.isNotEmpty(overwritePermLabelIds)) {
			getPermissionLabelDao().updatePermLabelModifier(userId, now, overwritePermLabelIds);
			getPermissionLabelDao().deleteOperatePermByLabelIds(overwritePermLabelIds);
			getPermissionLabelDao().deleteTargetsByLabelIds(overwritePermLabelIds);
		}

		// All new labels, permissions and targets go in as three batch inserts after the loop, so
		// validation and conflict handling happen before any insert.
		getPermissionLabelDao().insertPermissionLabels(importPermLabelPOS);
		getPermissionLabelDao().insertOperatePermissions(importOperatePermissions);
		getPermissionLabelDao().insertPermLabelTargets(importPermLabelTargets);

		return conflictNames;
	}

	/**
	 * 生成不与已有名称重复的名称，重复时追加 "_序号"
	 * 
	 * @param oriName
	 * @param allNames
	 */
	private String rename(String oriName, Set<String> allNames) {
		// The loop tries oriName_1, oriName_2 and so on. With "Sales" and "Sales_1" already taken,
		// it returns "Sales_2". The caller adds the result to the set.
		if (CollectionUtils.isEmpty(allNames)) {
			return oriName;
		}

		int i = 1;
		String newName = oriName;
		while (allNames.contains(newName)) {
			newName = oriName + "_" + (i++);
		}
		return newName;
	}

	/**
	 * 导出空间中所有的权限标签
	 * 
	 * @param spaceId
	 * @throws PublishPermissionLabelException 
	 * @throws SQLException 
	 * @throws AbstractIntegratedException 
	 */
	public IFile exportPermissionLabels(String spaceId)
			throws AbstractIntegratedException, SQLException, PublishPermissionLabelException {
		// Exports every label of the space. The space lock is not taken here (lockSpace false).
		// Returns null when the space has no labels.
		List<String> permLabelIds = getPermissionLabelDao().loadPermLabelIdBySpaceId(spaceId);
		List<ExportPermissionLabel> exportPermissionLabels = collectExportPermissionLabels(permLabelIds);
		return exportPermissionLabelToZip(exportPermissionLabels, false);
	}

	/**
	 * 导出指定的权限标签，返回导出文件名
	 * 
	 * @param permissionLabelIds
	 */
	public String exportPermissionLabels(List<String> permissionLabelIds)
			throws AbstractIntegratedException, SQLException, PublishPermissionLabelException {
		// Exports the given labels under the space lock and returns the temp file's name, or ""
		// when the id list is empty.
		List<ExportPermissionLabel> exportPermissionLabels = collectExportPermissionLabels(permissionLabelIds);
		IFile file = exportPermissionLabelToZip(exportPermissionLabels, true);
		return file == null ? "" : file.getName();
	}
	
	
	/**
	 * 将权限标签写入zip临时文件
	 * @param exportPermissionLabels
	 * @param lockSpace
	 * @throws PublishPermissionLabelException 
	 */
	private IFile exportPermissionLabelToZip(List<ExportPermissionLabel> exportPermissionLabels, boolean lockSpace)
			throws PublishPermissionLabelException {
		// With no labels there is no file and no lock. The space id for the lock comes from the
		// first label, so all labels are taken to share one space.
		if(CollectionUtils.isEmpty(exportPermissionLabels)) {
			return null;
		}
		String spaceId = exportPermissionLabels.get(0).getSpaceId();
		IFileWriter zipFileWriter = null;
		IFile permLabelFile = null;
		OutputStream fos = null;
		ZipOutputStream zos = null;
		Exception exception = null;
		ILock spaceLock = null;
		try {
			// Locking is optional so that the caller of exportPermissionLabels by space id can
			// write without holding the space.
			if(lockSpace) {
				spaceLock = CollaborationSpaceLockFactory.tryLockSpace(userContext, tx, dbExecutor, spaceId);
			}
			// The zip is written to an export temp file through that file's writer stream, and the
			// finished IFile is returned.
			permLabelFile = FileFactory.newTempFile(TempFileType.EXPORT);
			zipFileWriter = permLabelFile.createWriter();
			fos = zipFileWriter.getOutputStream();
			zos = new ZipOutputStream(fos);

			PackageMeta packageMeta = new PackageMeta();
			packageMeta.setExportPermissionLabels(exportPermissionLabels);

			// The archive has a single entry, package-meta.xml, holding all labels.
			// parsePermLabelImportFile reads back only the first entry.
			zos.putNextEntry(new ZipEntry("package-meta.xml"));
			IXmlElement metaElement = packageMeta.toXml();
			XmlUtil.save(metaElement, zos);
			zos.flush();

		} catch (Exception e) {
			// The cause is kept so that the writer's close in finally is told about the failure.
			// Callers only see it wrapped as EXPORT_PERMISSION_LABEL.
			exception = e;
			throw new PublishPermissionLabelException(ErrorCode.EXPORT_PERMISSION_LABEL, e);
		} finally {
			// The zip stream is closed before the stream under it so that the zip's end records
			// are written first. The writer is closed after both.
			CloseUtil.close(new Closeable[]{zos, fos});
			if (zipFileWriter != null) {
				zipFileWriter.close(exception);
				zipFileWriter = null;
			}
			if (null != spaceLock) {
				spaceLock.unlock();
			}
		}
		return permLabelFile;
	}

	/**
	 * 收集导出对象
	 * 
	 * @param permissionLabelIds
	 * @throws SQLException 
	 * @throws AbstractIntegratedException 
	 * @throws PublishPermissionLabelException 
	 */
	private List<ExportPermissionLabel> collectExportPermissionLabels(List<String> permissionLabelIds)
			throws AbstractIntegratedException, SQLException, PublishPermissionLabelException {

		// Result order follows the HashMap's values, not the order of the ids passed in.
		if (CollectionUtils.isEmpty(permissionLabelIds)) {
			return Collections.emptyList();
		}

		// 加载所有的权限标签
		List<PermissionLabelPO> permissionLabelPOS = getPermissionLabelDao().loadPermLabelByIds(permissionLabelIds);
		// Any id that loads no label row makes the counts differ and fails the whole export with
		// PERM_LABEL_EXPORT_NOT_EXIST, as does a repeated id in the list.
		if (permissionLabelIds.size() != permissionLabelPOS.size()) {
			throw new PublishPermissionLabelException(ErrorCode.PERM_LABEL_EXPORT_NOT_EXIST);
		}

		// 加载所有的权限操作类型
		List<OperatePermission> operatePermissions = getPermissionLabelDao().loadOperatePermission(permissionLabelIds);

		// 加载所有的权限目标
		List<PermissionLabelTarget> labelTargets = getPermissionLabelDao().loadTargetsByLabelIds(permissionLabelIds);

		// Keyed by label id so that permissions and targets from the two batch queries can be
		// attached to their label.
		Map<String, ExportPermissionLabel> exportPermissionLabelMap = new HashMap<String, ExportPermissionLabel>(16);

		// 将权限标签导出对象放入到Map中
		for (int i = 0; i < permissionLabelPOS.size(); i++) {
			PermissionLabelPO permissionLabelPO = permissionLabelPOS.get(i);
			ExportPermissionLabel exportPermissionLabel = permissionLabelPO.toExportModel();
			exportPermissionLabelMap.put(permissionLabelPO.getLabelId(), exportPermissionLabel);
		}

		// 将权限操作类型添加至导出对象中
		for (int i = 0; i < operatePermissions.size(); i++) {
			OperatePermission operatePermission = operatePermissions.get(i);
			ExportPermissionLabel exportPermissionLabel = exportPermissionLabelMap.get(operatePermission
					.getPermLabelId());
			// Rows whose label id is not in the map are skipped.
			if (exportPermissionLabel != null) {
				ExportOperatePermission exportOperatePermission = operatePermission.toExportModel();
				exportPermissionLabel.getOperatePermissions().add(exportOperatePermission);
			}
		}

		// 将权限目标类型添加至导出对象中
		for (int i = 0; i < labelTargets.size(); i++) {
			PermissionLabelTarget labelTarget = labelTargets.get(i);
			ExportPermissionLabel exportPermissionLabel = exportPermissionLabelMap.get(labelTarget.getPermLabelId());
			if (exportPermissionLabel != null) {
				// Targets are split by type. Anything that is not USER is exported as a role id.
				if (labelTarget.getTargetType() == PermTargetType.USER.getValue()) {
					exportPermissionLabel.getUserIds().add(labelTarget.getTargetId());
				} else {
					exportPermissionLabel.getRoleIds().add(labelTarget.getTargetId());
				}
			}
		}
		// Copies the map's values into a new list.
		return new ArrayList<ExportPermissionLabel>(exportPermissionLabelMap.values());
	}

	/**
	 * 解析权限导入文件
	 * 
	 * @throws IOException
	 * @throws XmlParsingException
	 */
	public List<ExportPermissionLabel> parsePermLabelImportFile(String fileName) throws IOException,
			XmlParsingException {
		InputStream in = null;
		ZipInputStream zipStream = null;
		try {
			// Reads a file from the upload temp area by its name.
			IFileVisitor zipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
			in = zipFile.getInputStream();
			zipStream = new ZipInputStream(in);
			// Only the first entry is parsed. A zip with no entries gives an empty list.
			ZipEntry firstEntry = zipStream.getNextEntry();
			if (firstEntry != null) {
				PackageMeta packageMeta = new PackageMeta();
				// The entry is buffered into memory before parsing, so the XML loader reads a byte
				// stream that stops at the end of the entry.
				ByteArrayInputStream byteArrayInputStream = getInputStreamFromZip(zipStream);
				IXmlElement mateXmlElement = XmlUtil.loadRootElement(byteArrayInputStream);
				packageMeta.fromXml(mateXmlElement);
				return packageMeta.getExportPermissionLabels();
			}
		} finally {
			CloseUtil.close(new Closeable[]{in, zipStream});
		}
		// Reached only when the archive has no entry. A parse failure throws instead.
		return Collections.emptyList();
	}

	/**
	 * 从zip中读取当前ZipEntry的内容
	 * 
	 * @param inputStream
	 * @throws IOException
	 */
	private ByteArrayInputStream getInputStreamFromZip(InputStream inputStream) throws IOException {
		// Copies everything up to the end of the stream into memory. On a ZipInputStream that is
		// the end of the current entry.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		// Reads 1024 bytes at a time until read returns -1. The whole entry is held in the byte
		// array, so its size is limited by heap.
		while ((len = inputStream.read(buffer)) > -1) {
			baos.write(buffer, 0, len);
		}
		baos.flush();
		return new ByteArrayInputStream(baos.toByteArray());
	}

}
