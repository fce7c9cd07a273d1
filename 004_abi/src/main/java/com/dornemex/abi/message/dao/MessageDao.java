/*
 * Persists message records in T_ABI_MESSAGE and queries them together with each user's read state
 * in T_ABI_MESSAGE_RECEIVER_REL, sending every statement through the injected IDBExecutor with
 * positional parameters. Two unread rules are mixed: a type '1' message is unread only when the
 * user has a receiver row with FISREAD '0', while a type '2' or '3' message is unread when the
 * user has no receiver row (in the count queries, no read row). Writes cut titles to 250
 * characters and bind an empty byte array for missing content. Queries are assembled with
 * StringBuilder, so each appended placeholder needs a value added to the parameter list at the
 * same position; rows are mapped inside ResultHandler callbacks, and getBaseMessageDeailVo is the
 * mapper shared by both detail-list queries.
 */
package com.dornemex.abi.message.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.message.model.BizTypeEnum;
import com.dornemex.abi.message.model.MessageReadFlagEnum;
import com.dornemex.abi.message.model.MessageTypeEnum;
import com.dornemex.abi.message.model.po.MessagePO;
import com.dornemex.abi.message.model.vo.BaseMessageDeailVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Title:DAO
 * </p>
 * <p>
 * Description:消息模块dao层
 * </p>
 */

public class MessageDao {

    /**
     * Longest title, in characters, that is written on insert or update. A 300-character title is
     * stored as its first 250 characters, and a 40-character title is stored unchanged, because
     * substring takes the smaller of this limit and the title's length.
     */
    private static final int MESSAGE_TITLE_LENGTH = 250;

    /**
     * Executor supplied through the constructor and used by every method for queries, single
     * statements, batches and id generation; the DAO keeps no other state between calls.
     */
    private IDBExecutor dbExecutor;

    public MessageDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * 新增消息,返回消息ID
     *
     * @param messagePO
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public String saveMessage(MessagePO messagePO) throws AbstractIntegratedException, SQLException {
        //消息ID
        String fid = dbExecutor.genStringId("T_ABI_MESSAGE");
        // The id comes from the executor before the insert so it can be bound as the first column
        // and then handed back to the caller. writeBlock fills the remaining ten values in the
        // same column order as this INSERT.
        writeBlock("INSERT INTO T_ABI_MESSAGE(FID,FMESSAGELEVEL,FMESSAGETYPE,FBIZTYPE,FBIZID,FTITLE,FMESSAGECONTENT,"
                + "FSENDERID,FSENDDATE,FEFFECTIVEDATE,FAPPTYPE) values (?,?,?,?,?,?,?,?,?,?,?)", fid,
                messagePO);
        // Returns the generated id even though the row was built from the PO; the PO's own
        // messageId is not read or updated here.
        return fid;
    }

    /**
     * 更新消息为已读
     *
     * @param userId
     * @param messageIdList
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public void updateToHasReadByReceiverIdAndBizType(String userId, List<String> messageIdList)
            throws AbstractIntegratedException, SQLException {
        // Values are added in placeholder order: FISREAD, FREADDATE, one value per id in the IN
        // list, then the receiver id. Changing the SQL means reordering this list to match.
        List<Object> queryValue = new ArrayList<Object>();
        queryValue.add(MessageReadFlagEnum.READ.getIsRead());
        queryValue.add(new Date());
        // With an empty id list nothing is added here and the IN block becomes the literal null,
        // so three values meet three placeholders and the statement updates no row.
        queryValue.addAll(messageIdList);
        queryValue.add(userId);
        //构建in的参数块
        String inParamStr = getListParamStrInSQL(messageIdList);
        // The FISREAD='0' condition limits the update to rows still unread, so calling this again
        // for an id that was already read leaves its earlier FREADDATE as it is.
        dbExecutor.execute(
                "UPDATE T_ABI_MESSAGE_RECEIVER_REL SET FISREAD=?,FREADDATE=? WHERE FMESSAGEID IN ("
                        + inParamStr + ") AND FRECEVIERID=? AND FISREAD='0'",
                queryValue.toArray());
    }

    /**
     * Builds the placeholder text for an IN clause with one question mark per list entry, e.g. a
     * list of three ids gives "?,?,?". For a null or empty list it returns the word null, so the
     * clause reads IN (null), which no column value matches.
     */
    private String getListParamStrInSQL(List<String> paramList) {
        String sqlInParam = "null";
        if (paramList == null || paramList.isEmpty()) {
            return sqlInParam;
        }
        StringBuilder sqlInParamBuilder = new StringBuilder();
        sqlInParamBuilder.append("?");

        // The first placeholder is appended before the loop, so the loop starts at 1 and adds a
        // comma-prefixed mark for each further entry, with no trailing comma to strip.
        for (int i = 1; i < paramList.size(); i++) {
            sqlInParamBuilder.append(",?");
        }
        sqlInParam = sqlInParamBuilder.toString();
        return sqlInParam;
    }

    /**
     * Binds the eleven INSERT values for one message in column order FID, level, type, biz type,
     * biz id, title, content, sender, send date, effective date, app type, then runs the statement
     * passed in.
     */
    private void writeBlock(String blockSql, String messageId, MessagePO messagePO)
            throws AbstractIntegratedException, SQLException {
        List<Object> params = new ArrayList<Object>();
        params.add(messageId);
        params.add(messagePO.getMessageLevel());
        params.add(messagePO.getMessageType());
        params.add(messagePO.getBizType());
        params.add(messagePO.getBizId());
        // Only a non-empty title is cut; null or empty titles are bound as they are.
        if (StringUtils.isNotEmpty(messagePO.getMessageTitle())) {
            params.add(messagePO.getMessageTitle().substring(0,
                    Math.min(MESSAGE_TITLE_LENGTH, messagePO.getMessageTitle().length())));
        } else {
            params.add(messagePO.getMessageTitle());
        }
        // Missing content is stored as a zero-length byte array instead of null; non-null content
        // is handed to the executor with offset 0 and its full length.
        if (messagePO.getMessageContent() != null) {
            params.add(dbExecutor.createSqlParameterBytes(messagePO.getMessageContent(), 0,
                    messagePO.getMessageContent().length));
        } else {
            params.add(new byte[] {});
        }
        params.add(messagePO.getSenderId());
        // A message without a send date is stamped with the time of this call.
        params.add(messagePO.getSendDate() != null ? messagePO.getSendDate() : new Date());
        // FEFFECTIVEDATE is always bound as null on this path; insertList and updateBatch take the
        // value from the PO instead.
        params.add(null);
        params.add(messagePO.getAppType());
        dbExecutor.execute(blockSql, params.toArray());
    }

    /**
     * 根据消息ID获取消息
     *
     * @param messageId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public MessagePO getByMessageId(String messageId)
            throws AbstractIntegratedException, SQLException {
        // Looks up one message by id; the handler reads only the first row and returns null when
        // none matches, so an unknown id gives null rather than an exception.
        return dbExecutor.query(
                "SELECT FID,FMESSAGELEVEL,FMESSAGETYPE,FBIZTYPE,FBIZID,FTITLE,FMESSAGECONTENT,FSENDERID,FSENDDATE FROM T_ABI_MESSAGE WHERE FID=?",
                new Object[] {messageId}, new ResultHandler<MessagePO>() {
                    @Override
                    public MessagePO handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            MessagePO messagePO = new MessagePO();
                            messagePO.setMessageId(rs.getString("FID"));
                            messagePO.setMessageLevel(rs.getString("FMESSAGELEVEL"));
                            messagePO.setMessageType(rs.getString("FMESSAGETYPE"));
                            messagePO.setBizType(rs.getString("FBIZTYPE"));
                            messagePO.setBizId(rs.getString("FBIZID"));
                            messagePO.setMessageTitle(rs.getString("FTITLE"));

                            // Content is copied through a ByteArrayOutputStream into a new array;
                            // if an IOException is raised it is logged and the PO keeps no content
                            // while the other fields are still filled. A null column leaves
                            // content unset.
                            if (rs.getBytes("FMESSAGECONTENT") != null) {
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                try {
                                    os.write(rs.getBytes("FMESSAGECONTENT"));
                                    messagePO.setMessageContent(os.toByteArray());//字节
                                } catch (IOException e) {
                                    LogUtil.error(e.getMessage(), e);
                                }
                            }
                            messagePO.setSenderId(rs.getString("FSENDERID"));
                            messagePO.setSendDate(rs.getTimestamp("FSENDDATE"));
                            return messagePO;
                        }
                        return null;
                    }
                });
    }

    /**
     * 根据来源ID和来源类型获取消息
     *
     * @param bizId
     * @param bizTypeEnum
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public MessagePO getByBizId(String bizId, BizTypeEnum bizTypeEnum)
            throws AbstractIntegratedException, SQLException {
        // Same mapping as getByMessageId, but matched on FBIZID and the biz type code from the
        // enum. Only the first matching row is returned, so if several messages share a biz id and
        // type, which one comes back depends on the database's row order.
        return dbExecutor.query(
                "SELECT FID,FMESSAGELEVEL,FMESSAGETYPE,FBIZTYPE,FBIZID,FTITLE,FMESSAGECONTENT,FSENDERID,FSENDDATE FROM T_ABI_MESSAGE WHERE FBIZID=? AND FBIZTYPE=?",
                new Object[] {bizId, bizTypeEnum.getBizType()}, new ResultHandler<MessagePO>() {
                    @Override
                    public MessagePO handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            MessagePO messagePO = new MessagePO();
                            messagePO.setMessageId(rs.getString("FID"));
                            messagePO.setMessageLevel(rs.getString("FMESSAGELEVEL"));
                            messagePO.setMessageType(rs.getString("FMESSAGETYPE"));
                            messagePO.setBizType(rs.getString("FBIZTYPE"));
                            messagePO.setBizId(rs.getString("FBIZID"));
                            messagePO.setMessageTitle(rs.getString("FTITLE"));

                            if (rs.getBytes("FMESSAGECONTENT") != null) {
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                try {
                                    os.write(rs.getBytes("FMESSAGECONTENT"));
                                    messagePO.setMessageContent(os.toByteArray());//字节
                                } catch (IOException e) {
                                    LogUtil.error(e.getMessage(), e);
                                }
                            }
                            messagePO.setSenderId(rs.getString("FSENDERID"));
                            messagePO.setSendDate(rs.getTimestamp("FSENDDATE"));
                            return messagePO;
                        }
                        return null;
                    }
                });
    }

    /**
     * 获取当前用户下未读的普通消息与系统消息
     *
     * @param userid
     * @return
     */
    public List<MessagePO> queryUnReadSystemMessageList(String userid)
            throws AbstractIntegratedException, SQLException {
        // Lists type '2' and '3' messages that have no receiver row for this user. The user id
        // goes into the join condition rather than the WHERE clause, so rows for other receivers
        // are not joined and do not hide the message; QMR.FID IS NULL then keeps messages this
        // user has no row for.
        return dbExecutor.query(
                "SELECT QM.FID,QM.FMESSAGELEVEL FROM T_ABI_MESSAGE QM "
                        + "LEFT JOIN T_ABI_MESSAGE_RECEIVER_REL QMR ON QM.FID=QMR.FMESSAGEID AND QMR.FRECEVIERID=? "
                        + "WHERE QM.FMESSAGETYPE IN ('2','3') "
                        + "AND QMR.FID IS NULL ",
                new Object[] {userid}, new ResultHandler<List<MessagePO>>() {
                    @Override
                    public List<MessagePO> handle(ResultSet rs) throws SQLException {
                        // Only id and level are read, as those are the only columns selected;
                        // every other PO field stays unset.
                        List<MessagePO> resultList = new ArrayList<MessagePO>(10);
                        while (rs.next()) {
                            MessagePO messagePO = new MessagePO();
                            messagePO.setMessageId(rs.getString("FID"));
                            messagePO.setMessageLevel(rs.getString("FMESSAGELEVEL"));
                            resultList.add(messagePO);
                        }
                        return resultList;
                    }
                });

    }


    /**
     * 根据消息级别获取当前用户下未读的消息列表，按照创建日期升序排列
     *
     * @param userId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<BaseMessageDeailVO> queryUnReadMessageDetailList(String userId,
            String messageLevel) throws AbstractIntegratedException, SQLException {
        // Collects bind values in the order their placeholders appear: the user id three times,
        // then the optional level, which is added only when a non-empty level is given.
        List<Object> paramList = new ArrayList<Object>();

        // The outer SELECT picks named columns from the UNION ALL derived table UNREADMESSAGE, so
        // the optional level filter and the ORDER BY can refer to plain column names from both
        // branches.
        StringBuilder sql = new StringBuilder("SELECT MESSAGEID,FMESSAGELEVEL,FMESSAGETYPE,"
                + "FBIZTYPE,FBIZID,FTITLE,FMESSAGECONTENT,FSENDERID,FSENDDATE,FEFFECTIVEDATE,"
                + "MESSAGERECEIVERRELID,FMESSAGEID,FRECEVIERID,FISREAD,FREADDATE FROM (");
        //获取微课通知消息
        sql.append("SELECT ");
        sql.append(
                "QM.FID AS MESSAGEID,QM.FMESSAGELEVEL,QM.FMESSAGETYPE,QM.FBIZTYPE,QM.FBIZID,QM.FTITLE,"
                        + "QM.FMESSAGECONTENT,QM.FSENDERID,QM.FSENDDATE,QM.FEFFECTIVEDATE,QMR.FID AS MESSAGERECEIVERRELID,"
                        + "QMR.FMESSAGEID,QMR.FRECEVIERID,QMR.FISREAD,QMR.FREADDATE ");
        sql.append(
                "FROM (SELECT FID,FMESSAGELEVEL,FMESSAGETYPE,FBIZTYPE,FBIZID,FTITLE,FMESSAGECONTENT,FSENDERID,FSENDDATE,"
                        + "FEFFECTIVEDATE  from T_ABI_MESSAGE where FMESSAGETYPE='1') ");
        sql.append("  QM ");
        // First branch: type '1' messages joined to this user's unread receiver rows. The WHERE
        // repeats the receiver and FISREAD conditions, so messages with no matching row (null
        // after the LEFT JOIN) are dropped and the join acts as an inner join.
        sql.append(
                "LEFT JOIN (SELECT FID,FMESSAGEID,FRECEVIERID,FISREAD,FREADDATE FROM T_ABI_MESSAGE_RECEIVER_REL WHERE FRECEVIERID=? AND FISREAD='0') ");
        paramList.add(userId);
        sql.append("  QMR ");
        sql.append("ON QM.FID=QMR.FMESSAGEID ");
        sql.append("WHERE QMR.FRECEVIERID=? AND QMR.FISREAD='0' ");
        paramList.add(userId);
        sql.append(" UNION ALL ");
        // Second branch: type '2' and '3' messages for which this user has no receiver row at all.
        // Its receiver columns come back null, so the mapped VO has null read flag, relation id
        // and receiver for these entries.
        sql.append("SELECT QM.FID AS MESSAGEID,QM.FMESSAGELEVEL,QM.FMESSAGETYPE,QM.FBIZTYPE,"
                + "QM.FBIZID,QM.FTITLE,QM.FMESSAGECONTENT,QM.FSENDERID,QM.FSENDDATE,QM.FEFFECTIVEDATE,"
                + "QMR.FID AS MESSAGERECEIVERRELID,QMR.FMESSAGEID,QMR.FRECEVIERID,QMR.FISREAD,QMR.FREADDATE ");
        sql.append(
                "FROM (SELECT FID,FMESSAGELEVEL,FMESSAGETYPE,FBIZTYPE,FBIZID,FTITLE,FMESSAGECONTENT,FSENDERID,"
                        + "FSENDDATE,FEFFECTIVEDATE  FROM T_ABI_MESSAGE WHERE FMESSAGETYPE IN ('2','3') ");
        sql.append(") ");
        sql.append("  QM ");
        sql.append(
                "LEFT JOIN (select FID,FMESSAGEID,FRECEVIERID,FISREAD,FREADDATE FROM T_ABI_MESSAGE_RECEIVER_REL WHERE FRECEVIERID=?) ");
        paramList.add(userId);
        sql.append("  QMR ");
        sql.append("ON QM.FID=QMR.FMESSAGEID ");
        sql.append("WHERE  QMR.FID IS NULL ");
        sql.append(" ) ");
        sql.append("  UNREADMESSAGE ");
        // Passing null or an empty level returns unread messages of every level; the filter is
        // applied after the union, so it covers both branches.
        if (StringUtils.isNotEmpty(messageLevel)) {
            sql.append("  WHERE FMESSAGELEVEL=? ");
            paramList.add(messageLevel);
        }
        sql.append(" ORDER BY FSENDDATE ASC");

        // Rows are mapped in FSENDDATE ascending order, oldest first, into a list that is empty
        // rather than null when nothing is unread.
        return dbExecutor.query(sql.toString(), paramList.toArray(),
                new ResultHandler<List<BaseMessageDeailVO>>() {
                    @Override
                    public List<BaseMessageDeailVO> handle(ResultSet rs) throws SQLException {
                        List<BaseMessageDeailVO> resultList = new ArrayList<BaseMessageDeailVO>(10);
                        while (rs.next()) {
                            BaseMessageDeailVO messageDeailVo = getBaseMessageDeailVo(rs);
                            messageDeailVo.setEffectiveDate(rs.getTimestamp("FEFFECTIVEDATE"));
                            resultList.add(messageDeailVo);
                        }
                        return resultList;
                    }
                });
    }

    /**
     * 查询当前用户下未读消息的数量
     *
     * @param userId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public int queryUnReadMessageCount(String userId)
            throws AbstractIntegratedException, SQLException {
        // Captured once so the same instant is used to test FEFFECTIVEDATE for every row in the
        // count.
        Date currentDate = new Date();
        List<Object> paramList = new ArrayList<Object>();
        // Counts the union of two sets: type '1' messages with an unread receiver row for the
        // user, plus type '2' and '3' messages that have not expired and that the user has no read
        // row for. An expired message is one whose FEFFECTIVEDATE is at or before now; a null
        // effective date never expires.
        StringBuilder sql = new StringBuilder("SELECT COUNT(1) AS COUNT FROM ");
        //获取微课通知消息
        sql.append("(");
        sql.append("SELECT QM.FID,QM.FMESSAGELEVEL,QM.FSENDDATE ");
        sql.append(
                "FROM (SELECT FID,FMESSAGELEVEL,FSENDDATE FROM T_ABI_MESSAGE WHERE FMESSAGETYPE='1') ");
        sql.append("  QM ");
        sql.append(
                "LEFT JOIN (SELECT FID,FMESSAGEID,FRECEVIERID,FISREAD,FREADDATE FROM T_ABI_MESSAGE_RECEIVER_REL WHERE FRECEVIERID=? AND FISREAD='0')  ");
        sql.append("  ");
        sql.append("QMR ON QM.FID=QMR.FMESSAGEID ");
        // The user id is bound twice here, once for the subquery filter and once for this WHERE,
        // before the values of the second branch.
        sql.append("WHERE QMR.FRECEVIERID=? AND QMR.FISREAD='0'");
        paramList.add(userId);
        paramList.add(userId);
        sql.append(" UNION ALL ");
        sql.append("SELECT QM.FID,QM.FMESSAGELEVEL,QM.FSENDDATE ");
        sql.append(
                "FROM (SELECT FID,FMESSAGELEVEL,FSENDDATE FROM T_ABI_MESSAGE WHERE FMESSAGETYPE IN ('2','3') AND (FEFFECTIVEDATE IS NULL OR FEFFECTIVEDATE > ?)) ");
        sql.append("  QM ");
        // NOT EXISTS checks only for a row with the read flag, so a type '2' or '3' message still
        // counts when the user has an unread row for it or no row at all. This differs from
        // queryUnReadMessageDetailList, which drops a message once any row exists.
        sql.append(
                "WHERE NOT EXISTS (SELECT FID,FMESSAGEID,FRECEVIERID,FISREAD,FREADDATE FROM T_ABI_MESSAGE_RECEIVER_REL QMR WHERE  QMR.FRECEVIERID=? AND QM.FID=QMR.FMESSAGEID AND QMR.FISREAD=?) ");
        sql.append(" ) ");
        sql.append("  UNREADMESSAGE");
        // Bound after the two user ids in placeholder order: the effective-date cut-off, the user
        // id for NOT EXISTS, then the read flag value.
        paramList.add(currentDate);
        paramList.add(userId);
        paramList.add(MessageReadFlagEnum.READ.getIsRead());
        // COUNT always yields one row, so the 0 fallback is reached only if the executor's result
        // set is empty.
        return dbExecutor.query(sql.toString(), paramList.toArray(),
                new ResultHandler<Integer>() {
                    @Override
                    public Integer handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return rs.getInt("COUNT");
                        }
                        return 0;
                    }
                });
    }

    /**
     * 查询当前用户下未读业务消息的数量
     *
     * @param userId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public int queryUnReadBizMessageCount(String userId)
            throws AbstractIntegratedException, SQLException {
        // Only the type '1' branch of queryUnReadMessageCount: messages that have an unread
        // receiver row for the user, bound with the user id twice.
        List<Object> paramList = new ArrayList<Object>();
        // COUNT(1) over the joined rows counts receiver rows, so two unread rows for the same
        // message and user would be counted as two.
        StringBuilder sql = new StringBuilder("SELECT COUNT(1) AS COUNT FROM ");
        //获取微课通知消息
        sql.append(" (SELECT FID,FMESSAGELEVEL,FSENDDATE FROM T_ABI_MESSAGE WHERE FMESSAGETYPE='1') ");
        sql.append("  QM ");
        sql.append(
                "LEFT JOIN (SELECT FID,FMESSAGEID,FRECEVIERID,FISREAD,FREADDATE FROM T_ABI_MESSAGE_RECEIVER_REL WHERE FRECEVIERID=? AND FISREAD='0')  ");
        sql.append("  ");
        sql.append("QMR ON QM.FID=QMR.FMESSAGEID ");
        sql.append("WHERE QMR.FRECEVIERID=? AND QMR.FISREAD='0'");
        paramList.add(userId);
        paramList.add(userId);
        return dbExecutor.query(sql.toString(), paramList.toArray(),
                new ResultHandler<Integer>() {
                    @Override
                    public Integer handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return rs.getInt("COUNT");
                        }
                        return 0;
                    }
                });
    }

    /**
     * 查询当前用户下未读系统与管理消息的数量
     *
     * @param userId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public int queryUnReadSysMessageCount(String userId)
            throws AbstractIntegratedException, SQLException {
        // Only the type '2' and '3' branch of queryUnReadMessageCount, with the same
        // effective-date and read-row rules and the same parameter order: now, user id, read flag.
        Date currentDate = new Date();
        List<Object> paramList = new ArrayList<Object>();
        StringBuilder sql = new StringBuilder("SELECT COUNT(1) AS COUNT FROM ");
        //获取系统消息与权限分配消息
        sql.append(
                " (SELECT FID,FMESSAGELEVEL,FSENDDATE FROM T_ABI_MESSAGE WHERE FMESSAGETYPE IN ('2','3') AND (FEFFECTIVEDATE IS NULL OR FEFFECTIVEDATE > ?)) ");
        sql.append("  QM ");
        sql.append(
                "WHERE NOT EXISTS (SELECT FID,FMESSAGEID,FRECEVIERID,FISREAD,FREADDATE FROM T_ABI_MESSAGE_RECEIVER_REL QMR WHERE  QMR.FRECEVIERID=? AND QM.FID=QMR.FMESSAGEID AND QMR.FISREAD=?) ");
        paramList.add(currentDate);
        paramList.add(userId);
        paramList.add(MessageReadFlagEnum.READ.getIsRead());
        return dbExecutor.query(sql.toString(), paramList.toArray(),
                new ResultHandler<Integer>() {
                    @Override
                    public Integer handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return rs.getInt("COUNT");
                        }
                        return 0;
                    }
                });
    }


    /**
     * 获取MessageDeailVo实体
     *
     * @param rs
     * @return
     * @throws SQLException
     */
    private BaseMessageDeailVO getBaseMessageDeailVo(ResultSet rs) throws SQLException {
        // Maps one row of the joined detail queries; it expects the aliased columns MESSAGEID and
        // MESSAGERECEIVERRELID, so any query that uses it must select those aliases along with the
        // FISREAD, FRECEVIERID and FREADDATE receiver columns.
        BaseMessageDeailVO messageDeailVo = new BaseMessageDeailVO();
        messageDeailVo.setMessageId(rs.getString("MESSAGEID"));
        messageDeailVo.setMessageLevel(rs.getString("FMESSAGELEVEL"));
        messageDeailVo.setMessageType(rs.getString("FMESSAGETYPE"));
        messageDeailVo.setBizType(rs.getString("FBIZTYPE"));
        messageDeailVo.setBizId(rs.getString("FBIZID"));
        messageDeailVo.setMessageTitle(rs.getString("FTITLE"));
        // Content bytes are turned into text with new String(byte[]), which decodes with the JVM's
        // default charset, so the text depends on the platform's encoding setting. On IOException
        // the error is logged and messageContentStr stays unset.
        if (rs.getBytes("FMESSAGECONTENT") != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                os.write(rs.getBytes("FMESSAGECONTENT"));
                messageDeailVo.setMessageContentStr(new String(os.toByteArray()));
            } catch (IOException e) {
                LogUtil.error(e.getMessage(), e);
            }
        }
        messageDeailVo.setSenderId(rs.getString("FSENDERID"));
        messageDeailVo.setSendDate(rs.getTimestamp("FSENDDATE"));
        // Called after setSendDate, since the rule string is read back from the VO.
        messageDeailVo.setSendDateStr(messageDeailVo.getSendDateRuleStr());

        // For messages with no receiver row for the user, these receiver fields come back null
        // from the LEFT JOIN.
        messageDeailVo.setMessageReceiverRelId(rs.getString("MESSAGERECEIVERRELID"));
        messageDeailVo.setIsRead(rs.getString("FISREAD"));
        messageDeailVo.setReceiverId(rs.getString("FRECEVIERID"));
        messageDeailVo.setReadDate(rs.getTimestamp("FREADDATE"));
        messageDeailVo.setSendDateFormatStr(rs.getTimestamp("FSENDDATE"));

        messageDeailVo.setEffectiveDate(rs.getTimestamp("FEFFECTIVEDATE"));
        return messageDeailVo;
    }

    /**
     * 查询当前用户下最早未读消息的发送时间
     *
     * @param userId
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */

    public Date queryMinSendDate(String userId) throws AbstractIntegratedException, SQLException {
        List<Object> paramList = new ArrayList<Object>();

        // Returns the earliest FSENDDATE across two inner minimums: type BIZ_NEWS messages that
        // have a receiver row for the user, regardless of read flag, and all PUBLISH_NEWS and
        // SYSTEM_NEWS messages without any receiver filter. MIN skips nulls, so if one branch
        // finds nothing the other branch's value is returned.
        StringBuilder sql = new StringBuilder("SELECT MIN(FSENDDATE) AS FSENDDATE ");
        sql.append("FROM ");
        sql.append("(");
        //获取微课通知消息
        sql.append("SELECT MIN(QM.FSENDDATE) AS FSENDDATE ");
        sql.append("FROM (SELECT FID,FMESSAGELEVEL,FSENDDATE FROM T_ABI_MESSAGE where FMESSAGETYPE=?) ");
        // Message types are bound as parameters from MessageTypeEnum here instead of being written
        // into the SQL text, so the values are added in the order their placeholders appear.
        paramList.add(MessageTypeEnum.BIZ_NEWS.getMessageType());
        sql.append("  QM ");
        sql.append(
                "LEFT JOIN (SELECT FID,FMESSAGEID,FRECEVIERID,FISREAD,FREADDATE FROM T_ABI_MESSAGE_RECEIVER_REL WHERE FRECEVIERID=?) ");
        sql.append("  ");
        paramList.add(userId);
        sql.append("QMR ON QM.FID=QMR.FMESSAGEID ");
        sql.append("WHERE QMR.FRECEVIERID=?  ");
        paramList.add(userId);

        sql.append(" UNION ALL ");
        //获取系统或业务消息
        sql.append("SELECT MIN(QM.FSENDDATE) AS FSENDDATE ");
        sql.append("FROM T_ABI_MESSAGE QM  WHERE QM.FMESSAGETYPE IN (?,?)");
        paramList.add(MessageTypeEnum.PUBLISH_NEWS.getMessageType());
        paramList.add(MessageTypeEnum.SYSTEM_NEWS.getMessageType());

        sql.append(" ) ");
        sql.append("  UNREADMESSAGE ");

        // An aggregate with no matching rows still returns one row whose value is null, so the
        // result is null when there are no messages. rs.getDate returns java.sql.Date, a subclass
        // of java.util.Date.
        return dbExecutor.query(sql.toString(), paramList.toArray(), new ResultHandler<Date>() {
            @Override
            public Date handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getDate("FSENDDATE");
                }
                return null;
            }


        });

    }

    /**
     * 根据时间段，查询微课消息
     *
     * @param userId
     * @param startDate
     * @param endDate
     * @return
     * @throws AbstractIntegratedException
     * @throws SQLException
     */
    public List<BaseMessageDeailVO> queryListByDateRangeAndMsgType(String userId, Date startDate,
            Date endDate, String appType, String messageType)
            throws AbstractIntegratedException, SQLException {
        // Values are added in strict placeholder order: dates and type for the first subquery,
        // user id for the joined receiver rows, user id, dates and type for the WHERE, then the
        // second branch's dates and two types, its user id, and finally the optional app type and
        // message type filters.
        List<Object> params = new ArrayList<>(10);
        StringBuilder sql = new StringBuilder("SELECT MESSAGEID,FMESSAGELEVEL,FMESSAGETYPE,"
                + "FBIZTYPE,FBIZID,FTITLE,FMESSAGECONTENT,FSENDERID,FSENDDATE,FEFFECTIVEDATE,"
                + "MESSAGERECEIVERRELID,FMESSAGEID,FRECEVIERID,FISREAD,FREADDATE FROM ");
        //1.获取微课通知消息
        sql.append("(SELECT QM.FID AS MESSAGEID,QM.FMESSAGELEVEL,QM.FMESSAGETYPE,QM.FBIZTYPE,"
                + "QM.FBIZID,QM.FTITLE,QM.FMESSAGECONTENT,QM.FSENDERID,QM.FSENDDATE,QM.FEFFECTIVEDATE,"
                + "QM.FAPPTYPE,QMR.FID AS MESSAGERECEIVERRELID,"
                + "QMR.FMESSAGEID,QMR.FRECEVIERID,QMR.FISREAD,QMR.FREADDATE ");
        sql.append("FROM ( ");
        sql.append("SELECT FID,FMESSAGELEVEL,FMESSAGETYPE,FBIZTYPE,FBIZID,FTITLE,FMESSAGECONTENT,"
                + "FSENDERID,FSENDDATE,FEFFECTIVEDATE,FAPPTYPE ");
        // BETWEEN includes both ends, so a message sent exactly at startDate or endDate is
        // included.
        sql.append(
                "FROM T_ABI_MESSAGE WHERE FSENDDATE BETWEEN  ? AND ?  AND FMESSAGETYPE =?) ");
        params.add(startDate);
        params.add(endDate);
        params.add(MessageTypeEnum.BIZ_NEWS.getMessageType());
        sql.append("  QM ");
        // The right join keeps every receiver row of the user, but the WHERE below tests QM
        // columns, which are null for rows without a matching message, so only rows with a message
        // in range and of the BIZ_NEWS type remain.
        sql.append(
                "RIGHT JOIN (SELECT FID,FMESSAGEID,FRECEVIERID,FISREAD,FREADDATE FROM T_ABI_MESSAGE_RECEIVER_REL WHERE FRECEVIERID=?) ");
        sql.append("  ");
        params.add(userId);
        sql.append("QMR ON QMR.FMESSAGEID=QM.FID ");
        sql.append(" WHERE  QMR.FRECEVIERID=? AND QM.FSENDDATE BETWEEN  ? AND ?  AND "
                + "QM.FMESSAGETYPE =?");
        params.add(userId);
        params.add(startDate);
        params.add(endDate);
        params.add(MessageTypeEnum.BIZ_NEWS.getMessageType());
        //2.获取系统与业务消息
        sql.append(" UNION ALL");
        sql.append(" SELECT QM.FID AS MESSAGEID,QM.FMESSAGELEVEL,QM.FMESSAGETYPE,"
                + "QM.FBIZTYPE,QM.FBIZID,QM.FTITLE,QM.FMESSAGECONTENT,QM.FSENDERID,QM.FSENDDATE,"
                + "QM.FEFFECTIVEDATE,QM.FAPPTYPE,");
        sql.append("QMR.FID AS MESSAGERECEIVERRELID,"
                + "QMR.FMESSAGEID,QMR.FRECEVIERID,QMR.FISREAD,QMR.FREADDATE ");
        // Second branch: every PUBLISH_NEWS and SYSTEM_NEWS message sent in the range, read or
        // not; the LEFT JOIN adds this user's receiver row when one exists, and its columns are
        // null otherwise.
        sql.append("FROM (SELECT FID,FMESSAGELEVEL,FMESSAGETYPE,FBIZTYPE,FBIZID,FTITLE,"
                + "FMESSAGECONTENT,FSENDERID,FSENDDATE,FEFFECTIVEDATE,FAPPTYPE ");
        sql.append("FROM T_ABI_MESSAGE WHERE FSENDDATE BETWEEN  ? AND ?  AND FMESSAGETYPE IN "
                + "(?,?) ) ");
        params.add(startDate);
        params.add(endDate);
        params.add(MessageTypeEnum.PUBLISH_NEWS.getMessageType());
        params.add(MessageTypeEnum.SYSTEM_NEWS.getMessageType());
        sql.append("  QM ");
        sql.append(
                "LEFT JOIN (SELECT FID,FMESSAGEID,FRECEVIERID,FISREAD,FREADDATE FROM "
                        + "T_ABI_MESSAGE_RECEIVER_REL WHERE  FRECEVIERID=? ) ");
        sql.append("  ");
        params.add(userId);
        sql.append("QMR ON QMR.FMESSAGEID=QM.FID ");
        sql.append(") ");
        sql.append("  USERALLMESSAGE ");
        // WHERE 1=1 lets each optional filter below start with AND whether or not the others were
        // added.
        sql.append(" WHERE 1=1  ");
        //根据appType筛选消息
        if (StringUtils.isNotEmpty(appType)) {
            // FAPPTYPE is not in the outer select list but is a column of the derived table, so it
            // can be filtered on. Messages with a null app type are kept under any app type, e.g.
            // appType "2" matches rows with "2" or null.
            sql.append(" AND ( FAPPTYPE = ?  OR FAPPTYPE IS NULL)");
            params.add(appType);
        }

        //根据消息类型筛选
        if (StringUtils.isNotEmpty(messageType)) {
            sql.append(" AND FMESSAGETYPE = ?  ");
            params.add(messageType);
        }


        //最终按时间降序
        sql.append(" ORDER BY FSENDDATE DESC");
        // The result is newest first because of the descending FSENDDATE order.
        return dbExecutor.query(sql.toString(), params.toArray(),
                new ResultHandler<List<BaseMessageDeailVO>>() {
                    @Override
                    public List<BaseMessageDeailVO> handle(ResultSet rs) throws SQLException {
                        List<BaseMessageDeailVO> resultList = new ArrayList<BaseMessageDeailVO>(10);
                        while (rs.next()) {
                            BaseMessageDeailVO messageDeailVo = getBaseMessageDeailVo(rs);
                            //没有接收记录的消息接收人为空，统一取当前用户
                            messageDeailVo.setReceiverId(userId);
                            resultList.add(messageDeailVo);
                        }
                        return resultList;
                    }
                });
    }

    /**
     * 根据微课IDList批量查询消息详情
     *
     * @param sourceIdList
     * @return
     */
    public List<MessagePO> queryByBizIds(
            List<String> sourceIdList) throws AbstractIntegratedException, SQLException {
        // Selects messages whose FBIZID is in the list, without the content column, so
        // messageContent stays unset in the returned POs.
        StringBuilder sql = new StringBuilder(
                "SELECT FID,FMESSAGELEVEL,FMESSAGETYPE,FBIZTYPE,FBIZID,FTITLE,FSENDERID,FSENDDATE "
                        + "FROM T_ABI_MESSAGE ");
        // When the list is empty, no WHERE clause is added and every message row in the table is
        // returned.
        if (CollectionUtils.isNotEmpty(sourceIdList)) {
            sql.append(" WHERE FBIZID IN (");
            for (String sourceId : sourceIdList) {
                sql.append("?,");
            }
            // Each id added "?," to the text, so the last character is a trailing comma; it is
            // deleted before the closing parenthesis, e.g. two ids give "IN (?,?)".
            sql.delete(sql.length() - 1, sql.length()).append(")");
        }


        return dbExecutor.query(sql.toString(), sourceIdList.toArray(),
                new ResultHandler<List<MessagePO>>() {
                    @Override
                    public List<MessagePO> handle(ResultSet rs) throws SQLException {
                        List<MessagePO> resultList = new ArrayList<>(10);
                        while (rs.next()) {
                            MessagePO messagePO = new MessagePO();
                            messagePO.setMessageId(rs.getString("FID"));
                            messagePO.setMessageLevel(rs.getString("FMESSAGELEVEL"));
                            messagePO.setMessageType(rs.getString("FMESSAGETYPE"));
                            messagePO.setBizType(rs.getString("FBIZTYPE"));
                            messagePO.setBizId(rs.getString("FBIZID"));
                            messagePO.setMessageTitle(rs.getString("FTITLE"));
                            messagePO.setSenderId(rs.getString("FSENDERID"));
                            messagePO.setSendDate(rs.getTimestamp("FSENDDATE"));
                            resultList.add(messagePO);
                        }
                        return resultList;
                    }
                });
    }

    /**
     * Rewrites the listed messages by FID in one executor batch; FSENDDATE and FAPPTYPE are not in
     * the SET clause and keep their stored values. A null or empty list returns before any SQL is
     * run.
     */
    public void updateBatch(List<MessagePO> updateMessageList)
            throws AbstractIntegratedException, SQLException {
        if (CollectionUtils.isEmpty(updateMessageList)) {
            return;
        }
        List<Object[]> paramsList = new ArrayList<>(updateMessageList.size());
        for (MessagePO messagePO : updateMessageList) {
            // Nine values per message, in SET-clause order, with FID last for the WHERE; the array
            // positions must follow the column order of the statement.
            Object[] param = new Object[9];
            param[0] = messagePO.getMessageLevel();
            param[1] = messagePO.getMessageType();
            param[2] = messagePO.getBizType();
            param[3] = messagePO.getBizId();
            String messageTitle = messagePO.getMessageTitle();
            if (StringUtils.isNotEmpty(messageTitle)) {
                messageTitle = messagePO.getMessageTitle().substring(0,
                        Math.min(MESSAGE_TITLE_LENGTH, messagePO.getMessageTitle().length()));
            }
            param[4] = messageTitle;
            if (messagePO.getMessageContent() != null) {
                param[5] = dbExecutor.createSqlParameterBytes(messagePO.getMessageContent(),
                        0, messagePO.getMessageContent().length);
            } else {
                param[5] = new byte[] {};
            }
            param[6] = messagePO.getSenderId();
            // The effective date is copied as given, so a null here clears FEFFECTIVEDATE on the
            // row.
            param[7] = messagePO.getEffectiveDate();
            param[8] = messagePO.getMessageId();
            paramsList.add(param);
        }
        dbExecutor.executeBatch(
                "UPDATE T_ABI_MESSAGE SET FMESSAGELEVEL=?,FMESSAGETYPE=?,FBIZTYPE=?,FBIZID=?,"
                        + "FTITLE=?,FMESSAGECONTENT=?,FSENDERID=?,FEFFECTIVEDATE=? WHERE FID=?",
                paramsList);
    }

    /**
     * Inserts many messages in one batch using ids the caller has already put on each PO; unlike
     * saveMessage, no id is generated and a null send date is stored as null instead of now.
     */
    public void insertList(List<MessagePO> insertMessageList)
            throws AbstractIntegratedException, SQLException {
        List<Object[]> paramsList = new ArrayList<>(insertMessageList.size());
        for (MessagePO messagePO : insertMessageList) {
            // Eleven values per row, ordered as in the INSERT column list: id, level, type, biz
            // type, biz id, title, content, sender, send date, effective date, app type.
            Object[] param = new Object[11];
            param[0] = messagePO.getMessageId();
            param[1] = messagePO.getMessageLevel();
            param[2] = messagePO.getMessageType();
            param[3] = messagePO.getBizType();
            param[4] = messagePO.getBizId();
            String messageTitle = messagePO.getMessageTitle();
            if (StringUtils.isNotEmpty(messageTitle)) {
                messageTitle = messagePO.getMessageTitle().substring(0,
                        Math.min(MESSAGE_TITLE_LENGTH, messagePO.getMessageTitle().length()));
            }
            param[5] = messageTitle;
            if (messagePO.getMessageContent() != null) {
                param[6] = dbExecutor.createSqlParameterBytes(messagePO.getMessageContent(),
                        0, messagePO.getMessageContent().length);
            } else {
                param[6] = new byte[] {};
            }
            param[7] = messagePO.getSenderId();
            param[8] = messagePO.getSendDate();
            param[9] = messagePO.getEffectiveDate();
            param[10] = messagePO.getAppType();
            paramsList.add(param);
        }
        dbExecutor.executeBatch(
                "INSERT INTO T_ABI_MESSAGE(FID,FMESSAGELEVEL,FMESSAGETYPE,FBIZTYPE,FBIZID,FTITLE,"
                        + "FMESSAGECONTENT,FSENDERID,FSENDDATE,FEFFECTIVEDATE,FAPPTYPE) "
                        + "values (?,?,?,?,?,?,?,?,?,?,?)", paramsList);
    }

    /**
     * Removes only the message row; receiver rows in T_ABI_MESSAGE_RECEIVER_REL are not touched by
     * this statement.
     */
    public void deleteById(String messageId) throws AbstractIntegratedException, SQLException {
        dbExecutor.execute("DELETE FROM T_ABI_MESSAGE WHERE FID=?", new Object[] {messageId});
    }

    public void deleteByIds(
            Set<String> deleteMessageIdList)
            throws AbstractIntegratedException, SQLException {
        // Ids are copied in the set's iteration order, and that order supplies the placeholder
        // values produced by the builder sized to the same count.
        List<String> params = new ArrayList<>(10);
        params.addAll(deleteMessageIdList);
        InSqlConditionBuilder inSqlConditionBuilder = new InSqlConditionBuilder(
                deleteMessageIdList.size());
        StringBuilder sql = new StringBuilder("DELETE FROM T_ABI_MESSAGE WHERE ");
        sql.append(inSqlConditionBuilder.build("FID"));
        dbExecutor.execute(sql.toString(), params.toArray());
    }

    /**
     * Maps each receiver id to the biz ids of messages it received. The first branch reads FBIZID
     * of AUTHORIZED_NEWS messages; the second takes FPUBLISHID from sync records linked to
     * LAPP_SYNC_ROLE messages through their sync group.
     */
    public Map<String, List<String>> queryBizIdsByUserId(
            Set<String> receiverUserIdList)
            throws AbstractIntegratedException, SQLException {
        List<Object> paramList = new ArrayList<>();
        StringBuilder sql = new StringBuilder();

        //1. 权授消息查询
        sql.append("SELECT QM.FBIZID,QMR.FRECEVIERID  FROM T_ABI_MESSAGE QM ");
        sql.append("LEFT JOIN T_ABI_MESSAGE_RECEIVER_REL QMR ON QM.FID=QMR.FMESSAGEID ");
        sql.append("WHERE QMR.FRECEVIERID IN (");
        // One placeholder per user id; the same text is appended to both branches, so the user ids
        // are added to the parameter list twice, each batch followed by that branch's biz type.
        StringBuffer whereUserIdParamStr = new StringBuffer("?");
        for (int i = 1; i < receiverUserIdList.size(); i++) {
            whereUserIdParamStr.append(",?");
        }
        paramList.addAll(receiverUserIdList);
        sql.append(whereUserIdParamStr);
        sql.append(") AND QM.FBIZTYPE = ? ");
        paramList.add(BizTypeEnum.AUTHORIZED_NEWS.getBizType());

        //2. 互联发布接收消息查询
        sql.append(" UNION ALL ");
        // 发布版消息sql
        sql.append(
                "SELECT LSR.FPUBLISHID AS FBIZID,QMR.FRECEVIERID  FROM T_ABI_MESSAGE QM ");
        sql.append("LEFT JOIN T_ABI_MESSAGE_RECEIVER_REL QMR ON QM.FID=QMR.FMESSAGEID ");
        sql.append("LEFT JOIN T_ABI_PUB_LAPP_SYNC_GROUP LSG ON QM.FID=LSG.FMESSAGEID ");
        // Both joins to the sync tables are LEFT JOINs, so a matching message with no group or
        // record still yields a row whose FBIZID is null, and that null is added to the user's
        // list.
        sql.append("LEFT JOIN T_ABI_PUB_LAPP_SYNC_RECORD LSR ON LSG.FID=LSR.FGROUPID ");
        // 接收消息记录表sql
        sql.append("WHERE QMR.FRECEVIERID IN (");
        sql.append(whereUserIdParamStr);
        paramList.addAll(receiverUserIdList);
        sql.append(") AND QM.FBIZTYPE = ? ");
        paramList.add(BizTypeEnum.LAPP_SYNC_ROLE.getBizType());
        return dbExecutor.query(sql.toString(), paramList.toArray(),
                new ResultHandler<Map<String, List<String>>>() {
                    @Override
                    public Map<String, List<String>> handle(ResultSet rs) throws SQLException {
                        // Users with no matching rows are absent from the map rather than mapped
                        // to an empty list; duplicate biz ids for a user are all kept, in row
                        // order.
                        Map<String, List<String>> resultMap = new HashMap<>();
                        while (rs.next()) {
                            String bizId = rs.getString("FBIZID");
                            String userId = rs.getString("FRECEVIERID");
                            if (resultMap.get(userId) == null) {
                                resultMap.put(userId, new ArrayList<>());
                            }
                            resultMap.get(userId).add(bizId);
                        }
                        return resultMap;
                    }
                });
    }

    /**
     * @Description 查询没有任何接收记录的业务消息ID
     **/
    public List<String> queryUnReceiverId() throws AbstractIntegratedException, SQLException {
        // Lists ids of BIZ_NEWS messages that have no receiver row for any user: the LEFT JOIN
        // leaves QMR.FID null only when no relation row references the message.
        Object[] params = new Object[1];
        params[0] = MessageTypeEnum.BIZ_NEWS.getMessageType();
        StringBuilder sql = new StringBuilder(
                "SELECT QM.FID AS FMESSAGEID  FROM (SELECT FID FROM T_ABI_MESSAGE WHERE FMESSAGETYPE = ?)  ");
        sql.append("QM LEFT JOIN T_ABI_MESSAGE_RECEIVER_REL QMR ON QM.FID=QMR.FMESSAGEID  ");
        sql.append("WHERE QMR.FID IS NULL");
        return dbExecutor.query(sql.toString(), params, new ResultHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> messageIds = new ArrayList<>(10);
                while (rs.next()) {
                    String messageId = rs.getString("FMESSAGEID");
                    messageIds.add(messageId);
                }
                return messageIds;
            }
        });
    }

    /**
     * @Description 删除发送时间早于指定时间的业务消息
     **/
    public void deleteOrderThanOnYead(Date currentDate)
            throws AbstractIntegratedException, SQLException {
        // Deletes BIZ_NEWS messages sent strictly before the given time; a message sent exactly at
        // that time is kept. Receiver rows are not deleted by this statement.
        StringBuilder sql = new StringBuilder(
                "DELETE FROM T_ABI_MESSAGE WHERE FSENDDATE < ? AND FMESSAGETYPE = ?");
        Object[] params = new Object[2];
        params[0] = currentDate;
        params[1] = MessageTypeEnum.BIZ_NEWS.getMessageType();
        dbExecutor.execute(sql.toString(), params);
    }
}
