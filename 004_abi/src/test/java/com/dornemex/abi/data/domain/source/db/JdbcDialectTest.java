package com.dornemex.abi.data.domain.source.db;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.Table;
import com.dornemex.abi.data.model.vo.AbstractNode;
import com.dornemex.abi.data.model.vo.FolderNode;
import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;
import com.dornemex.abi.server.TestServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

class JdbcDialectTest {

    /**
     * Builds a source in memory. Port, database, user and schema may be null; for DuckDB the
     * address is the database file path.
     */
    private static DBSource source(DBSource.DBType type, String address, String port, String db, String user, String schema) {
        DBSource source = new DBSource();
        source.setDbType(type);
        source.setDbAddress(address);
        source.setDbPort(port);
        source.setDbName(db);
        source.setUserName(user);
        source.setPassword(Base64.encodeBase64String("".getBytes(StandardCharsets.UTF_8)));
        source.setSchema(schema);
        return source;
    }

    /**
     * Runs the statements in order on one fresh connection and closes the statement and connection
     * through try-with-resources. A failing statement throws, and the statements after it do not
     * run.
     */
    private static void exec(String url, String user, String... sqls) throws Exception {
        try (Connection c = DriverManager.getConnection(url, user, ""); Statement s = c.createStatement()) {
            for (String sql : sqls) {
                s.execute(sql);
            }
        }
    }

    /**
     * Walks the tree depth first. Folders are only descended, leaves add their name and null nodes
     * are ignored. It returns the same list it was given.
     */
    private static List<String> names(AbstractNode node, List<String> into) {
        if (node instanceof FolderNode) {
            for (AbstractNode child : ((FolderNode) node).getChildren()) {
                names(child, into);
            }
        } else if (node != null) {
            into.add(node.getName());
        }
        return into;
    }

    /**
     * Order matters here: the adapter is created from the source and gets its connection factory
     * before any call that needs a connection.
     */
    private static void check(DBSource source) throws Exception {
        UserContext user = new UserContext();
        user.setUserId("1001");
        AbstractDBSourceJDBCAdapter adapter = AbstractDBSourceJDBCAdapter.newInstance(source);
        adapter.setConnectionFactory(AbstractDBSourceJDBCAdapter.createConnFactoryBySource(source));
        assertTrue(adapter.checkConnection(user, source));
        // Entities may come back nested in folders, so the tree is flattened to names before the
        // contains check.
        assertTrue(names(adapter.getUsableEntities(user, source), new ArrayList<String>()).contains("t_dialect"));
        Table<?> table = adapter.createDBTableCreator(source, "t_dialect").getTablePeer(user);
        assertEquals(List.of("id", "name"), table.getFieldNames());
        // Traced against the assertion below: rows 1:a, 2:b, 3:c ordered by id with arguments 1
        // and 2 give 2:b and 3:c. So one row is skipped and two rows are returned.
        String page = adapter.getPageSql("select id, name from t_dialect order by id", 1, 2, null);
        // The callback reads each row as id:name, and the adapter returns the callback's list.
        List<String> rows = adapter.query(user, source, page, DBSource.UserSQL.SQLType.SQL, rs -> {
            List<String> read = new ArrayList<String>();
            while (rs.next()) {
                read.add(rs.getInt(1) + ":" + rs.getString(2));
            }
            return read;
        });
        assertEquals(List.of("2:b", "3:c"), rows);
    }

    @Test
    void tablesFieldsQueryAndPagingOnPostgresMariaDBAndDuckDB() throws Exception {
        // The start registers the table-field helper that the sources look up.
        TestServer.start();
        exec("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "drop table if exists t_dialect",
                "create table t_dialect(id int, name varchar(20))", "insert into t_dialect values (1,'a'),(2,'b'),(3,'c')");
        exec("jdbc:mysql://127.0.0.1:3306/test", "root", "drop table if exists t_dialect",
                "create table t_dialect(id int, name varchar(20))", "insert into t_dialect values (1,'a'),(2,'b'),(3,'c')");
        // DuckDB needs no server. A new temporary directory gives a new file on every run, so
        // unlike the other two databases no drop is needed.
        String duck = Files.createTempDirectory("duck").resolve("d.db").toString();
        exec("jdbc:duckdb:" + duck, null, "create table t_dialect(id int, name varchar(20))", "insert into t_dialect values (1,'a'),(2,'b'),(3,'c')");
        // The schemas are public for PostgreSQL and main for DuckDB, the default schemas of those
        // databases. MySQL is given none.
        check(source(DBSource.DBType.POSTGRESQL, "127.0.0.1", "5432", "test", "postgres", "public"));
        check(source(DBSource.DBType.MYSQL, "127.0.0.1", "3306", "test", "root", null));
        check(source(DBSource.DBType.DUCKDB, duck, null, null, null, "main"));
    }

    @Test
    void aMySQLSourceWithOnlyOtherSettingsConnects() throws Exception {
        TestServer.start();
        DBSource source = source(DBSource.DBType.MYSQL, "127.0.0.1", "3306", "test", "root", null);
        // Extra connection options are the only advanced setting given to this source.
        source.getAdvanceSetting().setOtherSetting("connectTimeout=5000");
        UserContext user = new UserContext();
        user.setUserId("1001");
        AbstractDBSourceJDBCAdapter adapter = AbstractDBSourceJDBCAdapter.newInstance(source);
        adapter.setConnectionFactory(AbstractDBSourceJDBCAdapter.createConnFactoryBySource(source));
        assertTrue(adapter.checkConnection(user, source));
    }
}
