/*
 * Identity implementation of all three conversions; subclasses override only the steps that change
 * a value and inherit pass-through for the rest.
 */
package com.dornemex.abi.data.util.valueconvert;

/**
 * 参数值处理器适配器，默认原样返回
 *
 */
public class ValueHandlerAdapter implements IValueHandler {

    @Override
    public Object toRuntimeValue(Object originalValue) {
        return originalValue;
    }

    @Override
    public Object toDbFilterValue(Object runtimeValue) {
        return runtimeValue;
    }

    @Override
    public Object toCloudEntityFilterValue(Object runtimeValue) {
        return runtimeValue;
    }

}
