/*
 * Builds the test data once and hands out ways to reach it. make writes the six sales rows and 120
 * generated rows to two temp data files and loads the six rows into a PostgreSQL table. tag and
 * manyTag put a single-file source for either file into a user's session under a new random tag.
 * direct returns a creator that serves the sales file's meta under the entity name sales while its
 * queries run on PostgreSQL. make must run before any of the others, since they all read the file
 * names it sets.
 */
package com.dornemex.abi.service;

import com.dornemex.abi.common.cache.SingleFileDataSource;
import com.dornemex.abi.common.datasource.SimpleDataSourceCreator;
import com.dornemex.abi.common.session.SessionUtil;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.direct.DirectDataSourceInfo;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.filesystem.manager.FileFactory;
import com.dornemex.abi.filesystem.manager.api.IFile;
import com.dornemex.abi.filesystem.manager.model.TempFileType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The subject of the tests: six sales rows, in a data file and in a PostgreSQL table, and a file of
 * many regions. A file is analysed through a tag of the user's session whose source is that file, as
 * 002's publish preparation caches a single file; the start hands the service the creator that 002's
 * DataSourceCreatorFactory makes for the tag. The direct creator pushes the work down to PostgreSQL.
 */
class SalesSubject {

    /**
     * make loads the table through this URL, and every connection the direct creator opens uses it
     * too.
     */
    static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/test";
    static final String TABLE = "t_abi003_sales";
    static final String ENTITY = "sales";
    /**
     * Columns follow the field order set in make: region, product, orderDate, amount, qty. Per
     * region the amounts sum to East 30.5, West 70 and North 110.
     */
    static final Object[][] ROWS = {
            { "East", "Tea", java.sql.Date.valueOf("2024-01-05"), new BigDecimal("10.5"), 1L },
            { "East", "Coffee", java.sql.Date.valueOf("2024-02-10"), new BigDecimal("20"), 2L },
            { "West", "Tea", java.sql.Date.valueOf("2024-03-15"), new BigDecimal("30"), 3L },
            { "West", "Coffee", java.sql.Date.valueOf("2024-04-20"), new BigDecimal("40"), 4L },
            { "North", "Tea", java.sql.Date.valueOf("2024-05-25"), new BigDecimal("50"), 5L },
            { "North", "Juice", java.sql.Date.valueOf("2024-06-30"), new BigDecimal("60"), 6L } };
    /** Regions of the second file, more than the first part of an answer holds. */
    static final int REGIONS = 120;

    /**
     * fileName is assigned last in make and so marks that the whole subject exists.
     */
    private static String fileName;
    private static String manyFileName;

    static synchronized void make() throws Exception {
        // The method is synchronized and returns once fileName is set, so the subject is built
        // only once. Because fileName is assigned after the table load, a failure there leaves it
        // null, and the next call starts over and writes the many-regions file again.
        if (fileName != null) {
            return;
        }
        MetaInfo metaInfo = new MetaInfo();
        metaInfo.addField("region", "region", DataType.STRING);
        metaInfo.addField("product", "product", DataType.STRING);
        metaInfo.addField("orderDate", "orderDate", DataType.DATE);
        metaInfo.addField("amount", "amount", DataType.NUMBER, false, 2);
        metaInfo.addField("qty", "qty", DataType.INT);
        Object[][] many = new Object[REGIONS][];
        for (int i = 0; i < REGIONS; i++) {
            // Row i is region R with i in three digits, R000 to R119, all Tea with qty 1, the date
            // of the first sales row and amount i.
            many[i] = new Object[] { String.format("R%03d", i), "Tea", ROWS[0][2], new BigDecimal(i), 1L };
        }
        manyFileName = write(metaInfo, many);
        try (Connection c = DriverManager.getConnection(PG_URL, "postgres", ""); Statement s = c.createStatement()) {
            // Dropping the table first lets each run start again from exactly the six rows.
            s.execute("DROP TABLE IF EXISTS " + TABLE);
            // The column names are quoted so that PostgreSQL keeps orderDate in mixed case,
            // matching the field names of the file, since unquoted names are folded to lower case.
            s.execute("CREATE TABLE " + TABLE + " (\"region\" varchar(20), \"product\" varchar(20), \"orderDate\" date,"
                    + " \"amount\" numeric(10,2), \"qty\" bigint)");
            try (PreparedStatement p = c.prepareStatement("INSERT INTO " + TABLE + " VALUES (?,?,?,?,?)")) {
                for (Object[] row : ROWS) {
                    for (int i = 0; i < row.length; i++) {
                        // JDBC parameters count from 1, so row value i goes to parameter i + 1, in
                        // the column order of the CREATE.
                        p.setObject(i + 1, row[i]);
                    }
                    p.executeUpdate();
                }
            }
        }
        fileName = write(metaInfo, ROWS);
    }

    private static String write(MetaInfo metaInfo, Object[][] rows) throws Exception {
        // The writer is used in order: start with the meta, write every row, finish, then close.
        // The name of the new temp file is what the tags and the creator refer to.
        IFile file = FileFactory.newTempFile(TempFileType.TEMP_QS);
        QSDataSourceWriter writer = new QSDataSourceWriter(file);
        writer.start(metaInfo);
        for (Object[] row : rows) {
            // Each row is cloned, so the writer gets its own array and never the shared ROWS
            // arrays.
            writer.writeData(row.clone());
        }
        writer.finishWriteData();
        writer.close(null);
        return file.getName();
    }

    /** A fresh tag of the user's session whose source is the sales file. */
    static String tag(String userId) {
        return tag(userId, fileName);
    }

    /** A fresh tag of the user's session whose source is the file of many regions. */
    static String manyTag(String userId) {
        return tag(userId, manyFileName);
    }

    private static String tag(String userId, String file) {
        // Each call makes a new source with a new random tag in the user's session, so no two
        // calls share a tag.
        SingleFileDataSource source = new SingleFileDataSource(file, TempFileType.TEMP_QS);
        source.setTag(UUID.randomUUID().toString());
        SessionUtil.getUserSession(userId).setCache(source);
        return source.getTag();
    }

    /** The creator whose queries go to PostgreSQL. */
    static AbstractDomain.IDataSourceCreator direct() {
        return new DirectCreator();
    }

    private static class DirectCreator extends SimpleDataSourceCreator implements AbstractDomain.IDirectQueryDataSourceCreator {

        DirectCreator() {
            // Reads the sales file, so fileName must already be set by make.
            super(new SingleFileDataSource(fileName, TempFileType.TEMP_QS));
        }

        /** As 002's direct creator: the subject's entity is named, its name mapped to the real table. */
        @Override
        public IDataSourceVisitor createDataSourceVisitor() throws AbstractDataSourceException {
            // getMeta is wrapped so the properties of the file's first entity are served under an
            // entity named sales, which getRealTableNameMap ties to the real table. The renamed
            // meta is built on the first call and kept in named.
            return new QSDataSourceVisitor(FileFactory.newFileVisitor(TempFileType.TEMP_QS, fileName)) {
                private DSMeta named;

                @Override
                public DSMeta getMeta() {
                    if (named == null) {
                        named = new DSMeta();
                        DSMetaEntity entity = new DSMetaEntity(ENTITY, ENTITY);
                        entity.getProperties().addAll(super.getMeta().getEntities().get(0).getProperties());
                        named.setEntities(new ArrayList<>(Collections.singletonList(entity)));
                    }
                    return named;
                }
            };
        }

        @Override
        public IDirectDataSourceProvider createDirectDataSourceProvider() {
            return new IDirectDataSourceProvider() {
                public DirectDataSourceInfo getDirectDataSourceInfo() {
                    DirectDataSourceInfo info = new DirectDataSourceInfo();
                    info.setDbType("POSTGRESQL");
                    return info;
                }

                // A failing connect comes out as an unchecked IllegalStateException, since this
                // method declares no checked exception.
                public Connection getConnection(long timeout, TimeUnit timeUnit) {
                    try {
                        return DriverManager.getConnection(PG_URL, "postgres", "");
                    } catch (SQLException e) {
                        throw new IllegalStateException(e);
                    }
                }

                // Maps the entity sales to t_abi003_sales, in a new map on each call.
                public Map<String, String> getRealTableNameMap() {
                    Map<String, String> names = new HashMap<>();
                    names.put(ENTITY, TABLE);
                    return names;
                }
            };
        }
    }
}
