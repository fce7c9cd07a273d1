/*
 * Keeps the table that links each message to its receivers and holds each receiver's read flag and
 * read time. Every method turns its arguments into SQL parameters and hands them to the shared
 * IDBExecutor. Statements come from SQLConstant or are built inline, and the order of each
 * parameter array must match the placeholders of its statement. Batch methods send one parameter
 * row per item in a single executeBatch call. Query methods map result-set columns onto
 * MessageReceiverRelPO fields or collect one column into a list.
 */
package com.dornemex.abi.message.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.message.model.BizTypeEnum;
import com.dornemex.abi.message.model.MessageReadFlagEnum;
import com.dornemex.abi.message.model.MessageTypeEnum;
import com.dornemex.abi.message.model.po.MessageReceiverRelPO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 消息接收人关系DAO层
 */
public class MessageReceiverRelDaoImpl {

    /**
     * 数据库实现
     */
    private IDBExecutor dbExecutor;

    /**
     * 构造方法
     *
     * @param dbExecutor DB工具
     */
    public MessageReceiverRelDaoImpl(IDBExecutor dbExecutor) {
        // Every statement in this class runs through this executor, and the class holds no other
        // state.
        this.dbExecutor = dbExecutor;
    }


    /**
     * 新建消息接收人关联
     *
     * @param messageReceiverRelPOList 消息接收人关联POList
     * @return 新建的id
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     */
    public List<String> insertList(List<MessageReceiverRelPO> messageReceiverRelPOList)
            throws AbstractIntegratedException, SQLException {
        // A null or empty input returns null rather than an empty list, so callers must null-check
        // before using the ids.
        if (CollectionUtils.isEmpty(messageReceiverRelPOList)) {
            return null;
        }
        // The capacity of 16 is only a starting size; the list grows to one id per input element,
        // in input order.
        List<String> idList = new ArrayList<>(16);
        int count = messageReceiverRelPOList.size();
        List<Object[]> paramsContentList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            MessageReceiverRelPO messageReceiverRelPO = messageReceiverRelPOList.get(i);
            // The slot order (id, message id, receiver id, read flag, read date) must match the
            // column order of INSERT_MESSAGE_RECEIVER_REL.
            Object[] paramsContents = new Object[5];
            String fid = messageReceiverRelPO.getMessageReceiverRelId();
            // A PO that already carries an id keeps it; otherwise the executor generates one keyed
            // by the relation table name.
            if (fid == null) {
                fid = dbExecutor.genStringId(SQLConstant.T_ABI_MESSAGE_RECEIVER_REL);
            }
            paramsContents[0] = fid;
            paramsContents[1] = messageReceiverRelPO.getMessageId();
            paramsContents[2] = messageReceiverRelPO.getReceiverId();
            paramsContents[3] = messageReceiverRelPO.getIsRead();
            paramsContents[4] = messageReceiverRelPO.getReadDate();
            paramsContentList.add(paramsContents);
            idList.add(fid);
        }
        // All rows go in one batch after every id is assigned, so if the batch throws, the ids
        // built so far are never returned.
        dbExecutor.executeBatch(SQLConstant.INSERT_MESSAGE_RECEIVER_REL, paramsContentList);
        return idList;
    }

    /**
     * 阅读消息message_receiver_rel单个用户
     *
     * @param messageReceiverRelId id
     * @param readFlagEnum 阅读状态
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     */
    public void readMessage(String messageReceiverRelId, MessageReadFlagEnum readFlagEnum)
            throws AbstractIntegratedException, SQLException {
        // A null or empty id makes the call a silent no-op instead of an update that matches
        // nothing.
        if (StringUtils.isEmpty(messageReceiverRelId)) {
            return;
        }
        // Parameters are the flag's value, the current time and the id, in that order; the shared
        // statement must expect this order.
        dbExecutor.execute(SQLConstant.UPDATE_ISREAD_MESSAGE_BY_ID, new Object[]{readFlagEnum.getIsRead(),
                new Date(), messageReceiverRelId});
    }

    /**
     * 阅读消息message_receiver_rel单个用户
     *
     * @param messageIds 阅读消息列表
     * @param receiverId 接收人id
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     */
    public void readMessageList(List<String> messageIds, String receiverId) throws AbstractIntegratedException,
            SQLException {
        // Returns without touching the database when there are no ids or no receiver, which also
        // keeps the IN list from being empty.
        if (CollectionUtils.isEmpty(messageIds) || StringUtils.isEmpty(receiverId)) {
            return;
        }
        List<Object> params = new ArrayList<>(10);
        StringBuilder sql = new StringBuilder("update ").append(SQLConstant.T_ABI_MESSAGE_RECEIVER_REL).append(
                " SET FISREAD=?,FREADDATE=? WHERE FMESSAGEID in (");
        // The first two parameters bind to FISREAD and FREADDATE, so they must be added before any
        // message id.
        params.add(MessageReadFlagEnum.READ.getIsRead());
        params.add(new Date());
        // One placeholder is appended per id. For ids [a, b] the loop leaves "in (?,?," and params
        // [flag, now, a, b].
        for (String messageId : messageIds) {
            sql.append("?,");
            params.add(messageId);
        }
        // Drops the trailing comma left by the loop. At least one id is guaranteed by the early
        // return, so the comma always exists.
        sql.delete(sql.length() - 1, sql.length());
        // Only rows for this receiver whose FISREAD is still '0' are updated, so rows already
        // carrying another value keep their original read time.
        sql.append(") AND FRECEVIERID=? AND FISREAD='0' ");
        // The receiver id is added last because its placeholder follows the IN list. For two ids
        // the final array is [flag, now, a, b, receiverId].
        params.add(receiverId);
        dbExecutor.execute(sql.toString(), params.toArray());
    }

    /**
     * 阅读登陆者所有的未读消息
     *
     * @param receiverId 接收人Id
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     */
    public void clearUnReadMessage(String receiverId) throws AbstractIntegratedException, SQLException {
        // Unlike readMessage, this has no empty-argument guard; the receiver id is passed to the
        // statement as given.
        dbExecutor.execute(SQLConstant.CLEAR_UNREAD_MESSAGE, new Object[]{receiverId});
    }

    /**
     * 根据id删除消息接收人关联
     *
     * @param messageReceiverRelId id
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     */
    public void deleteMessageReceiverRel(String messageReceiverRelId) throws AbstractIntegratedException, SQLException {
        // Removes a single relation row by its own id. deleteByIds does the same for a list in one
        // batch.
        dbExecutor.execute(SQLConstant.DELETE_MESSAGE_RECEIVER_REL_BY_ID, new Object[]{messageReceiverRelId});
    }

    /**
     * 根据消息id删除接收人关系
     *
     * @param messageId 消息id
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     */
    public void deleteMessageByMessageId(String messageId) throws AbstractIntegratedException, SQLException {
        // Uses the same statement as deleteByMessageIds, here run once for a single message id.
        dbExecutor.execute(SQLConstant.DELETE_MESSAGE_RECEIVER_REL_BY_MESSAGEIDS, new Object[]{messageId});
    }

    /**
     * 根据消息id和接收人id查询消息接收人关联
     *
     * @param messageReceiverRelId id
     * @param userId               用户Id
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     * @return 消息接收人关联对象
     */
    public MessageReceiverRelPO getByMessageIdAndReceiverId(String messageReceiverRelId, String userId)
            throws AbstractIntegratedException, SQLException {
        // The first argument is bound to the first placeholder of the message-id-and-receiver
        // query, whatever its parameter name says.
        return dbExecutor.query(SQLConstant.QUERY_MESSAGE_RECEIVER_REL_BY_MEESAGEID_AND_RECEIVERID,
                new Object[]{messageReceiverRelId, userId}, new ResultHandler<MessageReceiverRelPO>() {
            @Override
            public MessageReceiverRelPO handle(ResultSet rs) throws SQLException {
                // Only the first row is mapped; any further rows are ignored, and no row gives
                // null.
                if (rs.next()) {
                    MessageReceiverRelPO messageReceiverRelPO = new MessageReceiverRelPO();
                    messageReceiverRelPO.setMessageReceiverRelId(rs.getString("FID"));
                    messageReceiverRelPO.setMessageId(rs.getString("FMESSAGEID"));
                    messageReceiverRelPO.setIsRead(rs.getString("FISREAD"));
                    messageReceiverRelPO.setReceiverId(rs.getString("FRECEVIERID"));
                    messageReceiverRelPO.setReadDate(rs.getDate("FREADDATE"));
                    return messageReceiverRelPO;
                }
                return null;
            }
        });
    }


    /**
     * 根据id和接收人id查询消息接收人关联
     *
     * @param messageReceiverRelId id
     * @param userId               登录者id
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     * @return 根据id和接收人id查询消息接收人关联
     */
    public MessageReceiverRelPO getById(String messageReceiverRelId, String userId)
            throws AbstractIntegratedException, SQLException {
        // Same mapping as getByMessageIdAndReceiverId, but the first argument is bound to the
        // relation-id placeholder of a different statement.
        return dbExecutor.query(SQLConstant.QUERY_MESSAGE_RECEIVER_REL_BY_ID_AND_RECEVIERID,
                new Object[]{messageReceiverRelId, userId}, new ResultHandler<MessageReceiverRelPO>() {
            @Override
            public MessageReceiverRelPO handle(ResultSet rs) throws SQLException {
                // Yields null when no relation matches both the id and the receiver.
                if (rs.next()) {
                    MessageReceiverRelPO messageReceiverRelPO = new MessageReceiverRelPO();
                    messageReceiverRelPO.setMessageReceiverRelId(rs.getString("FID"));
                    messageReceiverRelPO.setMessageId(rs.getString("FMESSAGEID"));
                    messageReceiverRelPO.setIsRead(rs.getString("FISREAD"));
                    messageReceiverRelPO.setReceiverId(rs.getString("FRECEVIERID"));
                    messageReceiverRelPO.setReadDate(rs.getDate("FREADDATE"));
                    return messageReceiverRelPO;
                }
                return null;
            }
        });
    }


    /**
     * 根据消息id查询消息接收人关联
     *
     * @param messageId id
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     * @return 该消息的消息接收人关联列表
     */
    public List<MessageReceiverRelPO> getByMessageId(String messageId)
            throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(SQLConstant.QUERY_MESSAGE_RECEIVER_REL_BY_MEESAGEID,
                new Object[]{messageId}, new ResultHandler<List<MessageReceiverRelPO>>() {
                    // The list is a field of the handler, and each call builds a new handler, so
                    // results never carry over between calls.
                    List<MessageReceiverRelPO> resultList = new ArrayList<>(16);

                    @Override
                    public List<MessageReceiverRelPO> handle(ResultSet rs) throws SQLException {
                        // Every matching row becomes one PO; no match returns an empty list, not
                        // null.
                        while (rs.next()) {
                            MessageReceiverRelPO messageReceiverRelPO = new MessageReceiverRelPO();
                            messageReceiverRelPO.setMessageReceiverRelId(rs.getString("FID"));
                            messageReceiverRelPO.setMessageId(rs.getString("FMESSAGEID"));
                            messageReceiverRelPO.setIsRead(rs.getString("FISREAD"));
                            messageReceiverRelPO.setReceiverId(rs.getString("FRECEVIERID"));
                            messageReceiverRelPO.setReadDate(rs.getDate("FREADDATE"));
                            resultList.add(messageReceiverRelPO);
                        }
                        return resultList;
                    }
                });
    }

    /**
     * 批量删除
     *
     * @param deleteMessageIdList 消息ID分组
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     */
    public void deleteByMessageIds(List<String> deleteMessageIdList) throws AbstractIntegratedException, SQLException {
        // Each message id becomes its own one-element parameter row, and all rows run as one batch
        // of the shared delete statement.
        int count = deleteMessageIdList.size();
        List<Object[]> paramsList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String messageId = deleteMessageIdList.get(i);
            Object[] params = new Object[1];
            params[0] = messageId;
            paramsList.add(params);
        }
        dbExecutor.executeBatch(SQLConstant.DELETE_MESSAGE_RECEIVER_REL_BY_MESSAGEIDS, paramsList);
    }

    /**
     * 批量删除
     *
     * @param idList id
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     */
    public void deleteByIds(List<String> idList) throws AbstractIntegratedException, SQLException {
        // The local named messageId actually holds a relation id, since the rows go to the
        // delete-by-id statement.
        int count = idList.size();
        List<Object[]> paramsList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String messageId = idList.get(i);
            Object[] params = new Object[1];
            params[0] = messageId;
            paramsList.add(params);
        }
        dbExecutor.executeBatch(SQLConstant.DELETE_MESSAGE_RECEIVER_REL_BY_IDS, paramsList);
    }


    /**
     * 查询授权和定时任务类消息的接收人关联id
     *
     * @param userId 用户id
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     * @return 消息接收人关联id
     */
    public List<String> queryAuthAndQuartz(String userId) throws AbstractIntegratedException, SQLException {
        StringBuilder sql = new StringBuilder();
        // The inner select first narrows relations to this user; the outer join then attaches each
        // relation's message to filter by business type.
        sql.append("SELECT QMR.FID,QMR.FMESSAGEID FROM(");
        sql.append("SELECT FID,FMESSAGEID FROM T_ABI_MESSAGE_RECEIVER_REL  WHERE FRECEVIERID=?");
        sql.append(") QMR ");
        sql.append("LEFT JOIN T_ABI_MESSAGE QM ON QM.FID=QMR.FMESSAGEID");
        // Seven placeholders match the seven business types added below. Relations with no joined
        // message drop out because the IN test on a null FBIZTYPE is not true.
        sql.append(" WHERE QM.FBIZTYPE IN (?,?,?,?,?,?,?)");
        sql.append(" ORDER BY QM.FSENDDATE DESC");
        List<Object> paramList = new ArrayList<>();
        // The user id must be added first because its placeholder sits in the inner select, before
        // the seven type placeholders.
        paramList.add(userId);
        paramList.add(BizTypeEnum.AUTHORIZED_NEWS.getBizType());
        paramList.add(BizTypeEnum.QUARTZ_NEWS.getBizType());
        paramList.add(BizTypeEnum.QUARTZ_SUCCESS.getBizType());
        paramList.add(BizTypeEnum.THEME_SUCCESS.getBizType());
        paramList.add(BizTypeEnum.QUARTZ_WARNINGRULE_UNMATCHED.getBizType());
        paramList.add(BizTypeEnum.QUARTZ_PUSH_PART_FAIL.getBizType());
        paramList.add(BizTypeEnum.LAPP_SYNC_ROLE.getBizType());
        // Only FID is read from each row, so the result holds relation ids ordered by the message
        // send date, newest first.
        return dbExecutor.query(sql.toString(), paramList.toArray(), new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> idList = new ArrayList<>(10);
                while (rs.next()) {
                    idList.add(rs.getString("FID"));
                }
                return idList;
            }
        });
    }


    /**
     * 根据业务id获取消息接收人id
     *
     * @param bizId 业务id
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     * @return 消息接收人id
     */
    public List<String> queryReceiverIdsByBizid(String bizId) throws AbstractIntegratedException, SQLException {
        StringBuilder sql = new StringBuilder();
        // Returns receiver ids, not relation ids, for every relation whose message carries the
        // given business id.
        sql.append("SELECT QMR.FRECEVIERID FROM T_ABI_MESSAGE_RECEIVER_REL QMR ");
        sql.append("LEFT JOIN T_ABI_MESSAGE QM ON QM.FID=QMR.FMESSAGEID");
        // A receiver linked to several messages with this business id appears once per relation,
        // because the query has no DISTINCT.
        sql.append(" WHERE QM.FBIZID= ?");
        sql.append(" ORDER BY QM.FSENDDATE DESC");
        List<Object> paramList = new ArrayList<>();
        paramList.add(bizId);
        // No match gives an empty list; order follows the message send date, newest first.
        return dbExecutor.query(sql.toString(), paramList.toArray(), new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> idList = new ArrayList<>(10);
                while (rs.next()) {
                    idList.add(rs.getString("FRECEVIERID"));
                }
                return idList;
            }
        });
    }

    /**
     * 将消息接收人关联更新为未读
     *
     * @param messageReceiverRelId id
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     */
    public void messageToUnreadById(String messageReceiverRelId) throws AbstractIntegratedException, SQLException {
        // Uses the same statement as readMessage with the UNREAD flag, so the current time is also
        // passed in the read-date position.
        dbExecutor.execute(SQLConstant.UPDATE_ISREAD_MESSAGE_BY_ID, new Object[]{MessageReadFlagEnum.UNREAD.getIsRead(),
                new Date(), messageReceiverRelId});
    }

    /************************************************  job定时任务*****************************************************/

    /**
     * 定时任务，删除早于指定日期的业务通知类型消息的接收人关联
     *
     * @param currentDate 当前日期
     * @throws SQLException              SQL异常
     * @throws AbstractIntegratedException 综合异常
     */
    public void deleteOrderThanOnYead(Date currentDate) throws AbstractIntegratedException, SQLException {
        //根据messageId逆向删除所有的接收人
        StringBuilder sql = new StringBuilder("DELETE FROM T_ABI_MESSAGE_RECEIVER_REL WHERE FMESSAGEID IN (");
        // The subquery picks messages sent strictly before the given date with the given message
        // type; only their relation rows are deleted, not the messages.
        sql.append("SELECT FID FROM T_ABI_MESSAGE WHERE FSENDDATE < ? AND FMESSAGETYPE = ?)");
        // The cutoff is taken as passed, so the caller decides how far back it lies; the type
        // parameter limits deletion to BIZ_NEWS messages.
        Object[] params = new Object[]{currentDate, MessageTypeEnum.BIZ_NEWS.getMessageType()};
        dbExecutor.execute(sql.toString(), params);
    }
}
