/*
 * Maps a database type to the shared Querydsl SQLTemplates instance that renders SQL for that
 * dialect. Engines that speak a MySQL-compatible or PostgreSQL-compatible dialect reuse the
 * extended templates of that family.
 */
package com.dornemex.abi.query.dsl.context;

import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.query.dsl.custom.templates.DuckDbExtendTemplates;
import com.dornemex.abi.query.dsl.custom.templates.MySQLExtendTemplates;
import com.dornemex.abi.query.dsl.custom.templates.PostgreSQLExtendTemplates;
import com.dornemex.abi.query.dsl.custom.templates.StarRocksExtendTemplates;
import com.querydsl.sql.DB2Templates;
import com.querydsl.sql.OracleTemplates;
import com.querydsl.sql.SQLServerTemplates;
import com.querydsl.sql.SQLTemplates;
import com.querydsl.sql.SQLiteTemplates;

public class SQLTemplatesFactory {
    public static SQLTemplates getTemplatesFromConnection(DBSource.DBType dbType) {
        // A null dbType throws NullPointerException here, because a switch on an enum dereferences
        // its value.
        switch (dbType) {
            case MYSQL:
            case TIDB:
            // TiDB and Doris take the MySQL extended templates, while StarRocks gets its own set
            // below.
            case DORIS:
                return MySQLExtendTemplates.DEFAULT;
            case STARROCKS:
                return StarRocksExtendTemplates.DEFAULT;
            case SQLSERVER:
                return SQLServerTemplates.DEFAULT;
            case ORACLE:
                return OracleTemplates.DEFAULT;
            case DB2:
                return DB2Templates.DEFAULT;
            case GREENPLUM:
            case POSTGRESQL:
                return PostgreSQLExtendTemplates.DEFAULT;
            case DUCKDB:
                return DuckDbExtendTemplates.DEFAULT;
            case SQLITE:
                return SQLiteTemplates.DEFAULT;
            // Any type not listed falls back to the generic Querydsl templates instead of failing,
            // so an unmapped dialect still gets SQL, though it may not suit that database.
            default:
                return SQLTemplates.DEFAULT;
        }
    }
}
