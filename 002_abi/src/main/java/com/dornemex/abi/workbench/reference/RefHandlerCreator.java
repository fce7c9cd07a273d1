/*
 * Resolves a reference type to a handler. The type is mapped to a handler kind, the factory builds
 * a registered handler for that kind, and the reference type is stored on the handler before it is
 * returned.
 */
package com.dornemex.abi.workbench.reference;

import com.dornemex.abi.common.context.UserContext;
import com.dornemex.abi.common.dao.IDBExecutor;
import com.dornemex.abi.common.dao.ITransactionManagement;
import com.dornemex.abi.common.exception.AbstractException;
import com.dornemex.abi.workbench.exception.UnsupportedRefHandlerTypeException;
import com.dornemex.abi.workbench.model.RefHandlerType;
import com.dornemex.abi.workbench.model.RefTypeEnum;
import com.dornemex.abi.workbench.utils.RefTypeConverter;

public class RefHandlerCreator {
    public static IRefHandler getRefHandler(UserContext userContext, IDBExecutor dbExecutor, ITransactionManagement tx, RefTypeEnum refType) throws AbstractException {
        RefHandlerType handlerType = RefTypeConverter.intoRefHandlerType(refType);
        AbstractRefHandler handler = RefHandlerFactory.newRefHandler(userContext, dbExecutor, tx, handlerType);
        // A kind with no registered constructor comes back null and is reported as unsupported.
        if (handler == null) throw new UnsupportedRefHandlerTypeException();
        // Set here because buildReferenceMap needs it.
        handler.setRefType(refType);
        return handler;
    }
}
