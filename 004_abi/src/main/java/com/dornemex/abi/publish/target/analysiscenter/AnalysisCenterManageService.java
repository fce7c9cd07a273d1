/*
 * Exposes analysis center group maintenance and publish listing as request handlers that take a
 * string parameter map and return serialized response bytes. Each handler reads and converts its
 * parameters and delegates to a lazily built AnalysisCenterManageDomain. A result is wrapped in
 * ResponseSuccessWrap and passed to ResponseUtil.output, and an exception caught inside a try goes
 * to ResponseUtil.output instead. The domain is built from userContext, tx, dbExecutor and
 * scheduleEngine, which this class does not declare, so they must be set before the first handler
 * call.
 */
package com.dornemex.abi.publish.target.analysiscenter;

import com.dornemex.abi.publish.AbstractPublishManageService;
import com.dornemex.abi.publish.target.analysiscenter.domain.AnalysisCenterManageDomain;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterGroupVO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.space.CollaborationSpacePermission;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;

import java.util.List;
import java.util.Map;

public class AnalysisCenterManageService extends AbstractPublishManageService {

    private AnalysisCenterManageDomain analysisCenterDomain;

    @Override
    protected AnalysisCenterManageDomain getPublishManageDomain() {
        // Built once per service instance on first use and reused by every handler afterwards.
        if (analysisCenterDomain == null) {
            analysisCenterDomain = new AnalysisCenterManageDomain(userContext, tx, dbExecutor, scheduleEngine);
        }
        return analysisCenterDomain;
    }

    public byte[] loadCenterGroup(Map<String, String> param) {
        try {
            // Boolean.parseBoolean gives false for a missing value, so an absent excludeEmpty
            // takes the per-space branch.
            boolean excludeEmpty = Boolean.parseBoolean(param.get("excludeEmpty"));
            List<QingCenterGroupVO> res = null;
            if (excludeEmpty) {
                // In this branch spaceId and isPreset are never read; both flags passed to the
                // domain are true.
                res = getPublishManageDomain().loadAllCenterGroup(excludeEmpty, true);
            } else {
                String spaceId = param.get("spaceId");
                boolean isPreset = Boolean.parseBoolean(param.get("isPreset"));
                // A preset request replaces any caller-supplied spaceId with the preset user id.
                if (isPreset) {
                    spaceId = IntegratedHelper.getPresetUserId();
                }
                res = getPublishManageDomain().loadCenterGroup(spaceId);
            }

            return ResponseUtil.output(new ResponseSuccessWrap(res));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] saveCenterGroup(Map<String, String> param) {
        // These reads sit outside the try; a key that is missing leaves null in the matching field
        // of the group object.
        String name = param.get("name");
        String centerId1 = param.get("centerId1");
        String centerId2 = param.get("centerId2");
        String centerId3 = param.get("centerId3");
        String centerId4 = param.get("centerId4");
        String spaceId = param.get("spaceId");
        QingCenterGroupVO centerVO = new QingCenterGroupVO();
        centerVO.setName(name);
        centerVO.setLevelId1(centerId1);
        centerVO.setLevelId2(centerId2);
        centerVO.setLevelId3(centerId3);
        centerVO.setLevelId4(centerId4);
        centerVO.setSpaceId(spaceId);
        // Passed to the domain unchanged; this method does not check its value.
        String addType = param.get("addType");
        try {
            return ResponseUtil.output(new ResponseSuccessWrap(
                    getPublishManageDomain().saveCenterGroup(centerVO, addType)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] deleteCenterGroup(Map<String, String> param) {

        // The JSON decode runs before the try, so a malformed arrDeleteRelationId propagates to
        // the caller instead of becoming an error response.
        List<String> deleteDirRelationIdList = (List<String>) JsonUtil.decodeFromString(param.get("arrDeleteRelationId"), List.class);
        String spaceId = param.get("spaceId");
        try {
            getPublishManageDomain().deleteCenterGroup(deleteDirRelationIdList, spaceId);
            // The domain call returns nothing, so success is reported as a plain true.
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.valueOf(true)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] updateCenterGroup(Map<String, String> param) {
        // Outside the try, so a missing or non-numeric iLevel throws NumberFormatException to the
        // caller rather than producing an error response.
        Integer iLevel = Integer.valueOf(param.get("iLevel"));
        String name = param.get("name");
        String centerId1 = param.get("centerId1");
        String centerId2 = param.get("centerId2");
        String centerId3 = param.get("centerId3");
        String centerId4 = param.get("centerId4");
        String spaceId = param.get("spaceId");
        QingCenterGroupVO centerVO = new QingCenterGroupVO();
        centerVO.setName(name);
        centerVO.setLevelId1(centerId1);
        centerVO.setLevelId2(centerId2);
        centerVO.setLevelId3(centerId3);
        centerVO.setLevelId4(centerId4);
        centerVO.setSpaceId(spaceId);
        try {
            return ResponseUtil.output(new ResponseSuccessWrap(
                    getPublishManageDomain().updateCenterGroup(centerVO, iLevel)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] loadPublishInfos(Map<String, String> param) {
        try {
            String pathId = param.get("path");
            // Only the exact lowercase string "true" counts here, whereas the Boolean.parseBoolean
            // checks elsewhere also accept "TRUE" or "True".
            boolean isPreset = "true".equals(param.get("isPreset"));
            return ResponseUtil
                    .output(new ResponseSuccessWrap(getPublishManageDomain().loadPublishInfos(pathId, isPreset)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] loadAllPublishInfos(Map<String, String> param) {
        try {
            boolean isPresetPublish = Boolean.parseBoolean(param.get("isPresetPublish"));
            return ResponseUtil.output(
                    new ResponseSuccessWrap(getPublishManageDomain().loadAllPublishInfos(isPresetPublish)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    @CollaborationSpacePermission
    public byte[] loadAllPublishInfosByPagination(Map<String, String> param) {
        try {
            boolean isPresetPublish = Boolean.parseBoolean(param.get("isPresetPublish"));
            String pathId = param.get("path");
            List<String> mergeRelationIds = (List<String>) JsonUtil.decodeFromString(param.get("mergeRelationIds"),
                    List.class);
            // Inside the try, so a missing or non-numeric targetPage or pageSize comes back as an
            // error response.
            Integer targetPage = Integer.parseInt(param.get("targetPage"));
            Integer pageSize = Integer.parseInt(param.get("pageSize"));
            String searchText = param.get("searchText");
            String currentType = param.get("currentType");
            String sortField = param.get("sortField");
            String sortOrder = param.get("sortOrder");
            String spaceId = param.get("spaceId");
            // For preset publishes the caller's spaceId is discarded in favour of the preset user
            // id.
            if (isPresetPublish) {
                spaceId = IntegratedHelper.getPresetUserId();
            }
            boolean isLoadAll = Boolean.parseBoolean(param.get("isLoadAll"));
            return ResponseUtil.output(new ResponseSuccessWrap(getPublishManageDomain().loadAllPublishInfosByPagination(
                    isPresetPublish, pathId, mergeRelationIds, targetPage, pageSize, searchText, currentType, sortField,
                    sortOrder, spaceId, isLoadAll)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] loadHitNumberOfAllPath(Map<String, String> param) {
        try {
            boolean isPresetPublish = Boolean.parseBoolean(param.get("isPresetPublish"));
            String searchText = param.get("searchText");
            String currentType = param.get("currentType");
            String spaceId = param.get("spaceId");
            boolean isQingRpt = Boolean.parseBoolean(param.get("isQingRpt"));

            boolean isLoadAll = Boolean.parseBoolean(param.get("isLoadAll"));
            // The order of these two checks matters: with isPresetPublish and isLoadAll both true,
            // spaceId first becomes the preset user id and then null, so the count is not limited
            // to any space.
            if(isPresetPublish){
                spaceId = IntegratedHelper.getPresetUserId();
            }
            if(isLoadAll){
                spaceId = null;
            }
            return ResponseUtil
                    .output(
                            new ResponseSuccessWrap(getPublishManageDomain().getHitNumberOfAllPath(spaceId, searchText, currentType, isQingRpt))
                    );
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    public byte[] loadPageIndexByPublishId(Map<String, String> param) {
        try {
            String publishId = param.get("publishId");
            String pathId = param.get("pathId");
            // A missing pageSize makes parseInt throw; the try turns this into an error response.
            int pageSize = Integer.parseInt(param.get("pageSize"));
            String spaceId = param.get("spaceId");

            return ResponseUtil.output(new ResponseSuccessWrap(
                    getPublishManageDomain().loadPageIndexByPublishId(publishId, pathId, pageSize, spaceId)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }
}
