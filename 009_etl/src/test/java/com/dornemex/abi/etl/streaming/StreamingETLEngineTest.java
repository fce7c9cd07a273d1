/*
 * Runs the streaming engine end to end against DuckDB tables. Each test builds a source table and
 * a pipeline of SOURCE, optional FILTER, CALC and OUTPUT operators, runs it with watermark files
 * under a temporary directory, and checks the target rows, computed values and stored watermark.
 * The test's own connection, the context's pool and the engine all come from one factory, so the
 * tables created here are the ones the pipeline reads and writes. The first test copies rows over
 * two runs; the second uses a watermark column whose order differs from the key.
 */
package com.dornemex.abi.etl.streaming;

import com.dornemex.abi.etl.batch.connection.DuckDBConnectionFactory;
import com.dornemex.abi.etl.streaming.api.ConnectionPool;
import com.dornemex.abi.etl.streaming.api.StreamingContext;
import com.dornemex.abi.etl.streaming.api.StreamingResult;
import com.dornemex.abi.etl.streaming.checkpoint.FileCheckpointManager;
import com.dornemex.abi.etl.streaming.config.StreamingCalcConfig;
import com.dornemex.abi.etl.streaming.config.StreamingFilterConfig;
import com.dornemex.abi.etl.streaming.config.StreamingOutputConfig;
import com.dornemex.abi.etl.streaming.config.StreamingSourceConfig;
import com.dornemex.abi.etl.streaming.core.StreamingETLEngine;
import com.dornemex.abi.etl.streaming.watermark.FileWatermarkManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StreamingETLEngineTest {

    /**
     * Watermark and checkpoint files are written under this temporary directory.
     */
    @TempDir
    Path dir;

    @Test
    void copiesNewRowsByWatermark() throws Exception {
        DuckDBConnectionFactory factory = new DuckDBConnectionFactory();
        Connection conn = factory.getConnection();
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE src (id BIGINT, name VARCHAR, amount INTEGER)");
            st.execute("INSERT INTO src VALUES (1, 'a', 10), (2, 'b', 20), (3, 'c', 30), (4, 'd', 40), (5, 'e', 50)");
        }

        // Reads src incrementally by the watermark column id, which is also the primary key, two
        // rows per batch.
        StreamingSourceConfig source = new StreamingSourceConfig("src", "id");
        source.setPrimaryKeys(Collections.singletonList("id"));
        source.setBatchSize(2);
        // Keeps rows whose amount is above 15, so of ids 1..5 only id 1 (amount 10) is dropped.
        StreamingFilterConfig filter = new StreamingFilterConfig()
                .addFilterItem(new StreamingFilterConfig.FilterItem("amount", ">", 15));
        // Adds double_amount as twice the amount column, which is referenced with the $ prefix;
        // for id 7 this gives 2 * 70 = 140, checked below.
        StreamingCalcConfig calc = new StreamingCalcConfig()
                .addCalculatedField(new StreamingCalcConfig.CalculatedField("double_amount", "2 * $amount", "long"));
        StreamingETLEngine.StreamingPipeline pipeline = new StreamingETLEngine.StreamingPipeline()
                .addOperator("SOURCE", source)
                .addOperator("FILTER", filter)
                .addOperator("CALC", calc)
                .addOperator("OUTPUT", new StreamingOutputConfig("dst"));

        StreamingContext context = new StreamingContext(new ConnectionPool(factory, 4));
        context.setWatermarkManager(new FileWatermarkManager(dir.resolve("watermarks").toString()));
        context.setCheckpointManager(new FileCheckpointManager(dir.resolve("checkpoints").toString()));

        StreamingETLEngine engine = new StreamingETLEngine(factory, 1);
        try {
            // Runs of 2 source rows each until a run outputs nothing: ids 2..5 pass the filter
            StreamingResult first = engine.executeBatch(pipeline, context, 1);
            assertTrue(first.isSuccess());
            // Four rows are counted, not five, so the processed count is taken after the filter.
            assertEquals(4, first.getProcessedRowCount());
            assertEquals(4, count(conn, "SELECT COUNT(*) FROM dst"));

            // Only rows above the stored watermark are copied
            try (Statement st = conn.createStatement()) {
                // Both new ids are above the stored watermark of 5, and their amounts, 60 and 70,
                // pass the filter.
                st.execute("INSERT INTO src VALUES (6, 'f', 60), (7, 'g', 70)");
            }
            StreamingResult second = engine.execute(pipeline, context);
            assertEquals(2, second.getProcessedRowCount());
            // Ids 2 through 7 give six; DISTINCT checks which ids arrived rather than how many
            // rows exist.
            assertEquals(6, count(conn, "SELECT COUNT(DISTINCT id) FROM dst"));
            assertEquals(140, count(conn, "SELECT CAST(double_amount AS INTEGER) FROM dst WHERE id = '7'"));
            // The watermark has moved to the largest id seen, 7.
            assertEquals(7, context.getWatermarkManager().loadWatermark("src").getLastProcessedValue());
            // The checkpoint manager must have written at least one file during the runs.
            assertTrue(new File(dir.resolve("checkpoints").toString()).list().length > 0);
        } finally {
            engine.shutdown();
            factory.close();
        }
    }

    @Test
    void batchesFollowTheWatermarkOrder() throws Exception {
        DuckDBConnectionFactory factory = new DuckDBConnectionFactory();
        Connection conn = factory.getConnection();
        try (Statement st = conn.createStatement()) {
            // the watermark column seq runs in another order than the key id
            st.execute("CREATE TABLE src_seq (id BIGINT, seq BIGINT, amount INTEGER)");
            // Ordered by seq, the rows are ids 2, 3, 1. If rows were paged by id, the first batch
            // of two (ids 1, 2) would raise the watermark to 30, and id 3 with seq 20 would be
            // skipped, leaving 2 rows instead of 3.
            st.execute("INSERT INTO src_seq VALUES (1, 30, 10), (2, 10, 20), (3, 20, 30)");
        }
        StreamingSourceConfig source = new StreamingSourceConfig("src_seq", "seq");
        source.setPrimaryKeys(Collections.singletonList("id"));
        source.setBatchSize(2);
        StreamingETLEngine.StreamingPipeline pipeline = new StreamingETLEngine.StreamingPipeline()
                .addOperator("SOURCE", source)
                .addOperator("CALC", new StreamingCalcConfig()
                        .addCalculatedField(new StreamingCalcConfig.CalculatedField("double_amount", "$amount * 2", "long")))
                .addOperator("OUTPUT", new StreamingOutputConfig("dst_seq"));
        StreamingContext context = new StreamingContext(new ConnectionPool(factory, 4));
        context.setWatermarkManager(new FileWatermarkManager(dir.resolve("watermarks").toString()));

        StreamingETLEngine engine = new StreamingETLEngine(factory, 1);
        try {
            assertEquals(3, engine.executeBatch(pipeline, context, 2).getProcessedRowCount());
            assertEquals(3, count(conn, "SELECT COUNT(DISTINCT id) FROM dst_seq"));
            // The sum of the doubled amounts is 2 * (10 + 20 + 30) = 120, so every row carries its
            // computed field.
            assertEquals(120, count(conn, "SELECT CAST(SUM(CAST(double_amount AS INTEGER)) AS INTEGER) FROM dst_seq"));
        } finally {
            engine.shutdown();
            factory.close();
        }
    }

    /**
     * Returns the first column of the first row as a long, for counts and single values alike; the
     * query must return at least one row.
     */
    private static long count(Connection conn, String sql) throws Exception {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
