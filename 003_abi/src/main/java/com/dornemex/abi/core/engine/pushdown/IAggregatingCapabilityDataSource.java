package com.dornemex.abi.core.engine.pushdown;

import com.dornemex.abi.core.engine.AbstractRuntimeFilter;
import com.dornemex.abi.core.engine.Cuboid;
import com.dornemex.abi.datasource.spec.IDataSourceVisitor;

import java.util.List;
import java.util.Set;

/**
 * This is the data source side of AggregatingCapability. The intercepted set passed here may be
 * one of that class's empty sentinels, which are told apart only by reference.
 */
public interface IAggregatingCapabilityDataSource extends IDataSourceVisitor {

    /**
     * 全量明细
     * 按 mainCuboid 全量下推聚合请求
     *
     * @param mainCuboid
     * @param filters    运行时过滤器集合
     */
    void execMain(Cuboid mainCuboid, List<AbstractRuntimeFilter> filters);

    /**
     * 下推小计请求
     *
     * @param dimTag
     * @param intercepted
     * @param subCuboid
     * @param filters
     */
    void execSubtotal(boolean[] dimTag, Set<Integer> intercepted, Cuboid subCuboid, List<AbstractRuntimeFilter> filters);
}
