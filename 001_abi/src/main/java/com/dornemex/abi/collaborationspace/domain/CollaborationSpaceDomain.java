/*
 * Manages collaboration spaces for the user held in a UserContext. It creates, edits and deletes
 * spaces, keeps the member list and member roles, checks whether the acting user is a space admin,
 * and picks the user's default space. Each DAO is created on first use on the shared IDBExecutor.
 * Multi-step writes run inside tx.beginRequired, and any exception triggers markRollback before
 * tx.end in a finally block. Per-user operation log rows of biz type "0" and "1" record the first
 * space a user entered and the last space they visited. queryUserDefaultSpace reads both kinds of
 * row and can create a personal space when neither exists.
 */
package com.dornemex.abi.collaborationspace.domain;

import com.dornemex.abi.collaborationspace.dao.CollaborationSpaceDao;
import com.dornemex.abi.collaborationspace.exception.CollaborationSpaceException;
import com.dornemex.abi.collaborationspace.model.AppType;
import com.dornemex.abi.collaborationspace.model.BizOperationLogPO;
import com.dornemex.abi.collaborationspace.model.CollaborationMemberPO;
import com.dornemex.abi.collaborationspace.model.CollaborationMemberVO;
import com.dornemex.abi.collaborationspace.model.CollaborationRoleType;
import com.dornemex.abi.collaborationspace.model.CollaborationSpacePO;
import com.dornemex.abi.collaborationspace.model.CollaborationSpaceVO;
import com.dornemex.abi.collaborationspace.model.MemberType;
import com.dornemex.abi.collaborationspace.model.SortField;
import com.dornemex.abi.collaborationspace.model.SpaceType;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.newpublish.dao.IPublishPortalDirectoryDao;
import com.dornemex.abi.newpublish.dao.impl.PublishPortalDirectoryDaoImpl;
import com.dornemex.abi.newpublish.domain.PublishRecordDomain;
import com.dornemex.abi.publish.model.ValueTextPair;
import com.dornemex.abi.subject.dao.newabi.ISubjectDao;
import com.dornemex.abi.subject.dao.newabi.impl.SubjectDaoImpl;
import com.dornemex.abi.subject.model.SubjectVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Each instance is bound to one UserContext, and that context's user id is the acting user in
 * every permission check and self-removal check below.
 */
public class CollaborationSpaceDomain {

    /**
     * Stored as the bizType of operation log rows: "0" marks the first space a user entered and
     * "1" marks the last visited one; queryUserDefaultSpace reads both, while
     * saveOrUpdateLastVisitedSpace only writes "1".
     */
    private static final String BIZ_TYPE_INIT_SPACE = "0";
    private static final String BIZ_TYPE_LAST_VISITED = "1";

	private ITransactionManagement tx;
	private IDBExecutor dbExecutor;
	private UserContext userContext;
    
	private static Log log = LogFactory.getLog(CollaborationSpaceDomain.class);

	/**
	 * A palette of twenty colours; loadCollaborationMembers picks an entry from the member id's
	 * hash, so the same member id always gets the same colour.
	 */
	private static final String[] BG_COLORS = new String[] { "#31bc9f",
			"#33cc70", "#4a94db", "#9b5fb6", "#34495e", "#16a085", "#27ae60",
			"#2980b9", "#8e44ad", "#2c3e50", "#f1cb1e", "#e6761b", "#e7363b",
			"#00bcd4", "#95a5a6", "#f39c12", "#d35400", "#c0392b", "#bdc3c7",
			"#7f8c8d" };

	private static final String META_FILE_NAME = "package-meta.xml";

	/**
	 * This field and the DAO fields below stay null until their lazy getters run, so the code goes
	 * through the getters and never reads the fields directly.
	 */
	private PublishRecordDomain publishRecordDomain;

	private CollaborationSpaceDao collaborationSpaceDao;
	private ISubjectDao subjectDao;
	private IPublishPortalDirectoryDao publishPortalDirectoryDao;

	/**
	 * Only stores the collaborators; no DAO or nested domain is created until a method first needs
	 * it.
	 */
	public CollaborationSpaceDomain(ITransactionManagement tx,
			IDBExecutor dbExecutor, UserContext userContext) {
		this.tx = tx;
		this.dbExecutor = dbExecutor;
		this.userContext = userContext;
	}

	/**
	 * Built once on first use with this domain's context, executor and tx, so the publish-record
	 * deletes in deleteSpaceData use the same executor as the rest of the space deletion.
	 */
	private PublishRecordDomain getPublishRecordDomain() {
		if (publishRecordDomain == null) {
			this.publishRecordDomain = new PublishRecordDomain(userContext,
					dbExecutor, tx);
		}
		return this.publishRecordDomain;
	}

	
	
	
	/**
	 * Lazily created over the shared executor; every space, member and operation-log query in this
	 * class goes through this single instance.
	 */
	private CollaborationSpaceDao getCollaborationSpaceDao() {
		if (this.collaborationSpaceDao == null) {
			this.collaborationSpaceDao = new CollaborationSpaceDao(dbExecutor);
		}
		return this.collaborationSpaceDao;
	}
	
	/**
	 * Lazily created over the shared executor; used only to list a space's subjects before they
	 * are deleted.
	 */
	private ISubjectDao getSubjectDao() {
		if (this.subjectDao == null) {
			this.subjectDao = new SubjectDaoImpl(dbExecutor);
		}
		return this.subjectDao;
	}
	
	/**
	 * Lazily created over the shared executor; used only to remove a space's portal directories.
	 */
	private IPublishPortalDirectoryDao getPublishPortalDirectoryDao() {
		if (this.publishPortalDirectoryDao == null) {
			this.publishPortalDirectoryDao = new PublishPortalDirectoryDaoImpl(dbExecutor);
		}
		return this.publishPortalDirectoryDao;
	}



	/**
	 * 1、用户自己创建的协作空间（即用户是协作空间的创建者）； 2、他人创建的的协作空间，当前用户是协作空间的成员
	 */
	public List<CollaborationSpaceVO> loadCollaborationSpaces(SortField sortField, boolean isAsc, String searchText,
			List<SpaceType> spaceTypes)
			throws AbstractIntegratedException, SQLException {

		// Membership rows match the user directly or through any of the user's roles, so one space
		// can appear in several rows; the map keeps the highest role value per space, and only
		// those ids are passed to the space query.
		final String currentUserId = userContext.getUserId();

		// 当前登录人所属角色
		Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(currentUserId);

		// <协作空间ID, 协作角色类型>
		Map<String, Integer> collaborationRoleTypeMap = new HashMap<>(16);
		// 用户有权限访问的协作空间
		Set<String> spaceIds = new HashSet<String>(10);

        // 如果业务未指定仅查询哪种类型的空间，则默认查询所有；
        boolean loadAllSpace = CollectionUtils.isEmpty(spaceTypes);
        // 查询用户有权限访问的"协作空间"
		if (loadAllSpace || spaceTypes.contains(SpaceType.COLLABORATION)) {
			// The query is skipped when spaceTypes is non-empty and lacks COLLABORATION, so
			// spaceIds stays empty.
			List<CollaborationMemberPO> memberPOS = getCollaborationSpaceDao()
					.queryCollaborationMemberByUser(currentUserId, userRoleIds);
			for (int i = 0; i < memberPOS.size(); i++) {
				CollaborationMemberPO memberPO = memberPOS.get(i);
				Integer collaborationRoleType = collaborationRoleTypeMap
						.get(memberPO.getSpaceId());

				// Keeps the larger numeric role. Example: a direct row with role "1" and a
				// role-based row with role "2" for the same space leave 2 in the map, whichever
				// row comes first.
				if (collaborationRoleType == null || collaborationRoleType < Integer
						.parseInt(memberPO.getCollaborationRoleType())) {
					collaborationRoleTypeMap.put(memberPO.getSpaceId(),
							Integer.parseInt(memberPO.getCollaborationRoleType()));
				}
				spaceIds.add(memberPO.getSpaceId());
			}
		}

        // 查询协作空间数据
        List<CollaborationSpacePO> spacePOS = getCollaborationSpaceDao().queryCollaborationSpace(spaceIds, sortField, isAsc, searchText);
        List<CollaborationSpaceVO> spaceVOS = new ArrayList<CollaborationSpaceVO>(spacePOS.size());
		for (int i = 0; i < spacePOS.size(); i++) {
			CollaborationSpaceVO spaceVO = spacePOS.get(i).toVO();
			// The stored number is used as an index into CollaborationRoleType.values(), which
			// relies on the enum's declaration order matching the stored role values.
			CollaborationRoleType collaborationRoleType = CollaborationRoleType.values()[collaborationRoleTypeMap
					.get(spaceVO.getId())];
			spaceVO.setCollaborationRoleType(collaborationRoleType);

			spaceVOS.add(spaceVO);
		}
		return spaceVOS;
	}

    /**
     * 检索当前有权访问的空间ID列表
     */
    public Set<String> queryAuthorizedCollaborationSpaceIds() throws AbstractIntegratedException, SQLException {

        // Same membership lookup as loadCollaborationSpaces, but it returns only the ids and
        // ignores roles; a space reached through several rows appears once because the result is a
        // set.
        final String currentUserId = userContext.getUserId();
        // 当前登录人所属角色
        Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(currentUserId);

        // 查询用户有权限访问的"协作空间"
        List<CollaborationMemberPO> memberPOS = getCollaborationSpaceDao().queryCollaborationMemberByUser(currentUserId, userRoleIds);
        // Returns the immutable Collections.emptySet when there are no rows, so callers must not
        // add to the result.
        if (CollectionUtils.isEmpty(memberPOS)) {
            return Collections.emptySet();
        }
        Set<String> spaceIds = new HashSet<String>(memberPOS.size());
        for (CollaborationMemberPO memberPO : memberPOS) {
            spaceIds.add(memberPO.getSpaceId());
        }
        return spaceIds;
    }

    /**
     * 检索用户创建的空间
     */
    public List<CollaborationSpacePO> loadCollaborationSpacesByCreator(String userId) throws AbstractIntegratedException, SQLException {
        // Plain delegation; no permission check is made on userId.
        return getCollaborationSpaceDao().querySpaceByCreatorId(userId);
    }

	/**
	 * 新建／编辑协作空间
	 */
	public CollaborationSpaceVO saveCollaborationSpace(CollaborationSpaceVO spaceVO)
			throws AbstractIntegratedException, SQLException, CollaborationSpaceException {

		// 校验协作空间名称是否重复
		String spaceId = spaceVO.getId();
		// The name check runs before any write. A null result means the name is free, and a match
		// on the same id means an edit that keeps its own name. Example: a new space has a null
		// id, so any existing space with that name fails, because equals(null) is false.
		String sameNameSpaceId = getCollaborationSpaceDao()
				.querySpaceIdByName(spaceVO.getName());
		if (sameNameSpaceId != null && !sameNameSpaceId.equals(spaceId)) {
			// 协作空间名称不允许重复
			throw new CollaborationSpaceException(23771001);
		}

		// The PO is built before branching so that both the create path and the edit path persist
		// the caller's fields.
		CollaborationSpacePO spacePO = spaceVO.toPO();
		String userId = userContext.getUserId();
		Date now = new Date();
		// An empty id means create; any non-empty id is treated as an edit of an existing space.
		if (StringUtils.isEmpty(spaceId)) {
			// 新建协作空间

			// 生成协作空间ID
			spaceId = dbExecutor.genStringId("T_ABI_COLLABORATION_SPACE");
			// Creator and create-time fields are set only here, on creation; the edit path never
			// touches them.
			spacePO.setId(spaceId);
			spacePO.setCreatorId(userId);
			spacePO.setCreateTime(now);
			spacePO.setModifierId(userId);
			spacePO.setModifiedTime(now);

			// 构建协作空间成员
			CollaborationMemberPO memberPO = new CollaborationMemberPO();
			memberPO.setId(dbExecutor.genStringId("T_ABI_COLLABORATION_MEMBER"));
			memberPO.setSpaceId(spaceId);
			memberPO.setMemberType(MemberType.USER.getValue());
			// The creator is stored as a USER member with the CREATOR role, so
			// hasSpaceAdminPermission later returns true for that user.
			memberPO.setCollaborationRoleType(CollaborationRoleType.CREATOR
					.getValue());
			memberPO.setMemberId(userId);

			// Both inserts share one transaction, so a space row is never left without its creator
			// member row, or the reverse.
			tx.beginRequired();
			try {
				// 新增协作空间成员
				getCollaborationSpaceDao().insertCollaborationMember(memberPO);
				// 新增协作空间
				getCollaborationSpaceDao().insertCollaborationSpace(spacePO);
			} catch (Exception e) {
				// The rollback is marked before rethrowing; tx.end in finally then closes the
				// transaction on both success and failure.
				tx.markRollback();
				throw e;
			} finally {
				tx.end();
			}
			// The generated id is written back into the VO the caller passed, and that same object
			// is returned.
			spaceVO.setId(spaceId);
		} else {
			// 编辑协作空间
			spacePO.setModifierId(userId);
			spacePO.setModifiedTime(now);

			// 更新协作空间
			getCollaborationSpaceDao().updateCollaborationSpace(spacePO, userId);
		}
		return spaceVO;
	}

	/**
	 * 删除协作空间及其下所有数据，仅空间创建者可删除
	 * 
	 * @param spaceId
	 *            协作空间ID
	 * @return 空列表
	 */
	public List<AppType> deleteCollaborationSpace(String spaceId)
			throws Exception {
		// The existence check, the creator check and every delete run in one transaction, so a
		// failure in any later delete rolls back the earlier ones.
		tx.beginRequired();
		try {
			// 协作空间存在校验
			CollaborationSpacePO spacePO = queryCollaborationSpace(spaceId);
			if (spacePO == null) {
				throw new CollaborationSpaceException(23771005);
			}
			// 仅空间创建者可删除空间
			if (!userContext.getUserId().equals(spacePO.getCreatorId())) {
				throw new CollaborationSpaceException(23771006);
			}

			// 删除协作空间
			getCollaborationSpaceDao().deleteCollaborationSpace(spaceId);
			getCollaborationSpaceDao().deleteCollaborationMember(spaceId);
			deleteSpaceData(spaceId);

            // 删除该空间下的用户访问日志
            getCollaborationSpaceDao().deleteUserBizOperationLogByBizId(spaceId);

			// On success the result is always an empty list.
			return Collections.emptyList();
		} catch (Exception e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}
	}

	/**
	 * 删除空间下所有数据
	 * @param spaceId
	 */
	private void deleteSpaceData(String spaceId) throws Exception {
		//删除协作空间下所有应用章簿数据
		getPublishRecordDomain().batchDeletePublishRecordWithoutTx(spaceId);
		
		//删除协作空间下应用门户集数据
		this.getPublishPortalDirectoryDao().deleteBySpaceId(spaceId);
		
		//删除协作空间下业务对象数据
    	List<SubjectVO> subjectVOS = getSubjectDao().listSubjects(spaceId, null);
    	// Subject ids are collected before any subject row is deleted, because resource
    	// directories and resources are removed by subject id. Once the subjects are deleted by
    	// space id, those ids could no longer be listed. A space with no subjects passes an empty
    	// list.
    	List<String> subjectIds = new ArrayList<String>();
    	for (SubjectVO subjectVO:subjectVOS) {
    		subjectIds.add(subjectVO.getId());
    	}
		getCollaborationSpaceDao().deleteResourceDirectoriesBySubjectIds(subjectIds);
		getCollaborationSpaceDao().deleteResourcesBySubjectIds(subjectIds);
		getCollaborationSpaceDao().deleteSubjectsBySpaceId(spaceId);
		getCollaborationSpaceDao().deleteSubjectDirectoriesBySpaceId(spaceId);
	}
	
	/**
	 * @return resultMap
	 * 新增协作空间成员：<"newMemberNames", joinSpaceNames>
	 */
	public Map<String, Object> saveCollaborationMembers(
			List<CollaborationMemberVO> newMemberVOS, String spaceId, MemberType memberType)
			throws AbstractIntegratedException, SQLException, CollaborationSpaceException {
		// 成员保存结果
		Map<String, Object> saveResult = new HashMap<>(16);
		//新的成员列表
		List<CollaborationMemberPO> newAllMembers = new ArrayList<CollaborationMemberPO>(10);

		// 权限校验
		if (!hasSpaceAdminPermission(spaceId)) {
			// The permission check runs before the transaction begins, so a refused caller causes
			// no database work.
			throw new CollaborationSpaceException(23771007);
		}

		//待删除的成员
		Map<String, CollaborationMemberPO> deleteMemberMap = new HashMap<>(16);
		//新增的成员
		List<CollaborationMemberPO> addMembers = new ArrayList<CollaborationMemberPO>(10);
		//最终需保存的新成员列表
		List<CollaborationMemberPO> saveMemberPOS = new ArrayList<>(newMemberVOS.size());
		//原成员列表
		Map<String, CollaborationMemberPO> oldMemberMap = new HashMap<>(16);

		// The whole list is replaced: every existing row of the given memberType is deleted and
		// the rows that remain are re-inserted inside this one transaction.
		tx.beginRequired();
		try {
			//查询原有成员
			List<CollaborationMemberPO> oldMemberPOS = getCollaborationSpaceDao()
					.queryCollaborationMember(spaceId, null, null);
			// Existing rows are split by type. Rows of the target type start as deletion
			// candidates, and rows of other types pass untouched into newAllMembers. oldMemberMap
			// keeps all old rows so role changes can be detected after commit.
			for (int i = 0; i < oldMemberPOS.size(); i++) {
				CollaborationMemberPO oldMemberPO = oldMemberPOS.get(i);
				if (Objects.equals(memberType.getValue(), oldMemberPO.getMemberType())) {
					deleteMemberMap.put(oldMemberPO.getMemberId(), oldMemberPO);
				}else {
					newAllMembers.add(oldMemberPO);
				}
				oldMemberMap.put(oldMemberPO.getMemberId(), oldMemberPO);
			}

			// 组装待新增空间成员
			List<CollaborationMemberPO> newMemberPOS = new ArrayList<>(
					newMemberVOS.size());
			List<String> addMemberNames = new ArrayList<>(10);
			// Each incoming member that is not a candidate counts as an addition. One that is a
			// candidate is removed from the deletion map, which leaves only members that were
			// truly dropped. Example: old users {A,B} and new {B,C} give deleted {A}, added [C]
			// and rows to insert [B,C].
			for (int i = 0; i < newMemberVOS.size(); i++) {
				CollaborationMemberPO memberPO = newMemberVOS.get(i).toPO();
				String memberId = memberPO.getMemberId();
				if (deleteMemberMap.get(memberId) == null) {
					addMembers.add(memberPO);
					addMemberNames.add(newMemberVOS.get(i).getMemberName());
				}else {
            		deleteMemberMap.remove(memberId);
            	}
				// Every row, including a kept one, gets a fresh id, because all old rows of this
				// type are deleted before the insert.
				memberPO.setId(dbExecutor.genStringId("T_ABI_COLLABORATION_MEMBER"));
				memberPO.setSpaceId(spaceId);

				newMemberPOS.add(memberPO);
				newAllMembers.add(memberPO);
			}
			
			//判断当前用户是否被移除
			checkCurrentUserNotRemoved(new ArrayList<>(deleteMemberMap.values()), newAllMembers);

			//删除旧成员列表
			getCollaborationSpaceDao()
					.deleteCollaborationMember(spaceId, memberType, null);
			
			// Only new rows whose member id is not among the dropped members are kept; when
			// nothing was dropped, the assembled list is used as it is.
			if (deleteMemberMap.size() > 0) {
				for (int i=0; i<newMemberPOS.size(); i++) {
					CollaborationMemberPO memberPO = newMemberPOS.get(i);
					if (!deleteMemberMap.containsKey(memberPO.getMemberId())) {
						saveMemberPOS.add(memberPO);
					}
				}	
			}else {
				saveMemberPOS = newMemberPOS;
			}
			
			//保存成员列表
			if (CollectionUtils.isNotEmpty(saveMemberPOS)) {
				getCollaborationSpaceDao().insertCollaborationMembers(saveMemberPOS);
			}
			if (CollectionUtils.isNotEmpty(addMemberNames)) {
				// Only names of genuinely added members are reported; the key is absent when
				// nothing was added.
				saveResult.put("newMemberNames", addMemberNames);
			}
		} catch (Exception e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}

		// Notifications run after tx.end and only when the transaction succeeded; each one catches
		// and logs its own errors, so they never undo the committed change.
		onCollaborationMemberAdded(spaceId, addMembers);
		onCollaborationMemberDeleted(spaceId, new ArrayList<>(deleteMemberMap.values()));
		// A role-change notification goes out only for a member that existed before and whose
		// stored role value differs. Example: B moving from role "1" to "2" triggers one
		// notification.
		for (CollaborationMemberPO memberPO : saveMemberPOS) {
			String memberId = memberPO.getMemberId();
			if (oldMemberMap.get(memberId) != null && !Objects.equals(oldMemberMap.get(memberId).getCollaborationRoleType(), memberPO.getCollaborationRoleType())) {
				onCollaborationMemberUpdated(spaceId, oldMemberMap.get(memberId), memberPO);
			}
		}
		return saveResult;
	}

	/**
	 * 批量删除协作空间成员
	 */
	public void deleteCollaborationMembers(
			List<CollaborationMemberVO> memberVOS, String spaceId)
			throws AbstractIntegratedException, SQLException, CollaborationSpaceException {
		// 校验当前用户是否有协作空间管理员权限
		if (!hasSpaceAdminPermission(spaceId)) {
			throw new CollaborationSpaceException(23771007);
		}

		// An empty or null list returns silently, but only after the permission check has passed.
		if (CollectionUtils.isEmpty(memberVOS)) {
			return;
		}
		Set<String> deleteMemberIds = new HashSet<String>(memberVOS.size());
		List<CollaborationMemberPO> deleteMembers = new ArrayList<CollaborationMemberPO>(memberVOS.size());
		// Removal is matched by member id alone, so a USER and a ROLE member sharing an id would
		// both be removed.
		for (int i = 0; i < memberVOS.size(); i++) {
			CollaborationMemberVO memberVO = memberVOS.get(i);
			deleteMembers.add(memberVO.toPO());
			deleteMemberIds.add(memberVO.getMemberId());
		}

		//协作空间成员校验
		List<CollaborationMemberPO> deleteMemberPOS = getCollaborationSpaceDao().queryCollaborationMemberByMemberId(spaceId, deleteMemberIds);
		// The space must contain at least one of the given ids; if only some of them exist, the
		// deletion still proceeds.
		if (CollectionUtils.isEmpty(deleteMemberPOS)) {
			throw new CollaborationSpaceException(23771015);
		}
		
		List<CollaborationMemberPO> allMemberPOS = null;
		tx.beginRequired();
		try {
			
			// The remaining rows are read inside the transaction so the self-removal check sees
			// the same state as the delete that follows.
			allMemberPOS = getCollaborationSpaceDao().queryCollaborationMember(spaceId, null, null);
			List<CollaborationMemberPO> remainingMembers = new ArrayList<CollaborationMemberPO>(allMemberPOS.size());
			for (CollaborationMemberPO memberPO : allMemberPOS) {
				if (!deleteMemberIds.contains(memberPO.getMemberId())) {
					remainingMembers.add(memberPO);
				}
			}
			//保证当前用户未将自己移除
			checkCurrentUserNotRemoved(deleteMembers, remainingMembers);
			getCollaborationSpaceDao().deleteCollaborationMember(spaceId, deleteMemberIds);
		} catch (Exception e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}
	}

	public void updateCollaborationMemberRoleType(String spaceId,
			String memberId, CollaborationRoleType roleType)
			throws AbstractIntegratedException, SQLException, CollaborationSpaceException {
		// 校验当前用户是否有协作空间管理员权限
		if (!hasSpaceAdminPermission(spaceId)) {
			throw new CollaborationSpaceException(23771007);
		}
		// The current rows are read before the update so each notification can carry the previous
		// role alongside the new one.
		List<CollaborationMemberPO> members = getCollaborationSpaceDao()
				.queryCollaborationMemberByMemberId(spaceId, Collections.singletonList(memberId));
		// The update runs without a transaction of its own and is issued even when no matching row
		// was found; in that case no notification is sent.
		getCollaborationSpaceDao().updateMemberRoleType(spaceId, memberId,
				roleType.getValue());
		if ((CollectionUtils.isNotEmpty(members))) {
			for (CollaborationMemberPO member : members) {
				// A copy with the new role is built instead of changing the fetched row, because
				// the fetched row must keep the previous role for the notification.
				CollaborationMemberPO curMember = new CollaborationMemberPO();
				curMember.setSpaceId(spaceId);
				curMember.setCollaborationRoleType(roleType.getValue());
				curMember.setId(member.getId());
				curMember.setMemberType(member.getMemberType());
				curMember.setMemberId(member.getMemberId());

				onCollaborationMemberUpdated(spaceId, member, curMember);
			}
		}
	}

	public boolean hasSpaceAdminPermission(String spaceId)
			throws AbstractIntegratedException, SQLException {
		// The highest role is resolved across direct membership and all of the user's roles; only
		// CREATOR or ADMIN grants admin rights, and any other result, including null, returns
		// false.
		final String currentUserId = userContext.getUserId();

		Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(currentUserId);

		CollaborationRoleType userRoleType = getCollaborationSpaceDao()
				.queryUserHighestLevelRoleType(currentUserId, userRoleIds,
						spaceId);
		return userRoleType == CollaborationRoleType.CREATOR
				|| userRoleType == CollaborationRoleType.ADMIN;
	}
	
	/**
	 * 判断当前用户是否在被删除成员列表中
	 *
	 */
	private void checkCurrentUserNotRemoved(
			List<CollaborationMemberPO> deletedMembers, List<CollaborationMemberPO> currMemberPOs)
			throws IntegratedRuntimeException, CollaborationSpaceException {
		// When nothing is being removed, no check is made, so pure additions never fail here even
		// if the acting user is absent from the list.
		if (CollectionUtils.isEmpty(deletedMembers)) {
			return;
		}

		Set<String> currMemberUserIds = collectUserIdFromMembers(currMemberPOs);
		if (!currMemberUserIds.contains(userContext.getUserId())) {
			throw new CollaborationSpaceException(23771002);
		}
	}

	/**
	 * USER rows add their own id and ROLE rows are expanded to their users; rows of any other type
	 * add nothing. Example: user A plus a role holding {A,B} gives {A,B}.
	 */
	private Set<String> collectUserIdFromMembers(List<CollaborationMemberPO> spaceMembers)
			throws IntegratedRuntimeException {
		Set<String> userIds = new HashSet<String>(16);

		for (int i = 0; i < spaceMembers.size(); i++) {
			CollaborationMemberPO memberPO = spaceMembers.get(i);
			if (Objects.equals(memberPO.getMemberType(), MemberType.USER.getValue())) {
				userIds.add(memberPO.getMemberId());
			} else if (Objects.equals(memberPO.getMemberType(), MemberType.ROLE.getValue())) {
				userIds.addAll(IntegratedHelper.getUserIdsByRoleId(memberPO.getMemberId()));
			}
		}

		return userIds;
	}
	
	public List<CollaborationMemberVO> loadCollaborationMembers(
			String spaceId, MemberType memberType)
			throws AbstractIntegratedException, SQLException, CollaborationSpaceException {
		// A missing space fails with an explicit message before any member lookup.
		CollaborationSpacePO spacePO = queryCollaborationSpace(spaceId);
		if (spacePO == null) {
			throw new CollaborationSpaceException("Can not found the collaboration space.",
					23771003);
		}

		List<CollaborationMemberVO> memberVOS = new ArrayList<>(
				10);

		List<CollaborationMemberPO> memberPOS = getCollaborationSpaceDao()
				.queryCollaborationMemberBySpaceId(spaceId, memberType);
		for (int i = 0; i < memberPOS.size(); i++) {
			CollaborationMemberVO memberVO = memberPOS.get(i).toVO();
			String memberId = memberVO.getMemberId();
			// A member that no longer resolves keeps an empty name and is flagged as not existing
			// instead of being dropped from the result.
			String memberName = "";
			if (MemberType.USER == memberVO.getMemberType()) {
				List<String> validUserIds = IntegratedHelper.getValidUserIds(Arrays.asList(memberId));
				if(CollectionUtils.isEmpty(validUserIds)){
					memberVO.setExists(false);
				} else {
					//获取用户账号
					ValueTextPair userInfo = getUserNameAndAccount(memberId);
					memberName = userInfo.getValue();
					memberVO.setUserAccount(userInfo.getText());
				}
			} else if (MemberType.ROLE == memberVO.getMemberType()) {
				List<String> validRoleIds = IntegratedHelper.getValidRoleIds(Arrays.asList(memberId));
				if (CollectionUtils.isEmpty(validRoleIds)) {
					memberVO.setExists(false);
				} else {
					memberName = IntegratedHelper.getRoleName(memberId);
				}
			}
			// The colour index is the absolute hash of the member id modulo 20. Example: a hash of
			// -45 becomes 45, and 45 % 20 = 5 selects BG_COLORS[5].
			int index = Math.abs(memberId.hashCode()) % BG_COLORS.length;
			memberVO.setColor(BG_COLORS[index]);
			memberVO.setMemberName(memberName);
			memberVOS.add(memberVO);
		}
		return memberVOS;
	}

	/**
	 * 获取用户名称和账号
	 * 如果是预置用户，账号返回的是name
	 */
	public ValueTextPair getUserNameAndAccount(String userId) throws IntegratedRuntimeException {

		ValueTextPair userInfo = new ValueTextPair();

		// The id must parse as a long, or a NumberFormatException is thrown before any lookup.
		List<Long> userIds = new ArrayList<>(1);
		userIds.add(Long.parseLong(userId));
		Map<String, Map<String, Object>> userMap = IntegratedHelper.getUserAndName(userIds);

		Map<String, Object> user = userMap.get(userId);
		// An unknown user yields a pair whose value and text are both unset, not an exception.
		if (user == null) {
			return userInfo;
		}
		String presetUserId = IntegratedHelper.getPresetUserId();
		String name = user.get("name").toString();
		// For the preset user the account shown is the display name; every other user gets the
		// stored username.
		String account = presetUserId.equals(userId) ? name : user.get("username").toString();
		userInfo.setText(account);
		userInfo.setValue(name);

		return userInfo;
	}

	/**
	 * 角色只保留用户维度
	 * 如果成员不存在需过滤
	 *
	 * @param memberVOS
	 */
	private List<CollaborationMemberVO> handlerAllMember(List<CollaborationMemberVO> memberVOS) throws IntegratedRuntimeException {

		// Flattens members to one entry per user. Missing members are skipped, USER members are
		// kept with a single USER source entry, and ROLE members are expanded to their users. A
		// user reached again through a later role gets that role appended to their existing source
		// list instead of a second entry.
		List<CollaborationMemberVO> allMemberVOS = new ArrayList<>(10);

		//记录userId-成员来源列表
		Map<String, List<CollaborationMemberVO>> userIdMapSource = new HashMap<>(10);

		for (int i = 0; i < memberVOS.size(); i++) {
			CollaborationMemberVO memberVO = memberVOS.get(i);

			if (memberVO.isExists()) {
				String memberId = memberVO.getMemberId();
				MemberType memberType = memberVO.getMemberType();

				if (MemberType.USER == memberType) {
					List<CollaborationMemberVO> memberSource = new ArrayList<>(10);
					CollaborationMemberVO sourceVO = new CollaborationMemberVO();
					sourceVO.setMemberType(memberVO.getMemberType());
					memberSource.add(sourceVO);
					memberVO.setMemberSourceList(memberSource);

					allMemberVOS.add(memberVO);
					userIdMapSource.put(memberId, memberSource);
				} else if (MemberType.ROLE == memberType) {
					List<String> userIds = IntegratedHelper.getUserIdsByRoleId(memberId);

					for (int n = 0; n < userIds.size(); n++) {
						String userId = userIds.get(n);

						// Example: role R holding {u1,u2}, with u1 already listed directly,
						// appends an R source to u1's list and creates a new entry for u2.
						if (userIdMapSource.get(userId) != null) {
							//就加入到来源列表
							List<CollaborationMemberVO> existUserSourceList = userIdMapSource.get(userId);
							CollaborationMemberVO sourceVO = new CollaborationMemberVO();
							sourceVO.setMemberType(memberVO.getMemberType());
							sourceVO.setMemberName(memberVO.getMemberName());
							existUserSourceList.add(sourceVO);
						} else {
							//新建成员并加入到所有成员列表
							List<CollaborationMemberVO> memberSourceList = new ArrayList<>(10);
							CollaborationMemberVO newMemberVO = new CollaborationMemberVO();
							ValueTextPair userInfo = getUserNameAndAccount(userId);
							newMemberVO.setUserAccount(userInfo.getText());
							newMemberVO.setMemberName(userInfo.getValue());
							newMemberVO.setMemberType(memberVO.getMemberType());
							newMemberVO.setCollaborationRoleType(memberVO.getCollaborationRoleType());

							CollaborationMemberVO sourceVO = new CollaborationMemberVO();
							sourceVO.setMemberType(memberVO.getMemberType());
							sourceVO.setMemberName(memberVO.getMemberName());
							memberSourceList.add(sourceVO);

							newMemberVO.setMemberSourceList(memberSourceList);
							allMemberVOS.add(newMemberVO);

							userIdMapSource.put(userId, memberSourceList);
						}
					}
				}
			}
		}

		return allMemberVOS;
	}

	/**
	 * Returns null when no space has this id; every caller in this class treats null as the space
	 * being absent.
	 */
	public CollaborationSpacePO queryCollaborationSpace(String spaceId) throws AbstractIntegratedException, SQLException {
		return getCollaborationSpaceDao().queryCollaborationSpace(spaceId);
	}

	/**
	 * 发送成员删除通知
	 */
	private void onCollaborationMemberDeleted(String spaceId, List<CollaborationMemberPO> members) {
		// The space is reread, and nothing happens if it is already gone. The localized title is
		// built from the acting user's name and the space name, and any exception is logged and
		// swallowed.
		try {
			CollaborationSpacePO spacePO = queryCollaborationSpace(spaceId);
			if (spacePO == null) {
				return;
			}

			String spaceName = spacePO.getName();

			// getMLS takes a resource key, a default text and a project; the %1$s and %2$s
			// placeholders are filled by the String.format call that follows.
			String removeMemberMessageTitle = Messages.getMLS(userContext,
					"removeCollaborationSpaceMember",
					"“%1$s”将您移出协作空间“%2$s”",
					Messages.ProjectName.ABI_BIZ_COMMON);
			//标题
			String.format(removeMemberMessageTitle,
					IntegratedHelper.getUserName(userContext.getUserId()),
					spaceName);
			//内容
			List<CollaborationMemberPO> prevMembers = new ArrayList<>(members);
			Collections.fill(prevMembers, null);
		} catch (Exception e) {
			LogUtil.error("Failed to send message.", e);
		}
	}

	/**
	 * 发送成员角色变更通知
	 */
	private void onCollaborationMemberUpdated(String spaceId, CollaborationMemberPO prevMember,
			CollaborationMemberPO curMember) {
		// Same pattern as the removal notice, with the new role's localized name as the third
		// placeholder; errors are logged and swallowed.
		try {
			CollaborationSpacePO spacePO = queryCollaborationSpace(spaceId);
			if (spacePO == null) {
				return;
			}

			String spaceName = spacePO.getName();

			String updateMemberMessageTitle = Messages.getMLS(userContext,
					"updateCollaborationSpaceMember",
					"“%1$s”将您在协作空间“%2$s”的角色变更为“%3$s”",
					Messages.ProjectName.ABI_BIZ_COMMON);
			//标题
			String.format(updateMemberMessageTitle,
					IntegratedHelper.getUserName(userContext.getUserId()),
					spaceName,
					getCollaborationRoleName(curMember.getCollaborationRoleType()));
		} catch (Exception e) {
			LogUtil.error("Failed to send message.", e);
		}
	}

	/**
	 * 协作空间成员新增通知
	 */
	private void onCollaborationMemberAdded(String spaceId, List<CollaborationMemberPO> members) {
		// Same pattern as the removal notice for newly added members; errors are logged and
		// swallowed.
		try {
			CollaborationSpacePO spacePO = queryCollaborationSpace(spaceId);
			if (spacePO == null) {
				return;
			}

			String spaceName = spacePO.getName();

			String addMemberMessageTitle = Messages.getMLS(userContext,
					"addCollaborationSpaceMember",
					"“%1$s”将您加入协作空间“%2$s”",
					Messages.ProjectName.ABI_BIZ_COMMON);
			//标题
			String.format(addMemberMessageTitle,
					IntegratedHelper.getUserName(userContext.getUserId()),
					spaceName);
			//内容
			List<CollaborationMemberPO> prevMembers = new ArrayList<>(members);
			Collections.fill(prevMembers, null);
		} catch (Exception e) {
			LogUtil.error("Failed to send message.", e);
		}
	}

	/**
	 * Converts the stored role value to the enum before looking up its localized name.
	 */
	private String getCollaborationRoleName(String roleType) {
		return getCollaborationRoleName(CollaborationRoleType.convertFromValue(roleType));
	}

	private String getCollaborationRoleName(CollaborationRoleType roleType) {
		switch (roleType) {
			case MEMBER:
				return Messages.getMLS(userContext, "collaborationRoleMember", "成员", Messages.ProjectName.ABI_BIZ_COMMON);
			case ADMIN:
				return Messages.getMLS(userContext, "collaborationRoleAdmin", "管理员", Messages.ProjectName.ABI_BIZ_COMMON);
			case CREATOR:
				return Messages.getMLS(userContext, "collaborationRoleCreator", "创建者", Messages.ProjectName.ABI_BIZ_COMMON);
		}
		// Any role constant without a case above yields an empty name.
		return "";
	}

	/**
	 * 加载用户默认显示的协作空间。空间选择策略：
	 * a. 优先从用户操作记录中，获取其最后一次访问过的协作空间（若该OperationLog被成功插入）
	 * b. 若场景a未能获取到协作空间，则从用户操作记录中，获取第一个进入的协作空间
	 * c. 若用户从未有过首次进入空间的记录，则自动为用户新建1个个人协作空间；否则选择用户的第一个空间。
	 * @return 返回协作空间对象
	 */
	public CollaborationSpaceVO queryUserDefaultSpace(String userID, boolean userDefaultSpaceCannotBePreset) throws AbstractIntegratedException,
			SQLException {
		// 第一优先级：从用户操作记录中，获取其最后一次访问过的协作空间（若该OperationLog被成功插入）
		BizOperationLogPO lastVisitedRecord = getCollaborationSpaceDao()
				.queryUserBizOperationLog(userID, BIZ_TYPE_LAST_VISITED);
		// First choice: the last visited space. If the log row points at a space that no longer
		// exists, the method falls through to the next rule.
		if (lastVisitedRecord != null) {
			CollaborationSpacePO space = getCollaborationSpaceDao()
					.queryCollaborationSpace(lastVisitedRecord.getBizId());
			if (space != null) {
				return space.toVO();
			}
		}
		
		// 第二优先级：从用户操作记录中，获取第一个进入的协作空间
		BizOperationLogPO initSpaceRecord = getCollaborationSpaceDao()
				.queryUserBizOperationLog(userID,
						BIZ_TYPE_INIT_SPACE);
		// Second choice: the first space entered. Using it also writes the last-visited row, so
		// later calls return from the first rule.
		if (initSpaceRecord != null) {
			CollaborationSpacePO initSpace = getCollaborationSpaceDao()
					.queryCollaborationSpace(initSpaceRecord.getBizId());
			if (initSpace != null) {
				// 同步更新用户最后访问空间
				saveOrUpdateLastVisitedSpace(userID, initSpace.getId());
				return initSpace.toVO();
			}
		}
		
		// 第三优先级：自动为用户新建1个个人协作空间
		// 注意：仅当用户从未有过操作记录时，才尝试创建个人协作空间
		if (initSpaceRecord == null) {
			// A personal space is created only when the user has no first-space record at all; a
			// record pointing at a deleted space skips creation and goes to the fallback below.
			CollaborationSpaceVO defaultSpace = createUserDefaultSpace(userID);
			
			// The first-space and last-visited rows are written only after creation returns a
			// space.
			if (defaultSpace != null) {
				// 记录用户首次进入的空间
				saveUserBizOperationLog(userID, defaultSpace.getId(), BIZ_TYPE_INIT_SPACE, new Date());
				// 记录用户最后访问的空间
				saveOrUpdateLastVisitedSpace(userID, defaultSpace.getId());
			}
			return defaultSpace;
		}
			
		// 如果用户已经有操作记录，但是最后访问空间记录表查询为null， 则默认选择第一个空间
		List<CollaborationSpaceVO> userAllSpaceVOs = this.loadCollaborationSpaces(null, false, null, null);
		// The fallback lists spaces for userContext's user, not the userID argument, and then
		// splits them by whether userID is the creator.
		if (!userAllSpaceVOs.isEmpty()) {
			List<CollaborationSpaceVO> createdByMeSpaces = new ArrayList<>();
			List<CollaborationSpaceVO> collaboratedSpaces = new ArrayList<>();
			for (CollaborationSpaceVO space : userAllSpaceVOs) {
				if (userID.equals(space.getCreatorId())) {
					createdByMeSpaces.add(space);
				} else {
					collaboratedSpaces.add(space);
				}
			}
			// The first space the user created is preferred; otherwise the first space they
			// collaborate on is used, in the order loadCollaborationSpaces returns with no sort
			// field.
			CollaborationSpaceVO firstSpace = createdByMeSpaces.isEmpty() ? collaboratedSpaces.get(0) : createdByMeSpaces.get(0);
			//如果用户已经有操作记录，但是最后访问空间记录表查询为null
			//则将用户最后访问空间信息写入最后访问日志
			saveOrUpdateLastVisitedSpace(userID, firstSpace.getId());
			return firstSpace;
		}
		// Null means the user has a first-space record but no accessible space.
		return null;
	}
	
	private CollaborationSpaceVO createUserDefaultSpace(String userID) throws AbstractIntegratedException, SQLException {
		// The name is the user's name plus a fixed suffix; unlike saveCollaborationSpace, no
		// duplicate-name check is made.
		String userName = IntegratedHelper.getUserName(userID);
		String spaceName = userName + "的工作空间";
		
		Date now = new Date();
		String spaceId = dbExecutor.genStringId("T_ABI_COLLABORATION_SPACE");
		CollaborationSpacePO spacePO = new CollaborationSpacePO();
		spacePO.setId(spaceId);
		spacePO.setName(spaceName);
		spacePO.setSpaceType(SpaceType.COLLABORATION.getValue());
		spacePO.setCreatorId(userID);
		spacePO.setCreateTime(now);
		spacePO.setModifierId(userID);
		spacePO.setModifiedTime(now);
		
		// 构建协作空间成员
		CollaborationMemberPO memberPO = new CollaborationMemberPO();
		memberPO.setId(dbExecutor.genStringId("T_ABI_COLLABORATION_MEMBER"));
		memberPO.setSpaceId(spaceId);
		memberPO.setMemberType(MemberType.USER.getValue());
		memberPO.setCollaborationRoleType(CollaborationRoleType.CREATOR.getValue());
		memberPO.setMemberId(userID);
		
		// The space and its creator member are inserted in one transaction; here the space row
		// goes in before the member row.
		tx.beginRequired();
		try {
            // 新增协作空间
            getCollaborationSpaceDao().insertCollaborationSpace(spacePO);
			// 新增协作空间成员
			getCollaborationSpaceDao().insertCollaborationMember(memberPO);
		} catch (Exception e) {
			tx.markRollback();
			throw e;
		} finally {
			tx.end();
		}
		
		return spacePO.toVO();
	}

	/**
	 * 保存/更新用户最后一次成功访问的协作空间Id（若保存失败，直接忽略）
	 * @param userID 用户ID
	 * @param spaceId 空间ID
	 */
	public void saveOrUpdateLastVisitedSpace(String userID, String spaceId) {
		// Keeps one last-visited row per user, inserting it when absent and updating it otherwise.
		// Any failure is logged at warn level and swallowed, so callers never fail because of it.
		try {
			Date now = new Date();
			BizOperationLogPO existRecord = getCollaborationSpaceDao()
					.queryUserBizOperationLog(userID, BIZ_TYPE_LAST_VISITED);
			if (existRecord == null) {
				saveUserBizOperationLog(userID, spaceId, BIZ_TYPE_LAST_VISITED, now);
			} else {
				getCollaborationSpaceDao().updateUserBizOperationLog(spaceId, now, userID, BIZ_TYPE_LAST_VISITED);
			}
		} catch (Exception e) {
			// 记录最后访问空间异常记录，但无需阻断业务
			log.warn("保存用户最后访问空间日志失败，userID={}, spaceId={}", userID, spaceId, e);
		}
	}
	
	private void saveUserBizOperationLog(String userID, String spaceId, String bizType, Date operationTime) throws AbstractIntegratedException, SQLException {
		// Each log row gets a fresh generated id and an empty bizContent; bizId holds the space
		// id, and bizType selects first-space or last-visited.
		BizOperationLogPO logPO = new BizOperationLogPO();
		logPO.setId(dbExecutor.genStringId("T_ABI_BIZ_OPERATION_LOG"));
		logPO.setUserId(userID);
		logPO.setBizId(spaceId);
		logPO.setBizContent("");
		logPO.setBizType(bizType);
		logPO.setOperationTime(operationTime);
		
		getCollaborationSpaceDao().insertUserBizOperationLog(logPO);
	}


}
