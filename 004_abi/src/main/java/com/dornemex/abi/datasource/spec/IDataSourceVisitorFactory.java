/*
 * Creates a data source visitor for a user context and session key, possibly failing with
 * AbstractDataSourceException.
 */
package com.dornemex.abi.datasource.spec;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.datasource.exception.AbstractDataSourceException;

public interface IDataSourceVisitorFactory {
    
    public IDataSourceVisitor newDataSourceVisitor(UserContext userCtx, String sessionKey) throws AbstractDataSourceException;

}
