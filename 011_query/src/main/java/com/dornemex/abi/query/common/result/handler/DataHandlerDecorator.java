/*
 * Base for handlers that wrap another handler and reach it through delegate.
 */
package com.dornemex.abi.query.common.result.handler;

public abstract class DataHandlerDecorator implements DataHandler {
    protected final DataHandler delegate;

    protected DataHandlerDecorator(DataHandler delegate) {
        this.delegate = delegate;
    }
}
