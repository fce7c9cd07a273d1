/*
 * Reads and writes rows of t_abi_resource_directory through an injected IDBExecutor. Result rows
 * are mapped into ResourceDirectoryVO objects, and inserts and updates take their values from a
 * ResourceDirectoryPO. Every statement uses ? placeholders, and the params array must follow the
 * same order as those placeholders. create and update call checkNameExists before writing, so a
 * name already used under the same subject, resource type and parent raises
 * ResourceDirectoryNameDuplicateException. Multi-id operations size their IN clause with
 * InSqlConditionBuilder, and countResourceByDirectoryIds reads the separate T_ABI_RESOURCE table.
 */
package com.dornemex.abi.resource.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.resource.dao.IResourceDirectoryDao;
import com.dornemex.abi.resource.exception.ResourceDirectoryNameDuplicateException;
import com.dornemex.abi.resource.model.ResourceDirectoryPO;
import com.dornemex.abi.resource.model.ResourceDirectoryVO;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResourceDirectoryDaoImpl implements IResourceDirectoryDao {

    /**
     * Runs every query and statement in this class; set once by the constructor.
     */
    private IDBExecutor dbExecutor;

    public ResourceDirectoryDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }


    /**
     * Always filters by subject, and filters by resource type only when one is given. Rows come
     * back newest first because they are ordered by FCreateTime descending.
     */
    @Override
    public List<ResourceDirectoryVO> findList(String subjectId, String resourceType)
            throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FParentID, FName, FResourceType, FSubjectID, FCreatorID, " +
                "FModifierID, FCreateTime, FModifiedTime " +
                "FROM t_abi_resource_directory " +
                "WHERE FSubjectID = ?";
        
        // Holds bind values in the same order as the ? marks appended to sql.
        List<Object> params = new ArrayList<>(10);
        params.add(subjectId);
        
        // The type placeholder and its value are appended together so the list stays aligned with
        // the SQL. A null or empty type leaves only the subject filter.
        if (StringUtils.isNotEmpty(resourceType)) {
            sql += " AND FResourceType = ?";
            params.add(resourceType);
        }
        
        sql += " ORDER BY FCreateTime DESC";

        // FCreatorID and FModifierID are selected but not copied into the VO. When no rows match,
        // the handler returns an empty list, not null.
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<List<ResourceDirectoryVO>>() {
            @Override
            public List<ResourceDirectoryVO> handle(ResultSet rs) throws SQLException {
                List<ResourceDirectoryVO> voList = new ArrayList<>(10);
                while (rs.next()) {
                    ResourceDirectoryVO vo = new ResourceDirectoryVO();
                    vo.setId(rs.getString("FID"));
                    vo.setParentId(rs.getString("FParentID"));
                    vo.setName(rs.getString("FName"));
                    vo.setResourceType(rs.getString("FResourceType"));
                    vo.setSubjectId(rs.getString("FSubjectID"));
                    vo.setCreateTime(rs.getTimestamp("FCreateTime"));
                    vo.setModifiedTime(rs.getTimestamp("FModifiedTime"));
                    voList.add(vo);
                }
                return voList;
            }
        });
    }

    /**
     * Returns null when no row has the given id. The domain's ancestor walks rely on that null as
     * their stop signal.
     */
    @Override
    public ResourceDirectoryVO findById(String resourceDirectoryId)
            throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(
            "SELECT FID, FParentID, FName, FResourceType, FSubjectID, FCreatorID, " +
            "FModifierID, FCreateTime, FModifiedTime " +
            "FROM t_abi_resource_directory " +
            "WHERE FID = ?",
            new Object[]{resourceDirectoryId},
            new ResultHandler<ResourceDirectoryVO>() {
                @Override
                public ResourceDirectoryVO handle(ResultSet rs) throws SQLException {
                    // Only the first row is read; any further rows are ignored.
                    if (rs.next()) {
                        ResourceDirectoryVO vo = new ResourceDirectoryVO();
                        vo.setId(rs.getString("FID"));
                        vo.setParentId(rs.getString("FParentID"));
                        vo.setName(rs.getString("FName"));
                        vo.setResourceType(rs.getString("FResourceType"));
                        vo.setSubjectId(rs.getString("FSubjectID"));
                        vo.setCreateTime(rs.getTimestamp("FCreateTime"));
                        vo.setModifiedTime(rs.getTimestamp("FModifiedTime"));
                        return vo;
                    }
                    return null;
                }
            }
        );
    }

    /**
     * Checks for a duplicate name, generates an id, inserts the row and returns the new id.
     */
    @Override
    public String create(ResourceDirectoryPO resourceDirectoryPO)
            throws AbstractIntegratedException, SQLException, ResourceDirectoryNameDuplicateException {
        String name = resourceDirectoryPO.getName();
        String subjectId = resourceDirectoryPO.getSubjectId();
        String resourceType = resourceDirectoryPO.getResourceType();
        String parentId = resourceDirectoryPO.getParentId();
        // A blank parent id is stored as the empty string, which marks a top-level directory. The
        // same normalized value is used for the duplicate check, so the check and the stored row
        // agree.
        String actualParentId = StringUtils.isBlank(parentId) ? "" : parentId;
        
        // Passing a null excludeId makes any existing row with this name count as a duplicate.
        if (checkNameExists(subjectId, resourceType, actualParentId, name, null)) {
            throw new ResourceDirectoryNameDuplicateException();
        }
        
        // The id is generated before the insert so it can be bound as FID and returned to the
        // caller.
        String resourceDirectoryId = dbExecutor.genStringId("t_abi_resource_directory");
        // Values follow the INSERT column list exactly. Creation and modification times are both
        // set to the current time.
        Object[] params = new Object[]{
            resourceDirectoryId,
            actualParentId,
            name,
            resourceType,
            subjectId,
            resourceDirectoryPO.getCreatorId(),
            resourceDirectoryPO.getModifierId(),
            new Date(),
            new Date()
        };

        dbExecutor.execute(
            "INSERT INTO t_abi_resource_directory " +
            "(FID, FParentID, FName, FResourceType, FSubjectID, FCreatorID, FModifierID, FCreateTime, FModifiedTime) " +
            " VALUES (?,?,?,?,?,?,?,?,?)",
            params
        );

        return resourceDirectoryId;
    }

    /**
     * Changes only name, parent, resource type, modifier and modified time. Subject, creator and
     * creation time stay as stored.
     */
    @Override
    public void update(ResourceDirectoryPO resourceDirectoryPO)
            throws AbstractIntegratedException, SQLException, ResourceDirectoryNameDuplicateException {
        String resourceDirectoryId = resourceDirectoryPO.getId();
        String name = resourceDirectoryPO.getName();
        String subjectId = resourceDirectoryPO.getSubjectId();
        String resourceType = resourceDirectoryPO.getResourceType();
        String parentId = resourceDirectoryPO.getParentId();
        String actualParentId = StringUtils.isBlank(parentId) ? "" : parentId;
        
        // The directory's own id is passed as excludeId, so saving it with an unchanged name is
        // not treated as a duplicate.
        if (checkNameExists(subjectId, resourceType, actualParentId, name, resourceDirectoryId)) {
            throw new ResourceDirectoryNameDuplicateException();
        }
        
        // The first five values fill the SET placeholders in order, and the last one fills the
        // WHERE FID placeholder.
        Object[] params = new Object[]{
            name,
            actualParentId,
            resourceType,
            resourceDirectoryPO.getModifierId(),
            new Date(),
            resourceDirectoryId
        };

        dbExecutor.execute(
            "UPDATE t_abi_resource_directory " +
            "SET FName=?, FParentID=?, FResourceType=?, FModifierID=?, FModifiedTime=? " +
            "WHERE FID=?",
            params
        );
    }

    /**
     * Removes just the row with this id; child directories are not touched.
     */
    @Override
    public void deleteById(String resourceDirectoryId)
            throws AbstractIntegratedException, SQLException {
        dbExecutor.execute(
            "DELETE FROM t_abi_resource_directory WHERE  FID = ?",
            new Object[]{resourceDirectoryId}
        );
    }

    @Override
    public void deleteByIds(List<String> resourceDirectoryIds)
            throws AbstractIntegratedException, SQLException {
        // A null or empty list returns before any IN clause is built or any SQL is executed.
        if (CollectionUtils.isEmpty(resourceDirectoryIds)) {
            return;
        }

        InSqlConditionBuilder builder = new InSqlConditionBuilder(resourceDirectoryIds.size());
        String idInCondition = builder.build("FID");
        String sql = "DELETE FROM t_abi_resource_directory WHERE " + idInCondition;

        // Ids are bound in list order, one per placeholder produced by the builder.
        dbExecutor.execute(sql, resourceDirectoryIds.toArray());
    }

    /**
     * Returns whether a directory with this name already exists under the same subject, resource
     * type and parent. Only the first matching row is examined.
     */
    @Override
    public boolean checkNameExists(String subjectId, String resourceType, String parentId, String name, String excludeId) 
            throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(
            "SELECT FID FROM t_abi_resource_directory WHERE FSubjectID = ? AND FResourceType = ? AND FParentID = ? AND FName = ?",
            new Object[]{subjectId, resourceType, parentId, name},
            new ResultHandler<Boolean>() {
                @Override
                public Boolean handle(ResultSet rs) throws SQLException {
                    if (rs.next()) {
                        // With no excludeId, any matching row means the name is taken.
                        if (excludeId == null) {
                            return true;
                        } 
                        // With an excludeId, a first row whose FID differs means the name is
                        // taken. For example, renaming directory X to a name held only by X itself
                        // returns false.
                        if (!rs.getString("FID").equals(excludeId)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        );
    }

    /**
     * Returns direct children only, in no particular order, or an empty list. Top-level
     * directories match the empty string, since that is what create stores as their parent.
     */
    @Override
    public List<ResourceDirectoryVO> findByParentId(String parentId)
            throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(
            "SELECT FID, FParentID, FName, FResourceType, FSubjectID, FCreatorID, " +
            "FModifierID, FCreateTime, FModifiedTime " +
            "FROM t_abi_resource_directory " +
            "WHERE FParentID = ?",
            new Object[]{parentId},
            new ResultHandler<List<ResourceDirectoryVO>>() {
                @Override
                public List<ResourceDirectoryVO> handle(ResultSet rs) throws SQLException {
                    List<ResourceDirectoryVO> voList = new ArrayList<>(10);
                    while (rs.next()) {
                        ResourceDirectoryVO vo = new ResourceDirectoryVO();
                        vo.setId(rs.getString("FID"));
                        vo.setParentId(rs.getString("FParentID"));
                        vo.setName(rs.getString("FName"));
                        vo.setResourceType(rs.getString("FResourceType"));
                        vo.setSubjectId(rs.getString("FSubjectID"));
                        vo.setCreateTime(rs.getTimestamp("FCreateTime"));
                        vo.setModifiedTime(rs.getTimestamp("FModifiedTime"));
                        voList.add(vo);
                    }
                    return voList;
                }
            }
        );
    }

    /**
     * Counts resources in T_ABI_RESOURCE that belong to the subject and lie in any of the given
     * directories.
     */
    @Override
    public int countResourceByDirectoryIds(String subjectId, List<String> resourceDirectoryIds) 
            throws AbstractIntegratedException, SQLException {
        InSqlConditionBuilder builder = new InSqlConditionBuilder(resourceDirectoryIds.size());
        String idInCondition = builder.build("FRESOURCEDIRECTORYID");

        String sql = "SELECT COUNT(1) FROM T_ABI_RESOURCE WHERE FSUBJECTID = ? AND " + idInCondition;
        // The subject is bound first, then each directory id, matching the order of FSUBJECTID = ?
        // followed by the IN clause. For example, ids [a, b] give params [subjectId, a, b].
        List<Object> params = new ArrayList<>(resourceDirectoryIds.size() + 1);
        params.add(subjectId);
        params.addAll(resourceDirectoryIds);
        return dbExecutor.query(sql, params.toArray(), new ResultHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                // Returns 0 if the count query yields no row.
                return 0;
            }
        });
    }

    /**
     * Fetches the directories whose ids are listed. Result order comes from the database, not from
     * the input list.
     */
    @Override
    public List<ResourceDirectoryVO> listByIds(List<String> ids) throws AbstractIntegratedException, SQLException {
        // An empty or null list returns a new empty list without querying.
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        InSqlConditionBuilder builder = new InSqlConditionBuilder(ids.size());
        String inCondition = builder.build("FID");
        String sql = "SELECT FID, FParentID, FName, FResourceType, FSubjectID, FCreatorID, " +
                "FModifierID, FCreateTime, FModifiedTime " +
                "FROM t_abi_resource_directory WHERE " +
                inCondition;
        return dbExecutor.query(sql, ids.toArray(), new ResultHandler<List<ResourceDirectoryVO>>() {
            @Override
            public List<ResourceDirectoryVO> handle(ResultSet rs) throws SQLException {
                List<ResourceDirectoryVO> voList = new ArrayList<>();
                while (rs.next()) {
                    ResourceDirectoryVO vo = new ResourceDirectoryVO();
                    vo.setId(rs.getString("FID"));
                    vo.setParentId(rs.getString("FParentID"));
                    vo.setName(rs.getString("FName"));
                    vo.setResourceType(rs.getString("FResourceType"));
                    vo.setSubjectId(rs.getString("FSubjectID"));
                    vo.setCreateTime(rs.getTimestamp("FCreateTime"));
                    vo.setModifiedTime(rs.getTimestamp("FModifiedTime"));
                    voList.add(vo);
                }
                return voList;
            }
        });
    }
}
