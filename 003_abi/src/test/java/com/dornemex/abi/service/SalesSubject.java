package com.dornemex.abi.service;

import com.dornemex.abi.common.cache.SingleFileDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.datasource.SimpleDataSourceCreator;
import com.dornemex.abi.core.exception.ExhibitionCacheException;
import com.dornemex.abi.core.model.exhibition.longer.TableView;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.meta.DSMetaEntity;
import com.dornemex.abi.datasource.meta.DataType;
import com.dornemex.abi.datasource.meta.MetaInfo;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IMetaVisitor;
import com.dornemex.abi.datasource.spec.direct.DirectDataSourceInfo;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceVisitor;
import com.dornemex.abi.datasource.spec.qs.QSDataSourceWriter;
import com.dornemex.abi.domain.AbstractDomain;
import com.dornemex.abi.domain.PostExecuteDomain;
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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The subject of the tests: six sales rows, in a data file and in a PostgreSQL table. As the start
 * hands a service the creator of a request's tag: a plain one reads the file, the direct one
 * pushes the work down to PostgreSQL (until 002's DataSourceCreatorFactory is in the build).
 */
class SalesSubject {

    static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/test";
    static final String TABLE = "t_abi003_sales";
    static final String ENTITY = "sales";
    static final Object[][] ROWS = {
            { "East", "Tea", java.sql.Date.valueOf("2024-01-05"), new BigDecimal("10.5"), 1L },
            { "East", "Coffee", java.sql.Date.valueOf("2024-02-10"), new BigDecimal("20"), 2L },
            { "West", "Tea", java.sql.Date.valueOf("2024-03-15"), new BigDecimal("30"), 3L },
            { "West", "Coffee", java.sql.Date.valueOf("2024-04-20"), new BigDecimal("40"), 4L },
            { "North", "Tea", java.sql.Date.valueOf("2024-05-25"), new BigDecimal("50"), 5L },
            { "North", "Juice", java.sql.Date.valueOf("2024-06-30"), new BigDecimal("60"), 6L } };

    private static String fileName;
    private static final Map<String, List<Map<String, Object>>> exhibitions = new ConcurrentHashMap<>();

    static synchronized void make() throws Exception {
        if (fileName != null) {
            return;
        }
        MetaInfo metaInfo = new MetaInfo();
        metaInfo.addField("region", "region", DataType.STRING);
        metaInfo.addField("product", "product", DataType.STRING);
        metaInfo.addField("orderDate", "orderDate", DataType.DATE);
        metaInfo.addField("amount", "amount", DataType.NUMBER, false, 2);
        metaInfo.addField("qty", "qty", DataType.INT);
        IFile file = FileFactory.newTempFile(TempFileType.TEMP_QS);
        QSDataSourceWriter writer = new QSDataSourceWriter(file);
        writer.start(metaInfo);
        for (Object[] row : ROWS) {
            writer.writeData(row.clone());
        }
        writer.finishWriteData();
        writer.close(null);
        try (Connection c = DriverManager.getConnection(PG_URL, "postgres", ""); Statement s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS " + TABLE);
            s.execute("CREATE TABLE " + TABLE + " (\"region\" varchar(20), \"product\" varchar(20), \"orderDate\" date,"
                    + " \"amount\" numeric(10,2), \"qty\" bigint)");
            try (PreparedStatement p = c.prepareStatement("INSERT INTO " + TABLE + " VALUES (?,?,?,?,?)")) {
                for (Object[] row : ROWS) {
                    for (int i = 0; i < row.length; i++) {
                        p.setObject(i + 1, row[i]);
                    }
                    p.executeUpdate();
                }
            }
        }
        fileName = file.getName();
    }

    /** The creator over the data file. */
    static AbstractDomain.IDataSourceCreator file() {
        return new FileCreator();
    }

    /** The creator whose queries go to PostgreSQL. */
    static AbstractDomain.IDataSourceCreator direct() {
        return new DirectCreator();
    }

    /** 002's creator for a tag whose source is the data file, as its factory builds it. */
    static AbstractDomain.IDataSourceCreator cached() {
        return new SimpleDataSourceCreator(new SingleFileDataSource(fileName, TempFileType.TEMP_QS));
    }

    private static class FileCreator implements AbstractDomain.IDataSourceCreator {

        @Override
        public IMetaVisitor createMetaVisitor() throws com.dornemex.abi.datasource.exception.AbstractDataSourceException {
            return createDataSourceVisitor();
        }

        @Override
        public IDataSourceVisitor createDataSourceVisitor() throws com.dornemex.abi.datasource.exception.AbstractDataSourceException {
            return new QSDataSourceVisitor(FileFactory.newFileVisitor(TempFileType.TEMP_QS, fileName));
        }

        @Override
        public IDataSourceVisitor createCachedDataSourceVisitor(String key) {
            throw new UnsupportedOperationException(key);
        }

        /** The exhibition cache in memory, written at once. */
        @Override
        public AbstractDomain.IExhibitionCacheWriter createExhibitionCacheWriter(UserContext userContext) {
            String key = UUID.randomUUID().toString();
            List<Map<String, Object>> rows = new ArrayList<>();
            return new PostExecuteDomain.AbstractExhibitionCacheWriter() {
                public String createCacheKey() {
                    return key;
                }

                public void asyncCache(TableView tableView, boolean isCompleteCut) {
                    try {
                        cache(tableView);
                    } catch (ExhibitionCacheException e) {
                        throw new IllegalStateException(e);
                    }
                }

                protected void cacheMeta(int leftHeadColumns, int cellColumns) {
                }

                protected void cacheOneRowStart() {
                    rows.add(new HashMap<>());
                }

                protected void cacheValue(String fieldName, Object value) {
                    rows.get(rows.size() - 1).put(fieldName, value);
                }

                protected void cacheOneRowEnd() {
                }

                protected void cacheAllEnd(Exception e) {
                    exhibitions.put(key, rows);
                }
            };
        }

        @Override
        public AbstractDomain.IExhibitionCacheReader createExhibitionCacheReader() {
            return new PostExecuteDomain.AbstractExhibitionCacheReader() {
                private List<Map<String, Object>> rows;
                private int at;

                protected void seekCachedRow(String cacheKey, int rowIdx) {
                    rows = exhibitions.getOrDefault(cacheKey, Collections.emptyList());
                    at = rowIdx;
                }

                protected boolean hasNextCachedRow() {
                    return at + 1 < rows.size();
                }

                protected void nextCachedRow() {
                    at++;
                }

                protected Object getCachedValue(String fieldName) {
                    return rows.get(at).get(fieldName);
                }

                protected int getLeftHeadColumns() {
                    return rows.isEmpty() ? 0 : (int) rows.get(0).keySet().stream().filter(k -> k.startsWith("H")).count();
                }

                protected int getCellColumns() {
                    return rows.isEmpty() ? 0 : (int) rows.get(0).keySet().stream().filter(k -> k.startsWith("C")).count();
                }
            };
        }
    }

    private static class DirectCreator extends FileCreator implements AbstractDomain.IDirectQueryDataSourceCreator {

        /** As 002's direct creator: the subject's entity is named, its name mapped to the real table. */
        @Override
        public IDataSourceVisitor createDataSourceVisitor() throws com.dornemex.abi.datasource.exception.AbstractDataSourceException {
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

                public Connection getConnection(long timeout, TimeUnit timeUnit) {
                    try {
                        return DriverManager.getConnection(PG_URL, "postgres", "");
                    } catch (SQLException e) {
                        throw new IllegalStateException(e);
                    }
                }

                public Map<String, String> getRealTableNameMap() {
                    Map<String, String> names = new HashMap<>();
                    names.put(ENTITY, TABLE);
                    return names;
                }
            };
        }
    }
}
