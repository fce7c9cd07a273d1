package com.dornemex.abi.query.common.result.handler;

import java.util.function.Function;

/**
 * Runs the wrapped handler first and then applies the transformer to its output, so the function
 * sees a value that is already converted.
 */
public class FunctionDataHandler extends DataHandlerDecorator {
    private final Function<Object, Object> function;

    public FunctionDataHandler(DataHandler delegate, Function<Object, Object> function) {
        super(delegate);
        this.function = function;
    }

    @Override
    public Object handle(Object data) {
        Object value = delegate.handle(data);
        return function.apply(value);
    }
}
