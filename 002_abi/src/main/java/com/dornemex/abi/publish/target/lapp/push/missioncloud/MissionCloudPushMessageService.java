/*
 * Sends an image-text message to a mission cloud push server in two HTTP steps. The first step
 * uploads content built from the stored config and gets a media id back. The second step posts a
 * push request that names that media id along with the config's user and group ids. The service
 * account (server URL, access token, app key, sid) comes from the ILappStrategy registered with
 * CustomStrategyRegistrar. A nonzero error code from either step is logged and followed by
 * deleteGarbage, and exceptions inside the HTTP section are wrapped in LappException. The other
 * overrides give the base class its message model, result type and entrance URL.
 */
package com.dornemex.abi.publish.target.lapp.push.missioncloud;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;
import com.dornemex.abi.publish.lapp.model.LappUserContext;
import com.dornemex.abi.publish.target.lapp.exception.ExecuteSqlException;
import com.dornemex.abi.publish.target.lapp.exception.LappException;
import com.dornemex.abi.publish.target.lapp.exception.OOSConfigNotFoundException;
import com.dornemex.abi.publish.target.lapp.model.AbstractPushMessageModel;
import com.dornemex.abi.publish.target.lapp.push.AbstractLappSchedulePushConfigModel;
import com.dornemex.abi.publish.target.lapp.push.AbstractPushMessageResult;
import com.dornemex.abi.publish.target.lapp.push.AbstractPushMessageService;
import com.dornemex.abi.publish.target.lapp.push.PushMessageResult;
import com.dornemex.abi.publish.target.lapp.strategy.ILappStrategy;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.HttpUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.URLUtil;

import java.sql.SQLException;

public class MissionCloudPushMessageService extends AbstractPushMessageService {
    
    /**
     * Holds the strategy from the latest lookup; getLappStrategyImpl overwrites it on every call
     * instead of reusing it.
     */
    private ILappStrategy lappStrategy;

    /**
     * Constructor function
     * 
     * @param userContext the user context instance
     * @param tx the transaction management instance
     * @param dbExecutor the db executor instance
     * @param scheduleEngine the schedule engine instance
     */
    public MissionCloudPushMessageService(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor,
        IScheduleEngine scheduleEngine) {
        super(userContext, tx, dbExecutor, scheduleEngine);
    }

    @Override
    public AbstractPushMessageModel getPushModel() {
        // A new instance is returned on each call, so separate pushes never share one model.
        return new MissionCloudUploadImgTextModel();
    }

    @Override
    public AbstractPushMessageResult getPushResult() {
        return new PushMessageResult();
    }
    
    @Override
    public String getWebpageUrl(AbstractLappSchedulePushConfigModel model, String lappEntranceUrl) {
        // Adds appType, set to the missioncloud enum name, to the entrance URL; the config model
        // argument is not read.
        String webpageUrl = URLUtil.appendParamToUrl(lappEntranceUrl, "appType",
            LappUserContext.AppType.missioncloud.toString());
        return webpageUrl;
    }

    @Override
    public AbstractPushMessageResult doPush(String lappEntranceUrl,
        LappSchedulePushConfigModel pushConfigModel, String thumbnailFileName,
        String analysisId, String publishId)  throws AbstractException {
        //1 Get mission cloud configuration information
        MissionCloudPushConfigModel model = getPushConfigModel(pushConfigModel);
        tryToAddSystemTimeForPushName(pushConfigModel);
        //2 Get the service account holding the access token
        MissonCloudServiceAccount serviceAccount = getLappStrategyImpl().getMissonCloudServiceAccount();
        // A missing account stops the push with OOSConfigNotFoundException before any HTTP call is
        // made.
        if (serviceAccount == null) {
            throw new OOSConfigNotFoundException();
        }
        String pushServerUrl = serviceAccount.getPushServerUrl();
        // The access token travels as a query parameter, which is why the log line below rebuilds
        // the URL without it.
        String uploadImageTextUrl =pushServerUrl +
        "/api/bus/uploadImgText?accessToken=" + serviceAccount.getAccessToken();
        
        AbstractPushMessageResult pushMessageResult = null;
        //3 upload image text
        AbstractPushMessageModel pushMessageModel = getPushModel(model, lappEntranceUrl, thumbnailFileName);
        // Declared outside the try so the catch log shows whatever the server last returned; it is
        // still null if the first post itself threw.
        String result = null;
        try {
            String pushMessage = JsonUtil.encodeToString(pushMessageModel);
            result = HttpUtil.post(uploadImageTextUrl, null, pushMessage);
            // The access token is kept out of the log
            LogUtil.info("uploadImageTextUrl: " + pushServerUrl + "/api/bus/uploadImgText"
                + ", pushMessageModel: " + pushMessage);
            pushMessageResult = (MissionCloudUploadImgTextResult)JsonUtil.decodeFromString(result,
                MissionCloudUploadImgTextResult.class);
            pushMessageResult = (AbstractPushMessageResult)JsonUtil.decodeFromString(result,
                MissionCloudUploadImgTextResult.class);
            //4 push image text
            if (pushMessageResult.getErrorCode() == 0) {
                // The cast holds because the object was just decoded as
                // MissionCloudUploadImgTextResult.
                String mediaId = ((MissionCloudUploadImgTextResult)pushMessageResult).getMediaId();
                String pushImageTextUrl =pushServerUrl +
                        "/api/bus/imgTextPushMsg?accessToken=" + serviceAccount.getAccessToken();
                MissionCloudImgTextPushModel imgTextPushModel = new MissionCloudImgTextPushModel();
                imgTextPushModel.setAppKey(serviceAccount.getAppKey());
                imgTextPushModel.setSid(serviceAccount.getSid());
                // The recipients come from the stored config, while app key and sid come from the
                // service account.
                imgTextPushModel.setUserIds(model.getUserIds());
                imgTextPushModel.setGroupIds(model.getGroupIds());
                imgTextPushModel.setMediaId(mediaId);
                pushMessage = JsonUtil.encodeToString(imgTextPushModel);
                result = HttpUtil.post(pushImageTextUrl, null, pushMessage);
                // The push response replaces the upload result, so the caller sees the outcome of
                // the second step. It is decoded as plain PushMessageResult because no media id is
                // needed.
                pushMessageResult = JsonUtil.decodeFromString(result, PushMessageResult.class);
                if (pushMessageResult.getErrorCode() != 0) {
                    LogUtil.error("mission cloud push image text error: " + result + ", param: " + pushMessageModel);
                    deleteGarbage(pushConfigModel, analysisId, publishId);
                }
            } else {
                LogUtil.error("mission cloud upload image text error: " + result + ", param: " + pushMessageModel);
                deleteGarbage(pushConfigModel, analysisId, publishId);
            }
        } catch (Exception e) {
            LogUtil.error("send message error: " + result + ", param: " + pushMessageModel);
            // Every exception in the try, including one thrown by deleteGarbage or by decoding a
            // null response, arrives here wrapped in LappException. A RuntimeException from the
            // strategy lookup above happens outside the try and is not wrapped.
            throw new LappException(e);
        }
        // This holds the decoded push response, or the upload response when the upload was
        // refused. It is null only if an exception was thrown before decoding, and in that case
        // this line is not reached.
        return pushMessageResult;
    }
    
    /**
     * Load the mission cloud push config model
     * 
     * @param pushConfigModel the push config model
     * @return model
     * @throws AbstractIntegratedException the AbstractIntegratedException
     * @throws ExecuteSqlException the ExecuteSqlException
     */
    private MissionCloudPushConfigModel getPushConfigModel(LappSchedulePushConfigModel pushConfigModel)
        throws AbstractIntegratedException, ExecuteSqlException {

        // Load config information
        try {
            MissionCloudPushConfigModel model = getLappDao()
                .getMissionCloudPushConfigModel(pushConfigModel);
            return model;
        } catch (SQLException e) {
            // Turns the DAO's SQLException into the checked ExecuteSqlException declared by this
            // method.
            throw new ExecuteSqlException("fail to load chatrobot config model", e);
        }
    
    }
    
    private ILappStrategy getLappStrategyImpl() {
        // The registry is queried on every call; when no implementation is registered, the
        // unchecked RuntimeException below propagates out of doPush unwrapped.
        lappStrategy = CustomStrategyRegistrar.getStrategy(ILappStrategy.class);
        if (lappStrategy == null) {
            throw new RuntimeException("cannot found the implement of ILappStrategy.");
        }
        return lappStrategy;
    }

}
