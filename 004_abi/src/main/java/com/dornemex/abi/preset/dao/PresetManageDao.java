/*
 * Reads and writes the rows recording which preset package file version has been imported for a
 * name, running the statements in SqlContant through the injected executor.
 */
package com.dornemex.abi.preset.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PresetManageDao {

    private IDBExecutor dbExecutor;

    public PresetManageDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void insert(String name, String file, long version) throws AbstractIntegratedException, SQLException {
        String fid = dbExecutor.genStringId(SqlContant.TABLENAME);
        // Order must match the INSERT columns FID, FNAME, FFILENAME, FVERSION, FCREATETIME; the
        // creation time is the current clock.
        Object[] params = new Object[] { fid, name, file, version, new Date() };
        dbExecutor.execute(SqlContant.INSERT, params);
    }

    public Map<String, Long> getVersions(String name) throws AbstractIntegratedException, SQLException {
        return dbExecutor.query(SqlContant.QUERY_VERSIONS, new Object[] { name }, new ResultHandler<Map<String, Long>>() {

            @Override
            public Map<String, Long> handle(ResultSet rs) throws SQLException {
                // Keyed by file name; no rows give an empty map, and a file name repeated for the
                // name keeps its last row.
                Map<String, Long> map = new HashMap<String, Long>(16);
                while (rs.next()) {
                    map.put(rs.getString("FFILENAME"), rs.getLong("FVERSION"));
                }
                return map;
            }
        });
    }

    public void update(String name, String file, long version) throws AbstractIntegratedException, SQLException {
        // Version and time come first, then name and file for the WHERE clause, as the UPDATE
        // placeholders need.
        Object[] params = new Object[] { version, new Date(), name, file };
        dbExecutor.execute(SqlContant.UPDATE, params);
    }

    public void remove(String name, String fileName, Long version) throws AbstractIntegratedException, SQLException {
        // The version is bound as a string, so a null version is sent as the text null.
        dbExecutor.execute(SqlContant.DELETE, new Object[] { name, fileName, String.valueOf(version) });
    }

}
