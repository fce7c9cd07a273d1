/*
 * Manages collaboration spaces for the user in the injected context: listing the spaces a user can
 * see, creating and deleting them, and managing their members, roles, default space and permission
 * checks. It also exports spaces to a zip package and imports them back, and writes in-app notices
 * when members are added, removed or change role. Each DAO and helper domain is built lazily from
 * the one transaction object, executor and user context given to the constructor. Writes that span
 * several tables follow the same pattern: beginRequired, markRollback on failure, and end in a
 * finally block. Per-application work, such as data checks, deletes, lock release and data
 * import/export, is handed to handler lists from the handler factories.
 */
package com.dornemex.abi.collaboration.domain;

import com.dornemex.abi.collaboration.dao.CollaborationSpaceDao;
import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.collaboration.exception.ErrorCode;
import com.dornemex.abi.collaboration.handler.CollaborationSpaceAppHandlerFactory;
import com.dornemex.abi.collaboration.handler.CollaborationSpaceLockFactory;
import com.dornemex.abi.collaboration.handler.ICollaborationSpaceAppHandler;
import com.dornemex.abi.collaboration.handler.ISpaceImExportDataHandler;
import com.dornemex.abi.collaboration.handler.SpaceDataImExportHandlerFactory;
import com.dornemex.abi.collaboration.message.CollaborationSpaceMessage;
import com.dornemex.abi.collaboration.model.AppType;
import com.dornemex.abi.collaboration.model.CollaborationDefaultSpacePO;
import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.collaboration.model.CollaborationMemberPO;
import com.dornemex.abi.collaboration.model.CollaborationMemberVO;
import com.dornemex.abi.collaboration.model.CollaborationRoleType;
import com.dornemex.abi.collaboration.model.CollaborationSpacePO;
import com.dornemex.abi.collaboration.model.CollaborationSpaceVO;
import com.dornemex.abi.collaboration.model.Constant;
import com.dornemex.abi.collaboration.model.ExportCollaborationSpaceModel;
import com.dornemex.abi.collaboration.model.ExportSpaceMemberModel;
import com.dornemex.abi.collaboration.model.ImExportCollaborationSpaceVO;
import com.dornemex.abi.collaboration.model.ImportStrategyType;
import com.dornemex.abi.collaboration.model.MemberType;
import com.dornemex.abi.collaboration.model.PackageMeta;
import com.dornemex.abi.collaboration.model.SortField;
import com.dornemex.abi.collaboration.model.SpaceType;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.exception.IntegratedRuntimeException;
import com.dornemex.abi.common.framework.server.task.ServerRequestInvokeContext;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.xml.IXmlElement;
import com.dornemex.abi.common.xml.XmlParsingException;
import com.dornemex.abi.common.xml.XmlUtil;
import com.dornemex.abi.filesystem.manager.CopyWriteCall;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.api.IFileVisitor;
import com.dornemex.abi.filesystem.manager.model.TempFileType;
import com.dornemex.abi.handover.model.HandOverRecordVO;
import com.dornemex.abi.message.domain.MessageDomain;
import com.dornemex.abi.message.model.BizTypeEnum;
import com.dornemex.abi.message.model.MessageLevelTypeEnum;
import com.dornemex.abi.message.model.MessageTypeEnum;
import com.dornemex.abi.message.model.vo.SaveMessageVo;
import com.dornemex.abi.publish.domain.PubPermissionLabelDomain;
import com.dornemex.abi.publish.model.ValueTextPair;
import com.dornemex.abi.publish.target.analysiscenter.dao.AnalysisCenterDAO;
import com.dornemex.abi.schedule.model.TimeRange;
import com.dornemex.abi.util.CloseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.DateUtils;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * One instance is bound to the single UserContext it was built with, so "current user" in every
 * method means that context's user id.
 */
public class CollaborationSpaceDomain {

    /**
     * 事务对象
     */
    private ITransactionManagement tx;

    /**
     * Besides running the DAOs, the executor hands out new string ids through genStringId for
     * spaces, members and messages.
     */
    private IDBExecutor dbExecutor;

    /**
     * The user id from this context acts as caller, creator and modifier in permission checks and
     * in the rows that get written.
     */
    private UserContext userContext;

    /**
     * Twenty hex color strings for member avatars; loadCollaborationMembers picks one from the
     * member id's hash, so a member always gets the same color.
     */
    private static final String[] BG_COLORS = {
            "#31bc9f",
            "#33cc70",
            "#4a94db",
            "#9b5fb6",
            "#34495e",
            "#16a085",
            "#27ae60",
            "#2980b9",
            "#8e44ad",
            "#2c3e50",
            "#f1cb1e",
            "#e6761b",
            "#e7363b",
            "#00bcd4",
            "#95a5a6",
            "#f39c12",
            "#d35400",
            "#c0392b",
            "#bdc3c7",
            "#7f8c8d"
    };

    /**
     * Name of the zip entry that holds the package metadata; the import parsers treat every entry
     * with any other name as a space data file.
     */
    private static final String META_FILE_NAME = "package-meta.xml";

    /**
     * 协作空间数据访问对象
     */
    private CollaborationSpaceDao collaborationSpaceDao;

    /**
     * These helpers stay null until their getter first needs them, so a call that never touches
     * them never builds them.
     */
    private PubPermissionLabelDomain permissionLabelDomain;

    private AnalysisCenterDAO analysisCenterDAO;

    private CollaborationLockDomain collaborationLockDomain;

    private MessageDomain messageDomain;

    /**
     * Only the three shared collaborators are stored here; every DAO and helper domain is built
     * from them on first use.
     */
    public CollaborationSpaceDomain(ITransactionManagement transactionManagement, IDBExecutor dbExecutor, UserContext userContext) {
        this.tx = transactionManagement;
        this.dbExecutor = dbExecutor;
        this.userContext = userContext;
    }

    private CollaborationSpaceDao getCollaborationSpaceDao(){
        // Created on first call and cached, so later calls reuse the same DAO and executor.
        if (collaborationSpaceDao == null) {
            collaborationSpaceDao = new CollaborationSpaceDao(dbExecutor);
        }
        return collaborationSpaceDao;
    }

    private PubPermissionLabelDomain getPermissionLabelDomain() {
        if (permissionLabelDomain == null) {
            // The label domain gets the same transaction object as this class, so calls made
            // inside an open transaction here, such as deletePermissionLabelWithoutTX, run under
            // it.
            permissionLabelDomain = new PubPermissionLabelDomain(tx, dbExecutor, userContext);
        }
        return permissionLabelDomain;
    }

    private AnalysisCenterDAO getAnalysisCenterDAO() {
        if (analysisCenterDAO == null) {
            analysisCenterDAO = new AnalysisCenterDAO(userContext, dbExecutor);
        }
        return analysisCenterDAO;
    }

    private CollaborationLockDomain getCollaborationLockDomain() {
        if (collaborationLockDomain == null) {
            collaborationLockDomain = new CollaborationLockDomain(tx, dbExecutor, userContext);
        }
        return collaborationLockDomain;
    }

    private MessageDomain getMessageDomain() {
        if (messageDomain == null) {
            messageDomain = new MessageDomain(userContext, tx, dbExecutor);
        }
        return messageDomain;
    }

    /**
     * 加载用户所有协作空间（包括个人空间、预置空间、协作空间）
     *
     * @param sortField 排序字段
     * @param isAsc 是否升序排序
     * @param searchText 搜索关键字
     * @param spaceTypes 空间类型
     * @return 协作空间
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public List<CollaborationSpaceVO> loadCollaborationSpaces(SortField sortField, boolean isAsc, String searchText, List<SpaceType> spaceTypes)
            throws AbstractIntegratedException, SQLException {

        // Collects the set of space ids the user may see together with the user's role in each,
        // then loads those spaces in one DAO query and attaches the role to each result.
        String userId = userContext.getUserId();
        ICollaborationSpaceAppHandler appHandler = CollaborationSpaceAppHandlerFactory.createHandler(AppType.ABI, userContext, dbExecutor, tx);
        // If the caller has no application license, the result is empty, including the personal
        // space. A null handler skips this check.
        if (appHandler != null && !appHandler.hasAppLicense(userId)) {
            return Collections.emptyList();
        }
        // 用户直接或间接授权角色
        Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(userId);

        // 用户在协作空间中的角色
        Map<String, Integer> collaborationRoleTypeMap = new HashMap<>(16);
        Set<String> spaceIds = new HashSet<>(10);

        // A null or empty spaceTypes list means every kind except the common space, which must be
        // asked for by name.
        boolean loadAllSpace = CollectionUtils.isEmpty(spaceTypes);
        // 加载协作空间ID和角色
        if(loadAllSpace || spaceTypes.contains(SpaceType.COLLABORATION)){
            List<CollaborationMemberPO> memberPOS = getCollaborationSpaceDao().queryCollaborationMemberByUser(userId, userRoleIds);
            for (int i = 0; i < memberPOS.size(); i++) {
                CollaborationMemberPO memberPO = memberPOS.get(i);
                Integer collaborationRoleType = collaborationRoleTypeMap.get(memberPO.getSpaceId());
                // Keeps the largest role value seen for a space across the user's direct and role
                // memberships. For example, a direct MEMBER row and an ADMIN row through a role
                // leave ADMIN, because the code treats the larger value as the stronger role.
                if (collaborationRoleType == null || collaborationRoleType < memberPO.getCollaborationRoleType()) {
                    collaborationRoleTypeMap.put(memberPO.getSpaceId(), memberPO.getCollaborationRoleType());
                }
                spaceIds.add(memberPO.getSpaceId());
            }
        }

        // 加载个人空间和预置空间角色
        // 个人空间
        if (loadAllSpace || spaceTypes.contains(SpaceType.PERSONAL)) {
            // The personal space id equals the user id, and its owner always gets CREATOR.
            collaborationRoleTypeMap.put(userId, CollaborationRoleType.CREATOR.getValue());
            spaceIds.add(userId);
        }
        // 预置空间
        if ((loadAllSpace || spaceTypes.contains(SpaceType.PRESET)) && appHandler != null && appHandler.checkPresetSpacePermission()) {
            collaborationRoleTypeMap.put(IntegratedHelper.getPresetUserId(), CollaborationRoleType.MEMBER.getValue());
            spaceIds.add(IntegratedHelper.getPresetUserId());
        }
        // 公共空间
        if (spaceTypes != null && spaceTypes.contains(SpaceType.COMMON)) {
            collaborationRoleTypeMap.put(Constant.SPACE_COMMON_ID, CollaborationRoleType.MEMBER.getValue());
            spaceIds.add(Constant.SPACE_COMMON_ID);
        }

        // 查询所有协作空间
        List<CollaborationSpacePO> spacePOS = getCollaborationSpaceDao().queryCollaborationSpace(spaceIds, sortField, isAsc, searchText);
        List<CollaborationSpaceVO> spaceVOS = new ArrayList<>(spacePOS.size());
        // Caches the license result per creator id, so many spaces by the same creator cost one
        // license check.
        Map<String, Boolean> userLicenceCache = new HashMap<>(16);   // 避免多次去查询用户许可信息
        for (int i = 0; i < spacePOS.size(); i++) {
            CollaborationSpaceVO spaceVO = spacePOS.get(i).toVO();
            if(spaceVO.getSpaceType() == SpaceType.COLLABORATION){
                // 协作空间只有空间创建者可用，才展示协作空间
                Boolean creatorHasLicence = userLicenceCache.get(spaceVO.getCreatorId());
                if(creatorHasLicence == null){
                    // With no handler, a creator counts as unlicensed, so every collaboration
                    // space is then hidden.
                    creatorHasLicence = appHandler != null && appHandler.hasAppLicense(spaceVO.getCreatorId());
                    userLicenceCache.put(spaceVO.getCreatorId(), creatorHasLicence);
                }
                if (!creatorHasLicence) {
                    continue;
                }
            }
            // The stored role value is used directly as an index into
            // CollaborationRoleType.values(), so role values must match enum ordinals and every
            // returned space id must be in collaborationRoleTypeMap.
            CollaborationRoleType collaborationRoleType = CollaborationRoleType.values()[collaborationRoleTypeMap.get(spaceVO.getId())];
            spaceVO.setCollaborationRoleType(collaborationRoleType);
            spaceVOS.add(spaceVO);
        }

        // Runs after filtering, so the default flag is set only on a space that is actually
        // returned.
        handlerDefaultSpace(spaceVOS);

        return spaceVOS;
    }

    /**
     * 查询指定用户创建的协作空间
     *
     * @param userId 用户id
     * @return user Space list
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<CollaborationSpacePO> loadCollaborationSpacesByCreator(String userId) throws AbstractIntegratedException, SQLException {
        // 存在服务端请求上下文时，用户没有应用许可则只返回其个人空间
        if (ServerRequestInvokeContext.get() != null) {
            // Only when a server request context exists: a user without license gets a single
            // in-memory space object with id and creator set to the user id, and the database is
            // not read.
            ICollaborationSpaceAppHandler appHandler = CollaborationSpaceAppHandlerFactory.createHandler(AppType.ABI, userContext, dbExecutor, tx);
            if (appHandler != null && !appHandler.hasAppLicense(userId)) {
                CollaborationSpacePO collaborationSpacePO = new CollaborationSpacePO();
                collaborationSpacePO.setId(userId);
                collaborationSpacePO.setCreatorId(userId);
                return Collections.singletonList(collaborationSpacePO);
            }
        }
        // 查询指定用户的协作空间
        return getCollaborationSpaceDao().querySpaceByCreatorId(userId);
    }

    /**
     * 处理默认空间
     *
     * @param spaceVOS 用户所有协作空间
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    private void handlerDefaultSpace(List<CollaborationSpaceVO> spaceVOS) throws AbstractIntegratedException, SQLException {
        // Returns early so an empty result never triggers the default-space lookup, which may
        // create rows.
        if (CollectionUtils.isEmpty(spaceVOS)) {
            // 用户没有协同空间，返回空
            return;
        }

        // 查询用户的默认空间
        CollaborationSpaceVO userDefaultSpace = queryUserDefaultSpace(userContext.getUserId());
        // At most one space is flagged; the loop stops at the first id that matches the user's
        // default space.
        for (int i = 0; i < spaceVOS.size(); i++) {
            CollaborationSpaceVO spaceVO = spaceVOS.get(i);
            if (spaceVO.getId().equals(userDefaultSpace.getId())) {
                spaceVO.setDefault(true);
                break;
            }
        }
    }

    /**
     * 初始化个人空间
     *
     * @param userId 用户id
     * @return 用户个人空间
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public CollaborationSpaceVO initPersonalSpace(String userId) throws AbstractIntegratedException, SQLException {
        // Opens a transaction around the plain version; any exception marks rollback and is
        // rethrown, and end always runs.
        try {
            tx.beginRequired();
            return initPersonalSpaceWithoutTX(userId);
        } catch (Exception e){
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 初始化个人空间（不用开启事务）
     *
     * @param userId 用户id
     * @return 用户个人空间
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public CollaborationSpaceVO initPersonalSpaceWithoutTX(String userId) throws AbstractIntegratedException, SQLException {
        // 保存个人空间
        CollaborationSpacePO spacePO = new CollaborationSpacePO();
        // A personal space uses the user id as its own id, the enum name PERSONAL as its name, and
        // the user as creator and modifier with one shared timestamp.
        Date now = new Date();
        spacePO.setId(userId);
        spacePO.setName(SpaceType.PERSONAL.name());
        spacePO.setSpaceType(SpaceType.PERSONAL.getValue());
        spacePO.setCreatorId(userId);
        spacePO.setCreateTime(now);
        spacePO.setModifierId(userId);
        spacePO.setModifiedTime(now);

        // 保存默认空间
        CollaborationDefaultSpacePO defaultSpacePO = new CollaborationDefaultSpacePO();
        defaultSpacePO.setId(userId);
        defaultSpacePO.setSpaceId(userId);

        // The space row and a default-space row pointing the user at it are inserted together;
        // callers must already hold a transaction, because none is opened here.
        getCollaborationSpaceDao().insertCollaborationSpace(spacePO);
        getCollaborationSpaceDao().insertUserDefaultSpace(defaultSpacePO);
        return spacePO.toVO();
    }

    /**
     * 保存协作空间
     *
     * @param spaceVO 协作空间视图对象
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     * @throws CollaborationSpaceException 协同空间异常
     */
    public CollaborationSpaceVO saveCollaborationSpace(CollaborationSpaceVO spaceVO)
            throws AbstractIntegratedException, SQLException, CollaborationSpaceException {
        // 保存前协作空间ID
        String spaceId = spaceVO.getId();

        // Looks up the name across all spaces; a match is allowed only when it is the space being
        // saved. A new space has no id, so any match is a duplicate.
        String sameNameSpaceId = getCollaborationSpaceDao().querySpaceIdByName(spaceVO.getName());
        if (sameNameSpaceId != null && !sameNameSpaceId.equals(spaceId)) {
            throw new CollaborationSpaceException(ErrorCode.SPACE_NAME_DUPLICATE);
        }

        CollaborationSpacePO spacePO = spaceVO.toPO();
        String userId = userContext.getUserId();
        Date now = new Date();
        // An empty id means create; otherwise the VO is treated as an update of an existing space.
        if (StringUtils.isEmpty(spaceId)) {
            spaceId = dbExecutor.genStringId("T_ABI_COLLABORATION_SPACE");
            spacePO.setId(spaceId);
            spacePO.setCreatorId(userId);
            spacePO.setCreateTime(now);
            spacePO.setModifierId(userId);
            spacePO.setModifiedTime(now);

            // 协作空间创建者数据
            CollaborationMemberPO memberPO = new CollaborationMemberPO();
            memberPO.setId(dbExecutor.genStringId("T_ABI_COLLABORATION_MEMBER"));
            memberPO.setSpaceId(spaceId);
            memberPO.setMemberType(MemberType.USER.getValue());
            memberPO.setCollaborationRoleType(CollaborationRoleType.CREATOR.getValue());
            memberPO.setMemberId(userId);

            // Only the create path opens a transaction, so the creator member row and the space
            // row are committed or rolled back together.
            tx.beginRequired();
            try {
                getCollaborationSpaceDao().insertCollaborationMember(memberPO);
                getCollaborationSpaceDao().insertCollaborationSpace(spacePO);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            } finally {
                tx.end();
            }
            // After create, the returned VO is rebuilt from the PO so it carries the new id and
            // audit fields. After update, the caller's VO is returned as passed, without the
            // modifier fields set on the PO.
            spaceVO = spacePO.toVO();
        } else {
            spacePO.setModifierId(userId);
            spacePO.setModifiedTime(now);
            // The update is a single DAO call made without opening a transaction here; the current
            // user id is passed as well.
            getCollaborationSpaceDao().updateCollaborationSpace(spacePO, userId);
        }
        return spaceVO;
    }

    /**
     * 检查协作空间下存在的数据
     *
     * @param spaceId 协作空间ID
     * @return APP类型（存在数据APP类型集合）
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public List<AppType> checkSpaceData(String spaceId) throws AbstractIntegratedException, SQLException {
        // Asks every application handler whether the space holds its data and returns the app
        // types that do; an empty list means no handler reported data.
        List<ICollaborationSpaceAppHandler> appHandlers = CollaborationSpaceAppHandlerFactory.createAllHandler(userContext, dbExecutor, tx);
        List<AppType> appIds = new ArrayList<>(10);
        for (int i = 0; i < appHandlers.size(); i++) {
            ICollaborationSpaceAppHandler spaceAppHandler = appHandlers.get(i);
            if (spaceAppHandler.hasSpaceData(spaceId)) {
                appIds.add(spaceAppHandler.getAppType());
            }
        }
        return appIds;
    }

    /**
     * 删除协作空间
     *
     * @param spaceId 协作空间ID
     * @return APP类型（存在数据APP类型集合）
     * @throws Exception 异常
     */
    public List<AppType> deleteCollaborationSpace(String spaceId) throws Exception {
        // The whole delete, including the checks, runs inside one transaction.
        tx.beginRequired();

        try {
            // A space that still holds application data is not deleted; the app types are returned
            // so the caller can report them, and nothing is written.
            List<AppType> appTypes = checkSpaceData(spaceId);
            if (CollectionUtils.isNotEmpty(appTypes)) {
                return appTypes;
            }

            CollaborationSpacePO spacePO = queryCollaborationSpace(spaceId);
            if(spacePO == null){
                throw new CollaborationSpaceException(ErrorCode.SPACE_NOT_EXISTS);
            }
            // Only the creator may delete; admin rights are not enough here.
            if (!userContext.getUserId().equals(spacePO.getCreatorId())) {
                throw new CollaborationSpaceException(ErrorCode.NO_DELETE_PERMISSION);
            }

            // 删除协作空间
            getCollaborationSpaceDao().deleteCollaborationSpace(spaceId);

            // 删除协作空间成员
            getCollaborationSpaceDao().deleteCollaborationMember(spaceId);

            // 删除权限标记
            getPermissionLabelDomain().deletePermissionLabelWithoutTX(spaceId);

            // 删除方案
            getAnalysisCenterDAO().deleteCenterGroupBySpaceId(spaceId);

            // 删除对应的业务数据
            deleteSpaceData(spaceId);

            // 删除默认空间中的数据
            getCollaborationSpaceDao().deleteUserDefaultSpace(spaceId);

        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
        // An empty list signals success, which callers tell apart from the non-empty "data still
        // exists" result.
        return Collections.emptyList();
    }

    /**
     * 删除协作空间中的业务数据
     *
     * @param spaceId 空间id
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    private void deleteSpaceData(String spaceId) throws AbstractIntegratedException, SQLException {
        // Each application handler deletes its own data for the space, in the order the factory
        // returns them, inside the caller's transaction.
        List<ICollaborationSpaceAppHandler> appHandlers = CollaborationSpaceAppHandlerFactory.createAllHandler(userContext, dbExecutor, tx);
        for (int i = 0; i < appHandlers.size(); i++) {
            appHandlers.get(i).deleteSpaceData(spaceId);
        }
    }

    /**
     * 保存协作空间成员
     *
     * @param newMemberVOS 新成员
     * @param spaceId 空间id
     * @param memberType 成员类型
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public Map<String, Object> saveCollaborationMembers(List<CollaborationMemberVO> newMemberVOS, String spaceId, MemberType memberType)
            throws AbstractIntegratedException, SQLException, CollaborationSpaceException {

        // Replaces all members of one type (users or roles) with newMemberVOS, leaves members of
        // the other type as they are, and returns a map with any entries it sets, such as
        // canNotDeleteMemberIds, canNotDeleteRoleIds and newMemberNames.
        if (!hasSpaceAdminPermission(spaceId)) {
            throw new CollaborationSpaceException(ErrorCode.SPACE_NO_ADMIN_PERM);
        }

        Map<String, Object> saveResult = new HashMap<>(16);
        List<CollaborationMemberPO> newAllMembers = new ArrayList<>(10);
        Map<String, CollaborationMemberPO> deleteMemberMap = new HashMap<>(16);
        List<CollaborationMemberPO> addMembers = new ArrayList<>(10);
        List<CollaborationMemberPO> saveMemberPOS = new ArrayList<>(newMemberVOS.size());
        Map<String, CollaborationMemberPO> oldMemberMap = new HashMap<>(16);

        tx.beginRequired();
        try {
            // Existing members of the same type become removal candidates in deleteMemberMap.
            // Those of the other type go straight into newAllMembers, which describes the
            // membership after the save.
            List<CollaborationMemberPO> oldMemberPOS = getCollaborationSpaceDao().queryCollaborationMember(spaceId, null, null);
            for (int i = 0; i < oldMemberPOS.size(); i++) {
                CollaborationMemberPO oldMemberPO = oldMemberPOS.get(i);
                if (memberType.getValue().equals(oldMemberPO.getMemberType())) {
                    deleteMemberMap.put(oldMemberPO.getMemberId(), oldMemberPO);
                } else {
                    newAllMembers.add(oldMemberPO);
                }
                // oldMemberMap keeps every old member by member id, across both types, so role
                // changes can be found after the transaction.
                oldMemberMap.put(oldMemberPO.getMemberId(), oldMemberPO);
            }

            List<CollaborationMemberPO> newMemberPOS = new ArrayList<>(newMemberVOS.size());
            List<String> addMemberNames = new ArrayList<>(10);
            for (int i = 0; i < newMemberVOS.size(); i++) {
                CollaborationMemberPO memberPO = newMemberVOS.get(i).toPO();
                String memberId = memberPO.getMemberId();
                // A new member found in deleteMemberMap is kept, so it is taken out of the removal
                // map; anyone else is new. Example: old users {A,B}, new {B,C}, gives removals
                // {A}, additions [C], and newMemberPOS [B,C].
                if (deleteMemberMap.get(memberId) == null) {
                    addMembers.add(memberPO);
                    addMemberNames.add(newMemberVOS.get(i).getMemberName());
                } else {
                    deleteMemberMap.remove(memberId);
                }
                // Every incoming member, kept or new, gets a fresh row id, because the same-type
                // rows are rewritten below.
                memberPO.setId(dbExecutor.genStringId("T_ABI_COLLABORATION_MEMBER"));
                newMemberPOS.add(memberPO);
                newAllMembers.add(memberPO);
            }

            // 过滤没有权限的用户 ID 集合
            Set<String> noPermUserIds = loadNoPermissionUserIds(new ArrayList<>(deleteMemberMap.values()), newAllMembers);

            // 过滤锁定的数据用户ID
            Set<String> lockedUserIds = filterLockedSpaceDataUserId(noPermUserIds, spaceId);

            // 加载用户所有角色ID
            Set<String> allRoleIds = loadUserRoleIds(lockedUserIds);
            // Keeps the roles of locked users that are also about to be removed; this set is
            // returned only for role-type saves.
            Set<String> lockedRoleIds = new HashSet<>(16);
            for (String roleId : allRoleIds) {
                if (deleteMemberMap.containsKey(roleId)) {
                    lockedRoleIds.add(roleId);
                }
            }

            // 不可删除成员的用户ID
            Set<String> canNotDeleteMemberIds = null;
            // Users who would lose access while holding locked data block removal. For user
            // members those user ids are protected; for role members every role still in
            // deleteMemberMap is protected, since a role's users cannot be split off from it.
            if (CollectionUtils.isNotEmpty(lockedUserIds)) {
                if (memberType == MemberType.USER) {
                    // 用户类型，表示 用户ID
                    canNotDeleteMemberIds = lockedUserIds;
                } else {
                    // 角色类型，表示 角色ID
                    // 如果角色中的某用户存在锁定数据，则该角色不可删除
                    canNotDeleteMemberIds = deleteMemberMap.keySet();
                    saveResult.put("canNotDeleteRoleIds", lockedRoleIds);
                }
                saveResult.put("canNotDeleteMemberIds", canNotDeleteMemberIds);
                getCollaborationSpaceDao().deleteCollaborationMember(spaceId, memberType, canNotDeleteMemberIds);
            } else {
                // 删除原成员数据
                getCollaborationSpaceDao().deleteCollaborationMember(spaceId, memberType, null);
            }

            // 新增成员数据
            if (deleteMemberMap.size() > 0) {
                // When there are removals, saveMemberPOS is built from newMemberPOS by the two
                // membership checks; otherwise the whole new list is saved.
                for (int i = 0; i < newMemberPOS.size(); i++) {
                    CollaborationMemberPO memberPO = newMemberPOS.get(i);
                    String memberId = memberPO.getMemberId();
                    if(!deleteMemberMap.containsKey(memberId)) {
                        // 之前不存在的直接加入
                        saveMemberPOS.add(memberPO);
                    }else if (canNotDeleteMemberIds != null && canNotDeleteMemberIds.contains(memberId)) {
                        // 之前存在，且不可删除，也加入
                        saveMemberPOS.add(memberPO);
                    }
                }
            } else {
                saveMemberPOS = newMemberPOS;
            }
            // Inserts are skipped when no members of this type were passed in, so an empty list
            // just clears the type.
            if (CollectionUtils.isNotEmpty(newMemberPOS)) {
                getCollaborationSpaceDao().insertCollaborationMembers(saveMemberPOS);
            }
            if (CollectionUtils.isNotEmpty(addMemberNames)) {
                saveResult.put("newMemberNames", addMemberNames);
            }
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }

        // 添加协作空间新成员消息通知
        onCollaborationMemberAdded(spaceId, addMembers);

        // 发送消息通知
        onCollaborationMemberDeleted(spaceId, new ArrayList<>(deleteMemberMap.values()));

        // Runs after the transaction ends; a member whose stored role differs from the incoming
        // role gets a role-change notice. Members new to the space have no old row and get only
        // the "added" notice.
        for (CollaborationMemberPO memberPO : saveMemberPOS) {
            String memberId = memberPO.getMemberId();
            if ((oldMemberMap.get(memberId) != null) && (oldMemberMap.get(memberId).getCollaborationRoleType() != memberPO.getCollaborationRoleType())) {
                // 角色变更
                onCollaborationMemberUpdated(spaceId, oldMemberMap.get(memberId), memberPO);
            }
        }
        return saveResult;
    }

    /**
     * 删除协作空间成员
     * @param memberVOS 成员修饰器集合
     * @param isConfirmed 是否已确认
     * @param spaceId 空间id
     *
     * @return 如果需要用户进行确认删除，返回true；否则返回false
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public boolean deleteCollaborationMembers(List<CollaborationMemberVO> memberVOS, boolean isConfirmed, String spaceId)
            throws AbstractIntegratedException, SQLException, CollaborationSpaceException {
        // Returns true for an empty input without touching anything. Returns true when locked data
        // needs the user's confirmation. Returns false after members are actually deleted.
        if (!hasSpaceAdminPermission(spaceId)) {
            throw new CollaborationSpaceException(ErrorCode.SPACE_NO_ADMIN_PERM);
        }

        if (CollectionUtils.isEmpty(memberVOS)) {
            return true;
        }
        // The ids go into a set, so duplicate member ids in the input are deleted once.
        Set<String> deleteMemberIds = new HashSet<>(memberVOS.size());
        List<CollaborationMemberPO> deleteMembers = new ArrayList<>(memberVOS.size());
        for (int i = 0; i < memberVOS.size(); i++) {
            CollaborationMemberVO memberVO = memberVOS.get(i);
            deleteMembers.add(memberVO.toPO());
            deleteMemberIds.add(memberVO.getMemberId());
        }

        // 判断被删除的用户 ID 数据是否存在
        List<CollaborationMemberPO> deleteMemberPOS = getCollaborationSpaceDao().queryCollaborationMemberByMemberId(spaceId, deleteMemberIds);
        // Fails when none of the given member ids exist in the space; if only some exist, the call
        // goes on.
        if(CollectionUtils.isEmpty(deleteMemberPOS)){
            throw new CollaborationSpaceException(ErrorCode.SPACE_MEMBER_NOT_EXIST);
        }

        List<CollaborationMemberPO> deletedMembers = null;
        // The checks, the delete and the lock release share one transaction, so the locks are
        // released only if the delete commits.
        tx.beginRequired();
        try {
            // 加载协作空间所有成员
            List<CollaborationMemberPO> memberPOS = getCollaborationSpaceDao().queryCollaborationMember(spaceId, deleteMemberIds, null);
            // 过滤没有权限的用户 ID 集合
            Set<String> noPermUserIds = loadNoPermissionUserIds(deleteMembers, memberPOS);

            // 过滤锁定的数据用户 ID
            Set<String> lockedUserIds = filterLockedSpaceDataUserId(noPermUserIds, spaceId);
            // Without confirmation, any member who would lose access while holding locked data
            // stops the call before anything is deleted.
            if (!isConfirmed && CollectionUtils.isNotEmpty(lockedUserIds)) {
                return true;
            }
            // The rows are read before the delete so the notice can still name each removed member
            // and its role.
            deletedMembers = getCollaborationSpaceDao().queryCollaborationMemberByMemberId(spaceId, deleteMemberIds);
            getCollaborationSpaceDao().deleteCollaborationMember(spaceId, deleteMemberIds);

            // 释放锁定的数据
            releaseSpaceDataLock(lockedUserIds, spaceId);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }

        // 发送消息通知
        onCollaborationMemberDeleted(spaceId, deletedMembers);
        // The notice is sent after the transaction ends; its failure is only logged.
        return false;
    }

    /**
     * 更改协作空间成员角色
     *
     * @param spaceId 协作空间ID
     * @param memberId 成员ID
     * @param roleType 角色类型
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     * @throws CollaborationSpaceException 协同空间异常
     */
    public void updateCollaborationMemberRoleType(String spaceId, String memberId, CollaborationRoleType roleType)
            throws AbstractIntegratedException, SQLException, CollaborationSpaceException {
        // Only a creator or admin of the space may change roles.
        if (!hasSpaceAdminPermission(spaceId)) {
            throw new CollaborationSpaceException(ErrorCode.SPACE_NO_ADMIN_PERM);
        }

        // 发送消息通知前，查询用户或角色以前在协作空间中的角色
        List<CollaborationMemberPO> members = getCollaborationSpaceDao().queryCollaborationMemberByMemberId(spaceId, Collections.singletonList(memberId));

        // 执行角色更改
        getCollaborationSpaceDao().updateMemberRoleType(spaceId, memberId, roleType.getValue());

        // 发送消息通知
        if (CollectionUtils.isNotEmpty(members)) {
            // One notice per matched member row, comparing the row read before the update with a
            // copy that carries the new role.
            for (CollaborationMemberPO member : members) {
                CollaborationMemberPO curMember = new CollaborationMemberPO();
                // 更新角色
                curMember.setSpaceId(spaceId);
                curMember.setCollaborationRoleType(roleType.getValue());
                curMember.setId(member.getId());
                curMember.setMemberType(member.getMemberType());
                curMember.setMemberId(member.getMemberId());
                onCollaborationMemberUpdated(spaceId, member, curMember);
            }
        }
    }

    /**
     * 校验当前用户是否有协作空间管理权限
     *
     * @param spaceId 空间ID
     * @return 是否有权限
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public boolean hasSpaceAdminPermission(String spaceId) throws AbstractIntegratedException, SQLException {
        // Looks at the user's direct membership and every role the user has directly or
        // indirectly, and keeps the highest collaboration role the DAO finds.
        String userId = userContext.getUserId();
        // 用户的直接或间接角色 ID
        Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(userId);
        // 查询用户在协作空间中的最高角色权限
        CollaborationRoleType userRoleType = getCollaborationSpaceDao().queryUserHighestLevelRoleType(userId, userRoleIds, spaceId);
        // A null result, meaning not a member, also gives false.
        return userRoleType == CollaborationRoleType.CREATOR || userRoleType == CollaborationRoleType.ADMIN;
    }

    /**
     * 校验协作空间是否可用
     *
     * @param spaceCreatorId 空间创建者ID
     * @return 是否可用
     * @throws AbstractIntegratedException 系统内部异常
     */
    public boolean checkSpaceUsable(String spaceCreatorId) throws AbstractIntegratedException {
        // 校验创建者是否有效
        List<String> validUserIds = IntegratedHelper.getValidUserIds(Arrays.asList(spaceCreatorId));
        // A creator who no longer counts as a valid user makes the space unusable, before any
        // license check.
        if(CollectionUtils.isEmpty(validUserIds)){
            return false;
        }
        // 校验创建者是否有应用许可
        ICollaborationSpaceAppHandler appHandler = CollaborationSpaceAppHandlerFactory.createHandler(AppType.ABI, userContext, dbExecutor, tx);
        // Unlike loadCollaborationSpaces, a null handler is not checked for here.
        return appHandler.hasAppLicense(spaceCreatorId);
    }

    /**
     *  查询当前用户在协作空间中的角色
     *
     * @param spaceId 空间ID
     * @param userId 用户ID
     * @return 判断用户是否是协作空间成员
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public boolean isCollaborationSpaceMember(String spaceId, String userId) throws AbstractIntegratedException, SQLException {
        // Membership counts through the user id itself or through any role the user has; any role
        // level is enough.
        Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(userId);
        CollaborationRoleType userRoleType = getCollaborationSpaceDao().queryUserHighestLevelRoleType(userId, userRoleIds, spaceId);
        return userRoleType != null;
    }

    /**
     * 获取指定用户ID集没有访问指定资源的用户进行资源的释放。
     *
     * @param deletedMembers 要删除的用户ID集合
     * @param currMemberPOs 协作空间当前所有成员
     * @return 不具有资源访问权限的用户ID集合
     * @throws IntegratedRuntimeException 系统内部异常
     */
    private Set<String> loadNoPermissionUserIds(List<CollaborationMemberPO> deletedMembers,
                                                List<CollaborationMemberPO> currMemberPOs)
            throws IntegratedRuntimeException, CollaborationSpaceException {
        // Finds which users in deletedMembers will have no access left once the removal is done;
        // currMemberPOs must be the membership that remains. With nothing to delete, it returns an
        // empty set without any further check.
        if(CollectionUtils.isEmpty(deletedMembers)){
            return Collections.emptySet();
        }

        Set<String> currMemberUserIds = collectUserIdFromMembers(currMemberPOs);
        // The caller must still be covered by the remaining members, directly or through a role;
        // otherwise this fails with a numeric error code.
        if (!currMemberUserIds.contains(userContext.getUserId())) {
            // 当前用户不能将自己移出协作空间
            throw new CollaborationSpaceException(23771002);
        }

        // Role members expand to their users here. Example: removing role R with users u1 and u2,
        // while u2 stays as a direct member, gives {u1}.
        Set<String> delMemberUserIds = collectUserIdFromMembers(deletedMembers);
        Set<String> noPermUserIds = new HashSet<>(delMemberUserIds.size());
        Iterator<String> delUserIterator = delMemberUserIds.iterator();
        while (delUserIterator.hasNext()) {
            String delUserId = delUserIterator.next();
            // 删除后该用户不再是协作空间成员
            if (!currMemberUserIds.contains(delUserId)) {
                noPermUserIds.add(delUserId);
            }
        }
        return noPermUserIds;
    }

    /**
     * 加载用户的所有角色集合
     *
     * @param userIds 用户ID集
     * @return 用户角色集
     * @throws IntegratedRuntimeException 系统内部异常
     */
    private Set<String> loadUserRoleIds(Set<String> userIds) throws IntegratedRuntimeException {
        // The union of every role each user holds; users with no roles add nothing.
        Set<String> noPermRoleIds = new HashSet<>(16);
        String userId = null;
        Iterator<String> userIterator = userIds.iterator();
        while (userIterator.hasNext()) {
            userId = userIterator.next();
            Set<String> roleIds = IntegratedHelper.getUserRoleIds(userId);
            if (CollectionUtils.isNotEmpty(roleIds)) {
                noPermRoleIds.addAll(roleIds);
            }
        }
        return noPermRoleIds;
    }

    /**
     * 获取成员列表中的所有用户ID的并集
     *
     * @param spaceMembers 协作空间成员集合
     * @return 成员用户ID
     * @throws IntegratedRuntimeException
     */
    private Set<String> collectUserIdFromMembers(List<CollaborationMemberPO> spaceMembers)
            throws IntegratedRuntimeException {
        Set<String> userIds = new HashSet<>(16);
        for (int i = 0; i < spaceMembers.size(); i++) {
            CollaborationMemberPO memberPO = spaceMembers.get(i);
            // 成员类型为用户时
            if (MemberType.USER.getValue().equals(memberPO.getMemberType())) {
                // User members add their own id; role members add every user in the role; any
                // other member type is skipped.
                userIds.add(memberPO.getMemberId());
            }
            else
            // 成员类型为角色
            if (MemberType.ROLE.getValue().equals(memberPO.getMemberType())) {
                userIds.addAll(IntegratedHelper.getUserIdsByRoleId(memberPO.getMemberId()));
            }
        }
        return userIds;
    }

    /**
     * 过滤用户锁定的用户ID
     *
     * @param userIds 用户ID集合
     * @param spaceId 空间ID
     * @return 锁定的用户ID
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    private Set<String> filterLockedSpaceDataUserId(Set<String> userIds, String spaceId)
            throws AbstractIntegratedException, SQLException  {
        // Asks every application handler which of the given users hold locked data in the space
        // and merges the answers; empty input skips the handlers.
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptySet();
        }
        Set<String> lockedUserIds = new HashSet<>(10);
        List<ICollaborationSpaceAppHandler> appHandlers = CollaborationSpaceAppHandlerFactory.createAllHandler(userContext, dbExecutor, tx);
        for (int i = 0; i < appHandlers.size(); i++) {
            Set<String> appLockedUserIds = appHandlers.get(i).filterLockedSpaceDataUser(userIds, spaceId);
            if (CollectionUtils.isNotEmpty(appLockedUserIds)) {
                lockedUserIds.addAll(appLockedUserIds);
            }
        }
        return lockedUserIds;
    }

    /**
     * 释放协作空间中的锁定数据
     * @param userIds 用户ID集合
     * @param spaceId 空间id
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    private void releaseSpaceDataLock(Set<String> userIds, String spaceId)
            throws AbstractIntegratedException, SQLException  {
        // Every application handler is asked to release the locks these users hold in the space;
        // empty input does nothing.
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        List<ICollaborationSpaceAppHandler> appHandlers = CollaborationSpaceAppHandlerFactory.createAllHandler(userContext, dbExecutor, tx);
        for (int i = 0; i < appHandlers.size(); i++) {
            appHandlers.get(i).releaseSpaceDataLock(userIds, spaceId);
        }
    }

    /**
     * 查询用户默认协作空间
     * @param userID 用户ID
     * @return 默认协作空间模型对象
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public CollaborationSpaceVO queryUserDefaultSpace(String userID) throws AbstractIntegratedException, SQLException {
        // Same as the two-argument form with the preset space allowed as default.
        return queryUserDefaultSpace(userID, false);
    }

    /**
     * Resolves the user's default space and repairs the stored record as needed: it falls back to
     * the personal space and creates that space when it is missing.
     */
    public CollaborationSpaceVO queryUserDefaultSpace(String userID, boolean userDefaultSpaceCannotBePreset) throws AbstractIntegratedException, SQLException {
        // 先查询用户默认空间
        CollaborationSpacePO defaultSpacePO = getCollaborationSpaceDao().queryUserDefaultSpace(userID);
        // When the caller forbids a preset default, the user's personal space is returned instead;
        // the stored default record is not changed.
        if (defaultSpacePO != null && SpaceType.PRESET.getValue() == defaultSpacePO.getSpaceType() && userDefaultSpaceCannotBePreset) {
            // 默认空间为预设空间，则改为通过用户ID去查位个人空间
            defaultSpacePO = queryCollaborationSpace(userID);
            if (defaultSpacePO == null) {
                return initPersonalSpace(userID);
            }
            return defaultSpacePO.toVO();
        }

        // 校验默认空间的访问权限
        if(defaultSpacePO != null){
            // 默认空间存在，校验权限
            int spaceStatus = checkSpacePermission(defaultSpacePO.getId());
            // 0 from checkSpacePermission means the default is still reachable and is returned as
            // is.
            if(spaceStatus == 0){
                return defaultSpacePO.toVO();
            }
            // 没有访问默认空间权限，或者默认空间已经被删除了，把默认空间重置成该用户的个人空间
            updateUserDefaultSpace(userID, userID);

            // Any non-zero status (deleted, no access, license problem) resets the stored default
            // to the personal space, whose id is the user id, and that space is returned.
            defaultSpacePO = queryCollaborationSpace(userID);
        }else{
            // 用户没有默认空间记录，使用个人空间，不存在则初始化
            defaultSpacePO = queryCollaborationSpace(userID);
            // With no default record, the personal space is used; if it is missing,
            // initPersonalSpace creates both the space and the default record. If it exists, only
            // the record is added.
            if (defaultSpacePO == null) {
                return initPersonalSpace(userID);
            }
            // 保存默认空间记录
            insertUserDefaultSpace(userID);
        }

        return defaultSpacePO.toVO();
    }

    /**
     * 校验用户访问指定空间的权限
     *
     * @param spaceId 空间ID
     * @return -2 ：空间被删除
     *          -1 ：无权限访问空间
     *           0 ：有权限访问空间
     *          其他：应用许可校验结果
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public int checkSpacePermission(String spaceId) throws AbstractIntegratedException, SQLException {
        // Checks run in this order: the space exists, the current user's license, then the rule
        // for the space type.
        CollaborationSpacePO spacePO = getCollaborationSpaceDao().queryCollaborationSpace(spaceId);
        if(spacePO == null){
            return -2;
        }
        String userId = userContext.getUserId();
        // 校验当前用户是否有应用许可
        ICollaborationSpaceAppHandler appHandler = CollaborationSpaceAppHandlerFactory.createHandler(AppType.ABI, userContext, dbExecutor, tx);
        // Any non-zero license result is passed through unchanged, so callers may get values other
        // than -2, -1 and 0.
        int licenseStatus = appHandler.checkAppLicense(userId);
        if(licenseStatus != 0){
            return licenseStatus;
        }
        // A personal space is open only to the user whose id equals the space id.
        if (spacePO.getSpaceType() == SpaceType.PERSONAL.getValue()) {
            // 个人空间，只有用户本人有权限访问
            return userId.equals(spaceId)? 0 : -1;
        }
        if (spacePO.getSpaceType() == SpaceType.PRESET.getValue()) {
            // 预置空间
            return appHandler.checkPresetSpacePermission()? 0 : -1;
        }
        // In a collaboration space the creator always passes; anyone else needs a licensed creator
        // and membership.
        if (spacePO.getSpaceType() == SpaceType.COLLABORATION.getValue()) {
            // 协作空间
            // 是否创建者
            if(userId.equals(spacePO.getCreatorId())){
                return 0;
            }
            // 创建者应用许可
            if(!appHandler.hasAppLicense(spacePO.getCreatorId())){
                return -1;
            }
            // 是否是协作空间成员
            return isCollaborationSpaceMember(spaceId, userId) ? 0 : -1;
        }
        // Any other space type passes once the license check is done.
        return 0;
    }

    /**
     * 保存用户默认空间信息
     *
     * @param userId 用户id
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public void insertUserDefaultSpace(String userId) throws AbstractIntegratedException, SQLException {
        // The record points the user at their own personal space, with the user id as both record
        // id and space id, and is written in its own transaction.
        CollaborationDefaultSpacePO defaultSpacePO = new CollaborationDefaultSpacePO();
        defaultSpacePO.setId(userId);
        defaultSpacePO.setSpaceId(userId);
        try {
            tx.beginRequired();
            getCollaborationSpaceDao().insertUserDefaultSpace(defaultSpacePO);
        } catch (Exception e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 更新默认协作空间
     * @param spaceId 协作空间ID
     * @param userId 用户ID
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public void updateUserDefaultSpace(String spaceId, String userId) throws AbstractIntegratedException, SQLException {
        // Points the user's default record at spaceId; no transaction is opened here, so the
        // caller's transaction, if any, decides when it is committed.
        CollaborationDefaultSpacePO defaultSpacePO = new CollaborationDefaultSpacePO();
        defaultSpacePO.setId(userId);
        defaultSpacePO.setSpaceId(spaceId);
        getCollaborationSpaceDao().updateUserDefaultSpace(defaultSpacePO);
    }

    /**
     * 加载指定协作空间的所有成员
     *
     * @param spaceId 空间id
     * @param memberType 成员类型
     * @return 所有成员（包括用户和角色）
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public List<CollaborationMemberVO> loadCollaborationMembers(String spaceId, MemberType memberType)
            throws AbstractIntegratedException, SQLException, CollaborationSpaceException {
        // A missing space fails before members are read; memberType may be null, as
        // loadCollaborationMembersForView passes it.
        CollaborationSpacePO spacePO = queryCollaborationSpace(spaceId);
        if (spacePO == null) {
            throw new CollaborationSpaceException("Can not found the collaboration space.", ErrorCode.SPACE_NOT_FOUND);
        }

        List<CollaborationMemberVO> memberVOS = new ArrayList<>(10);
        List<CollaborationMemberPO> memberPOS = getCollaborationSpaceDao().queryCollaborationMemberBySpaceId(spaceId, memberType);
        for (int i = 0; i < memberPOS.size(); i++) {
            CollaborationMemberVO memberVO = memberPOS.get(i).toVO();

            // 成员ID
            String memberId = memberVO.getMemberId();

            // 成员名称
            String memberName = "";
            // Members whose user or role is no longer valid are kept but flagged as not existing,
            // with an empty name.
            if (MemberType.USER == memberVO.getMemberType()) {
                //检查成员是否存在
                List<String> validUserIds = IntegratedHelper.getValidUserIds(Arrays.asList(memberId));
                if(CollectionUtils.isEmpty(validUserIds)){
                    memberVO.setExists(false);
                }else {
                    ValueTextPair userInfo = getUserNameAndAccount(memberId);//获取用户名称、账号
                    memberName = userInfo.getValue();
                    memberVO.setUserAccount(userInfo.getText());
                }
            } else if (MemberType.ROLE == memberVO.getMemberType()) {
                //检查成员是否存在
                List<String> validRoleIds = IntegratedHelper.getValidRoleIds(Arrays.asList(memberId));
                if(CollectionUtils.isEmpty(validRoleIds)){
                    memberVO.setExists(false);
                }else{
                    memberName = IntegratedHelper.getRoleName(memberId);
                }
            }
            // The color comes from the member id hash. Example: "1001".hashCode() is 1507424, and
            // 1507424 % 20 = 4, so the member gets the fifth color.
            int index = Math.abs(memberId.hashCode()) % BG_COLORS.length;
            memberVO.setColor(BG_COLORS[index]);
            memberVO.setMemberName(memberName);
            memberVOS.add(memberVO);
        }
        return memberVOS;
    }

    /**
     * 获取用户名称和账户
     *
     * @param userId 用户id
     * @return 用户名称和账户
     * @throws IntegratedRuntimeException 系统内部异常
     */
    public ValueTextPair getUserNameAndAccount(String userId) throws IntegratedRuntimeException {
        // Returns an empty pair when the user is not found, so callers get nulls rather than an
        // error.
        ValueTextPair userInfo = new ValueTextPair();
        List<Long> userIds = new ArrayList<>(1);
        // The user id must be numeric; Long.parseLong throws NumberFormatException otherwise.
        userIds.add(Long.parseLong(userId));
        // 批量获取用户信息，key：用户ID，value：用户信息（如用户名，用户账户名）
        Map<String, Map<String, Object>> userMap = IntegratedHelper.getUserAndName(userIds);
        // 获取当前用户信息
        Map<String, Object> user = userMap.get(userId);
        if (user == null) {
            return userInfo;
        }
        // For the preset user, the display name also fills the account field; for anyone else it
        // is the username.
        String presetUserId = IntegratedHelper.getPresetUserId(); //预置管理员id
        String name =user.get("name").toString();
        String account= presetUserId.equals(userId)?name:user.get("username").toString();
        userInfo.setText(account);
        userInfo.setValue(name);
        return userInfo;
    }

    /**
     * 协作空间查看显示的成员信息
     *
     * @param spaceId 空间id
     * @return 协作空间
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public Map<String, Object> loadCollaborationMembersForView(String spaceId)
            throws AbstractIntegratedException, SQLException, CollaborationSpaceException {
        // Returns the members as stored and, separately, the users they stand for, with roles
        // expanded to users.
        Map<String, Object> result = new HashMap<>(2);
        List<CollaborationMemberVO> memberVOS = loadCollaborationMembers(spaceId, null);
        List<CollaborationMemberVO> allMemberVOS = handlerAllMember(memberVOS);
        result.put("memberInfoList", memberVOS);
        result.put("allMemberInfoList", allMemberVOS);
        return result;
    }

    /**
     * 处理全部成员
     *
     * @param memberVOS 成员列表
     * @return 处理后的成员列表
     * @throws IntegratedRuntimeException 系统内部异常
     */
    private List<CollaborationMemberVO> handlerAllMember(List<CollaborationMemberVO> memberVOS)
            throws IntegratedRuntimeException {
        // Builds one entry per user. Each entry lists its sources: the user's own membership, or
        // the roles it comes through, merged through userIdMapSource by user id.
        List<CollaborationMemberVO> allMemberVOS = new ArrayList<>(10);
        // 获取用户跟成员来源的映射（用户来源可能是某一个用户或者某一个角色）
        Map<String, List<CollaborationMemberVO>> userIdMapSource = new HashMap<>(10);//key-memberid（用户id）,valuesource为成员
        for (int i = 0; i < memberVOS.size(); i++) {
            CollaborationMemberVO memberVO = memberVOS.get(i);
            if (!memberVO.isExists()) {//角色或者成员不存在
                continue;
            }
            String memberId = memberVO.getMemberId();//成员ID= userId/roleId
            MemberType memberType = memberVO.getMemberType();
            // A direct user source records only the member type, with no name.
            if (MemberType.USER == memberType) {
                List<CollaborationMemberVO> memberSource = new ArrayList<>(10);
                CollaborationMemberVO sourceVO = new CollaborationMemberVO();
                sourceVO.setMemberType(memberVO.getMemberType());
                memberSource.add(sourceVO);
                memberVO.setMemberSourceList(memberSource);
                allMemberVOS.add(memberVO);
                userIdMapSource.put(memberId, memberSource);
            } else if (MemberType.ROLE == memberType) {
                // Each user of the role either gets this role appended to an existing source list
                // or gets a new entry that takes its role type and collaboration role from this
                // role member.
                List<String> userIds = IntegratedHelper.getUserIdsByRoleId(memberId);
                for (int n = 0; n < userIds.size(); n++) {
                    String userId = userIds.get(n);
                    if (userIdMapSource.get(userId) != null) {
                        List<CollaborationMemberVO> existUserSourceList = userIdMapSource.get(userId);
                        CollaborationMemberVO sourceVO = new CollaborationMemberVO();
                        sourceVO.setMemberType(memberVO.getMemberType());
                        sourceVO.setMemberName(memberVO.getMemberName());
                        existUserSourceList.add(sourceVO);
                    } else {
                        // 不能重复添加用户数据（一个用户在多个角色中存在、用户和角色同时作为成员添加，均需要合并）
                        List<CollaborationMemberVO> memberSourceList = new ArrayList<>(10);
                        CollaborationMemberVO newMemberVO = new CollaborationMemberVO();
                        ValueTextPair userInfo = getUserNameAndAccount(userId);//获取用户名称、账号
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
        return allMemberVOS;
    }

    /**
     * 1.非协作空间不校验；
     * 2.协作空间校验，管理员和创建者可以导出，成员不能导出
     *
     * @param memberId 用户ID
     * @param spaceId 空间ID
     * @param spaceType 空间类型
     * @throws SQLException
     */
    public void checkCollaborationMemberExportPerm(String memberId, String spaceId, SpaceType spaceType) throws AbstractIntegratedException, SQLException, CollaborationSpaceException {
        // Only collaboration spaces are checked, and a blank space id for one is rejected with
        // IllegalArgumentException.
        if (spaceType != SpaceType.COLLABORATION) {
            // 非协作空间都可以选择导出
            return;
        }
        if (StringUtils.isEmpty(spaceId)) {
            throw new IllegalArgumentException("Parameters spaceId cannot be null.");
        }

        // 用户的直接或间接角色 ID
        Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(memberId);

        // 用户在协作空间中的角色
        Map<String, CollaborationMemberPO> collaborationRoleTypeMap = new HashMap<>(16);
        // Builds the user's highest membership row per space, the same way loadCollaborationSpaces
        // does.
        List<CollaborationMemberPO> memberPOS = getCollaborationSpaceDao().queryCollaborationMemberByUser(memberId, userRoleIds);
        for (int i = 0; i < memberPOS.size(); i++) {
            CollaborationMemberPO memberPO = memberPOS.get(i);
            CollaborationMemberPO cache = collaborationRoleTypeMap.get(memberPO.getSpaceId());

            if (cache == null || cache.getCollaborationRoleType() < memberPO.getCollaborationRoleType()) {
                collaborationRoleTypeMap.put(memberPO.getSpaceId(), memberPO);
            }
        }

        // Only a user whose highest role in this space is MEMBER is refused; a user with no
        // membership at all is not refused here.
        if (collaborationRoleTypeMap.containsKey(spaceId)) {
            // 用户在该协作空间中的最高角色为成员时，无法导出模型
            CollaborationMemberPO memberPO = collaborationRoleTypeMap.get(spaceId);
            if (memberPO != null && memberPO.getCollaborationRoleType() == CollaborationRoleType.MEMBER.getValue()) {
                throw new CollaborationSpaceException(ErrorCode.SPACE_NO_EXPORT_PERM);
            }
        }
    }

    /**
     * Delegates to the DAO; whether the result can be null is up to the DAO.
     */
    public Boolean checkSpaceExist(String spaceId) throws AbstractIntegratedException, SQLException {
        return getCollaborationSpaceDao().checkSpaceExist(spaceId);
    }

    /**
     * 通过userId查询有权限的spaceId列表
     *
     * @param userId
     * @return Set<String> spaceIds
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public Set<String> querySpaceIdsByUserId(String userId) throws AbstractIntegratedException, SQLException {
        // 用户的直接或间接角色 ID
        Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(userId);
        // Role ids are expanded first so spaces reached only through a role are included.
        return getCollaborationSpaceDao().querySpaceIdsByUserId(userId, userRoleIds);
    }

    /**
     * 根据空间名称查询指定用户有权限的空间id
     *
     * @param name
     * @param userId
     * @return String spaceId
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public String querySpaceIdByNameAndUserId(String name, String userId) throws AbstractIntegratedException, SQLException {
        // 用户的直接或间接角色 ID
        Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(userId);
        // Same role expansion as querySpaceIdsByUserId, narrowed to one space name.
        return getCollaborationSpaceDao().querySpaceIdByNameAndUserId(name, userId, userRoleIds);
    }

    /**
     * 查询协作空间
     * @param spaceId 空间id
     * @return 协作空间
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public CollaborationSpacePO queryCollaborationSpace(String spaceId)
            throws AbstractIntegratedException, SQLException {
        // Returns null when no space has this id; many callers here rely on that to detect deleted
        // spaces.
        return getCollaborationSpaceDao().queryCollaborationSpace(spaceId);
    }

    /**
     * 加载协作空间列表（用于导出空间操作）
     *
     * @return 协作空间列表
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException                SQL异常
     */
    public List<ImExportCollaborationSpaceVO> loadExportableSpaces() throws AbstractIntegratedException, SQLException {
        // 当前用户ID
        String userId = userContext.getUserId();
        // 获取用户所拥有的角色ID
        Set<String> userRoleIds = IntegratedHelper.getUserRoleIds(userId);
        // 加载当前用户所拥有的所有协作空间
        List<ImExportCollaborationSpaceVO> exportSpaces = getCollaborationSpaceDao().queryExportableSpaces(userId, userRoleIds);
        // Same role expansion as the other queries; which spaces count as exportable is decided by
        // the DAO query.
        return exportSpaces;
    }

    /**
     * 通过空间id集合导出空间
     * @param spaceIds 空间集合
     * @return fileid
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     * @throws CollaborationSpaceException 协作空间异常
     * @throws IOException IO异常
     * @throws LockRequireException 需要锁异常
     * @throws InterruptedException 中断异常
     */
    public String exportSpaces(List<String> spaceIds) throws AbstractIntegratedException, SQLException,
            IOException, CollaborationSpaceException, LockRequireException, InterruptedException {
        // Returns null for no ids, and fails when none of the ids match a space.
        if (CollectionUtils.isEmpty(spaceIds)) {
            return null;
        }
        List<CollaborationSpacePO> collaborationSpacePOS = getCollaborationSpaceDao()
                .queryCollaborationSpace(new HashSet(spaceIds), null, false, null);
        if (CollectionUtils.isEmpty(collaborationSpacePOS)) {
            throw new CollaborationSpaceException(23771009);
        }


        // The exporter gathers every space and then writes one zip; its result is returned as the
        // package id.
        SpaceExportor spaceExporter = new SpaceExportor();
        List<ISpaceImExportDataHandler> spaceDataImExportHandlers = SpaceDataImExportHandlerFactory.createAllHandler(userContext, dbExecutor, tx);
        // Holds only the lock of the space being exported, so the finally block can release it if
        // an exception stops the loop.
        ILock spaceLock = null;
        try {
            for (int i = 0; i < collaborationSpacePOS.size(); i++) {
                CollaborationSpacePO spacePO = collaborationSpacePOS.get(i);
                // The space is locked before the admin check, so a permission failure still leaves
                // through the finally that unlocks it.
                spaceLock = CollaborationSpaceLockFactory.tryLockSpace(spacePO.getId(), SpaceType.COLLABORATION);
                if (!hasSpaceAdminPermission(spacePO.getId())) {
                    throw new CollaborationSpaceException(ErrorCode.SPACE_EXPORT_NO_ADMIN_PERM);
                }

                ExportCollaborationSpaceModel exportSpaceModel = spacePO.toExportModel();
                exportSpaceModel.setExportMembers(new ArrayList<>(10));
                List<CollaborationMemberPO> memberPOS = getCollaborationSpaceDao().queryCollaborationMemberBySpaceId(spacePO.getId(), null);
                if (CollectionUtils.isNotEmpty(memberPOS)) {
                    List<ExportSpaceMemberModel> exportSpaceMemberModels = new ArrayList<>(memberPOS.size());
                    for (int j = 0; j<memberPOS.size(); j++) {
                        CollaborationMemberPO memberPO = memberPOS.get(j);
                        ExportSpaceMemberModel exportSpaceMemberModel = memberPO.toExportModel();
                        exportSpaceMemberModels.add(exportSpaceMemberModel);
                    }
                    exportSpaceModel.setExportMembers(exportSpaceMemberModels);
                }
                // Space metadata and members are handed to the exporter before each application
                // handler adds its own data for the space.
                spaceExporter.exportSpace(exportSpaceModel);

                for (int j = 0; j < spaceDataImExportHandlers.size(); j++) {
                    spaceDataImExportHandlers.get(j).exportSpaceData(spaceExporter);
                }

                // Unlocks each space once its data is written and clears the variable, so the
                // finally block never unlocks it twice.
                if (spaceLock != null) {
                    spaceLock.unlock();
                    spaceLock = null;
                }
            }
            return spaceExporter.exportToZip();
        } catch (Exception e) {
            // The exporter is told about the failure before close runs in finally.
            spaceExporter.setException(e);
            throw e;
        } finally {
            spaceExporter.close();

            if (spaceLock != null) {
                spaceLock.unlock();
            }
        }
    }

    /**
     * 解析转换成视图对象
     *
     * @param fileName 文件名称
     * @return 协作空间模型类
     * @throws IOException          IO异常
     * @throws XmlParsingException 解析异常
     */
    public List<ImExportCollaborationSpaceVO> parseCollaborationSpaceImportFile(String fileName)
            throws IOException, XmlParsingException {
        // Used to preview a package: returns the space list from the first metadata entry that has
        // spaces, and an empty list when there is none.
        InputStream in = null;
        ZipInputStream zipStream = null;
        try {
            // 获取文件
            IFileVisitor zipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
            in = zipFile.getInputStream();
            // 压缩流
            zipStream = new ZipInputStream(in);
            ZipEntry zipEntry = null;
            // Stops at the first matching metadata entry with spaces; data entries are skipped
            // without being read.
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                // 只处理包元数据文件
                if (META_FILE_NAME.equals(zipEntry.getName())) {
                    PackageMeta packageMeta = new PackageMeta();
                    // The entry is buffered into memory before XML parsing, so only this entry is
                    // read from the zip stream.
                    ByteArrayInputStream byteArrayInputStream = getInputStreamFromZip(zipStream);
                    // 解析XML字符流
                    IXmlElement mateXmlElement = XmlUtil.loadRootElement(byteArrayInputStream);
                    // 解析成协作空间模型
                    packageMeta.fromXml(mateXmlElement);
                    List<ExportCollaborationSpaceModel> exportSpaceModels = packageMeta.getExportSpaceModels();
                    if (CollectionUtils.isNotEmpty(exportSpaceModels)) {
                        List<ImExportCollaborationSpaceVO> exportSpaceVOs = new ArrayList<>(exportSpaceModels.size());
                        for (int i = 0; i < exportSpaceModels.size(); i++) {
                            ImExportCollaborationSpaceVO exportSpaceVO = exportSpaceModels.get(i).toVO();
                            exportSpaceVOs.add(exportSpaceVO);
                        }
                        return exportSpaceVOs;
                    }
                }
            }

        } finally {
            // Both streams are closed on every path, including the early return.
            CloseUtil.close(in, zipStream);
        }
        // 未找到空间信息
        return Collections.emptyList();
    }

    /**
     * 获取压缩流的字节流
     * @param inputStream 输入流
     * @return 字节流
     * @throws IOException IO异常
     */
    private ByteArrayInputStream getInputStreamFromZip(InputStream inputStream) throws IOException {
        // Reads up to the end of the current zip entry, where ZipInputStream.read returns -1, and
        // returns the bytes as a new stream.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = inputStream.read(buffer)) > -1) {
            baos.write(buffer, 0, len);
        }
        baos.flush();
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * 导入空间
     * 根据策略，导入空间
     *
     * @param fileName 包含空间压缩文件
     * @param exportSpaceVOs 选中导入空间列表
     * @return 返回导入完毕后需要回显数据，{重名空间集合、导入失败的空间}
     * @throws IOException 输入输出异常
     * @throws AbstractIntegratedException 系统内部异常
     * @throws SQLException SQL异常
     */
    public Map<String, Object> importCollaborationSpaces(String fileName, List<ImExportCollaborationSpaceVO> exportSpaceVOs)
            throws IOException, AbstractIntegratedException, SQLException {
        // Imports the chosen spaces from the uploaded package in one transaction. Conflicting
        // names go back to the caller as conflictSpaces unless a strategy resolves them, and
        // failed overwrites are listed under importFailSpaceNames.
        if (CollectionUtils.isEmpty(exportSpaceVOs)) {
            return Collections.emptyMap();
        }
        // 导入结果
        Map<String, Object> result = new HashMap<>(16);
        // 存放所有重名空间
        List<ImExportCollaborationSpaceVO> conflictSpaces = new ArrayList<>(10);
        List<String> importFailSpaceNames = new ArrayList<>(10);
        // 空间不可用的创建者集合
        Set<String> unusableCreatorIds = new HashSet<>(10);
        // 查询数据库中已存在所有协作空间的名称
        Map<String, CollaborationSpaceVO> existSpaceNameMap = getCollaborationSpaceDao().queryCollaborationSpaceNames();
        // 所有空间名称，用来判断添加时是否需要改名
        Set<String> allSpaceNames = new HashSet<>(existSpaceNameMap.keySet());
        // 空间数据导入处理器
        List<ISpaceImExportDataHandler> spaceDataImExportHandlers = SpaceDataImExportHandlerFactory.createAllHandler(userContext, dbExecutor, tx);
        // One timestamp is shared by every space created in this call.
        Date now = new Date();
        String userId = userContext.getUserId();

        // 解析上传过来的数据压缩文件
        Map<String, ExportCollaborationSpaceModel> exportSpaceInfoMap = new HashMap<>(10);
        // Parses the zip before the transaction starts: spaces go into exportSpaceInfoMap by their
        // exported id, and data entries become temp files listed in dataFileNameMap.
        Map<String, String> dataFileNameMap = parseSpaceImportFile(fileName, exportSpaceInfoMap);

        try {
            tx.beginRequired();
            for (int i = 0; i < exportSpaceVOs.size(); i++) {
                ImExportCollaborationSpaceVO exportSpaceVO = exportSpaceVOs.get(i);
                // A blank strategy is null, which routes a conflicting space to the conflict list;
                // a strategy string that is not an enum name throws IllegalArgumentException.
                ImportStrategyType strategy = StringUtils.isEmpty(exportSpaceVO.getStrategy()) ?
                        null : ImportStrategyType.valueOf(exportSpaceVO.getStrategy());
                if (ImportStrategyType.ignore == strategy) {
                    // 不覆盖不做任何更改
                    continue;
                }
                String overwriteSpaceId = null;
                String spaceName = exportSpaceVO.getSpaceName();
                // Conflicts are checked against names in the database plus names already taken by
                // spaces imported earlier in this call.
                if (allSpaceNames.contains(exportSpaceVO.getSpaceName())) {
                    // 空间名称与已存在数据重名
                    CollaborationSpaceVO sameNameSpaceModel = existSpaceNameMap.get(spaceName);
                    String sameNameSpaceCreatorId = sameNameSpaceModel.getCreatorId();
                    boolean isUsable;
                    // Caches creators found unusable, so each costs at most one checkSpaceUsable
                    // call.
                    if(unusableCreatorIds.contains(sameNameSpaceCreatorId)){
                        isUsable = false;
                    }else{
                        isUsable = checkSpaceUsable(sameNameSpaceCreatorId);
                        if(!isUsable){
                            unusableCreatorIds.add(sameNameSpaceCreatorId);
                        }
                    }
                    // 重命名
                    if (ImportStrategyType.rename == strategy) {
                        // Rename appends the first free suffix, for example "Sales" with "Sales"
                        // and "Sales_1" taken becomes "Sales_2".
                        spaceName = rename(spaceName, allSpaceNames);
                    }
                    else
                        // 覆盖
                    if (ImportStrategyType.overwrite == strategy) {
                        // Overwrite needs admin rights on the existing space and a usable creator;
                        // otherwise the space is listed as failed and skipped.
                        if (!hasSpaceAdminPermission(sameNameSpaceModel.getId()) || !isUsable) {
                            importFailSpaceNames.add(spaceName);
                            continue;
                        }
                        overwriteSpaceId = sameNameSpaceModel.getId();
                    } else {
                        // 需要给用户选择策略，1.判断当前用户是否有改名操作权限 2.判断当前创建者是否拥有应用许可。
                        exportSpaceVO.setHasAdminPermission(hasSpaceAdminPermission(sameNameSpaceModel.getId()) && isUsable);
                        // With no strategy, the space is returned to the caller together with
                        // whether overwrite is allowed, and nothing is imported for it.
                        conflictSpaces.add(exportSpaceVO);
                        continue;
                    }
                }

                // 执行导入
                allSpaceNames.add(spaceName);
                // Looks up the parsed metadata by the space id the caller sent.
                ExportCollaborationSpaceModel exportSpace = exportSpaceInfoMap.get(exportSpaceVO.getSpaceId());

                CollaborationSpacePO importSpacePO = new CollaborationSpacePO();
                // The new space gets a fresh id, the current user as creator, and the package
                // description.
                String spaceId = dbExecutor.genStringId("T_ABI_COLLABORATION_MEMBER");
                importSpacePO.setId(spaceId);
                importSpacePO.setSpaceType(SpaceType.COLLABORATION.getValue());
                importSpacePO.setCreatorId(userId);
                importSpacePO.setModifierId(userId);
                importSpacePO.setCreateTime(now);
                importSpacePO.setModifiedTime(now);
                // 来源协作空间信息
                importSpacePO.setDescription(exportSpace.getDescription());
                importSpacePO.setName(spaceName);

                // The current user is always the first member, as CREATOR.
                List<CollaborationMemberPO> importMemberPOS = new ArrayList<>(10);
                // 协作空间创建者数据
                CollaborationMemberPO creator = new CollaborationMemberPO();
                creator.setId(dbExecutor.genStringId("T_ABI_COLLABORATION_MEMBER"));
                creator.setSpaceId(spaceId);
                creator.setMemberType(MemberType.USER.getValue());
                creator.setMemberId(userId);
                creator.setCollaborationRoleType(CollaborationRoleType.CREATOR.getValue());
                importMemberPOS.add(creator);

                // 来源协作空间成员1.存在，2.管理员与创建者，不能同时都是创建者
                List<ExportSpaceMemberModel> exportMembers = exportSpace.getExportMembers();
                Set<String> memberUserIds = new HashSet<>(10);
                Set<String> memberRoleIds = new HashSet<>(10);
                if (CollectionUtils.isNotEmpty(exportMembers)) {
                    for (int j = 0; j < exportMembers.size(); j++) {
                        ExportSpaceMemberModel exportMember = exportMembers.get(j);
                        String memberId = exportMember.getMemberId();
                        // An exported member equal to the current user is skipped so the creator
                        // row is not duplicated.
                        if(userId.equals(memberId)){
                            // 不重新设置创建者
                            continue;
                        }
                        CollaborationMemberPO memberPO = new CollaborationMemberPO();
                        memberPO.setSpaceId(spaceId);
                        memberPO.setMemberType(exportMember.getMemberType());
                        memberPO.setMemberId(memberId);
                        // Only one creator may exist, so an exported CREATOR becomes ADMIN; other
                        // roles are copied as they are.
                        if(exportMember.getCollaborationRoleType() == CollaborationRoleType.CREATOR.getValue()){
                            // 创建者变成管理员
                            memberPO.setCollaborationRoleType(CollaborationRoleType.ADMIN.getValue());
                        }else{
                            memberPO.setCollaborationRoleType(exportMember.getCollaborationRoleType());
                        }
                        importMemberPOS.add(memberPO);
                        if (MemberType.USER.getValue().equals(memberPO.getMemberType())) {
                            memberUserIds.add(memberId);
                        } else {
                            memberRoleIds.add(memberId);
                        }
                    }
                }

                // 筛选有效的成员
                Set<String> validUserIds = new HashSet<>(IntegratedHelper.getValidUserIds(new ArrayList<>(memberUserIds)));
                // The importing user is added to the valid set so the creator row is never
                // dropped.
                validUserIds.add(userId); // 创建者一定是当前用户
                Set<String> validRoleIds = new HashSet<>(IntegratedHelper.getValidRoleIds(new ArrayList<>(memberRoleIds)));
                Iterator<CollaborationMemberPO> memberIterator = importMemberPOS.iterator();
                while (memberIterator.hasNext()) {
                    CollaborationMemberPO memberPO = memberIterator.next();
                    Set<String> validMemberIds = MemberType.USER.getValue().equals(memberPO.getMemberType())?
                            validUserIds : validRoleIds;
                    // Members whose user or role no longer exists are removed; kept ones get a new
                    // row id.
                    if (validMemberIds.contains(memberPO.getMemberId())) {
                        memberPO.setId(dbExecutor.genStringId("T_ABI_COLLABORATION_MEMBER"));
                    } else {
                        // 用户或角色已经不存在，不能设置为成员
                        memberIterator.remove();
                    }
                }

                // When overwriting, the existing space and its members are kept, and no space or
                // member rows are inserted.
                if (overwriteSpaceId == null) {
                    // 添加空间和成员
                    getCollaborationSpaceDao().insertCollaborationSpace(importSpacePO);
                    getCollaborationSpaceDao().insertCollaborationMembers(importMemberPOS);
                }

                // 添加不同业务的数据
                for (int j = 0; j < spaceDataImExportHandlers.size(); j++) {
                    ISpaceImExportDataHandler handler = spaceDataImExportHandlers.get(j);
                    // Overwrite clears each handler's old data before importing into the existing
                    // space id; otherwise data goes into the new space id.
                    if (StringUtils.isNotEmpty(overwriteSpaceId)) {
                        // 覆盖时，删除不同APP类型的历史数据，并把新数据导入之
                        handler.deleteSpaceDataWithoutTX(overwriteSpaceId);
                        handler.importSpaceDataWithoutTX(exportSpace, overwriteSpaceId, dataFileNameMap);
                    } else {
                        // 添加不同业务的数据
                        handler.importSpaceDataWithoutTX(exportSpace, spaceId, dataFileNameMap);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure rolls back every space imported in this call and is rethrown wrapped in
            // RuntimeException.
            tx.markRollback();
            throw new RuntimeException(e);
        } finally {
            tx.end();
        }
        // 回显数据
        if (CollectionUtils.isNotEmpty(conflictSpaces)) {
            result.put("conflictSpaces", conflictSpaces);
        }
        if (CollectionUtils.isNotEmpty(importFailSpaceNames)) {
            result.put("importFailSpaceNames", importFailSpaceNames);
        }
        return result;
    }

    /**
     * 协作空间重命名：名称重复时追加“_序号”，直到名称不再重复
     *
     * @param oriName 需要重命名的协作空间名称
     * @param allNames 所有协作空间名称集合
     * @return 返回重命名后协作空间名称
     */
    private String rename(String oriName, Set<String> allNames) {
        // An empty name set returns the name unchanged.
        if(CollectionUtils.isEmpty(allNames)){
            return oriName;
        }
        // Suffixes start at 1 and count up until the name is free.
        int i = 1;
        String newName = oriName;
        while (allNames.contains(newName)) {
            newName = oriName + "_" + i++;
        }
        return newName;
    }

    /**
     * 解析压缩文件，获取空间数据文件名称和空间信息
     *
     * @param fileName 多模型数据压缩文件名称
     * @param exportSpaceMap 空间信息
     * @return 空间数据文件名称
     * @throws IOException 系统相关输入输出异常
     */
    private Map<String, String> parseSpaceImportFile(String fileName,
                                                     Map<String, ExportCollaborationSpaceModel> exportSpaceMap)
            throws IOException {
        // 存放空间数据文件名称和数据文件的映射
        Map<String, String> importFileNameMap = new HashMap<>(16);
        // Streams the whole zip once: metadata fills exportSpaceMap and every other entry is
        // copied to an upload temp file.
        InputStream in = null;
        ZipInputStream zipStream = null;
        try {
            // 获取文件
            IFileVisitor zipFile = FileFactory.newFileVisitor(TempFileType.UPLOAD, fileName);
            in = zipFile.getInputStream();
            // 压缩流
            zipStream = new ZipInputStream(in);
            ZipEntry zipEntry = null;

            // Entries are read in zip order, so data entries may come before or after the
            // metadata.
            while ((zipEntry = zipStream.getNextEntry()) != null) {
                // 包元数据文件
                if (META_FILE_NAME.equals(zipEntry.getName())) {
                    PackageMeta packageMeta = new PackageMeta();
                    ByteArrayInputStream byteArrayInputStream = getInputStreamFromZip(zipStream);
                    // 解析XML字符流
                    IXmlElement mateXmlElement = XmlUtil.loadRootElement(byteArrayInputStream);
                    // 解析成协作空间模型
                    packageMeta.fromXml(mateXmlElement);
                    // 将导入空间转换成map
                    List<ExportCollaborationSpaceModel> exportSpaceModels = packageMeta.getExportSpaceModels();
                    if(CollectionUtils.isNotEmpty(exportSpaceModels)){
                        for (int i = 0; i < exportSpaceModels.size(); i++) {
                            ExportCollaborationSpaceModel exportSpace = exportSpaceModels.get(i);
                            exportSpaceMap.put(exportSpace.getSpaceId(), exportSpace);
                        }
                    }
                    // The metadata entry is never stored as a temp file.
                    continue;
                }
                // 其他文件先保存为临时文件
                // {首级路径_末级路径}:{临时文件名称}
                String[] zipEntryPath = parseEntryNameToList(zipEntry.getName());
                // Each data entry gets a fresh upload temp file holding the entry's bytes.
                IFile tempFile = FileFactory.newTempFile(TempFileType.UPLOAD);
                tempFile.write(new CopyWriteCall(zipStream, false), true);
                // The key joins the first and last path segments, for example "s1/data/report.bin"
                // becomes "s1_report.bin" and a bare "x.bin" becomes "x.bin_x.bin". Two entries
                // with the same key keep only the later temp file name.
                String key = zipEntryPath[0] + "_" + zipEntryPath[zipEntryPath.length - 1];
                importFileNameMap.put(key, tempFile.getName());
            }
        } catch (IOException e) {
            // On IO failure, the temp files written so far are deleted before rethrowing.
            clearImportFile(importFileNameMap);
            throw e;
        } catch (XmlParsingException e) {
            // XML errors are rethrown unchecked.
            throw new RuntimeException(e);
        } finally {
            CloseUtil.close(in, zipStream);
        }
        return importFileNameMap;
    }

    /**
     * Deletes every temp file named in the map; a null map does nothing.
     */
    private static void clearImportFile(Map<String,String> importFileNameMap){
        if(importFileNameMap != null){
            for (String filename:importFileNameMap.values()){
                deleteFile(filename, TempFileType.UPLOAD);
            }
        }
    }

    /**
     * 删除文件
     * @param fileName
     */
    public static void deleteFile(String fileName ,TempFileType fileType) {
        // A blank name is ignored rather than passed on to the file factory.
        if (StringUtils.isBlank(fileName)) {
            return;
        }
        FileFactory.clearTempFile(fileType,fileName);
    }

    /**
     * 解析ZIP压缩文件路径为List
     * @param zipEntryName ZIP压缩文件中的文件路径
     * @return 路径列表
     */
    public static String[] parseEntryNameToList(String zipEntryName) {
        // Splits an entry name into path segments, treating either backslash or slash as the
        // separator.
        String[] zipEntryPath = null;
        // Backslash is tested first, so a name with both separators is split on backslashes only.
        // A leading separator gives an empty first segment, for example "/a/b" gives "", "a", "b".
        if (zipEntryName.contains("\\")) {
            zipEntryPath = zipEntryName.split("\\\\");
        } else if (zipEntryName.contains("/")) {
            zipEntryPath = zipEntryName.split("/");
        } else {
            zipEntryPath = new String[1];
            zipEntryPath[0] = zipEntryName;
        }
        return zipEntryPath;
    }

    /**
     * 检查特定的资源是否已经被锁住，如果不是协作空间，将不做锁定
     * @param spaceId 协作空间id
     * @param resourceId 资源id
     */
    public void checkSpaceResourceLock(String spaceId, String resourceId) throws CollaborationSpaceException {
        // Only collaboration spaces carry resource locks; a missing space or another space type
        // passes without a lock check.
        try {
            CollaborationSpacePO spacePO = queryCollaborationSpace(spaceId);
            if(spacePO == null || spacePO.getSpaceType() != SpaceType.COLLABORATION.getValue()){
                // 协作空间已经被删除或者其他类型的空间无效锁
                return;
            }
            CollaborationLock lockInfo = getCollaborationLockDomain().getLockInfo(spaceId, resourceId);
            // Fails when a lock exists and is held by someone other than the current user; the
            // holder's name goes into the exception.
            if (lockInfo != null && !lockInfo.isUserAcquiredLock()) {
                throw new CollaborationSpaceException(lockInfo.getHolderName(), ErrorCode.LOCK_NOT_ACQUIRED);
            }
        } catch (AbstractIntegratedException | SQLException e) {
            // Lookup failures are reported with the same lock error code.
            throw new CollaborationSpaceException(e, ErrorCode.LOCK_NOT_ACQUIRED);
        }
    }

    public String getSpaceCreator(String spaceId) throws CollaborationSpaceException, AbstractIntegratedException, SQLException {

        // When the space no longer exists, the current user id is returned so later user-id checks
        // pass.
        CollaborationSpacePO collaborationSpacePO = queryCollaborationSpace(spaceId);
        if (collaborationSpacePO == null) {
            // 协作空间已经不存在, 需要后续的校验能通过，保证根据参数判断用户权限时通过（都是根据userId判断的）
            return userContext.getUserId();
        }

        // A personal space returns its stored creator, and a preset space returns the preset user
        // id.
        if (collaborationSpacePO.getSpaceType() == SpaceType.PERSONAL.getValue()) {
            return collaborationSpacePO.getCreatorId();
        }

        if (collaborationSpacePO.getSpaceType() == SpaceType.PRESET.getValue()) {
            return IntegratedHelper.getPresetUserId();
        }

        // For other types, the first user member with CREATOR role is returned; role members are
        // not looked at.
        List<CollaborationMemberVO> collaborationMemberVOS = loadCollaborationMembers(spaceId, MemberType.USER);

        for (CollaborationMemberVO memberVO : collaborationMemberVOS) {
            if (memberVO.getCollaborationRoleType() == CollaborationRoleType.CREATOR) {
                return memberVO.getMemberId();
            }
        }

        // 成员中不存在创建者时返回当前用户，
        // 保证后续根据参数判断用户权限时通过（都是根据userId判断的）
        return userContext.getUserId();
    }

    /**
     * 协作空间成员被删除，发送消息通知
     *
     * @param spaceId 空间ID
     * @param members
     */
    private void onCollaborationMemberDeleted(String spaceId, List<CollaborationMemberPO> members) {
        //发送消息通知
        try {
            // A space that no longer exists ends the notice silently; every failure here is logged
            // and never rethrown.
            CollaborationSpacePO spacePO = queryCollaborationSpace(spaceId);
            if(spacePO == null){
                return;
            }
            String spaceName = spacePO.getName();

            // 设置消息标题
            String removeMemberMessageTitle = Messages.getMLS(userContext, "removeCollaborationSpaceMember",
                    "“%1$s”将您移出协作空间“%2$s”", Messages.ProjectName.ABI_BIZ_COMMON);
            String title = String.format(removeMemberMessageTitle, IntegratedHelper.getUserName(userContext.getUserId()), spaceName);
            // Builds a list of nulls the size of members, so saveMessage pairs each member with
            // "no previous state" and sends to that member's users.
            List<CollaborationMemberPO> prevMembers = new ArrayList<>(members);
            java.util.Collections.fill(prevMembers, null);
            saveMessage(spacePO, prevMembers, members, title, BizTypeEnum.COLLABORATION_SPACE_OUT);
        } catch (Exception e) {
            // 消息发送失败不影响正常操作
            LogUtil.error("Failed to send message.", e);
        }
    }

    /**
     * 发送消息通知
     *
     * @param spaceId 协作空间ID
     * @param prevMember 修改前的用户数据
     * @param curMember 修改后的用户数据
     */
    private void onCollaborationMemberUpdated(String spaceId, CollaborationMemberPO prevMember, CollaborationMemberPO curMember) {

        try {
            // Sends one notice for a single member, carrying both the old and the new role.
            CollaborationSpacePO spacePO = queryCollaborationSpace(spaceId);
            if(spacePO == null){
                return;
            }
            String spaceName = spacePO.getName();

            String updateMemberMessageTitle = Messages.getMLS(userContext, "updateCollaborationSpaceMember",
                    "“%1$s”将您在协作空间“%2$s”的角色变更为“%3$s”",
                    Messages.ProjectName.ABI_BIZ_COMMON);
            // The new role's localized label goes into the title together with the actor's name
            // and the space name.
            String title = String.format(updateMemberMessageTitle, IntegratedHelper.getUserName(userContext.getUserId()), spaceName, getCollaborationRoleName(curMember.getCollaborationRoleType()));
            saveMessage(spacePO, Collections.singletonList(prevMember), Collections.singletonList(curMember), title, BizTypeEnum.COLLABORATION_SPACE_CHANGE_ROLE);
        } catch (Exception e) {
            // 消息发送失败不影响正常操作
            LogUtil.error("Failed to send message.", e);
        }
    }

    /**
     * 协作空间新成员被添加，发送消息通知
     *
     * @param spaceId 空间ID
     * @param members 新成员
     */
    private void onCollaborationMemberAdded(String spaceId, List<CollaborationMemberPO> members) {
        //发送消息通知
        try {
            CollaborationSpacePO spacePO = queryCollaborationSpace(spaceId);
            if(spacePO == null){
                return;
            }
            String spaceName = spacePO.getName();

            // 设置消息标题
            String addMemberMessageTitle = Messages.getMLS(userContext, "addCollaborationSpaceMember",
                    "“%1$s”将您加入协作空间“%2$s”",
                    Messages.ProjectName.ABI_BIZ_COMMON);
            String title = String.format(addMemberMessageTitle, IntegratedHelper.getUserName(userContext.getUserId()), spaceName);
            // Same null previous list as for removals; an empty member list still opens and ends a
            // transaction in saveMessage.
            List<CollaborationMemberPO> prevMembers = new ArrayList<>(members);
            java.util.Collections.fill(prevMembers, null);

            saveMessage(spacePO, prevMembers, members, title, BizTypeEnum.COLLABORATION_SPACE_IN);
        } catch (Exception e) {
            // 消息发送失败不影响正常操作
            LogUtil.error("Failed to send message.", e);
        }
    }

    /**
     * 保存消息
     *
     * @param spacePO 协作空间
     * @param prevMembers 修改前的成员数据
     * @param curMembers 修改后的成员数据
     * @param messageTitle 消息标题
     * @param bizTypeEnum 消息业务类型
     * @throws AbstractIntegratedException
     */
    private void saveMessage(CollaborationSpacePO spacePO, List<CollaborationMemberPO> prevMembers, List<CollaborationMemberPO> curMembers,
                             String messageTitle, BizTypeEnum bizTypeEnum) throws AbstractIntegratedException {
        // Builds one message per member and saves them all in its own transaction; a failure marks
        // rollback and is logged, not thrown.
        tx.beginRequired();
        try {
            List<SaveMessageVo> messageVoList = new ArrayList<>(curMembers.size());
            // 组装消息
            for (int i = 0; i < curMembers.size(); i++) {
                CollaborationMemberPO curMember = curMembers.get(i);
                CollaborationMemberPO prevMember = prevMembers.get(i);
                SaveMessageVo saveMessageVo = new SaveMessageVo();
                saveMessageVo.setMessageId(dbExecutor.genStringId("T_ABI_MESSAGE"));
                saveMessageVo.setMessageLevel(MessageLevelTypeEnum.NORMAL_LEVEL);
                saveMessageVo.setMessageType(MessageTypeEnum.BIZ_NEWS);
                saveMessageVo.setMessageTitle(messageTitle);
                saveMessageVo.setBizId(spacePO.getId());
                saveMessageVo.setBizType(bizTypeEnum);
                saveMessageVo.setMessageContent(generateCollaborationSpaceMessage(spacePO, prevMember, curMember));
                // 消息接收者为该成员对应的所有用户
                Set<String> userIds = collectUserIdFromMembers(Collections.singletonList(prevMember == null ? curMember : prevMember));
                // Receivers come from the previous member when present, otherwise the current one;
                // a role member reaches every user in that role.
                saveMessageVo.setReceiverIdList(new ArrayList<>(userIds.size()));
                saveMessageVo.getReceiverIdList().addAll(userIds);
                messageVoList.add(saveMessageVo);
            }
            // With no messages, the method returns early, and the finally block still ends the
            // transaction.
            if (messageVoList.size() == 0) {
                return;
            }
            getMessageDomain().saveMessageListNoTx(messageVoList);
        } catch (Exception e) {
            tx.markRollback();
            LogUtil.error("Failed to save collaboration space message.", e);
        } finally {
            tx.end();
        }

    }

    /**
     * 设置消息内容
     *
     * @param spacePO 空间数据
     * @param prevMember 修改前的成员数据
     * @param curMember 修改后的成员数据
     * @return
     * @throws IntegratedRuntimeException
     */
    private byte[] generateCollaborationSpaceMessage(CollaborationSpacePO spacePO, CollaborationMemberPO prevMember, CollaborationMemberPO curMember)
            throws IntegratedRuntimeException {
        // The content records the space, its creator and the before and after role values; either
        // role is left unset when its member is null.
        CollaborationSpaceMessage messageContent = new CollaborationSpaceMessage();
        messageContent.setSpaceId(spacePO.getId());
        messageContent.setSpaceName(spacePO.getName());
        messageContent.setSpaceCreator(spacePO.getCreatorId());
        messageContent.setSpaceCreatorName(IntegratedHelper.getUserName(spacePO.getCreatorId()));
        if(prevMember != null){
            messageContent.setPrevRoleType(prevMember.getCollaborationRoleType());
        }
        if(curMember != null){
            messageContent.setCurRoleType(curMember.getCollaborationRoleType());
        }
        // Serialized to JSON and stored as UTF-8 bytes.
        return JsonUtil.encodeToString(messageContent).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 获取角色中文名
     *
     * @param roleType
     * @return
     */
    private String getCollaborationRoleName(int roleType){
        // Turns the stored role value into the enum before looking up its label.
        return getCollaborationRoleName(CollaborationRoleType.convertFromValue(roleType));
    }

    /**
     * 获取角色中文名
     *
     * @param roleType
     * @return
     */
    private String getCollaborationRoleName(CollaborationRoleType roleType){
        // Each role has a localized label with a Chinese default.
        switch (roleType){
            case MEMBER:
                return Messages.getMLS(userContext, "collaborationRoleMember",
                        "成员", Messages.ProjectName.ABI_BIZ_COMMON);
            case ADMIN:
                return Messages.getMLS(userContext, "collaborationRoleAdmin",
                        "管理员", Messages.ProjectName.ABI_BIZ_COMMON);
            case CREATOR:
                return Messages.getMLS(userContext, "collaborationRoleCreator",
                        "创建者", Messages.ProjectName.ABI_BIZ_COMMON);
        }
        // Any role not handled above gets an empty label.
        return "";
    }

    /**
     * Transfers a space to toUserId with three DAO calls, then frees the old owner's locks if they
     * no longer belong to the space. No transaction is opened here.
     */
    public void handOver(String spaceId, String ownerUserId, String toUserId) throws AbstractIntegratedException, SQLException {
        // Order matters: toUserId's member row is removed before the creator is set, so the new
        // creator is not also listed as a plain member.
        getCollaborationSpaceDao().updateSpaceUserIdById(toUserId,spaceId);
        getCollaborationSpaceDao().deleteUserSpaceMemberIdById(spaceId,toUserId);
        getCollaborationSpaceDao().updateSpaceCreatorById(spaceId,toUserId);
        //原创建者不再是空间成员时，释放其锁定的协作空间资源
        boolean userIsInSpace = isCollaborationSpaceMember(spaceId,ownerUserId);
        // The old owner may still belong through a role; only when no membership is left are their
        // locks released across every application handler.
        if(!userIsInSpace){
            List<ICollaborationSpaceAppHandler> allHandler = CollaborationSpaceAppHandlerFactory.createAllHandler(userContext, dbExecutor, tx);
            for(ICollaborationSpaceAppHandler handler: allHandler){
                handler.releaseSpaceDataLock(Collections.singleton(ownerUserId), spaceId);
            }
        }
    }

    /**
     * 获取协作空间的移交日程，一个协作空间可能有多段移交日程，每一段日程对应移交人和接收人，
     * 当前用户要么是接收人，这段日程的终止时间就是当前时间，要么是移交人，这段日程的起始时间就是当天最早的时间。
     *
     * @param userId
     * @return 协作空间id对应的日程区间，有几段日程，List中就有几个TimeRange
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public Map<String, List<TimeRange>> getSpaceHandOverScheduleCount(String userId) throws AbstractIntegratedException, SQLException {
        // Reads the user's hand-over records per space and turns them into the time ranges during
        // which the user held each space.
        Map<String, List<HandOverRecordVO>> spaceToHandOverRecords = getCollaborationSpaceDao().getSpaceHandOverRecord(userId);
        Map<String, List<TimeRange>> spaceToTimePairs = handOverRecordsToTimeRange(userId, spaceToHandOverRecords);
        return spaceToTimePairs;

    }

    /**
     * Each space's records must be in time order, because each range starts at the previous
     * record's time.
     */
    private Map<String, List<TimeRange>> handOverRecordsToTimeRange(String userId,
                                                                    Map<String, List<HandOverRecordVO>> spaceToHandOverRecords){
        Map<String, List<TimeRange>> spaceToTimePairs = new HashMap<>(8);
        Date now = new Date();
        for (Map.Entry<String, List<HandOverRecordVO>> entry : spaceToHandOverRecords.entrySet()) {
            String spaceId = entry.getKey();
            List<HandOverRecordVO> handOverRecordVOS = entry.getValue();
            String fromUserId = null, toUserId = null;
            Date lastHandOverTime = null;
            // Start of the first range, taken from DateUtils.getTimeMin(now); a hand-over the user
            // receives moves it to that record's time.
            Date miniTime = DateUtils.getTimeMin(now);
            for (HandOverRecordVO handOverRecordVO : handOverRecordVOS) {
                fromUserId = handOverRecordVO.getFromUserId();
                toUserId = handOverRecordVO.getToUserId();
                Date fromTime = null;
                Date curTime = new Date(handOverRecordVO.getCreateTime());
                //如果移交人是我，那就用TimeRange封装(起始时间, 移交时间]
                //如果不是，更新起始时间
                if (userId.equals(fromUserId)) {
                    // A hand-over by the user closes a range ending at that record. Example: A to
                    // U at 10:00, then U to B at 11:00, gives one range from 10:00 to 11:00.
                    List<TimeRange> timeRanges = spaceToTimePairs.get(spaceId);
                    if(timeRanges == null){
                        //第一段日程，fromTime为起始时间
                        fromTime = miniTime;
                        timeRanges = new ArrayList<>(10);
                        spaceToTimePairs.put(spaceId, timeRanges);
                    }else{
                        fromTime = lastHandOverTime;
                    }
                    TimeRange timeRange = new TimeRange(fromTime, curTime);
                    timeRanges.add(timeRange);
                }else{
                    // A record not made by this user only moves the start of the next range.
                    miniTime = curTime;
                }
                // Stored for every record, so a later range or the final open range starts here.
                lastHandOverTime = curTime;
            }
            // If the last record handed the space to this user, an open range from that time to
            // now is added. Example: B to U at 14:00 gives a range from 14:00 to now.
            if(userId.equals(toUserId)){
                //封装(lastHandOverTime, now]
                TimeRange timeRange = new TimeRange(lastHandOverTime, now);
                List<TimeRange> timeRanges = spaceToTimePairs.get(spaceId);
                if(timeRanges == null){
                    //如果是该空间的第一段日程，需要初始化timeRanges
                    timeRanges = new ArrayList<>(10);
                    spaceToTimePairs.put(spaceId, timeRanges);
                }
                timeRanges.add(timeRange);
            }
        }
        return spaceToTimePairs;
    }

    /**
     * Delegates to the DAO for a map of the given space ids to their names.
     */
    public Map<String, String> getSpaceNameByIds(Set<String> spaceIds) throws AbstractIntegratedException, SQLException {
        return getCollaborationSpaceDao().getSpaceNameByIds(spaceIds);
    }
}
