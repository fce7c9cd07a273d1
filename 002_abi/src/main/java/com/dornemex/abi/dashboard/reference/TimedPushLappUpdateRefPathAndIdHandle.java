/*
 * Rewrites the report reference held in the thumbnail JSON of scheduled robot-push configurations
 * whose source is the dashboard and whose target type is YZJ_ROBOT. The reference can take an id
 * form or a path form. updateRefIdToPath finds configurations by id and swaps the id for a path.
 * updateRefPathToId finds them by path and swaps the path for an id. In both methods, each matched
 * row is parsed, edited, serialized again and saved under its own user. getTimedPublishRefTime
 * counts, for the current context user, how many such configurations use an image name. Every
 * query goes through one LappDao that is built lazily.
 */
package com.dornemex.abi.dashboard.reference;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.ref.AbstractSwitchPathAndIdHandler;
import com.dornemex.abi.common.ref.model.RefTypeEnum;
import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;
import com.dornemex.abi.publish.model.PublishSourceEnum;
import com.dornemex.abi.publish.model.PushTargetType;
import com.dornemex.abi.publish.target.lapp.dao.LappDao;
import com.dornemex.abi.publish.thumbnail.model.ThumbnailUrlModel;
import com.dornemex.abi.util.StringUtils;

import java.sql.SQLException;
import java.util.List;

/**
 * @公共更新定时推送机器人配置所引用报表id和路径的类
 *
 */
public class TimedPushLappUpdateRefPathAndIdHandle implements AbstractSwitchPathAndIdHandler.IUpdateRefPathAndIdHandler {
    /**
     * Stays null until getLappDao first needs it; it then wraps the executor given to the
     * constructor.
     */
    private LappDao lappDao;
    private IDBExecutor dbExecutor;
    private UserContext userContext;

    public TimedPushLappUpdateRefPathAndIdHandle(UserContext userContext, ITransactionManagement tx,
            IDBExecutor dbExecutor) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
    }

    private LappDao getLappDao() {
        if (lappDao == null) {
            lappDao = new LappDao(this.dbExecutor);
        }
        return lappDao;
    }

    @Override
    public void updateRefIdToPath(RefTypeEnum refType, String refPath, String refToId, String userId)
            throws AbstractIntegratedException, SQLException {
        String dashboardSource = String.valueOf(PublishSourceEnum.dashboard);
        List<LappSchedulePushConfigModel> lappConfigs = null;
        // An empty userId selects the overload without a user argument. Otherwise only that user's
        // configurations are loaded.
        if (StringUtils.isEmpty(userId)) {
            lappConfigs = getLappDao().loadTimedPublishRefConfigInfo(dashboardSource, PushTargetType.YZJ_ROBOT,
                    refToId);
        } else {
            lappConfigs = getLappDao().loadTimedPublishRefConfigInfo(userId, dashboardSource, PushTargetType.YZJ_ROBOT,
                    refToId);
        }
        // Each matched configuration moves to path form: the image file name is cleared and the
        // path model is rebuilt from refPath. updateRefPathToId does the reverse, so the two loops
        // must stay mirror images.
        for (LappSchedulePushConfigModel lappConfig : lappConfigs) {
            String thumbnailPath = lappConfig.getThumbnailPath();
            ThumbnailUrlModel thumbnailUrlModel = ThumbnailUrlModel.fromJsonObject(thumbnailPath);
            thumbnailUrlModel.setImageFileName("");
            thumbnailUrlModel.setImageFullPathModel(thumbnailUrlModel.getImageFullPathfromJson(refPath));
            thumbnailPath = thumbnailUrlModel.toJsonObject();
            lappConfig.setThumbnailPath(thumbnailPath);
            String lappConfigUserId = lappConfig.getUserId();
            // The row is written under the owner stored in the configuration, not the userId
            // argument. Rows loaded without a user filter therefore each keep their own owner.
            getLappDao().updateConfigInfoThumbnail(lappConfig, lappConfigUserId);
        }
    }

    @Override
    public void updateRefPathToId(RefTypeEnum refType, String refPath, String refId, String userId)
            throws AbstractIntegratedException, SQLException {
        String dashboardSource = String.valueOf(PublishSourceEnum.dashboard);
        List<LappSchedulePushConfigModel> lappConfigs = null;
        if (StringUtils.isEmpty(userId)) {
            lappConfigs = getLappDao().loadTimedPublishRefConfigInfo(dashboardSource, PushTargetType.YZJ_ROBOT,
                    refPath);
        } else {
            lappConfigs = getLappDao().loadTimedPublishRefConfigInfo(userId, dashboardSource, PushTargetType.YZJ_ROBOT,
                    refPath);
        }
        // The reverse of updateRefIdToPath: refId becomes the image file name and the path model
        // is set to null, which leaves the configuration in id form.
        for (LappSchedulePushConfigModel lappConfig : lappConfigs) {
            String thumbnailPath = lappConfig.getThumbnailPath();
            ThumbnailUrlModel thumbnailUrlModel = ThumbnailUrlModel.fromJsonObject(thumbnailPath);
            thumbnailUrlModel.setImageFileName(refId);
            thumbnailUrlModel.setImageFullPathModel(null);
            thumbnailPath = thumbnailUrlModel.toJsonObject();
            lappConfig.setThumbnailPath(thumbnailPath);
            String lappConfigUserId = lappConfig.getUserId();
            getLappDao().updateConfigInfoThumbnail(lappConfig, lappConfigUserId);
        }
    }

    /**
     * 
     * @param imageName 更新配置的图片名称，获取该图片对应的配置次数
     * @return 返回该图片对应的配置次数
     */
    public int getTimedPublishRefTime(String imageName) throws AbstractIntegratedException, SQLException {
        // The user comes from the context given at construction, not from a parameter. The count
        // covers only that user's dashboard robot configurations.
        String dashboardSource = String.valueOf(PublishSourceEnum.dashboard);
        String userId = this.userContext.getUserId();
        int publishConfigTimes = getLappDao().getTimedPublishRefTimeOfImage(userId, dashboardSource,
                PushTargetType.YZJ_ROBOT, imageName);
        return publishConfigTimes;
    }
}
