/*
 * Stores each user's sort position, FSEQ, for items of a given OrderTargetTypeEnum, keyed by union
 * id and target id. Every target lookup or delete pairs the target id with the type's persisted
 * form, so ids of different types are kept apart. The type argument must not be null in those
 * methods, because toPersistance is called on it directly.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.lightapp.model.analysis.OrderDO;
import com.dornemex.abi.lightapp.model.analysis.OrderTargetTypeEnum;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户对目录、分析的排序
 */
public class OrderRepository extends AbstractRepository<OrderDO> {

    /**
     * Returns all of the user's order rows across every type, ascending by FSEQ.
     */
    public List<OrderDO> loadByUnionId(String unionId) {
        String sql = getSelectedSql() + "WHERE FUNIONID = ? ORDER BY FSEQ";
        return queryList(sql, new Object[] { unionId });
    }

    /**
     * Reads a single row for the user, target and type triple.
     */
    public OrderDO loadByUnionIdAndTargetId(String unionId, long targetId, OrderTargetTypeEnum type) {
        String sql = getSelectedSql() + "WHERE FUNIONID = ? AND FTARGETID = ? AND FTYPE = ?";
        return query(sql, new Object[] { unionId, targetId, type.toPersistance() });
    }

    /**
     * Removes the ordering of one target for all users.
     */
    public void deleteByTargetId(long targetId, OrderTargetTypeEnum type) {
        String sql = "DELETE FROM " + getTable() + " WHERE FTARGETID = ? AND FTYPE = ?";
        execute(sql, new Object[] { targetId, type.toPersistance() });
    }

    /**
     * A null or empty list returns early, which avoids building an IN clause with no placeholders.
     */
    public void deleteByTargetIds(List<Long> targetIds, OrderTargetTypeEnum type) {
        if (targetIds == null || targetIds.isEmpty()) {
            return;
        }
        // getQuestionStr(size) supplies the placeholders for the ids, followed by one more
        // placeholder for the type.
        String sql = "DELETE FROM " + getTable() + " WHERE FTARGETID IN (" + getQuestionStr(targetIds.size())
                + ") AND FTYPE = ?";
        // The parameters are the ids in list order with the type appended last, matching the
        // placeholder order. For example, ids [5, 9] give parameters [5, 9, typeString].
        List<Object> params = new ArrayList<Object>(targetIds);
        params.add(type.toPersistance());
        execute(sql, params.toArray());
    }

    public void deleteByUnionId(String unionId) {
        String sql = "DELETE FROM " + getTable() + " WHERE FUNIONID = ?";
        execute(sql, new Object[] { unionId });
    }

    public void deleteByUnionIdAndTargetId(String unionId, long targetId, OrderTargetTypeEnum type) {
        String sql = "DELETE FROM " + getTable() + " WHERE FUNIONID = ? AND FTARGETID = ? AND FTYPE = ?";
        execute(sql, new Object[] { unionId, targetId, type.toPersistance() });
    }

    @Override
    protected OrderDO getDO(ResultSet rs) throws SQLException {
        OrderDO orderDO = new OrderDO();
        orderDO.setId(rs.getLong("FID"));
        orderDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
        orderDO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        orderDO.setUnionId(rs.getString("FUNIONID"));
        orderDO.setTargetId(rs.getLong("FTARGETID"));
        orderDO.setType(OrderTargetTypeEnum.fromPersistance(rs.getString("FTYPE")));
        orderDO.setSeq(rs.getLong("FSEQ"));
        return orderDO;
    }

    @Override
    protected String[] getFields() {
        return new String[] { "FID", "FCREATETIME", "FUPDATETIME", "FUNIONID", "FTARGETID", "FTYPE", "FSEQ" };
    }

    @Override
    protected Map<String, Object> getFieldValue(OrderDO objDO) {
        Map<String, Object> result = new HashMap<>();
        result.put("FID", objDO.getId());
        result.put("FCREATETIME", objDO.getCreateTime());
        result.put("FUPDATETIME", objDO.getUpdateTime());
        result.put("FUNIONID", objDO.getUnionId());
        result.put("FTARGETID", objDO.getTargetId());
        // A null type is stored as NULL, whereas the query methods above need a non-null type.
        result.put("FTYPE", objDO.getType() == null ? null : objDO.getType().toPersistance());
        result.put("FSEQ", objDO.getSeq());
        return result;
    }

    @Override
    protected String getTable() {
        return TableHelper.getTableName(OrderDO.class);
    }
}
