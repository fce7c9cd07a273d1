/*
 * Switches the single-canvas references held by scheduled large-screen push configurations between
 * an id form and a full-path form. Each direction handles two groups in turn through one
 * DsbTimingPushDao that is built lazily. The email-push group is matched with the reference type
 * name plus a trailing "%". The robot-push group is matched with the exact type name. An empty
 * userId selects the overloads without a user argument; otherwise the extra userId argument is
 * passed.
 */
package com.dornemex.abi.dashboard.reference;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.AbstractSwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.dashboard.model.ReferenceMap;
import com.dornemex.abi.publish.target.dsbtimingpush.dao.DsbTimingPushDao;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * @公共更新定时推送大屏配置所引用报表id和路径的类
 *
 */
public class TimingPushDSBUpdateRefPathAndIdHandler implements AbstractSwitchPathAndIdHandler.IUpdateRefPathAndIdHandler {

    private UserContext userContext;
    @SuppressWarnings("unused")
    private ITransactionManagement tx;
    private IDBExecutor dbExecutor;
    /**
     * Created on first use by getDsbTimingPushDao and reused for every load and update.
     */
    private DsbTimingPushDao dsbTimingPushDao;

    public TimingPushDSBUpdateRefPathAndIdHandler(UserContext userContext, ITransactionManagement tx,
            IDBExecutor dbExecutor) {
        this.userContext = userContext;
        this.tx = tx;
        this.dbExecutor = dbExecutor;
    }

    private DsbTimingPushDao getDsbTimingPushDao() {
        if (dsbTimingPushDao == null) {
            dsbTimingPushDao = new DsbTimingPushDao(dbExecutor);
        }
        return dsbTimingPushDao;
    }

    @Override
    public void updateRefIdToPath(RefTypeEnum refType, String refPath, String refToId, String userId)
            throws AbstractIntegratedException, SQLException {

        boolean userIdIsNull = StringUtils.isEmpty(userId);
        // With the % wildcard, a type such as card gives "card%". That pattern can also match
        // other type names that begin with "card".
        String refTypeCondition = refType.name() + "%";

        // 获取单个画布邮件配置引用
        List<ReferenceMap> timingPushRefInfo = null;
        if (userIdIsNull) {
            timingPushRefInfo = getDsbTimingPushDao().loadRefListByRefToId(refToId, refTypeCondition);
        } else {
            timingPushRefInfo = getDsbTimingPushDao().loadRefListByRefToId(refToId, refTypeCondition, userId);
        }

        for (int i = 0; i < timingPushRefInfo.size(); i++) {
            ReferenceMap ref = timingPushRefInfo.get(i);
            // In path form the id becomes a single space, not null or empty, and the full path
            // holds refPath. Each reference is saved one at a time.
            ref.setRefToId(" ");
            ref.setRefToFullPath(refPath);
            getDsbTimingPushDao().updateRef(ref);
        }

        // 获取单个画布机器人推送配置引用
        List<ReferenceMap> robotTimingPushRef = null;
        if (userIdIsNull) {
            // The robot group gets the plain type name with no wildcard, so only that exact type
            // is matched.
            robotTimingPushRef = getDsbTimingPushDao().loadRobotPushRefListByRefToId(refToId, refType.name());
        } else {
            robotTimingPushRef = getDsbTimingPushDao().loadRobotPushRefListByRefToId(refToId, refType.name(), userId);
        }
        for (int i = 0; i < robotTimingPushRef.size(); i++) {
            ReferenceMap ref = robotTimingPushRef.get(i);
            ref.setRefToId(" ");
            ref.setRefToFullPath(refPath);
            getDsbTimingPushDao().updateRef(ref);
        }
    }

    @Override
    public void updateRefPathToId(RefTypeEnum refType, String refPath, String refId, String userId)
            throws AbstractIntegratedException, SQLException {
        boolean userIdIsNull = StringUtils.isEmpty(userId);
        String refTypeCondition = refType.name() + "%";
        // 更新单个画布邮件配置引用
        List<ReferenceMap> emailTimingPushRefInfo = null;
        if (userIdIsNull) {
            emailTimingPushRefInfo = getDsbTimingPushDao().loadRefListByFullPath(refPath, refTypeCondition);
        } else {
            emailTimingPushRefInfo = getDsbTimingPushDao().loadRefListByFullPath(refPath, refTypeCondition, userId);
        }
        // In id form the id takes refId and the full path is set to null. The opposite direction
        // instead writes a space into the id.
        for (ReferenceMap ref : emailTimingPushRefInfo) {
            ref.setRefToId(refId);
            ref.setRefToFullPath(null);
            getDsbTimingPushDao().updateRef(ref);
        }
        // 更新机器人推送单个画布的引用
        List<ReferenceMap> robotTimingPushRefInfo = null;
        if (userIdIsNull) {
            robotTimingPushRefInfo = getDsbTimingPushDao().loadRobotPushRefListByFullPath(refPath, refType.name());
        } else {
            robotTimingPushRefInfo = getDsbTimingPushDao().loadRobotPushRefListByFullPath(refPath,refType.name(),userId);
        }
        for (ReferenceMap ref : robotTimingPushRefInfo) {
            ref.setRefToId(refId);
            ref.setRefToFullPath(null);
            getDsbTimingPushDao().updateRef(ref);
        }
    }
}
