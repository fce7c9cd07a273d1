/*
 * Adapts an openLooKeng source to the shared JDBC adapter base. The connection URL comes from the
 * source's URL and optional schema, and the source's own properties are passed as JDBC properties.
 * After the base class opens a connection, the raw driver connection's session time zone is set to
 * GMT. The source is cast once in the constructor and kept in a field, so later methods read that
 * cast source rather than the DBSource argument they receive. Stored procedure lookups throw, and
 * identifiers are quoted with double quotes on both sides.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.exception.AbstractIntegratedException;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.JDBCModel;
import com.dornemex.abi.data.domain.source.db.JDBCPooledConnection;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.exception.AbstractSourceException;
import com.dornemex.abi.data.exception.db.AbstractDBConnectException;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.StoredProcedureParameter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.designtime.source.OpenLookengDBSource;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.util.StringUtils;

import io.hetu.core.jdbc.OpenLooKengDriver;
import io.prestosql.jdbc.PrestoConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class OpenLookengSourceJDBCAdapter extends AbstractDBSourceJDBCAdapter {

    /**
     * getJDBCUrl and checkerDataBaseParams read the URL, schema and properties from this field,
     * not from their DBSource parameter.
     */
    private OpenLookengDBSource openLookengDBSource;

    public static AbstractDBSourceJDBCAdapter newInstance(AbstractSource source) {
        return new OpenLookengSourceJDBCAdapter(source);
    }

    public OpenLookengSourceJDBCAdapter(AbstractSource source) {
        // Construction throws ClassCastException if the given source is not an
        // OpenLookengDBSource.
        this.openLookengDBSource = (OpenLookengDBSource) source;
    }

    @Override
    protected String getJDBCUrl(DBSource dataBase) throws AbstractDBConnectException {
        // A blank schema leaves the URL exactly as entered; otherwise the schema is joined with a
        // slash, e.g. URL U and schema sales give U/sales.
        if (StringUtils.isBlank(openLookengDBSource.getSchema())) {
            return openLookengDBSource.getUrl();
        } else {
            return openLookengDBSource.getUrl() + "/" + openLookengDBSource.getSchema();
        }
    }

    @Override
    protected String getDriverClassName() {
        return null;
    }

    @Override
    public Connection getConnectionImpl(DBSource dataBase) throws AbstractDBConnectException {
        // The base class may hand back a pooled wrapper. It is unwrapped so the Presto-level
        // connection underneath can be reached, and the unwrapped connection is what the caller
        // receives.
        Connection connection = super.getConnectionImpl(dataBase);
        if (connection instanceof JDBCPooledConnection) {
            JDBCPooledConnection jdbcPooledConnection = (JDBCPooledConnection) connection;
            connection = jdbcPooledConnection.getRawConnection();
        }
        // Only a PrestoConnection exposes setTimeZoneId; any other connection type is returned
        // without a time zone change.
        if (connection instanceof PrestoConnection) {
            PrestoConnection prestoConnection = (PrestoConnection) connection;
            prestoConnection.setTimeZoneId("GMT");
        }
        return connection;
    }

    @Override
    public List<String> getDatabaseNameList(AbstractSource source) throws AbstractDBSourceException {
        return null;
    }

    @Override
    public AbstractNode getStoredProcedures(UserContext userContext, AbstractSource source) throws AbstractSourceException {
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
    }

    @Override
    public List<StoredProcedureParameter> getStoredProcedureParameters(UserContext userContext, AbstractSource source,
            String storedProcedureName) throws AbstractSourceException {
        throw new UnsupportedOperationException("This type of db does not support stored procedure");
    }

    @Override
    protected JDBCModel checkerDataBaseParams(DBSource dataBase) throws AbstractDBConnectException {
        String connectUrl = getJDBCUrl(dataBase);
        // Only the URL is supplied here; the model's other three constructor arguments are passed
        // as null.
        JDBCModel jdbcModel = new JDBCModel(null, connectUrl, null, null);
        // Properties are copied onto the model only when the source has them; otherwise they stay
        // unset.
        if (openLookengDBSource.getProperties() != null) {
            jdbcModel.setProperties(openLookengDBSource.getProperties());
        }
        // instantiated so that the driver class is loaded and registered
        OpenLooKengDriver openLooKengDriver = new OpenLooKengDriver();
        return jdbcModel;
    }

    @Override
    protected void setConnectionAttribute(DBSource dataBase, Connection connection) throws SQLException {

    }

    @Override
    public AbstractNode getUsableEntities(UserContext userContext, AbstractSource source)
            throws AbstractSourceException, AbstractIntegratedException {
        return null;
    }

    @Override
    public boolean isConnSupportKsql() {
        return false;
    }

    @Override
    public String getLeftDelimiter() {
        // Identifiers are wrapped in a double quote on each side, e.g. "orders".
        return "\"";
    }

    @Override
    public String getRightDelimiter() {
        return "\"";
    }

}
