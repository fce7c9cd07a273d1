/*
 * Posts one JSON message to every webhook of a chat robot push configuration and folds the replies
 * into a single result. doPush loads the webhook list for the configuration id and builds the
 * message with the subclass's getPushModel. It encodes the message once, then sends it to the only
 * webhook or to each webhook in turn. Each reply is decoded into the class of the object returned
 * by getPushResult. Code 4300114 means some webhooks failed, 4300115 means all of them failed, and
 * 4300999 marks a thrown failure or an unreadable reply.
 */
package com.dornemex.abi.publish.target.lapp.push.chatrobot;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.i18n.Messages;
import com.dornemex.abi.publish.lapp.model.LappSchedulePushConfigModel;
import com.dornemex.abi.publish.target.lapp.exception.ExecuteSqlException;
import com.dornemex.abi.publish.target.lapp.exception.LappException;
import com.dornemex.abi.publish.target.lapp.model.AbstractPushMessageModel;
import com.dornemex.abi.publish.target.lapp.push.AbstractPushMessageResult;
import com.dornemex.abi.publish.target.lapp.push.AbstractPushMessageService;
import com.dornemex.abi.schedule.IScheduleEngine;
import com.dornemex.abi.util.HttpUtil;
import com.dornemex.abi.util.JsonUtil;
import com.dornemex.abi.util.LogUtil;

import java.sql.SQLException;
import java.util.List;

public abstract class AbstractChatRobotMessageService extends AbstractPushMessageService {

    public AbstractChatRobotMessageService(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor, IScheduleEngine scheduleEngine) {
        super(userContext, tx, dbExecutor, scheduleEngine);
    }

    /**
     * Any SQLException from the DAO is rethrown as ExecuteSqlException. The list is stored as one
     * joined string and split again by getWebhookList.
     */
    private ChatRobotPushConfigModel getPushConfigModel(LappSchedulePushConfigModel pushConfigModel) throws AbstractIntegratedException, ExecuteSqlException {
        try {
            ChatRobotPushConfigModel model = new ChatRobotPushConfigModel();
            model.setLappSchedulePushConfigModel(pushConfigModel);
            model.setWebhookList(getLappDao().getWebhookListByConfigId(pushConfigModel.getId()));
            return model;
        } catch (SQLException e) {
            throw new ExecuteSqlException("fail to load chatrobot config model", e);
        }
    }

    @Override
    public AbstractPushMessageResult doPush(String lappEntranceUrl, LappSchedulePushConfigModel pushConfigModel, String thumbnailFileName, String analysisId, String publishId)
        throws AbstractException {
        // This runs first, so a database failure ends the push before anything is sent.
        ChatRobotPushConfigModel model = getPushConfigModel(pushConfigModel);
        tryToAddSystemTimeForPushName(pushConfigModel);
        AbstractPushMessageResult pushMessageResult = null;
        AbstractPushMessageModel pushMessageModel = getPushModel(model, lappEntranceUrl, thumbnailFileName);
        String pushMessage = JsonUtil.encodeToString(pushMessageModel);
        // 推送
        List<String> webhookList = model.getWebhookList();
        // An empty list also goes to manyDoPush. There failCount 0 equals size 0, so the result is
        // 4300115 with an empty message.
        if (webhookList.size() == 1) {
            pushMessageResult = singleDoPush(webhookList.get(0), pushMessage);
        } else {
            pushMessageResult = manyDoPush(webhookList, pushMessage);

        }
        // A partial failure (4300114) counts as delivered and skips cleanup. On the single-webhook
        // path an exception from singleDoPush leaves this method before this check, so
        // deleteGarbage is not called.
        if (pushMessageResult.getErrorCode() != 0 && pushMessageResult.getErrorCode() != 4300114) {
            LogUtil.error("send message error: " + JsonUtil.encodeToString(pushMessageResult) + ", param: " + pushMessage);
            deleteGarbage(pushConfigModel, analysisId, publishId);
        }
        return pushMessageResult;
    }
    
    /**
     * One failing webhook does not stop the others. For example, with three webhooks where two
     * fail, failCount is 2 and the result is 4300114.
     */
    private AbstractPushMessageResult manyDoPush(List<String> webhookList, String pushMessage) {
        int failCount = 0;
        StringBuilder failMessage = new StringBuilder();
        for (int i = 0; i < webhookList.size(); i++) {
            String webhook = webhookList.get(i);
            try {
                AbstractPushMessageResult pushMessageResult = singleDoPush(webhook, pushMessage);
                if (pushMessageResult.getErrorCode() != 0) {
                    ++failCount;
                    // Each failure adds "【webhook】:code:message;" to the text that becomes the
                    // result's error message.
                    failMessage.append("【").append(webhook).append("】:").append(pushMessageResult.getErrorCode()).append(":").append(pushMessageResult.getErrorMessage()).append(";");
                }
            } catch (LappException le) {
                ++failCount;
                failMessage.append("【").append(webhook).append("】:").append(le.getErrorCode()).append(":").append(le.getMessage()).append(";");
            } catch (Exception e) {
                ++failCount;
                // Exceptions other than LappException have no error code of their own, so they are
                // recorded as 4300999.
                failMessage.append("【").append(webhook).append("】:").append(4300999).append(":").append(e.getMessage()).append(";");
            }
        }
        AbstractPushMessageResult pushMessageResult = null;
        if (failCount == webhookList.size()) {
            pushMessageResult = getPushResult();
            // every webhook failed
            pushMessageResult.setErrorCode(4300115);
            pushMessageResult.setErrorMessage(failMessage.toString());
        } else if (failCount > 0) {
            pushMessageResult = getPushResult();
            // some webhooks failed
            pushMessageResult.setErrorCode(4300114);
            pushMessageResult.setErrorMessage(failMessage.toString());
        } else {
            // When every webhook succeeds, the result is a fresh object from getPushResult, not
            // any of the decoded replies.
            pushMessageResult = getPushResult();
        }
        return pushMessageResult;
    }

    /**
     * A reply that cannot be decoded, or that decodes to null, becomes a LappException with code
     * 4300999 and a localized message.
     */
    private AbstractPushMessageResult singleDoPush(String webhook, String pushMessage) throws LappException {
        AbstractPushMessageResult pushMessageResult = null;
        String result = HttpUtil.post(webhook, null, pushMessage);
        // the query string of a robot webhook carries its access token
        LogUtil.info("webhook: " + webhook.split("\\?")[0] + ", pushMessage: " + pushMessage);
        try {
            pushMessageResult = (AbstractPushMessageResult) JsonUtil.decodeFromString(result, getPushResult().getClass());
        } catch (Exception e) {
            LogUtil.error("send message error: " + result + ", param: " + pushMessage);
            throw new LappException(Messages.getMLS("pushError", "推送失败，原因可能是名称或者描述中存在特殊字符", Messages.ProjectName.ABI_THEME), e, 4300999);
        }
        if (pushMessageResult == null) {
            LogUtil.error("send message null error: " + result + ", param: " + pushMessage);
            throw new LappException(Messages.getMLS("pushError", "推送失败，原因可能是名称或者描述中存在特殊字符", Messages.ProjectName.ABI_THEME), 4300999);
        }
        return pushMessageResult;
    }

}
