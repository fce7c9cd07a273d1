/*
 * A Spark SQL variant of the shared Hive and Spark SQL adapter. It replaces leaf-node loading so
 * that query rows are mapped by SparkSQLLeftNodeHandler, with all other behaviour left to the
 * parent.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.source.db.handler.SparkSQLLeftNodeHandler;
import com.dornemex.abi.data.domain.source.db.query.DBQueryRunner;
import com.dornemex.abi.data.exception.AbstractDBSourceException;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.vo.FolderNode;
import com.dornemex.abi.data.model.vo.LeafNode;

import java.sql.SQLException;
import java.util.List;

public class SparkSQLSourceJDBCAdapter extends AbstractHiveAndSparkSQLSourceJDBCAdapter {

    private SparkSQLSourceJDBCAdapter() {
    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new SparkSQLSourceJDBCAdapter();
    }

    /**
     * Final, so no subclass can change it. Runs the query on a connection from
     * getConnectionProvider and appends each leaf to root in result order. Children are added only
     * after the whole list returns, so a failing query adds none, and its SQLException is rethrown
     * through AbstractDBSourceException.parseSQLException.
     */
    @Override
    final protected void queryLeafNodes(final FolderNode root, DBSource dataBase, String tableQuerySql,
            Object[] params, String leafNodeType) throws AbstractDBSourceException {
        try {
            DBQueryRunner queryRunner = new DBQueryRunner(getConnectionProvider(dataBase));
            List<LeafNode> nodeList = queryRunner.query(tableQuerySql, new SparkSQLLeftNodeHandler(leafNodeType),
                    params);
            for (LeafNode leafNode : nodeList) {
                root.addChild(leafNode);
            }
        } catch (SQLException e) {
            throw AbstractDBSourceException.parseSQLException(e);
        }
    }


}
