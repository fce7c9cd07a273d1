/*
 * Database source domain for ClickHouse that changes only how runtime parameters are bound.
 * setRuntimeParams hands each value to setParams, which picks the JDBC setter from the value's
 * Java type and sends anything unrecognised as its string form.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.util.Calendar;

/**
 * 说明：ClickhouseSource类型数据源抽取数据、获取预览数据服务
 */
public class ClickhouseSourceDomain extends AbstractDBSourceDomain {

    public ClickhouseSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
        super(jdbcAdapter);
    }

    @Override
    protected void setRuntimeParams(PreparedStatement ps, int parameterIndex, Object param) throws SQLException {
        setParams(ps, parameterIndex, param);
    }

    private void setParams(PreparedStatement ps, int index, Object param) throws SQLException {
        if (param != null) {//若param不为空则对不同类型值进行不同的赋值
            // Calendar values carry milliseconds, which are cut to whole seconds before the value
            // is bound as a timestamp.
            if (param instanceof Calendar) {
                //使用Calendar时，会带来毫秒的信息，需要把毫秒数置为000。
                Calendar calendar = (Calendar) param;
                Timestamp timestamp = new Timestamp(calendar.getTimeInMillis());
                long millis = timestamp.getTime();
                // Example: 12345 ms minus 12345 % 1000 gives 12000. setNanos(0) then clears the
                // fraction that the Timestamp keeps separately.
                long truncatedMills = millis - millis % 1000;
                timestamp.setTime(truncatedMills);
                timestamp.setNanos(0);
                ps.setTimestamp(index, timestamp);
            } else if (param instanceof Timestamp) {
                // Timestamp is tested before java.util.Date, its superclass, so it keeps its time
                // of day instead of going through setDate.
                ps.setTimestamp(index, (Timestamp) param);
            } else if (param instanceof java.time.LocalDate) {
                ps.setDate(index, java.sql.Date.valueOf((LocalDate) param));
            } else if (param instanceof java.util.Date) {
                // Any other java.util.Date is bound as an SQL date built from its milliseconds.
                ps.setDate(index, new java.sql.Date(((java.util.Date) param).getTime()));
            } else if (param instanceof Boolean) {
                ps.setBoolean(index, (Boolean) param);
            } else if (param instanceof Long) {
                ps.setLong(index, (Long) param);
            } else if (param instanceof BigDecimal) {
                ps.setBigDecimal(index, (BigDecimal) param);
            } else if (param instanceof Integer) {
                ps.setInt(index, (Integer) param);
            } else {
                // Types without a branch, such as Double or String, are bound as their toString
                // text.
                ps.setString(index, param.toString());
            }
        } else {
            // Null is bound with the generic NULL SQL type.
            ps.setNull(index, Types.NULL);
        }
    }
}
