/*
 * Serves publish records and their permissions. It loads publishes through four DAOs that are
 * created on first use over the shared database executor, and decides whether the user in the user
 * context may view a publish. It also computes, per operation type, bitmasks of the operations
 * that user may not perform. Those masks come from per-publish settings along a comma-separated
 * parent path and from permission labels: values are ANDed when two sources describe the same
 * publish and type, and ORed across publishes. Other methods fill view objects with user, role and
 * label names, list users with their merged masks, and build paged publish listings whose target
 * VOs are fetched per target type.
 */
package com.dornemex.abi.publish.domain;

import com.dornemex.abi.collaboration.access.SpaceAccessUtil;
import com.dornemex.abi.collaboration.domain.CollaborationSpaceDomain;
import com.dornemex.abi.collaboration.model.CollaborationSpacePO;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.publish.dao.PubPermissionLabelDao;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.dao.PublishOperPermissionsDao;
import com.dornemex.abi.publish.dao.PublishPermissionDao;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.exception.PublishNoOperAuthException;
import com.dornemex.abi.publish.exception.PublishNoPermissionException;
import com.dornemex.abi.publish.exception.PublishNotFoundException;
import com.dornemex.abi.publish.exception.PublishPermissionException;
import com.dornemex.abi.publish.exception.PublishSourcePublishNotExistException;
import com.dornemex.abi.publish.model.OperCodeEnum;
import com.dornemex.abi.publish.model.OperPermissionVO;
import com.dornemex.abi.publish.model.OperSourceObject;
import com.dornemex.abi.publish.model.OperTypeEnum;
import com.dornemex.abi.publish.model.OperatePermission;
import com.dornemex.abi.publish.model.PermTargetType;
import com.dornemex.abi.publish.model.PermissionInfo;
import com.dornemex.abi.publish.model.PermissionLabelPO;
import com.dornemex.abi.publish.model.PermissionLabelTarget;
import com.dornemex.abi.publish.model.PermissionLabelVO;
import com.dornemex.abi.publish.model.PermissionObject;
import com.dornemex.abi.publish.model.PermissionTypeEnum;
import com.dornemex.abi.publish.model.PublishInfoVO;
import com.dornemex.abi.publish.model.PublishOperPermissionsPO;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PublishVO;
import com.dornemex.abi.publish.model.SceneType;
import com.dornemex.abi.publish.model.UserInfoVO;
import com.dornemex.abi.publish.model.UserOperVo;
import com.dornemex.abi.publish.model.ValueTextPair;
import com.dornemex.abi.publish.target.AbstractPublishTargetDomain;
import com.dornemex.abi.publish.target.PublishTargetDomainFactory;
import com.dornemex.abi.publish.util.PublishUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.FillModelInfoUtils;
import com.dornemex.abi.util.IPublishDetailProvider;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.pagination.PaginationRequestData;
import com.dornemex.abi.util.pagination.PaginationUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps the user context, transaction and executor given at construction; every DAO and helper
 * domain built here is bound to them, and every permission check uses the user from that one
 * context.
 */
public class CommonPublishDomain {
	public static final String SCHEMAID = "schemaId";
	public static final String SCHEMATYPE = "schemaType";

	private static final String PUBLISH_SOURCE_TYPE = "publishSourceType";

	protected ITransactionManagement tx;

	protected IDBExecutor dbExecutor;

	protected UserContext userContext;

	private PublishInfoDao publishInfoDao;

	private PublishPermissionDao publishPermissionDao;

	private PublishOperPermissionsDao publishOperPermissionsDao;

	private PubPermissionLabelDao permissionLabelDao;

	public CommonPublishDomain(UserContext userContext,
                               ITransactionManagement tx, IDBExecutor dbExecutor) {
		super();
		this.userContext = userContext;
		this.dbExecutor = dbExecutor;
		this.tx = tx;
	}

	/**
	 * Each DAO getter builds its DAO over dbExecutor on the first call and reuses that instance
	 * afterwards; code inside the class should go through the getters, because the fields stay
	 * null until first use.
	 */
	protected PublishInfoDao getPublishInfoDao() {
		if (publishInfoDao == null) {
			publishInfoDao = new PublishInfoDao(dbExecutor);
		}
		return publishInfoDao;
	}

	protected PublishPermissionDao getPublishPermissionDao() {
		if (this.publishPermissionDao == null) {
			this.publishPermissionDao = new PublishPermissionDao(dbExecutor);
		}
		return this.publishPermissionDao;
	}

	protected PublishOperPermissionsDao getPublishOperPermissionsDao() {
		if (this.publishOperPermissionsDao == null) {
			this.publishOperPermissionsDao = new PublishOperPermissionsDao(
					dbExecutor);
		}
		return this.publishOperPermissionsDao;
	}

	protected PubPermissionLabelDao getPermissionLabelDao() {
		if (permissionLabelDao == null) {
			permissionLabelDao = new PubPermissionLabelDao(dbExecutor);
		}
		return permissionLabelDao;
	}

	/**
	 * 验证图册的权限
	 * 
	 * @param publishInfo
	 * @return hasRight及isAnonymous
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	private Map<String, Boolean> checkPublishRight(PublishPO publishInfo) throws SQLException,
			AbstractIntegratedException {
		// Returns a two-entry map, hasRight and isAnonymous, both false unless a branch sets them.
		// The owner test comes first and is final: an owner who is not a normal user gets false
		// without the stored entries being read. Preset publishes then admit users in the role
		// checked by isCurrentUserInQingAdminRole, and every other case scans the stored
		// permission entries.
		Map<String, Boolean> checkRtnMap = new HashMap<String, Boolean>(2);
		boolean isAnonymous = false;
		boolean hasRight = false;
		String userId = this.userContext.getUserId();
		//如果当前用户是图册所有者，则用户在普通用户前提下具有权限
		if (getPublishInfoDao().isPublishOwner(publishInfo.getId(), userId)) {
			// The owner branch never falls through to the entry scan, so an owner's result depends
			// only on isNormalUser.
			hasRight = IntegratedHelper.isNormalUser(userId);
		}
		//如果是预置图册，并且当前用户拥有集成运维管理员角色，则用户具有权限
		else if (publishInfo.isPreset()
				&& IntegratedHelper.isCurrentUserInQingAdminRole()) {
			hasRight = true;
		}
		//否则需要验证图册权限
		else {
			//获取权限
			List<PermissionInfo> permissionInfos = getPublishPermissionDao()
					.loadPublishPermissionInfo(publishInfo.getId());
			// Roles and scene type are loaded once before the loop, because type 1 entries need
			// the role set and type 4 entries need both.
			Set<String> userRoles = IntegratedHelper.getUserRoleIds(userId);
			SceneType sceneType = getPublishInfoDao().loadPublishSceneType(publishInfo.getId());
			//遍历权限，查看用户是否拥有权限
			for (PermissionInfo permissionInfo : permissionInfos) {
				// Entries are scanned in DAO order and the first decisive entry ends the scan;
				// only a type 4 entry that denies lets it continue. Example: if a type 0 entry for
				// this user comes before a type 2 entry and the user is not normal, the result is
				// hasRight false and isAnonymous false.
				if (permissionInfo.getType() == 2) {
					//匿名权限
					isAnonymous = true;
					// Type 2 grants everyone and is the only case that marks the view as
					// anonymous.
					hasRight = true;
					break;
				} else if (permissionInfo.getType() == 0
						&& permissionInfo.getViewerId().equals(userId)) {
					// A direct user grant still depends on isNormalUser, and its result, true or
					// false, ends the scan.
					hasRight = IntegratedHelper.isNormalUser(userId);
					break;
				} else if ((permissionInfo.getType() == 3
						&& userId != null && !"-1".equals(userId))
						|| (permissionInfo.getType() == 0 && permissionInfo
								.getViewerId().equals(userId))
						|| (permissionInfo.getType() == 1 && userRoles
								.contains(permissionInfo.getViewerId()))) {
					// Type 3 grants any user whose id is non-null and not "-1"; type 1 grants when
					// the entry's viewer id is one of the user's role ids.
					hasRight = true;
					break;
				} else if (permissionInfo.getType() == 4) {
					//权限标签，根据权限标签id及sceneType进行判断
					hasRight = getPermissionLabelDao().checkPermission(sceneType, userId,
							userRoles, permissionInfo.getViewerId());
					// Each label entry overwrites hasRight with its own check, so a denying label
					// does not block later entries, while a granting one breaks at once.
					if (hasRight) {
						break;
					}
				}
			}
		}
		// Both keys are always put, so the unboxing in checkRightAndReturnIsAnonymous always finds
		// a value.
		checkRtnMap.put("hasRight", hasRight);
		checkRtnMap.put("isAnonymous", isAnonymous);
		return checkRtnMap;
	}

	/**
	 * 根据图册id查询图册
	 * 
	 * @param publishId
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public PublishPO loadPublishInfo(String publishId)
			throws AbstractIntegratedException, SQLException {
		return getPublishInfoDao().getPublishInfoByInfoId(publishId);
	}

	/**
	 * 批量查询图册
	 * @param publishIds
	 * @return 返回publishPO列表
	 */
	public List<PublishPO> loadPublishInfos(List<String> publishIds) throws AbstractIntegratedException, SQLException {
		return getPublishInfoDao().getPublishInfoByInfoIds(publishIds);
	}

	/**
	 * Same lookup as loadPublishInfo, but a missing id raises PublishNotFoundException instead of
	 * returning null.
	 */
	public PublishPO checkPublishExist(String infoID) throws AbstractIntegratedException, SQLException, PublishNotFoundException {
		PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(infoID);
		if (publishPO == null) {
			throw new PublishNotFoundException();
		}
		return publishPO;
	}

	/**
	 * 根据图册id获取schemaId、publishName、isAnonymousView、publishSourceType、tagId等基本信息，
	 * isAnonymousView表示是否为匿名用户的查看权限
	 *
	 * @param publishId
	 * @param isCheckPermission
	 * @return result
	 * @throws AbstractIntegratedException
	 * @throws PublishException
	 */
	public final Map<String, String> getRuntimePublishInfo(String publishId,
														   boolean isCheckPermission) throws AbstractIntegratedException, PublishException {
		try {
			// Builds a string-valued map for runtime use; booleans and the target type are turned
			// into text by string concatenation, so isAnonymousView reads "true" or "false". Only
			// SQLException is wrapped in PublishException; the not-found and no-permission
			// exceptions pass through unchanged.
			Map<String, String> result = new HashMap<String, String>();
			PublishPO publishPO = loadPublishInfo(publishId);
			if (publishPO == null) {
				throw new PublishNotFoundException();
			}
			// When the caller skips the permission check the view is reported as anonymous,
			// "true", without any check.
			boolean isAnonymousView = true;
			if (isCheckPermission) {
				isAnonymousView = checkRightAndReturnIsAnonymous(publishPO);
			}
			result.put("schemaId", publishPO.getSchemaId());
			result.put("publishName", publishPO.getName());
			result.put("isAnonymousView", "" + isAnonymousView);
			result.put(PUBLISH_SOURCE_TYPE, publishPO.getPublishSourceType()
					.name());
			result.put("publishTargetType", publishPO.getPublishTargetType()
					+ "");
			result.put("haveToCarryData", publishPO.isCarryData() + "");
			result.put("isPreset", "" + publishPO.isPreset());
			result.put("tagId", "" + publishPO.getTagId());
			return result;
		} catch (SQLException ex) {
			throw new PublishException(ex);
		}
	}

	/**
	 * 根据图册id获取编辑时的数据
	 * @param publishId
	 * @return
	 * @throws PublishNoPermissionException 
	 * @throws AbstractIntegratedException 
	 * @throws PublishException 
	 */
	public final Map<String, String> getPublishInfoForEditSchema(String publishId) throws AbstractIntegratedException, PublishException {
		try {
			// Builds the edit-time map; SQL errors are wrapped in PublishException, other
			// exceptions leave unchanged.
			Map<String, String> result = new HashMap<String, String>();
			PublishPO publishPO = loadPublishInfo(publishId); 
			if (publishPO==null) {
				throw new PublishNotFoundException();
			}
			 // A user who holds none of SPACE_MEMBER_ROLES in the publish's space gets the same
			 // PublishNotFoundException as an unknown id, so callers cannot tell the two cases
			 // apart.
			 if(!SpaceAccessUtil.hasRole(userContext.getUserId(), publishPO.getSpaceId(), SpaceAccessUtil.SPACE_MEMBER_ROLES))
		    	{
		    		throw new PublishNotFoundException();
		    	}
			String userId = userContext.getUserId();
			// The creator path skips the permission scan and reports isAnonymousView false; a
			// creator who is not a normal user is refused, with the modifier's name placed in the
			// exception.
			boolean isAnonymousView = Boolean.FALSE;
			//如果当前用户是图册创建者，则用户在普通用户前提下具有权限
			if (userId != null && userId.equals(publishPO.getCreatorId())) {
				if (!IntegratedHelper.isNormalUser(userId)) {
					throw new PublishNoPermissionException(IntegratedHelper.getUserName(publishPO.getModifierId()));
				}
			} else {
				// Everyone who is not the creator goes through the full view check, which throws
				// when no entry grants access.
				isAnonymousView = checkRightAndReturnIsAnonymous(publishPO);
			} 
			
			result.put(SCHEMAID, publishPO.getSchemaId());				
			result.put("isAnonymousView", "" + isAnonymousView);
			result.put(PUBLISH_SOURCE_TYPE, publishPO.getPublishSourceType().name());
			result.put("publishTargetType", publishPO.getPublishTargetType() + "");
			result.put("haveToCarryData", publishPO.isCarryData() + "");
			result.put("isPreset", "" + publishPO.isPreset());	

			// The source domain chosen by the publish's source type writes its own entries into
			// the same map, so any key it writes replaces a value set above.
			IPublishSourceDomain publishSourceDomain = PublishSourceDomainFactory
					.createPublishSourceDomain(this.userContext, this.dbExecutor,
							this.tx, publishPO.getPublishSourceType());
			publishSourceDomain.addPublicSchemaInfo(result);
			return result;
		} catch (SQLException ex) {
			throw new PublishException(ex);
		}
	}

	/**
	 * 验证用户对当前publish的查看权限，不通过抛出异常，
	 * 验证通过返回当前用户是否为匿名查看
	 * @param publishInfo
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 * @throws PublishNoPermissionException
	 */
	public final boolean checkRightAndReturnIsAnonymous(PublishPO publishInfo)
			throws SQLException, AbstractIntegratedException,
			PublishNoPermissionException {
		// Turns a denial from checkPublishRight into PublishNoPermissionException carrying the
		// name of the publish's modifier; a grant returns whether it came from an anonymous entry.
		Map<String, Boolean> checkRtnMap = checkPublishRight(publishInfo);
		if (!checkRtnMap.get("hasRight")) {
			String userName = IntegratedHelper.getUserName(publishInfo
					.getModifierId());
			throw new PublishNoPermissionException(userName);
		}
		return checkRtnMap.get("isAnonymous");
	}

	/**
	 * 根据tagId及spaceId获取图册
	 * @param tagId
	 * @param spaceId
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public List<PublishPO> loadPublishInfos(String tagId, String spaceId )
			throws SQLException, AbstractIntegratedException{
		return getPublishInfoDao().loadPublishInfos(tagId, spaceId);
	}
	/**
	 * 获取图册，不包括推送和轻应用
	 * @param tagId
	 * @param spaceId
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public List<PublishPO> loadAllPublishInfosWithoutPushAndLightApp(String tagId, String spaceId)
			throws SQLException, AbstractIntegratedException {
		return getPublishInfoDao().loadAllPublishInfosWithoutPushAndLightApp(tagId, spaceId);
	}

	/**
	 * Fills one VO with its valid users and roles and its permission labels; with bSetAllText
	 * false only the first user and first role get a display name unless the publish is preset.
	 * Unlike the list overload, it does not fill operation masks.
	 */
	public void setPublishPermissionInfo(PublishVO vo)
			throws AbstractIntegratedException, PublishException {
		try {
			List<PermissionInfo> permissionInfos = getPublishPermissionDao()
					.loadPublishPermissionInfo(vo.getId());
			List<List<String>> availablePermissionId = getAvailablePermissionId(permissionInfos);
			setRoleAndUser(permissionInfos, vo, availablePermissionId, false);
			setPermissionLabel(permissionInfos, vo);
		} catch (SQLException e) {
			throw new PublishException(e);
		}
	}

	/**
	 * 
	 * @param publishVOs
	 * @param bSetAllText
	 *            是否将所有用户和角色的name都设置为非null,若为false则 仅会设置第一个
	 */
	public void setPublishPermissionInfo(
			List<? extends PublishVO> publishVOs, Boolean bSetAllText)
			throws AbstractIntegratedException, PublishException {
		try {
			// Ids are collected in VO order; for a null or empty list the per-VO loop and
			// setPublishOperPermissionInfo do nothing.
			List<String> ids = new ArrayList<String>();
			if (null != publishVOs && !publishVOs.isEmpty()) {
				for (int i = 0; i < publishVOs.size(); i++) {
					ids.add(publishVOs.get(i).getId());
				}
			}
			// All entries are flattened into one list so that user and role validity is checked in
			// one batch for every VO rather than once per VO; operation masks are filled at the
			// end through setPublishOperPermissionInfo.
			Map<String, List<PermissionInfo>> map = getPublishPermissionDao()
					.loadPublishPermissionInfo(ids);
			List<PermissionInfo> permissionInfos = new ArrayList<PermissionInfo>();
			for (Map.Entry<String, List<PermissionInfo>> entry : map.entrySet()) {
				permissionInfos.addAll(entry.getValue());
			}
			List<List<String>> availablePermissionId = getAvailablePermissionId(permissionInfos);
			if (null != publishVOs && !publishVOs.isEmpty()) {
				for (int i = 0; i < publishVOs.size(); i++) {
					PublishVO vo = publishVOs.get(i);
					// A VO with no key in the map gets null here, and setRoleAndUser then returns
					// without setting its users or roles.
					List<PermissionInfo> permissionInfo = map.get(vo.getId());
					//权限对象名称
					setRoleAndUser(permissionInfo, vo, availablePermissionId,
							bSetAllText);
					// 权限标签名称
					setPermissionLabel(permissionInfo, vo);

				}
			}
			//填充权限细粒度信息
			setPublishOperPermissionInfo(publishVOs);
		} catch (SQLException e) {
			throw new PublishException(e);
		}
	}

	/**
	 * 填充图册的操作权限细粒度信息
	 * @param publishVOs
	 * @throws AbstractIntegratedException
	 * @throws PublishException
	 */
	public void setPublishOperPermissionInfo(
			List<? extends PublishVO> publishVOs)
			throws AbstractIntegratedException, PublishException {
		try {
			// Null or empty input returns at once, so no DAO query is issued.
			if (CollectionUtils.isEmpty(publishVOs)) {
				return;
			}
			List<String> ids = new ArrayList<String>(16);
			for (int i = 0; i < publishVOs.size(); i++) {
				ids.add(publishVOs.get(i).getId());
			}
			Map<String, Map<String, Integer>> operMap = getPublishOperPermissionsDao()
					.loadPublishOperPermissionInfo(ids);
			for (int i = 0; i < publishVOs.size(); i++) {
				PublishVO vo = publishVOs.get(i);
				// The DAO map is keyed by publish id; a VO with no stored settings receives null
				// as its mask map.
				vo.setNoOperValueMap(operMap.get(vo.getId()));
			}
		} catch (SQLException e) {
			throw new PublishException(e);
		}
	}

	/**
	 * 返回有效的用户和角色id列表
	 * 
	 * @param permissionInfo
	 * @return List<List<String>> |List<String> userId|List<String> roleId
	 * @throws IntegratedRuntimeException
	 */
	private static List<List<String>> getAvailablePermissionId(
			List<PermissionInfo> permissionInfo)
			throws IntegratedRuntimeException {
		// Returns two lists at fixed positions: index 0 holds the user ids and index 1 the role
		// ids that IntegratedHelper still reports as valid. Duplicates are removed through the
		// sets before validation, so each id is checked once.
		List<List<String>> availablePermission = new ArrayList<List<String>>(10);
		List<List<String>> roleAndUserId = getRoleAndUserId(permissionInfo);
		Set<String> userIds = new HashSet<String>(roleAndUserId.get(0));
		Set<String> roleIds = new HashSet<String>(roleAndUserId.get(1));
		List<String> newUserIds = IntegratedHelper.getValidUserIds(new ArrayList<String>(userIds));
		List<String> newRoleIds = IntegratedHelper.getValidRoleIds(new ArrayList<String>(
				roleIds));
		availablePermission.add(newUserIds);
		availablePermission.add(newRoleIds);
		return availablePermission;
	}

	/**
	 *
	 * @param permissionInfos
	 * @return List< List<String>userId, List<String>roleId>
	 */
	private static List<List<String>> getRoleAndUserId(
			List<PermissionInfo> permissionInfos) {
		// 角色和用户权限
		List<String> userIds = new ArrayList<String>(10);
		List<String> roleIds = new ArrayList<String>(10);
		// Only type 0, user, and type 1, role, entries are taken; types 2, 3 and 4 are ignored.
		// Index 0 of the result holds user ids and index 1 role ids, in entry order with
		// duplicates kept.
		for (PermissionInfo permissionInfo : permissionInfos) {
			int permType = permissionInfo.getType();
			if (permType == 0) {
				String userId = permissionInfo.getViewerId();
				userIds.add(userId);
			} else if (permType == 1) {
				String roleId = permissionInfo.getViewerId();
				roleIds.add(roleId);
			}
		}

		List<List<String>> roleAndUser = new ArrayList<List<String>>();
		roleAndUser.add(userIds);
		roleAndUser.add(roleIds);
		return roleAndUser;
	}

	/**
	 * 根据角色id数组设置图册的索引权限
	 * 
	 * @param authorizedRoleViewerIds
	 */
	public List<PermissionInfo> createPermissionInfoByRoles(
			String publishId, List<String> authorizedRoleViewerIds)
			throws IntegratedRuntimeException {
		// Builds type 1 entries that are not saved here, each with a fresh random UUID id and the
		// current time; a null list gives an empty result.
		List<PermissionInfo> permInfos = new ArrayList<PermissionInfo>();
		PermissionInfo rolePermissionInfo;
		if (authorizedRoleViewerIds != null) {
			for (int i = 0; i < authorizedRoleViewerIds.size(); i++) {
				String roleViewerId = authorizedRoleViewerIds.get(i);
				String roleName = IntegratedHelper.getRoleName(roleViewerId);
				// Role ids for which getRoleName returns null are dropped, so the result can be
				// shorter than the input.
				if (roleName != null) {
					rolePermissionInfo = new PermissionInfo();
					String roleUuid = UUID.randomUUID().toString();
					rolePermissionInfo.setCreateTime(new Date());
					rolePermissionInfo.setId(roleUuid);
					rolePermissionInfo.setPublishId(publishId);
					rolePermissionInfo.setType(1);
					rolePermissionInfo.setViewerId(roleViewerId);
					permInfos.add(rolePermissionInfo);
				}
			}
		}
		return permInfos;
	}

	/**
	 * 根据用户id数组设置图册的索引权限
	 * 
	 * @param publishId
	 * @param authorizedUserViewerIds
	 */
	public List<PermissionInfo> createPermissionInfoByUsers(
			String publishId, List<String> authorizedUserViewerIds)
			throws IntegratedRuntimeException {
		List<PermissionInfo> permInfos = new ArrayList<PermissionInfo>();
		PermissionInfo userPermissionInfo;
		if (authorizedUserViewerIds != null) {
			for (int j = 0; j < authorizedUserViewerIds.size(); j++) {
				String userViewerId = authorizedUserViewerIds.get(j);
				String userName = IntegratedHelper.getUserName(userViewerId);
				// Same as the role version with type 0; user ids whose getUserName is null are
				// skipped.
				if (userName != null) {
					userPermissionInfo = new PermissionInfo();
					String userUuid = UUID.randomUUID().toString();
					userPermissionInfo.setCreateTime(new Date());
					userPermissionInfo.setId(userUuid);
					userPermissionInfo.setPublishId(publishId);
					userPermissionInfo.setType(0);
					userPermissionInfo.setViewerId(userViewerId);
					permInfos.add(userPermissionInfo);
				}
			}
		}
		return permInfos;
	}

	/**
	 * 根据权限标签名称数组设置图册的索引权限
	 *
	 * @param publishId
	 * @param authorizedPermLabelNames
	 */
	public List<PermissionInfo> createPermissionInfoByPermLabel(
			String publishId, List<String> authorizedPermLabelNames, String spaceId)
			throws AbstractIntegratedException, SQLException {
		// Null or empty input returns Collections.emptyList, which throws
		// UnsupportedOperationException on add, so callers must not modify that result.
		if (CollectionUtils.isEmpty(authorizedPermLabelNames)) {
			return Collections.emptyList();
		}
		List<PermissionInfo> permInfos = new ArrayList<PermissionInfo>(authorizedPermLabelNames.size());
		PermissionInfo userPermissionInfo;
		for (int j = 0; j < authorizedPermLabelNames.size(); j++) {
			String permLabelName = authorizedPermLabelNames.get(j);
			// Each label name is resolved to an id within the given space, one query per name;
			// names not found in that space are dropped, and the stored viewer id is the label id,
			// not the name.
			String permLabelId = getPermissionLabelDao().loadPermLabelIdByName(permLabelName, spaceId);
			if (permLabelId != null) {
				userPermissionInfo = new PermissionInfo();
				String userUuid = UUID.randomUUID().toString();
				userPermissionInfo.setCreateTime(new Date());
				userPermissionInfo.setId(userUuid);
				userPermissionInfo.setPublishId(publishId);
				userPermissionInfo.setType(4);
				userPermissionInfo.setViewerId(permLabelId);
				permInfos.add(userPermissionInfo);
			}
		}
		return permInfos;
	}

	/**
	 * 设置权限信息
	 * 
	 * @param permissionInfos
	 * @param vo
	 * @param availablePermissionId
	 *            (List<String>userId, List<String>roleId)
	 * @param bSetAllText
	 * @throws IntegratedRuntimeException
	 */
	private void setRoleAndUser(List<PermissionInfo> permissionInfos,
			PublishVO vo, List<List<String>> availablePermissionId,
			Boolean bSetAllText) throws IntegratedRuntimeException {
		// A null entry list leaves the VO's users and roles as they were; an empty list sets both
		// to empty lists.
		if (null == permissionInfos) {
			return;
		}
		List<ValueTextPair> users = new ArrayList<ValueTextPair>();
		List<ValueTextPair> roles = new ArrayList<ValueTextPair>();
		List<List<String>> roleAndUserId = getRoleAndUserId(permissionInfos);
		List<String> userIds = roleAndUserId.get(0);
		List<String> roleIds = roleAndUserId.get(1);

		// Only ids present in the pre-validated lists from getAvailablePermissionId are shown, so
		// deleted users and roles drop out; order follows this publish's entry order.
		List<String> newUserIds = availablePermissionId.get(0);
		List<String> newRoleIds = availablePermissionId.get(1);

		if (userIds != null && userIds.size() > 0) {
			for (int i = 0; i < userIds.size(); i++) {
				if (newUserIds.contains(userIds.get(i))) {
					ValueTextPair pairUser = new ValueTextPair();
					String userId = userIds.get(i);
					pairUser.setValue(userId);
					// Name lookups are limited: text is filled for a preset publish, for the first
					// kept pair, or when bSetAllText is true, which is unboxed and so must not be
					// null when reached. Example with three valid users, not preset, bSetAllText
					// false: only the first pair gets text, the other two carry only the id.
					if (vo.isPreset() || users.size() == 0 || bSetAllText) {
						String userName = IntegratedHelper.getUserName(userId);
						pairUser.setText(userName);
					}
					users.add(pairUser);
				}
			}
		}
		if (roleIds != null && roleIds.size() > 0) {
			for (int i = 0; i < roleIds.size(); i++) {
				if (newRoleIds.contains(roleIds.get(i))) {
					ValueTextPair pairRole = new ValueTextPair();
					String roleId = roleIds.get(i);
					pairRole.setValue(roleId);
					if (vo.isPreset() || roles.size() == 0 || bSetAllText) {
						String roleName = IntegratedHelper.getRoleName(roleId);
						pairRole.setText(roleName);
					}
					roles.add(pairRole);
				}
			}
		}
		// Both lists are replaced even when empty.
		vo.setUsers(users);
		vo.setRoles(roles);
	}

	/**
	 * 设置权限标签及其操作权限
	 */
	private void setPermissionLabel(List<PermissionInfo> permissionInfos,
									PublishVO vo) throws AbstractIntegratedException, SQLException {
		// Only type 4 entries contribute, and their viewer ids are permission label ids.
		List<String> permLabelIds = new ArrayList<String>(10);
		if (CollectionUtils.isNotEmpty(permissionInfos)) {
			for (int i = 0; i < permissionInfos.size(); i++) {
				PermissionInfo permissionInfo = permissionInfos.get(i);
				if (permissionInfo.getType() == 4) {
					permLabelIds.add(permissionInfo.getViewerId());
				}
			}
		}
		List<PermissionLabelPO> permissionLabelPOS = getPermissionLabelDao().loadPermLabelByIds(
				permLabelIds);
		// When no label record is found an empty list is set rather than null, so the VO always
		// carries a list after this call.
		if (CollectionUtils.isEmpty(permissionLabelPOS)) {
			vo.setPermLabels(new ArrayList<PermissionLabelVO>(1));
			return;
		}

		int size = permissionLabelPOS.size();
		List<PermissionLabelVO> permissionLabelVOs = new ArrayList<PermissionLabelVO>(
				size);
		Map<String, PermissionLabelVO> permLabelMap = new HashMap<String, PermissionLabelVO>(
				size);
		// Each label VO starts with an empty operate-permission list and is indexed by label id,
		// so the operate permissions loaded next can be attached in one pass.
		for (int i = 0; i < size; i++) {
			PermissionLabelVO permissionLabelVO = permissionLabelPOS.get(i).toVO();
			permissionLabelVO.setOperatePerms(new ArrayList<OperatePermission>(10));
			permissionLabelVOs.add(permissionLabelVO);
			permLabelMap.put(permissionLabelVO.getLabelId(), permissionLabelVO);
		}
		// Only ids of labels that were actually found are queried, so entries pointing at missing
		// labels contribute nothing.
		List<String> availablePermLabelIds = new ArrayList<String>(
				permLabelMap.keySet());
		// 获取操作权限
		List<OperatePermission> operatePermissions = getPermissionLabelDao()
				.loadOperatePermission(availablePermLabelIds);
		for (int i = 0; i < operatePermissions.size(); i++) {
			OperatePermission operatePermission = operatePermissions.get(i);
			PermissionLabelVO permissionLabelVO = permLabelMap
					.get(operatePermission.getPermLabelId());
			// Each operate permission is appended to the label VO whose id equals its permLabelId.
			permissionLabelVO.getOperatePerms().add(operatePermission);
		}
		vo.setPermLabels(permissionLabelVOs);
	}

	/**
	 * 判断图册的来源类型
	 * 
	 * @param publishPO
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public PublishSourceEnum confirmSourceTypeByPublishInfo(PublishPO publishPO)
			throws AbstractIntegratedException, SQLException {
		return PublishSourceDomainFactory.confirmSourceTypeByPublishInfo(
				this.userContext, this.tx, this.dbExecutor, publishPO);
	}

	/**
	 * 加载某个操作的权限数据， 操作的最终权限以及通过父节点继承的权限配置
	 * 
	 * @param publishId
	 *            当前图册id
	 * @param dsbPublishId
	 *            推送图册id
	 * @param isContainSelf
	 *            是否需要包含自身的操作
	 * @param isTimedPush
	 *            操作权限类别。true时代表查询定时推送的权限，false代表查询图册的权限（包括图册权限继承、权限标签、图册自定义权限）
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public Map<String, Integer> loadPublishOperList(String publishId,
													String dsbPublishId, boolean isContainSelf, boolean isTimedPush)
			throws AbstractIntegratedException, SQLException {
		// Steps: collect per-publish settings from the parent chain, the publish itself and the
		// pushed publish; for a non-timed push, AND in label-derived masks per publish and type;
		// then OR all publishes' masks per type and drop zeros. Example: parent settings give type
		// "1" 0b0101 and its labels 0b0110, merged 0b0100; the publish itself gives 0b0001; the
		// result for "1" is 0b0101.
		String userId = this.userContext.getUserId();
		Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(userId);
		Map<String, Integer> noOperAuthValueMap = new HashMap<String, Integer>(
				16);
		// 加载图册无权限标签时的操作权限
		Map<String, Map<String, Integer>> publishNoPermMap = loadOperPermWithoutPermLabel(
				publishId, dsbPublishId, isContainSelf, isTimedPush, userId,
				userRoleIds);
		// Timed-push queries skip labels entirely, so their masks come only from stored settings.
		if (!isTimedPush) {
			// 加载权限标签带来的操作权限
			Map<String, Map<String, Integer>> permLabelPermMap = loadOperPermFromPermLabel(
					publishId, dsbPublishId, isContainSelf, userId, userRoleIds);
			// 合并权限
			mergePublishNoPermValue(publishNoPermMap, permLabelPermMap);
		}
		// With no publish records there is nothing to restrict, and an empty map is returned.
		if (publishNoPermMap == null || publishNoPermMap.isEmpty()) {
			return noOperAuthValueMap;
		}
		// 将所有父节点的无权限值（取并集）
		Iterator<Map<String, Integer>> iterator = publishNoPermMap.values()
				.iterator();
		while (iterator.hasNext()) {
			Iterator<Map.Entry<String, Integer>> noPermValueIterator = iterator
					.next().entrySet().iterator();
			while (noPermValueIterator.hasNext()) {
				Map.Entry<String, Integer> noPermValueMap = noPermValueIterator
						.next();
				// A bit set by any publish in the chain stays set, so a restriction on an ancestor
				// applies to its descendants; a type seen for the first time starts from 0.
				int noOperAuthValue = noOperAuthValueMap
						.containsKey(noPermValueMap.getKey()) ? noOperAuthValueMap
						.get(noPermValueMap.getKey()) : 0;
				noOperAuthValueMap.put(noPermValueMap.getKey(),
						noOperAuthValue | noPermValueMap.getValue());
			}
		}
		// 过滤掉无权限值为0的操作类型
		Map<String, Integer> result = new HashMap<String, Integer>(16);
		Iterator<Map.Entry<String, Integer>> noOperAuthValueIterator = noOperAuthValueMap
				.entrySet().iterator();
		while (noOperAuthValueIterator.hasNext()) {
			Map.Entry<String, Integer> next = noOperAuthValueIterator.next();
			// Types whose union is 0 carry no restriction and are left out, so a missing key means
			// every operation of that type is allowed.
			if (next.getValue() != 0) {
				result.put(next.getKey(), next.getValue());
			}
		}
		return result;
	}

	/**
	 * 合并两类权限（图册权限继承、权限标签）的无权限值，同一图册同一类型取交集
	 * @param targetNoPermMap
	 * @param sourcePermMap
	 */
	private void mergePublishNoPermValue(
			Map<String, Map<String, Integer>> targetNoPermMap,
			Map<String, Map<String, Integer>> sourcePermMap) {
		// Merges in place into targetNoPermMap: a publish present only in the source is copied
		// over, a type present only in the source is added, and a type in both keeps only the bits
		// set in both. Example: target 0b1100 and source 0b1010 give 0b1000, so an operation stays
		// denied only if settings and labels both deny it.
		Iterator<Map.Entry<String, Map<String, Integer>>> sourceIterator = sourcePermMap.entrySet().iterator();
		while (sourceIterator.hasNext()) {
			Map.Entry<String, Map<String, Integer>> sourceNext = sourceIterator.next();
			Map<String, Integer> oneTargetNoPermMap = targetNoPermMap.get(sourceNext.getKey());
			// The source's inner map is put directly, so the target and source then share that map
			// object.
			if (oneTargetNoPermMap == null) {
				targetNoPermMap.put(sourceNext.getKey(), sourceNext.getValue());
				continue;
			}
			Iterator<Map.Entry<String, Integer>> sourceNoPermValueIterator = sourceNext.getValue().entrySet().iterator();
			while (sourceNoPermValueIterator.hasNext()) {
				Map.Entry<String, Integer> sourceNoPermValueMap = sourceNoPermValueIterator.next();
				int noOperAuthValue = sourceNoPermValueMap.getValue();
				if (oneTargetNoPermMap.containsKey(sourceNoPermValueMap.getKey())) {
					// 合并无权限值
					noOperAuthValue =  oneTargetNoPermMap.get(sourceNoPermValueMap.getKey()) & noOperAuthValue;
				}
				oneTargetNoPermMap.put(sourceNoPermValueMap.getKey(), noOperAuthValue);
			}
		}
	}

	private Map<String, Map<String, Integer>> loadOperPermWithoutPermLabel(
			String publishId, String dsbPublishId, boolean isContainSelf,
			boolean isTimedPush, String userId, Set<String> roleIds)
			throws AbstractIntegratedException, SQLException {
		// Returns publish id to operation type to mask. Work is done only when publishId is
		// accepted by PublishUtil.isPublish or a pushed publish id is given; otherwise the map is
		// empty.
		Map<String, Map<String, Integer>> noOperAuthValueMap = new HashMap<String, Map<String, Integer>>(
				16);
		if ((publishId != null && PublishUtil.isPublish(publishId))
				|| dsbPublishId != null) {
			PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(
					publishId);
			// Without a stored publish and without a pushed publish there is nothing to read, so
			// the empty map is returned.
			if (publishPO == null && dsbPublishId == null) {
				return noOperAuthValueMap;
			}
			List<PublishOperPermissionsPO> allParentNoOperAuthValueUnion = new ArrayList<PublishOperPermissionsPO>(
					16);
			// Settings of the ancestors, plus the publish itself when isContainSelf is true, come
			// from one DAO call filtered by the user and the user's roles.
			if (publishPO != null) {
				List<PublishOperPermissionsPO> publishOperPermissionsPOS = getPublishOperPermissionsDao()
						.loadAllParentNoOperAuthValueUnion(publishPO,
								isContainSelf, userId, roleIds);
				// For timed push the long-image types lose their analysis bits before grouping,
				// through delPublishAndTimedPushPermission, which edits the DAO's list in place.
				if (isTimedPush) {
					delPublishAndTimedPushPermission(publishOperPermissionsPOS);
				}
				allParentNoOperAuthValueUnion.addAll(publishOperPermissionsPOS);
				// The publish's own timed-push settings are added only when both isContainSelf and
				// isTimedPush hold.
				if (isContainSelf && isTimedPush) {
					allParentNoOperAuthValueUnion
							.addAll(getPublishOperPermissionsDao()
									.loadTimedPushPermissionInfo(publishId));
				}
			}
			// The pushed publish contributes its timed-push settings for timed push, and otherwise
			// its own settings filtered by user and roles.
			if (dsbPublishId != null) {
				// 如果是定时推送的权限需要加载定时推送的权限
				allParentNoOperAuthValueUnion.addAll(isTimedPush ? getPublishOperPermissionsDao()
						.loadTimedPushPermissionInfo(dsbPublishId) :
						getPublishOperPermissionsDao().loadPubOperByPubId(dsbPublishId, userId, roleIds));
			}
			for (PublishOperPermissionsPO publishOperPermissionsPO : allParentNoOperAuthValueUnion) {
				String tempPublishId = publishOperPermissionsPO.getPublishId();
				Map<String, Integer> onePublishPermMap = noOperAuthValueMap.get(tempPublishId);
				if (onePublishPermMap == null) {
					onePublishPermMap = new HashMap<String, Integer>(16);
					noOperAuthValueMap.put(tempPublishId, onePublishPermMap);
				}
				// Records are grouped by publish id and type; a later record with the same publish
				// and type replaces the earlier value instead of being combined with it.
				onePublishPermMap.put(publishOperPermissionsPO.getType(), publishOperPermissionsPO.getNoOperAuthValue());
			}
			return noOperAuthValueMap;
		}
		return noOperAuthValueMap;
	}

	private Map<String, Map<String, Integer>> loadOperPermFromPermLabel(
			String publishId, String dsbPublishId, boolean isContainSelf, String userId, Set<String> userRoleIds)
			throws AbstractIntegratedException, SQLException {
		Map<String, Map<String, Integer>> noOperAuthValueMap = new HashMap<String, Map<String, Integer>>(
				16);
		// Uses the same guard and returns the same shape as loadOperPermWithoutPermLabel, but
		// derives the masks from the permission labels attached to each publish in the chain.
		if ((publishId != null && PublishUtil.isPublish(publishId))
				|| dsbPublishId != null) {
			PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(
					publishId);
			if (publishPO == null && dsbPublishId == null) {
				return noOperAuthValueMap;
			}
			List<String> publishIds = new ArrayList<String>(10);
			if (publishPO != null) {
				// The parent path is a comma-separated list of ancestor ids; each becomes a
				// candidate, followed by the publish itself when isContainSelf and by the pushed
				// publish when given.
				if (StringUtils.isNotEmpty(publishPO
						.getParentPublishIdFullPath())) {
					String[] parentPublishIds = publishPO
							.getParentPublishIdFullPath().split(",");
					for (String parentPublishId : parentPublishIds) {
						publishIds.add(parentPublishId);
					}
				}
				if (isContainSelf) {
					publishIds.add(publishPO.getId());
				}
			}
			if (dsbPublishId != null) {
				publishIds.add(dsbPublishId);
			}

			// Publishes without labels are absent from the returned keys, and when none has a
			// label the method stops with an empty map.
			Map<String, List<String>> permLabelIdMap = getPublishInfoDao()
					.loadPermLabelIds(publishIds);
			List<String> publishIdWithPermLabel = new ArrayList<String>(
					permLabelIdMap.keySet());
			if (CollectionUtils.isEmpty(publishIdWithPermLabel)) {
				return noOperAuthValueMap;
			}
			Map<String, SceneType> sceneTypeMap = getPublishInfoDao()
					.loadPublishSceneType(publishIdWithPermLabel);
			// Label ids of all publishes are merged into one set, so their operate permissions,
			// filtered by user and roles and with no scene filter, are loaded in one query.
			Set<String> permLabelIdSet = new HashSet<String>(10);
			for (Iterator<List<String>> permLabelIterator = permLabelIdMap
					.values().iterator(); permLabelIterator.hasNext();) {
				permLabelIdSet.addAll(permLabelIterator.next());
			}
			
			List<OperatePermission> operatePermissions = getPermissionLabelDao()
					.loadOperatePermission(new ArrayList(permLabelIdSet), null, userId, userRoleIds);

			Map<String, List<OperatePermission>> operatePermMap = new HashMap<String, List<OperatePermission>>(
					16);
			// Each operate permission is assigned to every publish whose label list contains its
			// label id, so a label shared by two publishes counts for both.
			for (int i = 0; i < operatePermissions.size(); i++) {
				OperatePermission operatePermission = operatePermissions.get(i);
				for (int j = 0; j < publishIdWithPermLabel.size(); j++) {
					String tempPublishId = publishIdWithPermLabel.get(j);
					List<String> permLabelIds = permLabelIdMap
							.get(tempPublishId);
					// 只归入该图册所关联的权限标签的操作权限
					if (!CollectionUtils.isEmpty(permLabelIds)
							&& permLabelIds.contains(operatePermission
									.getPermLabelId())) {
						List<OperatePermission> operatePerms = operatePermMap
								.get(tempPublishId);
						if (operatePerms == null) {
							operatePerms = new ArrayList<OperatePermission>(10);
							operatePermMap.put(tempPublishId, operatePerms);
						}
						operatePerms.add(operatePermission);
					}
				}
			}

			for (int i = 0; i < publishIdWithPermLabel.size(); i++) {
				String tempPublishId = publishIdWithPermLabel.get(i);
				List<OperatePermission> operatePerms = operatePermMap
						.get(tempPublishId);
				SceneType sceneType = sceneTypeMap.get(tempPublishId);
				// A publish gets an entry only when it has a scene type and at least one operate
				// permission; the DAO turns that list into type-to-mask for the scene.
				if (sceneType != null && !CollectionUtils.isEmpty(operatePerms)) {
					Map<String, Integer> onePublishPermMap = getPermissionLabelDao()
							.loadOperPermFromPermLabel(operatePerms, sceneType);
					noOperAuthValueMap.put(tempPublishId, onePublishPermMap);
				}
			}
			return noOperAuthValueMap;
		}
		return noOperAuthValueMap;

	}

	/**
	 * 从长图类操作权限中去掉图册分析和定时推送分析的无权限值，去掉后值为0的记录被移除
	 * @param publishOperPermissionsPOS
	 */
	public void delPublishAndTimedPushPermission(
			List<PublishOperPermissionsPO> publishOperPermissionsPOS) {
		// Only records of type LONGER or SQUARE_LONGER change. For each, the analysis_publish and
		// analysis_timepush codes are subtracted when isExistsInNoOperaAuth reports them present;
		// checking first keeps a code that is absent from being subtracted. A record left at 0 is
		// removed from the list.
		if (publishOperPermissionsPOS.size() > 0) {
			for (int i = 0; i < publishOperPermissionsPOS.size(); i++) {
				PublishOperPermissionsPO publishOperPermissionsPO = publishOperPermissionsPOS
						.get(i);
				if (OperTypeEnum.LONGER.getOperTypeVal().equals(
						publishOperPermissionsPO.getType())
						|| OperTypeEnum.SQUARE_LONGER.getOperTypeVal().equals(
								publishOperPermissionsPO.getType())) {
					Integer noOperAuthValue = publishOperPermissionsPO
							.getNoOperAuthValue();
					if (OperCodeEnum.isExistsInNoOperaAuth(noOperAuthValue,
							OperCodeEnum.analysis_publish)) {
						noOperAuthValue = noOperAuthValue
								- OperCodeEnum
										.getExistsOperaAuthValue(OperCodeEnum.analysis_publish);
					}
					if (OperCodeEnum.isExistsInNoOperaAuth(noOperAuthValue,
							OperCodeEnum.analysis_timepush)) {
						noOperAuthValue = noOperAuthValue
								- OperCodeEnum
										.getExistsOperaAuthValue(OperCodeEnum.analysis_timepush);
					}
					// Removing shifts the next element into index i, so i is decremented to visit
					// it on the next pass; without that, the element after each removal would be
					// skipped.
					if (noOperAuthValue == 0) {
						publishOperPermissionsPOS.remove(i);
						// 移除后下一个元素前移到当前下标
						i--;
					} else {
						publishOperPermissionsPO
								.setNoOperAuthValue(noOperAuthValue);
					}
				}
			}
		}
	}

	/**
	 * 根据publishId只返回该图册对自己的操作权限
	 * @param publishId
	 * @param timedPush
	 * @return 各个操作对应的无权限
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public Map<String, Integer> loadSelfOperByPublishId(String publishId,
			boolean timedPush) throws AbstractIntegratedException, SQLException {
		String userId = this.userContext.getUserId();
		Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(userId);
		// Only the publish's own records are read, not its ancestors'; timedPush picks timed-push
		// settings or the settings filtered by user and roles.
		List<PublishOperPermissionsPO> selfPublishOperPOList = timedPush ? getPublishOperPermissionsDao()
				.loadTimedPushPermissionInfo(publishId)
				: getPublishOperPermissionsDao().loadPubOperByPubId(publishId,
						userId, userRoleIds);
		Map<String, Integer> noOperAuthValueMapByType = new HashMap<String, Integer>(
				3);
		// Own records of one type are ORed starting from 0: two records 0b0001 and 0b0100 give
		// 0b0101.
		for (PublishOperPermissionsPO publishOperPermissionsPO : selfPublishOperPOList) {
			if (noOperAuthValueMapByType.get(publishOperPermissionsPO.getType()) == null) {
				noOperAuthValueMapByType.put(publishOperPermissionsPO.getType(),
						0);
			}
			int noOperAuthValue = noOperAuthValueMapByType
					.get(publishOperPermissionsPO.getType());
			noOperAuthValueMapByType
					.put(publishOperPermissionsPO.getType(),
							noOperAuthValue
									| publishOperPermissionsPO
											.getNoOperAuthValue());
		}
		// For non-timed calls, labels on the publish refine the mask: each label operate
		// permission of the publish's scene is ANDed into an existing type, or sets the value when
		// the type is new.
		if (!timedPush) {
			List<String> permLabelIds = getPublishInfoDao().loadPermLabelIds(
					publishId);
			if (CollectionUtils.isNotEmpty(permLabelIds)) {
				SceneType sceneType = getPublishInfoDao()
						.loadPublishSceneType(publishId);
				List<OperatePermission> operatePerms = getPermissionLabelDao()
						.loadOperatePermission(permLabelIds, sceneType,
								userContext.getUserId(),
								IntegratedHelper.getUserRoleIds());
				for (int i = 0; i < operatePerms.size(); i++) {
					OperatePermission operatePerm = operatePerms.get(i);
					// Permissions whose scene name differs from the publish's scene are skipped,
					// and so are all of them when the publish has no scene type.
					if (sceneType != null && operatePerm.getSceneType().equals(sceneType.name())) {
						// The operate type is turned into a string so that it matches the string
						// type keys taken from the settings records.
						String operateType = Integer.toString(operatePerm
								.getOperateType());
						int noOperAuthValue = operatePerm.getNoPermValue();
						if (noOperAuthValueMapByType
								.containsKey(operateType)) {
							noOperAuthValue = noOperAuthValueMapByType
									.get(operateType) & noOperAuthValue;
						}
						noOperAuthValueMapByType.put(operateType,
								noOperAuthValue);
					}
				}
			} 
		}
		return noOperAuthValueMapByType;
	}

	public void judgePublishOperAuth(String publishId, String dsbPublishId,
			OperCodeEnum operCodeEnum) throws AbstractIntegratedException,
			SQLException, PublishSourcePublishNotExistException,
			PublishNoOperAuthException {
		// Defaults isContainSelf to true, so the publish's own settings count as well as its
		// ancestors'.
		judgePublishOperAuth(publishId, dsbPublishId, operCodeEnum, true);
	}
	public void judgePublishOperAuth(String publishId, String dsbPublishId,
			OperCodeEnum operCodeEnum, boolean isContainSelf)
			throws AbstractIntegratedException, SQLException,
			PublishSourcePublishNotExistException, PublishNoOperAuthException {
		// Always uses non-timed masks. The masks of all types are ORed into one value before the
		// test, so a code denied under any type is denied here; example: type "1" 0b0010 and type
		// "2" 0b0100 give 0b0110.
		Map<String, Integer> noOperAuthMap = loadPublishOperList(publishId,
				dsbPublishId, isContainSelf, false);
		int noOperAuthValue = 0;
		for (Map.Entry<String, Integer> noOperAuthEntry : noOperAuthMap
				.entrySet()) {
			noOperAuthValue |= noOperAuthEntry.getValue();
		}
		// Returns normally when allowed; denial is signalled only by PublishNoOperAuthException.
		if (OperCodeEnum.isExistsInNoOperaAuth(noOperAuthValue, operCodeEnum)) {
			throw new PublishNoOperAuthException();
		}
	}

	/**
	 * 非编辑时返回当前图册的name和creatorName，编辑时返回其直接父图册的name和creatorName
	 * 
	 * @param publishId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public PublishVO loadParentPublishVO(String publishId, boolean isEdit)
			throws AbstractIntegratedException, SQLException {
		// An empty VO, never null, is returned for a blank id, an unknown publish, or, when
		// editing, a publish with no parent path.
		PublishVO parentPublishVo = new PublishVO();
		if (StringUtils.isEmpty(publishId)) {
			return parentPublishVo;
		}
		// 先查自身publish
		PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(
				publishId);
		if (publishPO == null) {
			return parentPublishVo;
		}
		if (!isEdit) {
			parentPublishVo.setName(publishPO.getName());
			parentPublishVo.setCreatorName(IntegratedHelper
					.getUserName(publishPO.getCreatorId()));
			return parentPublishVo;
		}
		String parentPublishIdFullPath = publishPO
				.getParentPublishIdFullPath();
		if (StringUtils.isEmpty(parentPublishIdFullPath)) {
			return parentPublishVo;
		}
		// The last id of the comma-separated parent path is taken as the direct parent: for
		// "a,b,c" it is "c". A parent that no longer exists leaves the VO empty.
		String[] parentPublishIds = parentPublishIdFullPath.split(",");
		// 查询父图册的id
		String parentPublishId = parentPublishIds[parentPublishIds.length - 1];
		PublishPO parentPublishPO = getPublishInfoDao()
				.getPublishInfoByInfoId(parentPublishId);
		if (parentPublishPO != null) {
			parentPublishVo.setName(parentPublishPO.getName());
			parentPublishVo.setCreatorName(IntegratedHelper
					.getUserName(parentPublishPO.getCreatorId()));
		}
		return parentPublishVo;
	}

	/**
	 * @param publishId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public Map<String, Integer> loadUserCancelPermission(String publishId)
			throws AbstractIntegratedException, SQLException {
		return getPublishInfoDao().loadUserCancelPermission(publishId);
	}

	public boolean existPublishInfo(String userId, PublishSourceEnum source,
			String tagId) throws AbstractIntegratedException, SQLException {
		return getPublishInfoDao().existPublishInfo(userId, source, tagId);
	}

	public String getSpaceIdByTagId(PublishSourceEnum source, String tagId)
			throws AbstractIntegratedException, SQLException {
		return getPublishInfoDao().getSpaceIdByTagId(source, tagId);
	}
	public boolean existPublishInfo(String spaceId)
			throws AbstractIntegratedException, SQLException {
		return getPublishInfoDao().existPublishInfo(spaceId);
	}

	/**
	 * 根据图册id判断是否存在轻应用推送
	 * @param publishId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public boolean existLappPushInfo(String publishId)
			throws AbstractIntegratedException, SQLException {
		return getPublishInfoDao().existLappPushInfo(publishId);
	}

	public Set<String> getUserIdsByRoleIdAndPermLabelId(List<String> roleIds,
			List<String> permLabelIds, String sceneTypeStr, String publishId)
			throws AbstractIntegratedException, SQLException {
		// Returns the distinct user ids reached through the given roles and through the users and
		// roles targeted by the given labels; roles are gathered in a set first, so each role is
		// expanded to users once.
		Set<String> userIds = new HashSet<String>(16);
		Set<String> totalRoleIds = new HashSet<String>(16);
		if (CollectionUtils.isNotEmpty(roleIds)) {
			totalRoleIds.addAll(roleIds);
		}
		if (CollectionUtils.isNotEmpty(permLabelIds)) {
			// An empty scene string falls back to the publish's stored scene type; otherwise the
			// string must name a SceneType constant, since valueOf throws IllegalArgumentException
			// for any other text.
			SceneType sceneType = StringUtils.isEmpty(sceneTypeStr) ? getPublishInfoDao()
					.loadPublishSceneType(publishId) :SceneType.valueOf(sceneTypeStr);
			// Labels are first narrowed to those available for the scene, and only the targets of
			// those labels are expanded.
			List<String> availablePermLabelIds = getPermissionLabelDao()
					.loadAvailablePermLabelIds(permLabelIds, sceneType);
			List<PermissionLabelTarget> labelTargets = getPermissionLabelDao()
					.loadTargetsByLabelIds(availablePermLabelIds);
			if (CollectionUtils.isNotEmpty(labelTargets)) {
				for (int i = 0; i < labelTargets.size(); i++) {
					PermissionLabelTarget labelTarget = labelTargets.get(i);
					// Targets whose type is neither user nor role are ignored.
					if (labelTarget.getTargetType() == PermTargetType.USER
							.getValue()) {
						userIds.add(labelTarget.getTargetId());
					} else if (labelTarget.getTargetType() == PermTargetType.ROLE
							.getValue()) {
						totalRoleIds.add(labelTarget.getTargetId());
					}
				}
			}
		}
		for (Iterator<String> roleIterator = totalRoleIds.iterator(); roleIterator
				.hasNext();) {
			userIds.addAll(IntegratedHelper.getUserIdsByRoleId(roleIterator
					.next()));
		}
		return userIds;
	}

	public List<ValueTextPair> getUserNameByUserId(List<Long> userIds)
			throws IntegratedRuntimeException {
		// Null or empty input returns a fresh empty list. Users missing from the helper's map are
		// skipped, so the result keeps input order but can be shorter than the input.
		if (CollectionUtils.isEmpty(userIds)) {
			return new ArrayList<ValueTextPair>(1);
		}
		List<ValueTextPair> userNames = new ArrayList<ValueTextPair>(
				userIds.size());
		Map<String, Map<String, Object>> userMap = IntegratedHelper.getUserAndName(userIds);
		if(userMap == null){
			return userNames;
		}
		String presetUserId = IntegratedHelper.getPresetUserId();
		for (int i = 0; i < userIds.size(); i++) {
			Long userId = userIds.get(i);
			Map<String, Object> user = userMap.get(userId.toString());
			if (user != null) {
				ValueTextPair userName = new ValueTextPair();
				// For the preset user both text and value are the name field; every other user
				// gets the name as text and the username field as value.
				if (presetUserId.equals(userId.toString())) {
					userName.setText((String)user.get("name"));
					userName.setValue((String)user.get("name"));
				} else {
					userName.setText(user.get("name").toString());
					userName.setValue((String)user.get("username"));
				}
				userNames.add(userName);
			}
		}
		return userNames;
	}

	public List<ValueTextPair> getRoleNameByRoleId(List<String> roleIds)
			throws IntegratedRuntimeException {
		if (CollectionUtils.isEmpty(roleIds)) {
			return new ArrayList<ValueTextPair>(1);
		}
		List<ValueTextPair> roleNames = new ArrayList<ValueTextPair>(
				roleIds.size());
		for (int i = 0; i < roleIds.size(); i++) {
			// Each role costs two helper lookups; the pair's value is the role number rather than
			// the role id, and neither result is checked for null.
			String roleName = IntegratedHelper.getRoleName(roleIds.get(i));
			String roleNum = IntegratedHelper.getRoleNum(roleIds.get(i));

			ValueTextPair roleNamePair = new ValueTextPair();
			roleNamePair.setText(roleName);
			roleNamePair.setValue(roleNum);
			roleNames.add(roleNamePair);
		}
		return roleNames;
	}

	/**
	 * 填充权限对象的名称
	 * @param permissionObjects
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public void setPermissionName(List<PermissionObject> permissionObjects)
			throws AbstractIntegratedException, SQLException {
		// Fills viewer names in two passes: role names are looked up one by one in the first pass,
		// while user and label ids are gathered and resolved in one batch each.
		if (CollectionUtils.isEmpty(permissionObjects)) {
			return;
		}
		List<String> userIds = new ArrayList<String>(10);
		List<String> permLabelIds = new ArrayList<String>(10);
		for (int i = 0; i < permissionObjects.size(); i++) {
			PermissionObject permissionObject = permissionObjects.get(i);
			PermissionInfo permissionInfo = permissionObject
					.getPermissionInfo();
			// The numeric entry type is mapped to PermissionTypeEnum; types other than role, user
			// and perm_label get no name.
			PermissionTypeEnum permissionType = PermissionTypeEnum
					.getSchemaTypeEnum(permissionInfo.getType());
			String viewerId = permissionInfo.getViewerId();
			if (permissionType == PermissionTypeEnum.role) {
				String roleName = IntegratedHelper.getRoleName(viewerId);
				permissionObject.setViewerName(roleName);
			} else if (permissionType == PermissionTypeEnum.user) {
				userIds.add(viewerId);
			} else if (permissionType == PermissionTypeEnum.perm_label) {
				permLabelIds.add(viewerId);
			}
		}
		// 查询用户名
		Map<String, String> userNameMap = null;
		Boolean hasUserName = false;
		// hasUserName and hasPermLabelName become true only when a batch lookup returned a
		// non-empty map.
		if (CollectionUtils.isNotEmpty(userIds)) {
			userNameMap = IntegratedHelper.getUserNamesByUserIds(userIds);
			hasUserName = (userNameMap != null && userNameMap.size() > 0);
		}
		// 查询权限标签名称
		Map<String, String> permLabelNameMap = null;
		Boolean hasPermLabelName = false;
		if (CollectionUtils.isNotEmpty(permLabelIds)) {
			permLabelNameMap = getPermissionLabelDao().loadPermLabelNameByIds(permLabelIds);
			hasPermLabelName = (permLabelNameMap != null && permLabelNameMap.size() > 0);
		}
		// 填充用户名称或权限标签名称
		if (!hasUserName && !hasPermLabelName) {
			// When neither batch found a name, user and label entries keep whatever viewer name
			// they had.
			return;
		}
		// Ids absent from a returned map get a null viewer name.
		for (int i = 0; i < permissionObjects.size(); i++) {
			PermissionObject permissionObject = permissionObjects.get(i);
			PermissionInfo permissionInfo = permissionObject
					.getPermissionInfo();
			PermissionTypeEnum permissionType = PermissionTypeEnum
					.getSchemaTypeEnum(permissionInfo.getType());
			String viewerId = permissionInfo.getViewerId();
			if (permissionType == PermissionTypeEnum.user) {
				permissionObject.setViewerName(userNameMap.get(viewerId));
			} else if (permissionType == PermissionTypeEnum.perm_label) {
				permissionObject.setViewerName(permLabelNameMap.get(viewerId));
			}
		}
	}

	/**
	 * 根据tagId、source及spaceId获取图册列表
	 * 
	 * @param tagId
	 * @param source
	 * @param spaceId
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<PublishVO> loadPublishInfos(String tagId,
			String source, String spaceId) throws SQLException,
			AbstractIntegratedException {
		// Copies only id, name, target type and path into new VOs; a null or empty DAO result
		// gives an empty list.
		List<PublishPO> publishPOS = getPublishInfoDao().loadPublishInfos(tagId, source, spaceId);
		if (null != publishPOS && !publishPOS.isEmpty()) {
			List<PublishVO> publishVOS = new ArrayList<PublishVO>(10);
			for (int i = 0; i < publishPOS.size(); i++) {
				PublishVO publishVO = new PublishVO();
				PublishPO publishPO = publishPOS.get(i);
				publishVO.setId(publishPO.getId());
				publishVO.setName(publishPO.getName());
				publishVO.setPublishTargetType(publishPO.getPublishTargetType());
				publishVO.setPath(publishPO.getPath());
				publishVOS.add(publishVO);
			}
			return publishVOS;
		} else {
			return new ArrayList<PublishVO>(0);
		}
	}

	public boolean checkPublishPermPermission() {
		return IntegratedHelper.checkPublishPermPermission(this.userContext);
	}

	/**
	 * 加载图册下各用户的操作权限
	 * @param publishId
	 * @param searchText
	 * @return
	 * @throws SQLException
	 * @throws AbstractIntegratedException
	 */
	public Map<String, Object> loadUserPermissionsByPublishId(String publishId, String searchText)
			throws SQLException, AbstractIntegratedException {
		// 保存图册相关的权限信息
		List<OperPermissionVO> userPermissionList = new ArrayList<OperPermissionVO>(8);
		// Returns a map with "data", the matching users with merged masks and display names, and
		// "totalRow". The DAO fills the user and role permission lists and the role id set passed
		// to it in place.
		List<OperPermissionVO> rolePermissionList = new ArrayList<OperPermissionVO>(8);
		Set<Long> userIds = new HashSet<Long>(8);
		final Set<String> roleIds = new HashSet<String>(8);

		getPublishInfoDao().collectUserPermissionsByPublishId(publishId, userPermissionList, rolePermissionList, roleIds);
		// 拥有者
		final String ownerId;
		// The owner is recognised only when the first user entry has type -1, so the order of the
		// DAO's list decides it.
		if (!CollectionUtils.isEmpty(userPermissionList)
			&& userPermissionList.get(0).getType() == -1) {
			ownerId = userPermissionList.get(0).getViewerId();
		} else {
			ownerId = null;
		}
		Map<String, UserOperVo> userOperVoMap = new LinkedHashMap<String, UserOperVo>(8);
		// User ids must be numeric strings, since Long.valueOf throws NumberFormatException
		// otherwise.
		for (OperPermissionVO operPermission : userPermissionList) {
			String userId = operPermission.getViewerId();
			userIds.add(Long.valueOf(userId));
			addToUserOperMap(userId, publishId, operPermission, userOperVoMap);
		}
		//所有拥有权限的角色,未被删除的角色
		Set<String> validRoleIds = new HashSet<String>(IntegratedHelper.getValidRoleIds(new ArrayList<String>(roleIds)));
		// Roles no longer valid are skipped, so their grants reach nobody; each remaining role is
		// expanded to its users, whose masks are merged with any direct grants.
		for (OperPermissionVO operPermission : rolePermissionList) {
			String roleId = operPermission.getViewerId();
			//如果拥有该权限的角色已被删除，则该角色下用户无该权限
			if (!validRoleIds.contains(roleId)) {
				continue;
			}
			List<String> userIdsByRoleId = IntegratedHelper.getUserIdsByRoleId(roleId);
			for (String userId : userIdsByRoleId) {
				userIds.add(Long.valueOf(userId));
				addToUserOperMap(userId, publishId, operPermission, userOperVoMap);
			}
		}

		// Ids pass through a Long set to remove duplicates between direct and role grants, then
		// back to strings for validation and to Long again for the name lookup.
		List<String> userIdStrings = new ArrayList<String>(8);
		for (long userId : userIds) {
			userIdStrings.add(String.valueOf(userId));
		}
		//取未删除的用户
		Set<String> validUserIds = new HashSet<String>(IntegratedHelper.getValidUserIds(userIdStrings));
		Set<Long> validLongUserIds = new HashSet<Long>(8);
		for (String userId : validUserIds) {
			validLongUserIds.add(Long.valueOf(userId));
		}

		ArrayList<UserOperVo> dataList = new ArrayList<UserOperVo>(8);
		// Only valid users are looked up, so deleted users are absent from the names map and from
		// the output; a null map is treated as empty.
		Map<String, Map<String, Object>> userNamesMap = IntegratedHelper.getUserAndName(new ArrayList<Long>(validLongUserIds));
		if (userNamesMap == null) {
			userNamesMap = new HashMap<String, Map<String, Object>>();
		}
		List<Map.Entry<String, Map<String, Object>>> userNameList
				= new ArrayList<Map.Entry<String, Map<String, Object>>>(userNamesMap.entrySet());
		//拥有者置顶,其他用户按姓名逆序排列
		Collections.sort(userNameList, new Comparator<Map.Entry<String, Map<String, Object>>>() {
			@Override
            public int compare(Map.Entry<String, Map<String, Object>> o1, Map.Entry<String, Map<String, Object>> o2 ) {
				// The owner sorts before everyone; the others are ordered by name plus username,
				// descending. Example: "Amy"+"a1" and "Bob"+"b1" put Bob first.
				if (ownerId != null) {
					if (o1.getKey().equals(ownerId)) {
						return -1;
					}
					if (o2.getKey().equals(ownerId)) {
						return 1;
					}
				}
				final String leftFullName = getFullName(o1);
				final String rightFullName = getFullName(o2);
				return rightFullName.compareTo(leftFullName);
            }

			private String getFullName(Map.Entry<String, Map<String, Object>> o) {
				Map<String, Object> nameMap = o.getValue();
				// Both name and username must be non-null in every entry, since toString is called
				// on each.
				return nameMap.get( "name").toString() + nameMap.get("username").toString();
			}
        });

		// Without a non-blank search text every sorted user counts; with one, totalRow is
		// recounted over the matches only.
		int totalRow = userNameList.size();
		if (StringUtils.isNotBlank(searchText)) {
			totalRow = 0;
		}

		for (Iterator<Map.Entry<String, Map<String, Object>>> iterator = userNameList.iterator(); iterator.hasNext();) {
			Map.Entry<String, Map<String, Object>> entry = iterator.next();
			String userId = entry.getKey();
			Map<String, Object> userAndNameMap = userNamesMap.get(userId);
			UserOperVo value = userOperVoMap.get(userId);
			String name = userAndNameMap.get("name").toString();
			String username = userAndNameMap.get("username").toString();
			// Matching is case-insensitive against either the name or the username; a null search
			// text keeps every user, and an empty one matches all because every string contains
			// "".
			if (searchText != null && !(name.toUpperCase().contains(searchText.toUpperCase())
				    || username.toUpperCase().contains(searchText.toUpperCase()))) {
				continue;
			}
			if (StringUtils.isNotBlank(searchText)) {
				totalRow++;
			}
			String fullName;
			// The username is compared with the preset user id; the preset user is shown by name
			// alone, others as name(username).
			if (username.equals(IntegratedHelper.getPresetUserId())) {
				fullName = name;
			} else {
				fullName = name + "(" + username + ")";
			}
			value.setUserName(fullName);
			value.setUserId(userId);
			dataList.add(value);

		}
		Map<String, Object> map = new HashMap<String, Object>(4);
		map.put("data", dataList);
		map.put("totalRow", totalRow);
		return map;
	}

	private void addToUserOperMap(String userId, String publishId, OperPermissionVO operPermission,
			Map<String, UserOperVo> userOperVoMap) {
		// Keeps one UserOperVo per user id, in first-seen order. A new VO is built on every call
		// but stored only for a new user; for a known user only its mask map changes, and two
		// grants of the same type keep the bits both deny, for example 0b0110 and 0b0011 give
		// 0b0010.
		UserOperVo userOperVo;
		Integer type = operPermission.getOperPermType();
		userOperVo = new UserOperVo();
		userOperVo.setPublishId(publishId);
		int noOperValueFromPerm = operPermission.getNoOperAuthValue();
		if (userOperVoMap.containsKey(userId)) {
			UserOperVo userOperVoFromMap = userOperVoMap.get(userId);
			Map<Integer, Integer> noOperValueMap = userOperVoFromMap.getNoOperValueMap();
			if (!noOperValueMap.containsKey(type)) {
				noOperValueMap.put(type, noOperValueFromPerm);
			} else {
				//出现多个相同类型数据的时候，用户没有的权限应该取交集.
				int noOperValueFromMap = noOperValueMap.get(type);
				noOperValueMap.put(type, noOperValueFromPerm & noOperValueFromMap);
			}
		} else {
			userOperVo.getNoOperValueMap().put(type, noOperValueFromPerm);
			userOperVoMap.put(userId, userOperVo);
		}
	}



	public Map<ValueTextPair, OperSourceObject> loadUserPermissionsDetail(String userId, String publishId)
			throws AbstractIntegratedException, SQLException {
		// Reuses the multi-publish DAO query with a one-element list, then groups the rows per
		// viewer.
		List<String> publishIds = Collections.singletonList(publishId);
		List<OperPermissionVO> operPermissionVOS = getPublishInfoDao().loadUserPermissionsDetail(userId, publishIds);
		return groupPermissionsDetailByViewerId(operPermissionVOS);
	}

	private Map<ValueTextPair, OperSourceObject> groupPermissionsDetailByViewerId(List<OperPermissionVO> operPermissionList)
			throws IntegratedRuntimeException {
		//权限数据ViewerId + Type作为唯一标识，排好序；值为OperSourceObject
		Map<ValueTextPair, OperSourceObject> viewerIdToOperMap = new LinkedHashMap<ValueTextPair, OperSourceObject>(8);
		// Rows are grouped under a ValueTextPair key holding the viewer id as value and the entry
		// type as text, and containsKey decides whether a row joins an existing group. Within a
		// group, repeated operation types keep the bits both rows deny.
		for (OperPermissionVO operPermission : operPermissionList) {
			String viewerId = operPermission.getViewerId();
			int type = operPermission.getType();
			Integer permType = operPermission.getOperPermType();
			Integer noOperAuthValue = operPermission.getNoOperAuthValue();
			String name = operPermission.getName();
			ValueTextPair pairKey = new ValueTextPair();
			pairKey.setValue(viewerId);
			pairKey.setText(String.valueOf(type));
			if (viewerIdToOperMap.containsKey(pairKey)) {
				OperSourceObject operSourceObject = viewerIdToOperMap.get(pairKey);
				final Map<Integer, Integer> noOperValueMap = operSourceObject.getNoOperValueMap();
				if (noOperValueMap.containsKey(permType)) {
					Integer preNoOperValue = noOperValueMap.get(permType);
					noOperValueMap.put(permType, noOperAuthValue & preNoOperValue);
				} else {
					noOperValueMap.put(permType, noOperAuthValue);
				}
			} else {
				OperSourceObject operSourceObject = new OperSourceObject();
				final Map<Integer, Integer> noOperValueMap = operSourceObject.getNoOperValueMap();
				operSourceObject.setViewerId(viewerId);
				operSourceObject.setName(name);
				operSourceObject.setType(type);
				noOperValueMap.put(permType, noOperAuthValue);
				viewerIdToOperMap.put(pairKey, operSourceObject);
			}
		}
		// Names from the rows are replaced: types -1 and 0 by the user name, type 1 by the role
		// name; other types keep the row's name.
		for (Map.Entry<ValueTextPair, OperSourceObject> entry : viewerIdToOperMap.entrySet()) {
			OperSourceObject value = entry.getValue();
			String viewerId = value.getViewerId();
			Integer type = value.getType();
			if (type == -1 || type == 0) {
				value.setName(IntegratedHelper.getUserName(viewerId));
			} else if (type == 1) {
				value.setName(IntegratedHelper.getRoleName(viewerId));
			}
		}
		// Sorted with the owner, type -1, last; other entries by type ascending and, within one
		// type, by name descending. The sorted entries are copied into a LinkedHashMap so the
		// order survives.
		List<Map.Entry<ValueTextPair, OperSourceObject>> entryList = new ArrayList<Map.Entry<ValueTextPair, OperSourceObject>>(viewerIdToOperMap.entrySet());
		Collections.sort(entryList, new Comparator<Map.Entry<ValueTextPair, OperSourceObject>>() {
			@Override
			public int compare(Map.Entry<ValueTextPair, OperSourceObject> o1, Map.Entry<ValueTextPair, OperSourceObject> o2) {
				Integer typeLeft = o1.getValue().getType();
				Integer typeRight = o2.getValue().getType();
				// 拥有者排在最后
				if (typeLeft == -1 || typeRight == -1) {
					// When either side is the owner, the owner side is placed after the other.
					return typeLeft == -1 ? 1 : -1;
				}
				if (typeLeft.equals(typeRight)) {
					return o2.getValue().getName().compareTo(o1.getValue().getName());
				} else {
					return typeLeft.compareTo(typeRight);
				}
			}
		});
		Map<ValueTextPair, OperSourceObject> sortedMap = new LinkedHashMap<ValueTextPair, OperSourceObject>(entryList.size());
		for (Map.Entry<ValueTextPair, OperSourceObject> entry : entryList) {
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		return sortedMap;
	}



	/**
	 * 加载具有查看权限的所有用户
	 * @return
	 * @throws AbstractIntegratedException
	 * @throws SQLException
	 */
	public List<UserInfoVO> loadAllUserWithPermission()
			throws AbstractIntegratedException, SQLException {
		Set<String> userIds = new LinkedHashSet<String>(8);
		Set<String> roleIds = new LinkedHashSet<String>(8);
		Map<String, Boolean> userIdsOnlyLapp = new HashMap<String, Boolean>(8);
		Map<String, Boolean> roleIdsOnlyLapp = new HashMap<String, Boolean>(8);
		// The DAO fills the direct user ids, the role ids and the two onlyLapp flag maps in place;
		// the linked sets keep the DAO's order for directly added users.
		getPublishInfoDao().collectAllUserWithPermission(userIds, roleIds, userIdsOnlyLapp, roleIdsOnlyLapp);

		//所有拥有权限的角色,未被删除的角色
		List<String> validRoleIds = IntegratedHelper.getValidRoleIds(new ArrayList<String>(roleIds));
		for (String roleId : validRoleIds) {
			List<String> userIdsByRoleId = IntegratedHelper.getUserIdsByRoleId(roleId);
			Boolean onlyLappByRole = roleIdsOnlyLapp.get(roleId);
			if (CollectionUtils.isNotEmpty(userIdsByRoleId)) {
				for (String userId : userIdsByRoleId) {
					// A role's onlyLapp flag is copied to each member unless the member already
					// holds Boolean.FALSE; a null or TRUE flag is overwritten, so with several
					// roles the last one processed decides. Example: user null and role TRUE give
					// TRUE; a user at FALSE stays FALSE.
					Boolean onlyLappByUser = userIdsOnlyLapp.get(userId);
					if (onlyLappByUser != Boolean.FALSE) {
						userIdsOnlyLapp.put(userId, onlyLappByRole);
					}
				}
				userIds.addAll(userIdsByRoleId);
			}
		}

		//取未删除的用户
		List<String> validUserIds = IntegratedHelper.getValidUserIds(new ArrayList<String>(userIds));

		// Only users still valid get an entry; the onlyLapp flag stays null when neither the user
		// nor any role set it.
		List<UserInfoVO> userInfoVOList = new ArrayList<UserInfoVO>(8);
		for (String userId : validUserIds) {
			UserInfoVO userInfoVO = new UserInfoVO();
			userInfoVO.setUserId(userId);
			userInfoVO.setOnlyLapp(userIdsOnlyLapp.get(userId));
			userInfoVOList.add(userInfoVO);
		}

		// Blank ids are skipped before Long.valueOf, which would throw NumberFormatException on
		// them.
		Set<Long> longUserIds = new HashSet<Long>();
		for (String userIdStr : validUserIds) {
			if (StringUtils.isNotBlank(userIdStr)) {
				longUserIds.add(Long.valueOf(userIdStr));
			}
		}
		Map<String, Map<String, Object>> userNamesMap =
				IntegratedHelper.getUserAndName(new ArrayList<Long>(longUserIds));
		String presetUserId = IntegratedHelper.getPresetUserId();
		if (userNamesMap != null) {
			for (UserInfoVO listItem : userInfoVOList) {
				String userIdStr = listItem.getUserId();
				Map<String, Object> userAndName = userNamesMap.get(userIdStr);
				if (userAndName != null) {
					String name = userAndName.get("name").toString();
					String userName = userAndName.get("username").toString();
					// When the username equals the preset user id the user is shown by name alone
					// with an empty second part; otherwise as name(username) split into the two
					// parts. Users with no names-map entry keep a null user name.
					if (userName.equals( presetUserId)) {
						listItem.setUserName(name);
						listItem.setFirstPartName(name);
						listItem.setSecondPartName("");
					} else {
						listItem.setUserName(name + "(" + userName + ")");
						listItem.setFirstPartName(name);
						listItem.setSecondPartName(userName);
					}
				}
			}
		}

		//按用户名逆序排列
		Collections.sort(userInfoVOList, new Comparator<UserInfoVO>() {
			@Override
			public int compare(UserInfoVO o1, UserInfoVO o2) {
				String left = o1.getUserName();
				String right = o2.getUserName();
				// Users with a null name sort last; the rest sort by name descending.
				if (left == null || right == null) {
					return left == right ? 0 : (left == null ? 1 : -1);
				}
				return right.compareTo(left);
			}
		});

		return userInfoVOList;
	}

	/**
	 * 分页查询用户可访问的图册信息
	 * @param userId  用户id
	 * @param targetPage 当前页
	 * @param pageSize 每页大小
	 * @param searchText 图册关键词搜索
	 * @param currentType 当前类型
	 * @param pathType 分类
	 * @param publishType 图册类型
	 * @param sortField 排序字段
	 * @param sortOrder 排序方式 asc 或 desc
	 * @return
	 * @throws PublishException
	 * @throws SQLException
	 */
	public Map<String, Object> loadAllPublishInfosByUserId(String userId,
			Integer targetPage, Integer pageSize, String searchText,
			String currentType, String pathType, String publishType,
			String sortField, String sortOrder, boolean isQingRpt, boolean hasLappContext) throws PublishException, SQLException {
		Integer totalRow = null;
		try {
			// Counts first and then pages: PaginationUtil corrects the requested page and size
			// against the count, and the page query uses the corrected size and offset. The
			// returned map echoes targetPage and pageSize as passed in, not the corrected values.
			totalRow = getPublishInfoDao().loadAllPublishInfosByUserIdCount(userId, searchText,
					currentType, pathType, publishType, isQingRpt, hasLappContext);
		} catch (AbstractIntegratedException e) {
			throw new PublishException(e);
		}
		final PaginationRequestData paginationData = PaginationUtil
				.getCorrectRequestData(totalRow, targetPage, pageSize);
		try {
			List<PublishInfoVO> publishInfoVOList;
			// The count is unboxed here, so it must not be null; with zero matches the page query
			// is skipped and an empty list returned.
			if (totalRow > 0) {
				Set<String> appMenuPublishIds = new HashSet<String>(5);
				Set<String> centerPaths = new HashSet<String>(5);
				Set<String> cardPaths = new HashSet<String>(5);
				Set<String> lappPublishIds = new HashSet<String>(5);
				// Besides the rows, the DAO fills four sets of ids or paths grouped by target
				// type, which are resolved below into target VOs.
				publishInfoVOList = getPublishInfoDao()
						.loadAllPublishInfosByUserId(userId,
								paginationData.getPageSize(),
								paginationData.getOffSet(), searchText,
								currentType, pathType, publishType, sortField,
								sortOrder, appMenuPublishIds, centerPaths, cardPaths, lappPublishIds,
								isQingRpt, hasLappContext);
				setUserPermission(userId, publishInfoVOList);
				
				HashMap<String, Object> publishVOMap = new HashMap<String, Object>(8);
				/** 填充图册原对象的全路径、图册名称等信息 */
				publishVOMap.putAll(getVOByIdOrPaths(appMenuPublishIds, 0));
				// Target types 0 and 2 are looked up by publish id and types 1 and 5 by path, all
				// into one shared map.
				publishVOMap.putAll(getVOByIdOrPaths(centerPaths, 1));
				publishVOMap.putAll(getVOByIdOrPaths(cardPaths, 5));
				publishVOMap.putAll(getVOByIdOrPaths(lappPublishIds, 2));

				for (Iterator<PublishInfoVO> iterator = publishInfoVOList
						.iterator(); iterator.hasNext();) {
					PublishInfoVO publishInfoVO = iterator.next();
					Integer publishTargetType = publishInfoVO
							.getPublishTargetType();
					String publishId = publishInfoVO.getPublishId();
					String voPath = publishInfoVO.getPublishPath();
					Object publishTargetVO = publishVOMap.get(publishId);
					// A row's VO is looked up by publish id first and by path second; when found,
					// its full path name replaces the row's path.
					if (publishTargetVO == null) {//先按id取，取不到再按path取
						publishTargetVO = publishVOMap.get(voPath);
					}
					if (publishTargetVO != null) {
						publishInfoVO.setPublishPath((((IPublishDetailProvider) publishTargetVO).getFullPathName()));
					}
					// A type 2 row whose target VO is missing is marked deleted and given the
					// localized light-app label as its path.
					if (publishTargetType == 2) {
						// 轻应用目录对应的VO被删除
						if (publishTargetVO == null) {
							publishInfoVO.setDeleted(true);
							publishInfoVO.setPublishPath(Messages.getMLS(
									this.userContext, "lightapp", "移动轻应用",
									Messages.ProjectName.ABI_THEME));
						}
						String publishName = publishInfoVO.getPublishName();
						// Type 2 names longer than 36 characters lose their last 36 characters: a
						// 40-character name keeps its first 4.
						if (publishName.length() > 36) {
							publishName = publishName.substring(0,
									publishName.length() - 36);
							publishInfoVO.setPublishName(publishName);
						}
					}
				}
				// Owner names are adjusted after every row of the page has been filled.
				FillModelInfoUtils.fixModelOwnerName(publishInfoVOList);
			} else {
				publishInfoVOList = new ArrayList<PublishInfoVO>(0);
			}

			Map<String, Object> map = new HashMap<String, Object>(4);
			map.put("infos", publishInfoVOList);
			map.put("totalRow", totalRow);
			map.put("targetPage", targetPage);
			map.put("pageSize", pageSize);
			return map;
		} catch (AbstractException e) {
			throw new PublishException(e);
		}
	}
	private void setUserPermission(String userId, List<PublishInfoVO> infos) throws PublishPermissionException {
		// Merges the user's operation masks into each row's existing noOperValueMap: DAO rows are
		// grouped by publish id, and two masks of the same type keep only the bits both deny. Any
		// DAO failure becomes PublishPermissionException carrying the user id.
		if (infos.isEmpty()) {
			return;
		}
		List<String> publishIds = new ArrayList<String>(8);
		for (PublishInfoVO info : infos) {
			publishIds.add(info.getPublishId());
		}
		List<OperPermissionVO> operPermissionVOS;
		try {
			operPermissionVOS = getPublishInfoDao().loadUserPermissionsDetail(userId, publishIds);
		} catch (AbstractIntegratedException | SQLException e) {
			throw new PublishPermissionException(userId);
		}

		Map<String, List<OperPermissionVO>> idToOperPermissionMap = new HashMap<String, List<OperPermissionVO>>();
		for (OperPermissionVO item : operPermissionVOS) {
			String publishId = item.getPublishId();
			if (idToOperPermissionMap.containsKey(publishId)) {
				List<OperPermissionVO> innerList = idToOperPermissionMap.get(publishId);
				innerList.add(item);
			} else {
				List<OperPermissionVO> innerList = new ArrayList<OperPermissionVO>(8);
				innerList.add(item);
				idToOperPermissionMap.put(publishId, innerList);
			}
		}
		for (PublishInfoVO infoVO : infos) {
			String publishId = infoVO.getPublishId();
			List<OperPermissionVO> operPermissionList = idToOperPermissionMap.get(publishId);
			Map<Integer, Integer> noOperValueMap = infoVO.getNoOperValueMap();
			if (operPermissionList != null && operPermissionList.size() > 0) {
				for (OperPermissionVO operPermission : operPermissionList) {
					Integer operPermType = operPermission.getOperPermType();
					Integer noOperAuthValue = operPermission.getNoOperAuthValue();
					//同一类型的无权限值取交集
					if (noOperValueMap.containsKey(operPermType)) {
						noOperValueMap.put(operPermType, noOperValueMap.get(operPermType) & noOperAuthValue);
						continue;
					}
					noOperValueMap.put(operPermType, noOperAuthValue);
				}
			}
		}
	}

	public Map<String, Map<String, Integer>> getHitNumberOfAllPath(
			String searchText, String currentType,
            String currentPath, String currentPublishType,
			boolean isQingRpt, boolean excludeLapp)
			throws AbstractIntegratedException, SQLException {
		Map<String, Set<String>> userToPublish = new HashMap<String, Set<String>>(8);
		Map<String, Set<String>> roleToPublish = new HashMap<String, Set<String>>(8);
		Set<String> lappPublishIds = new HashSet<String>(8);
		// The DAO fills user-to-publish and role-to-publish id sets and the set of light-app
		// publish ids for the given filters.
		getPublishInfoDao().getHitNumberOfAllPath(searchText, currentType,
				currentPath, currentPublishType,
				userToPublish, roleToPublish, lappPublishIds, isQingRpt, excludeLapp);

		//将有效角色对应的图册合并到角色下的用户
		List<String> validRoleIds = IntegratedHelper.getValidRoleIds(new ArrayList<String>(roleToPublish.keySet()));
		for (Map.Entry<String, Set<String>> entry : roleToPublish.entrySet()) {
			String roleId = entry.getKey();
			// Publishes of still-valid roles are added to each member's set; since these are sets,
			// a publish reached both directly and through a role counts once.
			if (validRoleIds.contains(roleId)) {
				Set<String> publishIdsFromRole = roleToPublish.get(roleId);
				List<String> validUserIdFromRole = IntegratedHelper.getUserIdsByRoleId(roleId);
				for (String userId : validUserIdFromRole) {
					if (userToPublish.containsKey(userId)) {
						Set<String> publishIdsFromUser = userToPublish.get(userId);
						publishIdsFromUser.addAll(publishIdsFromRole);
					} else {
						Set<String> publishIdsFromUser = new HashSet<String>(8);
						publishIdsFromUser.addAll(publishIdsFromRole);
						userToPublish.put(userId, publishIdsFromUser);
					}
				}
			}
		}
		
		Map<String, Map<String, Integer>> resMap = new HashMap<String, Map<String, Integer>>(2);
		//统计每个用户的轻应用图册数和普通图册数
		for (Map.Entry<String, Set<String>> entry : userToPublish.entrySet()) {
			// Each user's distinct publishes are split into light-app and normal counts. Example:
			// {p1, p2, p3} with p2 in lappPublishIds gives lappPublishCount 1 and
			// normalPublishCount 2.
			String userId = entry.getKey();
			Set<String> publishIds = entry.getValue();
			Map<String, Integer> publishCountMap = new HashMap<String, Integer>(2);
			int lappPublishCount = 0;
			int normalPublishCount = 0;
			for (String publishId : publishIds) {
				if (lappPublishIds.contains(publishId)) {
					lappPublishCount++;
				} else {
					normalPublishCount++;
				}
			}

			publishCountMap.put("lappPublishCount", lappPublishCount);
			publishCountMap.put("normalPublishCount", normalPublishCount);
			resMap.put(userId, publishCountMap);
		}
		return resMap;
	}

	public boolean existPresetPublish(boolean isQingRpt) throws PublishException {
		try {
			// DAO and SQL failures are both wrapped in PublishException.
			return getPublishInfoDao().existPresetPublish(isQingRpt);
		} catch (AbstractIntegratedException | SQLException e) {
			throw new PublishException(e);
		}
	}

	public Map<String, Object> getVOByIdOrPaths(Set<String> publishIdOrPaths, int publishTargetType)
			throws SQLException, AbstractException {
		// The target domain is chosen by publishTargetType, with null as the factory's fourth
		// argument; callers look results up by the same ids or paths they passed in.
		AbstractPublishTargetDomain targetDomain = PublishTargetDomainFactory
				.createPublishTargetDomain(userContext, tx, dbExecutor, null, publishTargetType);
		return targetDomain.loadPublishVOByIdOrPaths(publishIdOrPaths);
	}

	public Map<String, Object> getAndHandlePublishInfoByIds(List<String> publishIds)
			throws AbstractException, SQLException {
		// Loads VOs for publishes of all spaces and calls getFullPathName on each non-null VO; the
		// returned string is not kept here.
		final Map<String, Object> publishInfoMap = getPublishInfoByIds(publishIds, null);
		for (Map.Entry<String, Object> publishVOPair : publishInfoMap.entrySet()) {
			final Object publishVO = publishVOPair.getValue();
			if (publishVO != null) {
				((IPublishDetailProvider) publishVO).getFullPathName();
			}
		}
		return publishInfoMap;
	}

	/**
	 * 根据ids查询图册信息
	 * (key->value是图册id->发布图册信息)
	 *
	 * @param publishIds 图册ids
	 * @param spaceId    不为null时只返回该空间下的图册
	 * @return
	 */
	public Map<String, Object> getPublishInfoByIds(List<String> publishIds, String spaceId)
			throws AbstractException, SQLException {
		// Sorts the publishes into id sets for target types 0 and 2 and path sets for types 1 and
		// 5; other target types get no lookup and end with a null value. When spaceId is non-null,
		// publishes of other spaces are left out of these sets.
		final Set<String> appMenuPublishIds = new HashSet<String>(4);
		final Set<String> mobilePublishIds = new HashSet<String>(4);
		final Set<String> centerPaths = new HashSet<String>(4);
		final Set<String> cardPaths = new HashSet<String>(4);
		List<PublishPO> publishPOs = loadPublishInfos(publishIds);
		for (PublishPO publishPO : publishPOs) {
			if (spaceId != null && !spaceId.equals(publishPO.getSpaceId())) {
				continue;
			}
			int publishTargetType = publishPO.getPublishTargetType();
			String publishPath = publishPO.getPath();
			String publishId = publishPO.getId();
			switch (publishTargetType) {
				case 0:
					appMenuPublishIds.add(publishId);
					break;
				case 1:
					centerPaths.add(publishPath);
					break;
				case 2:
					mobilePublishIds.add(publishId);
					break;
				case 5:
					cardPaths.add(publishPath);
					break;
				default:
					break;
			}
		}
		CollaborationSpaceDomain collaborationSpaceDomain = new CollaborationSpaceDomain(this.tx, this.dbExecutor, this.userContext);
		//当前用户创建的空间
		List<CollaborationSpacePO> spacePOS = collaborationSpaceDomain.loadCollaborationSpacesByCreator(this.userContext.getUserId());
		// Spaces created by the current user decide setHasBeenHandedOver: a publish in any other
		// space is flagged true.
		Set<String> curOwnSpaceIds = new HashSet<String>(8);
		for (CollaborationSpacePO spacePO : spacePOS) {
			curOwnSpaceIds.add(spacePO.getId());
		}

		HashMap<String, Object> publishVOMap = new HashMap<String, Object>(8);
		//用于返回数据
		HashMap<String, Object> resMap = new HashMap<String, Object>(8);
		publishVOMap.putAll(getVOByIdOrPaths(appMenuPublishIds, 0));
		publishVOMap.putAll(getVOByIdOrPaths(mobilePublishIds, 2));
		publishVOMap.putAll(getVOByIdOrPaths(centerPaths, 1));
		publishVOMap.putAll(getVOByIdOrPaths(cardPaths, 5));

		for (PublishPO publishPO : publishPOs) {
			String publishId = publishPO.getId();
			String path = publishPO.getPath();

			//把id和vo的对应关系转换成publishId和vo的对应关系
			boolean byPath = publishPO.getPublishTargetType() == 1 || publishPO.getPublishTargetType() == 5;
			// Types 1 and 5 are read by path and all others by id, matching how the sets were
			// filled above.
			Object publishVO = byPath ? publishVOMap.get(path) : publishVOMap.get(publishId);
			// Publishes of one folder share its VO: each after the first gets its own, to carry its name.
			if (byPath && publishVO != null && resMap.containsValue(publishVO)) {
				publishVO = getVOByIdOrPaths(Collections.singleton(path), publishPO.getPublishTargetType()).get(path);
			}

			if (publishVO != null) {
				IPublishDetailProvider iPublishDetailProvider = (IPublishDetailProvider) publishVO;
				// As in the paged listing, light-app names over 36 characters lose their last 36;
				// this changes the PublishPO's name as well as the VO's.
				if (publishPO.getPublishTargetType() == 2 && publishPO.getName().length() > 36) {
					String curPubName = publishPO.getName();
					publishPO.setName(curPubName.substring(0, curPubName.length() - 36));
				}
				iPublishDetailProvider.setPublishName(publishPO.getName());
				iPublishDetailProvider.setPublishTargetType(publishPO.getPublishTargetType());
				iPublishDetailProvider.setHasBeenHandedOver(!curOwnSpaceIds.contains(publishPO.getSpaceId()));
			}

			// Every publish id gets an entry, null when no target VO was found.
			resMap.put(publishId, publishVO);
		}

		return resMap;
	}

	public void collectPublishAllAuthTarget(String publishId, Set<ValueTextPair> users, Set<ValueTextPair> roles)
		throws AbstractIntegratedException, SQLException {
		// The DAO adds the publish's user and role targets into the sets the caller passes.
		getPublishInfoDao().collectPublishAllAuthTarget(publishId, users, roles);
	}
}
