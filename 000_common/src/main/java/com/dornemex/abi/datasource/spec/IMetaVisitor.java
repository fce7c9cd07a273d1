/*
 * Base of the visitor interfaces; IDataSourceVisitor extends it with row reading.
 */
package com.dornemex.abi.datasource.spec;

import com.dornemex.abi.datasource.meta.DSMeta;

/**
 * Gives the structure of a data source.
 */
public interface IMetaVisitor {

    /**
     * Sources that need their own handling; null for an ordinary source.
     */
    enum SepcialSourceType {
        MultiDimensionalDatabase,
        QingModelerMetric
    }

    DSMeta getMeta();

    SepcialSourceType getSepcialSourceType();
}
