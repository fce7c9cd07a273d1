/*
 * Reads and writes rows of the collaboration lock table through a shared IDBExecutor, using the
 * SQL text held in CollaborationSqlConstant. Inserts and deletes pass positional parameters
 * straight to execute, while each query hands execute's ResultSet to an anonymous ResultHandler
 * that maps columns FID, FRESOURCEID and FHOLDERID onto a CollaborationLock. Every lock read back
 * is marked EXPLICIT_LOCK, since the table holds no type column.
 */
package com.dornemex.abi.collaboration.dao;

import com.dornemex.abi.collaboration.model.CollaborationLock;
import com.dornemex.abi.collaboration.model.LockType;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.util.CollectionUtils;
import com.dornemex.abi.util.SqlUtil;
import com.dornemex.abi.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollaborationLockDao {
    
    /**
     * Every method runs through this executor, which is fixed at construction.
     */
    private IDBExecutor dbExecutor;

    public CollaborationLockDao(IDBExecutor dbExecutor) {
        super();
        this.dbExecutor = dbExecutor;
    }

    public void insertLock(CollaborationLock lock) throws AbstractIntegratedException, SQLException {
        // sql param index
        int index = 0;
        // Three slots, filled in the column order FID, FRESOURCEID, FHOLDERID of the insert
        // statement.
        Object[] params = new Object[3];
        
        params[index++] = lock.getId();
        params[index++] = lock.getResourceId();
        // No post-increment here: index is already 2, the last slot.
        params[index] = lock.getHolderId();
        
        // execute
        dbExecutor.execute(CollaborationSqlConstant.INSERT_COLLABORATION_LOCK, params);
    }
    
    /**
     * Removes only the row held by this holder, so another holder's lock on the same resource
     * stays.
     */
    public void deleteLock(String resourceId, String holderId) throws AbstractIntegratedException, SQLException {
        dbExecutor.execute(CollaborationSqlConstant.DELETE_COLLABORATION_LOCK, new Object[] {resourceId, holderId});
    }
    
    public void deleteLockByResourceIds(List<String> resourceIds) throws AbstractIntegratedException, SQLException {
        // A null or empty list returns before any SQL runs, so no statement with an empty IN list
        // is built.
        if (CollectionUtils.isEmpty(resourceIds)) {
            return;
        }
        
        // build sql
        String sql = SqlUtil.appendInCondition(CollaborationSqlConstant.DELETE_COLLABORATION_LOCKS, resourceIds.size());
        
        // The ids are bound in list order, matching the placeholder count passed to
        // appendInCondition.
        dbExecutor.execute(sql, resourceIds.toArray());
    }
    
    public CollaborationLock queryLock(String resourceId, String holderId) throws AbstractIntegratedException,
                                                                          SQLException {
        // build sql
        String sql = CollaborationSqlConstant.QUERY_COLLABORATION_LOCK;
        Object[] params;
        
        // With no holder given, any lock on the resource matches; otherwise the holder must also
        // match, e.g. ("r1", "u1") binds both values.
        if (StringUtils.isEmpty(holderId)) {
            params = new Object[] {resourceId};
        } else {
            sql += " AND FHOLDERID = ?";
            params = new Object[] {resourceId, holderId};
        }
        
        return dbExecutor.query(sql, params, new ResultHandler<CollaborationLock>() {

            @Override
            public CollaborationLock handle(ResultSet rs) throws SQLException {
                // Only the first row is read; null means no matching lock.
                if (rs.next()) {
                    
                    CollaborationLock lock = new CollaborationLock();
                    lock.setId(rs.getString("FID"));
                    lock.setResourceId(rs.getString("FRESOURCEID"));
                    lock.setHolderId(rs.getString("FHOLDERID"));
                    lock.setLockType(LockType.EXPLICIT_LOCK);
                    
                    return lock;
                }
                
                return null;
            }
        });
        
    }

    public List<CollaborationLock> queryLock(List<String> resourceIds) throws AbstractIntegratedException, SQLException {
        // Returns an immutable empty list, so callers must not add to it.
        if (CollectionUtils.isEmpty(resourceIds)) {
            return Collections.emptyList();
        }
        
        // build sql
        String sql = SqlUtil.appendInCondition(CollaborationSqlConstant.QUERY_COLLABORATION_LOCKS, resourceIds.size());
        
        return dbExecutor.query(sql, resourceIds.toArray(), new ResultHandler<List<CollaborationLock>>() {

            @Override
            public List<CollaborationLock> handle(ResultSet rs) throws SQLException {
                
                // Starts empty and grows as needed; stays empty when no row matches.
                List<CollaborationLock> lockInfos = new ArrayList<>(10);
                
                while (rs.next()) {
                    
                    CollaborationLock lock = new CollaborationLock();
                    lock.setId(rs.getString("FID"));
                    lock.setResourceId(rs.getString("FRESOURCEID"));
                    lock.setHolderId(rs.getString("FHOLDERID"));
                    lock.setLockType(LockType.EXPLICIT_LOCK);
                    
                    lockInfos.add(lock);
                }
                
                return lockInfos;
            }
        });
    }
}
