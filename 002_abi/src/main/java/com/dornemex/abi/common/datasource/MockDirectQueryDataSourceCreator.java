/*
 * Builds a direct-query visitor from a multi-file data source's box model. It sends queries to a
 * database described by the box's first source, which must be a DBSource. createDataSourceVisitor
 * sets dbSource, and the lazily built provider reads that field on every call. So the provider
 * gives usable answers only after a visitor has been created.
 */
package com.dornemex.abi.common.datasource;

import com.dornemex.abi.common.cache.MultiFileDataSource;
import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.data.domain.source.db.AbstractDBSourceJDBCAdapter;
import com.dornemex.abi.data.domain.visitor.DSModelBuilder;
import com.dornemex.abi.data.domain.visitor.QueryDirectModelDataSourceVisitor;
import com.dornemex.abi.data.model.designtime.AbstractSource;
import com.dornemex.abi.data.model.designtime.Box;
import com.dornemex.abi.data.model.designtime.source.DBSource;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;
import com.dornemex.abi.datasource.meta.DSMeta;
import com.dornemex.abi.datasource.spec.AbstractSingleDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;
import com.dornemex.abi.datasource.spec.IMetaVisitor;
import com.dornemex.abi.datasource.spec.direct.DirectDataSourceInfo;
import com.dornemex.abi.datasource.spec.direct.IDirectDataSourceProvider;
import com.dornemex.abi.domain.AbstractDomain;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 采用qs的多维数据集的创建方式，直接查询后台的数据源。
 */
public class MockDirectQueryDataSourceCreator extends AbstractImpl implements AbstractDomain.IDirectQueryDataSourceCreator {

    private UserContext userContext;

    private MultiFileDataSource multiFileDataSource;

    /**
     * Assigned in createDataSourceVisitor; null until then, so provider methods called earlier
     * would dereference null.
     */
    private DBSource dbSource;

    /**
     * Built once on first use and then reused for both the provider and the visitor.
     */
    private IDirectDataSourceProvider dataSourceInfoProvider;


    public MockDirectQueryDataSourceCreator(UserContext userContext, MultiFileDataSource dataSource) {
        this.userContext = userContext;
        this.multiFileDataSource = dataSource;
    }

    @Override
    public IDirectDataSourceProvider createDirectDataSourceProvider() throws AbstractDataSourceException {
        return getDataSourceInfoProvider();
    }

    @Override
    public IMetaVisitor createMetaVisitor() throws AbstractDataSourceException {
        // Meta and data both come from the same direct-query visitor.
        return createDataSourceVisitor();
    }

    @Override
    public IDataSourceVisitor createDataSourceVisitor() throws AbstractDataSourceException {
        Box box = multiFileDataSource.getBoxModel();

        // Only the first source is used. An empty list or a non-DBSource first entry makes this
        // fail with a runtime exception.
        AbstractSource source = box.getSources().get(0);
        dbSource = (DBSource) source;
        Map<Set<String>, AbstractSingleDataSourceVisitor> dataFileVisitorMaps = multiFileDataSource
                .getDataFileVisitorMaps();
        DSModelBuilder dsModelBuilder = new DSModelBuilder(box, dataFileVisitorMaps);

        // The ER entities and relations from the builder become the metadata the direct visitor
        // queries against.
        DSMeta dSMeta = new DSMeta();
        dSMeta.setEntities(dsModelBuilder.getErEntities());
        dSMeta.setRelations(dsModelBuilder.getErRelations());

        return new QueryDirectModelDataSourceVisitor(dSMeta, box.getEntities(),
                getDataSourceInfoProvider());
    }


    private IDirectDataSourceProvider getDataSourceInfoProvider() {
        if (this.dataSourceInfoProvider != null) {
            return dataSourceInfoProvider;
        }
        dataSourceInfoProvider = new IDirectDataSourceProvider() {
            @Override
            public DirectDataSourceInfo getDirectDataSourceInfo() {
                DirectDataSourceInfo directDataSourceInfo = new DirectDataSourceInfo();
                // The db type is passed on as a string.
                directDataSourceInfo.setDbType(String.valueOf(dbSource.getDbType()));
                return directDataSourceInfo;
            }

            @Override
            public Connection getConnection(long timeout, TimeUnit timeUnit) {
                try {
                    // A new adapter is made per call, and the timeout arguments are not passed on.
                    // Any failure is swallowed and yields a null connection.
                    return AbstractDBSourceJDBCAdapter.newInstance(dbSource).getConnection(dbSource);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public Map<String, String> getRealTableNameMap() throws AbstractDataSourceException {
                // No table name mapping is supplied.
                return Collections.emptyMap();
            }
        };
        return dataSourceInfoProvider;
    }

}
