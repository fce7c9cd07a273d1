/*
 * Manages portal directories in t_abi_publish_portal_directory; each belongs to a space and may
 * sit under a parent directory. Reads, update and delete filter on both directory id and space id,
 * so an id from another space neither matches nor changes anything. Insert and update first call
 * checkNameExists and throw a name-duplicate exception if a sibling under the same parent already
 * has the name. Two count methods report child directories and publish records in
 * t_abi_publish_record for a directory, and mapToVO turns every row into a VO.
 */
package com.dornemex.abi.newpublish.dao.impl;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.sqlcondition.InSqlConditionBuilder;
import com.dornemex.abi.newpublish.dao.IPublishPortalDirectoryDao;
import com.dornemex.abi.newpublish.exception.PublishPortalDirectoryManagementException;
import com.dornemex.abi.newpublish.model.PublishPortalDirectoryPO;
import com.dornemex.abi.newpublish.model.PublishPortalDirectoryVO;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PublishPortalDirectoryDaoImpl implements IPublishPortalDirectoryDao {

    private IDBExecutor dbExecutor;

    public PublishPortalDirectoryDaoImpl(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    @Override
    public List<PublishPortalDirectoryVO> findBySpace(String spaceId) throws AbstractIntegratedException, SQLException {
        // Lists every directory of the space, newest first by creation time.
        String sql = "SELECT FID, FNAME, FPARENTID, FSPACEID, FCREATORID, FMODIFIERID, FCREATETIME, FMODIFIEDTIME " +
                     "FROM t_abi_publish_portal_directory WHERE FSPACEID = ? ORDER BY FCREATETIME DESC";
        return dbExecutor.query(sql, new Object[]{spaceId}, new ResultHandler<List<PublishPortalDirectoryVO>>() {
            @Override
            public List<PublishPortalDirectoryVO> handle(ResultSet rs) throws SQLException {
                List<PublishPortalDirectoryVO> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(mapToVO(rs));
                }
                return list;
            }
        });
    }

    @Override
    public PublishPortalDirectoryVO findByIdAndSpace(String id, String spaceId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FID, FNAME, FPARENTID, FSPACEID, FCREATORID, FMODIFIERID, FCREATETIME, FMODIFIEDTIME " +
                     "FROM t_abi_publish_portal_directory WHERE FID = ? AND FSPACEID = ?";
        return dbExecutor.query(sql, new Object[]{id, spaceId}, new ResultHandler<PublishPortalDirectoryVO>() {
            @Override
            public PublishPortalDirectoryVO handle(ResultSet rs) throws SQLException {
                // Returns null when no row matches, including when the id exists but belongs to
                // another space.
                if (rs.next()) {
                    return mapToVO(rs);
                }
                return null;
            }
        });
    }

    @Override
    public String insert(PublishPortalDirectoryPO po) throws AbstractIntegratedException, SQLException, PublishPortalDirectoryManagementException {
        // Check name duplicate (same parent)
        String parentId = po.getParentId() != null ? po.getParentId() : "";
        // A null parent becomes an empty string, both for the sibling check and for the stored
        // FPARENTID, so top-level directories are checked against each other. The empty exclude id
        // lets every existing sibling with this name count.
        if (checkNameExists(po.getSpaceId(), parentId, po.getName(), "")) {
            throw PublishPortalDirectoryManagementException.nameDuplicate();
        }
        // The id is generated here, not taken from the po, and returned so the caller learns it.
        String id = UUID.randomUUID().toString();
        String sql = "INSERT INTO t_abi_publish_portal_directory " +
                     "(FID, FNAME, FPARENTID, FSPACEID, FCREATORID, FMODIFIERID, FCREATETIME, FMODIFIEDTIME) " +
                     "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        int idx = 0;
        Object[] params = new Object[8];
        params[idx++] = id;
        params[idx++] = po.getName();
        params[idx++] = parentId;
        params[idx++] = po.getSpaceId();
        params[idx++] = po.getCreatorId();
        params[idx++] = po.getModifierId();
        // Both timestamps get the current time and any times on the po are ignored. The parameter
        // order must match the column list above.
        params[idx++] = new Date();
        params[idx] = new Date();
        dbExecutor.execute(sql, params);
        return id;
    }

    @Override
    public void update(PublishPortalDirectoryPO po) throws AbstractIntegratedException, SQLException, PublishPortalDirectoryManagementException {
        // Check name duplicate (same parent, excluding self)
        String parentId = po.getParentId() != null ? po.getParentId() : "";
        // Passing the directory's own id excludes its row, so saving it under an unchanged name is
        // not reported as a duplicate.
        if (checkNameExists(po.getSpaceId(), parentId, po.getName(), po.getId())) {
            throw PublishPortalDirectoryManagementException.nameDuplicate();
        }
        String sql = "UPDATE t_abi_publish_portal_directory " +
                     "SET FNAME = ?, FMODIFIERID = ?, FMODIFIEDTIME = ? " +
                     "WHERE FID = ? AND FSPACEID = ?";
        // Only name, modifier and modified time are written, and a null modified time falls back
        // to now. This statement does not change parent or space.
        Object[] params = new Object[]{
                po.getName(), po.getModifierId(), po.getModifiedTime() != null ? po.getModifiedTime() : new Date(),
                po.getId(), po.getSpaceId()
        };
        dbExecutor.execute(sql, params);
    }

    @Override
    public void delete(String id, String spaceId) throws AbstractIntegratedException, SQLException {
        // Removes only the row matching both id and space. Child directories and publish records
        // are left in place; countChildren and countRecordsByDirectory report them.
        String sql = "DELETE FROM t_abi_publish_portal_directory WHERE FID = ? AND FSPACEID = ?";
        dbExecutor.execute(sql, new Object[]{id, spaceId});
    }

    @Override
    public void deleteBySpaceId(String spaceId) throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM t_abi_publish_portal_directory WHERE FSPACEID = ?";
        dbExecutor.execute(sql, new Object[]{spaceId});
    }

    @Override
    public boolean checkNameExists(String spaceId, String parentId, String name, String excludeId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT COUNT(1) FROM t_abi_publish_portal_directory " +
                     "WHERE FSPACEID = ? AND FPARENTID = ? AND FNAME = ? AND FID != ?";
        // A null exclude id becomes an empty string, so the FID != ? comparison always has a bound
        // value.
        String actualExcludeId = excludeId != null ? excludeId : "";
        return dbExecutor.query(sql, new Object[]{spaceId, parentId, name, actualExcludeId}, new ResultHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                // True only when the count row exists and is above zero. A name held only by the
                // excluded row gives 0 and so false.
                return rs.next() && rs.getInt(1) > 0;
            }
        });
    }

    @Override
    public int countChildren(String parentId, String spaceId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT COUNT(1) FROM t_abi_publish_portal_directory WHERE FPARENTID = ? AND FSPACEID = ?";
        return dbExecutor.query(sql, new Object[]{parentId, spaceId}, new ResultHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                // A missing count row reads as zero children.
                return rs.next() ? rs.getInt(1) : 0;
            }
        });
    }

    @Override
    public int countRecordsByDirectory(String directoryId, String spaceId) throws AbstractIntegratedException, SQLException {
        // Counts publish records, not directories, that point to this directory within the space.
        String sql = "SELECT COUNT(1) FROM t_abi_publish_record WHERE FDIRECTORYID = ? AND FSPACEID = ?";
        return dbExecutor.query(sql, new Object[]{directoryId, spaceId}, new ResultHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                return rs.next() ? rs.getInt(1) : 0;
            }
        });
    }

    @Override
    public List<PublishPortalDirectoryVO> findByIds(List<String> directoryIds) throws AbstractIntegratedException, SQLException {
        // Null or empty input returns an empty list without querying. No ORDER BY is applied, so
        // rows need not follow the order of directoryIds.
        if (directoryIds == null || directoryIds.isEmpty()) {
            return new ArrayList<>();
        }
        // The IN condition is sized to the id count, and the ids bound in list order fill its
        // placeholders.
        InSqlConditionBuilder builder = new InSqlConditionBuilder(directoryIds.size());
        String sql = "SELECT FID, FNAME, FPARENTID, FSPACEID, FCREATORID, FMODIFIERID, FCREATETIME, FMODIFIEDTIME " +
                "FROM t_abi_publish_portal_directory WHERE " + builder.build("FID");
        return dbExecutor.query(sql, directoryIds.toArray(), new ResultHandler<List<PublishPortalDirectoryVO>>() {
            @Override
            public List<PublishPortalDirectoryVO> handle(ResultSet rs) throws SQLException {
                List<PublishPortalDirectoryVO> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(mapToVO(rs));
                }
                return list;
            }
        });
    }

    /**
     * Copies id, name, parent, space and the two timestamps, so VOs from every read here carry
     * only these fields.
     */
    private PublishPortalDirectoryVO mapToVO(ResultSet rs) throws SQLException {
        PublishPortalDirectoryVO vo = new PublishPortalDirectoryVO();
        vo.setId(rs.getString("FID"));
        vo.setName(rs.getString("FNAME"));
        vo.setParentId(rs.getString("FPARENTID"));
        vo.setSpaceId(rs.getString("FSPACEID"));
        vo.setCreateTime(rs.getTimestamp("FCREATETIME"));
        vo.setModifiedTime(rs.getTimestamp("FMODIFIEDTIME"));
        return vo;
    }
}
