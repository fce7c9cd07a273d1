/*
 * Stores a chart's serialized content as ordered rows of at most 32 KiB each, keyed by a source
 * id, and rebuilds the content on load. save and copyContent split the bytes the same way and give
 * each row a random UUID, the source id, its position and its slice. They then insert all rows in
 * one batch. loadContent relies on the query's index ordering so that decodeFromResultSet receives
 * the slices in sequence.
 */
package com.dornemex.abi.chart.dao;

import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ResultHandler;
import com.dornemex.abi.common.exception.AbstractIntegratedException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.dornemex.abi.chart.dao.ChartContentSerializeUtil.decodeFromResultSet;
import static com.dornemex.abi.chart.dao.ChartContentSqlContent.DELETE_CONTENT_BY_SOURCEID;
import static com.dornemex.abi.chart.dao.ChartContentSqlContent.INSERT_CHART_CONTENT;
import static com.dornemex.abi.chart.dao.ChartContentSqlContent.LOAD_CONTENT_BY_SOURCEID;

public class ChartContentDao {

    //块大小 32k
    private static final int BLOCK_SIZE = 1024 * 32;


    private IDBExecutor dbExecutor;

    public ChartContentDao(IDBExecutor dbExecutor) {
        this.dbExecutor = dbExecutor;
    }

    public byte[] loadContent(String sourceId) throws SQLException, AbstractIntegratedException {
        return dbExecutor.query(LOAD_CONTENT_BY_SOURCEID,
                new Object[]{sourceId},
                new ResultHandler<byte[]>() {
                    @Override
                    public byte[] handle(ResultSet resultSet) throws SQLException {
                        return decodeFromResultSet(resultSet);
                    }
                });
    }

    public void save(String sourceId, byte[] contentBytes, String sourceType) throws SQLException, AbstractIntegratedException {
        // Old rows are always removed first, so saving null or empty content clears the source.
        deleteContent(sourceId);
        if (contentBytes != null && contentBytes.length > 0) {
            int length = contentBytes.length;
            // Ceiling division: 70,000 bytes gives 70,000 / 32,768 = 2 with a remainder of 4,464,
            // so count is 3.
            int count = length % BLOCK_SIZE == 0 ? (length / BLOCK_SIZE) : (length / BLOCK_SIZE + 1);
            int srcPos = 0;
            List<Object[]> parameters = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // The last block takes whatever is left; for 70,000 bytes the sizes are 32,768,
                // 32,768 and 4,464, and srcPos advances by each size.
                int contentSize = (length - i * BLOCK_SIZE) > BLOCK_SIZE ? BLOCK_SIZE : (length - i * BLOCK_SIZE);
                parameters.add(new Object[]{
                        UUID.randomUUID().toString(),
                        sourceId,
                        i,
                        dbExecutor.createSqlParameterBytes(contentBytes, srcPos, contentSize),
                        sourceType
                });

                srcPos += contentSize;
            }
            dbExecutor.executeBatch(INSERT_CHART_CONTENT, parameters);
        }
    }

    public void deleteContent(String sourceId) throws SQLException, AbstractIntegratedException {
        // A null id deletes nothing.
        if (sourceId != null) {
            dbExecutor.execute(DELETE_CONTENT_BY_SOURCEID, new Object[]{sourceId});
        }
    }

    /**
     * 拷贝图表内容
     */
    public void copyContent(String sourceId, String targetId, String targetType) throws SQLException, AbstractIntegratedException {

        // The whole source content is read into memory before it is copied.
        byte[] contentBytes = loadContent(sourceId);

        // When the source has no content, the target is left unchanged, including any rows it
        // already had.
        if (contentBytes != null && contentBytes.length != 0) {

            // Target rows are cleared only once content is known to exist; they are then rewritten
            // with the target id and type.
            deleteContent(targetId);

            int length = contentBytes.length;
            int count = length % BLOCK_SIZE == 0 ? (length / BLOCK_SIZE) : (length / BLOCK_SIZE + 1);
            int srcPos = 0;
            List<Object[]> parameters = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                int contentSize = (length - i * BLOCK_SIZE) > BLOCK_SIZE ?
                        BLOCK_SIZE : (length - i * BLOCK_SIZE);
                parameters.add(new Object[]{
                        UUID.randomUUID().toString(),
                        targetId,
                        i,
                        dbExecutor.createSqlParameterBytes(contentBytes, srcPos, contentSize),
                        targetType
                });

                srcPos += contentSize;
            }
            dbExecutor.executeBatch(INSERT_CHART_CONTENT, parameters);
        }
    }
}
