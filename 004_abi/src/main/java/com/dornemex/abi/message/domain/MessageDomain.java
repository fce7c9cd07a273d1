/*
 * Stores messages and their per-receiver relations, tracks read state, syncs encrypted message
 * lists from outside, and prunes old or excess data. Public methods go through two lazily built
 * DAOs: the message DAO for message rows and the relation DAO for receiver relations. Writes run
 * between tx.beginRequired and tx.end, with markRollback on checked failures. A global session
 * store holds epoch-millisecond timestamps per account or user. These timestamps limit how often
 * deleteMessageByRule and the sync path run: the sync start time blocks repeats for five minutes,
 * and finishSync blocks them until the next midnight.
 */
package com.dornemex.abi.message.domain;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.lock.ILock;
import com.dornemex.abi.common.lock.LockFactory;
import com.dornemex.abi.common.lock.LockRequireException;
import com.dornemex.abi.common.secret.SecretUtil;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.message.dao.MessageDao;
import com.dornemex.abi.message.dao.MessageReceiverRelDaoImpl;
import com.dornemex.abi.message.exception.MessageDecryptErrorException;
import com.dornemex.abi.message.exception.MessageDeleteNoAuthException;
import com.dornemex.abi.message.exception.MessageException;
import com.dornemex.abi.message.exception.MessageParamErrorException;
import com.dornemex.abi.message.model.AppTypeEnum;
import com.dornemex.abi.message.model.BizTypeEnum;
import com.dornemex.abi.message.model.MessageLevelTypeEnum;
import com.dornemex.abi.message.model.MessageReadFlagEnum;
import com.dornemex.abi.message.model.MessageTypeEnum;
import com.dornemex.abi.message.model.po.MessagePO;
import com.dornemex.abi.message.model.po.MessageReceiverRelPO;
import com.dornemex.abi.message.model.vo.AbstractMessageDetailVO;
import com.dornemex.abi.message.model.vo.BaseMessageDeailVO;
import com.dornemex.abi.message.model.vo.MessageModelVO;
import com.dornemex.abi.message.model.vo.SaveMessageVo;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 消息模块领域层实现类
 *
 */
public class MessageDomain {
    /**
     * Supplies the sender id for new messages, the user whose relations deleteMessageByRule trims,
     * and the account id for the sync lock.
     */
    private UserContext userContext;
    /**
     * Shared by both DAOs and used directly to generate string ids for new message and relation
     * rows.
     */
    private IDBExecutor dbExecutor;
    /**
     * Protected so subclasses can run their own transactional work through the same manager.
     */
    protected ITransactionManagement tx;
    
    private static final String DELETE_FLAG = "1";
    /**
     * Each of these prefixes gets an account id or a user id appended, giving one session entry
     * per account or user.
     */
    private static final String CACHE_SYNC_KEY = "message.sync.";
    private static final String CACHE_DELETE_BY_UER_KEY = "message.delete.by.user.";
    private static final String START_SYNC_TIME_KEY = "message.start.sync.time.";
    private static final String MESSAGE_FINISH_SYNC_LOCK_KEY = "message.finish.";
    /**
     * 1000 * 60 * 5 = 300000 ms. getIsFinishSyncToday uses it as a cool-down after a sync has
     * started.
     */
    public static final long EXPIRES_TIME = 1000 * 60 * 5;
    
    /**
     * Shared across instances and used here only to parse the decrypted JSON list.
     */
    private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    
    //客户端缓存消息的最大条数
    private static final  int SAVE_TOTAL_COUNT = 300;
    //最大删除消息条数
    private static final  int MAX_DELETE_COUNT = 5000;
    
    
    /**
     * Only stores the collaborators. The DAOs are built later, on first use, from the executor
     * given here.
     */
    public MessageDomain(UserContext userContext, ITransactionManagement tx, IDBExecutor dbExecutor) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
        this.tx = tx;
    }
    
    private  MessageDao messageDao;
    private  MessageReceiverRelDaoImpl messageReceiverRelDao;
    
    /**
     * Creates the DAO on the first call and returns that same instance on every later call for
     * this domain object.
     */
    private MessageDao getMessageDao() {
        if(messageDao == null) {
            messageDao =  new MessageDao(dbExecutor);
        }
        return messageDao;
    }
    
    /**
     * Same lazy creation as getMessageDao. It is protected so subclasses reuse the single relation
     * DAO bound to this executor.
     */
    protected MessageReceiverRelDaoImpl getMessageReceiverRelDao() {
        if(messageReceiverRelDao == null) {
            messageReceiverRelDao = new MessageReceiverRelDaoImpl(dbExecutor);
        }
        return messageReceiverRelDao;
    }
    
    /**
     *@param saveMessageVo
     *@return
     * @throws SQLException
     * @throws AbstractIntegratedException
     * 不启动事务
     */
    public String saveMessageNoTx(SaveMessageVo saveMessageVo) 
            throws AbstractIntegratedException, SQLException, MessageParamErrorException {
        // Runs inside whatever transaction the caller already holds, so the caller decides commit
        // or rollback.
        String messageId = addMessage(saveMessageVo);
        return messageId;
    }
    
    /**
     *@param saveMessageVo
     *@return
     * @throws SQLException
     * @throws AbstractIntegratedException
     * 启动事务
     */
    public String saveMessageWithTx(SaveMessageVo saveMessageVo) 
            throws AbstractIntegratedException, SQLException, MessageParamErrorException {
        // Only AbstractIntegratedException and SQLException mark the transaction for rollback.
        // tx.end in finally runs on both success and failure.
        try {
            tx.beginRequired();
            
            String messageId = addMessage(saveMessageVo);
            
            return messageId;
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }
    
    /**
     * 保存消息及其接收关系
     * @param saveMessageVo
     * @return
     * @throws MessageParamErrorException 
     * @throws SQLException 
     * @throws AbstractIntegratedException 
     */
    private String addMessage(SaveMessageVo saveMessageVo) 
            throws MessageParamErrorException, AbstractIntegratedException, SQLException {

        String messageId = null;
        // The sender is always the context user, not a field of the request object.
        String userId = this.userContext.getUserId();

        // One timestamp is used for both the send date and every relation's read date, so all rows
        // of this message carry the same time.
        Calendar currentDate = Calendar.getInstance();

        MessagePO messagePO = new MessagePO();
        messagePO.setSenderId(userId);
        messagePO.setMessageType(saveMessageVo.getMessageType().getMessageType());
        messagePO.setMessageLevel(saveMessageVo.getMessageLevel().getMessageLevel());
        messagePO.setMessageContent(saveMessageVo.getMessageContent());
        messagePO.setMessageTitle(saveMessageVo.getMessageTitle());
        messagePO.setBizType(saveMessageVo.getBizType().getBizType());
        messagePO.setBizId(saveMessageVo.getBizId());
        messagePO.setSendDate(currentDate.getTime());

        AppTypeEnum appType = saveMessageVo.getAppType();
        if (appType != null) {
            messagePO.setAppType(appType.getAppType());
        }

        List<String> receiverIdList = saveMessageVo.getReceiverIdList();

        if (CollectionUtils.isEmpty(receiverIdList)) {
            // The check comes before any insert, so a request with no receivers leaves no orphan
            // message row behind.
            throw new MessageParamErrorException("this param is null with receiverIdList");
        }

        // The DAO returns the new message id, and every relation built below is keyed to that id.
        messageId = getMessageDao().saveMessage(messagePO);

        // Builds one UNREAD relation per receiver id. Duplicate ids in the list produce duplicate
        // relations.
        List<MessageReceiverRelPO> messageReceiverRelPOList = new ArrayList<MessageReceiverRelPO>(receiverIdList.size());

        for (String receiverId : receiverIdList) {
            MessageReceiverRelPO messageReceiverRelPO = new MessageReceiverRelPO();

            messageReceiverRelPO.setMessageId(messageId);
            messageReceiverRelPO.setReceiverId(receiverId);
            messageReceiverRelPO.setIsRead(MessageReadFlagEnum.UNREAD.getIsRead());
            messageReceiverRelPO.setReadDate(currentDate.getTime());
            messageReceiverRelPOList.add(messageReceiverRelPO);
        }

        // All relations go in one batch call after the message row exists.
        getMessageReceiverRelDao().insertList(messageReceiverRelPOList);
        
        //定时任务及授权类消息插入后，按规则清理用户超出300条的此类消息
        if (BizTypeEnum.QUARTZ_NEWS.getBizType().equals(messagePO.getBizType())
            || BizTypeEnum.QUARTZ_SUCCESS.getBizType().equals(messagePO.getBizType())
            || BizTypeEnum.THEME_SUCCESS.getBizType().equals(messagePO.getBizType())
            || BizTypeEnum.QUARTZ_WARNINGRULE_UNMATCHED.getBizType().equals(messagePO.getBizType())
            || BizTypeEnum.QUARTZ_PUSH_PART_FAIL.getBizType().equals(messagePO.getBizType())
            || BizTypeEnum.AUTHORIZED_NEWS.getBizType().equals(messagePO.getBizType())) {
            // Runs only for the six scheduled-job and authorization business types. It deletes
            // relations beyond the first 300 for the current user, at most once per day.
            deleteMessageByRule();
        }

        return messageId;
    }
    
    /**
     * @param userId
     * @param messageIdList
     */
    public void updateToHasReadByReceiverIdAndBizType(String userId, 
            List<String> messageIdList) throws AbstractIntegratedException, SQLException, MessageException {
        try {
            tx.beginRequired();
            // Unlike most methods here, a SQLException is wrapped in MessageException instead of
            // being rethrown as is.
            getMessageDao().updateToHasReadByReceiverIdAndBizType(userId, messageIdList);
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw new MessageException(e);
        } finally {
            tx.end();
        }
    }
    
    /**
     * 删除消息
     * @param messageReceiverRelId
     * @param userId
     * @return
     */
    public MessageReceiverRelPO deleteMessage(String messageReceiverRelId,
            String userId) throws AbstractIntegratedException, SQLException, MessageDeleteNoAuthException {
        // Looking up the relation by both id and user is the ownership check. A relation that
        // belongs to someone else returns null and is refused before any transaction starts.
        MessageReceiverRelPO messageReceiverRelPO = getMessageReceiverRelDao().getById(messageReceiverRelId, userId);
        
        if(messageReceiverRelPO == null) {
            throw new MessageDeleteNoAuthException("no auth delete this message");
        }
        
        try {
            // Deletes the relation first, then reads the remaining relations of the same message,
            // so the emptiness check already reflects this deletion.
            tx.beginRequired();
            
            //删除关系连接
            getMessageReceiverRelDao().deleteMessageReceiverRel(messageReceiverRelId);
            
            //查询该消息是否还有其他接收关系
            List<MessageReceiverRelPO> messageReceiverRelPOList = getMessageReceiverRelDao().getByMessageId(messageReceiverRelPO.getMessageId());
            
            //已无接收关系时删除消息本身
            if(CollectionUtils.isEmpty(messageReceiverRelPOList)) {
                // The message row itself is removed only when no relations remain and it is a
                // business message. System and publish messages stay because other users get
                // relations for them only when they read or list them.
                MessagePO messagePO = getMessageDao().getByMessageId(messageReceiverRelPO.getMessageId());
                
                //只有在业务消息时删除
                if(messagePO != null && MessageTypeEnum.BIZ_NEWS.getMessageType().equals(messagePO.getMessageType())) {
                    getMessageDao().deleteById(messageReceiverRelPO.getMessageId());
                }
            }
            
            // Returns the relation as it was before deletion, so the caller still has its message
            // id and receiver.
            return messageReceiverRelPO;
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }

    /**
     * 阅读消息
     * @param messageId
     * @param messageReceiverRelId
     * @param userId
     * @param readFlagEnum
     */
    public void readMessage(String messageId, String messageReceiverRelId,
            String userId, MessageReadFlagEnum readFlagEnum) throws AbstractIntegratedException, SQLException {
        
        // The message type is read before the transaction and decides how the read flag is stored.
        MessagePO messagePO = getMessageDao().getByMessageId(messageId);
        
        try {
            tx.beginRequired();
            
            //业务消息直接按接收关系ID更新阅读状态
            if(MessageTypeEnum.BIZ_NEWS.getMessageType().equals(messagePO.getMessageType())) {
                // Business messages always have a relation per receiver from creation, so the
                // given relation id is updated directly.
                getMessageReceiverRelDao().readMessage(messageReceiverRelId, readFlagEnum);
            }else {//使用userId
                // Other message types are shared and may have no relation for this user yet, so
                // the relation is looked up by message and user.
                MessageReceiverRelPO messageReceiverRelPO 
                    = getMessageReceiverRelDao().getByMessageIdAndReceiverId(messageId, userId);
                
                //无接收关系时新增一条带阅读状态的记录
                if(messageReceiverRelPO == null) {
                    // The first read of a shared message creates the user's relation directly with
                    // the requested flag, instead of updating a row that does not exist.
                    List<MessageReceiverRelPO> insertList = new ArrayList<MessageReceiverRelPO>();
                    MessageReceiverRelPO insertMessageReceiverRelPO = new MessageReceiverRelPO();
                    
                    insertMessageReceiverRelPO.setIsRead(readFlagEnum.getIsRead());
                    insertMessageReceiverRelPO.setMessageId(messageId);
                    insertMessageReceiverRelPO.setReceiverId(userId);
                    insertMessageReceiverRelPO.setReadDate(new Date());
                    
                    insertList.add(insertMessageReceiverRelPO);
                    
                    getMessageReceiverRelDao().insertList(insertList);
                }else {
                    getMessageReceiverRelDao().readMessage(messageReceiverRelPO.getMessageReceiverRelId(), readFlagEnum);
                }
            }
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }
    
    /**
     * 清除全部消息
     * 实现为将所有未读系统消息标为已读
     * @param userId
     */
    public void clearAllMessage(String userId) throws AbstractIntegratedException, SQLException {
        //查询用户未读系统消息
        List<MessagePO> unreadSystemMessageList = getMessageDao().queryUnReadSystemMessageList(userId);
        // The READ relations are built before the transaction, so only the database writes run
        // inside it.
        List<MessageReceiverRelPO> insertList = new ArrayList<MessageReceiverRelPO>();
        
        if(CollectionUtils.isNotEmpty(unreadSystemMessageList)) {
            // Every inserted relation gets the same read date: the moment the list is built.
            Calendar currentDate = Calendar.getInstance();
            for(MessagePO messagePO : unreadSystemMessageList) {
                MessageReceiverRelPO messageReceiverRelPO = new MessageReceiverRelPO();
                
                messageReceiverRelPO.setMessageId(messagePO.getMessageId());
                messageReceiverRelPO.setReceiverId(userId);
                messageReceiverRelPO.setReadDate(currentDate.getTime());
                messageReceiverRelPO.setIsRead(MessageReadFlagEnum.READ.getIsRead());
                
                insertList.add(messageReceiverRelPO);
            }
        }
        
        try {
            tx.beginRequired();
            
            // Runs even when there are no unread system messages. The insert below is skipped in
            // that case.
            getMessageReceiverRelDao().clearUnReadMessage(userId);
            
            if(CollectionUtils.isNotEmpty(insertList)) {
                getMessageReceiverRelDao().insertList(insertList);
            }
        } catch (AbstractIntegratedException e) {
            tx.markRollback();
            throw e;
        } catch (SQLException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.end();
        }
    }
    
    /**
     * 根据ID获取消息详情
     * @param messageId
     * @param messageReceiverRelId
     * @param userId
     * @return
     */
    public AbstractMessageDetailVO queryMessageDetailById(String messageId, 
            String messageReceiverRelId, String userId) throws AbstractIntegratedException, SQLException {
        // The message is loaded before readMessage, so the business type used below comes from the
        // row as it was before marking it read.
        MessagePO messagePO = getMessageDao().getByMessageId(messageId);
        
        // Opening the detail marks the message READ for this user. For a shared message seen for
        // the first time, this also creates the user's relation.
        readMessage(messageId, messageReceiverRelId, userId, MessageReadFlagEnum.READ);
        
        // The factory picks a type-specific domain by business type and shares this object's
        // context, executor and transaction manager with it.
        IMessageDomain messageDomain = MessageDomainFactory.createMessageDomain(this.userContext, dbExecutor, tx, messagePO.getBizType());
        return messageDomain.queryMessageDetailById(messagePO, userId);
    }
    
    /**
     * @param userId
     * @return
     * @throws SQLException 
     * @throws AbstractIntegratedException 
     */
    public Date queryMinSendDate(String userId) throws AbstractIntegratedException, SQLException {
        return getMessageDao().queryMinSendDate(userId);
    }
    
    /**
     * 查询未阅览消息列表，过滤已失效的消息
     * @param userId
     * @param messageLevel
     * @return
     */
    public List<BaseMessageDeailVO> queryUnReadMessageDetailList(String userId, String messageLevel) throws AbstractIntegratedException, SQLException {
        //1、查询未阅览消息
        List<BaseMessageDeailVO> unReadMessageList = getMessageDao().queryUnReadMessageDetailList(userId, messageLevel);
        
        // Captured once, so all relations added in this call share one read date.
        Calendar currentDate = Calendar.getInstance();
        
        List<BaseMessageDeailVO> resultList = new ArrayList<BaseMessageDeailVO>();
        
        if(CollectionUtils.isNotEmpty(unReadMessageList)) {
            List<MessageReceiverRelPO> insertMessageReceiverRelList = new ArrayList<MessageReceiverRelPO>();
            
            for(BaseMessageDeailVO messageDeailVo : unReadMessageList) {
                //过滤非生效数据
                Date effectiveDate = messageDeailVo.getEffectiveDate();
                
                // Messages whose effective date is already in the past are dropped from the
                // result. For example, an effective date one second ago is skipped, and a null
                // effective date is never skipped.
                if(effectiveDate!=null && effectiveDate.getTime() < System.currentTimeMillis()) {
                    continue;
                }
                
                //非业务消息需为当前用户补充接收关系
                if(!MessageTypeEnum.BIZ_NEWS.getMessageType().equals(messageDeailVo.getMessageType())) {
                    //2、补充消息关系结构
                    MessageReceiverRelPO insertMessageReceiverRelPO = new MessageReceiverRelPO();
                    // Non-business messages are listed through message rows, not through per-user
                    // relations. A new relation id is generated here and set on the returned item,
                    // so the client can later read or delete it by that id.
                    String messageReceiverId = dbExecutor.genStringId("T_ABI_MESSAGE_RECEIVER_REL");
                    
                    insertMessageReceiverRelPO.setMessageReceiverRelId(messageReceiverId);
                    insertMessageReceiverRelPO.setIsRead(MessageReadFlagEnum.UNREAD.getIsRead());
                    insertMessageReceiverRelPO.setMessageId(messageDeailVo.getMessageId());
                    insertMessageReceiverRelPO.setReceiverId(userId);
                    insertMessageReceiverRelPO.setReadDate(currentDate.getTime());
                    
                    insertMessageReceiverRelList.add(insertMessageReceiverRelPO);
                    
                    messageDeailVo.setMessageReceiverRelId(messageReceiverId);
                }
                
                resultList.add(messageDeailVo);
            }
            
            try {
                tx.beginRequired();
                // Called even when the list is empty, for example when every unread message is a
                // business message or has expired.
                getMessageReceiverRelDao().insertList(insertMessageReceiverRelList);
            } catch (AbstractIntegratedException e) {
                tx.markRollback();
                throw e;
            } catch (SQLException e) {
                tx.markRollback();
                throw e;
            } finally {
                tx.end();
            }
            
        }
        
        return resultList;
    }
    
    /**
     * 根据时间段内查询消息列表
     * @param userId
     * @param startDate
     * @param endDate
     * @param appType
     * @param messageType
     * @return
     */
    public List<BaseMessageDeailVO> queryMessageListByDateRange(String userId, 
            Date startDate, Date endDate, String appType, String messageType) throws AbstractIntegratedException, SQLException {
        return getMessageDao().queryListByDateRangeAndMsgType(userId, startDate, endDate, appType, messageType);
    }
    
    /**
     * 查询未阅览消息总数
     * @param userId
     * @return
     */
    public int queryUnReadMessageCount(String userId) throws AbstractIntegratedException, SQLException {
        //1、查询一般消息未阅览总数
        int bizMessageUnReadCount = getMessageDao().queryUnReadBizMessageCount(userId);
        
        //2、查询系统消息未阅览总数
        int sysMessageUnReadCount = getMessageDao().queryUnReadSysMessageCount(userId);
        
        // The total is business unread plus system unread. For example, 3 and 2 give 5.
        return bizMessageUnReadCount + sysMessageUnReadCount;
    }
    
    /**
     * 解密并同步消息数据
     * 
     * @param accountId
     * @param messageModelListStr
     * @throws MessageDecryptErrorException 
     * @throws AbstractIntegratedException 
     * @throws SQLException 
     */
    public void syncMessageData(String accountId, String messageModelListStr) throws MessageDecryptErrorException, AbstractIntegratedException, SQLException {
        //处理空串异常数据
        if(StringUtils.isEmpty(messageModelListStr)) {
            // An empty payload is treated as a completed sync for today, so the cache marks the
            // account done until the next midnight without touching the database.
            finishSync(CACHE_SYNC_KEY + accountId);
            return;
        }
        
        // The start time is recorded before decryption. A payload that fails to decrypt or parse
        // still starts the five-minute cool-down in getIsFinishSyncToday.
        try {
            //设置同步开始时间
            setStartSyncTime(accountId);

            //消息解密
            String messageModelDecryptStr = SecretUtil.getDectryptString(messageModelListStr);
            
            // Parsed into a generic list type through a TypeToken. Decryption and parse failures
            // fall into the Throwable branch below and become MessageDecryptErrorException.
            List<MessageModelVO> messageModelList = gson.fromJson(messageModelDecryptStr, new TypeToken<List<MessageModelVO>>(){}.getType());

            //信息同步
            if(CollectionUtils.isNotEmpty(messageModelList)) {
                // Calls the private overload that splits the list into updates and inserts and
                // writes both in one transaction.
                syncMessageData(messageModelList) ;
            }

            //记录结束同步数据
            finishSync(CACHE_SYNC_KEY + accountId);
        } catch (AbstractIntegratedException e) {
            throw e;
        } catch (SQLException e) {
            throw e;
        } catch (Throwable e) {
            LogUtil.error(e.getMessage(), e);
            throw new MessageDecryptErrorException("dectrypt error");
        }
    }
    
    /**
     * 记录同步开始时间
     *@param accountId
     */
    private void setStartSyncTime(String accountId) {
        // Stored as a decimal string of epoch milliseconds. getIsFinishSyncToday parses it back
        // with Long.parseLong.
        SessionUtil.getGlobalSessionImpl().set(START_SYNC_TIME_KEY + accountId, Long.toString(System.currentTimeMillis()));
    }

    /**
     * @param messageList
     * @throws AbstractIntegratedException 
     * @throws SQLException 
     */
    private void syncMessageData(List<MessageModelVO> messageList) 
            throws AbstractIntegratedException, SQLException {
        //待更新
        List<MessagePO> updateMessageList = new ArrayList<MessagePO>();
        //待插入
        List<MessagePO> insertMessageList = new ArrayList<MessagePO>();
        //收集待更新、待插入数据
        collectionMessageList(messageList, updateMessageList, insertMessageList);
        
        // The existing-row lookup in collectionMessageList runs before the transaction. Only the
        // batch update and the insert run inside it, in that order.
        try {
            this.tx.beginRequired();
            
            getMessageDao().updateBatch(updateMessageList);
            getMessageDao().insertList(insertMessageList);
        } catch (AbstractIntegratedException e) {
            this.tx.markRollback();
            throw e;
        } catch (SQLException e) {
            this.tx.markRollback();
            throw e;
        } finally {
            this.tx.end();
        }
    }

    /**
     * 按bizId区分已存在（待更新）与新（待插入）的消息
     * @param messageList
     * @param updateMessageList
     * @param insertMessageList
     * @throws SQLException 
     * @throws AbstractIntegratedException 
     */
    private void collectionMessageList(List<MessageModelVO> messageList,
            List<MessagePO> updateMessageList, List<MessagePO> insertMessageList) 
                    throws AbstractIntegratedException, SQLException {
        // Incoming message ids are matched against stored bizId values, not against stored message
        // ids.
        List<String> sourceIdList = new ArrayList<String>(10);
        
        for(MessageModelVO messageModel : messageList) {
            sourceIdList.add(messageModel.getMessageId());
        }
        
        // A single query covers all incoming ids instead of one query per message.
        List<MessagePO> existMessageList = getMessageDao().queryByBizIds(sourceIdList);
        
        // Keyed by bizId. If several stored rows share a bizId, the last one returned wins.
        Map<String, MessagePO> existMessageMap = new HashMap<String, MessagePO>(10);
        
        for(MessagePO messagePO : existMessageList) {
            existMessageMap.put(messagePO.getBizId(), messagePO);
        }
        
        // Counts inserts only, so the n-th new message gets an n-millisecond offset in
        // createMessagePO.
        int time = 0;
        for(MessageModelVO messageModel : messageList) {
            // Incoming messages with no stored match become inserts. If the same id appears twice
            // in the input with no stored match, both copies are inserted.
            MessagePO existMessagePo = existMessageMap.get(messageModel.getMessageId());
            
            if(existMessagePo == null) {
                // For example, three new messages get offsets 0, 1 and 2 ms added to the time each
                // one is built.
                MessagePO insertMessagePO = createMessagePO(messageModel, null, time);
                insertMessageList.add(insertMessagePO);
                time++;
            }else {
                MessagePO updateMessagePO = createMessagePO(messageModel, existMessagePo, time);
                updateMessageList.add(updateMessagePO);
            }
        }
        
        // Clearing is local cleanup only. The map never leaves this method.
        existMessageMap.clear();
    }
    
    /**
     * 将同步的消息模型转换为消息PO，新消息的发送时间按序号递增毫秒
     * @param messageModel
     * @param existMessagePo
     * @param time
     * @return
     */
    private MessagePO createMessagePO(MessageModelVO messageModel, MessagePO existMessagePo, int time) {
        // Builds a fresh object in both cases. For an existing message, only the id and send date
        // are carried over, and every other field comes from the incoming model.
        MessagePO messagePO = new MessagePO();
        
        if(existMessagePo == null) {
            // A new message gets a generated id and a send date of now plus the insert offset in
            // milliseconds.
            messagePO.setMessageId(this.dbExecutor.genStringId("T_ABI_MESSAGE"));

            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MILLISECOND, time);
            messagePO.setSendDate(calendar.getTime());
        }else {
            messagePO.setMessageId(existMessagePo.getMessageId());
            messagePO.setSendDate(existMessagePo.getSendDate());
        }
        
        messagePO.setMessageTitle(messageModel.getMessageTitle());
        
        // Only NORMAL_LEVEL maps to publish news. Every other level, including null, maps to
        // system news.
        if(MessageLevelTypeEnum.NORMAL_LEVEL.getMessageLevel().equals(messageModel.getMessageLevel())) {
            messagePO.setMessageType(MessageTypeEnum.PUBLISH_NEWS.getMessageType());
        }else {
            messagePO.setMessageType(MessageTypeEnum.SYSTEM_NEWS.getMessageType());
        }
        
        messagePO.setMessageContent(messageModel.getMessageContent());
        messagePO.setMessageLevel(messageModel.getMessageLevel());
        // The external message id is kept as bizId, which is what collectionMessageList matches on
        // in the next sync.
        messagePO.setBizId(messageModel.getMessageId());
        messagePO.setBizType(messageModel.getBizType());
        // Synced messages take the current context user as sender.
        messagePO.setSenderId(this.userContext.getUserId());
        
        Long effectiveDate = messageModel.getEffectiveDate();
        // The incoming effective date is epoch milliseconds. Null stays null, and
        // queryUnReadMessageDetailList never filters out a null date.
        messagePO.setEffectiveDate(effectiveDate == null ? null : new Date(effectiveDate));
        
        return messagePO;
    }

    /**
     * 在缓存中记录明天零点的时间，作为当天已完成的标记
     */
    private void finishSync(String key) {
        // Clears hour, minute and second, then adds one day. For example, a call at 15:20 stores
        // 00:00 of the following day.
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        //这里计算明天零点的时间
        currentDate.add(Calendar.DAY_OF_YEAR, 1);
        // The stored value is a deadline. Until it passes, deleteMessageByRule skips its work, and
        // getIsFinishSyncToday compares the given date against it.
        SessionUtil.getGlobalSessionImpl().set(key, Long.toString(currentDate.getTimeInMillis()));
    }
    
    /**
     * 判断目标当前时间是否已经同步
     * @param accountId
     * @param date
     * @return
     * @throws ParseException 
     * @throws InterruptedException 
     * @throws LockRequireException 
     */
    public boolean getIsFinishSyncToday(String accountId, Date date) throws ParseException, LockRequireException, InterruptedException {
        // Checked without the lock. For example, a start stored at T returns true for any call up
        // to T + 300000 ms.
        String visitedTime = SessionUtil.getGlobalSessionImpl().get(START_SYNC_TIME_KEY + accountId);
        //5分钟内有同步操作，5分钟后才可再操作同步，防止重复操作
        if(StringUtils.isNotEmpty(visitedTime)
            && (System.currentTimeMillis()) <= (Long.parseLong(visitedTime) + EXPIRES_TIME)) {
            // True here means the caller should not start another sync.
            return true;
        }
        
        //获取全局锁,避免多线程问题
        ILock datacenterLock = LockFactory.createLock(MESSAGE_FINISH_SYNC_LOCK_KEY + userContext.getAccountId());
        try {
            // tryLock does not wait here. Failing to get the lock is treated as "another thread is
            // syncing" and reported as already finished.
            boolean isLock = datacenterLock.tryLock();
            
            //未获取到锁认为已同步
            if(isLock == false) {
                return true;
            }
            
            // This holds the midnight deadline written by finishSync after a successful or empty
            // sync.
            String dateStr = SessionUtil.getGlobalSessionImpl().get(CACHE_SYNC_KEY + accountId);
            
            //缓存中不存在则缓存丢失或者首次同步操作,返回未完成同步
            if(StringUtils.isEmpty(dateStr)) {
                // A missing value means no sync has finished yet, or the cache entry is gone, so
                // the caller should sync.
                return false;
            }
            
            // Finished when the stored deadline is at or after the given date. For example, a
            // deadline at tomorrow's midnight covers any date earlier today.
            Long currentSyncTime = Long.parseLong(dateStr);
            if(currentSyncTime >= date.getTime()) {
                return true;
            }
            
            return false;
        } finally {
            datacenterLock.unlock();
        }
    }
    
    /**
     * 删除系统无用消息
     * @throws SQLException 
     * @throws AbstractIntegratedException 
     */
    public void deleteDiscardMessage() throws AbstractIntegratedException, SQLException {
        //查询无接收人的消息
        List<String> notExistsReceiverMessageIds = getMessageDao().queryUnReceiverId();
        
        //简单分批删除
        if(CollectionUtils.isNotEmpty(notExistsReceiverMessageIds)) {
            // Deletes in slices of 1000. For example, 2500 ids run as [0,1000), [1000,2000) and
            // [2000,2500).
            int count = notExistsReceiverMessageIds.size();
            int onceDeleteSize = 1000;
            int fromIndex = 0;
            Set<String> onceDeleteMessages = new HashSet<String>(16);
            
            // Each pass clears the set, fills it with one slice and deletes that slice, so each id
            // is sent once. Duplicates within a slice collapse in the set.
            while(fromIndex < count) {
                onceDeleteMessages.clear();
                
                int toIndex = onceDeleteSize + fromIndex;
                // Caps the slice end at the list size, so the last slice may be shorter than 1000.
                int onceSize = Math.min(count, toIndex);
                
                onceDeleteMessages.addAll(notExistsReceiverMessageIds.subList(fromIndex, onceSize));
                fromIndex = onceSize;
                
                // This method opens no transaction itself. When called from
                // deleteMessageOrderThanOneYear, it runs inside that method's transaction.
                getMessageDao().deleteByIds(onceDeleteMessages);
            }
        }
    }
    
    /**
     * 根据规则删除用户消息
     * @throws SQLException 
     * @throws AbstractIntegratedException 
     */
    public void deleteMessageByRule() throws AbstractIntegratedException, SQLException {
        String userId = this.userContext.getUserId();
        
        //当天已执行过删除则不再执行
        String dateStr = SessionUtil.getGlobalSessionImpl().get(CACHE_DELETE_BY_UER_KEY + userId);
        
        // A stored deadline in the future means this user was already pruned today. An empty value
        // lets pruning run.
        if(StringUtils.isNotEmpty(dateStr)) {
            Long deleteTime = Long.parseLong(dateStr);
            
            if(deleteTime > System.currentTimeMillis()) {
                return;
            }
        }

        //查询多余消息关系
        List<String> messageReceiverRelIdList 
            = getMessageReceiverRelDao().queryAuthAndQuartz(userId);
        
        // At most 300 relations are kept: the first 300 ids in the order the query returns them.
        if(messageReceiverRelIdList.size() <= SAVE_TOTAL_COUNT) {
            return ;
        }
        
        List<String> deleteIdList ;
        
        // At most 4700 relations are deleted per call. For example, 320 ids delete indices 300 to
        // 319, and 6000 ids delete indices 300 to 4999, leaving the rest for a later day.
        if(messageReceiverRelIdList.size() >= MAX_DELETE_COUNT) {
            deleteIdList = messageReceiverRelIdList.subList(SAVE_TOTAL_COUNT, MAX_DELETE_COUNT);
        }else {
            deleteIdList = messageReceiverRelIdList.subList(SAVE_TOTAL_COUNT, messageReceiverRelIdList.size());
        }
        
        try {
            this.tx.beginRequired();
            //删除用户关联的多余消息
            getMessageReceiverRelDao().deleteByIds(deleteIdList);
            
            // The once-per-day marker is written inside the same transaction as the delete, and
            // only after the delete returns.
            finishSync(CACHE_DELETE_BY_UER_KEY + userId);
        } catch (AbstractIntegratedException e) {
            this.tx.markRollback();
            throw e;
        } catch (SQLException e) {
            this.tx.markRollback();
            throw e;
        } finally {
            this.tx.end();
        }
    }
    
    /**
     * 根据bizId查询接收人ids
     * @param bizId
     * @return
     * @throws SQLException 
     * @throws AbstractIntegratedException 
     */
    public List<String> queryReceiverIdsByBizid(String bizId) 
            throws AbstractIntegratedException, SQLException {
        // Plain delegation with no transaction, since it only reads.
        return getMessageReceiverRelDao().queryReceiverIdsByBizid(bizId);
    }
    
    /**
     * 修改成未读状态
     * @param messageReceiverRelId
     * @throws AbstractIntegratedException 
     * @throws SQLException 
     */
    public void messageToUnread(String messageReceiverRelId) 
            throws AbstractIntegratedException, SQLException {
        // Resets a single relation by its id. There is no user check here, unlike deleteMessage.
        try {
            this.tx.beginRequired();
            getMessageReceiverRelDao().messageToUnreadById(messageReceiverRelId);
        } catch (AbstractIntegratedException e) {
            this.tx.markRollback();
            throw e;
        } catch (SQLException e) {
            this.tx.markRollback();
            throw e;
        } finally {
            this.tx.end();
        }
    }
    
    /**
     * 根据接收人id查询biz集合
     * @param receiverUserIdList
     * @return
     * @throws AbstractIntegratedException 
     * @throws SQLException 
     */
    public Map<String, List<String>> queryBizIdsByUserId(Set<String> receiverUserIdList) 
            throws AbstractIntegratedException, SQLException {
        // Plain read delegation. The map's keys and values are defined by the DAO.
        return getMessageDao().queryBizIdsByUserId(receiverUserIdList);
    }
    
    /**
     * 批量保存消息，不启动事务
     * @param saveMessageVoList
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void saveMessageListNoTx(List<SaveMessageVo> saveMessageVoList) 
            throws AbstractIntegratedException, SQLException {
        
        // Runs in the caller's transaction and takes the sender from the context user, as
        // addMessage does.
        String userId = this.userContext.getUserId();

        // One timestamp covers every message and relation in the batch.
        Calendar currentDate = Calendar.getInstance();
        
        List<MessagePO> insertMessagePoList = new ArrayList<MessagePO>(10);
        List<MessageReceiverRelPO> insertMessageReceiverRelList = new ArrayList<MessageReceiverRelPO>(10);
        
        for(SaveMessageVo saveMessageVo : saveMessageVoList) {
            MessagePO messagePO = new MessagePO();
            // Unlike addMessage, the message id comes from the caller, and relations are keyed to
            // that supplied id.
            messagePO.setMessageId(saveMessageVo.getMessageId());
            messagePO.setSenderId(userId);
            messagePO.setMessageType(saveMessageVo.getMessageType().getMessageType());
            messagePO.setMessageLevel(saveMessageVo.getMessageLevel().getMessageLevel());
            messagePO.setMessageContent(saveMessageVo.getMessageContent());
            messagePO.setMessageTitle(saveMessageVo.getMessageTitle());
            messagePO.setBizType(saveMessageVo.getBizType().getBizType());
            messagePO.setBizId(saveMessageVo.getBizId());
            messagePO.setSendDate(currentDate.getTime());
            
            AppTypeEnum appType = saveMessageVo.getAppType();
            if(appType != null) {
                messagePO.setAppType(appType.getAppType());
            }
            
            List<String> receiverIdList = saveMessageVo.getReceiverIdList();

            // There is no empty-receiver check here. A message with an empty receiver list is
            // inserted without relations.
            List<MessageReceiverRelPO> messageReceiverRelPOList = new ArrayList<MessageReceiverRelPO>(receiverIdList.size());

            for (String receiverId : receiverIdList) {
                MessageReceiverRelPO messageReceiverRelPO = new MessageReceiverRelPO();

                messageReceiverRelPO.setMessageId(saveMessageVo.getMessageId());
                messageReceiverRelPO.setReceiverId(receiverId);
                messageReceiverRelPO.setIsRead(MessageReadFlagEnum.UNREAD.getIsRead());
                messageReceiverRelPO.setReadDate(currentDate.getTime());
                messageReceiverRelPOList.add(messageReceiverRelPO);
            }
            
            insertMessageReceiverRelList.addAll(messageReceiverRelPOList);
            insertMessagePoList.add(messagePO);
        }
        
        // All message rows are inserted before any relation row, in two batch calls.
        getMessageDao().insertList(insertMessagePoList);
        getMessageReceiverRelDao().insertList(insertMessageReceiverRelList);
        
        // Called for every batch regardless of business type. The per-user daily marker still
        // limits actual deletion to once per day.
        deleteMessageByRule();
    }
    
    /**
     * 删除一年前的消息数据
     */
    public void deleteMessageOrderThanOneYear() 
            throws AbstractIntegratedException, SQLException {
        try {
            this.tx.beginRequired();
            
            // The cutoff is exactly one year before now. For example, a call at noon removes data
            // dated before noon of the same calendar day a year earlier.
            Calendar currentDate = Calendar.getInstance();
            currentDate.add(Calendar.YEAR, -1);
            // Relations are deleted before messages. The orphan cleanup then removes any message
            // left with no receiver, all in one transaction.
            getMessageReceiverRelDao().deleteOrderThanOnYead(currentDate.getTime());
            getMessageDao().deleteOrderThanOnYead(currentDate.getTime());
            
            this.deleteDiscardMessage();
        } catch (AbstractIntegratedException e) {
            this.tx.markRollback();
            throw e;
        } catch (SQLException e) {
            this.tx.markRollback();
            throw e;
        } finally {
            this.tx.end();
        }
    }
    
}
