package com.dornemex.abi.newpublish.domain.support;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.domain.AbstractDomain;

/**
 * Pluggable factory for {@link AbstractDomain.IDataSourceCreator}, backed by a registered
 * {@link IPublishDataSourceCreatorProvider}.
 */
public final class PublishDataSourceCreatorFactory {

    /**
     * Volatile so that a provider registered on one thread is seen by callers on other threads.
     */
    private static volatile IPublishDataSourceCreatorProvider provider;

    private PublishDataSourceCreatorFactory() {
    }

    /**
     * Register the provider.
     */
    public static void register(IPublishDataSourceCreatorProvider creatorProvider) {
        // Replaces any earlier provider. Passing null makes create fail again.
        provider = creatorProvider;
    }

    /**
     * Resolve the registered provider and create an {@link AbstractDomain.IDataSourceCreator} for the
     * given context. Throws {@link IllegalStateException} if no provider is registered.
     */
    public static AbstractDomain.IDataSourceCreator create(UserContext userContext,
                                                           IDBExecutor dbExecutor,
                                                           String tableId) {
        // Read once into a local, so the null check and the call use the same provider even if
        // register runs in between.
        IPublishDataSourceCreatorProvider p = provider;
        if (p == null) {
            throw new IllegalStateException(
                    "PublishDataSourceCreatorFactory not registered; expected registration in"
                            + " mservice-abi initializer");
        }
        return p.create(userContext, dbExecutor, tableId);
    }
}
