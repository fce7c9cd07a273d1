/*
 * MySQL source domain that caps preview queries with a limit clause and asks the driver to stream
 * rows.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;

/**
 * 说明：MySQLSource类型数据源抽取数据、获取预览数据服务
 * 说明:MySQL没有TOP，需要用limit; 1.make sql时在最后添加limit; 2.设置fetch size为
 * Integer.MIN_VALUE
 */
public class MySQLSourceDomain extends AbstractDBSourceDomain {

    public MySQLSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
        super(jdbcAdapter);
    }

    @Override
    protected String preHandlePreviewSql(DBRuntimeInfo dbRuntimeInfo, RuntimeEntity runtimeEntity, int rows) {
        DBSource dataBase = (DBSource) runtimeEntity.getSource();
        DBSource.UserSQL userSQL = dataBase.getUserSql(runtimeEntity.getAssociateName());
        IRuntimeFilter unPushdownableFilter = runtimeEntity.getUnPushdownableFilter();
        // The limit is appended only to generated SQL with no unpushdownable filter, and a user
        // SQL is left as it is. With such a filter, a limit applied before the filter runs could
        // leave fewer rows than requested. Example: rows 100 gives <sql> limit 100.
        if (null != userSQL)
            return dbRuntimeInfo.getSql();
        else if (unPushdownableFilter == null)
            return dbRuntimeInfo.getSql() + " limit " + rows;
        else
            return dbRuntimeInfo.getSql();
    }

    @Override
    protected int getFetchSize() {
        // With MySQL Connector/J, a fetch size of Integer.MIN_VALUE makes the driver stream
        // results one row at a time instead of loading them whole.
        return Integer.MIN_VALUE;
    }
}
