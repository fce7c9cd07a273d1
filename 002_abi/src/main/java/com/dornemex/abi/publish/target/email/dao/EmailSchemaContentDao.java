/*
 * Persists the subject-subscription content of a push configuration in T_ABI_PUB_EMAIL_SCHEMA by
 * splitting a byte array into rows of at most 32768 bytes ordered by FCONTENTINDEX.
 * saveSchemaContent writes all chunks in one batch, getSchemaContent concatenates them back in
 * index order, and deleteSchemaContent removes every row of the configuration.
 */
package com.dornemex.abi.publish.target.email.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 推送计划-主题订阅dao
 */
public class EmailSchemaContentDao {
    private IDBExecutor dbExecutor;

    public EmailSchemaContentDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public void saveSchemaContent(String configId, byte[] blockData) throws AbstractIntegratedException, SQLException {
        // blockData must not be null, since its length is read at once; an empty array writes no
        // rows at all.
        Integer length = blockData.length;
        if (length > 0) {
            // Count rounds up: 40000 bytes gives one full chunk plus a remainder, so 2 rows of
            // 32768 and 7232 bytes.
            int count =
                    (length % 32768 == 0) ? length / 32768
                            : length / 32768 + 1;

            int contentSize = 0;
            int offset = 0;
            List<Object[]> params = new ArrayList<Object[]>();
            for (int i = 0; i < count; i++) {
                contentSize =
                        length - i * 32768 > 32768 ? 32768
                                : length - i * 32768;
                Object[] param = new Object[4];
                param[0] = dbExecutor.genStringId("T_ABI_PUB_EMAIL_SCHEMA");
                param[1] = configId;
                param[2] = i;
                // Parameter order follows the INSERT column list, so the content chunk is bound
                // last and the chunk index third.
                param[3] = dbExecutor.createSqlParameterBytes(blockData, offset, contentSize);
                offset += contentSize;
                params.add(param);
            }
            dbExecutor.executeBatch("INSERT INTO T_ABI_PUB_EMAIL_SCHEMA (FID, FCONFIGID, FCONTENTINDEX, FCONTENT) VALUES(?, ?, ?, ?)",
                    params);
        }
    }

    public byte[] getSchemaContent(String configId) throws AbstractIntegratedException, SQLException {
        String sql = "SELECT FCONTENT FROM T_ABI_PUB_EMAIL_SCHEMA WHERE FCONFIGID=? ORDER BY FCONTENTINDEX ASC";
        return dbExecutor.query(sql, new Object[] { configId }, new ResultHandler<byte[]>() {
            @Override
            public byte[] handle(ResultSet rs) throws SQLException {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // Chunks are appended in FCONTENTINDEX order, rebuilding the saved bytes; no rows
                // gives an empty array, and an IOException from write is only logged.
                while (rs.next()) {
                    try {
                        os.write(rs.getBytes("FCONTENT"));
                    } catch (IOException e) {
                        LogUtil.error(e.getMessage(), e);
                    }
                }
                return os.toByteArray();
            }

        });

    }

    public void deleteSchemaContent(String configId) throws AbstractIntegratedException, SQLException {
        String sql = "DELETE FROM T_ABI_PUB_EMAIL_SCHEMA WHERE FCONFIGID=?";
        dbExecutor.execute(sql, new Object[] { configId });
    }
}
