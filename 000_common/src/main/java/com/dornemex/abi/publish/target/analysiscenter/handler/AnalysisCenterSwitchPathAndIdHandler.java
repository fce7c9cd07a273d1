/*
 * Converts analysis center references between a publish id and a portable path. From a path, it
 * splits the slash form or decodes the JSON model into up to four folder names and a publish name.
 * Blank folder names become null, and AnalysisCenterDAO is asked for the matching dashboard
 * publish of the given user. From an id, it loads the publish, finds its folder group through the
 * publish's stored path, and encodes the folder names and publish name as JSON. Both DAOs are
 * created on first use and reused afterwards.
 */
package com.dornemex.abi.publish.target.analysiscenter.handler;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.namespace.NameSpace;
import com.dornemex.abi.common.ref.AbstractSwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.publish.dao.PublishInfoDao;
import com.dornemex.abi.publish.model.PublishPO;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.target.analysiscenter.dao.AnalysisCenterDAO;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterGroupVO;
import com.dornemex.abi.publish.target.analysiscenter.model.QingCenterPathModel;
import com.dornemex.abi.util.IntegratedHelper;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;

/**
 * Converts analysis center references between a publish id and its path: the folder names (up to
 * four levels) and the publish name, either as "A/B/name" (optionally prefixed by a namespace such
 * as "$user$/") or as a JSON-encoded QingCenterPathModel.
 */
public class AnalysisCenterSwitchPathAndIdHandler extends AbstractSwitchPathAndIdHandler {

    /**
     * Publish target type of the analysis center.
     */
    private static final int ANALYSIS_CENTER_PUBLISH_TYPE = 1;

    /**
     * Folder depth handled by the slash form. Segments beyond four folders are dropped.
     */
    private static final int MAX_LEVEL = 4;

    /**
     * Null until getAnalysisCenterDAO first runs, so always read it through that getter.
     */
    private AnalysisCenterDAO analysisCenterDAO;
    /**
     * Null until getPublishInfoDao first runs, so always read it through that getter.
     */
    private PublishInfoDao publishInfoDao;

    public AnalysisCenterSwitchPathAndIdHandler(UserContext userContext, ITransactionManagement tx,
                                                IDBExecutor dbExecutor) {
        super(userContext, tx, dbExecutor);
    }

    /**
     * Builds the DAO from the inherited user context and executor on the first call, then returns
     * the same instance.
     */
    private AnalysisCenterDAO getAnalysisCenterDAO() {
        if (analysisCenterDAO == null) {
            analysisCenterDAO = new AnalysisCenterDAO(userContext, dbExecutor);
        }
        return analysisCenterDAO;
    }

    private PublishInfoDao getPublishInfoDao() {
        if (publishInfoDao == null) {
            publishInfoDao = new PublishInfoDao(dbExecutor);
        }
        return publishInfoDao;
    }

    /**
     * refPath is the folder path "A/B" (a leading "$namespace$/" segment is ignored) and name the
     * publish name; the publish is looked up among the user's analysis center publishes.
     */
    @Override
    public String switchRefPathToId(String refPath, String name, String userId)
            throws AbstractIntegratedException, SQLException {
        // A null path gives a null id without touching the database.
        if (refPath == null) {
            return null;
        }
        // split drops trailing empty strings but keeps leading ones. "A/B/" gives A and B, while
        // "/A/B" gives "", A and B. That empty first level later becomes null.
        String[] segments = refPath.split("/");
        int start = 0;
        // For example, "$user$/A/B" splits into "$user$", A and B. The first segment is a
        // namespace, so levels start at A. The namespace itself does not affect the lookup here.
        if (segments.length > 0 && isNameSpaceSegment(segments[0])) {
            start = 1;
        }
        // Levels that are not filled stay null, so "A/B" passes A, B, null and null.
        String[] levelNames = new String[MAX_LEVEL];
        // i and level advance together from the first folder segment. "A/B/C/D/E" keeps A through
        // D and drops E.
        for (int i = start, level = 0; i < segments.length && level < MAX_LEVEL; i++, level++) {
            levelNames[level] = segments[i];
        }
        return loadPublishId(levelNames[0], levelNames[1], levelNames[2], levelNames[3], name, userId);
    }

    /**
     * fullPath is a JSON-encoded QingCenterPathModel. For a system path an analysis administrator
     * looks up the preset user's publish.
     */
    @Override
    public String switchRefPathToId(String fullPath, String userId) throws AbstractIntegratedException, SQLException {
        // When decoding gives null, no id is returned.
        QingCenterPathModel pathModel = JsonUtil.decodeFromString(fullPath, QingCenterPathModel.class);
        if (pathModel == null) {
            return null;
        }
        // Both conditions must hold. A system path looked up by a user outside the admin role
        // still uses the caller's userId.
        if (NameSpace.system.toPersistance().equals(pathModel.getNameSpaceWithSign())
                && IntegratedHelper.isCurrentUserInQingAdminRole()) {
            userId = IntegratedHelper.getPresetUserId();
        }
        return loadPublishId(pathModel.getCenterName1(), pathModel.getCenterName2(), pathModel.getCenterName3(),
                pathModel.getCenterName4(), pathModel.getName(), userId);
    }

    /**
     * Preset publishes are written in the system namespace and all others in the user namespace.
     * Returns null when the publish is unknown.
     */
    @Override
    public String switchRefIdToPath(String refToId, String userId) throws AbstractIntegratedException, SQLException {
        // refToId is a publish id. An unknown id ends here with null.
        PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(refToId);
        if (publishPO == null) {
            return null;
        }
        // The folder group is found through the publish's stored path, not through its id.
        QingCenterGroupVO centerGroup = getAnalysisCenterDAO().loadCenterGroupByPublishPath(publishPO.getPath());
        // A missing group, or one whose first-level name is blank, gives null. A publish with no
        // named top folder therefore has no path.
        if (centerGroup == null || StringUtils.isBlank(centerGroup.getLevelName1())) {
            return null;
        }
        QingCenterPathModel pathModel = new QingCenterPathModel();
        // Recording preset status as the namespace lets the JSON lookup send system paths to the
        // preset user when the caller is an admin.
        pathModel.setNameSpace(publishPO.isPreset() ? NameSpace.system.toPersistance() : NameSpace.user.toPersistance());
        pathModel.setCenterName1(centerGroup.getLevelName1());
        pathModel.setCenterName2(centerGroup.getLevelName2());
        pathModel.setCenterName3(centerGroup.getLevelName3());
        pathModel.setCenterName4(centerGroup.getLevelName4());
        pathModel.setName(publishPO.getName());
        return JsonUtil.encodeToString(pathModel);
    }

    @Override
    public void replacePersistentPathToId(String refPath, String refId, String userId)
            throws SQLException, AbstractIntegratedException {
        // Both replace methods delegate to the base class with the qingcenter reference type;
        // neither DAO is used here.
        this.updateRefPathToId(RefTypeEnum.qingcenter, refPath, refId, userId);
    }

    @Override
    public void replacePersistentIdToPath(String refPath, String refToId, String userId)
            throws SQLException, AbstractIntegratedException {
        this.updateRefIdToPath(RefTypeEnum.qingcenter, refPath, refToId, userId);
    }

    /**
     * False when the publish is unknown.
     */
    @Override
    public boolean RefIsPreset(String refToId) throws AbstractIntegratedException, SQLException {
        PublishPO publishPO = getPublishInfoDao().getPublishInfoByInfoId(refToId);
        // The null check comes first, so a missing publish reports false instead of being
        // dereferenced.
        return publishPO != null && publishPO.isPreset();
    }

    /**
     * Placeholder path for a reference whose publish is gone: the deleted-group and
     * deleted-publish markers in the user namespace.
     */
    @Override
    public String createEmptyPath() {
        // Only level one and the name are set. Levels two to four stay null, matching a publish
        // under a single deleted group.
        QingCenterPathModel pathModel = new QingCenterPathModel();
        pathModel.setNameSpace(NameSpace.user.toPersistance());
        pathModel.setCenterName1(getGroupHasDeleted());
        pathModel.setName(getPublishHasDeleted());
        return JsonUtil.encodeToString(pathModel);
    }

    private String loadPublishId(String centerName1, String centerName2, String centerName3, String centerName4,
                                 String publishName, String userId) throws AbstractIntegratedException, SQLException {
        // Folder names go through blankToNull, but the publish name is passed unchanged. The
        // search is limited to the analysis center publish type and the dashboard source.
        return getAnalysisCenterDAO().loadPublishId(blankToNull(centerName1), blankToNull(centerName2),
                blankToNull(centerName3), blankToNull(centerName4), publishName, userId,
                ANALYSIS_CENTER_PUBLISH_TYPE, PublishSourceEnum.dashboard.toString());
    }

    private static String blankToNull(String value) {
        // An empty segment, such as the middle one in "A//B", is therefore passed as a missing
        // level, not as an empty name.
        return StringUtils.isBlank(value) ? null : value;
    }

    private static boolean isNameSpaceSegment(String segment) {
        // Needs at least two characters, so a lone "$" is a folder name. "$$" counts as a
        // namespace segment.
        return segment.length() > 1 && segment.startsWith("$") && segment.endsWith("$");
    }
}
