/*
 * Implements the subject persistence contract by binding values into the statements in
 * SubjectSqlContent and running them through an injected database executor. Reads go through
 * anonymous result handlers that map each row either to a persistence object with raw timestamps
 * or to a view object whose times are preformatted strings. Saves, name checks and moves store and
 * match a missing directory id as an empty string, so these calls agree on what no directory looks
 * like. Batch reads and deletes build their SQL from a prefix plus an IN condition sized to the id
 * list.
 */
package com.dornemex.abi.subject.dao.newabi.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.subject.dao.newabi.ISubjectDao;
import com.dornemex.abi.subject.dao.newabi.SubjectSqlContent;
import com.dornemex.abi.subject.model.SubjectPO;
import com.dornemex.abi.subject.model.SubjectVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SubjectDaoImpl implements ISubjectDao {

    private IDBExecutor dbExecutor;

    /**
     * Used by every view mapping; gives 24-hour strings with second precision.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public SubjectDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public String saveOrUpdateSubject(SubjectPO subjectPO) throws AbstractIntegratedException, SQLException {
        String id = subjectPO.getId();
        if (StringUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            // A null directory id is stored as an empty string, the same value checkNameExist
            // binds for null, so the name check can find the row.
            Object[] params = new Object[]{
                    id,
                    subjectPO.getSubjectDirectoryId() != null ? subjectPO.getSubjectDirectoryId() : "",
                    subjectPO.getName(),
                    subjectPO.getDescription(),
                    subjectPO.getSpaceId(),
                    subjectPO.getCreatorId(),
                    subjectPO.getCreateTime() != null ? subjectPO.getCreateTime() : new Date(),
                    subjectPO.getModifierId(),
                    new Date()
            };
            dbExecutor.execute(SubjectSqlContent.INSERT_SUBJECT, params);
        } else {
            Object[] params = new Object[]{
                    subjectPO.getName(),
                    subjectPO.getDescription(),
                    subjectPO.getSubjectDirectoryId() != null ? subjectPO.getSubjectDirectoryId() : "",
                    subjectPO.getModifierId(),
                    new Date(),
                    id,
                    subjectPO.getSpaceId()
            };
            dbExecutor.execute(SubjectSqlContent.UPDATE_SUBJECT, params);
        }
        return id;
    }

    @Override
    public SubjectPO getById(String subjectId) throws AbstractIntegratedException, SQLException {
        // Not scoped by space; only the first row is mapped, and null comes back when no subject
        // has the id.
        return dbExecutor.query(SubjectSqlContent.GET_SUBJECT_BY_ID, new Object[]{subjectId},
                new ResultHandler<SubjectPO>() {
                    @Override
                    public SubjectPO handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return mapResultSetToPO(rs);
                        }
                        return null;
                    }
                });
    }

    @Override
    public List<SubjectPO> listByIds(List<String> subjectIds) throws AbstractIntegratedException, SQLException {
        // A null or empty list returns a new empty list without touching the database, so no empty
        // IN condition is ever built.
        if (CollectionUtils.isEmpty(subjectIds)) {
            return new ArrayList<>();
        }
        // The builder is sized to the id count and the ids are bound in list order; nothing here
        // reorders rows to follow the list, and unknown ids are simply absent.
        InSqlConditionBuilder builder = new InSqlConditionBuilder(subjectIds.size());
        String idInCondition = builder.build("FID");
        String sql = SubjectSqlContent.LIST_SUBJECT_BY_IDS + idInCondition;
        return dbExecutor.query(sql, subjectIds.toArray(), new ResultHandler<List<SubjectPO>>() {
            @Override
            public List<SubjectPO> handle(ResultSet rs) throws SQLException {
                List<SubjectPO> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(mapResultSetToPO(rs));
                }
                return list;
            }
        });
    }

    @Override
    public List<SubjectVO> listSubjects(String spaceId, String subjectDirectoryId)
            throws AbstractIntegratedException, SQLException {
        String sql;
        Object[] params;
        // Subjects without a directory are stored with an empty directory id, so passing null or
        // an empty id here lists the whole space rather than only those subjects.
        if (StringUtils.isEmpty(subjectDirectoryId)) {
            // 列出空间下所有课题
            sql = SubjectSqlContent.LIST_SUBJECT_BY_SPACE;
            params = new Object[]{spaceId};
        } else {
            sql = SubjectSqlContent.LIST_SUBJECT_BY_DIRECTORY;
            params = new Object[]{spaceId, subjectDirectoryId};
        }
        return dbExecutor.query(sql, params, new ResultHandler<List<SubjectVO>>() {
            @Override
            public List<SubjectVO> handle(ResultSet rs) throws SQLException {
                List<SubjectVO> voList = new ArrayList<>();
                while (rs.next()) {
                    voList.add(mapResultSetToVO(rs));
                }
                return voList;
            }
        });
    }

    @Override
    public SubjectPO getByName(String spaceId, String name) throws AbstractIntegratedException, SQLException {
        // Returns the first of the rows with this name anywhere in the space, or null.
        return dbExecutor.query(SubjectSqlContent.GET_SUBJECT_BY_NAME,
                new Object[]{spaceId, name},
                new ResultHandler<SubjectPO>() {
                    @Override
                    public SubjectPO handle(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return mapResultSetToPO(rs);
                        }
                        return null;
                    }
                });
    }

    @Override
    public void deleteSubject(String spaceId, String id) throws AbstractIntegratedException, SQLException {
        // Bound as id then space id to follow the WHERE clause; a subject in another space is left
        // in place.
        dbExecutor.execute(SubjectSqlContent.DELETE_SUBJECT, new Object[]{id, spaceId});
    }

    @Override
    public void deleteSubjects(String spaceId, List<String> ids) throws AbstractIntegratedException, SQLException {
        // Returning early on a null or empty list keeps an empty IN condition out of the DELETE.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        InSqlConditionBuilder builder = new InSqlConditionBuilder(ids.size());
        String idInCondition = builder.build("FID");
        String sql = SubjectSqlContent.DELETE_SUBJECT_BY_IDS_PREFIX + idInCondition;

        // 参数：先是 spaceId，然后是 ids
        List<Object> params = new ArrayList<>(ids.size() + 1);
        // The prefix places FSPACEID before the IN condition, which is why spaceId must be added
        // ahead of the ids.
        params.add(spaceId);
        params.addAll(ids);
        dbExecutor.execute(sql, params.toArray());
    }

    @Override
    public boolean checkNameExist(String spaceId, String subjectDirectoryId, String name, String excludeId)
            throws AbstractIntegratedException, SQLException {
        // 确保 subjectDirectoryId 不为 null（null 转为空字符串）
        String actualDirectoryId = subjectDirectoryId != null ? subjectDirectoryId : "";

        // An empty excludeId runs the plain count; otherwise that subject is left out, so renaming
        // a subject to its current name reports no clash. The result is true only for a returned
        // count above zero, and no row at all yields false.
        if (StringUtils.isEmpty(excludeId)) {
            return dbExecutor.query(SubjectSqlContent.CHECK_SUBJECT_NAME_EXIST_FOR_SAVE,
                    new Object[]{spaceId, actualDirectoryId, name},
                    new ResultHandler<Boolean>() {
                        @Override
                        public Boolean handle(ResultSet rs) throws SQLException {
                            return rs.next() && rs.getInt(1) > 0;
                        }
                    });
        } else {
            return dbExecutor.query(SubjectSqlContent.CHECK_SUBJECT_NAME_EXIST_FOR_UPDATE,
                    new Object[]{spaceId, actualDirectoryId, name, excludeId},
                    new ResultHandler<Boolean>() {
                        @Override
                        public Boolean handle(ResultSet rs) throws SQLException {
                            return rs.next() && rs.getInt(1) > 0;
                        }
                    });
        }
    }

    @Override
    public void updateModifyDate(String subjectId) throws AbstractIntegratedException, SQLException {
        // Touches only the modified time and matches on id alone, without a space check.
        dbExecutor.execute(SubjectSqlContent.UPDATE_SUBJECT_MODIFY_TIME, new Object[]{new Date(), subjectId});
    }

    @Override
    public void moveSubject(String targetSpaceId, String id, String targetDirectoryId)
            throws AbstractIntegratedException, SQLException {
        // Null becomes an empty string, the same value saves store for a subject with no
        // directory.
        String actualDirectoryId = targetDirectoryId != null ? targetDirectoryId : "";
        dbExecutor.execute(SubjectSqlContent.MOVE_SUBJECT_TO_DIRECTORY,
                new Object[]{actualDirectoryId, targetSpaceId, new Date(), id});
    }

    @Override
    public void batchMoveSubjects(String targetSpaceId, List<String> ids, String targetDirectoryId)
            throws AbstractIntegratedException, SQLException {
        String actualDirectoryId = targetDirectoryId != null ? targetDirectoryId : "";
        // Runs one update per id, each stamped with its own current time; an empty list executes
        // nothing.
        for (String id : ids) {
            dbExecutor.execute(SubjectSqlContent.MOVE_SUBJECT_TO_DIRECTORY,
                    new Object[]{actualDirectoryId, targetSpaceId, new Date(), id});
        }
    }

    /**
     * Reads columns by name, so every query passed here must select all nine subject columns, as
     * each subject SELECT in SubjectSqlContent does.
     */
    private SubjectPO mapResultSetToPO(ResultSet rs) throws SQLException {
        SubjectPO po = new SubjectPO();
        po.setId(rs.getString("FID"));
        po.setSubjectDirectoryId(rs.getString("FSUBJECTDIRECTORYID"));
        po.setName(rs.getString("FNAME"));
        po.setDescription(rs.getString("FDESCRIPTION"));
        po.setSpaceId(rs.getString("FSPACEID"));
        po.setCreatorId(rs.getString("FCREATORID"));
        po.setCreateTime(rs.getTimestamp("FCREATETIME"));
        po.setModifierId(rs.getString("FMODIFIERID"));
        po.setModifiedTime(rs.getTimestamp("FMODIFIEDTIME"));
        return po;
    }

    /**
     * Leaves creator and modifier ids out, and keeps a date field unset when its timestamp is null
     * instead of formatting it.
     */
    private SubjectVO mapResultSetToVO(ResultSet rs) throws SQLException {
        SubjectVO vo = new SubjectVO();
        vo.setId(rs.getString("FID"));
        vo.setSubjectDirectoryId(rs.getString("FSUBJECTDIRECTORYID"));
        vo.setName(rs.getString("FNAME"));
        vo.setDescription(rs.getString("FDESCRIPTION"));
        vo.setSpaceId(rs.getString("FSPACEID"));
        // 将 Date 对象转换为格式化的字符串
        java.util.Date createTime = rs.getTimestamp("FCREATETIME");
        java.util.Date modifyTime = rs.getTimestamp("FMODIFIEDTIME");
        if (createTime != null) {
            vo.setCreateDate(dateFormat.format(createTime));
        }
        if (modifyTime != null) {
            vo.setModifyDate(dateFormat.format(modifyTime));
        }
        return vo;
    }

    @Override
    public boolean existById(String id) throws AbstractIntegratedException, SQLException {
        // True when at least one row has the id, across all spaces.
        return dbExecutor.query(SubjectSqlContent.EXIST_SUBJECT_BY_ID, new Object[]{id}, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                return rs.next() && rs.getInt(1) > 0;
            }
        });
    }
}
