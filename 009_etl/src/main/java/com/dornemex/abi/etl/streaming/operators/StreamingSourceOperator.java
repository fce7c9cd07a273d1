/*
 * Reads rows from one database table as a lazy stream of Row objects, either the whole table or
 * only rows past a stored watermark. init stores the config and loads the watermark. produce
 * builds a SELECT and hands the open result set to a stream whose iterator counts rows into
 * currentOffset and tracks the largest numeric watermark value seen. checkpoint writes that offset
 * into the position, saves the advanced watermark and records the offset with the context, and
 * close returns the held connection. Both counters move only as the consumer pulls rows, so
 * checkpoint reflects rows already delivered, not rows merely queried.
 */
package com.dornemex.abi.etl.streaming.operators;

import com.dornemex.abi.etl.streaming.api.Row;
import com.dornemex.abi.etl.streaming.api.StreamingContext;
import com.dornemex.abi.etl.streaming.api.StreamingSource;
import com.dornemex.abi.etl.streaming.checkpoint.CheckpointPosition;
import com.dornemex.abi.etl.streaming.config.StreamingSourceConfig;
import com.dornemex.abi.etl.streaming.events.EventPublisher;
import com.dornemex.abi.etl.streaming.exception.StreamingException;
import com.dornemex.abi.etl.streaming.watermark.Watermark;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流式源算子
 */
public class StreamingSourceOperator implements StreamingSource {
    private static final Logger logger = LoggerFactory.getLogger(StreamingSourceOperator.class);
    
    // 事件发布器
    private final EventPublisher eventPublisher = new EventPublisher(StreamingSourceOperator.class.getSimpleName());
    
    /**
     * Set by init; checkpoint calls it without a null check, so init must run, directly or through
     * produce, before checkpoint.
     */
    private StreamingContext context;
    private StreamingSourceConfig config;
    private Watermark watermark;
    /**
     * Rows handed out since init or the last restore; checkpoint and close report it.
     */
    private long currentOffset;
    /**
     * Largest numeric checkpoint-column value seen, seeded from the stored watermark; a seed of
     * 100 followed by rows carrying 250 and 90 leaves it at 250.
     */
    private long maxWatermarkValue;
    /**
     * Kept after produce returns because the lazy stream still reads through it.
     */
    private Connection connection;
    
    @Override
    public String getOperatorId() {
        return "streaming-source";
    }
    
    @Override
    public void init(StreamingContext context, Object config) throws StreamingException {
        this.context = context;
        if (!(config instanceof StreamingSourceConfig)) {
            throw new StreamingException("INVALID_CONFIG", "Expected StreamingSourceConfig");
        }
        this.config = (StreamingSourceConfig) config;
        this.currentOffset = 0;
        
        // 加载水印
        loadWatermark();
        
        eventPublisher.operatorInit("table: " + this.config.getTableName());
    }
    
    private void loadWatermark() {
        // Full loads never get a watermark, so buildSourceQuery adds no WHERE and checkpoint saves
        // no watermark for them.
        if (context.getWatermarkManager() != null && !config.isFullLoad()) {
            watermark = context.getWatermarkManager()
                    .loadWatermark(config.getTableName());
            // With nothing stored but a watermark column configured, a fresh watermark is created
            // so the first run still records a maximum to save.
            if (watermark == null && config.getWatermarkColumn() != null) {
                watermark = new Watermark(config.getTableName(), config.getWatermarkColumn());
            }
            if (watermark != null) {
                maxWatermarkValue = watermark.getLastProcessedValue();
            }
        }
    }
    
    @Override
    public Stream<Row> produce(StreamingContext context, Object config) throws StreamingException {
        // 如果尚未初始化，先初始化
        if (this.config == null) {
            // This implicit init resets currentOffset to 0.
            init(context, config);
        }
        
        String sql = buildSourceQuery();
        
        try {
            // Hands back the connection from an earlier produce before taking a new one, so the
            // operator holds one connection at a time.
            if (connection != null) {
                context.returnConnection(connection);
            }
            connection = context.getConnection();
            Statement stmt = connection.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            
            // The statement stays open here; the returned stream closes it once the rows run out
            // or the stream is closed.
            return streamFromResultSet(rs, stmt);
            
        } catch (SQLException e) {
            throw new StreamingException("SOURCE_EXECUTION_ERROR", 
                "Failed to execute source query: " + e.getMessage(), e);
        }
    }
    
    @Override
    public Stream<Row> produceFromPosition(StreamingContext context, Object config, 
                                           CheckpointPosition position) throws StreamingException {
        if (position != null) {
            // Only the row counter moves; buildSourceQuery ignores currentOffset, so the watermark
            // alone picks the rows. If init has not run yet, the init inside produce resets the
            // counter to 0, so call init first for the position to stick.
            currentOffset = position.getRecordOffset();
        }
        return produce(context, config);
    }
    
    @Override
    public long getEstimatedRowCount(StreamingContext context, Object config) {
        try {
            // Counts the whole table, ignoring the watermark; -1 comes back when no row is
            // returned or SQLException is thrown.
            String sql = String.format("SELECT COUNT(*) FROM %s", 
                ((StreamingSourceConfig) config).getTableName());
            
            Connection conn = context.getConnection();
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            } finally {
                context.returnConnection(conn);
            }
        } catch (SQLException e) {
        }
        return -1;
    }
    
    @Override
    public boolean hasMoreData(StreamingContext context, Object config) {
        if (!(config instanceof StreamingSourceConfig)) {
            return true; // 无法判断，视为有数据
        }
        
        StreamingSourceConfig cfg = (StreamingSourceConfig) config;
        // Every undecidable case answers true; only a successful count of zero returns false.
        if (cfg.isFullLoad() || watermark == null) {
            return true; // 全量加载或无水印，视为有数据
        }
        
        // 增量加载：检查是否有水印之后的新数据
        try {
            // Table orders, column updated_at and last value 500 give "SELECT COUNT(*) FROM orders
            // WHERE updated_at > 500".
            String sql = String.format(
                "SELECT COUNT(*) FROM %s WHERE %s > %s",
                cfg.getTableName(),
                cfg.getWatermarkColumn(),
                watermark.getLastProcessedValue()
            );
            
            Connection conn = context.getConnection();
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(sql)) {
                if (rs.next()) {
                    return rs.getLong(1) > 0;
                }
            } finally {
                context.returnConnection(conn);
            }
        } catch (SQLException e) {
        }
        
        return true; // 无结果或SQL错误时，视为有数据
    }
    
    /**
     * Example: table orders, keys [id, ver] and batch size 500 give "SELECT * FROM orders WHERE
     * <condition> ORDER BY <watermark column>, id, ver LIMIT 500".
     */
    private String buildSourceQuery() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append(config.getTableName());
        
        // 增量条件
        if (!config.isFullLoad() && watermark != null && config.getWatermarkColumn() != null) {
            sql.append(" WHERE ").append(watermark.getIncrementalCondition());
        }
        
        // 排序
        boolean incremental = !config.isFullLoad() && watermark != null && config.getWatermarkColumn() != null;
        if (incremental) {
            sql.append(" ORDER BY ").append(config.getWatermarkColumn());
        }
        // Primary keys break ties after the watermark column, or form the whole ORDER BY on a full
        // load; keys [id] with batch size 0 give "SELECT * FROM orders ORDER BY id".
        if (config.getPrimaryKeys() != null && !config.getPrimaryKeys().isEmpty()) {
            sql.append(incremental ? ", " : " ORDER BY ").append(String.join(", ", config.getPrimaryKeys()));
        }
        
        // Limit
        if (config.getBatchSize() > 0) {
            sql.append(" LIMIT ").append(config.getBatchSize());
        }
        
        return sql.toString();
    }
    
    /**
     * The returned stream is lazy and owns the statement and result set. Rows are read only as the
     * consumer pulls them, and both JDBC objects are closed when next() consumes the final row,
     * when the query returns no rows, or when the stream is closed.
     */
    private Stream<Row> streamFromResultSet(ResultSet rs, Statement stmt) {
        Iterator<Row> iterator = new Iterator<Row>() {
            private boolean hasNext;
            private boolean closed = false;
            
            {
                // The first row is fetched while the stream is built, so an empty result closes
                // the statement and result set at once. A failure on that first fetch yields an
                // empty stream.
                try {
                    hasNext = rs.next();
                    if (!hasNext) {
                        closed = true;
                        rs.close();
                        stmt.close();
                    }
                } catch (SQLException e) {
                    hasNext = false;
                }
            }
            
            @Override
            public boolean hasNext() {
                return hasNext;
            }
            
            @Override
            public Row next() {
                try {
                    Row row = convertResultSetToRow(rs);
                    // Only numeric values raise the maximum; null, string or date values leave it
                    // unchanged.
                    if (watermark != null && row.getValue(watermark.getCheckpointColumn()) instanceof Number) {
                        maxWatermarkValue = Math.max(maxWatermarkValue, ((Number) row.getValue(watermark.getCheckpointColumn())).longValue());
                    }
                    // Advances before returning so hasNext is correct for the next call; the
                    // closed flag keeps this close from running twice.
                    hasNext = rs.next();
                    if (!hasNext && !closed) {
                        closed = true;
                        rs.close();
                        stmt.close();
                    }
                    // Incremented only after the row was read, so a failed read leaves the offset
                    // where it was.
                    currentOffset++;
                    return row;
                } catch (SQLException e) {
                    // Iterator.next cannot throw checked exceptions, so SQL failures reach the
                    // stream consumer unchecked.
                    throw new RuntimeException("Failed to read row", e);
                }
            }
        };
        
        return StreamSupport.stream(
            Spliterators.spliteratorUnknownSize(iterator, Spliterator.NONNULL),
            false
        ).onClose(() -> {
            try {
                rs.close();
                stmt.close();
            } catch (SQLException e) {
                logger.warn("Failed to close source result set", e);
            }
        });
    }
    
    private Row convertResultSetToRow(ResultSet rs) throws SQLException {
        // Metadata is read again for every row. JDBC columns are 1-based, hence the shift into
        // 0-based arrays, keyed by column name rather than label.
        ResultSetMetaData metaData = rs.getMetaData();
        int columnCount = metaData.getColumnCount();
        
        String[] columnNames = new String[columnCount];
        Object[] values = new Object[columnCount];
        
        for (int i = 1; i <= columnCount; i++) {
            columnNames[i - 1] = metaData.getColumnName(i);
            values[i - 1] = rs.getObject(i);
        }
        
        return new Row(columnNames, values);
    }
    
    @Override
    public void close() throws StreamingException {
        // Reports the count and hands the connection back. The statement and result set belong to
        // the stream.
        if (connection != null) {
            context.returnConnection(connection);
        }
        eventPublisher.operatorClose("processed: " + currentOffset + " rows");
    }
    
    @Override
    public void checkpoint(CheckpointPosition position) throws StreamingException {
        // 设置当前偏移到checkpoint（统一使用recordOffset）
        position.setRecordOffset(currentOffset);
        
        // 更新并持久化水印（使用currentOffset作为已处理行数）
        if (watermark != null && config.getWatermarkColumn() != null) {
            // 更新水印值为已处理的水印列最大值
            watermark.setLastProcessedValue(maxWatermarkValue);
            // Accumulates across saves: 1000 stored plus 200 counted here saves 1200.
            watermark.setProcessedRows(watermark.getProcessedRows() + currentOffset);
            
            // 通过水印管理器保存
            if (context.getWatermarkManager() != null) {
                context.getWatermarkManager().saveWatermark(watermark);
            }
        }
        
        // 通过Context保存checkpoint
        if (context.getCheckpointManager() != null) {
            context.checkpoint(getOperatorId(), currentOffset);
        }
        
        // Published even when no checkpoint manager is present.
        eventPublisher.checkpointCreate(getOperatorId(), currentOffset);
    }
    
    @Override
    public void restore(CheckpointPosition position) throws StreamingException {
        if (position != null) {
            // Only the counter is restored; the watermark comes from init's loadWatermark.
            currentOffset = position.getRecordOffset();  // 统一使用recordOffset
            
            eventPublisher.checkpointRestore(getOperatorId(), currentOffset);
        }
    }
    
    @Override
    public boolean supportsParallel() {
        return false; // 当前实现不支持并行
    }
    
    @Override
    public String getOperatorType() {
        return "SOURCE";
    }
}
