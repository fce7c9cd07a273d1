/*
 * Reads only the first column of the first row as a string; later rows are ignored, and both no
 * row and SQL NULL yield "".
 */
package com.dornemex.abi.data.domain.source.db.handler;

import com.dornemex.abi.data.domain.source.db.query.ResultSetHandler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 版本查询结果：第一行第一列，无结果时为空串
 */
public class VersionResultSetHandler implements ResultSetHandler<String> {

    @Override
    public String handle(ResultSet rs) throws SQLException {
        if (rs.next()) {
            String version = rs.getString(1);
            return version == null ? "" : version;
        }
        return "";
    }
}
