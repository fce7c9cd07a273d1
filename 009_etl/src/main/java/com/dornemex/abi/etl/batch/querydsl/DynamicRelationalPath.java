/*
 * Builds a QueryDSL table path at runtime for a table whose columns are known only at execution
 * time. Each add method creates a typed path, stores it in a name-keyed map and registers column
 * metadata with the matching java.sql.Types code. The table can then be used in from(), with its
 * columns looked up by name afterwards. The typed getters return null when the name is absent or
 * the stored path is of another kind.
 */
package com.dornemex.abi.etl.batch.querydsl;

import com.querydsl.core.types.Path;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.RelationalPathBase;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DynamicRelationalPath extends RelationalPathBase<DynamicRelationalPath> {

    /**
     * Keyed by exact column name; adding the same name twice replaces the earlier path in this
     * map.
     */
    private final Map<String, Path<?>> columns = new HashMap<>();

    public DynamicRelationalPath(String tableName) {
        // The table name is passed both as the path variable and as the table name, with a null
        // schema.
        super(DynamicRelationalPath.class, tableName, null, tableName);
    }

    public StringPath addStringColumn(String name) {
        StringPath path = createString(name);
        columns.put(name, path);
        // The add methods differ only in path class and type code; for example addDecimalColumn
        // pairs BigDecimal values with DECIMAL and addTimestampColumn pairs Timestamp with
        // TIMESTAMP.
        addMetadata(path, ColumnMetadata.named(name).ofType(java.sql.Types.VARCHAR));
        return path;
    }

    public NumberPath<Integer> addIntegerColumn(String name) {
        NumberPath<Integer> path = createNumber(name, Integer.class);
        columns.put(name, path);
        addMetadata(path, ColumnMetadata.named(name).ofType(java.sql.Types.INTEGER));
        return path;
    }

    public NumberPath<Long> addLongColumn(String name) {
        NumberPath<Long> path = createNumber(name, Long.class);
        columns.put(name, path);
        addMetadata(path, ColumnMetadata.named(name).ofType(java.sql.Types.BIGINT));
        return path;
    }

    public NumberPath<Double> addDoubleColumn(String name) {
        NumberPath<Double> path = createNumber(name, Double.class);
        columns.put(name, path);
        addMetadata(path, ColumnMetadata.named(name).ofType(java.sql.Types.DOUBLE));
        return path;
    }

    public BooleanPath addBooleanColumn(String name) {
        BooleanPath path = createBoolean(name);
        columns.put(name, path);
        addMetadata(path, ColumnMetadata.named(name).ofType(java.sql.Types.BOOLEAN));
        return path;
    }

    public DatePath<Date> addDateColumn(String name) {
        DatePath<Date> path = createDate(name, Date.class);
        columns.put(name, path);
        addMetadata(path, ColumnMetadata.named(name).ofType(java.sql.Types.DATE));
        return path;
    }

    public DateTimePath<Timestamp> addTimestampColumn(String name) {
        DateTimePath<Timestamp> path = createDateTime(name, Timestamp.class);
        columns.put(name, path);
        addMetadata(path, ColumnMetadata.named(name).ofType(java.sql.Types.TIMESTAMP));
        return path;
    }

    public NumberPath<BigDecimal> addDecimalColumn(String name) {
        NumberPath<BigDecimal> path = createNumber(name, BigDecimal.class);
        columns.put(name, path);
        addMetadata(path, ColumnMetadata.named(name).ofType(java.sql.Types.DECIMAL));
        return path;
    }

    public Path<?> getColumn(String name) {
        // Returns null for a name never added, which UnionOperator relies on to detect columns
        // missing from a table.
        return columns.get(name);
    }

    public StringPath getString(String name) {
        Path<?> path = columns.get(name);
        return path instanceof StringPath ? (StringPath) path : null;
    }

    @SuppressWarnings("unchecked")
    public NumberPath<Integer> getInteger(String name) {
        Path<?> path = columns.get(name);
        // getInteger and getDouble check only for NumberPath, not its number type, so getInteger
        // on a column added by addDoubleColumn returns that path cast as Integer.
        return path instanceof NumberPath ? (NumberPath<Integer>) path : null;
    }

    @SuppressWarnings("unchecked")
    public NumberPath<Double> getDouble(String name) {
        Path<?> path = columns.get(name);
        return path instanceof NumberPath ? (NumberPath<Double>) path : null;
    }

    public Set<String> getColumnNames() {
        // This is the map's key set view, so its iteration follows HashMap order, not the order in
        // which columns were added.
        return columns.keySet();
    }
}
