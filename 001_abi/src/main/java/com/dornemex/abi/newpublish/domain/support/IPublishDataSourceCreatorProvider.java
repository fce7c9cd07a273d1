package com.dornemex.abi.newpublish.domain.support;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.domain.AbstractDomain;

/**
 * Provider SPI for {@link AbstractDomain.IDataSourceCreator}, registered with
 * {@link PublishDataSourceCreatorFactory}.
 */
public interface IPublishDataSourceCreatorProvider {
    /**
     * Builds a data-source creator for one table id, using the given user context and executor.
     */
    AbstractDomain.IDataSourceCreator create(UserContext userContext, IDBExecutor dbExecutor, String tableId);
}
