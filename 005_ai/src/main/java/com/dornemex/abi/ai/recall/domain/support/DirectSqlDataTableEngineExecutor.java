/*
 * Runs a SQL string through a data table engine taken from the strategy registrar and turns the
 * JDBC rows it returns into a DirectSqlQueryResultDTO of column descriptors and ordered row maps.
 * query looks up the factory, builds an engine for the given executor, and passes mapResultSet to
 * it as the row callback together with the current user context. convertTemporalToDate is a
 * separate pass that a caller may run afterwards to replace date and time values in the DTO with
 * strings, in place.
 */
package com.dornemex.abi.ai.recall.domain.support;

import com.dornemex.abi.ai.recall.model.dto.DirectSqlColumnDTO;
import com.dornemex.abi.ai.recall.model.dto.DirectSqlQueryResultDTO;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.common.strategy.CustomStrategyRegistrar;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.engine.IDataTableEngine;
import com.dornemex.abi.engine.IDataTableEngineFactory;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 框架上下文执行器：调用 data-table-engine 执行用户 SQL，
 * 返回 {@link DirectSqlQueryResultDTO}。
 */
public class DirectSqlDataTableEngineExecutor {

    private DirectSqlDataTableEngineExecutor() {
    }

    public static DirectSqlQueryResultDTO query(IDBExecutor dbExecutor, String subjectId, String executionSql)
            throws AbstractDataSourceException, SQLException, AbstractIntegratedException {
        // The factory is looked up on every call. If none is registered, the call stops here with
        // DirectSqlValidationException.
        IDataTableEngineFactory factory = CustomStrategyRegistrar.getStrategy(IDataTableEngineFactory.class);
        if (factory == null) {
            throw new DirectSqlValidationException("IDataTableEngineFactory 未注册");
        }
        IDataTableEngine engine = factory.create(dbExecutor);
        return engine.executeQueryByBizTag(subjectId, executionSql,
                DirectSqlDataTableEngineExecutor::mapResultSet, UserContext.getCurrent());
    }

    /**
     * Reads the column metadata first, then every remaining row of the cursor. Each row map is
     * keyed by column name in select order, so when two columns share a label, one key holds the
     * later column's value. A SQLException is rethrown wrapped in a RuntimeException.
     */
    private static DirectSqlQueryResultDTO mapResultSet(ResultSet rs) {
        try {
            DirectSqlQueryResultDTO dto = new DirectSqlQueryResultDTO();
            ResultSetMetaData meta = rs.getMetaData();
            int colCount = meta.getColumnCount();
            List<DirectSqlColumnDTO> columns = new ArrayList<>(colCount);
            for (int i = 1; i <= colCount; i++) {
                DirectSqlColumnDTO c = new DirectSqlColumnDTO();
                String label = meta.getColumnLabel(i);
                // The label reflects any AS alias; the raw column name is used only when no label
                // is given.
                if (label == null || label.isEmpty()) {
                    label = meta.getColumnName(i);
                }
                c.setName(label);
                String typeName = meta.getColumnTypeName(i);
                if (typeName == null || typeName.isEmpty()) {
                    // Without a type name, the numeric java.sql.Types code is stored in its
                    // decimal text form.
                    typeName = String.valueOf(meta.getColumnType(i));
                }
                c.setType(typeName);
                columns.add(c);
            }
            dto.setColumns(columns);

            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                LinkedHashMap<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= colCount; i++) {
                    row.put(columns.get(i - 1).getName(), rs.getObject(i));
                }
                rows.add(row);
            }
            dto.setRows(rows);
            dto.setRowCount(rows.size());
            return dto;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 将 result 中日期/时间类字段值格式化为字符串，原地修改 rows。
     */
    public static void convertTemporalToDate(DirectSqlQueryResultDTO result) {
        // A null result, null rows or no rows leave nothing to do. Null or empty rows are skipped,
        // and values that are not temporal keep their original object.
        if (result == null || result.getRows() == null || result.getRows().isEmpty()) {
            return;
        }
        for (Map<String, Object> row : result.getRows()) {
            if (row == null || row.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                String text = formatTemporalValue(entry.getValue());
                if (text != null) {
                    // Setting the value through the entry changes only the mapping and not the
                    // map's structure, so it is permitted during iteration.
                    entry.setValue(text);
                }
            }
        }
    }

    /**
     * Returns null for anything that is not a recognised date or time type, which tells the caller
     * to leave the value as it is. The Timestamp, Time and java.sql.Date checks must come before
     * the java.util.Date branch, because all three extend it and would otherwise be formatted
     * there.
     */
    private static String formatTemporalValue(Object value) {
        if (value instanceof LocalDateTime) {
            return formatLocalDateTime((LocalDateTime) value);
        }
        if (value instanceof LocalDate) {
            return value.toString();
        }
        if (value instanceof Timestamp) {
            return formatLocalDateTime(((Timestamp) value).toLocalDateTime());
        }
        if (value instanceof Time) {
            return value.toString();
        }
        if (value instanceof Date) {
            return value.toString();
        }
        if (value instanceof java.util.Date) {
            java.util.Date date = (java.util.Date) value;
            // Whole-second instants drop the milliseconds: a getTime() of 5000 uses the seconds
            // pattern, while 5250 adds .SSS. A new SimpleDateFormat on each call keeps the
            // formatter unshared between threads, and it formats in the JVM default time zone.
            String pattern = date.getTime() % 1000 == 0 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm:ss.SSS";
            return new SimpleDateFormat(pattern).format(date);
        }
        return null;
    }

    /** 基于 {@code LocalDateTime.toString()}，将 {@code T} 换为空格；秒为 0 时补 {@code :00}。 */
    private static String formatLocalDateTime(LocalDateTime value) {
        String s = value.toString().replace('T', ' ');
        // For example, a time of 08:30 with zero seconds ends in "08:30", 16 characters in all,
        // and gets ":00" appended. A time of 08:30:15.5 ends in "08:30:15.500" and is returned
        // unchanged.
        if (s.length() == 16) {
            return s + ":00";
        }
        return s;
    }
}
