/*
 * Runs the DuckDB direct engine end to end against a temporary data folder, chosen through the
 * abi.data.dir system property. The first test registers the engine through
 * ABIDuckDBInitializeService, then imports a Parquet file, derives a table, queries it and drops
 * it, all on one shard file. The second test builds a client directly with a one-byte shard
 * target. It checks that concurrent writes and drop/recreate cycles on one key keep that key on a
 * single shard. Only the second test restores the properties it changes; the first leaves
 * abi.data.dir set.
 */
package com.dornemex.abi.duckdb.starter;

import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.engine.IDirectEngine;
import com.dornemex.abi.engine.TableInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ABIDuckDBInitializeServiceTest {

    @TempDir
    Path dir;

    @Test
    void importCreateReadDrop() throws Exception {
        // Set before initialize so that the shard file checked at the end lands under the
        // temporary folder.
        System.setProperty("abi.data.dir", dir.resolve("data").toString());
        Path parquet = dir.resolve("sales.parquet");
        // An in-memory DuckDB connection (no path after jdbc:duckdb:) writes the three-row source
        // file; single quotes in the path are doubled so the SQL string literal stays intact.
        try (Connection c = DriverManager.getConnection("jdbc:duckdb:"); Statement st = c.createStatement()) {
            st.execute("COPY (SELECT * FROM (VALUES (1, 'a', 10.5), (2, 'b', 20.0), (3, 'c', 30.0)) t(id, name, amount)) TO '"
                    + parquet.toString().replace("'", "''") + "' (FORMAT PARQUET)");
        }

        new ABIDuckDBInitializeService().initialize();
        IDirectEngine engine = CustomStrategyRegistrar.getStrategy(IDirectEngine.class);
        assertEquals("DUCKDB", engine.name());

        // The returned TableInfo names both the table and the shard file (dbPath) it was written
        // to under key biz1.
        TableInfo imported = engine.importTable(parquet, "biz1");
        TableInfo created = engine.createTable("biz1",
                "SELECT id, amount * 2 AS doubled FROM " + imported.getTableName() + " WHERE id > 1");
        // A table derived under the same key must sit on the same shard as its source.
        assertEquals(imported.getDbPath(), created.getDbPath());
        try (Connection c = engine.getConnection(created); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT count(*), sum(doubled) FROM " + created.getTableName())) {
            rs.next();
            // Only ids 2 and 3 pass the filter, so the count is 2 and the sum is 20.0*2 + 30.0*2 =
            // 100.0.
            assertEquals(2, rs.getInt(1));
            assertEquals(100.0, rs.getDouble(2), 1e-9);
        }

        engine.dropTable(imported);
        try (Connection c = engine.getConnection(imported); Statement st = c.createStatement()) {
            // Selecting from the dropped table must fail, while the connection to its shard still
            // opens.
            assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM " + imported.getTableName()));
        }
        // shard file and the metadata store live in the data folder
        File shard = new File(dir.resolve("data").toFile(), "datatableduckdb/" + imported.getDbPath());
        // The shard file stays on disk after its table is dropped, under datatableduckdb in the
        // data folder.
        assertTrue(shard.isFile(), shard.toString());
        assertTrue(new File(shard.getParentFile(), "metadata.duckdb").isFile());
        ((DuckDBClient) engine).shutdown();
    }

    @Test
    void theTablesOfOneKeyShareOneShard() throws Exception {
        // Saved so the finally block can restore it for later tests.
        String dataDir = System.getProperty("abi.data.dir");
        System.setProperty("abi.data.dir", dir.resolve("shards").toString());
        // Shards of one byte: a write whose key has no shard yet takes a new one.
        System.setProperty("duckdb.shard.targetSizeBytes", "1");
        // Built after both properties are set, so it uses the temporary folder and the one-byte
        // target.
        DuckDBClient engine = DuckDBClientFactory.create();
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            Path parquet = dir.resolve("one.parquet");
            try (Connection c = DriverManager.getConnection("jdbc:duckdb:"); Statement st = c.createStatement()) {
                st.execute("COPY (SELECT 1 AS id) TO '" + parquet.toString().replace("'", "''") + "' (FORMAT PARQUET)");
            }
            // Two tables of a new key written at the same time.
            Callable<TableInfo> write = () -> engine.importTable(parquet, "biz2");
            // invokeAll on the two-thread pool runs both imports at once and waits for both; each
            // get rethrows any failure from its import.
            List<Future<TableInfo>> written = pool.invokeAll(List.of(write, write));
            String shard = written.get(0).get().getDbPath();
            // Equal dbPaths show the two racing writes did not each take a new shard for the key,
            // even though one byte is already exceeded.
            assertEquals(shard, written.get(1).get().getDbPath());
            // While the key has a table left, its first tables are dropped (as an extract written
            // again is) and its last one is dropped and created again (as a materialized table is).
            assertEquals(shard, engine.createTable("biz2", "SELECT 1 AS id").getDbPath());
            engine.dropTable(written.get(0).get());
            engine.dropTable(written.get(1).get());
            engine.dropTable(engine.createTable("biz2", "SELECT 1 AS id"));
            // The table created before the drops still holds the key, so the newly created table
            // returns to the same shard.
            assertEquals(shard, engine.createTable("biz2", "SELECT 1 AS id").getDbPath());
        } finally {
            // Runs even when an assertion fails, so threads, the client and the properties never
            // leak into other tests.
            pool.shutdown();
            engine.shutdown();
            System.clearProperty("duckdb.shard.targetSizeBytes");
            if (dataDir != null) {
                System.setProperty("abi.data.dir", dataDir);
            }
        }
    }
}
