/*
 * Changes only how preview SQL is built. A limit clause is appended when the entity has neither
 * user SQL nor a filter that cannot be pushed down; otherwise the SQL is returned unchanged.
 */
package com.dornemex.abi.data.domain.source.db.impl;

import com.dornemex.abi.data.domain.source.db.AbstractDBSourceDomain;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.data.model.runtime.IRuntimeFilter;
import com.dornemex.abi.data.model.runtime.RuntimeEntity;

/**
 * 说明：Kylin类型数据源抽取数据、获取预览数据服务
 * 说明：Kylin没有TOP，预览时在SQL最后添加limit
 */
public class KylinSourceDomain extends AbstractDBSourceDomain {

    public KylinSourceDomain(AbstractDBSourceJDBCAdapter jdbcAdapter) {
        super(jdbcAdapter);
    }

    @Override
    protected String preHandlePreviewSql(DBRuntimeInfo dbRuntimeInfo, RuntimeEntity runtimeEntity, int rows) {
        // The cast assumes the entity's source is a DBSource; any other source type throws
        // ClassCastException.
        DBSource dataBase = (DBSource) runtimeEntity.getSource();
        DBSource.UserSQL userSQL = dataBase.getUserSql(runtimeEntity.getAssociateName());
        IRuntimeFilter unPushdownableFilter = runtimeEntity.getUnPushdownableFilter();
        // Example: with rows 100 and neither present, select a from t becomes select a from t
        // limit 100. If either is present, no row cap is added to the SQL here.
        if (null == userSQL && unPushdownableFilter == null) {
            return dbRuntimeInfo.getSql() + " limit " + rows;
        }
        return dbRuntimeInfo.getSql();
    }
}
