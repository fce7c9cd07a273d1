/*
 * Exposes collaboration-space operations (spaces, members, default space, resource locks,
 * import/export) as request handlers that take a string parameter map and return an encoded
 * response byte array. Each handler parses its parameters, delegates to a lazily built
 * CollaborationSpaceDomain or CollaborationLockDomain, and wraps the result in
 * ResponseSuccessWrap. Exceptions thrown inside a handler's try block are returned through
 * ResponseUtil.output(e) instead of propagating. The executor, transaction manager and user
 * context arrive through the setters and are shared with both domain objects, so they must be set
 * before any handler runs.
 */
package com.dornemex.abi.collaboration;

import com.dornemex.abi.collaboration.domain.CollaborationLockDomain;
import com.dornemex.abi.collaboration.domain.CollaborationSpaceDomain;
import com.dornemex.abi.collaboration.exception.CollaborationSpaceException;
import com.dornemex.abi.collaboration.exception.ErrorCode;
import com.dornemex.abi.collaboration.model.AppType;
import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.collaboration.model.CollaborationMemberVO;
import com.dornemex.abi.collaboration.model.CollaborationRoleType;
import com.dornemex.abi.collaboration.model.CollaborationSpacePO;
import com.dornemex.abi.collaboration.model.CollaborationSpaceVO;
import com.dornemex.abi.collaboration.model.ImExportCollaborationSpaceVO;
import com.dornemex.abi.collaboration.model.MemberType;
import com.dornemex.abi.collaboration.model.SortField;
import com.dornemex.abi.collaboration.model.SpaceType;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollaborationSpaceService implements IDBAccessable, IUserContextable {

    /**
     * Injected through setDBExecutor; passed into each domain object at the moment it is first
     * built.
     */
    private IDBExecutor dbExecutor;

    private ITransactionManagement tx;

    /**
     * Holds the current user; handlers read the user id from it, and both domains receive it on
     * construction.
     */
    protected UserContext userContext;

    /**
     * Built on first use by getCollaborationSpaceDomain; null until then.
     */
    private CollaborationSpaceDomain collaborationSpaceDomain;

    private CollaborationLockDomain collaborationLockDomain;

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
     * Creates the domain once and reuses it afterwards, so it captures whatever tx, dbExecutor and
     * userContext are set at first use; a setter called later does not reach an already built
     * domain.
     */
    private CollaborationSpaceDomain getCollaborationSpaceDomain() {
        if (collaborationSpaceDomain == null) {
            collaborationSpaceDomain = new CollaborationSpaceDomain(tx, dbExecutor, userContext);
        }
        return collaborationSpaceDomain;
    }

    /**
     * Same lazy, build-once pattern as getCollaborationSpaceDomain, using the same three shared
     * dependencies.
     */
    private CollaborationLockDomain getCollaborationLockDomain() {
        if (collaborationLockDomain == null) {
            collaborationLockDomain = new CollaborationLockDomain(tx, dbExecutor, userContext);
        }
        return collaborationLockDomain;
    }

    @CollaborationSpacePermission
    public byte[] loadCollaborationSpaces(Map<String, String> params) {
        try {
            String sortFieldStr = params.get("sortField");
            // A missing isAsc means ascending; parseBoolean is case-insensitive, so "TRUE" gives
            // true while "yes" or "1" give false.
            boolean isAsc = Boolean.parseBoolean(params.getOrDefault("isAsc", "true"));
            String searchText = params.get("searchText");
            List<String> spaceTypes = JsonUtil.decodeFromStringToList(params.get("spaceTypes"), String.class);
            // An empty or missing sortField passes null to the domain; a name that is not a
            // SortField constant makes valueOf throw IllegalArgumentException, which becomes an
            // error response.
            SortField sortField = StringUtils.isNotEmpty(sortFieldStr) ?
                    SortField.valueOf(sortFieldStr) : null;
            List<CollaborationSpaceVO> spaceVOS = getCollaborationSpaceDomain()
                    .loadCollaborationSpaces(sortField, isAsc, searchText, SpaceType.getSpaceTypesByValue(spaceTypes));
            return ResponseUtil.output(new ResponseSuccessWrap(spaceVOS));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] loadCollaborationSpacesByCreator(Map<String, String> params) {
        try {
            List<CollaborationSpacePO> spacePOS = getCollaborationSpaceDomain()
                    .loadCollaborationSpacesByCreator(userContext.getUserId());
            return ResponseUtil.output(new ResponseSuccessWrap(spacePOS));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] saveCollaborationSpace(Map<String, String> params) {
        try {
            CollaborationSpaceVO spaceVO = JsonUtil.decodeFromString(
                    params.get("spaceModel"), CollaborationSpaceVO.class);
            // The response carries the object the domain returns, not the decoded input, so any
            // values the domain assigns on save reach the caller.
            spaceVO = getCollaborationSpaceDomain().saveCollaborationSpace(spaceVO);
            return ResponseUtil.output(new ResponseSuccessWrap(spaceVO));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] deleteCollaborationSpace(Map<String, String> params) {
        try {
            String spaceId = params.get("spaceId");
            // Responds with the AppType list the domain returns for the deleted space.
            List<AppType> appTypes = getCollaborationSpaceDomain().deleteCollaborationSpace(spaceId);
            return ResponseUtil.output(new ResponseSuccessWrap(appTypes));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] saveCollaborationMembers(Map<String, String> params) {
        try {
            List<CollaborationMemberVO> spaceMembers = JsonUtil.decodeFromStringToList(params.get("spaceMembers"),
                    CollaborationMemberVO.class);
            String spaceId = params.get("spaceId");
            // memberType is required here: a missing value makes valueOf throw, which is caught
            // and returned as an error.
            MemberType memberType = MemberType.valueOf(params.get("memberType"));
            Map<String, Object> saveResult = getCollaborationSpaceDomain()
                    .saveCollaborationMembers(spaceMembers, spaceId, memberType);
            return ResponseUtil.output(new ResponseSuccessWrap(saveResult));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] deleteCollaborationMembers(Map<String, String> params) {
        try {
            List<CollaborationMemberVO> memberVOS = JsonUtil.decodeFromStringToList(params.get("spaceMembers"),
                    CollaborationMemberVO.class);
            // Without isConfirmed the domain is called with false; the boolean it returns is sent
            // back as the response payload.
            Boolean isConfirmed = Boolean.valueOf(params.getOrDefault("isConfirmed", "false"));
            String spaceId = params.get("spaceId");
            boolean hasLockedData = getCollaborationSpaceDomain()
                    .deleteCollaborationMembers(memberVOS, isConfirmed, spaceId);
            return ResponseUtil.output(new ResponseSuccessWrap(hasLockedData));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] updateCollaborationMemberRoleType(Map<String, String> params) {
        try {
            String spaceId = params.get("spaceId");
            String memberId = params.get("memberId");
            // An unknown or missing roleType fails in valueOf before the domain is called, so no
            // update is attempted.
            CollaborationRoleType roleType = CollaborationRoleType.valueOf(params.get("roleType"));
            getCollaborationSpaceDomain().updateCollaborationMemberRoleType(spaceId, memberId, roleType);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] queryUserDefaultSpace(Map<String, String> params) {
        // The user id is read before the try block, so a failure here propagates to the caller
        // instead of becoming an error response.
        String userID = userContext.getUserId();
        try {
            // A missing noPreset parses to false.
            boolean noPreset = Boolean.parseBoolean(params.get("noPreset"));
            CollaborationSpaceVO spaceVO = getCollaborationSpaceDomain().queryUserDefaultSpace(userID, noPreset);
            return ResponseUtil.output(new ResponseSuccessWrap(spaceVO));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] updateUserDefaultSpace(Map<String, String> params) {
        String userId = userContext.getUserId();
        try {
            CollaborationSpaceVO spaceVO = JsonUtil.decodeFromString(
                    params.get("spaceModel"), CollaborationSpaceVO.class);
            // A missing or null spaceModel skips the update entirely yet still returns true.
            if (spaceVO != null) {
                String spaceId = spaceVO.getId();
                // Checks that the space exists before updating; a missing space throws
                // SPACE_NOT_EXISTS, which is returned as an error and leaves the default
                // unchanged.
                CollaborationSpacePO spacePO = getCollaborationSpaceDomain().queryCollaborationSpace(spaceId);
                if (null == spacePO) {
                    throw new CollaborationSpaceException(ErrorCode.SPACE_NOT_EXISTS);
                }
                getCollaborationSpaceDomain().updateUserDefaultSpace(spaceId, userId);
            }
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] loadCollaborationMembers(Map<String, String> params) {
        try {
            String spaceId = params.get("spaceId");
            String memberTypeStr = params.get("memberType");
            // Unlike saveCollaborationMembers, an empty or missing memberType is allowed here and
            // passed on as null.
            MemberType memberType = StringUtils.isEmpty(memberTypeStr) ? null : MemberType.valueOf(memberTypeStr);
            List<CollaborationMemberVO> memberVOS = getCollaborationSpaceDomain()
                    .loadCollaborationMembers(spaceId, memberType);
            return ResponseUtil.output(new ResponseSuccessWrap(memberVOS));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] loadCollaborationMembersForView(Map<String, String> params) {
        try {
            String spaceId = params.get("spaceId");
            return ResponseUtil.output(new ResponseSuccessWrap(
                    getCollaborationSpaceDomain().loadCollaborationMembersForView(spaceId)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] acquireLock(Map<String, String> params) {
        try {
            String resourceId = params.get("resourceId");
            // A missing isExplicitLock parses to false.
            boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));
            String groupId = params.get("groupId");
            CollaborationLock lockInfo = getCollaborationLockDomain().acquireLock(resourceId, isExplicitLock, groupId);
            return ResponseUtil.output(new ResponseSuccessWrap(lockInfo));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] releaseLock(Map<String, String> params) {
        try {
            String resourceId = params.get("resourceId");
            String groupId = params.get("groupId");
            boolean isExplicitLock = Boolean.parseBoolean(params.get("isExplicitLock"));
            // The argument order differs from acquireLock: groupId comes first here, then
            // resourceId, then the flag.
            getCollaborationLockDomain().releaseLock(groupId, resourceId, isExplicitLock);
            return ResponseUtil.output(new ResponseSuccessWrap(true));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] getLockInfos(Map<String, String> params) {
        try {
            String groupId = params.get("groupId");
            List<String> resourceIds = JsonUtil.decodeFromStringToList(params.get("resourceIds"), String.class);
            // Issues one getLockInfo call per resource id, all in the same group; resources with
            // no lock info are dropped. For example, ids [a, b, c] with only b locked yield a
            // single-element list, so results do not line up with input positions.
            List<CollaborationLock> lockInfos = new ArrayList<>(resourceIds.size());
            for (int i = 0; i < resourceIds.size(); i++) {
                CollaborationLock lockInfo = getCollaborationLockDomain().getLockInfo(groupId, resourceIds.get(i));
                if (lockInfo != null) {
                    lockInfos.add(lockInfo);
                }
            }
            return ResponseUtil.output(new ResponseSuccessWrap(lockInfos));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] loadCollaborationSpace(Map<String, String> params) {
        try {
            String spaceId = params.get("spaceId");
            CollaborationSpacePO spacePO = getCollaborationSpaceDomain().queryCollaborationSpace(spaceId);
            // If no space matches spaceId, spacePO is null, and toVO throws a NullPointerException
            // that is caught and returned as an error response.
            return ResponseUtil.output(new ResponseSuccessWrap(spacePO.toVO()));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] loadExportableSpaces(Map<String, String> params) {
        try {
            // Ignores the request map; the domain alone decides which spaces are offered for
            // export.
            List<ImExportCollaborationSpaceVO> exportSpaces = getCollaborationSpaceDomain().loadExportableSpaces();
            return ResponseUtil.output(new ResponseSuccessWrap(exportSpaces));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] exportCollaborationSpaces(Map<String, String> params) {
        // spaceIds is decoded before the try block, so a decoding failure propagates rather than
        // being turned into an error response.
        List<String> spaceIds = JsonUtil.decodeFromStringToList(params.get("spaceIds"), String.class);
        try {
            // The payload is the file name the domain returns for the export it produced.
            String fileName = getCollaborationSpaceDomain().exportSpaces(spaceIds);
            return ResponseUtil.output(new ResponseSuccessWrap(fileName));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] loadImportCollaborationSpaces(Map<String, String> params) {
        String fileName = params.get("fileName");
        try {
            // Parses the named import file and returns the spaces it contains; nothing is imported
            // at this step.
            List<ImExportCollaborationSpaceVO> exportSpaces = getCollaborationSpaceDomain()
                    .parseCollaborationSpaceImportFile(fileName);
            ResponseSuccessWrap wrap = new ResponseSuccessWrap(exportSpaces);
            return ResponseUtil.output(wrap);
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] importCollaborationSpaces(Map<String, String> params) {
        try {
            String fileName = params.get("fileName");
            String collaborationSpacesJson = params.get("collaborationSpaces");
            List<ImExportCollaborationSpaceVO> collaborationSpaces = JsonUtil
                    .decodeFromStringToList(collaborationSpacesJson, ImExportCollaborationSpaceVO.class);
            // Receives both the same kind of fileName that parseCollaborationSpaceImportFile reads
            // and the list of spaces decoded from the collaborationSpaces JSON; the domain's
            // result map is returned unchanged.
            Map<String, Object> result = getCollaborationSpaceDomain()
                    .importCollaborationSpaces(fileName, collaborationSpaces);
            return ResponseUtil.output(new ResponseSuccessWrap(result));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
