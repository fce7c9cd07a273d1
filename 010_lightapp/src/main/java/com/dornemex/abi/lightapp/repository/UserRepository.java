/*
 * Maps rows of the user table to UserDO and finds users by external id or union id, or through
 * joins on union id with the analysis and permission tables. Queries that filter analysis rows
 * append the string form of false for FISDELETED after the publish ids, matching the placeholder
 * order. The external user type is stored as text: getFieldValue writes it with toPersistance and
 * getDO reads it back with fromPersistance, so the two must stay inverse.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.lightapp.exception.PersistentModelParseException;
import com.dornemex.abi.lightapp.model.user.UserDO;
import com.dornemex.abi.lightapp.model.user.UserType;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UserRepository extends AbstractRepository<UserDO> {

    /***
     * 根据外部用户id和外部用户类型查询用户
     * @param externalUserId 外部用户id
     * @param userType 外部用户类型
     * @return 用户，不存在时为查询结果的默认值
     */
    public UserDO findByExternalUserIdAndExternalUserType(String externalUserId, UserType userType){
        String sql = getSelectedSql() + " WHERE FEXTERNALUSERID = ? AND FEXTERNALUSERTYPE = ?";
        // The enum is converted to its stored text before binding; a null userType throws
        // NullPointerException here before any query runs.
        return query(sql, new Object[]{externalUserId, userType.toPersistance()});
    }

    public List<UserDO> findByUnionId(String unionId){
        String sql = getSelectedSql() + " WHERE FUNIONID = ?";
        return queryList(sql,new Object[]{unionId});
    }

    /**
     * 根据外部用户id列表获取用户列表
     * @param externalUserIds 外部用户id集合
     * @return 用户列表
     */
    public List<UserDO> findByExternalUserIdIn(Set<String> externalUserIds){
        // Matches on external id alone, so ids of different user types that share the same value
        // are all returned.
        String sql = getSelectedSql() + " WHERE FEXTERNALUSERID IN (" + getQuestionStr(externalUserIds.size()) + ")";
        return queryList(sql,externalUserIds.toArray());
    }

    public List<UserDO> findByUnionIds(Set<String> unionIds){
        String sql = getSelectedSql() + " WHERE FUNIONID IN (" + getQuestionStr(unionIds.size()) + ")";
        return queryList(sql,unionIds.toArray());
    }

    /**
     * 查询权限范围内的用户集合
     * @param publishIds 发布id列表
     * @return 用户列表
     */
    public List<UserDO> findUserDOByPublishIds(List<String> publishIds){
        // There is no DISTINCT, so a user joined to several matching analysis rows comes back once
        // per row.
        String sql = getSelectedSql("A") + " INNER JOIN " + TableHelper.T_ABI_APP_ANALYSIS + " B ON A.FUNIONID = "
                + "B.FUNIONID WHERE B.FPUBLISHID IN (" + getQuestionStr(publishIds.size()) + ")"
                + " AND B.FISDELETED = ?";

        List<Object> params = new ArrayList<>();
        params.addAll(publishIds);
        // The flag goes last because FISDELETED = ? follows the IN list in the statement.
        params.add(convertBoolToString(false));
        return queryList(sql,params.toArray());
    }

    /**
     * 查询范围内拥有查看权限的用户
     * @param publishIds 发布id列表
     * @return 用户列表
     */
    public List<UserDO> findAuthorizedUserDOByPublishIds(List<String> publishIds){
        List<Object> params = new ArrayList<>();
        params.addAll(publishIds);
        params.add(convertBoolToString(false));

        // Joins user C to permission rows B by union id, then to analysis rows A by FANALYSISID.
        // Only users with a permission row for a non-deleted analysis carrying one of the publish
        // ids are returned.
        String sql = getSelectedSql("C") + " INNER JOIN " + TableHelper.T_ABI_APP_PERMPUBLISH
        + " B ON B.FUNIONID = C.FUNIONID INNER JOIN " + TableHelper.T_ABI_APP_ANALYSIS + " A ON A.FID = B.FANALYSISID " +
                " WHERE A.FPUBLISHID IN (" + getQuestionStr(publishIds.size()) + ") AND A.FISDELETED = ? ";

        return queryList(sql, params.toArray());
    }

    public void delUserByUnionId(String unionId) {
        // Removes every user row with this union id, across all external types; rows in other
        // tables stay as they are.
        String sql = "DELETE FROM " + getTable() + " WHERE FUNIONID = ?";
        this.execute(sql,new Object[]{unionId});
    }

    @Override
    protected UserDO getDO(ResultSet rs) throws SQLException {
        UserDO userDO = new UserDO();
        userDO.setId(rs.getLong("FID"));
        userDO.setCreateTime(rs.getTimestamp("FCREATETIME"));
        userDO.setUpdateTime(rs.getTimestamp("FUPDATETIME"));
        userDO.setUnionId(rs.getString("FUNIONID"));
        userDO.setExternalUserId(rs.getString("FEXTERNALUSERID"));
        try {
            userDO.setExternalUserType(UserType.fromPersistance(rs.getString("FEXTERNALUSERTYPE")));
        } catch (PersistentModelParseException e) {
            // getDO may only throw SQLException, so the checked parse failure is wrapped in an
            // unchecked exception; an unknown stored type fails the mapping of that row.
            throw new RuntimeException(e);
        }
        return userDO;
    }

    @Override
    protected String[] getFields() {
        String[] fields = new String[]{
            "FID","FCREATETIME","FUPDATETIME","FUNIONID","FEXTERNALUSERID","FEXTERNALUSERTYPE"
        };
        return fields;
    }

    @Override
    protected Map<String, Object> getFieldValue(UserDO objDO) {
        Map<String,Object> result = new HashMap<>();
        result.put("FID",objDO.getId());
        result.put("FCREATETIME",objDO.getCreateTime());
        result.put("FUPDATETIME",objDO.getUpdateTime());
        result.put("FUNIONID",objDO.getUnionId());
        result.put("FEXTERNALUSERID",objDO.getExternalUserId());
        // A UserDO with no external type throws NullPointerException here.
        result.put("FEXTERNALUSERTYPE",objDO.getExternalUserType().toPersistance());
        return result;
    }

    @Override
    protected String getTable() {
        return TableHelper.getTableName(UserDO.class);
    }
}
