/*
 * Acts as the publish target for analysis-center groups, where a group is a hierarchy of up to
 * four named levels and a publish path id resolves to one such group. Save and update turn textual
 * path references of subject publishes into the publish id, while delete turns them back into a
 * JSON path model, and all three skip dashboard publishes. Path lookup and creation go through a
 * lazily built DAO and reference rewriting through a lazily built switch handler, both over the
 * user context and executor inherited from the base class. Paths pass between callers as
 * JSON-encoded path models holding the four level names.
 */
package com.dornemex.abi.publish.target.analysiscenter.domain;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.ISwitchPathAndIdHandler;
import com.dornemex.abi.publish.exception.PublishException;
import com.dornemex.abi.publish.model.AbstractPublishSourceModel;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.target.AbstractPublishTargetDomain;
import com.dornemex.abi.publish.target.analysiscenter.dao.AnalysisCenterDAO;
import com.dornemex.abi.publish.target.analysiscenter.handler.AnalysisCenterSwitchPathAndIdHandler;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterGroupVO;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterPathModel;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalysisCenterPublishTargetDomain extends AbstractPublishTargetDomain {
    public static final String PATH_SUFFIX = "_qingcenter";

    private AnalysisCenterDAO analysisCenterDAO;
    private ISwitchPathAndIdHandler switchPathAndIdHandler;

    /**
     * Built on first call and cached in the field, so every later reference switch reuses one
     * handler over the inherited user context, transaction and executor.
     */
    private ISwitchPathAndIdHandler getSwitchPathAndIdHandler() {
        if (this.switchPathAndIdHandler == null) {
            this.switchPathAndIdHandler = new AnalysisCenterSwitchPathAndIdHandler(this.userContext, this.tx,
                    this.dbExecutor);
        }
        return this.switchPathAndIdHandler;
    }

    /**
     * Created on first use and cached; unlike the switch handler, the DAO receives only the user
     * context and executor, not the transaction.
     */
    private AnalysisCenterDAO getAnalysisCenterDAO() {
        if (this.analysisCenterDAO == null) {
            this.analysisCenterDAO = new AnalysisCenterDAO(this.userContext, this.dbExecutor);
        }
        return this.analysisCenterDAO;
    }

    public AnalysisCenterPublishTargetDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor,
            IScheduleEngine scheduleEngine) {
        super(userContext, tx, dbExecutor, scheduleEngine);
    }

    @Override
    public PublishPO savePublish(String tag, PublishSourceEnum source, PublishPO publishInfo,
            List<AbstractPublishSourceModel> abstractPublishSourceModelList) throws AbstractIntegratedException,
            PublishException {
        // Dashboard publishes are skipped; every other type goes to updateRefToId, which itself
        // acts only on subject publishes, and the same object passed in is returned.
        if (publishInfo.getPublishSourceType() != PublishSourceEnum.dashboard) {
            this.updateRefToId(publishInfo);
        }
        return publishInfo;
    }

    @Override
    public void deletePublish(PublishPO info) throws AbstractIntegratedException, PublishException {
        // On delete, references are switched back from the publish id to a path form, again
        // skipping dashboards.
        if (info.getPublishSourceType() != PublishSourceEnum.dashboard) {
            this.updateRefFullPath(info);
        }
    }

    @Override
    public void updatePublish(int updateType, PublishPO publishInfoNew) throws AbstractIntegratedException,
            PublishException {
        // An update reruns the path-to-id switch so that references matching the publish's current
        // path and name also resolve to its id.
        if (publishInfoNew.getPublishSourceType() != PublishSourceEnum.dashboard) {
            this.updateRefToId(publishInfoNew);
        }
    }

    private void updateRefFullPath(PublishPO info) throws AbstractIntegratedException {
        try {
            // If the publish path resolves to no group, nothing is rewritten and references keep
            // holding the id.
            QingCenterGroupVO qingCenterGroupVO = getAnalysisCenterDAO().loadCenterGroupByPublishPath(
                    info.getPath());
            if (qingCenterGroupVO != null) {
                QingCenterPathModel qingCenterPathModel = new QingCenterPathModel();
                qingCenterPathModel.setNameSpace(NameSpace.user.toPersistance());
                qingCenterPathModel.setCenterName1(qingCenterGroupVO.getLevelName1());
                qingCenterPathModel.setCenterName2(qingCenterGroupVO.getLevelName2());
                qingCenterPathModel.setCenterName3(qingCenterGroupVO.getLevelName3());
                qingCenterPathModel.setCenterName4(qingCenterGroupVO.getLevelName4());
                qingCenterPathModel.setName(info.getName());

                String publishId = info.getId();
                // only subject publishes have references to switch back to paths
                if (PublishSourceEnum.subject == info.getPublishSourceType()) {
                    ISwitchPathAndIdHandler switchPathAndIdHandler = getSwitchPathAndIdHandler();
                    // The third argument is null in this direction, whereas the path-to-id switch
                    // passes the current user id.
                    switchPathAndIdHandler.replacePersistentIdToPath(
                            JsonUtil.encodeToString(qingCenterPathModel), publishId, null);
                }
            }
        } catch (SQLException e) {
            // The exception is not rethrown, so the method returns normally even when no reference
            // was switched back.
            LogUtil.error("update ref error");
        }

    }

    private void updateRefToId(PublishPO publishInfo) throws AbstractIntegratedException {
        try {
            String publishId = publishInfo.getId();
            // only subject publishes have path references to switch to ids
            if (PublishSourceEnum.subject == publishInfo.getPublishSourceType()) {
                ISwitchPathAndIdHandler switchPathAndIdHandler = getSwitchPathAndIdHandler();
                String qingCenterGroupName = getAnalysisCenterDAO()
                        .findPublishNameByPath(publishInfo.getPath());
                // Example: group name Sales and publish name Q1 give Sales/Q1, and the namespace
                // form prefixes that with the user namespace's persisted value and a slash.
                String fullPath = qingCenterGroupName + "/" + publishInfo.getName();
                String fullPathWithNameSpace = NameSpace.user.toPersistance() + "/" + fullPath;

                QingCenterGroupVO qingCenterGroupVO = getAnalysisCenterDAO().loadCenterGroupByPublishPath(
                        publishInfo.getPath());
                QingCenterPathModel qingCenterPathModel = new QingCenterPathModel();
                qingCenterPathModel.setNameSpace(NameSpace.user.toPersistance());
                qingCenterPathModel.setCenterName1(qingCenterGroupVO.getLevelName1());
                qingCenterPathModel.setCenterName2(qingCenterGroupVO.getLevelName2());
                qingCenterPathModel.setCenterName3(qingCenterGroupVO.getLevelName3());
                qingCenterPathModel.setCenterName4(qingCenterGroupVO.getLevelName4());
                qingCenterPathModel.setName(publishInfo.getName());

                // Three forms of the same location are replaced in turn, the plain path, the
                // namespace-qualified path and the JSON path model, so a reference stored in any
                // of these forms ends up holding the publish id.
                switchPathAndIdHandler.replacePersistentPathToId(fullPath, publishId,
                        this.userContext.getUserId());
                switchPathAndIdHandler.replacePersistentPathToId(fullPathWithNameSpace, publishId,
                        this.userContext.getUserId());
                switchPathAndIdHandler.replacePersistentPathToId(
                        JsonUtil.encodeToString(qingCenterPathModel), publishId, this.userContext.getUserId());
            }
        } catch (SQLException e) {
            // As on delete, SQL failures are logged and swallowed rather than propagated.
            LogUtil.error("update ref error");
        }
    }

    @Override
    public void overwritePublish(String tag, int updateType, PublishPO publishInfoNew,
            List<AbstractPublishSourceModel> abstractPublishSourceModelList) throws AbstractIntegratedException,
            PublishException {

    }

    @Override
    public String loadOrCreatePath(String userId, String pathId, String pathName)
            throws AbstractIntegratedException, SQLException {
        // pathName is a JSON-encoded QingCenterPathModel, such as the one produced by
        // loadPathNamePOByPathId, not a display name.
        QingCenterPathModel qingCenterPathModel = JsonUtil.decodeFromString(pathName,
                QingCenterPathModel.class);

        String centerName1 = qingCenterPathModel.getCenterName1();

        String centerName2 = qingCenterPathModel.getCenterName2();

        String centerName3 = qingCenterPathModel.getCenterName3();

        String centerName4 = qingCenterPathModel.getCenterName4();

        // The user's default group is ensured before the lookup, with the user id passed as both
        // arguments.
        getAnalysisCenterDAO().initDefaultGroup(userId, userId);

        // An existing group with the same four names for this user is reused, so a repeated call
        // with the same model creates nothing new.
        String relationId = getAnalysisCenterDAO().findPublishPathByNames(centerName1, centerName2,
                centerName3, centerName4, userId);

        if (relationId == null) {
            // One value object is reused for every level, so parent ids set for upper levels
            // remain on it while deeper levels are saved.
            QingCenterGroupVO centerInfo = new QingCenterGroupVO();
            centerInfo.setName(centerName1);
            centerInfo.setSpaceId(userId);

            String centerId1 = null;
            String centerId2 = null;
            String centerId3 = null;
            String centerId4 = null;

            // Levels are created top-down and stop at the first null name; example: names A, B,
            // null, null save A, then B with A's id as its parent, and nothing below that.
            centerId1 = getAnalysisCenterDAO().saveCenterName1(centerInfo, userId);
            if (centerName2 != null) {
                centerInfo.setLevelId1(centerId1);
                centerInfo.setName(centerName2);
                centerId2 = getAnalysisCenterDAO().saveCenterName2(centerInfo, userId);
                if (centerName3 != null) {
                    centerInfo.setLevelId2(centerId2);
                    centerInfo.setName(centerName3);
                    centerId3 = getAnalysisCenterDAO().saveCenterName3(centerInfo, userId);
                    if (centerName4 != null) {
                        centerInfo.setLevelId3(centerId3);
                        centerInfo.setName(centerName4);
                        centerId4 = getAnalysisCenterDAO().saveCenterName4(centerInfo, userId);
                    }
                }
            }

            // The relation id is looked up again after creation instead of being taken from the
            // ids the saves returned.
            relationId = getAnalysisCenterDAO().findPublishPathByNames(centerName1, centerName2, centerName3,
                    centerName4, userId);

        }

        return relationId;
    }

    @Override
    public String loadPathNameByPath(String path, String publishId) throws AbstractIntegratedException,
            SQLException {
        // Stays empty when the path resolves to no group.
        String pathName = "";
        QingCenterGroupVO qingCenterGroupVO = getAnalysisCenterDAO().loadCenterGroupByPublishPath(path);
        if (qingCenterGroupVO != null) {
            QingCenterPathModel qingCenterPathModel = new QingCenterPathModel();
            qingCenterPathModel.setCenterName1(qingCenterGroupVO.getLevelName1());
            qingCenterPathModel.setCenterName2(qingCenterGroupVO.getLevelName2());
            qingCenterPathModel.setCenterName3(qingCenterGroupVO.getLevelName3());
            qingCenterPathModel.setCenterName4(qingCenterGroupVO.getLevelName4());

            // Only non-null levels are appended, joined by slashes; e.g. A, B, null, null gives
            // A/B. A null first level followed by a present second level leaves a leading slash.
            if (qingCenterPathModel.getCenterName1() != null) {
                pathName += qingCenterPathModel.getCenterName1();
            }
            if (qingCenterPathModel.getCenterName2() != null) {
                pathName += "/" + qingCenterPathModel.getCenterName2();
            }
            if (qingCenterPathModel.getCenterName3() != null) {
                pathName += "/" + qingCenterPathModel.getCenterName3();
            }
            if (qingCenterPathModel.getCenterName4() != null) {
                pathName += "/" + qingCenterPathModel.getCenterName4();
            }
            // The joined path follows the text returned by Messages.getMLS for key
            // qingAnalysisCenter and a colon separator, so the result reads label : A/B.
            pathName = Messages.getMLS(this.userContext, "qingAnalysisCenter",
                    "数据工作台阅览夹", Messages.ProjectName.ABI_THEME) + " : " + pathName;
        }
        return pathName;
    }

    @Override
    public Map<String, Object> loadPublishVOByIdOrPaths(Set<String> paths) throws AbstractIntegratedException,
            SQLException {
        // An empty set returns an immutable empty map without touching the database.
        if (CollectionUtils.isEmpty(paths)) {
            return Collections.<String, Object> emptyMap();
        }

        return getAnalysisCenterDAO().loadCenterGroupByPublishPaths(paths);
    }

    @Override
    public String loadPathNamePOByPathId(String pathId) throws AbstractIntegratedException, SQLException {
        // pathId goes to the same DAO lookup that other methods use with publish paths.
        QingCenterGroupVO qingCenterGroupVO = getAnalysisCenterDAO().loadCenterGroupByPublishPath(pathId);
        if (qingCenterGroupVO != null) {
            // Only the four level names are set; namespace and name stay unset, unlike the models
            // built while switching references.
            QingCenterPathModel qingCenterPathModel = new QingCenterPathModel();
            qingCenterPathModel.setCenterName1(qingCenterGroupVO.getLevelName1());
            qingCenterPathModel.setCenterName2(qingCenterGroupVO.getLevelName2());
            qingCenterPathModel.setCenterName3(qingCenterGroupVO.getLevelName3());
            qingCenterPathModel.setCenterName4(qingCenterGroupVO.getLevelName4());

            return JsonUtil.encodeToString(qingCenterPathModel);
        } else {
            // Null, not an empty string as in loadPathNameByPath, marks a path that resolves to no
            // group.
            return null;
        }
    }

}
