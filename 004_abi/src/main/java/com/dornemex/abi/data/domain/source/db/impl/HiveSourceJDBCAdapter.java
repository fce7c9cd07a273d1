/*
 * All Hive behaviour is inherited from AbstractHiveAndSparkSQLSourceJDBCAdapter; this class adds
 * only the private constructor and the newInstance factory.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;

/**
 * @desc: HiveJDBC适配器
 */
public class HiveSourceJDBCAdapter extends AbstractHiveAndSparkSQLSourceJDBCAdapter {

    private HiveSourceJDBCAdapter() {

    }

    public static AbstractDBSourceJDBCAdapter newInstance() {
        return new HiveSourceJDBCAdapter();
    }
}
