/*
 * Contract for how an engine runs its calculation: load data for the main cuboid, compute
 * subtotals, and set up filter prepared-value gainers. Implementations either calculate in memory
 * or push queries down to a data source.
 */
package com.dornemex.abi.core.engine.pushdown;

import com.dornemex.abi.common.function.BiConsumerWithException;
import com.dornemex.abi.core.engine.AbstractEngine;
import com.dornemex.abi.core.engine.AbstractRuntimeFilter;
import com.dornemex.abi.core.engine.FilterPreparedValueGainer;
import com.dornemex.abi.core.engine.SubCuboidCalculater;
import com.dornemex.abi.core.exception.AnalysisException;

import java.util.List;

public interface CalculationStrategy {

    void traversalData(List<AbstractRuntimeFilter.IRuntimePushdownFilter> moreFilters) throws AnalysisException;

    /**
     * Runs after traversalData, because the pushdown implementation reuses the filters that call
     * cached.
     */
    void execSubtotal(SubCuboidCalculater subCuboidCalculater) throws AnalysisException;

    void initGainers(AbstractEngine abstractEngine,
                     List<FilterPreparedValueGainer.AbstractPreparedValueGainer> gainers,
                     BiConsumerWithException<AbstractEngine, List<FilterPreparedValueGainer.AbstractPreparedValueGainer>, AnalysisException> gainersWithEngineCallback) throws AnalysisException;
}
