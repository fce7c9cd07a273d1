/*
 * Exercises the data-file layer end to end. Rows go through IDataSourceWriter implementations (a
 * cache writer and a parquet writer) in the order start, writeData, finishWriteData, close. They
 * are read back through QSDataSourceVisitor for row counts, distinct values and min/max scopes,
 * and DuckDB's read_parquet checks the parquet file on its own. The join tests build two entities,
 * O(k, qty) and N(k, name), with the helpers below, either as cache files wrapped in visitors or
 * as in-memory data sets. Joined rows are compared as a set of qty-name strings, so row order
 * never matters.
 */
package com.dornemex.abi.datasource;

import com.dornemex.abi.datasource.cache.DataSourceCache;
import com.dornemex.abi.datasource.join.JoinOption;
import com.dornemex.abi.datasource.join.base.AbstractDataSet;
import com.dornemex.abi.datasource.join.base.CompositeDataSet;
import com.dornemex.abi.datasource.join.base.JoinFactory;
import com.dornemex.abi.datasource.join.base.MemoryDataSet;
import com.dornemex.abi.datasource.join.bnl.BlockNestedLoopFullJoinDataSet;
import com.dornemex.abi.datasource.join.snl.SimpleNestedLoopFullJoinDataSet;
import com.dornemex.abi.datasource.meta.DSFieldKey;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DSMetaProperty;
import com.dornemex.abi.datasource.meta.DSMetaRelation;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.model.DataSetModel;
import com.dornemex.abi.datasource.model.JoinDataSetModel;
import com.dornemex.abi.datasource.model.MultiDataSourceWrap;
import com.dornemex.abi.datasource.spec.IDataSourceWriter;
import com.dornemex.abi.datasource.spec.IDistinctValueCollecter;
import com.dornemex.abi.datasource.spec.mult.MultiDataIterator;
import com.dornemex.abi.datasource.spec.mult.MultiDataSourceVisitor;
import com.dornemex.abi.datasource.spec.parquet.PQDataSourceWriter;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.abi.server.TestServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Data files of extracted entities: written, read back and joined.
 */
class DataSourceFilesTest {

    @BeforeAll
    static void start() throws Exception {
        // Runs once before any test of the class, since it is a static @BeforeAll method.
        TestServer.start();
    }

    @Test
    void columnarFileGivesRowCountDistinctValuesAndStatistics() throws Exception {
        MetaInfo meta = new MetaInfo();
        meta.addField("city", "city", DataType.STRING);
        meta.addField("qty", "qty", DataType.INT);
        meta.addField("day", "day", DataType.DATE);
        // A random UUID key keeps this test's cache apart from the caches of other tests.
        DataSourceCache cache = new DataSourceCache(UUID.randomUUID().toString());
        File parquet = Files.createTempFile("pq", ".parquet").toFile();
        // Both writers get the same three rows through the same start, writeData, finishWriteData,
        // close sequence. The cache copy is then checked through the visitor and the parquet copy
        // through DuckDB.
        for (IDataSourceWriter writer : List.of(cache.createWriter(), new PQDataSourceWriter(parquet))) {
            writer.start(meta);
            // The DATE column is given as epoch milliseconds (1000, 5000, 3000), which the date
            // scope below returns as Calendar times.
            writer.writeData(new Object[] { "a", 3, 1000L });
            writer.writeData(new Object[] { "b", 7, 5000L });
            writer.writeData(new Object[] { "a", -2, 3000L });
            writer.finishWriteData();
            writer.close(null);
        }

        // A second DataSourceCache built with the same key finds what the first one wrote, so the
        // data is located by key and not held by the writing instance.
        QSDataSourceVisitor visitor = (QSDataSourceVisitor) new DataSourceCache(cache.getKey()).createVisitor();
        assertEquals(3, visitor.getRowCount());
        // Distinct city values with a limit of 10: the rows a, b, a collapse to {a, b}.
        assertEquals(Set.of("a", "b"), visitor.collectPushDownDistinctValue("city", 10));
        // The number scope is [min, max] of qty over 3, 7 and -2, so it is [-2, 7] as BigDecimal.
        assertArrayEquals(new BigDecimal[] { new BigDecimal(-2), new BigDecimal(7) }, visitor.getNumberScope(new DSFieldKey("qty")));
        // The date scope is [earliest, latest] over 1000, 5000 and 3000 ms, so index 0 holds 1000
        // and index 1 holds 5000.
        Calendar[] days = visitor.getDateScope(new DSFieldKey("day"));
        assertEquals(1000L, days[0].getTimeInMillis());
        assertEquals(5000L, days[1].getTimeInMillis());
        // DuckDB reads the parquet file directly, without the project's visitor, so the writer's
        // output is checked as a standard parquet file.
        try (Connection duck = DriverManager.getConnection("jdbc:duckdb:");
             PreparedStatement read = duck.prepareStatement("select count(*), count(distinct city), min(qty), max(qty) from read_parquet(?)")) {
            read.setString(1, parquet.getPath());
            ResultSet rs = read.executeQuery();
            rs.next();
            // Expects 3 rows, 2 distinct cities, a qty min of -2 and a max of 7, joined into one
            // string so a mismatch shows all four values at once.
            assertEquals("3 2 -2 7", rs.getInt(1) + " " + rs.getInt(2) + " " + rs.getInt(3) + " " + rs.getInt(4));
        }
    }

    @Test
    void distinctValuesOfTwoEntitiesWithoutFiltersAreReadByFullName() throws Exception {
        MetaInfo meta = new MetaInfo();
        // Both fields share the short name k but belong to entities O and N, and their full names
        // O.k and N.k tell them apart.
        meta.addField("O.k", "k", DataType.STRING);
        meta.addField("N.k", "k", DataType.STRING);
        DataSourceCache cache = new DataSourceCache(UUID.randomUUID().toString());
        IDataSourceWriter writer = cache.createWriter();
        writer.start(meta);
        writer.writeData(new Object[] { "x", "X" });
        writer.writeData(new Object[] { "y", "Y" });
        writer.finishWriteData();
        writer.close(null);
        Set<String> values = new HashSet<String>();
        ((QSDataSourceVisitor) cache.createVisitor()).collectDistinctValue(new IDistinctValueCollecter() {
            public void collect(Map<String, Object> dims) {
                // Each dims map is keyed by full field name, so pairing O.k with N.k row by row
                // gives x with X and y with Y.
                values.add(dims.get("O.k") + "" + dims.get("N.k"));
            }

            // The collection is never stopped early, so every distinct pair is collected.
            public boolean isBreak() {
                return false;
            }
        }, new ArrayList<DSFieldKey>(List.of(new DSFieldKey("O", "k"), new DSFieldKey("N", "k"))), null);
        // Two rows give two distinct pairs, xX and yY.
        assertEquals(Set.of("xX", "yY"), values);
    }

    /** An extracted entity: its rows in a data file, its structure given by its meta entity, as 007's entity visitors give it. */
    private static QSDataSourceVisitor entity(DSMetaEntity entity, Object[]... rows) throws Exception {
        DataSourceCache cache = new DataSourceCache(UUID.randomUUID().toString());
        IDataSourceWriter writer = cache.createWriter();
        // The meta entity sets the column layout, so each row array lists its values in the order
        // of the entity's properties, with k first.
        writer.start(entity.toMetaInfo());
        for (Object[] row : rows) {
            writer.writeData(row);
        }
        writer.finishWriteData();
        writer.close(null);
        // Wraps the written data file in a new visitor whose getMeta reports only this entity, so
        // a multi-source join can read the entity's structure from the visitor.
        return new QSDataSourceVisitor(((QSDataSourceVisitor) cache.createVisitor()).getDataFile()) {
            @Override
            public DSMeta getMeta() {
                // A fresh DSMeta is built on each call and holds just the given entity.
                DSMeta meta = new DSMeta();
                meta.setEntities(List.of(entity));
                return meta;
            }
        };
    }

    @Test
    void twoEntitiesJoinByHashAndByNestedLoop() throws Exception {
        // Index 0 is O(k, qty) and index 1 is N(k, name).
        List<DSMetaEntity> entities = entities();
        // Each visitor is keyed by the set of entity names it holds. O has keys x, y, z and N has
        // keys x, y, w.
        Map<Set<String>, QSDataSourceVisitor> files = Map.of(
                Set.of("O"), entity(entities.get(0), new Object[] { "x", 1 }, new Object[] { "y", 2 }, new Object[] { "z", 3 }),
                Set.of("N"), entity(entities.get(1), new Object[] { "x", "X" }, new Object[] { "y", "Y" }, new Object[] { "w", "W" }));
        for (DSMetaRelation.DSMetaJoinType type : List.of(DSMetaRelation.DSMetaJoinType.InnerJoin, DSMetaRelation.DSMetaJoinType.LeftJoin)) {
            // Relates O.k to N.k one-to-one, using the join type under test.
            DSMetaRelation relation = new DSMetaRelation(entities.get(0), entities.get(1), entities.get(0).getProperties().get(0),
                    entities.get(1).getProperties().get(0), DSMetaRelation.DSMetaRelationType.oneToOne, type, 0);
            for (JoinFactory.JoinStrategy strategy : JoinFactory.JoinStrategy.values()) {
                // Strategies without a factory are skipped, so only strategies that can be built
                // are compared.
                if (JoinFactory.getJoinFactory(strategy) == null) {
                    continue;
                }
                // An inner join keeps the matching keys x and y, giving 1X and 2Y. A left join
                // also keeps z, which has no N row, giving 3null. The right-only w appears in
                // neither result.
                assertEquals(type == DSMetaRelation.DSMetaJoinType.InnerJoin ? Set.of("1X", "2Y") : Set.of("1X", "2Y", "3null"),
                        join(files, entities, relation, strategy), type + " " + strategy);
            }
        }
    }

    @Test
    void numberWiderThanTheDefaultLengthIsWrittenAndReadBack() throws Exception {
        MetaInfo meta = new MetaInfo();
        // A NUMBER field with an explicit length of 38. The value below has 35 digits.
        meta.addField("n", "n", DataType.NUMBER, false, 38);
        DataSourceCache cache = new DataSourceCache(UUID.randomUUID().toString());
        IDataSourceWriter writer = cache.createWriter();
        writer.start(meta);
        BigDecimal wide = new BigDecimal("1234567890123456789012345678901234.5");
        writer.writeData(new Object[] { wide });
        writer.finishWriteData();
        writer.close(null);
        QSDataSourceVisitor visitor = (QSDataSourceVisitor) new DataSourceCache(cache.getKey()).createVisitor();
        // With a single row, min and max are both that value, so the scope is [wide, wide].
        // assertArrayEquals uses BigDecimal.equals, so both digits and scale must survive the
        // round trip.
        assertArrayEquals(new BigDecimal[] { wide, wide }, visitor.getNumberScope(new DSFieldKey("n")));
    }

    @Test
    void fullJoinWithAnEmptyRightSideKeepsEveryLeftRow() throws Exception {
        List<DSMetaEntity> entities = entities();
        // N is given no rows at all, so the right side of the join is empty.
        Map<Set<String>, QSDataSourceVisitor> files = Map.of(
                Set.of("O"), entity(entities.get(0), new Object[] { "x", 1 }, new Object[] { "y", 2 }),
                Set.of("N"), entity(entities.get(1)));
        DSMetaRelation relation = new DSMetaRelation(entities.get(0), entities.get(1), entities.get(0).getProperties().get(0),
                entities.get(1).getProperties().get(0), DSMetaRelation.DSMetaRelationType.oneToOne, DSMetaRelation.DSMetaJoinType.FullJoin, 0);
        // With nothing on the right, the full join still returns each left row with a null name:
        // qty 1 and 2 give 1null and 2null. Only the simple nested loop strategy is run here.
        assertEquals(Set.of("1null", "2null"), join(files, entities, relation, JoinFactory.JoinStrategy.SNLJOIN));
    }

    @Test
    void fullJoinReadAgainAfterRewindGivesTheSameRows() throws Exception {
        List<DSMetaEntity> entities = entities();
        // The same check runs once for the block nested loop full join and once for the simple
        // nested loop full join.
        for (boolean blockNestedLoop : new boolean[] { true, false }) {
            // Each pass builds fresh data sets, so the second implementation never starts from
            // data sets the first one has already read.
            MemoryDataSet left = memory(entities.get(0), new Object[] { "x", 1 }, new Object[] { "y", 2 });
            MemoryDataSet right = memory(entities.get(1), new Object[] { "x", "X" }, new Object[] { "w", "W" });
            // Full join on O.k = N.k: x matches, y has no right row and w has no left row.
            JoinDataSetModel model = JoinDataSetModel.createJoinDataSetModel(left.getDataSetModel(), right.getDataSetModel(),
                    "O.k", "N.k", JoinDataSetModel.JoinType.FullJoin);
            AbstractDataSet full = blockNestedLoop
                    ? new BlockNestedLoopFullJoinDataSet(left, right, model, JoinOption.newDefaultOption())
                    : new SimpleNestedLoopFullJoinDataSet(left, right, model, JoinOption.newDefaultOption());
            // init is called before the first read, as in every use of a data set in this file.
            full.init();
            // Expects 1X for x, 2null for y and nullW for w.
            assertEquals(Set.of("1X", "2null", "nullW"), rows(full), "first read");
            // firstRow rewinds the join, and the second read must give the same three rows,
            // including the right-only nullW.
            full.firstRow();
            assertEquals(Set.of("1X", "2null", "nullW"), rows(full), "read after rewind, block nested loop " + blockNestedLoop);
        }
    }

    @Test
    void closingACompositeDataSetClosesItsMembers() throws Exception {
        List<DSMetaEntity> entities = entities();
        // Both members use entity O, so the composite holds rows of one structure.
        MemoryDataSet first = memory(entities.get(0), new Object[] { "x", 1 });
        MemoryDataSet second = memory(entities.get(0), new Object[] { "y", 2 });
        AtomicInteger closed = new AtomicInteger();
        // Each listener adds one to the shared counter when its data set is closed.
        first.addCloseListener(closed::incrementAndGet);
        second.addCloseListener(closed::incrementAndGet);
        CompositeDataSet composite = CompositeDataSet.createCompositeDataSet(first, second);
        composite.init();
        // After init, the current row is the first member's row (x, 1), so index 1, qty, is 1.
        assertEquals(1, composite.getCurrentArrayDatas()[1]);
        composite.close();
        // Closing the composite must close both members, so the counter reaches 2.
        assertEquals(2, closed.get());
    }

    /** An entity's rows in memory, keyed by full field name. */
    private static MemoryDataSet memory(DSMetaEntity entity, Object[]... rows) {
        // The entity's meta gives the full field name for each column index, and these names key
        // the row maps.
        MetaInfo meta = entity.toMetaInfo();
        List<Map<String, Object>> maps = new ArrayList<Map<String, Object>>();
        for (Object[] row : rows) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (int index = 0; index < row.length; index++) {
                // Values are taken by position, so row arrays must follow the order of the
                // entity's properties.
                map.put(meta.getFieldName(index), row[index]);
            }
            maps.add(map);
        }
        // The model holds the entity's name, its meta, an empty key set and an empty list.
        return new MemoryDataSet(new DataSetModel(Set.of(entity.getName()), meta, new HashSet<DSFieldKey>(), List.of()), maps);
    }

    /** The rows of a join data set from its current row on, each as qty followed by name. */
    private static Set<String> rows(AbstractDataSet joined) throws Exception {
        Set<String> rows = new HashSet<String>();
        // Reads from the current row until hasNextRow is false and never rewinds, so reading again
        // needs a firstRow call first.
        while (joined.hasNextRow()) {
            Object[] row = joined.getCurrentArrayDatas();
            // Index 1 is O's qty and index 3 is N's name, as the expected results of the tests
            // show. String concatenation turns a missing side's null into the text null.
            rows.add(row[1] + "" + row[3]);
            joined.nextRow();
        }
        return rows;
    }

    /** The entities O(k, qty) and N(k, name). */
    private static List<DSMetaEntity> entities() {
        List<DSMetaEntity> entities = new ArrayList<DSMetaEntity>();
        for (String[] names : new String[][] { { "O", "qty" }, { "N", "name" } }) {
            DSMetaEntity entity = new DSMetaEntity(names[0], names[0]);
            // Every entity starts with the STRING key property k, so getProperties().get(0) is
            // always the join key.
            entity.getProperties().add(new DSMetaProperty("k", "k", DataType.STRING, null, false, 0));
            // The second property is the INT qty for O and the STRING name for N.
            entity.getProperties().add(new DSMetaProperty(names[1], names[1], "O".equals(names[0]) ? DataType.INT : DataType.STRING, null, false, 0));
            entities.add(entity);
        }
        return entities;
    }

    /** The rows of the join, each as qty followed by name. */
    private static Set<String> join(Map<Set<String>, QSDataSourceVisitor> files, List<DSMetaEntity> entities, DSMetaRelation relation,
            JoinFactory.JoinStrategy strategy) throws Exception {
        // One iterator over both files, joined through the single relation.
        MultiDataIterator rows = (MultiDataIterator) new MultiDataSourceVisitor(new MultiDataSourceWrap(files), entities, List.of(relation)).iterator();
        // An option for the strategy under test, with the same fixed settings for every strategy.
        JoinOption option = new JoinOption(strategy, false, 5000, false, 10);
        // Asynchronous mode is switched off before the option is handed to the iterator.
        option.setAsyn(false);
        rows.setJoinOption(option);
        // Only O.qty and N.name are requested, and the two remaining arguments are null.
        rows.init(new HashSet<DSFieldKey>(List.of(new DSFieldKey("O", "qty"), new DSFieldKey("N", "name"))), null, null);
        Set<String> joined = new HashSet<String>();
        while (rows.hasNextRow()) {
            Map<String, Object> row = rows.nextRow();
            // Rows come back as maps keyed by full field name, and a missing side shows as the
            // text null.
            joined.add(row.get("O.qty") + "" + row.get("N.name"));
        }
        // The iterator is closed only after every row has been read.
        rows.close();
        return joined;
    }
}
