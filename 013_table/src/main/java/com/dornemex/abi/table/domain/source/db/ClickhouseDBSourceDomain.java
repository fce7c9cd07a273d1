/*
 * Binds one runtime query parameter to a ClickHouse prepared statement, picking the JDBC setter
 * from the parameter's Java type and falling back to its string form.
 */
package com.dornemex.abi.table.domain.source.db;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.Calendar;

public class ClickhouseDBSourceDomain extends DBSourceDomain {
    public ClickhouseDBSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
        super(jdbcAdapter);
    }

    @Override
    protected void setRuntimeParams(PreparedStatement ps, int parameterIndex, Object param) throws SQLException {
        if (param == null) {
            // A null parameter is bound as SQL NULL with the generic Types.NULL code, because
            // there is no value type to choose a setter from.
            ps.setNull(parameterIndex, Types.NULL);
            return;
        }
        if (param instanceof Calendar) {
            Calendar calendar = (Calendar) param;
            Timestamp timestamp = new Timestamp(calendar.getTimeInMillis());
            long millis = timestamp.getTime();
            // Truncates toward zero to whole seconds, e.g. 1500 ms becomes 1500 - 500 = 1000 ms,
            // and the nanos are then cleared, so the bound timestamp has no fractional part.
            long truncatedMills = millis - (millis % 1000);
            timestamp.setTime(truncatedMills);
            timestamp.setNanos(0);
            ps.setTimestamp(parameterIndex, timestamp);
        } else if (param instanceof Timestamp) {
            ps.setTimestamp(parameterIndex, (Timestamp) param);
        } else if (param instanceof LocalDate) {
            ps.setDate(parameterIndex, Date.valueOf((LocalDate) param));
        } else if (param instanceof Date) {
            ps.setDate(parameterIndex, (Date) param);
        } else if (param instanceof java.util.Date) {
            ps.setTimestamp(parameterIndex, new Timestamp(((java.util.Date) param).getTime()));
        } else if (param instanceof Boolean) {
            ps.setBoolean(parameterIndex, (Boolean) param);
        } else if (param instanceof Long) {
            ps.setLong(parameterIndex, (Long) param);
        } else if (param instanceof BigDecimal) {
            ps.setBigDecimal(parameterIndex, (BigDecimal) param);
        } else if (param instanceof Integer) {
            ps.setInt(parameterIndex, (Integer) param);
        } else {
            // Any type not matched above, such as String or Double, is bound as text via
            // toString().
            ps.setString(parameterIndex, param.toString());
        }
    }
}
