// Stand-in for the host data warehouse's query (com.dornemex.bos.qing.dw.model): the SQL, its
// parameters and the dataspace it runs in.
package com.dornemex.bos.qing.dw.model;

public class DwSql {

    private final DataspaceRouteKey routeKey;
    private final String sql;
    private final SqlType sqlType;
    private final Object[] parameters;

    private DwSql(DataspaceRouteKey routeKey, String sql, SqlType sqlType, Object[] parameters) {
        this.routeKey = routeKey;
        this.sql = sql;
        this.sqlType = sqlType;
        this.parameters = parameters;
    }

    /**
     * @param parameters values for the ? placeholders in order, null for none
     */
    public static DwSql create(DataspaceRouteKey routeKey, String sql, SqlType sqlType, Object[] parameters) {
        return new DwSql(routeKey, sql, sqlType, parameters == null ? new Object[0] : parameters.clone());
    }

    public DataspaceRouteKey getRouteKey() {
        return routeKey;
    }

    public String getSql() {
        return sql;
    }

    public SqlType getSqlType() {
        return sqlType;
    }

    public Object[] getParameters() {
        return parameters.clone();
    }
}
