/*
 * Checks a user's stored file bytes against a per-user limit. The limit and the executor come from
 * the resource manager, and the used total is summed from the file resource table on every call
 * with no caching.
 */
package com.dornemex.abi.filesystem.manager.fileresource.domain;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.resource.AbstractResourceManager;
import com.dornemex.abi.resource.exception.ResourceManagementException;

/**
 * 用户文件空间：T_ABI_FILE_RESOURCE 中记录的文件大小之和与资源管理器给出的上限
 */
public class FileResourceDomain {

    private final AbstractResourceManager resourceManager;

    public FileResourceDomain(AbstractResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * 当前用户再存入 addSize 字节后是否仍在上限内
     */
    public boolean isEnoughFileSize(long addSize) throws ResourceManagementException {
        return isEnoughFileSize(addSize, resourceManager.getUserContext().getUserId());
    }

    /**
     * 该用户再存入 addSize 字节后是否仍在上限内；没有上限或没有资源库时为 true
     */
    public boolean isEnoughFileSize(long addSize, String userId) throws ResourceManagementException {
        long limit = resourceManager.getUserFileSizeLimit();
        IDBExecutor dbExecutor = resourceManager.getDBExecutor();
        // A limit of 0 or less counts as unlimited.
        if (limit < 1 || dbExecutor == null) {
            return true;
        }
        try {
            Long used = dbExecutor.query("SELECT SUM(FFILESIZE) FROM T_ABI_FILE_RESOURCE WHERE FUSERID = ?",
                    new Object[] { userId }, new ResultHandler<Long>() {
                        @Override
                        public Long handle(ResultSet rs) throws SQLException {
                            // SUM over no rows is SQL NULL, which getLong reads as 0, so a user
                            // with no files counts as 0 bytes used.
                            return rs.next() ? rs.getLong(1) : 0L;
                        }
                    });
            // Example: with limit 100 and 60 used, adding 40 gives 100 and passes, while adding 41
            // gives 101 and fails.
            return used + addSize <= limit;
        } catch (SQLException e) {
            throw new ResourceManagementException(e);
        }
    }
}
