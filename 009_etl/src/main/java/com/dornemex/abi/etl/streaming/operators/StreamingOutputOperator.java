/*
 * Writes streamed rows to a database table in batches while passing the rows through unchanged.
 * init borrows a connection from the StreamingContext and, for table output with
 * truncateBeforeWrite set, drops the target table. process adds a peek that buffers each row and
 * flushes once the buffer reaches the batch size, so rows are written only as a downstream
 * terminal operation pulls them. Each flush creates the table if it is absent, with every column
 * typed VARCHAR, then inserts the whole batch in one multi-row parameterized INSERT. checkpoint
 * and close flush the remainder, and close also returns the connection and reports the final
 * counts.
 */
package com.dornemex.abi.etl.streaming.operators;

import com.dornemex.abi.etl.streaming.api.Row;
import com.dornemex.abi.etl.streaming.api.StreamingContext;
import com.dornemex.abi.etl.streaming.api.StreamingOperator;
import com.dornemex.abi.etl.streaming.checkpoint.CheckpointPosition;
import com.dornemex.abi.etl.streaming.config.StreamingOutputConfig;
import com.dornemex.abi.etl.streaming.events.EventPublisher;
import com.dornemex.abi.etl.streaming.events.EventType;
import com.dornemex.abi.etl.streaming.exception.StreamingException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Streaming 输出算子
 */
public class StreamingOutputOperator implements StreamingOperator {
    
    private static final Logger logger = LoggerFactory.getLogger(StreamingOutputOperator.class);
    
    private StreamingOutputConfig config;
    /**
     * Kept so that close can hand the connection back through returnConnection.
     */
    private StreamingContext context;
    private Connection connection;
    /**
     * Rows added to the buffer. restore overwrites it.
     */
    private long processedCount;
    /**
     * Grows by the batch size on every flush that does not throw.
     */
    private long insertedCount;
    /**
     * The buffer and counters are changed without locks. supportsParallel returns false for this
     * operator.
     */
    private List<Row> batchBuffer;
    private EventPublisher eventPublisher;
    
    @Override
    public String getOperatorId() {
        return "streaming-output";
    }
    
    @Override
    public void init(StreamingContext context, Object config) throws StreamingException {
        if (!(config instanceof StreamingOutputConfig)) {
            throw new StreamingException("INVALID_CONFIG", "Expected StreamingOutputConfig");
        }
        
        this.config = (StreamingOutputConfig) config;
        this.context = context;
        this.processedCount = 0;
        this.insertedCount = 0;
        this.batchBuffer = new ArrayList<>();
        this.eventPublisher = new EventPublisher(getOperatorId());
        
        try {
            this.connection = context.getConnection();
        } catch (SQLException e) {
            throw new StreamingException("CONNECTION_ERROR", "Failed to get connection", e);
        }
        // This needs the connection, so it must run after the assignment above.
        initializeOutput();
        
        eventPublisher.publish(EventType.OPERATOR_INIT);
    }
    
    private void initializeOutput() throws StreamingException {
        try {
            // 初始化输出（写入前删除已有表）
            if (config.getOutputType() == StreamingOutputConfig.OutputType.TABLE &&
                config.isTruncateBeforeWrite() && config.getOutputTableName() != null) {
                try (Statement stmt = connection.createStatement()) {
                    stmt.execute("DROP TABLE IF EXISTS " + config.getOutputTableName());
                }
            }
        } catch (SQLException e) {
            throw new StreamingException("OUTPUT_INIT_ERROR", "Failed to initialize output: " + e.getMessage(), e);
        }
    }
    
    @Override
    public Stream<Row> process(Stream<Row> inputStream) throws StreamingException {
        if (inputStream == null) {
            throw new StreamingException("NULL_INPUT", "Input stream cannot be null");
        }
        
        // 随引擎的终端计数写入输出，剩余数据在 checkpoint/close 时刷新
        return inputStream.peek(row -> {
            try {
                processRow(row);
            } catch (StreamingException e) {
                throw new RuntimeException("Failed to process row", e);
            }
        });
    }
    
    /**
     * 处理单行数据
     */
    private void processRow(Row row) throws StreamingException {
        processedCount++;
        batchBuffer.add(row);
        
        // With a batch size of 500, 1200 rows flush at 500 and 1000, and 200 stay buffered until
        // checkpoint or close. A batch size of zero or less flushes after every row.
        if (batchBuffer.size() >= config.getBatchSize()) {
            flushBatch();
        }
    }
    
    /**
     * 刷新批处理缓冲区
     */
    private void flushBatch() throws StreamingException {
        if (batchBuffer.isEmpty()) {
            return;
        }
        
        try {
            // For any other output type the buffered rows are counted and discarded without being
            // written.
            if (config.getOutputType() == StreamingOutputConfig.OutputType.TABLE) {
                writeBatchToTable(batchBuffer);
            }
            
            // If the write throws, control skips to the catch before these lines, so the batch
            // stays buffered and insertedCount is unchanged.
            insertedCount += batchBuffer.size();
            batchBuffer.clear();
            
            if (processedCount % 10000 == 0) {
            }
        } catch (SQLException e) {
            throw new StreamingException("OUTPUT_WRITE_ERROR", "Failed to write batch: " + e.getMessage(), e);
        }
    }
    
    /**
     * 写入数据到表
     */
    private void writeBatchToTable(List<Row> rows) throws SQLException {
        // The early returns below write nothing, yet flushBatch still adds the batch size to
        // insertedCount and clears the buffer.
        if (rows.isEmpty()) {
            return;
        }
        
        // 检查第一行是否为null
        Row firstRow = rows.get(0);
        if (firstRow == null) {
            return;
        }
        
        // 获取表名，检查是否为空
        String tableName = config.getOutputTableName();
        if (tableName == null || tableName.trim().isEmpty()) {
            return;
        }
        
        // 获取列名，检查是否为空
        String[] columnNames = firstRow.getColumnNames();
        if (columnNames == null || columnNames.length == 0) {
            return;
        }
        
        // 过滤掉null行和列名为空的行
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (row == null) {
                rows.remove(i);
                i--;
            } else {
                String[] rowColumnNames = row.getColumnNames();
                if (rowColumnNames == null || rowColumnNames.length == 0) {
                    rows.remove(i);
                    i--;
                }
            }
        }
        
        // 再次检查是否有有效数据
        if (rows.isEmpty()) {
            return;
        }
        
        // 构建INSERT语句
        StringBuilder insertSql = new StringBuilder();
        insertSql.append("INSERT INTO ").append(tableName).append(" (");
        
        // 添加列名
        for (int i = 0; i < columnNames.length; i++) {
            if (i > 0) insertSql.append(", ");
            insertSql.append(columnNames[i]);
        }
        insertSql.append(") VALUES ");
        
        // 添加值
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) insertSql.append(", ");
            insertSql.append("(");
            for (int j = 0; j < columnNames.length; j++) {
                if (j > 0) insertSql.append(", ");
                insertSql.append("?");
            }
            insertSql.append(")");
        }
        
        // 在同一个连接上执行CREATE TABLE和INSERT
        synchronized (connection) {
            // 自动创建表
            StringBuilder createSql = new StringBuilder();
            createSql.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
            for (int i = 0; i < columnNames.length; i++) {
                if (i > 0) createSql.append(", ");
                // Every column is created as VARCHAR whatever the Java type of its values.
                createSql.append(columnNames[i]).append(" VARCHAR");
            }
            createSql.append(")");
            
            try (Statement stmt = connection.createStatement()) {
                // 先创建表
                stmt.execute(createSql.toString());
            }
            try (PreparedStatement ps = connection.prepareStatement(insertSql.toString())) {
                // 再插入数据
                int index = 1;
                for (Row row : rows) {
                    for (String columnName : columnNames) {
                        bindValue(ps, index++, row.getValue(columnName));
                    }
                }
                ps.executeUpdate();
                // DATA_OUTPUT carries this batch's size as both processed and inserted, as int
                // values.
                eventPublisher.dataOutput(rows.size(), rows.size());
            }
        }
    }
    
    /**
     * 绑定参数值
     */
    private void bindValue(PreparedStatement ps, int index, Object value) throws SQLException {
        // A null is bound as a VARCHAR null, numbers and booleans go through setObject for the
        // driver to convert, and everything else is bound as its toString text.
        if (value == null) {
            ps.setNull(index, Types.VARCHAR);
        } else if (value instanceof Number || value instanceof Boolean) {
            ps.setObject(index, value);
        } else {
            ps.setString(index, value.toString());
        }
    }
    
    /**
     * 格式化值用于SQL
     */
    private String formatValue(Object value) {
        if (value == null) {
            return "NULL";
        } else if (value instanceof String) {
            // Single quotes are doubled inside the literal, so O'Brien becomes 'O''Brien'.
            return "'" + value.toString().replace("'", "''") + "'";
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Boolean) {
            return value.toString();
        } else {
            return "'" + value.toString().replace("'", "''") + "'";
        }
    }
    
    @Override
    public void close() throws StreamingException {
        // 刷新剩余数据
        try {
            // If this flush throws, the connection is not returned and no close event is
            // published.
            flushBatch();
            context.returnConnection(connection);
            
            // 发布输出完成事件，包含最终统计
            Map<String, Object> payload = new HashMap<>();
            // These are long values, unlike the int counts sent with DATA_OUTPUT.
            payload.put("processed", processedCount);
            payload.put("inserted", insertedCount);
            eventPublisher.publish(EventType.OPERATOR_CLOSE, payload);
        } catch (StreamingException e) {
            throw e;
        }
    }
    
    @Override
    public void checkpoint(CheckpointPosition position) throws StreamingException {
        try {
            // After a successful flush the buffer is empty, so the recorded offset counts only
            // rows already sent to the output.
            flushBatch(); // 检查点前先刷新数据
            position.setRecordOffset(processedCount);
            eventPublisher.checkpointCreate(getOperatorId(), processedCount);
        } catch (StreamingException e) {
            throw e;
        }
    }
    
    @Override
    public void restore(CheckpointPosition position) throws StreamingException {
        if (position != null) {
            // Only processedCount is restored. insertedCount and the buffer keep their current
            // values.
            this.processedCount = position.getRecordOffset();
            eventPublisher.checkpointRestore(getOperatorId(), processedCount);
        }
    }
    
    @Override
    public boolean supportsParallel() {
        return false; // 输出算子不支持并行
    }
    
    @Override
    public String getOperatorType() {
        return "OUTPUT";
    }
}
