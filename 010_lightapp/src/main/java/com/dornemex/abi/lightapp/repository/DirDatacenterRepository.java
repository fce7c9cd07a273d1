/*
 * Keeps the links between directories and datacenters in one relation table and offers lookups and
 * deletes keyed by datacenter, directory or publish ids. Each method builds SQL whose IN list has
 * as many placeholders as its collection has items, via getQuestionStr, and fills a parameter
 * array in the same order as those placeholders before calling the inherited execute or queryList.
 * Results are read either by an inline IResultGetter or through getDO, which uses the same column
 * names as getFields and getFieldValue.
 */
package com.dornemex.abi.lightapp.repository;

import com.dornemex.abi.lightapp.model.datacenter.DirDatacenterRelationDO;
import com.dornemex.abi.lightapp.repository.helper.IResultGetter;
import com.dornemex.abi.lightapp.repository.helper.TableHelper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DirDatacenterRepository extends AbstractRepository<DirDatacenterRelationDO> {


    /**
     * 删除数据中心上的目录映射关系
     *
     * @param datacenterId 数据中心ID
     * @param unionIds     目录联合ID列表
     */
    public void deleteByDatacenterIdAndUnionIds(long datacenterId, Set<String> unionIds) {
        // The datacenter id goes first because its placeholder comes before the IN list; for
        // datacenter 7 and two union ids the array is [7, u1, u2] against three placeholders.
        List<Object> params = new ArrayList<>();
        params.add(datacenterId);
        params.addAll(unionIds);
        // Union ids are turned into directory ids inside the database by a subquery on the
        // directory table, so only links whose directory has a matching FUNIONID are removed.
        String sql = "DELETE FROM " + getTable() + " A WHERE A.FDATACENTERID = ? " +
                "AND A.FDIRECTORYID IN " +
                " (SELECT D.FID FROM " + "t_abi_app_directory" + " D WHERE D.FUNIONID IN (" + getQuestionStr(unionIds.size()) + "))";
        execute(sql, params.toArray());
    }

    /**
     * 根据数据中心ID查找目录ID列表
     *
     * @param datacenterId 数据中心ID
     * @return 目录ID列表
     */
    public List<Long> findByDatacenterId(long datacenterId) {
        String sql = "SELECT FDIRECTORYID FROM " + getTable() + " WHERE FDATACENTERID = ?";
        return this.queryList(sql, new Object[]{datacenterId}, new IResultGetter<Long>() {
            @Override
            public Long getResult(ResultSet rs) throws SQLException {
                return rs.getLong("FDIRECTORYID");
            }
        });
    }


    /**
     * 根据数据中心ID和目录ID列表找出目录ID列表
     *
     * @param datacenterId 数据中心ID
     * @param directoryIds 目录ID列表
     * @return 目录ID列表
     */
    public List<Long> findByDatacenterIdAndDirectoryIdIn(long datacenterId, List<Long> directoryIds) {
        // Acts as a filter: it returns only those of the given directory ids that are linked to
        // this datacenter.
        String sql = "SELECT FDIRECTORYID FROM " + getTable() + " WHERE FDATACENTERID = ? AND FDIRECTORYID IN (" + getQuestionStr(directoryIds.size()) + ")";
        List<Object> params = new ArrayList<>();
        params.add(datacenterId);
        params.addAll(directoryIds);
        return this.queryList(sql, params.toArray(), new IResultGetter<Long>() {
            @Override
            public Long getResult(ResultSet rs) throws SQLException {
                return rs.getLong("FDIRECTORYID");
            }
        });
    }

    /**
     * 根据发布ID列表找到数据中心ID列表
     *
     * @param publishIds 发布ID列表
     * @return 数据中心ID列表
     */
    public List<Long> findByPublishIds(List<String> publishIds) {
        // Publish ids are added before the deleted flag because their placeholders come first in
        // the WHERE clause.
        List<Object> params = new ArrayList<>();
        params.addAll(publishIds);
        // The false flag, in the string form convertBoolToString gives, is matched against
        // B.FISDELETED so analysis rows marked deleted are left out.
        params.add(convertBoolToString(false));
        // DISTINCT returns a datacenter once even when several matching analysis rows or
        // directories lead to it.
        String sql = "SELECT DISTINCT A.FDATACENTERID FROM " + getTable() + " A INNER JOIN " + "t_abi_app_analysis" + " B ON A.FDIRECTORYID = B.FDIRECTORYID " +
                "WHERE B.FPUBLISHID IN (" + getQuestionStr(publishIds.size()) + ") AND B.FISDELETED = ?";
        return this.queryList(sql, params.toArray(), new IResultGetter<Long>() {
            @Override
            public Long getResult(ResultSet rs) throws SQLException {
                return rs.getLong("FDATACENTERID");
            }
        });
    }

    /**
     * 根据目录ID删除目录和数据中心的关系
     *
     * @param directoryId 目录ID
     */
    public void deleteByDirectoryId(long directoryId) {
        String sql = "DELETE FROM " + this.getTable() + " A WHERE A.FDIRECTORYID = ?";
        this.execute(sql, new Object[]{directoryId});
    }

    public void deleteByDirectoryIds(List<Long> directoryIds) {
        String sql = "DELETE FROM " + this.getTable() + " A WHERE A.FDIRECTORYID IN (" + getQuestionStr(directoryIds.size()) + ")";
        // The ids are used as the whole parameter array, one for each placeholder.
        this.execute(sql, directoryIds.toArray());
    }

    /**
     * 根据目录ID列表找出关系
     *
     * @param directoryIds 目录ID列表
     * @return 目录和数据中心关系列表
     */
    public List<DirDatacenterRelationDO> findByDirectoryIdIn(Set<Long> directoryIds) {
        // Set order does not matter here because each id only has to match something in the IN
        // list.
        String sql = this.getSelectedSql() + " WHERE FDIRECTORYID IN (" + getQuestionStr(directoryIds.size()) + ")";
        return this.queryList(sql, directoryIds.toArray());
    }

    /**
     * 根据目录ID列表找到所属数据中心，返回"数据中心ID,数据中心名称,目录ID"列表
     *
     * @param directoryIds 目录ID列表
     * @return "数据中心ID,数据中心名称,目录ID"列表
     */
    public List<Object[]> findDatacenterByDirectoryIdIn(Set<Long> directoryIds) {
        String sql = "SELECT A.FID, A.FACCOUNTNAME, B.FDIRECTORYID FROM t_abi_app_datacenter A "
                + " INNER JOIN " + this.getTable() + " B ON A.FID = B.FDATACENTERID WHERE B.FDIRECTORYID IN (" + getQuestionStr(directoryIds.size()) + ")";
        return this.queryList(sql, directoryIds.toArray(), new IResultGetter<Object[]>() {
            @Override
            public Object[] getResult(ResultSet rs) throws SQLException {

                // The array is read by position: index 0 is the datacenter FID, 1 its
                // FACCOUNTNAME, 2 the linked directory id. A datacenter appears once for each
                // matching directory.
                Object[] result = new Object[3];
                result[0] = rs.getLong("FID");
                result[1] = rs.getString("FACCOUNTNAME");
                result[2] = rs.getLong("FDIRECTORYID");
                return result;
            }
        });
    }


    @Override
    protected DirDatacenterRelationDO getDO(ResultSet rs) throws SQLException {
        // Column names here must match those in getFields and getFieldValue.
        DirDatacenterRelationDO dirDatacenterRelationDO = new DirDatacenterRelationDO();
        dirDatacenterRelationDO.setId(rs.getLong("FID"));
        dirDatacenterRelationDO.setDirectoryId(rs.getLong("FDIRECTORYID"));
        dirDatacenterRelationDO.setDatacenterId(rs.getLong("FDATACENTERID"));
        return dirDatacenterRelationDO;
    }

    @Override
    protected String[] getFields() {
        return new String[]{"FID", "FDIRECTORYID", "FDATACENTERID"};
    }

    @Override
    protected Map<String, Object> getFieldValue(DirDatacenterRelationDO objDO) {

        // The keys are the same three column names that getFields lists.
        Map<String, Object> result = new HashMap<>();
        result.put("FID", objDO.getId());
        result.put("FDIRECTORYID", objDO.getDirectoryId());
        result.put("FDATACENTERID", objDO.getDatacenterId());
        return result;
    }

    @Override
    protected String getTable() {
        // The table name comes from the DO class, so every query above runs against that table.
        return TableHelper.getTableName(DirDatacenterRelationDO.class);
    }
}
