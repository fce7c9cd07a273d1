/*
 * Removes a user's file-resource rows whose files no longer exist in storage. asyncCleanTask
 * captures the current user's ID and hands clean to the background pool. clean loads every
 * filename and type sub-folder recorded for that user, then deletes, one statement at a time, the
 * rows whose files cannot be found.
 */
package com.dornemex.abi.filesystem.manager.fileresource.domain;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.model.AbstractFileType;
import com.dornemex.abi.filesystem.manager.model.FileTypeUtil;
import com.dornemex.abi.util.LogUtil;
import com.dornemex.abi.util.ThreadPoolManage;

/**
 * 清理用户的文件记录：文件已不在数据目录中的 T_ABI_FILE_RESOURCE 记录不再占用用户空间
 */
public class CleanFileResourceDomain {

    private final UserContext userContext;

    private final IDBExecutor dbExecutor;

    /**
     * Each record is removed by one statement of its own, outside the caller's transaction, so tx
     * is not used.
     */
    public CleanFileResourceDomain(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx) {
        this.userContext = userContext;
        this.dbExecutor = dbExecutor;
    }

    /**
     * 在后台线程中清理当前用户的失效文件记录
     */
    public void asyncCleanTask() {
        // Read on the calling thread, so the background task serves the user who started it
        // whatever the user context holds later.
        final String userId = userContext.getUserId();
        ThreadPoolManage.submit(ThreadPoolManage.ABIThreadPoolName.ABI_RUN_IN_BACKGROUND_HANDLER, new Runnable() {
            @Override
            public void run() {
                try {
                    clean(userId);
                } catch (SQLException e) {
                    // A database failure is only logged, and rows not yet checked remain until the
                    // next run.
                    LogUtil.error("clean file resource of user " + userId + " error", e);
                }
            }
        });
    }

    private void clean(String userId) throws SQLException {
        List<String[]> files = dbExecutor.query("SELECT FFILENAME, FFILETYPE FROM T_ABI_FILE_RESOURCE WHERE FUSERID = ?",
                new Object[] { userId }, new ResultHandler<List<String[]>>() {
                    @Override
                    public List<String[]> handle(ResultSet rs) throws SQLException {
                        List<String[]> list = new ArrayList<String[]>();
                        while (rs.next()) {
                            // All rows are collected before any delete, so no delete runs while
                            // this result set is open.
                            list.add(new String[] { rs.getString(1), rs.getString(2) });
                        }
                        return list;
                    }
                });
        for (String[] file : files) {
            AbstractFileType fileType = FileTypeUtil.getInstanceBySubFolder(file[1]);
            // A row is kept when its filename is null, when its sub-folder matches no known file
            // type, or when the file still exists. Only a named file of a known type that is
            // missing gets deleted.
            if (file[0] == null || fileType == null || FileFactory.newFileVisitor(fileType, file[0]).exists()) {
                continue;
            }
            dbExecutor.execute("DELETE FROM T_ABI_FILE_RESOURCE WHERE FFILENAME = ? AND FUSERID = ?",
                    new Object[] { file[0], userId });
        }
    }
}
