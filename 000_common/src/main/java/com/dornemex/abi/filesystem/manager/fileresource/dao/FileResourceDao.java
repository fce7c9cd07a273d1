/*
 * Keeps the records of persistent files in T_ABI_FILE_RESOURCE through an IDBExecutor. LocalFile
 * inserts a row when a file built with a FileResourceInfo is written, and reads the owner before a
 * user-checked delete. It removes the row by file name when the file is deleted. Every value goes
 * in as a bound parameter; only the table name is joined into the SQL text.
 */
package com.dornemex.abi.filesystem.manager.fileresource.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.filesystem.manager.model.FileResourceInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The records of T_ABI_FILE_RESOURCE: one row per persistent file written with a FileResourceInfo,
 * keyed by the file name.
 */
public class FileResourceDao {

    private static final String TABLE = "T_ABI_FILE_RESOURCE";

    private final IDBExecutor dbExecutor;

    public FileResourceDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void insert(String fileName, FileResourceInfo info, String userId, long fileSize) throws SQLException {
        // FID comes from the executor's id generator for this table. FFILETYPE stores the type's
        // sub-folder rather than the type itself, and FFROMTYPE stores its persisted form; each is
        // null when unset. FCREATEDATE is the time of the insert.
        String sql = "INSERT INTO " + TABLE + " (FID, FFILENAME, FFILETYPE, FFROMID, FFROMTYPE, FSPACEID, FUSERID, "
                + "FDISPLAYNAME, FCREATEDATE, FFILESIZE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        Object[] params = new Object[] { dbExecutor.genStringId(TABLE), fileName,
                info.getFileType() == null ? null : info.getFileType().getSubFolder(), info.getFromId(),
                info.getFromType() == null ? null : info.getFromType().toPersistance(), info.getSpaceId(), userId,
                info.getDisplayName(), new Timestamp(System.currentTimeMillis()), fileSize };
        dbExecutor.execute(sql, params);
    }

    /**
     * The owner recorded for the file, or null when the file has no record.
     */
    public String getUserIdByFileName(String fileName) throws SQLException {
        return dbExecutor.query("SELECT FUSERID FROM " + TABLE + " WHERE FFILENAME = ?", new Object[] { fileName },
                new ResultHandler<String>() {
                    @Override
                    public String handle(ResultSet rs) throws SQLException {
                        // Reads only the first row, so for a file name with several rows the owner
                        // is whichever row the database returns first.
                        return rs.next() ? rs.getString(1) : null;
                    }
                });
    }

    public Set<String> getSpaceIdByFileName(String fileName) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query("SELECT FSPACEID FROM " + TABLE + " WHERE FFILENAME = ?", new Object[] { fileName },
                new ResultHandler<Set<String>>() {
                    @Override
                    public Set<String> handle(ResultSet rs) throws SQLException {
                        // A linked set keeps the order the rows come in, drops duplicates and
                        // skips null space ids. A file with no row, or with only null spaces,
                        // gives an empty set, never null.
                        Set<String> spaceIds = new LinkedHashSet<String>();
                        while (rs.next()) {
                            String spaceId = rs.getString(1);
                            if (spaceId != null) {
                                spaceIds.add(spaceId);
                            }
                        }
                        return spaceIds;
                    }
                });
    }

    /**
     * Renames the files recorded for the object.
     */
    public void updateDisplayNameByFromId(String displayName, String fromId) throws SQLException {
        // Changes every row with that from id, which may cover several files.
        dbExecutor.execute("UPDATE " + TABLE + " SET FDISPLAYNAME = ? WHERE FFROMID = ?", new Object[] { displayName, fromId });
    }

    public void deleteByFileName(String fileName) throws SQLException {
        // Removes every row for that file name; when no row matches, nothing changes.
        dbExecutor.execute("DELETE FROM " + TABLE + " WHERE FFILENAME = ?", new Object[] { fileName });
    }
}
