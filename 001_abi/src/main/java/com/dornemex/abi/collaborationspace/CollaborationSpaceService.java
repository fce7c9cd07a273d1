/*
 * Exposes collaboration-space operations as handlers that take a string parameter map and return a
 * serialized response as bytes. Each handler decodes its parameters from JSON text, enum names or
 * booleans. It then delegates to a lazily created CollaborationSpaceDomain and wraps the result in
 * a ResponseSuccessWrap. Exceptions inside the try block are caught and turned into an error
 * response through ResponseUtil instead of propagating. The executor, transaction manager and user
 * context must be injected through the setters before the first handler call, because the domain
 * object captures them once, when it is created.
 */
package com.dornemex.abi.collaborationspace;

import com.dornemex.abi.collaborationspace.domain.CollaborationSpaceDomain;
import com.dornemex.abi.collaborationspace.model.AppType;
import com.dornemex.abi.collaborationspace.model.CollaborationMemberVO;
import com.dornemex.abi.collaborationspace.model.CollaborationRoleType;
import com.dornemex.abi.collaborationspace.model.CollaborationSpacePO;
import com.dornemex.abi.collaborationspace.model.CollaborationSpaceUserInfoVO;
import com.dornemex.abi.collaborationspace.model.CollaborationSpaceVO;
import com.dornemex.abi.collaborationspace.model.MemberType;
import com.dornemex.abi.collaborationspace.model.SortField;
import com.dornemex.abi.collaborationspace.model.SpaceType;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.space.CollaborationSpacePermission;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.user.UserServiceHelper;

public class CollaborationSpaceService implements IDBAccessable, IUserContextable {
    private IDBExecutor dbExecutor;
    private ITransactionManagement tx;

    /**
     * Supplies the current user's id to the handlers that act on behalf of the caller.
     */
    protected UserContext userContext;
    /**
     * Cached after first use and shared by all handler calls on this instance.
     */
    private CollaborationSpaceDomain collaborationSpaceDomain;

    @Override
    public void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    /**
     * Builds the domain on first call from the fields as they are at that moment, so setter calls
     * made afterwards do not reach the cached domain.
     */
    private CollaborationSpaceDomain getCollaborationSpaceDomain() {
        if (this.collaborationSpaceDomain == null) {
            collaborationSpaceDomain = new CollaborationSpaceDomain(tx, dbExecutor, userContext);
        }
        return collaborationSpaceDomain;
    }

    @CollaborationSpacePermission
    @SuppressWarnings("unused")
    public byte[] loadCollaborationSpaces(Map<String, String> params) {
        try {
            String sortFieldStr = params.get("sortField");
            // A missing isAsc defaults to ascending, and any value other than "true"
            // (case-insensitive) gives descending.
            boolean isAsc = Boolean.parseBoolean(params.getOrDefault("isAsc", "true"));
            String searchText = params.get("searchText");
            List<String> spaceTypes = JsonUtil.decodeFromStringToList(params.get("spaceTypes"), String.class);

            // An absent or empty sortField passes null to the domain. A name that is not a
            // SortField constant makes valueOf throw, which ends in an error response.
            SortField sortField = StringUtils.isNotEmpty(sortFieldStr) ? SortField.valueOf(sortFieldStr) : null;
            List<CollaborationSpaceVO> spaceVOS = getCollaborationSpaceDomain().loadCollaborationSpaces(sortField, isAsc, searchText, SpaceType.getSpaceTypesByValue(spaceTypes));

            return ResponseUtil.output(new ResponseSuccessWrap(spaceVOS));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    @SuppressWarnings("unused")
    public byte[] loadCollaborationSpacesByCreator(Map<String, String> params) {
        try {
            // The creator is always the current user, and the parameter map is not read.
            List<CollaborationSpacePO> spacePOS = getCollaborationSpaceDomain().loadCollaborationSpacesByCreator(userContext.getUserId());
            return ResponseUtil.output(new ResponseSuccessWrap(spacePOS));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    @SuppressWarnings("unused")
    public byte[] saveCollaborationSpace(Map<String, String> params) {
        try {
            CollaborationSpaceVO spaceVO = JsonUtil.decodeFromString(params.get("spaceModel"), CollaborationSpaceVO.class);
            // The space type is forced to COLLABORATION whatever the client sent in the JSON
            // model.
            spaceVO.setSpaceType(SpaceType.COLLABORATION);

            spaceVO = getCollaborationSpaceDomain().saveCollaborationSpace(spaceVO);
            return ResponseUtil.output(new ResponseSuccessWrap(spaceVO));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    @SuppressWarnings("unused")
    public byte[] deleteCollaborationSpace(Map<String, String> params) {
        try {
            String spaceId = params.get("spaceId");
            List<AppType> appTypes = getCollaborationSpaceDomain().deleteCollaborationSpace(spaceId);
            // The response is true only when the domain returns an empty AppType list and false
            // otherwise; the list itself is not sent back.
            return ResponseUtil.output(new ResponseSuccessWrap(appTypes.isEmpty()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    @SuppressWarnings("unused")
    public byte[] saveCollaborationMembers(Map<String, String> params) {
        try {
            List<CollaborationMemberVO> spaceMembers = JsonUtil.decodeFromStringToList(params.get("spaceMembers")
                    , CollaborationMemberVO.class);
            String spaceId = params.get("spaceId");
            // memberType is required here. A missing value makes valueOf(null) throw, and an
            // unknown name makes it throw as well; both end in an error response.
            MemberType memberType = MemberType.valueOf(params.get("memberType"));

            // The domain's result map is returned to the client as is.
            Map<String, Object> saveResult = getCollaborationSpaceDomain().saveCollaborationMembers(spaceMembers, spaceId, memberType);

            return ResponseUtil.output(new ResponseSuccessWrap(saveResult));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    @SuppressWarnings("unused")
    public byte[] deleteCollaborationMembers(Map<String, String> params) {
        try {
            List<CollaborationMemberVO> memberVOS = JsonUtil.decodeFromStringToList(params.get("spaceMembers"), CollaborationMemberVO.class);
            String spaceId = params.get("spaceId");

            getCollaborationSpaceDomain().deleteCollaborationMembers(memberVOS, spaceId);

            // Reaching this line means the deletion raised no exception, so the response is always
            // TRUE.
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }


    @CollaborationSpacePermission
    @SuppressWarnings("unused")
    public byte[] updateCollaborationMemberRoleType(Map<String, String> params) {
        try {
            String spaceId = params.get("spaceId");
            String memberId = params.get("memberId");

            // roleType must exactly match a CollaborationRoleType constant name; otherwise valueOf
            // throws and the caller gets an error response.
            CollaborationRoleType roleType = CollaborationRoleType.valueOf(params.get("roleType"));
            getCollaborationSpaceDomain().updateCollaborationMemberRoleType(spaceId, memberId, roleType);

            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    @SuppressWarnings("unused")
    public byte[] loadCollaborationMembers(Map<String, String> params) {
        try {
            String spaceId = params.get("spaceId");
            String memberTypeStr = params.get("memberType");

            // Unlike saveCollaborationMembers, memberType is optional here: an absent or empty
            // value passes null to the domain.
            MemberType memberType = StringUtils.isEmpty(memberTypeStr) ? null : MemberType.valueOf(memberTypeStr);
            List<CollaborationMemberVO> memberVOS = getCollaborationSpaceDomain().loadCollaborationMembers(spaceId, memberType);

            return ResponseUtil.output(new ResponseSuccessWrap(memberVOS));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    @SuppressWarnings("unused")
    public byte[] loadCollaborationSpace(Map<String, String> params) {
        try {
            String spaceId = params.get("spaceId");

            CollaborationSpacePO spacePO = getCollaborationSpaceDomain().queryCollaborationSpace(spaceId);

            // The stored record is converted with toVO before it is returned, so the response
            // carries the VO shape rather than the persistence object.
            return ResponseUtil.output(new ResponseSuccessWrap(spacePO.toVO()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    @SuppressWarnings("unused")
    public byte[] queryUserDefaultSpace(Map<String, String> params) {
        // Read before the try block, so a failure here is not turned into an error response.
        String userID = this.userContext.getUserId();
        try {
            // A missing noPreset parses as false.
            boolean noPreset = Boolean.parseBoolean(params.get("noPreset"));

            CollaborationSpaceVO spaceVO = getCollaborationSpaceDomain().queryUserDefaultSpace(userID, noPreset);
            // With no default space, an empty CollaborationSpaceUserInfoVO is returned as a
            // success rather than an error.
            if (spaceVO == null) {
                return ResponseUtil.output(new ResponseSuccessWrap(new CollaborationSpaceUserInfoVO()));
            }

            // The user id must be numeric; a NumberFormatException here ends in an error response.
            long userIDLong = Long.parseLong(userContext.getUserId());
            Map<String, Object> userInfo = UserServiceHelper.getUserInfoByID(userIDLong);
            // The avatar lookup takes a list of ids and returns a map keyed by id. It is read back
            // below with the same long id, for example id 42 maps to that user's avatar path.
            Map<Long, String> avatarPath = UserServiceHelper.getUserAvatarPath(Collections.singletonList(userIDLong), true);

            // Only the name and the avatar path are passed on to the client from the platform user
            // data.
            Map<String, Object> userInfoMap = new HashMap<>();
            userInfoMap.put("name", userInfo.get("name"));
            userInfoMap.put("avatar", avatarPath.get(userIDLong));

            // Copies the space fields one by one into the user-info VO and attaches the current
            // user's name and avatar.
            CollaborationSpaceUserInfoVO userInfoVO = new CollaborationSpaceUserInfoVO();
            userInfoVO.setId(spaceVO.getId());
            userInfoVO.setName(spaceVO.getName());
            userInfoVO.setSpaceType(spaceVO.getSpaceType());
            userInfoVO.setDescription(spaceVO.getDescription());
            userInfoVO.setCreatorId(spaceVO.getCreatorId());
            userInfoVO.setCreateTime(spaceVO.getCreateTime());
            userInfoVO.setFormatCreateTime(spaceVO.getFormatCreateTime());
            userInfoVO.setCollaborationRoleType(spaceVO.getCollaborationRoleType());
            userInfoVO.setDefault(spaceVO.isDefault());
            userInfoVO.setUserInfo(userInfoMap);

            return ResponseUtil.output(new ResponseSuccessWrap(userInfoVO));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    @SuppressWarnings("unused")
    public byte[] recordUserSpaceOperationLog(Map<String, String> params) {
        String userID = this.userContext.getUserId();
        try {
            String spaceId = params.get("spaceId");

			// Stores the given space as the current user's last visited space, and the handler
			// responds true once the call completes without an exception.
			getCollaborationSpaceDomain().saveOrUpdateLastVisitedSpace(userID, spaceId);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

}
