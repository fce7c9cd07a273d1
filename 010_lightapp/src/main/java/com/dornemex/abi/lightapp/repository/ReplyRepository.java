/*
 * Stores review replies on a sharing target, including the sender's name and avatar, the receiver
 * open id, the content, and read and deleted flags. The only custom read returns a target's live
 * replies in posting order. Both flags are converted between booleans and their stored strings
 * through the shared helpers.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.lightapp.model.share.ReplyDO;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 点评回复
 */
public class ReplyRepository extends AbstractRepository<ReplyDO> {

    /**
     * Excludes logically deleted replies and sorts ascending by creation time, so the conversation
     * reads oldest first.
     */
    public List<ReplyDO> findBySharingTargetId(long sharingTargetId) {
        String sql = getSelectedSql() + "WHERE FSHARINGTARGETID = ? AND FISDELETED = ? ORDER BY FCREATETIME";
        // false goes through convertBoolToString so that it compares equal to the stored flag
        // string.
        return queryList(sql, new Object[] { sharingTargetId, convertBoolToString(false) });
    }

    @Override
    protected ReplyDO getDO(ResultSet rs) throws SQLException {
        ReplyDO replyDO = new ReplyDO();
        replyDO.setId(rs.getLong("FID"));
        replyDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
        replyDO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        // A NULL target id reads as 0 through getLong.
        replyDO.setSharingTargetId(rs.getLong("FSHARINGTARGETID"));
        replyDO.setSenderOpenId(rs.getString("FSENDEROPENID"));
        replyDO.setSenderName(rs.getString("FSENDERNAME"));
        replyDO.setAvatar(rs.getString("FAVATAR"));
        replyDO.setReceiveOpenId(rs.getString("FRECEIVEOPENID"));
        replyDO.setContent(rs.getString("FCONTENT"));
        // The read flag is restored with convertStringToBool, the inverse of the conversion used
        // in getFieldValue.
        replyDO.setReaded(convertStringToBool(rs.getString("FISREADED")));
        replyDO.setDeleted(convertStringToBool(rs.getString("FISDELETED")));
        return replyDO;
    }

    @Override
    protected String[] getFields() {
        return new String[] { "FID", "FCREATETIME", "FUPDATETIME", "FSHARINGTARGETID", "FSENDEROPENID", "FSENDERNAME", "FAVATAR", "FRECEIVEOPENID", "FCONTENT", "FISREADED", "FISDELETED" };
    }

    @Override
    protected Map<String, Object> getFieldValue(ReplyDO objDO) {
        Map<String, Object> result = new HashMap<>();
        result.put("FID", objDO.getId());
        result.put("FCREATETIME", objDO.getCreateTime());
        result.put("FUPDATETIME", objDO.getUpdateTime());
        result.put("FSHARINGTARGETID", objDO.getSharingTargetId());
        result.put("FSENDEROPENID", objDO.getSenderOpenId());
        result.put("FSENDERNAME", objDO.getSenderName());
        result.put("FAVATAR", objDO.getAvatar());
        result.put("FRECEIVEOPENID", objDO.getReceiveOpenId());
        result.put("FCONTENT", objDO.getContent());
        // Both flags are always written as converted strings, never as raw booleans.
        result.put("FISREADED", convertBoolToString(objDO.isReaded()));
        result.put("FISDELETED", convertBoolToString(objDO.isDeleted()));
        return result;
    }

    @Override
    protected String getTable() {
        return TableHelper.getTableName(ReplyDO.class);
    }
}
