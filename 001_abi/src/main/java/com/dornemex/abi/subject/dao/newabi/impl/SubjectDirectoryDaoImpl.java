/*
 * Reads and writes analysis-subject directory rows in T_ABI_SUBJECT_DIRECTORY through the injected
 * IDBExecutor, and every statement is scoped by space id. Writes go through execute with
 * positional parameters. Reads go through query, with an anonymous ResultHandler that turns the
 * ResultSet into a PO, a VO list, a count or a flag. A null parent id is stored and searched as an
 * empty string, so root directories share the parent "". saveDirectory and updateDirectory call
 * checkNameExist first and throw before writing when a sibling already uses the name.
 */
package com.dornemex.abi.subject.dao.newabi.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.subject.dao.newabi.ISubjectDirectoryDao;
import com.dornemex.abi.subject.exception.SubjectDirectoryDuplicateNameException;
import com.dornemex.abi.subject.model.SubjectDirectoryPO;
import com.dornemex.abi.subject.model.SubjectDirectoryVO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * 分析主题目录 DAO 实现类
 */
public class SubjectDirectoryDaoImpl implements ISubjectDirectoryDao {

    /**
     * Runs every statement; it is supplied once by the constructor and never replaced here.
     */
    private IDBExecutor dbExecutor;
    /**
     * Used by mapToVO to render timestamps as 24-hour strings in year-month-day hour:minute:second
     * form.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public SubjectDirectoryDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    /**
     * Returns the new random UUID as the directory id. The duplicate check passes "" as excludeId,
     * so FID != '' leaves every stored row in the search. Creation and modification times are both
     * set to the current time.
     */
    @Override
    public String saveDirectory(SubjectDirectoryPO po) throws SubjectDirectoryDuplicateNameException, AbstractIntegratedException, SQLException {
        if (checkNameExist(po.getSpaceId(), po.getName(), po.getParentId() != null ? po.getParentId() : "", "")) {
            throw new SubjectDirectoryDuplicateNameException();
        }
        String id = UUID.randomUUID().toString();
        Object[] params = {id, po.getName(), po.getSpaceId(), po.getParentId() != null ? po.getParentId() : "",
                po.getCreatorId(), new java.util.Date(), po.getModifierId(), new java.util.Date()};
        dbExecutor.execute("INSERT INTO T_ABI_SUBJECT_DIRECTORY " +
                "(FID, FNAME, FSPACEID, FPARENTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", params);
        return id;
    }

    /**
     * Renames or moves a directory. The duplicate check excludes the directory's own id, so saving
     * it with its unchanged name does not clash with itself. Creator and creation time are left
     * untouched. The WHERE on both id and space means an id from another space matches no row.
     */
    @Override
    public void updateDirectory(SubjectDirectoryPO po) throws SubjectDirectoryDuplicateNameException, AbstractIntegratedException, SQLException {
        if (checkNameExist(po.getSpaceId(), po.getName(), po.getParentId() != null ? po.getParentId() : "", po.getId())) {
            throw new SubjectDirectoryDuplicateNameException();
        }
        Object[] params = {po.getName(), po.getParentId() != null ? po.getParentId() : "",
                po.getModifierId(), new java.util.Date(), po.getId(), po.getSpaceId()};
        dbExecutor.execute("UPDATE T_ABI_SUBJECT_DIRECTORY SET FNAME=?, FPARENTID=?, FMODIFIERID=?, FMODIFIEDTIME=? " +
                "WHERE FID=? AND FSPACEID=?", params);
    }

    /**
     * Returns the first matching row as a PO with raw timestamps, or null when the id is absent
     * from that space.
     */
    @Override
    public SubjectDirectoryPO getById(String spaceId, String id) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(
                "SELECT FID, FNAME, FSPACEID, FPARENTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME " +
                "FROM T_ABI_SUBJECT_DIRECTORY WHERE FID=? AND FSPACEID=?", new Object[]{id, spaceId}, new ResultHandler<SubjectDirectoryPO>() {
                    @Override
                    public SubjectDirectoryPO handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return mapToPO(rs);
                        }
                        return null;
                    }
                });
    }

    /**
     * Lists the direct children of parentId, newest first, and null selects root directories
     * stored with the parent "". Returns an empty list, not null, when there are none.
     */
    @Override
    public List<SubjectDirectoryVO> listByParent(String spaceId, String parentId) throws AbstractIntegratedException, SQLException {
        final String actualParentId = parentId != null ? parentId : "";
        return dbExecutor.query(
                "SELECT FID, FNAME, FSPACEID, FPARENTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME " +
                "FROM T_ABI_SUBJECT_DIRECTORY WHERE FSPACEID=? AND FPARENTID=? ORDER BY FCREATETIME DESC",
                new Object[]{spaceId, actualParentId}, new ResultHandler<List<SubjectDirectoryVO>>() {
                    @Override
                    public List<SubjectDirectoryVO> handle(ResultSet rs) throws SQLException {
                        List<SubjectDirectoryVO> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(mapToVO(rs));
                        }
                        return list;
                    }
                });
    }

    /**
     * Deletes only this one row; child directories and subjects linked to it are not touched here.
     */
    @Override
    public void deleteDirectory(String spaceId, String id) throws AbstractIntegratedException, SQLException {
        dbExecutor.execute("DELETE FROM T_ABI_SUBJECT_DIRECTORY WHERE FID=? AND FSPACEID=?", new Object[]{id, spaceId});
    }

    @Override
    public void deleteDirectories(String spaceId, List<String> ids) throws AbstractIntegratedException, SQLException {
        // Returning before any SQL is built keeps an IN condition with zero entries from being
        // produced.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        InSqlConditionBuilder builder = new InSqlConditionBuilder(ids.size());
        String idInCondition = builder.build("FID");
        String sql = "DELETE FROM T_ABI_SUBJECT_DIRECTORY WHERE FSPACEID=? AND " + idInCondition;
        // The parameter order must follow the SQL: the space id for FSPACEID=? comes first, then
        // the ids for the FID condition in list order. For example, ids [a, b] give [spaceId, a,
        // b], hence the capacity of ids.size()+1.
        List<Object> params = new ArrayList<>(ids.size() + 1);
        params.add(spaceId);
        params.addAll(ids);
        dbExecutor.execute(sql, params.toArray());
    }

    /**
     * True when another directory in the same space and parent already has this name. Root must be
     * passed as "" rather than null, because FPARENTID = NULL matches no row in SQL. A null
     * excludeId becomes "" and then excludes nothing.
     */
    @Override
    public boolean checkNameExist(String spaceId, String name, String parentId, String excludeId) throws AbstractIntegratedException, SQLException {
        final String actualExcludeId = excludeId != null ? excludeId : "";
        return dbExecutor.query(
                "SELECT COUNT(1) FROM T_ABI_SUBJECT_DIRECTORY WHERE FSPACEID=? AND FNAME=? AND FPARENTID=? AND FID != ?",
                new Object[]{spaceId, name, parentId, actualExcludeId}, new ResultHandler<Boolean>() {
                    @Override
                    public Boolean handle(ResultSet rs) throws SQLException {
                        // COUNT without GROUP BY yields one row; the rs.next() guard still returns
                        // false if none arrives.
                        return rs.next() && rs.getInt(1) > 0;
                    }
                });
    }

    /**
     * Counts T_ABI_SUBJECT rows linked to the directory within the space, and gives 0 if no row
     * comes back.
     */
    @Override
    public int countSubjectsByDirectory(String spaceId, String directoryId) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(
                "SELECT COUNT(1) FROM T_ABI_SUBJECT WHERE FSPACEID=? AND FSUBJECTDIRECTORYID=?",
                new Object[]{spaceId, directoryId}, new ResultHandler<Integer>() {
                    @Override
                    public Integer handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return rs.getInt(1);
                        }
                        return 0;
                    }
                });
    }

    /**
     * Returns every directory of the space as a flat list, newest first; the parent id in each VO
     * lets a caller rebuild the tree.
     */
    @Override
    public List<SubjectDirectoryVO> listBySpaceId(String spaceId) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(
                "SELECT FID, FNAME, FSPACEID, FPARENTID, FCREATORID, FCREATETIME, FMODIFIERID, FMODIFIEDTIME " +
                "FROM T_ABI_SUBJECT_DIRECTORY WHERE FSPACEID=? ORDER BY FCREATETIME DESC",
                new Object[]{spaceId}, new ResultHandler<List<SubjectDirectoryVO>>() {
                    @Override
                    public List<SubjectDirectoryVO> handle(ResultSet rs) throws SQLException {
                        List<SubjectDirectoryVO> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(mapToVO(rs));
                        }
                        return list;
                    }
                });
    }

    /**
     * Copies all eight columns and keeps the timestamps as Date values.
     */
    private SubjectDirectoryPO mapToPO(ResultSet rs) throws SQLException {
        SubjectDirectoryPO po = new SubjectDirectoryPO();
        po.setId(rs.getString("FID"));
        po.setName(rs.getString("FNAME"));
        po.setSpaceId(rs.getString("FSPACEID"));
        po.setParentId(rs.getString("FPARENTID"));
        po.setCreatorId(rs.getString("FCREATORID"));
        po.setCreateTime(rs.getTimestamp("FCREATETIME"));
        po.setModifierId(rs.getString("FMODIFIERID"));
        po.setModifiedTime(rs.getTimestamp("FMODIFIEDTIME"));
        return po;
    }

    /**
     * Unlike mapToPO, this does not copy the creator and modifier ids, and it turns times into
     * strings via dateFormat.
     */
    private SubjectDirectoryVO mapToVO(ResultSet rs) throws SQLException {
        SubjectDirectoryVO vo = new SubjectDirectoryVO();
        vo.setId(rs.getString("FID"));
        vo.setName(rs.getString("FNAME"));
        vo.setSpaceId(rs.getString("FSPACEID"));
        vo.setParentId(rs.getString("FPARENTID"));
        java.util.Date createTime = rs.getTimestamp("FCREATETIME");
        java.util.Date modifyTime = rs.getTimestamp("FMODIFIEDTIME");
        // getTimestamp returns null for SQL NULL, and such dates are left unset on the VO rather
        // than formatted.
        if (createTime != null) {
            vo.setCreateDate(dateFormat.format(createTime));
        }
        if (modifyTime != null) {
            vo.setModifyDate(dateFormat.format(modifyTime));
        }
        return vo;
    }
}
