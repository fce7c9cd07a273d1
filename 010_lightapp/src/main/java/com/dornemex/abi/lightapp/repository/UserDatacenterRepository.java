/*
 * Reads and writes rows of the user–datacenter relation table, where each row holds a user id, a
 * datacenter id and a last-used time. The bulk methods build an IN list sized to the given
 * collection. They pass parameters in the exact order of the placeholders, so any single-value
 * parameter goes before the list. The overridden hooks share one column set: getDO reads it,
 * getFields lists it and getFieldValue fills it. A new column must be added to all three together.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.lightapp.model.datacenter.UserDatacenterRelationDO;
import com.dornemex.abi.lightapp.repository.helper.IResultGetter;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用户数据中心k - v：用户id - 数据中心id
 */
public class UserDatacenterRepository extends AbstractRepository<UserDatacenterRelationDO>{

    /**
     * 根据数据中心和用户ID删除关联关系
     * @param datacenterId 数据中心ID
     * @param userIds 用户ID列表
     */
    public void deleteByDatacenterIdAndUserIds(long datacenterId,Set<Long> userIds){
        List<Object> params = new ArrayList<>();
        // datacenterId is added before the ids because FDATACENTERID = ? comes before the IN list
        // in the statement; the ids then follow in the set's iteration order.
        params.add(datacenterId);
        params.addAll(userIds);
        String sql = "DELETE FROM " + getTable() + " A WHERE A.FDATACENTERID = ? AND A.FUSERID IN (" + getQuestionStr(userIds.size()) + ")";
        this.execute(sql,params.toArray());
    }

    public void updateLastUsedTime(long id){
        // The timestamp comes from the application's clock at call time, not from the database.
        Date now = new Date();
        String sql = "UPDATE " + getTable() + " SET FLASTUSEDTIME = ? WHERE FID = ?";
        // Parameter order matches the statement: the new time for SET, then the row id for WHERE.
        this.execute(sql,new Object[]{now,id});
    }

    public void updateLastUsedTime(Date lastUsedTime,List<Long> ids){
        List<Object> params = new ArrayList<>();
        params.add(lastUsedTime);
        // Duplicate ids in the list only add repeated placeholders; IN still updates each matching
        // row once, and all rows get the same lastUsedTime.
        params.addAll(ids);
        String sql = "UPDATE " + getTable() + " SET FLASTUSEDTIME = ? WHERE FID IN (" + getQuestionStr(ids.size()) + ")";
        this.execute(sql,params.toArray());
    }
    /**
     * 查询指定数据中心下用的用户ID列表
     *
     * @param datacenterId 数据中心id
     * @return 用户id列表
     */
    public List<Long> findByDatacenterId(long datacenterId) {
        String sql = "SELECT FUSERID FROM " + getTable() + " WHERE FDATACENTERID = ?";
        // Only FUSERID is selected, so a getter reads that single column instead of the full-row
        // mapping; getLong yields 0 if the column is NULL.
        return queryList(sql, new Object[]{datacenterId}, new IResultGetter<Long>() {
            @Override
            public Long getResult(ResultSet rs) throws SQLException {
                return rs.getLong("FUSERID");
            }
        });
    }

    /**
     * 根据数据中心id和用户列表 查询指定数据中心下的指定用户使用关联关系
     *
     * @param datacenterId 数据中心ID
     * @param userIds 用户ID列表
     * @return  用户和数据中心的关联关系
     */
    public List<UserDatacenterRelationDO> findByDatacenterIdAndUserIdIn(long datacenterId,Set<Long> userIds) {
        List<Object> params = new ArrayList<>();
        params.add(datacenterId);
        params.addAll(userIds);
        String sql = getSelectedSql() + " WHERE FDATACENTERID = ? AND FUSERID IN (" + getQuestionStr(userIds.size()) + ")";
        return queryList(sql, params.toArray());
    }

    /**
     * 根据用户列表 查询指定用户的数据中心关联关系
     *
     * @param userIds 用户ID列表
     * @return  用户和数据中心的关联关系
     */
    public List<UserDatacenterRelationDO> findByUserIdIn(Set<Long> userIds) {
        String sql = getSelectedSql() + " WHERE FUSERID IN (" + getQuestionStr(userIds.size()) + ")";
        // The same set gives both the placeholder count and the parameters, so the two stay
        // aligned; rows for every datacenter of each user are returned.
        return queryList(sql, userIds.toArray());
    }

    public List<UserDatacenterRelationDO> findByExternalUserIdAndExternalUserType(String externalUserId,String externalUserType){
        // Alias A is needed because both tables have FID. externalUserType is compared directly to
        // the stored column, so callers pass the persisted text, not a UserType.
        String sql = getSelectedSql("A") + " INNER JOIN " + TableHelper.T_ABI_APP_USER + " B ON A.FUSERID = B.FID WHERE " +
                "B.FEXTERNALUSERID = ? AND B.FEXTERNALUSERTYPE = ?";
        return queryList(sql,new Object[]{externalUserId,externalUserType});
    }

    @Override
    protected UserDatacenterRelationDO getDO(ResultSet rs) throws SQLException {
        UserDatacenterRelationDO relationDO = new UserDatacenterRelationDO();
        // getLong turns a NULL id column into 0, and getTimestamp below returns null for a NULL
        // last-used time.
        relationDO.setId(rs.getLong("FID"));
        relationDO.setUserId(rs.getLong("FUSERID"));
        relationDO.setDatacenterId(rs.getLong("FDATACENTERID"));
        relationDO.setLastUsedTime(rs.getTimestamp("FLASTUSEDTIME"));
        return relationDO;
    }

    @Override
    protected String[] getFields() {
        // A new array is built on every call, so callers may change it without affecting later
        // calls.
        String[] fields = new String[]{
                "FID","FUSERID","FDATACENTERID","FLASTUSEDTIME"
        };
        return fields;
    }

    @Override
    protected Map<String, Object> getFieldValue(UserDatacenterRelationDO objDO) {
        // Keys must match the names in getFields exactly; a HashMap keeps no column order.
        Map<String,Object> result = new HashMap<>();
        result.put("FID",objDO.getId());
        result.put("FUSERID",objDO.getUserId());
        result.put("FDATACENTERID",objDO.getDatacenterId());
        result.put("FLASTUSEDTIME",objDO.getLastUsedTime());
        return result;
    }

    @Override
    protected String getTable() {
        // Resolves to t_abi_app_user_dc_r through TableHelper's class map.
        return TableHelper.getTableName(UserDatacenterRelationDO.class);
    }
}
