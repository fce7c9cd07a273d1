/*
 * Assembles a DataHandler by stacking wrappers on a base handler. wrap records functions, and
 * applyIf runs a configuration step only when its condition holds. build then applies the recorded
 * wrappers in order, each one wrapping the previous result, so the last one added ends up
 * outermost.
 */
package com.dornemex.abi.query.common.result.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class DataHandlerBuilder {
    // 基础数据处理类
    private DataHandler base;
    // 特殊数据处理类链表。注意：存放的是包装器，而不是数据处理类
    private final List<Function<DataHandler, DataHandler>> wrappers = new ArrayList<>();

    /**
     * 设置基础数据处理类
     *
     * @param base 基础数据处理类
     * @return builder
     */
    public DataHandlerBuilder base(DataHandler base) {
        this.base = base;
        return this;
    }

    /**
     * 层叠处理方式
     */
    public DataHandlerBuilder wrap(Function<DataHandler, DataHandler> wrapper) {
        // Wrappers are stored here, not applied, so base may be set before or after them.
        wrappers.add(wrapper);
        return this;
    }

    /**
     * 条件语句处理方式
     *
     * @param condition 条件语句是否成立
     * @param action    处理器
     * @return builder
     */
    public DataHandlerBuilder applyIf(boolean condition, Consumer<DataHandlerBuilder> action) {
        if (condition) {
            action.accept(this);
        }
        return this;
    }

    /**
     * 依次用包装器包装基础处理类，获取最终的数据处理类
     *
     * @return 所需要的数据处理类
     */
    public DataHandler build() {
        // Calling build again applies every wrapper to the same base once more and yields a fresh
        // chain.
        if (base == null) {
            throw new IllegalStateException("base DataHandler must be set");
        }
        DataHandler handler = base;
        for (Function<DataHandler, DataHandler> wrapper : wrappers) {
            handler = wrapper.apply(handler);
        }
        return handler;
    }
}
