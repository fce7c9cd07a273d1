/*
 * Holds messages waiting to be pushed, addressed by receiver open id. It keeps separate read and
 * deleted flags as converted strings. Reads can include or exclude logically deleted rows and are
 * ordered newest first. Removal is either logical, by setting FISDELETED, or physical, by deleting
 * the row. countUnRead goes around getDO and reads one aggregate column through a result getter.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.lightapp.model.share.MessageDO;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 待推送的消息
 */
public class MessageRepository extends AbstractRepository<MessageDO> {

    /**
     * The caller chooses whether to list deleted or live messages; both lists are ordered by
     * newest creation time first.
     */
    public List<MessageDO> findByReceiveOpenId(String receiveOpenId, boolean isDeleted) {
        String sql = getSelectedSql() + "WHERE FRECEIVEOPENID = ? AND FISDELETED = ? ORDER BY FCREATETIME DESC";
        return queryList(sql, new Object[] { receiveOpenId, convertBoolToString(isDeleted) });
    }

    /**
     * Unlike findByReceiveOpenId, this always excludes logically deleted messages.
     */
    public List<MessageDO> findByReceiveOpenIdAndUnionId(String receiveOpenId, String unionId) {
        String sql = getSelectedSql() + "WHERE FRECEIVEOPENID = ? AND FUNIONID = ? AND FISDELETED = ? ORDER BY FCREATETIME DESC";
        return queryList(sql, new Object[] { receiveOpenId, unionId, convertBoolToString(false) });
    }

    /**
     * Counts messages whose read flag is false, with the deleted flag matching the argument. For
     * example, 3 unread live messages and 1 unread deleted one give 3 when isDeleted is false.
     */
    public int countUnRead(String receiveOpenId, boolean isDeleted) {
        String sql = "SELECT COUNT(1) AS FCOUNT FROM " + getTable() + " WHERE FRECEIVEOPENID = ? AND FISREADED = ? AND FISDELETED = ?";
        return query(sql, new Object[] { receiveOpenId, convertBoolToString(false), convertBoolToString(isDeleted) },
                new com.dornemex.abi.lightapp.repository.helper.IResultGetter<Integer>() {
                    @Override
                    public Integer getResult(ResultSet rs) throws SQLException {
                        // The count is read by the FCOUNT alias given in the SELECT, not by column
                        // position.
                        return rs.getInt("FCOUNT");
                    }
                });
    }

    /**
     * Physically removes the rows, including ones already marked deleted.
     */
    public void deleteByReceiveOpenIdAndUnionId(String receiveOpenId, String unionId) {
        String sql = "DELETE FROM " + getTable() + " WHERE FRECEIVEOPENID = ? AND FUNIONID = ?";
        execute(sql, new Object[] { receiveOpenId, unionId });
    }

    /**
     * Only sets the deleted flag and leaves FUPDATETIME unchanged. The receiver condition means a
     * message addressed to another open id is not touched.
     */
    public void logicDelete(long id, String receiveOpenId) {
        String sql = "UPDATE " + getTable() + " SET FISDELETED = ? WHERE FID = ? AND FRECEIVEOPENID = ?";
        execute(sql, new Object[] { convertBoolToString(true), id, receiveOpenId });
    }

    public void deleteByIdAndOpenId(long id, String openId) {
        // The same open id is bound twice, so the row is removed if the caller is either its
        // receiver or its sender.
        String sql = "DELETE FROM " + getTable() + " WHERE FID = ? AND (FRECEIVEOPENID = ? OR FSENDOPENID = ?)";
        execute(sql, new Object[] { id, openId, openId });
    }

    @Override
    protected MessageDO getDO(ResultSet rs) throws SQLException {
        MessageDO messageDO = new MessageDO();
        messageDO.setId(rs.getLong("FID"));
        messageDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
        messageDO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        messageDO.setReceiveOpenId(rs.getString("FRECEIVEOPENID"));
        messageDO.setSendOpenId(rs.getString("FSENDOPENID"));
        messageDO.setUnionId(rs.getString("FUNIONID"));
        // getLong turns a NULL reply or sharing id into 0.
        messageDO.setReplyId(rs.getLong("FREPLYID"));
        messageDO.setSharingId(rs.getLong("FSHARINGID"));
        messageDO.setContent(rs.getString("FCONTENT"));
        messageDO.setReaded(convertStringToBool(rs.getString("FISREADED")));
        messageDO.setDeleted(convertStringToBool(rs.getString("FISDELETED")));
        return messageDO;
    }

    @Override
    protected String[] getFields() {
        return new String[] { "FID", "FCREATETIME", "FUPDATETIME", "FRECEIVEOPENID", "FSENDOPENID", "FUNIONID", "FREPLYID", "FSHARINGID", "FCONTENT", "FISREADED", "FISDELETED" };
    }

    @Override
    protected Map<String, Object> getFieldValue(MessageDO objDO) {
        Map<String, Object> result = new HashMap<>();
        result.put("FID", objDO.getId());
        result.put("FCREATETIME", objDO.getCreateTime());
        result.put("FUPDATETIME", objDO.getUpdateTime());
        result.put("FRECEIVEOPENID", objDO.getReceiveOpenId());
        result.put("FSENDOPENID", objDO.getSendOpenId());
        result.put("FUNIONID", objDO.getUnionId());
        result.put("FREPLYID", objDO.getReplyId());
        result.put("FSHARINGID", objDO.getSharingId());
        result.put("FCONTENT", objDO.getContent());
        result.put("FISREADED", convertBoolToString(objDO.isReaded()));
        result.put("FISDELETED", convertBoolToString(objDO.isDeleted()));
        return result;
    }

    @Override
    protected String getTable() {
        return TableHelper.getTableName(MessageDO.class);
    }
}
