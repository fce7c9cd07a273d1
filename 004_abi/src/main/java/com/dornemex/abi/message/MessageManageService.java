/*
 * Serves a user's message-center requests: public methods take inputs from a string map and the
 * user or account id from the injected UserContext, call a MessageDomain, and return bytes from
 * ResponseUtil holding either the wrapped result or any caught exception, so none of them throws.
 * The user context, transaction manager and DB executor must be set before the first domain call,
 * because the domain is built once from the fields as they stand then. The paged list steps
 * backwards from a start time in one-month windows until at least ten messages are kept or the
 * earliest send date is reached.
 */
package com.dornemex.abi.message;

import com.dornemex.abi.behavior.impl.BehaviorService;
import com.dornemex.abi.common.constants.SystemProperties;
import com.dornemex.abi.common.context.IUserContextable;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBAccessable;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.message.domain.MessageDomain;
import com.dornemex.abi.message.model.AppTypeEnum;
import com.dornemex.abi.message.model.BizTypeEnum;
import com.dornemex.abi.message.model.MessageLevelTypeEnum;
import com.dornemex.abi.message.model.MessageReadFlagEnum;
import com.dornemex.abi.message.model.OperTypeEnum;
import com.dornemex.abi.message.model.ProductLineEnum;
import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;
import com.dornemex.abi.message.model.vo.BaseMessageDeailVO;
import com.dornemex.abi.message.model.vo.MessageListVO;
import com.dornemex.abi.message.model.vo.ProductLineSyncDataVO;
import com.dornemex.abi.response.ResponseSuccessWrap;
import com.dornemex.abi.response.ResponseUtil;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;
import com.dornemex.abi.util.SystemPropertyUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessageManageService extends BehaviorService implements IDBAccessable, IUserContextable {

    /**
     * Minimum number of messages the paged query tries to gather before it stops stepping back;
     * one month's window can push the total above it.
     */
    private static final int DEFAULT_QUERY_LENGTH = 10;
    /**
     * Cluster name reported by the sync-status call when the clusterName system property is empty.
     */
    private static final String PRIVATE_CLOUD = "privateCloud";
    /**
     * Read once when the class loads; getIsFinishSyncToday looks up the product line by this
     * value.
     */
    public static final String QING_BEHAVIOR_PRODUCT_NAME = System.getProperty("abi.behavior.product.name");

    private IDBExecutor dbExecutor;
    private ITransactionManagement tx;
    private UserContext userContext;
    /**
     * Stays null until getMessageDomain first needs it.
     */
    protected MessageDomain messageDomain;

    @Override
    public final void setUserContext(UserContext userContext) {
        this.userContext = userContext;
    }

    @Override
    public void setTx(ITransactionManagement tx) {
        this.tx = tx;
    }

    @Override
    public void setDBExecutor(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Built on first use from the user context, transaction manager and executor set at that
     * moment; setters called afterwards do not reach an already built domain.
     */
    private MessageDomain getMessageDomain() {
        if (messageDomain == null) {
            messageDomain = new MessageDomain(userContext, tx, dbExecutor);
        }
        return messageDomain;
    }

    /***
     * 查询后台消息列表,每次从本次查询日期向上索引一月，不足10条时继续向前查询，直到查完所有数据
     */
    public byte[] queryMessageListByPage(Map<String, String> params) {
        // startDate and endDate, when present, are epoch milliseconds; a non-numeric value makes
        // Long.parseLong throw, and the catch below turns that into an error response.
        String startDateStr = params.get("startDate");
        String endDateStr = params.get("endDate");
        String messageType = params.get("messageType");
        String searchContent = params.get("searchContent");
        String lastOrNextFlag = params.get("lastOrNextFlag");
        String appType = params.get("appType");
        String userId = userContext.getUserId();
        try {
            MessageListVO resultVo = new MessageListVO();
            //默认可选 最小时间
            Date minSendDate = getMessageDomain().queryMinSendDate(userId);
            // A null earliest send date means the user has no messages, so an empty result is
            // returned without any range query.
            if (minSendDate == null) {
                resultVo.setNoData(true);
                resultVo.setMessageDeailVoList(null);
                resultVo.setLastOrNextFlag(lastOrNextFlag);
                return ResponseUtil.output(new ResponseSuccessWrap(resultVo));
            }
            //切换时，变更最大时间和最小时间
            Calendar endCalendar = Calendar.getInstance();
            // Both calendars default to now; endCalendar's parsed value is overwritten at the
            // start of the first window step, so only startCalendar decides where the search
            // begins.
            Calendar startCalendar = Calendar.getInstance();
            if (StringUtils.isNotEmpty(startDateStr)) {
                startCalendar.setTimeInMillis(Long.parseLong(startDateStr));
            }
            if (StringUtils.isNotEmpty(endDateStr)) {
                endCalendar.setTimeInMillis(Long.parseLong(endDateStr));
            }
            // Shared accumulator: every window step appends the messages it keeps to this list.
            List<BaseMessageDeailVO> messageDetailVoList = new ArrayList<>();
            boolean isAllData = false;
            // Each pass moves both calendars one month further back, e.g. a start of T searches T
            // minus one month to T, then T minus two months to T minus one month; the loop ends
            // once ten or more messages are kept or a step reaches the earliest send date.
            while ((CollectionUtils.isEmpty(messageDetailVoList) || messageDetailVoList.size() < DEFAULT_QUERY_LENGTH) && !isAllData) {
                isAllData = getBaseMessageDeailVos(userId, minSendDate, endCalendar, startCalendar, messageDetailVoList,
                        appType, messageType, searchContent, resultVo);
            }
            resultVo.setMessageDeailVoList(messageDetailVoList);
            // The bounds of the last window searched are returned, so passing startDate back on a
            // later call continues from where this one stopped.
            resultVo.setStartDate(Long.toString(startCalendar.getTimeInMillis()));
            resultVo.setEndDate(Long.toString(endCalendar.getTimeInMillis()));
            resultVo.setLastOrNextFlag(lastOrNextFlag);
            return ResponseUtil.output(new ResponseSuccessWrap(resultVo));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /**
     * Runs one window step and mutates both calendars in place, which is how the caller's loop
     * advances: endDate takes the old start and nextStartDate moves one month earlier. Returns
     * true when the window was cut at the earliest send date, meaning nothing older remains.
     */
    private boolean getBaseMessageDeailVos(String userId, Date minSendDate, Calendar endDate, Calendar nextStartDate,
            List<BaseMessageDeailVO> messageDetailVoList, String appType, String messageType, String searchContent,
            MessageListVO resultVo) throws AbstractIntegratedException, SQLException {

        boolean isAllData = false;
        endDate.setTimeInMillis(nextStartDate.getTimeInMillis());
        nextStartDate.add(Calendar.MONTH, -1);
        // If one month back reaches or passes the earliest send date, with equality counting as
        // reaching it, the window is cut at that date and the result is marked as holding all
        // data.
        if (minSendDate.getTime() >= nextStartDate.getTimeInMillis()) {
            //nextStartDate 时间早于最早发送时间
            nextStartDate.setTimeInMillis(minSendDate.getTime());
            isAllData = true;
            resultVo.setQueryAllData(true);
        }

        List<BaseMessageDeailVO> list = getMessageDomain().queryMessageListByDateRange(userId, nextStartDate.getTime(),
                endDate.getTime(), appType, messageType);

        // Runs before the expiry and title checks and removes entries from the list the domain
        // returned, so that list must allow removal.
        filterMessagesWhenQingModeler(appType, list);

        // A message is kept if it has no effective date, is not yet past it, or is already read,
        // and, when a search text is given, its title contains that text ignoring case.
        Date currentDate = new Date();
        boolean isSearchContentIsEmpty = StringUtils.isEmpty(searchContent);
        for (BaseMessageDeailVO baseMessageDeailVO : list) {
            if (((baseMessageDeailVO.getEffectiveDate() == null
                    || baseMessageDeailVO.getEffectiveDate().getTime() >= currentDate.getTime())
                    || MessageReadFlagEnum.READ.getIsRead().equals(baseMessageDeailVO.getIsRead()))
                    && (isSearchContentIsEmpty
                            || baseMessageDeailVO.getMessageTitle().toLowerCase()
                                    .indexOf(searchContent.toLowerCase()) != -1)) {
                // 跳过已过期的未读消息和标题不匹配搜索内容的消息
                messageDetailVoList.add(baseMessageDeailVO);  
            }
        }
        return isAllData;
    }

    /***
     * qing_modeler查询消息时，过滤掉协同空间和应用授权的消息
     */
    private void filterMessagesWhenQingModeler(String appType, List<BaseMessageDeailVO> messages) {
        // Only applies to the qing_modeler app type; removal goes through the iterator so the list
        // can change while it is walked, dropping messages whose content equals the name of either
        // public-SQ authorization operation type or whose business type is a collaboration-space
        // type.
        if (AppTypeEnum.qing_modeler.getAppType().equals(appType)) {
            Iterator<BaseMessageDeailVO> iterator = messages.iterator();
            while (iterator.hasNext()) {
                BaseMessageDeailVO message = iterator.next();
                String content = message.getMessageContentStr();
                if (OperTypeEnum.AUTH_PUBLIC_SQ.name().equals(content)
                        || OperTypeEnum.DEL_AUTH_PUBLIC_SQ.name().equals(content)
                        || BizTypeEnum.isCollaborationSpaceBizType(message.getBizType())) {
                    iterator.remove();
                }
            }
        }
    }

    /***
     * 查询未读消息个数
     */
    public byte[] queryUnReadMessageCount(Map<String, String> params) {
        // params is not read; the count is scoped to the current user's id.
        String userId = userContext.getUserId();
        try {
            return ResponseUtil
                    .output(new ResponseSuccessWrap(getMessageDomain().queryUnReadMessageCount(userId)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /***
     * 查询重要未读消息
     */
    public byte[] queryImportantUnReadMessage(Map<String, String> params) {
        String userId = userContext.getUserId();
        try {
            // Only unread messages at the major level are fetched.
            return ResponseUtil.output(
                    new ResponseSuccessWrap(getMessageDomain().queryUnReadMessageDetailList(userId,
                            MessageLevelTypeEnum.MAJOR_LEVEL.getMessageLevel())));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /***
     * 删除消息
     */
    public byte[] deleteMessage(Map<String, String> params) {
        String messageReceiverRelId = params.get("messageReceiverRelId");
        String userId = userContext.getUserId();
        try {
            return ResponseUtil.output(new ResponseSuccessWrap(
                    getMessageDomain().deleteMessage(messageReceiverRelId, userId)));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /***
     * 标记消息为已读
     */
    public byte[] readMessage(Map<String, String> params) {
        // Shares the domain's readMessage call with messageToUnread, which passes UNREAD instead
        // of READ; both identify the message by its id and receiver relation id together with the
        // current user's id.
        String messageReceiverRelId = params.get("messageReceiverRelId");
        String messageId = params.get("messageId");
        String userId = userContext.getUserId();
        try {
            getMessageDomain().readMessage(messageId, messageReceiverRelId, userId, MessageReadFlagEnum.READ);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /***
     * 标记消息为未读
     */
    public byte[] messageToUnread(Map<String, String> params) {
        String messageReceiverRelId = params.get("messageReceiverRelId");
        String messageId = params.get("messageId");
        String userId = userContext.getUserId();
        try {
            getMessageDomain().readMessage(messageId, messageReceiverRelId, userId, MessageReadFlagEnum.UNREAD);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /***
     * 清除所有消息
     */
    public byte[] clearAllMessage(Map<String, String> params) {
        String userId = userContext.getUserId();
        try {
            // Scoped to the current user's id; true is returned once the domain call completes
            // without an exception.
            getMessageDomain().clearAllMessage(userId);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /***
     * 查询消息详情
     */
    public byte[] queryMessageDetailById(Map<String, String> params) {
        String messageId = params.get("messageId");
        String messageReceiverRelId = params.get("messageReceiverRelId");
        String userId = userContext.getUserId();
        try {
            // The detail is looked up by message id and receiver relation id together with the
            // current user's id.
            AbstractMessageDetailVO detailVo = getMessageDomain().queryMessageDetailById(messageId,
                    messageReceiverRelId, userId);
            return ResponseUtil.output(new ResponseSuccessWrap(detailVo));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /***
     * 同步消息云端数据
     */
    public byte[] syncMessageData(Map<String, String> params) {
        // Scoped by account id rather than user id; the messageModelList string is handed to the
        // domain as received.
        String accountId = userContext.getAccountId();
        String messageModelList = params.get("messageModelList");
        try {
            getMessageDomain().syncMessageData(accountId, messageModelList);
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /***
     * 判断今天是否已完成消息云端数据同步
     */
    public byte[] getIsFinishSyncToday(Map<String, String> params) {
        String accountId = userContext.getAccountId();
        // The current time is the sync date being checked; the response also carries the product
        // line, cluster name, cloud message server URL and account id.
        Date syncDate = new Date();
        try {
            ProductLineSyncDataVO productLineSyncDataVO = new ProductLineSyncDataVO();
            productLineSyncDataVO.setFinishSyncData(getMessageDomain().getIsFinishSyncToday(accountId, syncDate));
            // Resolved from the product name read at class load.
            ProductLineEnum productLineEnum = ProductLineEnum.getByProductName(QING_BEHAVIOR_PRODUCT_NAME);
            String clusterName = System.getProperty("clusterName");

            productLineSyncDataVO.setProductLine(productLineEnum.getPublishLine());
            productLineSyncDataVO.setClusterName(StringUtils.isEmpty(clusterName) ? PRIVATE_CLOUD : clusterName);

            String cloudMessageUrl = SystemPropertyUtil.getString(SystemProperties.MESSAGE_SERVER_URL);
            productLineSyncDataVO.setCloudMessageUrl(cloudMessageUrl);
            productLineSyncDataVO.setAccountId(accountId);

            return ResponseUtil.output(new ResponseSuccessWrap(productLineSyncDataVO));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

    /***
     * 按规则删除用户消息
     */
    public byte[] deleteMessageByRule(Map<String, String> params) {
        try {
            // Takes no user or account id from the context or params; which messages are removed
            // is decided inside the domain.
            getMessageDomain().deleteMessageByRule();
            return ResponseUtil.output(new ResponseSuccessWrap(Boolean.TRUE));
        } catch (Exception e) {
            return ResponseUtil.output(e);
        }
    }

}
